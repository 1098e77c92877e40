import javax.microedition.lcdui.Canvas;

final class KeyMapper {

  public static int map(int code, int keys) {
    int bit = KeyState.keyMap[code & 511] & 0xFFFF;
    // A code missing from the table falls back to the device's game action for it.
    if (bit == 0 && KeyState.canvas != null) {
      try {
        switch (KeyState.canvas.getGameAction(code)) {
          case Canvas.LEFT: bit = 1; break;
          case Canvas.RIGHT: bit = 2; break;
          case Canvas.UP: bit = 4; break;
          case Canvas.DOWN: bit = 8; break;
          case Canvas.FIRE: bit = 16; break;
          default: break;
        }
      } catch (Throwable t) {
      }
    }
    return keys | bit;
  }

  // The canvas is full-screen, so the soft keys arrive as key codes.
  public static boolean usesSoftKeys() {
    return true;
  }
}
