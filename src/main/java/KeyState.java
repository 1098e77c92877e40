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
  // Key bits this frame's poll took as pressed: each press the host delivers counts in one frame
  public static int pressed;
  // Key bits pressed since the last poll, so a tap between two frames is not lost
  private static int latched;
  // A key pressed again before a poll took its first press: the poll after takes it
  private static int queued;

  public static synchronized void setKey(int code, boolean down) {
    int bit = KeyMapper.map(code, 0);
    if (down) {
      // A second press since the last poll waits for the next one: a press of a key let go, or
      // of one keys shows already (GameCanvas.keyPressed maps each press into keys after this
      // call, and clears keys before it repeats a left soft key press)
      queued |= latched & bit & (keys | ~held);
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
    keys = held | latched | queued;
    pressed = latched | queued;
    queued &= latched;
    latched = 0;
  }
}
