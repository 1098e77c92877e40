// Match data and open play: ball, players, team stats, the referee, and the player and kick
// helpers Display reads. All chance goes through MathUtil.random, so two copies fed the same
// keys stay in step.
//
// Player int[80] (players[team][slot], slot 0 = goalkeeper, 11..17 = substitutes):
//   0,1,2 x,y,z   6 flags (0x100 mirrored, 0x80000 status icon)   9 slot   10 shirt number
//   12 team   22 facing 0..255 ((cos, sin) of it points along (x, y))   23 speed (units per
//   1/12 s)   28 action code (75 = walking off)   32,33 slot of the pass / through-ball receiver
//   (-1 = none)   50 formation line (position group)   52 0 on the pitch, 1 booked, 2 off
//   53 appearance bits 0..6   62 animation tick (advanced by Display)   63 animation id
//   70 engine action, 71 its frames left   72,73 home spot   74,75 last step   76 decision
//   timer   79 stamina 0..25600
// Ball int[11]: 0,1,2 x,y,z   3,4,5 velocity (units/step)   6 flags (4 kicked, 0x10 shot,
//   0x20 owner dribbling)   7,8 spare   9 sprite frame (written by Display)
//   10 last owner, slot << 1 | team (always a valid player)
// Pitch: x 0..24622 across, y 0..32015 along, goals at y = 0 and y = 32015. On screen y runs
// left to right and x top to bottom.
final class Engine {

  public static int[] ball;
  public static int[][][] players;
  // [team][16]: 4 formation index, 6 goals, 15 shoot-out goals
  public static short[][] teamStats;
  // Player holding the ball, or null
  public static int[] ballOwner;
  // The referee (Display draw type 13), drawn while [28] != 0
  public static int[] referee;
  // Player of the last commentary event, or null
  public static int[] eventPlayer;
  // Flight parameters of the current kick (see Trajectory for the units)
  public static int gravity, drag;
  // Keys (KeyState bits) of each side this frame, and of the frame before
  static int[] keys = new int[2];
  private static int[] lastKeys = new int[2];
  // Intended receiver of the pass in flight, or null
  static int[] receiver;
  // The goalkeeper owning the ball has it in his hands
  static boolean holding;
  // While set (a keeper facing a shoot-out kick), the only player who moves
  static int[] alone;

  static final int PITCH_W = 24622, PITCH_L = 32015, HALF_Y = 16007, CENTRE_X = 12311;
  static final int POST_L = 10948, POST_R = 13674, BAR_Z = 744, BOX_X = 7300, BOX_Y = 5030;
  static final int AIR_DRAG = 328, GROUND_DRAG = 2621;  // 0.5 % and 4 % of the speed per step
  // Speeds in units per second
  static final int JOG = 1300, RUN = 2200, DRIBBLE = 1900, DIVE = 3400;
  static final int ACT = 70, TIMER = 71, HOME_X = 72, HOME_Y = 73, VX = 74, VY = 75, THINK = 76;
  // Engine actions in [70]
  static final int A_KICK = 1, A_TACKLE = 2, A_FALL = 3, A_DIVE = 4, A_CHEER = 5;
  // Animation ids in [63]: 16 and 27 are the directional runs Display draws shadows for
  static final int AN_STAND = 0, AN_KICK = 1, AN_TACKLE = 2, AN_DIVE = 3, AN_HOLD = 4, AN_CHEER = 5,
      AN_RUN = 16, AN_DRIBBLE = 27;
  // Events of play(): goal, ball out, a foul (offender, victim), an offside pass received
  // (offsideRunner at offsideX, offsideY when the ball was played), a keeper catching the ball
  static final int GOAL = 1, TOUCHLINE = 2, GOAL_LINE = 3, FOUL = 4, OFFSIDE = 5, KEEPER = 6;
  static int[] offender, victim, offsideRunner;
  static int offsideX, offsideY;
  // Keys: fire = pass / tackle, '1' = through ball / switch player, '3' = shoot (hold for power)
  static final int K_LEFT = 1, K_RIGHT = 2, K_UP = 4, K_DOWN = 8, K_FIRE = 16, K_1 = 1024, K_3 = 2048;

  private static int bx, by, bz, bvx, bvy, bvz;  // ball position and velocity, 1/256 units
  private static int[] kicker;                   // last kicker, who cannot take it back at once
  private static int kickTime;
  private static int[] chaser = new int[2];      // slot running at the ball, -1 none
  private static int[] tmp = new int[9];
  private static int[] spot = new int[2];
  private static int event;                      // FOUL, OFFSIDE or KEEPER raised this frame

  public static void init() {
  // Allocates the match data and sets up a default match
    ball = new int[11];
    players = new int[2][18][80];
    teamStats = new short[2][16];
    referee = new int[80];
    reset();
  }

  static void reset() {
  // New match: clears stats (keeps the formation [4]), fills both squads (shirt numbers as before
  // any substitution), lines up, ball on the spot
    SystemInit.initData();
    for (int t = 0; t < 2; t++) {
      short f = teamStats[t][4];
      for (int k = 0; k < teamStats[t].length; k++) {
        teamStats[t][k] = 0;
      }
      teamStats[t][4] = f;
      int fi = formation(t);
      for (int i = 0; i < 18; i++) {
        int[] p = players[t][i];
        for (int k = 0; k < p.length; k++) {
          p[k] = 0;
        }
        p[9] = i;
        p[10] = SystemInit.squadNumbers[fi][i];
        p[12] = t;
        p[32] = -1;
        p[33] = -1;
        p[50] = i < 11 ? Formations.positionGroup(Formations.layouts[fi][i]) : -1;
        p[52] = i < 11 ? 0 : 2;
        p[53] = (i * 37 + t * 11) & 0x7f;
        p[79] = 25600;
      }
      lineUp(t);
      keys[t] = 0;
      lastKeys[t] = 0;
    }
    for (int k = 0; k < 80; k++) {
      referee[k] = 0;
    }
    referee[28] = 1;
    referee[0] = CENTRE_X - 2500;
    referee[1] = HALF_Y;
    eventPlayer = null;
    gravity = gravityUnit();
    drag = AIR_DRAG;
    ball[10] = 0;
    placeBall(CENTRE_X, HALF_Y);
  }

  static int formation(int t) {
  // Formation index of team t, 0 if out of range
    int f = teamStats[t][4];
    return f >= 0 && f < Formations.layouts.length ? f : 0;
  }

  static void lineUp(int t) {
  // Puts team t's starters on their formation spots in their own half, standing, facing forward
    int dir = attackDirection(t);
    int[][] pos = SystemInit.computeFormation(formation(t), dir, PITCH_W, HALF_Y, 0, dir == 1 ? PITCH_L - HALF_Y : 0);
    for (int i = 0; i < 18; i++) {
      int[] p = players[t][i];
      if (i < 11) {
        p[0] = pos[i][0];
        p[1] = pos[i][1];
      } else {
        p[0] = 0;       // bench
        p[1] = HALF_Y;
      }
      p[HOME_X] = p[0];
      p[HOME_Y] = p[1];
      p[2] = 0;
      p[22] = dir == 1 ? 192 : 64;
      p[23] = 0;
      p[ACT] = 0;
      p[32] = -1;
      p[33] = -1;
      setAnim(p, AN_STAND);
    }
    chaser[t] = -1;
  }

  static void placeBall(int x, int y) {
  // Dead ball at (x, y), no owner
    ballOwner = null;
    holding = false;
    receiver = null;
    kicker = null;
    offsideRunner = null;
    bx = x << 8;
    by = y << 8;
    bz = 0;
    bvx = bvy = bvz = 0;
    ball[6] = 0;
    syncBall();
  }

  static void giveBall(int[] p) {
  // Ball at p's feet, p owns it; a goalkeeper in his own area takes it in his hands
    if (offsideRunner == p) {
      event = OFFSIDE;
    }
    offsideRunner = null;
    ballOwner = p;
    ball[10] = p[9] << 1 | p[12];
    holding = p[9] == 0 && inOwnBox(p[12], p[0], p[1]);
    if (holding && event == 0) {
      event = KEEPER;
    }
    receiver = null;
    kicker = null;
    ball[6] = 0;
    p[THINK] = 3 + (MathUtil.random() & 3);
    TrackManager.controlTeam = p[12];
    TrackManager.activePlayer = p;
    if (teamControl(p[12]) != 0) {
      TrackManager.teams[p[12]].activePlayer = p;
    }
    // A human side that loses the ball gets the defender nearest to it
    int[] d = teamControl(p[12] ^ 1) != 0 ? nearestTo(p[12] ^ 1, p[0], p[1]) : null;
    if (d != null && d[9] != 0) {
      TrackManager.teams[p[12] ^ 1].activePlayer = d;
    }
    followOwner();
  }

  static int play() {
  // One frame of open play: players, ball and possession. Returns one of the events or 0.
    event = 0;
    for (int t = 0; t < 2; t++) {
      chaser[t] = pickChaser(t);
    }
    for (int t = 0; t < 2; t++) {
      for (int i = 0; i < 11; i++) {
        int[] p = players[t][i];
        if (p[52] != 2 && (alone == null || p == alone)) {
          think(p);
        }
      }
      lastKeys[t] = keys[t];
    }
    moveBall();
    int ev = checkBall();
    if (ev == 0 && ballOwner == null) {
      collect();
    }
    moveReferee();
    walkOff();
    return ev != 0 ? ev : event;
  }

  static void position(boolean walk) {
  // Dead ball: everyone walks to his spot for the restart (or stands), the referee follows
    for (int t = 0; t < 2; t++) {
      for (int i = 0; i < 11; i++) {
        int[] p = players[t][i];
        if (p != ballOwner && p[52] != 2) {
          p[ACT] = 0;
          int[] s = homeSpot(p);
          if (walk) {
            moveTo(p, s[0], s[1], MathUtil.travelLength(MathUtil.distanceTo(p, s[0], s[1])) > 3000 ? RUN : JOG);
          } else {
            stand(p);
          }
        }
      }
      lastKeys[t] = keys[t];
    }
    walkOff();
    if (ballOwner != null) {
      stand(ballOwner);
      followOwner();
    }
    moveReferee();
  }

  private static void walkOff() {
  // A player sent off walks over the nearer touchline and is gone; one substituted
  // (TrackManager.selectedPlayer) runs off to the bench, at halfway by the touchline at x = 0
    for (int t = 0; t < 2; t++) {
      for (int i = 0; i < 11; i++) {
        int[] p = players[t][i];
        if (p[28] == 75) {
          boolean sub = p == TrackManager.selectedPlayer;
          int x = p[0] < CENTRE_X || sub ? -500 : PITCH_W + 500;
          int y = sub ? HALF_Y : p[1];
          moveTo(p, x, y, sub ? RUN : JOG);
          if (MathUtil.travelLength(MathUtil.distanceTo(p, x, y)) < 100) {
            p[28] = 0;
          }
        }
      }
    }
  }

  static void swapIn(int t, int off, int on) {
  // Bench player `on` (slot 11..17) takes slot `off` of team t with its place in the formation,
  // coming on from the bench; the player who left sits in the bench slot (his [50] kept: he has
  // played). The shirt numbers of the slots swap too (the HUD reads them by slot).
    int[] a = players[t][off], b = players[t][on];
    players[t][off] = b;
    players[t][on] = a;
    b[9] = off;
    a[9] = on;
    b[50] = a[50];
    b[HOME_X] = a[HOME_X];
    b[HOME_Y] = a[HOME_Y];
    b[52] = 0;
    b[0] = -500;
    b[1] = HALF_Y;
    b[22] = 0;
    stand(b);
    int[] n = SystemInit.squadNumbers[formation(t)];
    int k = n[off];
    n[off] = n[on];
    n[on] = k;
    if (TrackManager.teams[t].activePlayer == a) {
      TrackManager.teams[t].activePlayer = b;
    }
  }

  static void sendOff(int[] p) {
  // p leaves the pitch; a human side's control moves on
    p[52] = 2;
    p[28] = 75;
    p[ACT] = 0;
    if (TrackManager.teams[p[12]].activePlayer == p) {
      switchPlayer(p[12]);
    }
  }

  static void stand(int[] p) {
    p[23] = 0;
    p[VX] = 0;
    p[VY] = 0;
    setAnim(p, p == ballOwner && holding ? AN_HOLD : AN_STAND);
  }

  static void setAnim(int[] p, int a) {
  // Starts animation a (restarting its tick) unless it already runs
    if (p[63] != a) {
      p[63] = a;
      p[62] = 0;
    }
  }

  // ---- players ----

  private static void think(int[] p) {
  // One player's frame: a running action, the human's keys, or the computer
    int t = p[12];
    if (p[ACT] != 0) {
      if (--p[TIMER] > 0) {
        if (p[ACT] == A_TACKLE || p[ACT] == A_DIVE) {
          step(p, p[22], p[ACT] == A_DIVE ? DIVE : RUN * 5 / 4);
        }
        return;
      }
      // A missed tackle leaves the player on the ground a moment
      p[ACT] = p[ACT] == A_TACKLE && ballOwner != p ? A_FALL : 0;
      p[TIMER] = GameCanvas.frameRate / 2;
      stand(p);
      if (p[ACT] != 0) {
        return;
      }
    }
    if (teamControl(t) != 0 && p == TrackManager.teams[t].activePlayer) {
      human(p);
    } else if (p == ballOwner) {
      carry(p);
    } else if (p[9] == 0) {
      keeper(p);
    } else if (p == receiver || chaser[t] == p[9]) {
      chase(p);
    } else {
      int[] s = homeSpot(p);
      int d = MathUtil.travelLength(MathUtil.distanceTo(p, s[0], s[1]));
      moveTo(p, s[0], s[1], d > 3000 ? RUN : JOG);
    }
  }

  private static void human(int[] p) {
  // The user's player: direction keys run, fire passes or tackles, '1' plays a through ball or
  // switches player, '3' held charges the shot and shoots on release
    int t = p[12];
    int k = keys[t];
    int press = k & ~lastKeys[t];
    int wx = ((k & K_DOWN) != 0 ? 1 : 0) - ((k & K_UP) != 0 ? 1 : 0);
    int wy = ((k & K_RIGHT) != 0 ? 1 : 0) - ((k & K_LEFT) != 0 ? 1 : 0);
    PowerBar bar = TrackManager.teams[t].powerBar;
    if (p == ballOwner) {
      markTargets(p);
      if (bar.state != 0) {
        if ((k & K_3) != 0) {
          bar.level = Math.min(100, bar.level + 100 / GameCanvas.frameRate);
        } else {
          bar.state = 0;
          shoot(p, bar.level, wx);
          return;
        }
      } else if ((press & K_3) != 0) {
        bar.state = 1;
        bar.level = 10;
        bar.zoneCount = 1;
        bar.zones[0] = 85;
        bar.zones[1] = 100;
        bar.zones[2] = 2;
      } else if ((press & K_FIRE) != 0) {
        int[] q = findPassTarget(p);
        if (q != null) {
          pass(p, q, false);
        } else {
          kickAhead(p);
        }
        return;
      } else if ((press & K_1) != 0) {
        int[] q = findThroughTarget(p);
        pass(p, q != null ? q : findPassTarget(p), true);
        return;
      }
    } else {
      p[32] = -1;
      p[33] = -1;
      bar.state = 0;
      if ((press & K_1) != 0) {
        switchPlayer(t);
        return;
      }
      if ((press & K_FIRE) != 0) {
        tackle(p);
        return;
      }
    }
    if (wx != 0 || wy != 0) {
      step(p, MathUtil.atan2(wx, wy), p == ballOwner ? DRIBBLE : RUN);
    } else if (p == receiver || p != ballOwner && ballOwner == null && near(p, ball, 2500)) {
      chase(p);
    } else {
      stand(p);
    }
    if (p == ballOwner) {
      followOwner();
    }
  }

  static void switchPlayer(int t) {
  // Control goes to the team-mate nearest the ball (the next nearest if it is already him)
    int[] cur = TrackManager.teams[t].activePlayer;
    int[] best = null;
    long bd = Long.MAX_VALUE;
    for (int i = 1; i < 11; i++) {
      int[] p = players[t][i];
      long d = dist2(p, ball[0], ball[1]);
      if (p != cur && p[52] != 2 && d < bd) {
        bd = d;
        best = p;
      }
    }
    if (best != null) {
      if (cur != null) {
        cur[32] = -1;
        cur[33] = -1;
      }
      TrackManager.teams[t].activePlayer = best;
    }
  }

  private static void carry(int[] p) {
  // The computer with the ball: shoot in range, pass under pressure or now and then, else dribble
    int t = p[12];
    int gy = attackDirection(t) == 0 ? PITCH_L : 0;
    p[32] = -1;
    p[33] = -1;
    int[] foe = nearestTo(t ^ 1, p[0], p[1]);
    int pressure = MathUtil.travelLength(MathUtil.distance(p, foe));
    if (--p[THINK] <= 0) {
      p[THINK] = GameCanvas.frameRate / 3 + (MathUtil.random() & 7);
      int r = MathUtil.random() & 127;
      int gd = MathUtil.travelLength(MathUtil.distanceTo(p, CENTRE_X, gy));
      if (gd < 7000 && Math.abs(p[0] - CENTRE_X) < 6000 && p[9] != 0) {
        shoot(p, 55 + r % 40, r % 3 - 1);
        return;
      }
      int[] q = bestTarget(p, -1);
      if (q != null && (pressure < 1200 && r < 80 || r < 12)) {
        int[] th = findThroughTarget(p);
        pass(p, th != null && (r & 3) == 0 ? th : q, th != null && (r & 3) == 0);
        return;
      }
    }
    // Dribble toward goal, stepping round an opponent close in front
    int tx = CENTRE_X + (p[0] - CENTRE_X) / 2;
    if (pressure < 1500 && (gy - p[1]) * (gy - foe[1]) > 0 && Math.abs(gy - foe[1]) < Math.abs(gy - p[1])) {
      tx = p[0] + (foe[0] > p[0] ? -3000 : 3000);
    }
    moveTo(p, clampX(tx), gy, DRIBBLE);
    followOwner();
  }

  private static void keeper(int[] p) {
  // Goalkeeper: covers the goal, dives at shots, comes for a loose ball in his area
    int t = p[12];
    int gy = attackDirection(t) == 0 ? 0 : PITCH_L;
    int s = gy == 0 ? 1 : -1;
    int x = ball[0], y = ball[1];
    if (ballOwner == null && (ball[6] & 0x10) != 0 && bvy * s < 0) {
      // Shot coming: run or dive to where it crosses his line
      long steps = ((long) (gy + s * 300 - y) << 8) / bvy;
      int cx = steps > 0 ? x + (int) (steps * bvx >> 8) : x;
      cx = MathUtil.clamp(cx, POST_L - 300, POST_R + 300);
      if (Math.abs(cx - p[0]) > 700 && p[ACT] == 0 && near(p, ball, 9000)) {
        p[ACT] = A_DIVE;
        p[TIMER] = GameCanvas.frameRate / 3;
        p[22] = MathUtil.atan2(cx - p[0], 0);
        setAnim(p, AN_DIVE);
        return;
      }
      moveTo(p, cx, gy + s * 300, RUN);
      return;
    }
    if (ballOwner == null && inOwnBox(t, x, y) && chaser[t] == 0) {
      chase(p);
      return;
    }
    int far = Math.abs(y - gy);
    int tx = CENTRE_X + (x - CENTRE_X) / 6;
    moveTo(p, MathUtil.clamp(tx, POST_L - 400, POST_R + 400), gy + s * Math.min(1500, 300 + far / 12), RUN);
  }

  private static void chase(int[] p) {
  // Runs at the ball, ahead of it when it moves; tackles an opponent who has it
    int lead = Math.min(20, MathUtil.travelLength(MathUtil.distance(p, ball)) / Math.max(1, RUN / GameCanvas.frameRate));
    int x = ball[0] + ((bvx >> 8) * lead >> 1);
    int y = ball[1] + ((bvy >> 8) * lead >> 1);
    if (ballOwner != null) {
      x = ball[0];
      y = ball[1];
    }
    moveTo(p, x, y, RUN);
    if (ballOwner != null && ballOwner[12] != p[12] && teamControl(p[12]) == 0 && !holding && near(p, ball, 420)
        && (MathUtil.random() & 7) == 0) {
      tackle(p);
    }
  }

  static void tackle(int[] p) {
  // Lunges at the ball; close enough to an opponent's ball it may knock it loose
    int[] o = ballOwner;
    p[22] = MathUtil.angleTo(p, ball);
    p[ACT] = A_TACKLE;
    p[TIMER] = GameCanvas.frameRate / 3;
    setAnim(p, AN_TACKLE);
    if (o != null && o[12] != p[12] && !holding && near(p, ball, 550)
        && (MathUtil.random() & 127) < (teamControl(o[12]) != 0 ? 50 : 70)) {
      // Won: the ball runs loose the way he slides, the old owner cannot take it back at once
      free();
      gravity = gravityUnit();
      drag = GROUND_DRAG;
      ball[10] = p[9] << 1 | p[12];
      kicker = o;
      kickTime = GameCanvas.frameRate / 2;
      bvx = MathUtil.cos(p[22]) * 180 >> 8;
      bvy = MathUtil.sin(p[22]) * 180 >> 8;
      stand(o);
      o[ACT] = A_FALL;
      o[TIMER] = GameCanvas.frameRate / 2;
    } else if (o != null && o[12] != p[12] && !holding && near(p, ball, 550) && (MathUtil.random() & 127) < 30) {
      // Missed the ball and took the man: a foul
      offender = p;
      victim = o;
      event = FOUL;
    }
  }

  static void pass(int[] p, int[] q, boolean through) {
  // Passes to q's run (a through ball goes into the space ahead of him); none: kicks ahead
    if (q == null) {
      kickAhead(p);
      return;
    }
    int lead = Math.max(6, MathUtil.travelLength(MathUtil.distance(p, q)) * GameCanvas.frameRate / 5000);
    int tx = q[0] + q[VX] * lead;
    int ty = q[1] + q[VY] * lead;
    if (through) {
      ty += attackDirection(q[12]) == 0 ? 2000 : -2000;
      tx += (CENTRE_X - tx) / 4;
    }
    // Passes stray more the longer they are
    int err = 1 + MathUtil.travelLength(MathUtil.distanceTo(ball, tx, ty)) / 10;
    tx = clampX(tx) + MathUtil.random() % err;
    ty = MathUtil.clamp(ty, 600, PITCH_L - 600) + MathUtil.random() % err;
    int len = MathUtil.travelLength(MathUtil.distanceTo(ball, tx, ty));
    boolean lofted = len > 9000 || through && len > 6000;
    preparePass(ball, null, lofted ? 1 : 0);
    kick(p, tx, ty, 0, Math.max(6, len / passSpeed(p, len, lofted)), 4);
    receiver = q;
    if (teamControl(q[12]) != 0) {
      TrackManager.teams[q[12]].activePlayer = q;
    }
    judgeOffside(q);
  }

  static void judgeOffside(int[] q) {
  // Offside is judged where the receiver q stands as the ball is played
    offsideRunner = TrackManager.isOnside(q[12], q) ? null : q;
    offsideX = q[0];
    offsideY = q[1];
  }

  static void shoot(int[] p, int power, int side) {
  // Shot at the goal p attacks, power 0..100: harder flies faster and higher (over the bar near
  // 100); side -1 / 1 aims at the near / far post (low / high x), 0 the middle
    int gy = attackDirection(p[12]) == 0 ? PITCH_L : 0;
    int spread = 500 + (100 - power) * 10;
    int tx = CENTRE_X + side * 900 + (MathUtil.random() % spread);
    int tz = power < 40 ? 80 : power < 85 ? 80 + (power - 40) * 10 : 530 + (power - 85) * 30;
    int len = MathUtil.travelLength(MathUtil.distanceTo(ball, tx, gy));
    prepareShot(ball, null, 0);
    kick(p, tx, gy, tz, Math.max(4, len / stepLength(len, power * 4 / 100)), 0x14);
  }

  static void kickAhead(int[] p) {
  // A long ball the way p faces
    int tx = clampX(p[0] + (MathUtil.cos(p[22]) * 6000 >> 16));
    int ty = MathUtil.clamp(p[1] + (MathUtil.sin(p[22]) * 6000 >> 16), 0, PITCH_L);
    preparePass(ball, null, 1);
    kick(p, tx, ty, 0, Math.max(6, 6000 / passSpeed(p, 6000, true)), 4);
  }

  static void kick(int[] p, int x, int y, int z, int steps, int flags) {
  // The ball leaves p to reach (x, y, z) after `steps` steps under gravity and drag
    free();
    Trajectory.init(tmp, 0, steps, ball[0], ball[1], ball[2], x, y, z, gravity, drag);
    bvx = tmp[3] << 8;
    bvy = tmp[4] << 8;
    bvz = tmp[5] << 8;
    ball[6] = flags;
    TrackManager.bounceX = z == 0 ? x : -1000;
    TrackManager.bounceY = y;
    kicker = p;
    kickTime = GameCanvas.frameRate / 3;
    p[32] = -1;
    p[33] = -1;
    p[ACT] = A_KICK;
    p[TIMER] = GameCanvas.frameRate / 4;
    p[22] = MathUtil.atan2(x - p[0], y - p[1]);
    stand(p);
    setAnim(p, AN_KICK);
    eventPlayer = p;
    syncBall();
  }

  private static void free() {
  // The ball leaves its owner
    ballOwner = null;
    holding = false;
    receiver = null;
    ball[6] = 0;
    bvx = bvy = bvz = 0;
  }

  static void step(int[] p, int angle, int speed) {
  // Runs p one frame at `speed` (units/s, less when tired) the way of `angle`
    speed = speed * (20480 + p[79] / 5) / 25600;
    int v = speed / GameCanvas.frameRate;
    p[22] = angle & 255;
    p[VX] = MathUtil.cos(angle) * v >> 16;
    p[VY] = MathUtil.sin(angle) * v >> 16;
    p[0] = MathUtil.clamp(p[0] + p[VX], -600, PITCH_W + 600);
    p[1] = MathUtil.clamp(p[1] + p[VY], -600, PITCH_L + 600);
    p[23] = speed / 12;
    p[79] = MathUtil.clamp(p[79] + (speed > JOG ? -speed / 180 : 8), 0, 25600);
    setAnim(p, p == ballOwner ? AN_DRIBBLE : AN_RUN);
  }

  static void moveTo(int[] p, int x, int y, int speed) {
  // Runs p toward (x, y), stopping on it
    int d = MathUtil.travelLength(MathUtil.distanceTo(p, x, y));
    int v = speed / GameCanvas.frameRate;
    if (d <= v / 2 + 1) {
      stand(p);
      p[79] = Math.min(25600, p[79] + 16);
      if (p != ballOwner) {
        p[22] = MathUtil.angleTo(p, ball);
      }
      return;
    }
    step(p, MathUtil.atan2(x - p[0], y - p[1]), d < v ? d * GameCanvas.frameRate : speed);
  }

  private static int[] homeSpot(int[] p) {
  // Where p stands in the team's shape: his line-up spot pushed up the pitch with the ball, more
  // when his team has it, and drawn across toward the ball
    int t = p[12];
    int own = attackDirection(t) == 0 ? 0 : PITCH_L;
    int s = own == 0 ? 1 : -1;
    int depth = Math.abs(p[HOME_Y] - own) * 9 / 10 + Math.abs(ball[1] - own) * 45 / 100
        + (TrackManager.controlTeam == t ? (p[50] == 3 ? 2800 : 1800) : -600);
    spot[0] = clampX(p[HOME_X] + (ball[0] - p[HOME_X]) / 4);
    spot[1] = own + s * MathUtil.clamp(depth, 1500, PITCH_L - 2000);
    return spot;
  }

  private static int pickChaser(int t) {
  // The outfield player of team t who goes for the ball: none while his team has it. On a human
  // side not the controlled player: the nearest other one closes down a carrier in his own half,
  // and goes for a loose ball the controlled player is not nearer to.
    if (ballOwner != null && ballOwner[12] == t) {
      return -1;
    }
    int[] ctl = teamControl(t) != 0 ? TrackManager.teams[t].activePlayer : null;
    int best = -1;
    long bd = Long.MAX_VALUE;
    for (int i = 0; i < 11; i++) {
      int[] p = players[t][i];
      long d = dist2(p, ball[0], ball[1]);
      if (p != ctl && p[52] != 2 && p[ACT] == 0 && (i != 0 || inOwnBox(t, ball[0], ball[1])) && d < bd) {
        bd = d;
        best = i;
      }
    }
    if (ctl != null && (ballOwner != null ? (ball[1] < HALF_Y) != (attackDirection(t) == 0)
        : dist2(ctl, ball[0], ball[1]) < bd * 2)) {
      return -1;
    }
    return best;
  }

  // ---- ball ----

  private static void moveBall() {
  // Flight, bounce and roll of a free ball; at an owner's feet otherwise
    if (kickTime > 0) {
      kickTime--;
    }
    if (ballOwner != null) {
      followOwner();
      return;
    }
    bx += bvx;
    by += bvy;
    bz += bvz;
    int keep = 65536 - drag;
    bvx = (int) ((long) bvx * keep >> 16);
    bvy = (int) ((long) bvy * keep >> 16);
    bvz = (int) ((long) bvz * keep >> 16) - gravity;
    if (bz <= 0) {
      bz = 0;
      if (bvz < -(40 << 8)) {
        bvz = -bvz * 2 / 5;     // bounce
        bvx = bvx * 4 / 5;
        bvy = bvy * 4 / 5;
      } else {
        bvz = 0;
        drag = GROUND_DRAG;
      }
    }
    if (Math.abs(bvx) < 64 && Math.abs(bvy) < 64 && bz == 0) {
      bvx = 0;
      bvy = 0;
    }
    if ((Math.abs(bvx) + Math.abs(bvy) >> 8) < 1800 / GameCanvas.frameRate && bz == 0) {
      ball[6] &= ~0x14;     // slow and down: no longer a kick in flight
    }
    syncBall();
  }

  private static void followOwner() {
  // Ball at the owner's feet (in the hands of a holding goalkeeper)
    int[] p = ballOwner;
    int off = holding ? 60 : 160;
    bx = p[0] + (MathUtil.cos(p[22]) * off >> 16) << 8;
    by = p[1] + (MathUtil.sin(p[22]) * off >> 16) << 8;
    bz = holding ? 300 << 8 : 0;
    bvx = p[VX] << 8;
    bvy = p[VY] << 8;
    bvz = 0;
    ball[6] = p[23] > 0 && !holding ? 0x20 : 0;
    syncBall();
  }

  private static void syncBall() {
    ball[0] = bx >> 8;
    ball[1] = by >> 8;
    ball[2] = bz >> 8;
    ball[3] = bvx >> 8;
    ball[4] = bvy >> 8;
    ball[5] = bvz >> 8;
  }

  private static int checkBall() {
  // Goal when the whole ball is over a goal line between the posts and under the bar; out of play
  // over the other lines
    int x = ball[0], y = ball[1];
    if (y < 0 || y > PITCH_L) {
      if (x > POST_L && x < POST_R && ball[2] < BAR_Z) {
        int end = y < 0 ? 0 : PITCH_L;
        int scorer = attackDirection(0) == (end == 0 ? 1 : 0) ? 0 : 1;
        teamStats[scorer][6]++;
        eventPlayer = players[ball[10] & 1][ball[10] >> 1];
        // The ball stops in the net
        placeBall(x, end == 0 ? -400 : PITCH_L + 400);
        TrackManager.controlTeam = scorer;
        return GOAL;
      }
      return GOAL_LINE;
    }
    if (x < 0 || x > PITCH_W) {
      return TOUCHLINE;
    }
    return 0;
  }

  private static void collect() {
  // A loose ball goes to the nearest player who reaches it: a goalkeeper may save a shot, others
  // cannot stop a shot in flight
    boolean shot = (ball[6] & 0x10) != 0;
    int[] best = null;
    long bd = Long.MAX_VALUE;
    for (int t = 0; t < 2; t++) {
      for (int i = 0; i < 11; i++) {
        int[] p = players[t][i];
        boolean gk = i == 0 && inOwnBox(t, p[0], p[1]);
        int reach = gk ? (p[ACT] == A_DIVE ? 750 : 500) : p == receiver ? 420 : 300;
        long d = dist2(p, ball[0], ball[1]);
        if (p[52] == 2 || p[ACT] == A_FALL || p == kicker && kickTime > 0 || shot && !gk
            || ball[2] > (gk ? BAR_Z + 200 : 420) || d > (long) reach * reach || d >= bd) {
          continue;
        }
        bd = d;
        best = p;
      }
    }
    if (best == null) {
      return;
    }
    if (shot) {
      // Save: harder and wider shots beat him more often
      int speed = Math.abs(bvx) + Math.abs(bvy) >> 8;
      if ((MathUtil.random() & 127) < 125 - speed / 24 - MathUtil.travelLength(MathUtil.distance(best, ball)) / 16) {
        if (speed < 700) {
          giveBall(best);
        } else {
          // Parried away to the side, or round the post
          bvx = (ball[0] < CENTRE_X ? -1 : 1) * (speed << 7);
          bvy = (MathUtil.random() & 1) == 0 ? -bvy / 4 : bvy / 3;
          bvz = 30 << 8;
          gravity = gravityUnit();
          drag = AIR_DRAG;
          ball[6] = 0;
          ball[10] = best[9] << 1 | best[12];
          kicker = best;
          kickTime = GameCanvas.frameRate / 2;
        }
      } else {
        kicker = best;
        kickTime = GameCanvas.frameRate;
      }
      return;
    }
    giveBall(best);
  }

  private static void moveReferee() {
  // The referee trails play a little to one side
    int[] r = referee;
    int tx = MathUtil.clamp(ball[0] - 3000, 500, PITCH_W - 500);
    int ty = MathUtil.clamp(ball[1] + (ball[1] < HALF_Y ? 2500 : -2500), 500, PITCH_L - 500);
    if (MathUtil.travelLength(MathUtil.distanceTo(r, tx, ty)) > 1500) {
      int a = MathUtil.atan2(tx - r[0], ty - r[1]);
      int v = JOG / GameCanvas.frameRate;
      r[0] += MathUtil.cos(a) * v >> 16;
      r[1] += MathUtil.sin(a) * v >> 16;
      r[22] = a;
      r[23] = JOG / 12;
      if (r[63] != AN_RUN) {
        r[63] = AN_RUN;
        r[62] = 0;
      }
    } else {
      r[22] = MathUtil.angleTo(r, ball);
      r[23] = 0;
      if (r[63] != AN_STAND) {
        r[63] = AN_STAND;
        r[62] = 0;
      }
    }
  }

  // ---- targets ----

  static void markTargets(int[] p) {
  // The human owner's marked receivers: the best team-mate the way he faces, and a runner ahead
    int[] q = bestTarget(p, p[22]);
    p[32] = q != null ? q[9] : -1;
    q = throughRunner(p);
    p[33] = q != null && q[9] != p[32] ? q[9] : -1;
  }

  static int[] bestTarget(int[] p, int facing) {
  // Team-mate to pass to: open, up the pitch, within range; within 56 degrees of `facing` unless -1
    int t = p[12];
    int s = attackDirection(t) == 0 ? 1 : -1;
    int[] best = null;
    int bs = Integer.MIN_VALUE;
    for (int i = 1; i < 11; i++) {
      int[] q = players[t][i];
      if (q == p || q[52] == 2) {
        continue;
      }
      int d = MathUtil.travelLength(MathUtil.distance(p, q));
      int a = ((MathUtil.angleTo(p, q) - facing) << 24) >> 24;
      if (d < 1200 || d > 14000 || facing >= 0 && Math.abs(a) > 40) {
        continue;
      }
      int[] o = nearestTo(t ^ 1, q[0], q[1]);
      int open = Math.min(3000, MathUtil.travelLength(MathUtil.distance(o, q)));
      int score = open + (q[1] - p[1]) * s / 2 - d / 4 - (facing >= 0 ? Math.abs(a) * 30 : 0);
      if (score > bs) {
        bs = score;
        best = q;
      }
    }
    return best;
  }

  private static int[] throughRunner(int[] p) {
  // Team-mate furthest up the pitch, ahead of p, to play a ball into the space before him
    int t = p[12];
    int s = attackDirection(t) == 0 ? 1 : -1;
    int[] best = null;
    for (int i = 1; i < 11; i++) {
      int[] q = players[t][i];
      if (q != p && q[52] != 2 && (q[1] - p[1]) * s > 1500 && near(p, q, 16000)
          && (best == null || (q[1] - best[1]) * s > 0)) {
        best = q;
      }
    }
    return best;
  }

  // ---- queries ----

  static int[] nearestTo(int team, int x, int y) {
  // Player on the pitch nearest to (x, y), from team 0/1 or both (-1)
    int[] best = null;
    long bestD = Long.MAX_VALUE;
    for (int t = 0; t < 2; t++) {
      if (team >= 0 && t != team) {
        continue;
      }
      for (int i = 0; i < 11; i++) {
        int[] p = players[t][i];
        long d = dist2(p, x, y);
        if (p[52] != 2 && d < bestD) {
          bestD = d;
          best = p;
        }
      }
    }
    return best;
  }

  private static long dist2(int[] p, int x, int y) {
    long dx = p[0] - x, dy = p[1] - y;
    return dx * dx + dy * dy;
  }

  private static boolean near(int[] a, int[] b, int d) {
    return dist2(a, b[0], b[1]) < (long) d * d;
  }

  static boolean inOwnBox(int t, int x, int y) {
  // (x, y) inside the penalty area team t defends
    int gy = attackDirection(t) == 0 ? 0 : PITCH_L;
    return Math.abs(x - CENTRE_X) < BOX_X && Math.abs(y - gy) < BOX_Y;
  }

  private static int clampX(int x) {
    return MathUtil.clamp(x, 600, PITCH_W - 600);
  }

  public static int[] nearestPlayer() {
  // Player nearest to the ball, either team
    return nearestTo(-1, ball[0], ball[1]);
  }

  public static boolean hasBallOwner() {
    return ballOwner != null;
  }

  public static boolean isStoppage() {
  // Ball out of the pitch
    return ball[0] < 0 || ball[0] > PITCH_W || ball[1] < 0 || ball[1] > PITCH_L;
  }

  public static boolean isRestart() {
  // A restart is being taken (TrackManager.restartType set)
    return TrackManager.restartType != 0;
  }

  public static boolean isSetPieceActive() {
  // The match is in one of the set-piece states
    switch (TrackManager.gameMode) {
      case 5: case 6: case 8: case 9: case 10: case 11: case 12: case 14: case 17:
        return true;
      default:
        return false;
    }
  }

  public static int[] findPassTarget(int[] p) {
  // p's marked pass receiver (the players entry itself), or null
    return p == null || p[32] < 0 || p[32] >= 18 ? null : players[p[12]][p[32]];
  }

  public static int[] findThroughTarget(int[] p) {
  // p's marked through-ball receiver, or null
    return p == null || p[33] < 0 || p[33] >= 18 ? null : players[p[12]][p[33]];
  }

  public static int[] markerOf(int[] p) {
  // The player p's aim marker is on: the pass receiver, else the through-ball receiver
    int[] r = findPassTarget(p);
    return r != null ? r : findThroughTarget(p);
  }

  public static int[] getKickTaker() {
  // Player for the HUD panel: the fouler while his card is pending, else the set-piece taker
    return TrackManager.offendingPlayer != null ? TrackManager.offendingPlayer : TrackManager.activePlayer;
  }

  public static int teamControl(int team) {
  // 2 = local human, 1 = remote human (link play), 0 = CPU
    if (team == TrackManager.getControlledTeam()) {
      return 2;
    }
    return Level.gameMode == 4 ? 1 : 0;
  }

  public static int attackDirection(int team) {
  // 1 = team attacks toward lower y, 0 = toward higher y; sides change every period
    return (team + TrackManager.periodIndex) & 1;
  }

  static int gravityUnit() {
  // 9.81 m/s^2 at about 305 units per metre, in 1/256 units per step^2
    int fr = GameCanvas.frameRate;
    return 766000 / (fr * fr);
  }

  public static int stepLength(int length, int strength) {
  // Ball travel per step (units) of a shot over `length` units at strength 0..4
    return Math.max(1, (4000 + strength * 1000 + length / 8) / GameCanvas.frameRate);
  }

  public static int passSpeed(int[] passer, int length, boolean lofted) {
  // Ball travel per step (units) of a pass over `length` units; a lofted ball is slower
    int v = (3000 + length / 4) / GameCanvas.frameRate;
    if (lofted) {
      v = v * 3 / 4;
    }
    return Math.max(1, v);
  }

  public static void prepareShot(int[] b, int[] target, int loft) {
  // Flight parameters of a shot: loft 0 driven, 1 rising, 2 chipped (higher arc)
    loft = Math.max(0, Math.min(2, loft));
    gravity = gravityUnit() << loft;
    drag = AIR_DRAG;
  }

  public static void preparePass(int[] b, int[] target, int loft) {
  // Flight parameters of a pass: loft 0 along the ground, 1 lofted, 2 high ball
    if (loft <= 0) {
      gravity = 0;
      drag = GROUND_DRAG;
    } else {
      gravity = gravityUnit() * Math.min(2, loft);
      drag = AIR_DRAG;
    }
  }

  public static int[] refreshEventPlayer() {
  // Commentary subject: the player who last had the ball
    eventPlayer = players[ball[10] & 1][ball[10] >> 1];
    return eventPlayer;
  }

  public static int linkStatus(int id) {
  // Link-play status (one link, id not needed): 0 none or connecting, 1 linked, 2 lost
    return Link.status;
  }

  public static void syncInput() {
  // Link play, each running frame: this phone's keys (bit 16: its pause) go to the other phone and
  // its keys come back, and both phones step the same two inputs. The pausing side ends the match
  // on the next frame, as the other does on seeing the bit. A lost link asks GameCanvas for its
  // status check (screen 10). The seed moves on so the next frame's chances differ.
    int me = TrackManager.getControlledTeam();
    int mine = (KeyState.keys | Controls.poll()) & 0xFFFF;
    boolean pause = TrackManager.tracks[me].pauseRequested;
    int other = Link.exchange(mine | (pause ? 0x10000 : 0));
    if (Link.status == 2) {
      TrackManager.tracks[0].resetRequested = true;
    }
    if (pause) {
      GameCanvas.pauseSent = true;
    }
    if ((other & 0x10000) != 0) {
      TrackManager.tracks[me ^ 1].pauseRequested = true;
    }
    keys[me] = mine;
    keys[me ^ 1] = other & 0xFFFF;
    TrackManager.randomSeed = MathUtil.random();
  }
}
