// Match manager: match state machine, clock, sides and the references Display reads.
// Flow for now: line-ups (1/2) -> kick-off message (1/4) -> play with the clock running (2)
// -> end of half (4) -> second half kick-off (1/4) -> ... -> full time (15) -> tracks finished.
final class TrackManager {

  // Top state: 1 presentation, 2 open play, 3 stoppage, 4 end of period, 5/6/8/9 aimed set pieces,
  // 10/11/14/17 goalkeeper ball, 12 set piece, 13 user replay, 7/16 replay shows, 15 full time,
  // 18 substitution
  public static int gameMode;
  // Sub-state of gameMode (under 1: 2 line-ups, 4 kick-off message, 8/9 celebrations, 11 intro)
  public static int matchState;
  // Match type: 0 normal, 1 intro with camera flashes, 2 training pitch, 3 shoot-out only, 4 no commentary
  public static int venueType;
  // 0/1 halves, 2/3 extra time, 4 shoot-out
  public static int periodIndex;
  // Clock: minute and second within the period, start minute and length of each period,
  // added minutes (one digit) shown once minute passes the period length
  public static int minute, second, addedTime;
  public static int[] periodOffsets, periodLengths;

  // Side acting / in possession
  public static int controlTeam;
  public static Team[] teams;
  public static Track[] tracks;

  // Player references (Engine.players entries or null): ball holder / set-piece taker, selected
  // player and its target, set-piece taker shown in the panel, commentary subject
  public static int[] activePlayer, selectedPlayer, selectedTarget, setPieceTaker, currentPlayer;
  // Aim point of the pass or cross being aimed {x, y, z}, or null
  public static int[] ballTarget;
  // Offside line (y) of each side's defence
  public static int[] offsideLines;
  // World anchor {x, y} of the card / icon message
  public static int[] position;

  // Camera focus player for celebrations: players[focusTeam][focusIndex]
  public static int focusTeam, focusIndex;
  // 0 before the kick of a penalty (guess)
  public static int kickPhase;
  // Camera event and argument recorded into the replay each frame
  public static int cameraEvent, cameraEventArg;
  // Line-up panel: side shown (2 = none) and highlighted formation line (-1 / 7 = none)
  public static int formationTeam, highlightedLine;
  // Stoppage event (1, 5, 6, 9, 17), its detail (31 = training message) and restart type (6, 0 = none)
  public static int eventType, eventDetail, restartType;
  // 1 = show the marker on the nearest player in set piece 9
  public static int setPieceType;
  // Shoot-out: kicks taken (side 0 first, alternating) and results per side
  public static int shotCount;
  public static boolean[][] shotResults;
  // Commentary event for Display (1..10; Display resets it to 0) and message time in frames
  public static int pendingEvent, messageTime;
  // Aiming: 0 pass, 1 shot; 0..2 lofted path, 3 straight line; landing spot of the ball in the air
  public static int aimKind, shotPower, bounceX, bounceY;
  // Result for GameCanvas (0 none, 1 lost, 2 won, 3 drawn; guess), link-play seed and session id
  public static int outcome, randomSeed, trackId;

  private static int userTeam;      // local human side
  private static int stateTime;     // frames in the current state
  private static int clockFrac;     // clock accumulator, in 1/frameRate seconds
  private static int[] shotTarget = new int[3];

  private static final int CLOCK_SPEED = 15;   // match seconds per real second

  public static void init() {
  // Allocates the sides and tracks; the match data comes from Engine.init later
    tracks = new Track[] {new Track(), new Track()};
    periodOffsets = new int[] {0, 45, 90, 105, 120};
    periodLengths = new int[] {45, 45, 15, 15, 0};
    offsideLines = new int[] {Engine.HALF_Y, Engine.HALF_Y};
    position = new int[2];
    shotResults = new boolean[2][5];
    clear(0);
  }

  public static void reset(int type) {
  // New match of match type `type` (see venueType): fresh sides, data and state
    clear(type);
    Engine.reset();
  }

  public static void loadStep(int step) {
  // Match loading, steps 0..2: match state (keeps venueType), squads and line-up, opening state
    switch (step) {
      case 0:
        clear(venueType);
        break;
      case 1:
        Engine.reset();
        updateOffsideLines();
        break;
      default:
        setState(1, 2);
        break;
    }
  }

  public static void update(boolean skipInput) {
  // One match frame: state machine, clock, sides
    int fr = GameCanvas.frameRate;
    stateTime++;
    switch (gameMode) {
      case 1:
        if (matchState == 2) {
          // Line-ups: each side's four lines in turn, 1.5 s each
          int k = stateTime * 2 / (3 * fr);
          if (k < 8) {
            formationTeam = k >> 2;
            highlightedLine = k & 3;
          } else {
            formationTeam = 2;
            highlightedLine = 7;
            kickOffPositions();
          }
        } else if (matchState == 4 && stateTime > 2 * fr) {
          kickOff();
        }
        break;
      case 2:
        runClock(fr);
        break;
      case 4:
        if (stateTime > 3 * fr) {
          if (periodIndex == 0) {
            periodIndex = 1;
            minute = 0;
            second = 0;
            addedTime = 3;
            kickOffPositions();
          } else {
            setState(15, 0);
          }
        }
        break;
      case 15:
        if (stateTime > 4 * fr) {
          int d = Engine.teamStats[getControlledTeam()][6] - Engine.teamStats[getOpposingTeam()][6];
          outcome = d > 0 ? 2 : d < 0 ? 1 : 3;
          tracks[0].finished = true;
          tracks[1].finished = true;
        }
        break;
      default:
        break;
    }
    for (int t = 0; t < 2; t++) {
      teams[t].activePlayer = gameMode == 2 ? Engine.nearestTo(t, Engine.ball[0], Engine.ball[1]) : null;
    }
    updateOffsideLines();
  }

  public static int getControlledTeam() {
  // Side of the local human player
    return userTeam;
  }

  public static int getOpposingTeam() {
    return userTeam ^ 1;
  }

  public static boolean isSetPiece() {
  // True while nobody owns the ball (the name is kept from the callers)
    return !Engine.hasBallOwner();
  }

  public static int[] getShotTarget() {
  // Aim point of a shot {x, y, z}: the centre of the goal controlTeam attacks
    shotTarget[0] = Engine.CENTRE_X;
    shotTarget[1] = Engine.attackDirection(controlTeam) == 1 ? 0 : Engine.PITCH_L;
    shotTarget[2] = 486;
    return shotTarget;
  }

  public static boolean isOnTarget(int[] t) {
  // Aim point inside the goal mouth (7.32 m x 2.44 m)
    return t != null && Math.abs(t[0] - Engine.CENTRE_X) < 1325 && t[2] < 744;
  }

  public static boolean isOnside(int team, int[] p) {
  // p of `team` is not beyond the opponents' offside line, or not ahead of the ball
    int line = offsideLines[team ^ 1];
    int by = Engine.ball[1];
    if (Engine.attackDirection(team) == 1) {
      return p[1] >= line || p[1] >= by;
    }
    return p[1] <= line || p[1] <= by;
  }

  public static boolean isForward(int dir) {
  // The local side's active player faces attack direction dir (sin of the facing > 0 is +y)
    int[] p = teams[userTeam].activePlayer;
    if (p == null) {
      return false;
    }
    int a = p[22] & 255;
    return dir == 1 ? a > 128 : a > 0 && a < 128;
  }

  public static boolean isTeammate(int[] p) {
  // p plays for the local side
    return p != null && p[12] == userTeam;
  }

  public static int[] getNearestPlayer() {
  // Player nearest to the aim point, or to the ball when nothing is aimed (guess)
    if (ballTarget != null) {
      return Engine.nearestTo(-1, ballTarget[0], ballTarget[1]);
    }
    return Engine.nearestPlayer();
  }

  private static void clear(int type) {
  // Match state back to the start; sides and tracks renewed
    venueType = type;
    periodIndex = 0;
    minute = 0;
    second = 0;
    addedTime = 2;
    clockFrac = 0;
    controlTeam = 0;
    activePlayer = null;
    selectedPlayer = null;
    selectedTarget = null;
    setPieceTaker = null;
    currentPlayer = null;
    ballTarget = null;
    focusTeam = 0;
    focusIndex = 0;
    kickPhase = 0;
    cameraEvent = 0;
    cameraEventArg = 0;
    eventType = 0;
    eventDetail = 0;
    restartType = 0;
    setPieceType = 0;
    shotCount = 0;
    for (int t = 0; t < 2; t++) {
      for (int i = 0; i < 5; i++) {
        shotResults[t][i] = false;
      }
    }
    pendingEvent = 0;
    messageTime = 3 * GameCanvas.frameRate;
    aimKind = 0;
    shotPower = 0;
    bounceX = -1000;
    bounceY = -1000;
    outcome = 0;
    // Fresh sides; the tracks keep their objects (and effects) but lose their requests
    teams = new Team[] {new Team(), new Team()};
    for (int t = 0; t < 2; t++) {
      tracks[t].finished = false;
      tracks[t].pauseRequested = false;
      tracks[t].resetRequested = false;
    }
    setState(1, 2);
  }

  private static void setState(int mode, int sub) {
  // Enters gameMode/matchState; line-ups start on side 0's first line
    gameMode = mode;
    matchState = sub;
    stateTime = 0;
    formationTeam = mode == 1 && sub == 2 ? 0 : 2;
    highlightedLine = mode == 1 && sub == 2 ? 0 : 7;
  }

  private static void kickOffPositions() {
  // Both sides on their spots for this period, ball on the centre spot; kick-off message
    Engine.lineUp(0);
    Engine.lineUp(1);
    Engine.placeBall(Engine.CENTRE_X, Engine.HALF_Y);
    controlTeam = periodIndex & 1;
    int[] taker = Engine.players[controlTeam][10];
    taker[0] = Engine.CENTRE_X;
    taker[1] = Engine.HALF_Y + (Engine.attackDirection(controlTeam) == 1 ? 256 : -256);
    activePlayer = taker;
    currentPlayer = taker;
    setState(1, 4);
  }

  private static void kickOff() {
  // Play starts: the taker has the ball
    Engine.giveBall(activePlayer);
    setState(2, 0);
  }

  private static void runClock(int fr) {
  // Advances the match clock; the period ends after its length plus the added minutes
    clockFrac += CLOCK_SPEED;
    while (clockFrac >= fr) {
      clockFrac -= fr;
      if (++second == 60) {
        second = 0;
        minute++;
      }
    }
    if (minute >= periodLengths[periodIndex] + addedTime) {
      Engine.placeBall(Engine.ball[0], Engine.ball[1]);
      setState(4, 0);
    }
  }

  private static void updateOffsideLines() {
  // Each side's offside line: its second-last player toward its own goal, never past halfway
    for (int t = 0; t < 2; t++) {
      boolean ownAtZero = Engine.attackDirection(t) == 0;
      int a = ownAtZero ? Integer.MAX_VALUE : Integer.MIN_VALUE;
      int b = a;
      for (int i = 0; i < 18; i++) {
        int[] p = Engine.players[t][i];
        if (p[52] == 2) {
          continue;
        }
        int y = p[1];
        if (ownAtZero ? y < a : y > a) {
          b = a;
          a = y;
        } else if (ownAtZero ? y < b : y > b) {
          b = y;
        }
      }
      offsideLines[t] = ownAtZero ? Math.min(b, Engine.HALF_Y) : Math.max(b, Engine.HALF_Y);
    }
  }
}
