import javax.microedition.lcdui.Canvas;

final class KeyState {

  public static Canvas canvas;
  // Key bit for each key code, indexed by code & 511
  public static short[] keyMap;
  // Key bits seen by the current frame
  public static int keys;
  // Key bits currently held down
  public static int held;
  public static boolean focusChanged;
  // Key bits pressed since the last poll, so a tap between two frames is not lost
  private static int latched;

  public static synchronized void setKey(int code, boolean down) {
    int bit = KeyMapper.map(code, 0);
    if (down) {
      held |= bit;
      latched |= bit;
    } else {
      held &= ~bit;
    }
  }

  public static synchronized void clear() {
    keys = 0;
  }

  // Builds this frame's keys: every key held now plus every key tapped since the last poll.
  public static synchronized void poll() {
    keys = held | latched;
    latched = 0;
  }
}
