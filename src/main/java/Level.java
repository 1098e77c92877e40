import java.util.Hashtable;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menus and text front end, all static. Runs screen 1 and the menus (screen 4, and over screens
 * 5, 7 and 10), pauses a match from its soft keys, asks the exit question of screen 11, loads the
 * game's text by id and draws text with the MIDP Font, turned with Sprite.orientation.
 *
 * Text table: /texts.txt, UTF-8, lines "id=text"; "%0".."%9" are replaced by the message
 * arguments, "%%" by "%". A missing table or id gives empty text. Ids 800 and up are the menus'.
 */
final class Level implements CommandListener {

  // ---- read and written by GameCanvas ----
  public static Overlay overlay = new Overlay(); // screen 8's modal sub-screen
  public static int overlayMode;                 // 5 while running, 1 on screens 5, 7 and 10
  public static int layout = 1;                  // not 1: splash logo 1 is lowered and cropped
  public static int pendingMenu = -1;            // menu screen 4 opens after a match; -1 none
  public static int lastMenu = 2;                // menu the current match was started from
  public static int[] counters = new int[4];     // [1] is cleared when a match is paused
  public static int gameMode;                    // 1, 2 (single match), 4 (link play), 5
  public static int subMode;
  public static int roundType;                   // 2 or 4 change gameMode 5's commentary
  public static int exitOption;                  // exit prompts of screen 11: 1..3, else none
  public static int selection = -1;              // entry last chosen in a menu
  public static int nextStage = -1;              // -1: no next stage
  public static boolean started;                 // set on entering a match, cleared on a new one
  public static boolean skipGame;                // match loading goes straight to screen 7
  public static boolean returning;               // set when a match ends

  // ---- read by Display ----
  public static boolean liteMode;                // skips replay buffers and the fade
  public static int selectedIndex = -1;          // highlighted player (gameMode 1, subMode 2)
  public static int menuState;
  public static int[] teamColors = {0xD00000, 0xFFFFFF, 0x0030C0, 0xFFFFFF}; // 2 RGB per team
  public static TextBuffer[] teamNames = {new TextBuffer(), new TextBuffer()};
  public static TextBuffer[] formationNames = {new TextBuffer(), new TextBuffer()};
  public static TextBuffer messageText = new TextBuffer();
  public static TextBuffer otherName = new TextBuffer();
  public static TextBuffer scratch = new TextBuffer();
  public static TextBuffer[][] messageArgs = new TextBuffer[2][6];
  // RGB colours of the frame and title-bar styles.
  public static int[] frameStyles = {0xFFFFFF, 0xC0C0C0, 0x808080, 0xFFD000, 0x00A000, 0xD00000, 0x003080, 0x000000};
  public static int homeRank, awayRank, homePoints, awayPoints;

  private static final int LEFT = 1, RIGHT = 2, UP = 4, DOWN = 8, FIRE = 16, RIGHT_SOFT = 32, LEFT_SOFT = 64;
  // Text ids of the menus (800 and up, clear of the ids the game code uses)
  static final int T_MAIN = 800, T_PLAY = 801, T_OPTIONS = 802, T_NAME = 803, T_QUIT = 804, T_SOUND = 805;
  static final int T_SCREEN = 807, T_BACK = 810, T_PAUSED = 811, T_RESUME = 812, T_LEAVE = 813;
  static final int T_FULL_TIME = 814, T_CONTINUE = 815, T_SCORE = 816, T_WON = 817, T_NEXT = 818;
  static final int T_LINK = 819, T_LINK_LOST = 820, T_SELECT = 821, T_YES = 822, T_PREMATCH = 823;
  static final int T_VERSUS = 824, T_KEYS = 825, T_OK = 826, T_FORMATION = 850, T_TEAM = 900, T_PLAYER = 902;
  static final int SOFT_MENU = 29;               // soft-key label that pauses a match
  // Menu ids: GameCanvas opens 0, 1, 6, 7, 8, 12, 13 and 17; Level's own are 2 and 3.
  static final int PAUSE = 0, MAIN = 2, OPTIONS = 3, PREMATCH = 8;
  // Menu entries
  private static final int A_PLAY = 1, A_OPTIONS = 2, A_NAME = 3, A_QUIT = 4, A_SOUND = 5, A_SCREEN = 6;
  private static final int A_BACK = 7, A_RESUME = 8, A_LEAVE = 9, A_CONTINUE = 10, A_NEXT = 11;
  private static final int ROW = 32;             // menu row height
  private static final int SOFT_W = 64, SOFT_H = 28; // soft-key label areas in the bottom corners

  private static Hashtable table;                // text by Integer id
  private static Hashtable textCache = new Hashtable(); // text images for turned views, by font and text
  private static Font small, big;
  private static int menu = -1;                  // open menu, -1 none
  private static int[] items = new int[0];
  private static int titleId = -1;
  private static int backAction = -1;            // entry the right soft key acts as, -1 none
  private static int cursor, lastKeys, result;
  private static boolean soundOn = true;
  private static int touchX = -1, touchY = -1;   // last pointer press, screen coordinates
  private static boolean touchUp;                // the pointer was released after a press
  private static int wrapX;                      // text x offset from the last layoutText
  private static int softLeftId, softRightId;
  private static TextBuffer softLeft = new TextBuffer(), softRight = new TextBuffer();
  private static Alert alert;                    // exit question of screen 11
  private static Command yes, no;

  public static void init(GameCanvas canvas) {
    load();
    loadText(teamNames[0], T_TEAM, 0);
    loadText(teamNames[1], T_TEAM, 1);
    // A small heap cannot spare the replay buffers
    liteMode = Runtime.getRuntime().totalMemory() < 2000000;
    GameCanvas.setSoundEnabled(soundOn);
  }

  // Loads the text table and fonts once.
  public static void load() {
    if (table == null) {
      loadTable();
    }
    if (small == null) {
      small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      big = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }
  }

  // Entering a loading screen (3 or 5): close the open menu.
  public static void prepare() {
    menu = -1;
    items = new int[0];
    clearTouch();
  }

  // One step of a loading screen; drawMode 2 boot, 1 menu, 3 match.
  public static void loadStep(int drawMode, int step, int pendingKey) {
    if (step == 0) {
      load();
      if (drawMode == 3) {
        for (int t = 0; t < 2; t++) {
          formationNames[t].setLength(0);
          formationNames[t].append(teamNames[t]).append(' ').append(text(T_FORMATION + Engine.formation(t)));
        }
        setSoftKeys(SOFT_MENU, SOFT_MENU);
      }
    }
  }

  public static void drawLoading(Graphics g, int step, int limit) {
    g.setClip(0, 0, 240, 432);
    g.setColor(0);
    g.fillRect(0, 0, 240, 432);
    int s = step < 0 ? 0 : step > limit ? limit : step;
    int x = (viewWidth() - 162) >> 1;
    int y = viewHeight() - 33;
    g.setColor(0xFFFFFF);
    Sprite.drawRectOriented(g, x, y, 161, 9);
    if (limit > 0 && s > 0) {
      Sprite.fillRectOriented(g, x + 2, y + 2, 158 * s / limit, 6);
    }
  }

  public static void draw(Graphics g) {
    g.setClip(0, 0, 240, 432);
    int s = GameCanvas.screen;
    if (s == 1 || s == 4) {
      g.setColor(s == 1 ? 0 : 0x003010);
      g.fillRect(0, 0, 240, 432);
    }
    int w = viewWidth();
    if (menu == PREMATCH) {
      int y = (viewHeight() >> 1) - 70;
      drawPanel(g, (w >> 1) - 100, y, 200, 120);
      drawString(g, text(T_PREMATCH), w >> 1, y + 8, 1, Graphics.TOP | Graphics.HCENTER);
      drawString(g, teamNames[0].toString(), w >> 1, y + 30, 2, Graphics.TOP | Graphics.HCENTER);
      drawString(g, text(T_VERSUS), w >> 1, y + 56, 1, Graphics.TOP | Graphics.HCENTER);
      drawString(g, teamNames[1].toString(), w >> 1, y + 76, 2, Graphics.TOP | Graphics.HCENTER);
    } else if (menu >= 0) {
      int n = items.length;
      int top = entriesTop();
      int head = headHeight();
      drawPanel(g, (w >> 1) - 100, top - head - 8, 200, head + n * ROW + 16);
      if (titleId >= 0) {
        drawString(g, text(titleId), w >> 1, top - head, 2, Graphics.TOP | Graphics.HCENTER);
        if (showsScore()) {
          drawString(g, scoreLine(), w >> 1, top - head + 30, 1, Graphics.TOP | Graphics.HCENTER);
        }
      }
      for (int i = 0; i < n; i++) {
        if (i == cursor) {
          g.setColor(0x2060C0);
          Sprite.fillRectOriented(g, (w >> 1) - 94, top + i * ROW + 2, 188, ROW - 4);
        }
        drawString(g, label(items[i]), w >> 1, top + i * ROW + (ROW >> 1), 2, Graphics.VCENTER | Graphics.HCENTER);
      }
      drawSoftKeys(g, T_SELECT, backAction >= 0 ? T_BACK : -1);
    }
  }

  // Called every frame on screens 1, 4, 6, 7 and 10 with the KeyState bits.
  public static void update(int keys, boolean skipInput) {
    int s = GameCanvas.screen;
    if (s == 1) {
      GameCanvas.setScreen(2);
      return;
    }
    int k = skipInput ? 0 : keys & ~lastKeys;
    lastKeys = keys;
    int x = touchX, y = touchY;
    boolean tap = touchUp;
    if (tap) {
      clearTouch();
    }
    if (s == 6) {
      int soft = tap ? softKeyAt(x, y) : 0;
      // The soft key labelled "Menu" pauses; the pause menu then shows on screen 7
      if (((k | soft) & LEFT_SOFT) != 0 && softLeftId == SOFT_MENU || ((k | soft) & RIGHT_SOFT) != 0 && softRightId == SOFT_MENU) {
        GameCanvas.onHideState(2);
        GameCanvas.onShowState(2);
      }
      return;
    }
    if (menu < 0 || menu == PREMATCH) {
      return;
    }
    int n = items.length;
    int hit = entryAt(x, y);
    if (hit >= 0) {
      cursor = hit;
    }
    if (tap) {
      k |= hit >= 0 ? FIRE : softKeyAt(x, y);
    }
    if ((k & UP) != 0) {
      cursor = (cursor + n - 1) % n;
    }
    if ((k & DOWN) != 0) {
      cursor = (cursor + 1) % n;
    }
    int a = items[cursor];
    if ((k & (LEFT | RIGHT)) != 0 && (a == A_SOUND || a == A_SCREEN)) {
      act(a, (k & LEFT) != 0 ? -1 : 1);
    } else if ((k & (FIRE | LEFT_SOFT)) != 0) {
      selection = cursor;
      act(a, 1);
    } else if ((k & RIGHT_SOFT) != 0 && backAction >= 0) {
      act(backAction, 1);
    }
  }

  // Entering screen 4: back from a match (started) the menu it was started from opens.
  public static void initMenu() {
    result = 0;
    clearTouch();
    if (started) {
      openMenu(pendingMenu >= 0 ? pendingMenu : MAIN);
    }
    pendingMenu = -1;
    returning = false;
    if (soundOn) {
      GameCanvas.handleSoundKey(0, 2);
    }
  }

  public static void openMainMenu() {
    openMenu(MAIN);
  }

  // Opens a menu; GameCanvas uses 0 (pause), 1 (link play), 6 (full time), 7 (won, next stage),
  // 8 (pre-match panel), 12 (link lost), 13 (won) and 17 (link play, through pendingMenu).
  public static void openMenu(int id) {
    menu = id;
    cursor = 0;
    backAction = -1;
    titleId = -1;
    clearTouch();
    boolean over = TrackManager.outcome != 0;
    switch (id) {
      case MAIN:
        titleId = T_MAIN;
        items = new int[] {A_PLAY, A_OPTIONS, A_NAME, A_QUIT};
        break;
      case OPTIONS:
        titleId = T_OPTIONS;
        items = new int[] {A_SOUND, A_SCREEN, A_BACK};
        backAction = A_BACK;
        break;
      case PAUSE:
      case 6:
        // Menu 6 also opens when a match is paused at a period's end, before it has a result
        titleId = over ? T_FULL_TIME : T_PAUSED;
        items = over ? new int[] {A_CONTINUE} : new int[] {A_RESUME, A_LEAVE};
        backAction = over ? -1 : A_RESUME;
        break;
      case 7:
        titleId = T_WON;
        items = new int[] {A_NEXT, A_LEAVE};
        break;
      case 13:
        titleId = T_WON;
        items = new int[] {A_CONTINUE};
        break;
      case 12:
        titleId = T_LINK_LOST;
        items = new int[] {A_CONTINUE};
        break;
      case 17:
        titleId = T_LINK;
        items = new int[] {A_BACK};
        break;
      case PREMATCH:
        items = new int[0];
        break;
      default:
        titleId = T_LINK;
        items = new int[] {A_CONTINUE};
        break;
    }
  }

  // Acts on a menu entry; dir is -1 or 1 for the entries that cycle a setting.
  private static void act(int a, int dir) {
    switch (a) {
      case A_PLAY:
        gameMode = 2;
        subMode = 0;
        nextStage = -1;
        lastMenu = MAIN;
        startMatch();
        break;
      case A_OPTIONS:
        openMenu(OPTIONS);
        break;
      case A_NAME:
        pendingMenu = MAIN;
        GameCanvas.setScreen(8);
        break;
      case A_QUIT:
        exitOption = 1;
        GameCanvas.setScreen(11);
        break;
      case A_SOUND:
        soundOn = !soundOn;
        GameCanvas.setSoundEnabled(soundOn);
        if (soundOn) {
          GameCanvas.handleSoundKey(0, 2);
        } else {
          GameCanvas.resetSound();
        }
        break;
      case A_SCREEN:
        Display.screenMode = (Display.screenMode + 3 + dir) % 3;
        break;
      case A_BACK:
        int from = menu;
        openMenu(MAIN);
        cursor = from == OPTIONS ? 1 : 0;
        break;
      case A_RESUME:
        // Back to the match: the pause marked both tracks finished
        TrackManager.tracks[0].finished = false;
        TrackManager.tracks[1].finished = false;
        returning = false;
        GameCanvas.setScreen(6);
        break;
      case A_NEXT:
        startMatch();
        break;
      default:
        // A_LEAVE, A_CONTINUE: through menu loading back to pendingMenu
        GameCanvas.setScreen(3);
        break;
    }
  }

  private static void startMatch() {
    started = false;
    skipGame = false;
    returning = false;
    GameCanvas.setScreen(5);
  }

  // Screen 11 quits when this has bit 0x10 (confirmed) or 0x40.
  public static int getMenuResult() {
    return result;
  }

  // A question of the exit screen by text id, with id2 the label of the key that says no. The
  // canvas does not paint screen 11, so the question is a native Alert; repeats are shown once.
  public static void showMessage(int textId, int id2) {
    String s = loadText(null, textId, 0).toString();
    if (alert == null) {
      result = 0;
      alert = new Alert(null, s, null, null);
      alert.setTimeout(Alert.FOREVER);
      yes = new Command(text(T_YES), Command.OK, 1);
      no = new Command(text(id2), Command.BACK, 1);
      alert.addCommand(yes);
      alert.addCommand(no);
      alert.setCommandListener(new Level());
    } else if (!alert.getString().endsWith(s)) {
      alert.setString(alert.getString() + "\n" + s);
    }
    javax.microedition.lcdui.Display.getDisplay(GameCanvas.midlet).setCurrent(alert);
  }

  // The exit Alert's answer: yes quits (screen 11 sees the result), no returns to the main menu.
  public void commandAction(Command c, Displayable d) {
    alert = null;
    if (c == yes) {
      GameCanvas.stopAllSounds();
      result = 0x10;
    } else {
      exitOption = 0;
      GameCanvas.setScreen(4);
    }
    // The canvas missed the release of the key that opened the question
    KeyState.held = 0;
    javax.microedition.lcdui.Display.getDisplay(GameCanvas.midlet).setCurrent(KeyState.canvas);
  }

  // Pointer press or drag at (x, y); (-1, -1) on release.
  public static void setPointer(int x, int y) {
    if (x >= 0) {
      touchX = x;
      touchY = y;
      return;
    }
    touchUp = touchX >= 0;
    if (touchUp && GameCanvas.screen == 8 && overlay.isActive()) {
      // The overlay's soft-key labels, as its keys
      int soft = softKeyAt(touchX, touchY);
      clearTouch();
      if (soft != 0) {
        overlay.handleKey(soft == LEFT_SOFT ? -6 : -7);
      }
    }
  }

  private static void clearTouch() {
    touchX = touchY = -1;
    touchUp = false;
  }

  // Screen point to view coordinates, as Sprite turns them: {x, y}.
  private static int[] toView(int x, int y) {
    if (Sprite.orientation == 1) {
      return new int[] {y, 239 - x};
    }
    if (Sprite.orientation == 2) {
      return new int[] {431 - y, x};
    }
    return new int[] {x, y};
  }

  // LEFT_SOFT or RIGHT_SOFT for a screen point on a soft-key label area, else 0.
  private static int softKeyAt(int x, int y) {
    if (x < 0) {
      return 0;
    }
    int[] p = toView(x, y);
    if (p[1] < viewHeight() - SOFT_H) {
      return 0;
    }
    return p[0] < SOFT_W ? LEFT_SOFT : p[0] >= viewWidth() - SOFT_W ? RIGHT_SOFT : 0;
  }

  private static int headHeight() {
    return titleId < 0 ? 0 : showsScore() ? 56 : 36;
  }

  private static int entriesTop() {
    return (viewHeight() - items.length * ROW + headHeight()) >> 1;
  }

  private static int entryAt(int x, int y) {
    if (x < 0) {
      return -1;
    }
    int[] p = toView(x, y);
    int t = entriesTop();
    int cx = viewWidth() >> 1;
    if (p[0] < cx - 100 || p[0] >= cx + 100 || p[1] < t || p[1] >= t + items.length * ROW) {
      return -1;
    }
    return (p[1] - t) / ROW;
  }

  // Menus over a match show its score.
  private static boolean showsScore() {
    return menu != MAIN && menu != OPTIONS && menu != 17;
  }

  private static String scoreLine() {
    TextBuffer[] args = new TextBuffer[4];
    args[0] = teamNames[0];
    args[1] = getNumberText(Engine.teamStats[0][6]);
    args[2] = getNumberText(Engine.teamStats[1][6]);
    args[3] = teamNames[1];
    return format(new TextBuffer(), text(T_SCORE), args).toString();
  }

  private static String label(int a) {
    switch (a) {
      case A_PLAY: return text(T_PLAY);
      case A_OPTIONS: return text(T_OPTIONS);
      case A_NAME: return text(T_NAME);
      case A_QUIT: return text(T_QUIT);
      case A_SOUND: return text(soundOn ? T_SOUND : T_SOUND + 1);
      case A_SCREEN: return text(T_SCREEN + Display.screenMode);
      case A_BACK: return text(T_BACK);
      case A_RESUME: return text(T_RESUME);
      case A_LEAVE: return text(T_LEAVE);
      case A_NEXT: return text(T_NEXT);
      default: return text(T_CONTINUE);
    }
  }

  // Soft-key labels drawn over the match, by text id.
  public static void setSoftKeys(int left, int right) {
    softLeftId = left;
    softRightId = right;
    loadText(softLeft, left, 0);
    loadText(softRight, right, 0);
  }

  // Drawn by Display over the match; the menus over screens 7 and 10 draw their own labels.
  public static void drawOverlay(Graphics g) {
    if (GameCanvas.screen == 6) {
      g.setClip(0, 0, 240, 432);
      drawString(g, softLeft.toString(), 4, viewHeight() - 4, 1, Graphics.BOTTOM | Graphics.LEFT);
      drawString(g, softRight.toString(), viewWidth() - 4, viewHeight() - 4, 1, Graphics.BOTTOM | Graphics.RIGHT);
    }
  }

  // Soft-key labels by text id (-1 none) in the bottom corners.
  static void drawSoftKeys(Graphics g, int left, int right) {
    g.setClip(0, 0, 240, 432);
    if (left >= 0) {
      drawString(g, text(left), 4, viewHeight() - 4, 1, Graphics.BOTTOM | Graphics.LEFT);
    }
    if (right >= 0) {
      drawString(g, text(right), viewWidth() - 4, viewHeight() - 4, 1, Graphics.BOTTOM | Graphics.RIGHT);
    }
  }

  // View size in the current orientation (432 x 240 when turned).
  static int viewWidth() {
    return Sprite.orientation == 1 || Sprite.orientation == 2 ? 432 : 240;
  }

  static int viewHeight() {
    return Sprite.orientation == 1 || Sprite.orientation == 2 ? 240 : 432;
  }

  // ---- text ----

  private static void loadTable() {
    table = new Hashtable();
    byte[] b = ResourceLoader.loadBytes("/texts.txt");
    String s = "";
    if (b != null) {
      try {
        s = new String(b, "UTF-8");
      } catch (Exception e) {
        s = new String(b);
      }
    }
    int a = 0;
    while (a < s.length()) {
      int e = s.indexOf('\n', a);
      if (e < 0) {
        e = s.length();
      }
      int end = e > a && s.charAt(e - 1) == '\r' ? e - 1 : e;
      int eq = s.indexOf('=', a);
      if (eq > a && eq < end) {
        try {
          table.put(new Integer(Integer.parseInt(s.substring(a, eq))), s.substring(eq + 1, end));
        } catch (NumberFormatException ex) {
        }
      }
      a = e + 1;
    }
  }

  static String text(int id) {
    if (table == null) {
      loadTable();
    }
    String s = (String) table.get(new Integer(id));
    return s == null ? "" : s;
  }

  // s into dst with "%n" replaced by args[n] (nothing when missing) and "%%" by "%".
  private static TextBuffer format(TextBuffer dst, String s, TextBuffer[] args) {
    dst.setLength(0);
    int a = 0;
    for (int i = 0; i < s.length() - 1; i++) {
      char c = s.charAt(i + 1);
      if (s.charAt(i) != '%' || c != '%' && (c < '0' || c > '9')) {
        continue;
      }
      dst.append(s.substring(a, c == '%' ? i + 1 : i));
      int arg = c - '0';
      if (c != '%' && arg < args.length && args[arg] != null) {
        dst.append(args[arg]);
      }
      a = i + 2;
      i++;
    }
    dst.append(s.substring(a));
    return dst;
  }

  // Text id base + index into dst (a new buffer if null), with messageArgs[0] substituted.
  public static TextBuffer loadText(TextBuffer dst, int base, int index) {
    return format(dst == null ? new TextBuffer() : dst, text(base + index), messageArgs[0]);
  }

  // As loadText; returns the length.
  public static int loadMessage(TextBuffer dst, int base, int index) {
    return loadText(dst, base, index).length();
  }

  public static void setNumberArg(int set, int slot, int value) {
    messageArgs[set][slot] = getNumberText(value);
  }

  // Name of a player from its int[]: its team's name and shirt number.
  public static TextBuffer getPlayerName(int[] player) {
    if (player == null) {
      return new TextBuffer();
    }
    TextBuffer[] args = {teamNames[player[12] & 1], getNumberText(player[10])};
    return format(new TextBuffer(), text(T_PLAYER), args);
  }

  // Name for a replay owner id (slot) on the user's or the other team.
  public static TextBuffer getTeamName(int idx, boolean userTeam) {
    int team = userTeam ? TrackManager.getControlledTeam() : TrackManager.getOpposingTeam();
    if (Engine.players != null && idx < Engine.players[team].length) {
      return getPlayerName(Engine.players[team][idx]);
    }
    return teamNames[team];
  }

  public static TextBuffer getNumberText(int n) {
    return new TextBuffer(String.valueOf(n));
  }

  // Label of slot index on the line-up panel: the player's shirt number.
  public static String getPositionLabel(int index, boolean ownTeam) {
    int team = ownTeam ? TrackManager.getControlledTeam() : TrackManager.getOpposingTeam();
    return String.valueOf(Engine.players[team][index][10]);
  }

  // ---- drawing ----

  private static Font font(int id) {
    load();
    return id == 2 ? big : small;
  }

  // Draws s in white with a shadow, in view coordinates; anchor takes the Graphics constants,
  // VCENTER included. Turned views draw the text as an image that Sprite turns.
  static void drawString(Graphics g, String s, int x, int y, int font, int anchor) {
    Font f = font(font);
    int w = f.stringWidth(s) + 1;
    int h = f.getHeight() + 1;
    if ((anchor & Graphics.HCENTER) != 0) {
      x -= w >> 1;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x -= w;
    }
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= h >> 1;
    } else if ((anchor & Graphics.BOTTOM) != 0) {
      y -= h;
    } else if ((anchor & Graphics.BASELINE) != 0) {
      y -= f.getBaselinePosition();
    }
    if (Sprite.orientation != 1 && Sprite.orientation != 2) {
      g.setFont(f);
      g.setColor(0);
      g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
      g.setColor(0xFFFFFF);
      g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
      return;
    }
    String key = font + s;
    Image img = (Image) textCache.get(key);
    if (img == null) {
      // Drawn on black, which becomes transparent; the shadow is a dark grey that stays
      img = Image.createImage(w, h);
      Graphics ig = img.getGraphics();
      ig.setColor(0);
      ig.fillRect(0, 0, w, h);
      ig.setFont(f);
      ig.setColor(0x202020);
      ig.drawString(s, 1, 1, Graphics.TOP | Graphics.LEFT);
      ig.setColor(0xFFFFFF);
      ig.drawString(s, 0, 0, Graphics.TOP | Graphics.LEFT);
      int[] px = new int[w * h];
      img.getRGB(px, 0, w, 0, 0, w, h);
      for (int i = 0; i < px.length; i++) {
        px[i] = (px[i] & 0xFFFFFF) == 0 ? 0 : px[i] | 0xFF000000;
      }
      img = Image.createRGBImage(px, w, h, true);
      if (textCache.size() > 64) {
        textCache.clear();
      }
      textCache.put(key, img);
    }
    Sprite.drawImageRegion(g, img, x, y, w, h, 0, 0, 0);
  }

  // Draws len chars of t from start; font 1 small (HUD), 2 large. The callers pass vertical
  // anchor 2 with the text's top (the title bar, the line-up labels), so only the horizontal
  // anchor and BOTTOM count. p8 and p9 are not used: their meaning cannot be read from the code.
  public static void drawText(Graphics g, int x, int y, int font, TextBuffer t, int start, int len, int p8, int p9, int anchor) {
    if (t == null) {
      return;
    }
    String s = t.toString();
    int end = Math.min(start + len, s.length());
    if (start < 0 || end <= start) {
      return;
    }
    drawString(g, s.substring(start, end), x, y, font, anchor & ~Graphics.VCENTER);
  }

  public static void drawPanel(Graphics g, int x, int y, int w, int h) {
    g.setColor(0x102040);
    Sprite.fillRectOriented(g, x, y, w, h);
    g.setColor(frameStyles[0]);
    Sprite.drawRectOriented(g, x, y, w - 1, h - 1);
  }

  // A 22-pixel bar in colour style.
  public static void drawTitleBar(Graphics g, int style, int kind, int x, int y, int w) {
    g.setColor(style);
    Sprite.fillRectOriented(g, x, y, w, 22);
  }

  // An outline in colour style; cw, ch (the corner sizes) are not drawn.
  public static void drawFrame(Graphics g, int style, int x, int y, int w, int h, int cw, int ch) {
    g.setColor(style);
    Sprite.drawRectOriented(g, x, y, w - 1, h - 1);
  }

  // Word-wraps t to width: breaks[i] = end of line i, 0 after the last; at most maxLines lines.
  public static void layoutText(int[] breaks, int mode, int x, int y, int width, int height, TextBuffer t, int style, int maxLines, int limit) {
    Font f = font(1);
    String s = t.toString();
    int n = s.length();
    int lines = Math.min(maxLines, breaks.length);
    int a = 0;
    int line = 0;
    wrapX = x;
    while (a < n && line < lines) {
      int e = a;
      int space = -1;
      while (e < n && s.charAt(e) != '\n' && f.substringWidth(s, a, e - a + 1) <= width) {
        if (s.charAt(e) == ' ') {
          space = e;
        }
        e++;
      }
      if (e < n && s.charAt(e) != '\n' && space > a) {
        e = space;
      }
      if (e == a) {
        e++;
      }
      breaks[line++] = e;
      a = e;
      while (a < n && (s.charAt(a) == ' ' || s.charAt(a) == '\n')) {
        a++;
      }
    }
    while (line < breaks.length) {
      breaks[line++] = 0;
    }
  }

  // Draws the lines layoutText found at x plus layoutText's x offset.
  public static void drawWrappedText(Graphics g, int x, int y, int width, int height, TextBuffer t, int style, int arg, int[] breaks, int maxLines, int limit) {
    String s = t.toString();
    int h = font(1).getHeight();
    int a = 0;
    for (int i = 0; i < Math.min(maxLines, breaks.length) && breaks[i] > 0; i++) {
      int e = Math.min(breaks[i], s.length());
      while (a < e && (s.charAt(a) == ' ' || s.charAt(a) == '\n')) {
        a++;
      }
      if (e > a) {
        drawString(g, s.substring(a, e), x + wrapX, y + i * h, 1, Graphics.TOP | Graphics.LEFT);
      }
      a = e;
    }
  }

  public static void drawCenteredText(Graphics g, int kind, int x, int y, int style, TextBuffer t, int arg, int anchor) {
    drawString(g, t.toString(), x, y, 1, anchor);
  }
}
