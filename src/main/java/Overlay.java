import javax.microedition.lcdui.Graphics;

/**
 * The modal sub-screen of screen 8 (Level.overlay). While it is active GameCanvas hands it every
 * raw key code, calls update() every 100 ms and paint() each frame; once it is inactive
 * GameCanvas goes back to the main menu. For now: a blank screen that any key closes.
 */
final class Overlay {

  private boolean active;

  public boolean isActive() {
    return active;
  }

  // Called on entering screen 8.
  public void reset() {
    active = true;
  }

  // Raw key code from keyPressed; any key closes the overlay.
  public void handleKey(int rawCode) {
    active = false;
  }

  // One tick; nothing animates yet.
  public void update() {
  }

  public void paint(Graphics g) {
    g.setClip(0, 0, 240, 432);
    g.setColor(0);
    g.fillRect(0, 0, 240, 432);
  }
}
