import javax.microedition.midlet.MIDlet;

public class ProjectMain extends MIDlet {

  private GameCanvas canvas;

  public ProjectMain() {
  }

  protected void startApp() {
    if (canvas == null) {
      canvas = new GameCanvas(this);
      // Written in full: the game's own Display class shadows the LCDUI one.
      javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
      canvas.start();
    } else {
      // Resumed after pauseApp
      GameCanvas.onShowState(2);
    }
  }

  protected void pauseApp() {
    GameCanvas.onHideState(2);
  }

  protected void destroyApp(boolean unconditional) {
    if (canvas != null) {
      canvas.stop();
    }
    // The other phone of a link game sees the link lost
    Link.close();
  }
}
