import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The modal sub-screen of screen 8 (Level.overlay): the editor of the local team's name, opened
 * from the main menu. GameCanvas hands it every raw key code (the key map folds 2/4/6/8/5 into
 * the arrows and fire, so only raw codes tell the keypad's letters apart), calls update() every
 * 100 ms and paint() each frame; once it is inactive GameCanvas goes back to the main menu.
 * Keys 2-9 type letters by repeated presses, 0 a space, 1 "-" or "."; * or left deletes; fire or
 * the left soft key keeps the name, the right soft key drops it. It shows in the orientation
 * chosen for matches.
 */
final class Overlay {

  private static final String[] KEYS = {" 0", "-.1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
  private static final int MAX = 4;              // name length: the HUD leaves about 25 pixels
  private static final int COMMIT = 10;          // ticks (1 s) after which a key starts a new letter

  private boolean active;
  private TextBuffer name = new TextBuffer();
  private int lastKey = -1;                      // key whose letter is still being chosen
  private int letter;                            // index of that letter in its KEYS entry
  private int idle;                              // ticks since the last key
  private int ticks;

  public boolean isActive() {
    return active;
  }

  // Called on entering screen 8.
  public void reset() {
    active = true;
    name.setLength(0);
    name.append(Level.teamNames[0]);
    lastKey = -1;
    ticks = 0;
    Sprite.orientation = Display.screenMode;
  }

  // Raw key code from keyPressed.
  public void handleKey(int code) {
    if (code >= '0' && code <= '9') {
      String set = KEYS[code - '0'];
      int n = name.length();
      if (code == lastKey && n > 0) {
        letter = (letter + 1) % set.length();
        name.setCharAt(n - 1, set.charAt(letter));
      } else if (n < MAX) {
        letter = 0;
        name.append(set.charAt(0));
      } else {
        code = -1;
      }
      lastKey = code;
      idle = 0;
      return;
    }
    lastKey = -1;
    int action = KeyState.canvas != null && code != -6 && code != -7 ? KeyState.canvas.getGameAction(code) : 0;
    if (code == '*' || action == Canvas.LEFT) {
      if (name.length() > 0) {
        name.setLength(name.length() - 1);
      }
    } else if (code == -6 || action == Canvas.FIRE) {
      if (name.length() > 0) {
        Level.teamNames[0].setLength(0);
        Level.teamNames[0].append(name);
      }
      close();
    } else if (code == -7) {
      close();
    }
  }

  private void close() {
    active = false;
    // The menus are drawn upright
    Sprite.orientation = 0;
  }

  // One tick (100 ms): the letter being chosen is kept after a second without keys.
  public void update() {
    ticks++;
    if (++idle >= COMMIT) {
      lastKey = -1;
    }
  }

  public void paint(Graphics g) {
    g.setClip(0, 0, 240, 432);
    g.setColor(0x003010);
    g.fillRect(0, 0, 240, 432);
    int cx = Level.viewWidth() >> 1;
    int y = (Level.viewHeight() >> 1) - 60;
    Level.drawPanel(g, cx - 110, y, 220, 120);
    Level.drawString(g, Level.text(Level.T_NAME), cx, y + 8, 2, Graphics.TOP | Graphics.HCENTER);
    // The name with a blinking cursor
    String s = name.toString() + ((ticks & 4) == 0 ? "_" : " ");
    Level.drawString(g, s, cx, y + 50, 2, Graphics.TOP | Graphics.HCENTER);
    Level.drawString(g, Level.text(Level.T_KEYS), cx, y + 92, 1, Graphics.TOP | Graphics.HCENTER);
    Level.drawSoftKeys(g, Level.T_OK, Level.T_BACK);
  }
}
