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
  public static int gameMode;                    // 1 league, 2 single match or training, 4 link play, 5 cup
  public static int subMode;                     // gameMode 1: 1 the team, 2 a star player (selectedIndex)
  public static int roundType;                   // clubs left in the cup's round: 8, 4 semi-final, 2 final
  public static int exitOption;                  // exit prompts of screen 11: 1..3, else none
  public static int selection = -1;              // entry last chosen in a menu
  public static int nextStage = -1;              // -1: no next stage (match, season or cup ends)
  public static boolean started;                 // set on entering a match, cleared on a new one
  public static boolean skipGame;                // match loading goes straight to screen 7
  public static boolean returning;               // set when a match ends

  // ---- read by Display ----
  public static boolean liteMode;                // skips replay buffers and the fade
  public static int selectedIndex = -1;          // star player's slot (gameMode 1, subMode 2)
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
  static final int T_LEAGUE = 827, T_CUP = 828, T_TRAINING = 829, T_HOST = 830, T_JOIN = 831, T_WAITING = 832;
  static final int T_SEARCHING = 833, T_NOT_FOUND = 834, T_STOPPED = 835, T_NEW_SEASON = 836, T_NEW_CUP = 837;
  static final int T_WHOLE_TEAM = 838, T_STAR = 839, T_MATCHDAY = 840, T_SEASON_OVER = 841, T_COLUMNS = 842;
  static final int T_CUP_WON = 845, T_WON_CUP = 846, T_CUP_OUT = 847, T_ROUND = 855;
  static final int T_REPLAY = 459, T_SHOOTOUT = 848, T_SUBS = 849, T_OFF = 858, T_ON = 859;
  static final int SOFT_MENU = 29;               // soft-key label that pauses a match
  // Menu ids: GameCanvas opens 0, 1, 6, 7, 8, 12, 13 and 17 (link play); Level's own are 2 to 5
  // and 9, 14.
  static final int PAUSE = 0, MAIN = 2, OPTIONS = 3, LEAGUE = 4, CUP = 5, PREMATCH = 8, NEW_LEAGUE = 9, LINK = 17;
  static final int SUBS = 14;
  // Menu entries
  private static final int A_PLAY = 1, A_OPTIONS = 2, A_NAME = 3, A_QUIT = 4, A_SOUND = 5, A_SCREEN = 6;
  private static final int A_BACK = 7, A_RESUME = 8, A_LEAVE = 9, A_CONTINUE = 10, A_NEXT = 11;
  private static final int A_LEAGUE = 12, A_CUP = 13, A_TRAINING = 14, A_LINK = 15, A_HOST = 16, A_JOIN = 17;
  private static final int A_WHOLE_TEAM = 18, A_STAR = 19, A_NEW = 20;
  private static final int A_REPLAY = 21, A_SHOOTOUT = 22, A_SUBS = 23, A_OFF = 24, A_ON = 25, A_SWAP = 26;
  private static final int ROW = 32;             // menu row height
  private static final int INFO_ROW = 18;        // line height of the text above a menu's entries
  private static final int SOFT_W = 64, SOFT_H = 28; // soft-key label areas in the bottom corners

  private static Hashtable table;                // text by Integer id
  private static Hashtable textCache = new Hashtable(); // text images for turned views, by font and text
  private static Font small, big;
  static int menu = -1;                          // open menu, -1 none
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

  // ---- competitions: club 0 is the user's (teamNames[0]); the others are named by text id ----
  private static final int[] CLUB_TEXT = {T_TEAM, T_TEAM + 1, 910, 911, 912, 913, 914, 915};
  private static final int[] CLUB_KIT = {0xD00000, 0xFFFFFF, 0x0030C0, 0xFFFFFF, 0x60C000, 0xFFFFFF,
      0xFFD000, 0x000000, 0x202020, 0xFFFFFF, 0xFFFFFF, 0x000000, 0x800080, 0xFFFFFF, 0xFF8000, 0x000000};
  // The league: clubs 0..CLUBS-1, each meets each other once, one matchday a round
  static final int CLUBS = 6, ROUNDS = CLUBS - 1;
  // League table by club: played, goal difference, points; matchdays played, -1 before a season
  static int[][] standings = new int[CLUBS][3];
  static int leagueRound = -1;
  private static int leagueMode = 1;             // the season's subMode: 1 the team, 2 a star player
  private static int star = 10;                  // slot of the star player (subMode 2)
  // The cup of 8 clubs: those still in, in draw order, so pairs meet in each round; the user's club
  // is cup[0] while it is in. cupSize 0: no cup drawn.
  static int[] cup = new int[8];
  static int cupSize;
  static boolean cupOut;
  private static boolean recorded;               // the ended match's result is counted
  private static boolean training;               // the single match is on the training pitch
  private static boolean shootout;               // the single match is a shoot-out only
  private static int subOff, subOn;              // substitution menu: user's slot off, bench slot on
  private static boolean linking;                // hosting or searching from the link-play menu
  private static TextBuffer ownName;             // the user's team name while link play shows the host's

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
      drawPanel(g, (w >> 1) - 100, y, 200, 128);
      drawString(g, text(T_PREMATCH), w >> 1, y + 8, 1, Graphics.TOP | Graphics.HCENTER);
      drawString(g, teamNames[0].toString(), w >> 1, y + 30, 2, Graphics.TOP | Graphics.HCENTER);
      drawString(g, text(T_VERSUS), w >> 1, y + 56, 1, Graphics.TOP | Graphics.HCENTER);
      drawString(g, teamNames[1].toString(), w >> 1, y + 76, 2, Graphics.TOP | Graphics.HCENTER);
      // The competition's stage
      String stage = gameMode == 1 ? matchday() : gameMode == 5 ? roundName(roundType) : "";
      drawString(g, stage, w >> 1, y + 104, 1, Graphics.TOP | Graphics.HCENTER);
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
        drawInfo(g, w >> 1, top - infoLines() * INFO_ROW - 4);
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
    // A key counts when it is new in keys, or pressed again since the last frame
    int k = skipInput ? 0 : keys & (~lastKeys | KeyState.pressed);
    lastKeys = keys;
    int x = touchX, y = touchY;
    boolean tap = touchUp;
    if (tap) {
      clearTouch();
    }
    if (s == 6) {
      int soft = tap ? softKeyAt(x, y) : 0;
      if (soft == LEFT_SOFT && softLeftId != SOFT_MENU) {
        // The replay's "Exit" label, as its key
        KeyState.keys |= LEFT_SOFT;
      }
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
    if (menu == LINK && linking && Link.status == 1) {
      // Linked: both phones load the same match at once
      linking = false;
      gameMode = 4;
      lastMenu = LINK;
      startMatch();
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
    } else if ((k & (LEFT | RIGHT)) != 0 && a == A_STAR) {
      // The star player: the outfield slots 1..10 in turn
      star = (star + ((k & LEFT) != 0 ? 8 : 0)) % 10 + 1;
    } else if ((k & (LEFT | RIGHT)) != 0 && (a == A_OFF || a == A_ON)) {
      // The user's players on the pitch, or the bench players not yet on, in turn
      if (a == A_OFF) {
        subOff = nextSlot(subOff, (k & LEFT) != 0 ? -1 : 1, false);
      } else {
        subOn = nextSlot(subOn, (k & LEFT) != 0 ? -1 : 1, true);
      }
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
      GameCanvas.playSound(0, 2);
    }
  }

  public static void openMainMenu() {
    openMenu(MAIN);
  }

  // Opens a menu; GameCanvas uses 0 (pause), 1 (link match over), 6 (full time), 7 (won, next stage),
  // 8 (pre-match panel), 12 (link lost), 13 (won) and 17 (link play, through pendingMenu).
  public static void openMenu(int id) {
    menu = id;
    cursor = 0;
    backAction = -1;
    titleId = -1;
    clearTouch();
    boolean over = TrackManager.outcome != 0;
    if (returning && over && !recorded) {
      // The match has ended: its result counts in its competition
      recorded = true;
      record();
    }
    if ((id == MAIN || id == LINK) && ownName != null) {
      teamNames[0].setLength(0);
      teamNames[0].append(ownName);
      ownName = null;
    }
    switch (id) {
      case MAIN:
        titleId = T_MAIN;
        items = new int[] {A_PLAY, A_LEAGUE, A_CUP, A_TRAINING, A_LINK, A_SHOOTOUT, A_OPTIONS, A_NAME, A_QUIT};
        break;
      case LEAGUE:
        titleId = T_LEAGUE;
        items = new int[] {leagueRound < ROUNDS ? A_NEXT : A_NEW, A_BACK};
        backAction = A_BACK;
        break;
      case NEW_LEAGUE:
        titleId = T_LEAGUE;
        items = new int[] {A_WHOLE_TEAM, A_STAR, A_BACK};
        backAction = A_BACK;
        break;
      case CUP:
        titleId = T_CUP;
        items = new int[] {cupSize > 1 && !cupOut ? A_NEXT : A_NEW, A_BACK};
        backAction = A_BACK;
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
        items = over ? new int[] {A_CONTINUE, A_REPLAY} : new int[] {A_RESUME, A_LEAVE, A_SUBS, A_REPLAY};
        backAction = over ? -1 : A_RESUME;
        // No substitution in link play or with the bench used up; no replay in lite mode or link play
        if (!over && (gameMode == 4 || nextSlot(10, 1, true) < 0)) {
          items = drop(items, A_SUBS);
        }
        if (liteMode || gameMode == 4) {
          items = drop(items, A_REPLAY);
        }
        break;
      case 7:
        titleId = T_WON;
        items = liteMode ? new int[] {A_NEXT, A_CONTINUE} : new int[] {A_NEXT, A_CONTINUE, A_REPLAY};
        break;
      case 13:
        titleId = gameMode == 5 ? T_CUP_WON : T_WON;
        items = liteMode || gameMode == 4 ? new int[] {A_CONTINUE} : new int[] {A_CONTINUE, A_REPLAY};
        break;
      case SUBS:
        titleId = T_SUBS;
        subOff = nextSlot(-1, 1, false);
        subOn = nextSlot(10, 1, true);
        items = new int[] {A_OFF, A_ON, A_SWAP, A_BACK};
        backAction = A_BACK;
        break;
      case 12:
        titleId = T_LINK_LOST;
        items = new int[] {A_CONTINUE};
        break;
      case LINK:
        // A link from before (a match played or lost) ends here, and with it GameCanvas's
        // reseeding of link play
        Link.close();
        linking = false;
        gameMode = 2;
        titleId = T_LINK;
        items = new int[] {A_HOST, A_JOIN, A_BACK};
        backAction = A_BACK;
        break;
      case PREMATCH:
        items = new int[0];
        break;
      default:
        // 1: a link match ended at full time or by a pause on either phone
        titleId = over ? T_FULL_TIME : T_STOPPED;
        items = new int[] {A_CONTINUE};
        break;
    }
  }

  // Acts on a menu entry; dir is -1 or 1 for the entries that cycle a setting.
  private static void act(int a, int dir) {
    switch (a) {
      case A_PLAY:
      case A_TRAINING:
      case A_SHOOTOUT:
        gameMode = 2;
        training = a == A_TRAINING;
        shootout = a == A_SHOOTOUT;
        lastMenu = MAIN;
        startMatch();
        break;
      case A_LEAGUE:
        openMenu(leagueRound < 0 ? NEW_LEAGUE : LEAGUE);
        break;
      case A_WHOLE_TEAM:
      case A_STAR:
        // A new season: the table cleared, the first matchday next
        for (int c = 0; c < CLUBS; c++) {
          standings[c][0] = standings[c][1] = standings[c][2] = 0;
        }
        leagueRound = 0;
        leagueMode = a == A_STAR ? 2 : 1;
        openMenu(LEAGUE);
        break;
      case A_CUP:
        if (cupSize == 0) {
          startCup();
        }
        openMenu(CUP);
        break;
      case A_NEW:
        if (menu == CUP) {
          startCup();
          openMenu(CUP);
        } else {
          openMenu(NEW_LEAGUE);
        }
        break;
      case A_LINK:
        openMenu(LINK);
        break;
      case A_HOST:
        // The host's team name (4 characters) is side 0's on both phones
        int v = 0;
        for (int i = 0; i < 4; i++) {
          v = v << 8 | (i < teamNames[0].length() ? teamNames[0].charAt(i) & 0xFF : 0);
        }
        Link.setup[0] = v;
        Link.host();
        linking = true;
        break;
      case A_JOIN:
        Link.join();
        linking = true;
        break;
      case A_OPTIONS:
        openMenu(OPTIONS);
        break;
      case A_NAME:
        pendingMenu = MAIN;
        GameCanvas.setScreen(8);
        break;
      case A_QUIT:
        // A league season or a cup under way adds that the game in progress will be lost
        exitOption = leagueRound >= 0 && leagueRound < ROUNDS || cupSize > 1 && !cupOut ? 2 : 1;
        GameCanvas.setScreen(11);
        break;
      case A_SOUND:
        soundOn = !soundOn;
        GameCanvas.setSoundEnabled(soundOn);
        if (soundOn) {
          GameCanvas.playSound(0, 2);
        } else {
          GameCanvas.resetSound();
        }
        break;
      case A_SCREEN:
        Display.screenMode = (Display.screenMode + 3 + dir) % 3;
        break;
      case A_SUBS:
        openMenu(SUBS);
        break;
      case A_REPLAY:
        TrackManager.replay();
        returning = false;
        GameCanvas.setScreen(6);
        break;
      case A_BACK:
        if (menu == SUBS) {
          openMenu(PAUSE);
          break;
        }
        int from = menu;
        openMenu(MAIN);
        // The cursor on the entry that opened the menu left
        int back = from == OPTIONS ? A_OPTIONS : from == CUP ? A_CUP : from == LINK ? A_LINK : A_LEAGUE;
        for (int i = 0; i < items.length; i++) {
          if (items[i] == back) {
            cursor = i;
          }
        }
        if (from == LINK) {
          Link.close();
          linking = false;
        }
        break;
      case A_SWAP:
        TrackManager.substitute(subOff, subOn);
        // then resumes the match
      case A_RESUME:
        // Back to the match: the pause marked both tracks finished
        TrackManager.tracks[0].finished = false;
        TrackManager.tracks[1].finished = false;
        returning = false;
        GameCanvas.setScreen(6);
        break;
      case A_NEXT:
        // The next match of the competition: from its menu, or from menu 7 after a win
        if (menu == LEAGUE || menu == CUP) {
          gameMode = menu == LEAGUE ? 1 : 5;
          lastMenu = menu;
        }
        startMatch();
        break;
      default:
        // A_LEAVE, A_CONTINUE: through menu loading back to pendingMenu, else to the menu the
        // match was started from
        if (pendingMenu < 0) {
          pendingMenu = lastMenu;
        }
        GameCanvas.setScreen(3);
        break;
    }
  }

  // Loads a match of gameMode against its opponent: the competition's stage is set for the
  // commentary (ranks and points, the cup round) and for the menus after it (nextStage).
  private static void startMatch() {
    started = false;
    skipGame = false;
    returning = false;
    recorded = false;
    subMode = 0;
    selectedIndex = -1;
    nextStage = -1;
    roundType = 0;
    int opponent = 1;
    if (gameMode == 1) {
      opponent = fixture(leagueRound, ROUNDS);
      subMode = leagueMode;
      selectedIndex = leagueMode == 2 ? star : -1;
      homeRank = rank(0);
      awayRank = rank(opponent);
      homePoints = standings[0][2];
      awayPoints = standings[opponent][2];
      nextStage = leagueRound + 1 < ROUNDS ? leagueRound + 1 : -1;
    } else if (gameMode == 5) {
      opponent = cup[1];
      roundType = cupSize;
      nextStage = cupSize > 2 ? cupSize >> 1 : -1;
    }
    teamNames[1].setLength(0);
    teamNames[1].append(text(CLUB_TEXT[opponent]));
    otherName.setLength(0);
    otherName.append(teamNames[1]);
    teamColors[2] = CLUB_KIT[opponent << 1];
    teamColors[3] = CLUB_KIT[(opponent << 1) + 1];
    if (gameMode == 4) {
      // Link play: side 0 is the host's team, and the match runs from the host's seed
      if (ownName == null) {
        ownName = teamNames[0].copy();
      }
      teamNames[0].setLength(0);
      for (int i = 24; i >= 0; i -= 8) {
        if ((Link.setup[0] >> i & 0xFF) != 0) {
          teamNames[0].append((char) (Link.setup[0] >> i & 0xFF));
        }
      }
      TrackManager.randomSeed = Link.seed;
    }
    TrackManager.reset(gameMode == 2 && training ? 2 : gameMode == 2 && shootout ? 3 : 0);
    GameCanvas.setScreen(5);
  }

  // The slot after s (dir 1) or before it (dir -1), in turn, of the user's players on the pitch
  // (0..10) or of the bench players not yet on (11..17); -1 if none.
  private static int nextSlot(int s, int dir, boolean bench) {
    int lo = bench ? 11 : 0, n = bench ? 7 : 11;
    int[][] p = Engine.players[TrackManager.getControlledTeam()];
    for (int i = 1; i <= n; i++) {
      int c = lo + (s - lo + dir * i + 2 * n) % n;
      if (bench ? p[c][50] < 0 : p[c][52] != 2) {
        return c;
      }
    }
    return -1;
  }

  private static int[] drop(int[] items, int a) {
    int[] r = new int[items.length - 1];
    for (int i = 0, j = 0; i < items.length; i++) {
      if (items[i] != a) {
        r[j++] = items[i];
      }
    }
    return r;
  }

  // The ended match (the user's club is side 0) in its competition: a league matchday is played,
  // the other clubs' matches drawn at random; in the cup the winner (by goals, then the shoot-out's
  // goals) goes through.
  private static void record() {
    int g0 = Engine.teamStats[0][6], g1 = Engine.teamStats[1][6];
    if (gameMode == 1) {
      playMatchday(g0, g1);
    } else if (gameMode == 5) {
      int d = g0 != g1 ? g0 - g1 : Engine.teamStats[0][15] - Engine.teamStats[1][15];
      cupOut = d < 0;
      if (d > 0) {
        playCupRound();
      }
    }
  }

  // Club at place i (0..CLUBS-1) of matchday r: place i meets place CLUBS-1-i. Club 0 stays at
  // place 0 and the others turn round it, so each pair meets once in ROUNDS matchdays.
  static int fixture(int r, int i) {
    return i == 0 ? 0 : 1 + (i - 1 + r) % ROUNDS;
  }

  // This matchday's results into the table, the user's club scoring g0 and its opponent g1
  static void playMatchday(int g0, int g1) {
    for (int i = 0; i < CLUBS / 2; i++) {
      int a = fixture(leagueRound, i), b = fixture(leagueRound, ROUNDS - i);
      int ga = i == 0 ? g0 : MathUtil.abs(MathUtil.random() % 4);
      int gb = i == 0 ? g1 : MathUtil.abs(MathUtil.random() % 4);
      standings[a][0]++;
      standings[b][0]++;
      standings[a][1] += ga - gb;
      standings[b][1] += gb - ga;
      standings[a][2] += ga > gb ? 3 : ga == gb ? 1 : 0;
      standings[b][2] += gb > ga ? 3 : ga == gb ? 1 : 0;
    }
    leagueRound++;
  }

  // Place of a club in the table: by points, then goal difference, then club order
  static int rank(int c) {
    int r = 1;
    for (int k = 0; k < CLUBS; k++) {
      int[] a = standings[k], b = standings[c];
      if (a[2] > b[2] || a[2] == b[2] && (a[1] > b[1] || a[1] == b[1] && k < c)) {
        r++;
      }
    }
    return r;
  }

  // A new cup: the user's club and the seven others in a random draw
  private static void startCup() {
    for (int i = 0; i < 8; i++) {
      cup[i] = i;
    }
    for (int i = 7; i > 1; i--) {
      int j = 1 + MathUtil.abs(MathUtil.random() % i);
      int c = cup[i];
      cup[i] = cup[j];
      cup[j] = c;
    }
    cupSize = 8;
    cupOut = false;
  }

  // The user's club won its tie: the other ties are decided at random, the winners go on in order
  static void playCupRound() {
    for (int i = 1; i < cupSize >> 1; i++) {
      cup[i] = cup[(i << 1) + (MathUtil.random() & 1)];
    }
    cupSize >>= 1;
  }

  // Name of the cup round with `size` clubs left: final, semi-final, quarter-final
  private static String roundName(int size) {
    return text(T_ROUND + (size == 2 ? 0 : size == 4 ? 1 : 2));
  }

  private static String matchday() {
    TextBuffer[] args = {getNumberText(leagueRound + 1), getNumberText(ROUNDS)};
    return format(new TextBuffer(), text(T_MATCHDAY), args).toString();
  }

  private static String clubName(int c) {
    return c == 0 ? teamNames[0].toString() : text(CLUB_TEXT[c]);
  }

  // Lines between a menu's title and its entries: the league table, the cup tie, the link's state
  private static int infoLines() {
    return menu == LEAGUE ? CLUBS + 2 : menu == CUP ? 2 : menu == LINK ? 1 : 0;
  }

  private static void drawInfo(Graphics g, int cx, int y) {
    int a = Graphics.TOP | Graphics.HCENTER;
    if (menu == LINK) {
      int id = Link.status == 2 ? (Link.side == 1 ? T_NOT_FOUND : T_LINK_LOST)
          : !linking ? -1 : Link.side == 0 ? T_WAITING : T_SEARCHING;
      if (id >= 0) {
        drawString(g, text(id), cx, y, 1, a);
      }
    } else if (menu == CUP) {
      TextBuffer[] args = {teamNames[0]};
      String s = cupOut ? text(T_CUP_OUT) : cupSize == 1 ? format(new TextBuffer(), text(T_WON_CUP), args).toString()
          : roundName(cupSize);
      drawString(g, s, cx, y, 1, a);
      if (!cupOut && cupSize > 1) {
        drawString(g, teamNames[0] + " " + text(T_VERSUS) + " " + clubName(cup[1]), cx, y + INFO_ROW, 1, a);
      }
    } else if (menu == LEAGUE) {
      drawString(g, leagueRound < ROUNDS ? matchday() : text(T_SEASON_OVER), cx, y, 1, a);
      // Place, club, played, goal difference, points
      int r = Graphics.TOP | Graphics.RIGHT;
      for (int row = 0; row <= CLUBS; row++) {
        int c = 0;
        while (row > 0 && rank(c) != row) {
          c++;
        }
        int[] e = standings[c];
        int ry = y + (row + 1) * INFO_ROW;
        drawString(g, row == 0 ? "" : row + ".", cx - 90, ry, 1, Graphics.TOP | Graphics.LEFT);
        drawString(g, row == 0 ? "" : clubName(c), cx - 68, ry, 1, Graphics.TOP | Graphics.LEFT);
        drawString(g, row == 0 ? text(T_COLUMNS) : String.valueOf(e[0]), cx + 22, ry, 1, r);
        drawString(g, row == 0 ? text(T_COLUMNS + 1) : (e[1] > 0 ? "+" : "") + e[1], cx + 56, ry, 1, r);
        drawString(g, row == 0 ? text(T_COLUMNS + 2) : String.valueOf(e[2]), cx + 92, ry, 1, r);
      }
    }
  }

  // Screen 11 quits when this has bit 0x10 (confirmed) or 0x40.
  public static int getMenuResult() {
    return result;
  }

  // A question of the exit screen by text id, with noLabelId the label of the key that says no. The
  // canvas does not paint screen 11, so the question is a native Alert; repeats are shown once.
  public static void showMessage(int textId, int noLabelId) {
    String s = loadText(null, textId, 0).toString();
    if (alert == null) {
      result = 0;
      alert = new Alert(null, s, null, null);
      alert.setTimeout(Alert.FOREVER);
      yes = new Command(text(T_YES), Command.OK, 1);
      no = new Command(text(noLabelId), Command.BACK, 1);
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
    // A match's touch controls take the pointer; a release anywhere lets them go
    Controls.setPointer(GameCanvas.screen == 6 ? x : -1, y);
    // In a match only the replay's labels take a tap (the touch buttons lie under the labels)
    if (GameCanvas.screen == 6 && softLeftId == SOFT_MENU) {
      return;
    }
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
    return titleId < 0 ? 0 : (showsScore() ? 56 : 36) + infoLines() * INFO_ROW;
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
    return menu == PAUSE || menu == 1 || menu == 6 || menu == 7 || menu == 12 || menu == 13;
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
      case A_LEAGUE: return text(T_LEAGUE);
      case A_CUP: return text(T_CUP);
      case A_TRAINING: return text(T_TRAINING);
      case A_LINK: return text(T_LINK);
      case A_HOST: return text(T_HOST);
      case A_JOIN: return text(T_JOIN);
      case A_WHOLE_TEAM: return text(T_WHOLE_TEAM);
      case A_STAR:
        TextBuffer[] args = {getNumberText(SystemInit.squadNumbers[Engine.formation(0)][star])};
        return format(new TextBuffer(), text(T_STAR), args).toString();
      case A_NEW: return text(menu == CUP ? T_NEW_CUP : T_NEW_SEASON);
      case A_REPLAY: return text(T_REPLAY);
      case A_SHOOTOUT: return text(T_SHOOTOUT);
      case A_SUBS: return text(T_SUBS);
      case A_OFF:
      case A_ON:
        TextBuffer[] n = {getNumberText(Engine.players[TrackManager.getControlledTeam()][a == A_OFF ? subOff : subOn][10])};
        return format(new TextBuffer(), text(a == A_OFF ? T_OFF : T_ON), n).toString();
      case A_SWAP: return text(T_OK);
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

  // Name of the player with shirt number `number` (as the replay records it) on the user's or the other team.
  public static TextBuffer getNumberedPlayerName(int number, boolean userTeam) {
    int team = userTeam ? TrackManager.getControlledTeam() : TrackManager.getOpposingTeam();
    for (int i = 0; Engine.players != null && i < Engine.players[team].length; i++) {
      if (Engine.players[team][i][10] == number) {
        return getPlayerName(Engine.players[team][i]);
      }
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
    // Slot 7: the text is laid out in full (Display's banner ends its hold on it)
    breaks[7] = 1;
  }

  // Draws the lines layoutText found. x is the banner's left edge now: layoutText's x is where the
  // text starts while the banner rests at x = 24 (Display's banner slides in and out).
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
        drawString(g, s.substring(a, e), x - 24 + wrapX, y + i * h, 1, Graphics.TOP | Graphics.LEFT);
      }
      a = e;
    }
  }

  public static void drawCenteredText(Graphics g, int kind, int x, int y, int style, TextBuffer t, int arg, int anchor) {
    drawString(g, t.toString(), x, y, 1, anchor);
  }
}
