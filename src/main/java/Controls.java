/**
 * Touch controls state, all static: the on-screen buttons Display draws and hit-tests, the stick
 * and the aiming cursor. Written by the input code, read by Display.
 */
final class Controls {

  // Stick centre in raw screen coordinates; Display.moveStick clamps it clear of the top buttons.
  public static int stickX;
  public static int stickY;
  // Key bits produced by touch, in the KeyState layout (0x10 = fire).
  public static int keys;
  // Aiming cursor: 1 draws a "+", anything else an "x"; 6 also shades a quadrant.
  public static int mode;
  // The aiming overlay shows at 2 or 3.
  public static int state;
  // Aiming direction: 1 left, 2 right, 4 up, 8 down.
  public static int direction;
  // Button held down: 2 top-left, 3 top-right, 4 bottom-right, 5 bottom-left, 7 centre, 8 right,
  // 9 left, 0 none.
  public static int pressedButton;
  // Frame offset (0..2) drawn for the held button.
  public static int pressedFrame;
  // 4 shows the action row (left, centre and right buttons).
  public static int layout;

  // Icon ids of the buttons: frames id*3 .. id*3+2 of /touchcontrols.spr; -1 = no button.
  // Display draws the bottom-left button unchecked, so it is never -1.
  public static int topLeftButton() { return 0; }

  public static int topRightButton() { return 1; }

  public static int leftButton() { return 2; }

  public static int centerButton() { return 3; }

  public static int rightButton() { return 4; }

  public static int bottomRightButton() { return 5; }

  public static int bottomLeftButton() { return 6; }
}
