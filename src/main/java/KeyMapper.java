final class KeyMapper {

  public static int map(int code, int keys) {
    return keys | (KeyState.keyMap[code & 511] & 0xFFFF);
  }

  // The canvas is full-screen, so the soft keys arrive as key codes.
  public static boolean usesSoftKeys() {
    return true;
  }
}
