// Match manager: match state machine, clock, sides and the references Display reads.
// Flow: stadium intro (1/11) -> line-ups (1/2) -> kick-off (1/4) -> play with the clock running
// (2), goals (1/8 user's, 1/9 other side's) and stoppages when the ball goes out (3) -> end of half
// (4) -> second half kick-off (1/4) -> ... -> full time (15) -> outcome and tracks finished.
final class TrackManager {

  // Top state: 1 presentation, 2 open play, 3 stoppage, 4 end of period, 5/6/8/9 aimed set pieces,
  // 10/11/14/17 goalkeeper ball, 12 set piece, 13 user replay, 7/16 replay shows, 15 full time,
  // 18 substitution
  public static int gameMode;
  // Sub-state of gameMode (under 1: 2 line-ups, 4 kick-off message, 8/9 celebrations, 11 intro)
  public static int matchState;
  // Match type: 0 normal, 1 intro with camera flashes, 2 training pitch, 3 shoot-out only, 4 no commentary
  public static int matchType;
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
  // player and its target, the last foul's offender (panel, while his card is shown), commentary subject
  public static int[] activePlayer, selectedPlayer, selectedTarget, offendingPlayer, currentPlayer;
  // Aim point of the pass or cross being aimed {x, y, z}, or null
  public static int[] ballTarget;
  // Offside line (y) of each side's defence
  public static int[] offsideLines;
  // Where the last foul was committed {x, y}: the referee shows the card beside it
  public static int[] foulSpot;

  // Camera focus player for celebrations: players[focusTeam][focusIndex]
  public static int focusTeam, focusIndex;
  // Set piece: 0 from its award until the taker kicks (setPiece), then 1 (play)
  public static int kickPhase;
  // The ball's last owner (side, shirt number), recorded into the replay each frame
  public static int lastOwnerTeam, lastOwnerNumber;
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
  public static int aimKind, aimLoft, bounceX, bounceY;
  // Result for GameCanvas (0 none, 1 lost, 2 won, 3 drawn), link-play seed and link id
  public static int outcome, randomSeed, linkId;

  private static int userTeam;      // local human side
  private static int stateTime;     // frames in the current state
  private static int clockFrac;     // clock accumulator, in 1/frameRate seconds
  private static int lastKeys;      // the user's keys of the frame before
  private static int otherLast;     // link play: the other phone's keys of the frame before
  private static int kickOffTeam;   // side that kicked off the first half
  private static int restartTeam;   // side taking the restart after a stoppage
  private static int card;          // card to show after the stoppage: 1 yellow, 2 second yellow
  private static int[] fouled;      // player fouled (the free kick is taken where he was)
  private static int pieceKick;     // set piece (gameMode) the ball came from untouched, or 0
  private static int replayFrom, replaySub;  // state the user's replay was asked for in
  private static int dive;          // way (1 down, -1 up) a user's keeper dives at a penalty
  private static int subOff = -1, subOn;  // substitution asked for: slot off, bench slot on
  private static int[] shotTarget = new int[3];

  private static final int CLOCK_SPEED = 20;   // match seconds per real second
  private static final int K_SOFT_LEFT = 64;   // KeyState bit of the left soft key

  public static void init() {
  // Allocates the sides and tracks; the match data comes from Engine.init later
    tracks = new Track[] {new Track(), new Track()};
    periodOffsets = new int[] {0, 45, 90, 105, 120};
    periodLengths = new int[] {45, 45, 15, 15, 0};
    offsideLines = new int[] {Engine.HALF_Y, Engine.HALF_Y};
    foulSpot = new int[2];
    shotResults = new boolean[2][5];
    clear(0);
  }

  public static void reset(int type) {
  // New match of match type `type` (see matchType): fresh sides, data and state, and the kits
  // Display builds its player palettes from (five colours per side from Level.teamColors)
    clear(type);
    Engine.reset();
    // The weather Display loads for (weather > 0: rain, wet-pitch palettes and mud trails):
    // rain in about one match of four
    Display.weather = (MathUtil.random() & 3) == 0 ? 1 : 0;
    for (int t = 0; t < 2; t++) {
      for (int k = 0; k < 5; k++) {
        Display.teamKitColors[t][k] = Level.teamColors[(t << 1) + (k < 3 ? 0 : 1)];
      }
    }
  }

  public static void loadStep(int step) {
  // Match loading, steps 0..2: match state (keeps matchType), squads and line-up, opening state
    switch (step) {
      case 0:
        clear(matchType);
        // Link play: this phone's side (0 on the host)
        userTeam = Level.gameMode == 4 ? Link.side : 0;
        break;
      case 1:
        Engine.reset();
        updateOffsideLines();
        break;
      default:
        // Display live, however the last match's replay was left (pause menu, result menu, lost link)
        endReplay();
        // The stadium intro; Display sets introFinished when its camera sequence ends
        Display.introFinished = false;
        Display.hideMessage();
        Display.resetLastMessage();
        // The view fades in (in lite mode Display has not started its fade: the view is clear)
        Display.setFadingOut(true);
        kickOffTeam = MathUtil.random() & 1;
        setState(1, 11);
        break;
    }
  }

  public static void update(boolean skipInput) {
  // One match frame: the user's keys, the state machine, the clock and the sides
    int fr = GameCanvas.frameRate;
    // Link play: the keys Engine.syncInput exchanged for this frame
    int keys = Level.gameMode == 4 ? Engine.keys[userTeam] : skipInput ? 0 : KeyState.keys | Controls.poll();
    int press = keys & ~lastKeys;
    lastKeys = keys;
    Engine.keys[userTeam] = keys;
    // Fire skips the intro and the line-ups; in link play either phone's (held) fire, on both
    int skip = Level.gameMode == 4 ? Engine.keys[0] | Engine.keys[1] : press;
    stateTime++;
    switch (gameMode) {
      case 1:
        if (matchState == 11) {
          // Stadium intro until the camera sequence ends (fire skips it)
          if (Display.introFinished && Level.gameMode != 4 || stateTime > 20 * fr || (skip & Engine.K_FIRE) != 0) {
            setState(1, 2);
          }
        } else if (matchState == 2) {
          // Line-ups: each side's four lines in turn, 1.5 s each (fire skips them)
          int k = stateTime * 2 / (3 * fr);
          if (k < 8 && (skip & Engine.K_FIRE) == 0) {
            if (stateTime == 1 || k != (formationTeam << 2 | highlightedLine)) {
              // The banner lists the players of the line shown
              formationTeam = k >> 2;
              highlightedLine = k & 3;
              Display.showPlayerList(formationTeam, highlightedLine);
            }
          } else {
            Display.hideMessage();   // the line-ups' banner
            if (matchType == 3) {
              startShootout();
            } else {
              kickOffPositions(kickOffTeam);
            }
          }
        } else if (matchState == 4) {
          if (stateTime > 2 * fr) {
            kickOff();
          }
        } else if (matchState == 8 || matchState == 9) {
          // Goal, then its replay (none in lite mode) and the side that conceded kicks off
          if (stateTime > 3 * fr) {
            if (Level.liteMode) {
              kickOffPositions(controlTeam ^ 1);
            } else {
              Display.setReplay(true, 1, 0);
              setState(16, 0);
            }
          }
        } else if (matchState == 5) {
          // The referee shows the card, then the free kick or penalty
          Engine.position(false);
          if (stateTime > 3 * fr) {
            Display.hideMessage();
            Engine.referee[28] = 1;
            restart();
          }
        }
        break;
      case 2:
        if (periodIndex == 4) {
          shootoutFrame(fr);
          break;
        }
        int ev = Engine.play();
        if (Engine.ballOwner != null) {
          pieceKick = 0;
        }
        if (ev == Engine.GOAL) {
          goal();
        } else if (ev == Engine.FOUL) {
          foul(Engine.offender, Engine.victim, (MathUtil.random() & 127) < 40);
        } else if (ev == Engine.OFFSIDE) {
          stoppage(6, 0, Engine.ballOwner[12] ^ 1, Engine.offsideX, Engine.offsideY);
        } else if (ev == Engine.KEEPER) {
          setPiece(11, 0, Engine.ballOwner);
        } else if (ev != 0) {
          out(ev);
        } else {
          runClock(fr);
        }
        break;
      case 3:
        Engine.position(true);
        if (stateTime > 3 * fr / 2) {
          if (card != 0) {
            showCard();
          } else {
            restart();
          }
        }
        break;
      case 5:
      case 6:
      case 8:
      case 9:
      case 10:
      case 11:
        setPieceFrame(keys, press);
        break;
      case 4:
        Engine.position(true);
        if (stateTime > 3 * fr) {
          if (!goesOn()) {
            setState(15, 0);
          } else if (periodIndex == 3) {
            startShootout();
          } else {
            periodIndex++;
            startPeriod();
            kickOffPositions(kickOffTeam ^ (periodIndex & 1));
          }
        }
        break;
      case 18:
        // Substitution: the player walks off to the bench, the substitute runs on to his place
        // (the camera holds, 49) and takes it; a look at the ball (53), then the restart
        Engine.position(true);
        if (matchState == 0 && stateTime > fr) {
          setState(18, 48);
        } else if (matchState == 48 && selectedPlayer[28] == 0) {
          Engine.swapIn(userTeam, subOff, subOn);
          selectedPlayer = null;
          subOff = -1;
          setState(18, 49);
        } else if (matchState == 49 && stateTime > 3 * fr) {
          setState(18, 53);
        } else if (matchState == 53 && stateTime > fr) {
          restart();
        }
        break;
      case 16:
        // The goal's replay, played back by Display: run through, it fades the screen out and
        // starts on its next saved moment; there the kick-off fades in. Fire or "Exit" (left
        // soft key) cut it short, but not in link play, where both phones run it alike.
        if (matchState == 0 && stateTime > 2 && Display.fadeState != 2) {
          setState(16, 1);
        }
        if (matchState == 1 && Display.paused || Level.gameMode != 4 && (press & (Engine.K_FIRE | K_SOFT_LEFT)) != 0) {
          endReplay();
          Display.setFadingOut(true);
          kickOffPositions(controlTeam ^ 1);
        }
        break;
      case 13:
        // The user's replay: left / right step back / forward and, held, rewind / fast forward;
        // fire pauses and plays (Display reads it); "Exit" goes back to the menu it came from
        if ((keys & (Engine.K_LEFT | Engine.K_RIGHT)) == 0) {
          stateTime = 0;
        }
        Display.stepBackRequested |= stateTime == 1 && (keys & Engine.K_LEFT) != 0;
        Display.stepForwardRequested |= stateTime == 1 && (keys & Engine.K_RIGHT) != 0;
        Display.rewindRequested = stateTime > fr / 3 && (keys & Engine.K_LEFT) != 0;
        Display.fastForwardRequested = stateTime > fr / 3 && (keys & Engine.K_RIGHT) != 0;
        if ((press & K_SOFT_LEFT) != 0) {
          endReplay();
          gameMode = replayFrom;
          matchState = replaySub;
          tracks[0].finished = true;
          tracks[1].finished = true;
        }
        break;
      case 15:
        if (stateTime > 4 * fr) {
          // After a shoot-out its goals decide
          int g = periodIndex == 4 ? 15 : 6;
          int d = Engine.teamStats[getControlledTeam()][g] - Engine.teamStats[getOpposingTeam()][g];
          outcome = d > 0 ? 2 : d < 0 ? 1 : 3;
          tracks[0].finished = true;
          tracks[1].finished = true;
        }
        break;
      default:
        break;
    }
    if (gameMode == 2) {
      activePlayer = Engine.ballOwner;
    }
    // The event Display records into the replay each frame: the ball's last owner (side, number)
    lastOwnerTeam = Engine.ball[10] & 1;
    lastOwnerNumber = Engine.players[lastOwnerTeam][Engine.ball[10] >> 1][10];
    for (int t = 0; t < 2; t++) {
      if (Engine.teamControl(t) == 0) {
        teams[t].activePlayer = Engine.ballOwner != null && Engine.ballOwner[12] == t ? Engine.ballOwner
            : Engine.nearestTo(t, Engine.ball[0], Engine.ball[1]);
      }
    }
    updateOffsideLines();
    otherLast = Engine.keys[userTeam ^ 1];
  }

  public static void replay() {
  // The user asks for a replay (pause or full-time menu; not in lite mode): the last seconds of
  // play, or after the match its goals one by one. GameCanvas then runs the match screen again.
    if (gameMode != 13) {
      replayFrom = gameMode;
      replaySub = matchState;
    }
    Display.setReplay(true, replayFrom == 15 && Display.snapshotCount > 0 ? 2 : 0, 0);
    Display.paused = false;
    gameMode = 13;
    matchState = 0;
    tracks[0].finished = false;
    tracks[1].finished = false;
  }

  public static void substitute(int off, int on) {
  // The user's substitution (from the pause menu): his player in slot `off` (0..10, on the pitch)
  // makes way for the bench player in slot `on` (11..17, not yet played: [50] < 0) at the next
  // restart
    subOff = off;
    subOn = on;
  }

  private static void endReplay() {
  // Display back to the live match, the match's soft keys back
    Display.setReplay(false, 1, 0);
  }

  public static int getControlledTeam() {
  // Side of the local human player
    return userTeam;
  }

  public static int getOpposingTeam() {
    return userTeam ^ 1;
  }

  public static boolean isBallFree() {
  // True while nobody owns the ball
    return !Engine.hasBallOwner();
  }

  public static int[] getShotTarget() {
  // Aim point {x, y, z} of an aimed shot: on the goal line of the goal the taker attacks
    return shotTarget;
  }

  public static boolean isOnTarget(int[] t) {
  // Aim point inside the goal mouth (7.32 m x 2.44 m)
    return t != null && Math.abs(t[0] - Engine.CENTRE_X) < 1325 && t[2] < Engine.BAR_Z;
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
  // Player nearest to the aim point, or to the ball when nothing is aimed
    if (ballTarget != null) {
      return Engine.nearestTo(-1, ballTarget[0], ballTarget[1]);
    }
    return Engine.nearestPlayer();
  }

  private static void clear(int type) {
  // Match state back to the start; sides and tracks renewed
    matchType = type;
    periodIndex = 0;
    startPeriod();
    lastKeys = 0;
    card = 0;
    pieceKick = 0;
    dive = 0;
    Engine.alone = null;
    subOff = -1;
    controlTeam = 0;
    activePlayer = null;
    selectedPlayer = null;
    selectedTarget = null;
    offendingPlayer = null;
    currentPlayer = null;
    ballTarget = null;
    focusTeam = 0;
    focusIndex = 0;
    kickPhase = 0;
    lastOwnerTeam = 0;
    lastOwnerNumber = 0;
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
    aimLoft = 0;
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
  // Enters gameMode/matchState; line-ups start on side 0's first line; power bars come down
    gameMode = mode;
    matchState = sub;
    stateTime = 0;
    formationTeam = mode == 1 && sub == 2 ? 0 : 2;
    highlightedLine = mode == 1 && sub == 2 ? 0 : 7;
    for (int t = 0; t < 2; t++) {
      teams[t].powerBar.state = 0;
    }
  }

  private static void startPeriod() {
  // Clock back to 0 for periodIndex, with 1 to 3 added minutes
    minute = 0;
    second = 0;
    clockFrac = 0;
    addedTime = 1 + MathUtil.abs(MathUtil.random() % 3);
  }

  private static void kickOffPositions(int team) {
  // Both sides on their spots for this period, ball on the centre spot, `team`'s centre forward
  // on the ball and a team-mate beside him; kick-off message while the clock is at 0
    Engine.lineUp(0);
    Engine.lineUp(1);
    Engine.placeBall(Engine.CENTRE_X, Engine.HALF_Y);
    controlTeam = team;
    int s = Engine.attackDirection(team) == 1 ? 1 : -1;
    int[] taker = Engine.players[team][10];
    taker[0] = Engine.CENTRE_X;
    taker[1] = Engine.HALF_Y + s * 200;
    int[] mate = Engine.players[team][9];
    mate[0] = Engine.CENTRE_X - 1200;
    mate[1] = Engine.HALF_Y + s * 400;
    activePlayer = taker;
    currentPlayer = taker;
    offendingPlayer = null;
    for (int t = 0; t < 2; t++) {
      teams[t].activePlayer = t == team ? taker : Engine.players[t][10];
    }
    setState(1, 4);
    if (minute == 0 && second == 0) {
      // Commentary as a period starts: the match ahead, later the score
      Display.setCommentary(true, periodIndex == 0 ? 0 : 1);
    }
  }

  private static void kickOff() {
  // Play starts: the taker has the ball; the manager calms down
    Engine.giveBall(activePlayer);
    Display.showCardPopup(6);
    GameCanvas.triggerSound(1);   // the whistle
    setState(2, 0);
  }

  private static void goal() {
  // Counted by Engine; the net shakes, and for the user's goal (1/8) the camera turns to the
  // scorer; the other side's goal is 1/9. The commentary names the kind of goal (pendingEvent:
  // 1 penalty, 2 own goal, 3 direct free kick).
    int[] p = Engine.eventPlayer;
    pendingEvent = p[12] != controlTeam ? 2 : pieceKick == 8 ? 1 : pieceKick == 9 ? 3 : 0;
    Display.setCommentary(true, controlTeam == userTeam ? 10 : 11);
    focusTeam = p[12];
    focusIndex = p[9];
    activePlayer = p;
    p[Engine.ACT] = Engine.A_CHEER;
    p[Engine.TIMER] = 3 * GameCanvas.frameRate;
    Engine.setAnim(p, Engine.AN_CHEER);
    Display.netWobbleActive = true;
    if (!Level.liteMode) {
      // Display saves the moments around it for the replay
      Display.recordReplayEvent(32766);
    }
    setState(1, controlTeam == userTeam ? 8 : 9);
    GameCanvas.triggerSound(2);   // the goal
  }

  private static void out(int ev) {
  // Ball out of play: a throw-in (eventType 17) over a touchline; over a goal line (eventType 9)
  // a corner (restartType 6) when the defending side touched it last, else a goal kick
    int x = Engine.ball[0], y = Engine.ball[1];
    int last = Engine.ball[10] & 1;
    if (ev == Engine.TOUCHLINE) {
      stoppage(17, 0, last ^ 1, x < 0 ? 0 : Engine.PITCH_W, MathUtil.clamp(y, 300, Engine.PITCH_L - 300));
      return;
    }
    int end = y < 0 ? 0 : Engine.PITCH_L;
    int s = end == 0 ? 1 : -1;
    if (Engine.attackDirection(last) == (end == 0 ? 0 : 1)) {
      stoppage(9, 6, last ^ 1, x < Engine.CENTRE_X ? 300 : Engine.PITCH_W - 300, end + s * 300);
    } else {
      stoppage(9, 0, last ^ 1, Engine.CENTRE_X + (x < Engine.CENTRE_X ? -1500 : 1500), end + s * 1600);
    }
  }

  private static void stoppage(int event, int restart, int team, int x, int y) {
  // Play stops with Display's message for `event` (5 foul, 6 offside, 9 over the goal line,
  // 17 throw-in); `team` restarts from (x, y), where the ball waits
    eventType = event;
    restartType = restart;
    restartTeam = team;
    Engine.placeBall(x, y);
    setState(3, 0);
    GameCanvas.triggerSound(1);   // the whistle
  }

  static void foul(int[] offender, int[] victim, boolean booking) {
  // A foul on `victim`: a free kick where he was, a penalty in the offender's area; a booking
  // (a second one sends the player off) is shown before the kick
    fouled = victim;
    card = booking ? (offender[52] == 1 ? 2 : 1) : 0;
    offendingPlayer = offender;
    foulSpot[0] = offender[0];
    foulSpot[1] = offender[1];
    stoppage(5, 0, victim[12], victim[0], victim[1]);
  }

  private static void showCard() {
  // The referee shows the card (1/5); the player sent off walks away
    int[] p = offendingPlayer;
    Engine.ball[10] = p[9] << 1 | p[12];
    if (card == 2) {
      Engine.sendOff(p);
    } else {
      p[52] = 1;
    }
    Display.startRefereeCard(0, 0, card == 2 ? Display.sendingOffFrames : Display.bookingFrames);
    Engine.referee[28] = 0;     // the referee is drawn showing the card instead
    Engine.referee[0] = foulSpot[0] - 1280;
    Engine.referee[1] = foulSpot[1];
    Display.cardMessagePick = MathUtil.abs(MathUtil.random() % 5);
    Display.showCardPopup(card == 2 ? 9 : 8);
    card = 0;
    setState(1, 5);
  }

  private static void restart() {
  // After a stoppage: throw-in (5/45), corner (6/17), goal kick (10), free kick (9/26) or
  // penalty (8/12) by restartTeam from where the ball waits; first a substitution the user asked for
    if (subOff >= 0) {
      // The camera goes to the bench (18), then follows the player off (48)
      selectedPlayer = Engine.players[userTeam][subOff];
      selectedPlayer[52] = 2;
      selectedPlayer[28] = 75;
      teams[userTeam].activePlayer = selectedPlayer;
      setState(18, 0);
      return;
    }
    int x = Engine.ball[0], y = Engine.ball[1];
    int t = restartTeam;
    offendingPlayer = null;
    if (eventType == 9 && restartType == 0) {
      setPiece(10, 0, Engine.players[t][0]);
    } else if (eventType == 17) {
      setPiece(5, 45, Engine.nearestTo(t, x, y));
    } else if (eventType == 9) {
      setPiece(6, 17, Engine.nearestTo(t, x, y));
    } else if (eventType == 5 && Engine.inOwnBox(t ^ 1, x, y)) {
      int gy = Engine.attackDirection(t) == 0 ? Engine.PITCH_L - 3355 : 3355;
      Engine.placeBall(Engine.CENTRE_X, gy);
      setPiece(8, 12, fouled[52] != 2 ? fouled : Engine.players[t][10]);
    } else {
      setPiece(9, 26, Engine.nearestTo(t, x, y));
    }
  }

  private static void setPiece(int mode, int sub, int[] taker) {
  // The taker stands at the ball facing into the pitch (at goal for a penalty) with the ball; the
  // other side keeps its distance. A keeper's ball (11) starts in his hands.
    int x = Engine.ball[0], y = Engine.ball[1];
    int t = taker[12];
    int goal = Engine.attackDirection(t) == 0 ? Engine.PITCH_L : 0;
    if (mode != 11) {
      if (taker[9] == 0 && mode != 10) {
        taker = outfielder(t, x, y);
      }
      taker[0] = x;
      taker[1] = y + (goal == 0 ? 160 : -160);
      taker[22] = mode == 8 ? (goal == 0 ? 192 : 64) : MathUtil.atan2(Engine.CENTRE_X - x, Engine.HALF_Y - y);
    }
    taker[Engine.ACT] = 0;
    Engine.giveBall(taker);
    Engine.holding = mode == 11;
    if (mode == 8) {
      // Penalty: the keeper on his line, everyone else out of the area
      int[] k = Engine.players[t ^ 1][0];
      k[0] = Engine.CENTRE_X;
      k[1] = goal + (goal == 0 ? 100 : -100);
      keepOut(taker, t ^ 1, true, k);
      keepOut(taker, t, true, k);
      taker[28] = 12;
      Display.frameCount = 0;
    } else if (mode != 11) {
      keepOut(taker, t ^ 1, mode == 10, null);
    }
    if (mode == 5) {
      taker[28] = 11;     // throwing in (Display's throw-in camera reads it)
    }
    activePlayer = taker;
    kickPhase = 0;
    aimKind = mode == 8 ? 1 : 0;
    aimLoft = mode == 6 ? 1 : 0;
    ballTarget = null;
    if (mode == 6 || mode == 9) {
      // Display draws the aim from this frame on
      aimAtMarked(taker, mode);
    }
    shotTarget[0] = Engine.CENTRE_X;
    shotTarget[1] = goal;
    shotTarget[2] = 486;
    eventType = 0;
    restartType = 0;
    setState(mode, sub);
  }

  private static int[] outfielder(int t, int x, int y) {
  // Team t's outfield player nearest to (x, y)
    int[] best = null;
    for (int i = 1; i < 11; i++) {
      int[] p = Engine.players[t][i];
      if (p[52] != 2 && (best == null || MathUtil.distanceTo(p, x, y) < MathUtil.distanceTo(best, x, y))) {
        best = p;
      }
    }
    return best;
  }

  private static void keepOut(int[] taker, int t, boolean area, int[] keeper) {
  // Team t's players (not the taker or `keeper`) stay 2800 units from the ball (standing), or out
  // of the penalty area where the ball is
    int x = Engine.ball[0], y = Engine.ball[1];
    for (int i = 0; i < 11; i++) {
      int[] p = Engine.players[t][i];
      if (p == taker || p == keeper || p[52] == 2) {
        continue;
      }
      if (area) {
        int gy = y < Engine.HALF_Y ? 0 : Engine.PITCH_L;
        if (Math.abs(p[0] - Engine.CENTRE_X) < Engine.BOX_X && Math.abs(p[1] - gy) < Engine.BOX_Y + 300) {
          p[1] = gy == 0 ? Engine.BOX_Y + 600 : Engine.PITCH_L - Engine.BOX_Y - 600;
        }
      } else if (MathUtil.travelLength(MathUtil.distance(p, Engine.ball)) < 2800) {
        int a = MathUtil.angleTo(Engine.ball, p);
        p[0] = MathUtil.clamp(x + (MathUtil.cos(a) * 2800 >> 16), 0, Engine.PITCH_W);
        p[1] = MathUtil.clamp(y + (MathUtil.sin(a) * 2800 >> 16), 0, Engine.PITCH_L);
        Engine.stand(p);
      }
    }
  }

  private static void setPieceFrame(int keys, int press) {
  // A set piece being taken. The user's taker: direction keys turn him and the marker moves to
  // the team-mate that way (for a shot they move the aim across the goal); fire passes at once
  // for a throw-in or a keeper's ball ('3' punts it); for a corner, free kick or penalty fire
  // held fills the power bar and its release kicks along the aim path; '3' at a free kick
  // switches between passing and shooting. The computer takes its own after a moment.
    int fr = GameCanvas.frameRate;
    int[] p = activePlayer;
    int t = p[12];
    PowerBar bar = teams[t].powerBar;
    if (gameMode == 11) {
      runClock(fr);
      if (gameMode != 11) {
        return;
      }
    }
    Engine.position(gameMode != 8);
    if (gameMode != 8 && gameMode != 11) {
      // The other side walks to its spots but keeps its distance until the kick
      keepOut(p, t ^ 1, gameMode == 10, null);
    }
    Engine.stand(p);
    if (gameMode == 8 && Engine.teamControl(t ^ 1) != 0) {
      // A user keeps goal: his keeper dives the way he last pressed (up or down) before the kick
      int k = Engine.keys[t ^ 1];
      int d = ((k & Engine.K_DOWN) != 0 ? 1 : 0) - ((k & Engine.K_UP) != 0 ? 1 : 0);
      dive = d != 0 ? d : dive;
    }
    if (gameMode == 8 && matchState == 12) {
      if (stateTime > 2 * fr) {
        setState(8, 13);
      }
      return;
    }
    if (t != userTeam) {
      // Link play: the other phone's user takes his side's set pieces with his keys
      keys = Engine.keys[t];
      press = keys & ~otherLast;
    }
    if (Engine.teamControl(t) == 0) {
      if (stateTime > (gameMode == 6 || gameMode == 9 ? 3 * fr : 3 * fr / 2)) {
        cpuKick(p);
      }
      return;
    }
    int wx = ((keys & Engine.K_DOWN) != 0 ? 1 : 0) - ((keys & Engine.K_UP) != 0 ? 1 : 0);
    int wy = ((keys & Engine.K_RIGHT) != 0 ? 1 : 0) - ((keys & Engine.K_LEFT) != 0 ? 1 : 0);
    if (gameMode == 9 && (press & Engine.K_3) != 0 && bar.state == 0) {
      setState(9, matchState == 26 ? 27 : 26);
    }
    if (bar.state != 0) {
      // Power: held fire fills the bar, the camera on the taker (6/18, 9/28); release kicks
      if ((keys & Engine.K_FIRE) != 0) {
        bar.level = Math.min(100, bar.level + 100 / fr);
      } else {
        bar.state = 0;
        kickAimed(p, bar.level, aimKind == 1 ? 0 : ballTarget[0], aimKind == 1 ? 0 : ballTarget[1]);
      }
      return;
    }
    aimKind = gameMode == 8 || matchState == 27 ? 1 : 0;
    if (aimKind == 1) {
      shotTarget[0] = MathUtil.clamp(shotTarget[0] + wx * 100, Engine.POST_L - 800, Engine.POST_R + 800);
      ballTarget = shotTarget;
      p[22] = MathUtil.angleTo(p, shotTarget);
    } else {
      if (wx != 0 || wy != 0) {
        p[22] = MathUtil.atan2(wx, wy);
      }
      aimAtMarked(p, gameMode);
    }
    if (gameMode == 5 || gameMode == 10 || gameMode == 11) {
      if ((press & Engine.K_FIRE) != 0) {
        Engine.pass(p, Engine.findPassTarget(p), false);
        play(gameMode != 11);
      } else if (gameMode == 11 && (press & Engine.K_3) != 0) {
        Engine.kickAhead(p);
        play(false);
      }
      return;
    }
    if ((press & Engine.K_FIRE) != 0 && ballTarget != null) {
      matchState = gameMode == 6 ? 18 : gameMode == 9 ? 28 : matchState;
      bar.state = 1;
      bar.level = 0;
      bar.zoneCount = 2;
      bar.zones[0] = 45;
      bar.zones[1] = 60;
      bar.zones[2] = 1;
      bar.zones[3] = 90;
      bar.zones[4] = 100;
      bar.zones[5] = 2;
    }
  }

  private static void aimAtMarked(int[] p, int mode) {
  // The pass aim of set piece `mode`: the marker on the team-mate taker p faces, and ballTarget
  // on him
    Engine.markTargets(p);
    if (p[32] < 0) {
      // Nobody the way he faces: the marker goes to the best team-mate anywhere
      int[] any = Engine.bestTarget(p, -1);
      p[32] = any != null ? any[9] : -1;
    }
    int[] q = Engine.findPassTarget(p);
    if (q != null) {
      if (ballTarget == null || ballTarget == shotTarget) {
        ballTarget = new int[3];
      }
      ballTarget[0] = q[0];
      ballTarget[1] = q[1];
      ballTarget[2] = 0;
      aimLoft = mode == 6 || MathUtil.travelLength(MathUtil.distance(p, q)) > 6000 ? 1 : 0;
    } else {
      ballTarget = null;
    }
  }

  private static void kickAimed(int[] p, int level, int tx, int ty) {
  // The aimed kick with power `level` (0..100): a shot flies along the path to shotTarget, the
  // faster the higher the level (as Engine.shoot), over the bar past 90; a pass lands on the aim
  // point at 52, short of it or beyond otherwise, and is judged offside as Engine.pass judges it
    int[] b = Engine.ball;
    if (aimKind == 1) {
      int len = MathUtil.travelLength(MathUtil.distance(b, shotTarget));
      Engine.prepareShot(b, shotTarget, aimLoft);
      Engine.kick(p, shotTarget[0], shotTarget[1], 486 + (level > 90 ? (level - 90) * 60 : 0),
          Math.max(4, len / Engine.stepLength(len, level * 4 / 100)), 0x14);
    } else {
      int[] q = Engine.findPassTarget(p);
      int len = MathUtil.travelLengthBetween(ballTarget, b);
      int f = MathUtil.clamp(level * 100 / 52, 50, 150);
      Engine.preparePass(b, ballTarget, aimLoft);
      Engine.kick(p, b[0] + (tx - b[0]) * f / 100, b[1] + (ty - b[1]) * f / 100, 0,
          Math.max(10, len / Engine.passSpeed(p, len, false)), 4);
      Engine.receiver = q;
      if (q != null) {
        teams[p[12]].activePlayer = q;
        Engine.judgeOffside(q);
      }
    }
    play(gameMode != 9);
  }

  private static void cpuKick(int[] p) {
  // The computer's set piece: a throw or a keeper's ball to the best team-mate, a cross to the
  // man nearest the penalty spot, a free kick at goal in range, a penalty to a random corner
    int t = p[12];
    int goal = Engine.attackDirection(t) == 0 ? Engine.PITCH_L : 0;
    int r = MathUtil.random() & 127;
    if (gameMode == 8) {
      Engine.shoot(p, 60 + r % 30, r % 3 - 1);
    } else if (gameMode == 6) {
      Engine.pass(p, Engine.nearestTo(t, Engine.CENTRE_X, goal == 0 ? 3355 : Engine.PITCH_L - 3355), false);
    } else if (gameMode == 9 && MathUtil.travelLength(MathUtil.distanceTo(p, Engine.CENTRE_X, goal)) < 9000) {
      Engine.shoot(p, 65 + r % 25, r % 3 - 1);
    } else {
      int[] q = Engine.bestTarget(p, -1);
      if (q != null && (gameMode != 5 || MathUtil.travelLength(MathUtil.distance(p, q)) < 8000)) {
        Engine.pass(p, q, false);
      } else {
        Engine.kickAhead(p);
      }
    }
    play(gameMode != 9);
  }

  private static void play(boolean noOffside) {
  // The set piece is taken: open play again (no offside from a throw-in, corner or goal kick);
  // a penalty keeper dives to a side the user picks, or the computer guesses; the taker's
  // set-piece state (throw-in, penalty) ends
    if (noOffside) {
      Engine.offsideRunner = null;
    }
    if (gameMode == 8) {
      int[] k = Engine.players[activePlayer[12] ^ 1][0];
      int side = Engine.teamControl(k[12]) != 0 ? dive : MathUtil.abs(MathUtil.random() % 3) - 1;
      dive = 0;
      if (periodIndex == 4) {
        // Shoot-out: only the keeper moves while the kick is on
        Engine.alone = k;
      }
      if (side != 0) {
        k[Engine.ACT] = Engine.A_DIVE;
        k[Engine.TIMER] = GameCanvas.frameRate / 3;
        k[22] = side < 0 ? 128 : 0;
        Engine.setAnim(k, Engine.AN_DIVE);
      }
    }
    activePlayer[28] = 0;
    kickPhase = 1;
    ballTarget = null;
    pieceKick = gameMode;
    setState(2, 0);
  }

  private static boolean goesOn() {
  // Another period follows the one ending: the second half; in a match that must have a winner
  // (a cup tie) and is level, extra time and then the shoot-out
    boolean level = Level.gameMode == 5 && Engine.teamStats[0][6] == Engine.teamStats[1][6];
    return periodIndex == 0 || periodIndex == 2 || level && periodIndex < 4;
  }

  private static void startShootout() {
  // The penalty shoot-out (period 4): five kicks each, side 0 first, then one each until a side
  // leads after equal kicks
    periodIndex = 4;
    shotCount = 0;
    for (int t = 0; t < 2; t++) {
      Engine.teamStats[t][15] = 0;
    }
    nextKick();
  }

  private static void nextKick() {
  // Both sides wait in the centre circle; the next taker (each outfield player in turn) has the
  // ball on the penalty spot of the goal his side attacks, the other keeper in that goal
    int t = shotCount & 1;
    Engine.alone = null;
    for (int s = 0; s < 2; s++) {
      for (int i = 0; i < 11; i++) {
        int[] p = Engine.players[s][i];
        int a = (s * 11 + i) * 256 / 22;
        p[0] = Engine.CENTRE_X + (MathUtil.cos(a) * 2400 >> 16);
        p[1] = Engine.HALF_Y + (MathUtil.sin(a) * 2400 >> 16);
        p[Engine.ACT] = 0;
        Engine.stand(p);
      }
    }
    int[] taker;
    int n = shotCount >> 1;
    do {
      taker = Engine.players[t][10 - n++ % 10];
    } while (taker[52] == 2);
    Engine.placeBall(Engine.CENTRE_X, Engine.attackDirection(t) == 0 ? Engine.PITCH_L - 3355 : 3355);
    setPiece(8, 12, taker);
  }

  private static void shootoutFrame(int fr) {
  // A shoot-out kick on its way: in, or missed when it goes out, the keeper has it or after 3 s;
  // the slots take it, and after 2 s the next kick, or full time once a side cannot be caught
    int t = shotCount & 1;
    if (matchState == 0) {
      int ev = Engine.play();
      if (ev != 0 || Engine.ballOwner != null || stateTime > 3 * fr) {
        boolean in = ev == Engine.GOAL;
        if (in) {
          Engine.teamStats[t][15]++;
          if (matchType != 3) {
            Engine.teamStats[t][6]--;    // a shoot-out goal is not a match goal
          }
        }
        shotResults[t][shotCount % 10 >> 1] = in;
        shotCount++;
        setState(2, 1);
      }
    } else if (stateTime > 2 * fr) {
      int a = Engine.teamStats[0][15], b = Engine.teamStats[1][15];
      int left0 = 5 - (shotCount + 1 >> 1), left1 = 5 - (shotCount >> 1);
      if (shotCount < 10 ? a + left0 < b || b + left1 < a : (shotCount & 1) == 0 && a != b) {
        Engine.alone = null;
        setState(15, 0);
        Display.setCommentary(true, 8);
      } else {
        nextKick();
      }
    }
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
      GameCanvas.triggerSound(1);   // the whistle
      // The score at half time, the result at full time
      Display.setCommentary(true, goesOn() ? 2 : 3);
    }
  }

  static void updateOffsideLines() {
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
