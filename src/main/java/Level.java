import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Menus and text front end, all static. Runs screen 1 and the main menu (screen 4), draws the
 * loading bar (screens 0, 3, 5) and the menus over screens 5, 7 and 10, loads the game's text by
 * id from the text table and draws text with the MIDP Font.
 *
 * Text table: /texts.txt, UTF-8, one string per line, line n (from 0) = text id n. "%0".."%9"
 * are replaced by messageArgs[0][0..9], "%%" by "%". A missing table or id gives empty text.
 */
final class Level {

  // ---- read and written by GameCanvas ----
  public static Overlay overlay = new Overlay(); // screen 8's modal sub-screen
  public static int overlayMode;                 // 5 while running, 1 on screens 5, 7 and 10
  public static int layout = 1;                  // not 1: splash logo 1 is lowered and cropped
  public static int pendingMenu = -1;            // menu to go back to after a match; -1 none
  public static int lastMenu;                    // menu the current match was started from
  public static int[] counters = new int[4];     // [1] is cleared when a match is paused
  public static int gameMode;                    // 1, 2 (single match), 4 (link play), 5
  public static int subMode;
  public static int roundType;                   // 2 or 4 change gameMode 5's commentary
  public static int exitOption;                  // exit prompts of screen 11: 1..3, else none
  public static int selection = -1;
  public static int nextStage = -1;              // -1: no next stage
  public static boolean started;                 // set on entering a match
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

  private static final int W = 240, H = 432;
  private static final int UP = 4, DOWN = 8, FIRE = 16, RIGHT_SOFT = 32, LEFT_SOFT = 64;
  private static final int TEAM_TEXT = 1000;     // ids 1000..1001: team names
  private static final int PLAYER_TEXT = 1002;   // ids 1002 + team * 32 + slot: player names
  private static final int PREMATCH = 8;         // menu shown during match loading
  private static final int MAIN = 20, QUIT = 21; // Level's own menus, clear of GameCanvas's 0..17
  private static final int ROW = 36;             // menu row height

  private static String[] table;                 // the text table, by id
  private static Font small, big;
  private static int menu = -1;                  // open menu, -1 none
  private static String title;
  private static String[] entries = new String[0];
  private static int cursor, lastKeys, result;
  private static boolean soundOn = true;
  private static int touchX = -1, touchY = -1;   // last pointer press
  private static boolean touchUp;                // the pointer was released after a press
  private static int wrapX;                      // text x offset from the last layoutText
  private static TextBuffer softLeft = new TextBuffer(), softRight = new TextBuffer();

  public static void init(GameCanvas canvas) {
    load();
    loadText(teamNames[0], TEAM_TEXT, 0);
    loadText(teamNames[1], TEAM_TEXT, 1);
    GameCanvas.setSoundEnabled(soundOn);
  }

  // Loads the text table and fonts once.
  public static void load() {
    if (table == null) {
      loadTable();
    }
    if (small == null) {
      small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      big = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }
  }

  // Entering a loading screen (3 or 5): close the open menu.
  public static void prepare() {
    menu = -1;
    entries = new String[0];
    clearTouch();
  }

  // One step of a loading screen; drawMode 2 boot, 1 menu, 3 match.
  public static void loadStep(int drawMode, int step, int pendingKey) {
    if (step == 0) {
      load();
    }
  }

  public static void drawLoading(Graphics g, int step, int limit) {
    g.setClip(0, 0, W, H);
    g.setColor(0);
    g.fillRect(0, 0, W, H);
    int s = step < 0 ? 0 : step > limit ? limit : step;
    g.setColor(0xFFFFFF);
    g.drawRect(39, 399, 161, 9);
    if (limit > 0) {
      g.fillRect(41, 401, 158 * s / limit, 6);
    }
  }

  public static void draw(Graphics g) {
    g.setClip(0, 0, W, H);
    int s = GameCanvas.screen;
    if (s == 1 || s == 4) {
      g.setColor(s == 1 ? 0 : 0x003010);
      g.fillRect(0, 0, W, H);
    }
    if (menu == PREMATCH) {
      // Pre-match panel: the two team names
      drawPanel(g, 20, 150, 200, 90);
      drawText(g, W >> 1, 170, 2, teamNames[0], 0, teamNames[0].length(), 1, 0, Graphics.TOP | Graphics.HCENTER);
      drawText(g, W >> 1, 205, 2, teamNames[1], 0, teamNames[1].length(), 1, 0, Graphics.TOP | Graphics.HCENTER);
    } else if (menu >= 0) {
      int n = entries.length;
      int top = top();
      drawPanel(g, 20, top - (title != null ? ROW + 10 : 10), 200, n * ROW + 20 + (title != null ? ROW : 0));
      if (title != null) {
        drawString(g, title, W >> 1, top - ROW + 8, 2, Graphics.TOP | Graphics.HCENTER);
      }
      for (int i = 0; i < n; i++) {
        if (i == cursor) {
          g.setColor(0x2060C0);
          g.fillRect(26, top + i * ROW + 2, 188, ROW - 4);
        }
        drawString(g, entries[i], W >> 1, top + i * ROW + (ROW >> 1), 2, Graphics.VCENTER | Graphics.HCENTER);
      }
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
    if (s == 6 || menu < 0 || menu == PREMATCH) {
      clearTouch();
      return;
    }
    int n = entries.length;
    int hit = entryAt(touchX, touchY);
    if (hit >= 0) {
      cursor = hit;
    }
    if (touchUp) {
      if (hit >= 0) {
        k |= FIRE;
      }
      clearTouch();
    }
    if ((k & UP) != 0) {
      cursor = (cursor + n - 1) % n;
    }
    if ((k & DOWN) != 0) {
      cursor = (cursor + 1) % n;
    }
    if ((k & (FIRE | LEFT_SOFT)) != 0) {
      select();
    } else if ((k & RIGHT_SOFT) != 0 && menu == QUIT) {
      openMainMenu();
    }
  }

  // Entering screen 4.
  public static void initMenu() {
    cursor = 0;
    lastKeys = 0;
    result = 0;
    clearTouch();
  }

  public static void openMainMenu() {
    openMenu(MAIN);
  }

  // Opens a menu; GameCanvas uses 0, 1, 6, 7, 12, 13 (after a match) and 8 (pre-match panel).
  public static void openMenu(int id) {
    menu = id;
    cursor = 0;
    title = null;
    clearTouch();
    if (id == MAIN) {
      entries = new String[] {"Play", soundOn ? "Sound: on" : "Sound: off", "Quit"};
    } else if (id == QUIT) {
      title = "Quit?";
      entries = new String[] {"Yes", "No"};
    } else if (id == PREMATCH) {
      entries = new String[0];
    } else {
      entries = new String[] {"Continue"};
    }
  }

  // Acts on the highlighted entry.
  private static void select() {
    if (menu == MAIN) {
      if (cursor == 0) {
        gameMode = 2;
        subMode = 0;
        skipGame = false;
        GameCanvas.setScreen(5);
      } else if (cursor == 1) {
        soundOn = !soundOn;
        GameCanvas.setSoundEnabled(soundOn);
        if (!soundOn) {
          GameCanvas.resetSound();
        }
        openMenu(MAIN);
        cursor = 1;
      } else {
        openMenu(QUIT);
        cursor = 1;
      }
    } else if (menu == QUIT) {
      if (cursor == 0) {
        result = 0x10;
        exitOption = 0;
        GameCanvas.setScreen(11);
      } else {
        openMenu(MAIN);
        cursor = 2;
      }
    } else {
      // After a match: back through menu loading to the main menu
      started = false;
      returning = false;
      pendingMenu = -1;
      GameCanvas.setScreen(3);
    }
  }

  // Screen 11 quits when this has bit 0x10 or 0x40.
  public static int getMenuResult() {
    return result;
  }

  // A message by text id, with soft-key label id2.
  public static void showMessage(int textId, int id2) {
    loadText(messageText, textId, 0);
  }

  // Pointer press or drag at (x, y); (-1, -1) on release.
  public static void setPointer(int x, int y) {
    if (x < 0) {
      touchUp = touchX >= 0;
      return;
    }
    touchX = x;
    touchY = y;
  }

  private static void clearTouch() {
    touchX = touchY = -1;
    touchUp = false;
  }

  private static int top() {
    return (H - entries.length * ROW) >> 1;
  }

  private static int entryAt(int x, int y) {
    int t = top();
    if (x < 20 || x >= 220 || y < t || y >= t + entries.length * ROW) {
      return -1;
    }
    return (y - t) / ROW;
  }

  // Soft-key labels drawn over the match, by text id.
  public static void setSoftKeys(int left, int right) {
    loadText(softLeft, left, 0);
    loadText(softRight, right, 0);
  }

  // Drawn by Display over the match.
  public static void drawOverlay(Graphics g) {
    g.setClip(0, 0, W, H);
    drawText(g, 2, H - 2, 1, softLeft, 0, softLeft.length(), 1, 0, Graphics.BOTTOM | Graphics.LEFT);
    drawText(g, W - 2, H - 2, 1, softRight, 0, softRight.length(), 1, 0, Graphics.BOTTOM | Graphics.RIGHT);
  }

  // ---- text ----

  private static void loadTable() {
    byte[] b = ResourceLoader.loadBytes("/texts.txt");
    String s = "";
    if (b != null) {
      try {
        s = new String(b, "UTF-8");
      } catch (Exception e) {
        s = new String(b);
      }
    }
    if (s.length() > 0 && s.charAt(0) == '\uFEFF') {
      s = s.substring(1);
    }
    int n = 1;
    for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
      n++;
    }
    table = new String[n];
    int a = 0;
    for (int i = 0; i < n; i++) {
      int e = s.indexOf('\n', a);
      if (e < 0) {
        e = s.length();
      }
      int end = e > a && s.charAt(e - 1) == '\r' ? e - 1 : e;
      table[i] = s.substring(a, end);
      a = e + 1;
    }
  }

  private static String text(int id) {
    return table != null && id >= 0 && id < table.length ? table[id] : "";
  }

  // Text id base + index into dst (a new buffer if null), with messageArgs[0] substituted.
  public static TextBuffer loadText(TextBuffer dst, int base, int index) {
    if (dst == null) {
      dst = new TextBuffer();
    }
    dst.setLength(0);
    String s = text(base + index);
    int a = 0;
    for (int i = 0; i < s.length() - 1; i++) {
      char c = s.charAt(i + 1);
      if (s.charAt(i) != '%' || c != '%' && (c < '0' || c > '9')) {
        continue;
      }
      dst.append(s.substring(a, c == '%' ? i + 1 : i));
      int arg = c - '0';
      if (c != '%' && arg < messageArgs[0].length && messageArgs[0][arg] != null) {
        dst.append(messageArgs[0][arg]);
      }
      a = i + 2;
      i++;
    }
    dst.append(s.substring(a));
    return dst;
  }

  // As loadText; returns the length.
  public static int loadMessage(TextBuffer dst, int base, int index) {
    return loadText(dst, base, index).length();
  }

  public static void setNumberArg(int set, int slot, int value) {
    messageArgs[set][slot] = new TextBuffer(String.valueOf(value));
  }

  // Name of a player from its int[] (team [12], slot [9]).
  public static TextBuffer getPlayerName(int[] player) {
    if (player == null) {
      return new TextBuffer();
    }
    return loadText(null, PLAYER_TEXT + (player[12] & 1) * 32, player[9] & 31);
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

  // Label of formation slot index.
  public static String getPositionLabel(int index, boolean ownTeam) {
    return String.valueOf(index + 1);
  }

  // ---- drawing ----

  private static Font font(int id) {
    load();
    return id == 2 ? big : small;
  }

  // Draws s with a shadow; anchor takes the Graphics constants, VCENTER included.
  private static void drawString(Graphics g, String s, int x, int y, int font, int anchor) {
    Font f = font(font);
    g.setFont(f);
    if ((anchor & Graphics.HCENTER) != 0) {
      x -= f.stringWidth(s) >> 1;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x -= f.stringWidth(s);
    }
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= f.getHeight() >> 1;
    } else if ((anchor & Graphics.BOTTOM) != 0) {
      y -= f.getHeight();
    } else if ((anchor & Graphics.BASELINE) != 0) {
      y -= f.getBaselinePosition();
    }
    g.setColor(0);
    g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    g.setColor(0xFFFFFF);
    g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
  }

  // Draws len chars of t from start; font 1 small (HUD), 2 large. p8 and p9 are not used yet.
  public static void drawText(Graphics g, int x, int y, int font, TextBuffer t, int start, int len, int p8, int p9, int anchor) {
    if (t == null) {
      return;
    }
    String s = t.toString();
    int end = Math.min(start + len, s.length());
    if (start < 0 || end <= start) {
      return;
    }
    drawString(g, s.substring(start, end), x, y, font, anchor);
  }

  public static void drawPanel(Graphics g, int x, int y, int w, int h) {
    g.setColor(0x102040);
    g.fillRect(x, y, w, h);
    g.setColor(frameStyles[0]);
    g.drawRect(x, y, w - 1, h - 1);
  }

  // A 22-pixel bar in colour style.
  public static void drawTitleBar(Graphics g, int style, int kind, int x, int y, int w) {
    g.setColor(style);
    g.fillRect(x, y, w, 22);
  }

  // A rounded outline in colour style; cw, ch are the corner sizes.
  public static void drawFrame(Graphics g, int style, int x, int y, int w, int h, int cw, int ch) {
    g.setColor(style);
    g.drawRoundRect(x, y, w - 1, h - 1, cw << 1, ch << 1);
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
    drawText(g, x, y, 1, t, 0, t.length(), 1, 0, anchor);
  }
}
