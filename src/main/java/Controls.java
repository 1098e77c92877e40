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
  // Its frame 18 (id 6) sets the size of the bottom buttons, and frame 0 that of the small ones.
  static final int PAUSE = 0, BACK = 1, PLAY = 2, THROUGH = 3, FORWARD = 4, SHOOT = 5, PASS = 6;
  // Key bits of the icons ('1' through ball or switch player, '3' shoot, '5' pass, the replay's
  // left, fire and right); pause is the right soft key ("Menu").
  private static final int[] KEYS = {0, Engine.K_LEFT, Engine.K_FIRE, Engine.K_1, Engine.K_RIGHT, Engine.K_3, Engine.K_FIRE};
  private static final int RADIUS = 58, DEAD = 10;

  private static int held;       // touch key bits held now
  private static int latched;    // touch key bits pressed since the last poll
  private static int anchorX, anchorY;  // stick centre the touch steers from (before the clamp)
  private static int pressedIcon;       // icon of the held button

  public static int topLeftButton() { return PAUSE; }

  // A shoot-out has no top-left button: its pause is here while a penalty is taken.
  public static int topRightButton() {
    if (TrackManager.matchType == 3) {
      return TrackManager.gameMode == 8 ? PAUSE : -1;
    }
    return TrackManager.gameMode == 2 ? THROUGH : -1;
  }

  public static int leftButton() { return layout == 4 ? BACK : -1; }

  public static int centerButton() { return layout == 4 ? PLAY : -1; }

  public static int rightButton() { return layout == 4 ? FORWARD : -1; }

  // '3': a shot with the ball in open play, the shot at a free kick, the punt at a keeper's ball.
  public static int bottomRightButton() {
    int m = TrackManager.gameMode;
    return (m == 2 || m == 9 || m == 11)
        && TrackManager.isTeammate(m == 2 ? Engine.ballOwner : TrackManager.activePlayer) ? SHOOT : -1;
  }

  public static int bottomLeftButton() { return PASS; }

  // Once a frame where the match reads its keys: the touch key bits held now and those pressed
  // since the last frame.
  public static synchronized int poll() {
    layout = TrackManager.gameMode == 13 ? 4 : 0;
    keys = held | latched;
    latched = 0;
    return keys;
  }

  // A press or drag at screen point (x, y) during a match; x < 0 is the release.
  public static synchronized void setPointer(int x, int y) {
    if (x < 0) {
      if (pressedButton != 0 && pressedIcon == PAUSE) {
        KeyState.setKey(-7, false);
      }
      held = 0;
      pressedButton = 0;
      pressedFrame = 0;
      state = 0;
      mode = 0;
      direction = 0;
      return;
    }
    if (pressedButton != 0) {
      return;
    }
    if (state == 0) {
      int b = buttonAt(x, y);
      if (b != 0) {
        press(b);
        return;
      }
      anchorX = x;
      anchorY = y;
    }
    steer(x, y);
  }

  // Button code (see pressedButton) at (x, y), 0 for none; only buttons Display draws.
  private static int buttonAt(int x, int y) {
    if (TrackManager.matchType != 3 && Display.isTopLeftButtonHit(x, y)) {
      return 2;
    }
    if (Display.isTopRightButtonHit(x, y)) {
      return 3;
    }
    if (Display.isLeftButtonHit(x, y)) {
      return 9;
    }
    if (Display.isCenterButtonHit(x, y)) {
      return 7;
    }
    if (Display.isRightButtonHit(x, y)) {
      return 8;
    }
    if (Display.isBottomRightButtonHit(x, y)) {
      return 4;
    }
    return Display.isBottomLeftButtonHit(x, y) ? 5 : 0;
  }

  private static int icon(int b) {
    switch (b) {
      case 2: return topLeftButton();
      case 3: return topRightButton();
      case 4: return bottomRightButton();
      case 5: return bottomLeftButton();
      case 7: return centerButton();
      case 8: return rightButton();
      default: return leftButton();
    }
  }

  // The button acts as its key while held; in the replay fire counts once, as Display toggles the
  // pause on every frame it sees it.
  private static void press(int b) {
    int id = icon(b);
    pressedButton = b;
    pressedFrame = 1;
    pressedIcon = id;
    if (id == PAUSE) {
      KeyState.setKey(-7, true);
    }
    held = layout == 4 && KEYS[id] == Engine.K_FIRE ? 0 : KEYS[id];
    latched |= KEYS[id];
  }

  // The stick goes down where the touch does and gives the direction keys toward the touch; beyond
  // its radius the touch drags it along. In the aimed set pieces the ring follows the touch and
  // aims from where it went down.
  private static void steer(int x, int y) {
    int dx = x - anchorX;
    int dy = y - anchorY;
    int m = TrackManager.gameMode;
    int s = TrackManager.matchState;
    if (TrackManager.controlTeam == TrackManager.getControlledTeam()
        && (m == 9 && (s == 26 || s == 27) || m == 6 && s == 17 || m == 5 && s == 45 || m == 8 && s == 13)) {
      mode = 1;
      state = 3;
      Display.moveStick(x, y);
    } else {
      mode = 6;
      state = 2;
      int d = MathUtil.sqrt(dx * dx + dy * dy);
      if (d > RADIUS) {
        dx = dx * RADIUS / d;
        dy = dy * RADIUS / d;
        anchorX = x - dx;
        anchorY = y - dy;
      }
      Display.moveStick(anchorX, anchorY);
    }
    int bits = 0;
    direction = 0;
    if (dx * dx + dy * dy > DEAD * DEAD) {
      // The ring is drawn unturned, the keys act in the turned view
      direction = MathUtil.abs(dx) >= MathUtil.abs(dy) ? (dx < 0 ? 1 : 2) : (dy < 0 ? 4 : 8);
      int vx = Sprite.orientation == 1 ? dy : Sprite.orientation == 2 ? -dy : dx;
      int vy = Sprite.orientation == 1 ? -dx : Sprite.orientation == 2 ? dx : dy;
      if (2 * MathUtil.abs(vx) > MathUtil.abs(vy)) {
        bits |= vx < 0 ? Engine.K_LEFT : Engine.K_RIGHT;
      }
      if (2 * MathUtil.abs(vy) > MathUtil.abs(vx)) {
        bits |= vy < 0 ? Engine.K_UP : Engine.K_DOWN;
      }
    }
    held = bits;
    latched |= bits;
  }
}
