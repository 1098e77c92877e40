import javax.microedition.lcdui.Canvas;

// Full-screen canvas base: soft keys reach keyPressed instead of firing Commands.
abstract class BaseCanvas extends Canvas {

  protected BaseCanvas() {
    setFullScreenMode(true);
  }
}
