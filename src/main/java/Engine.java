// Match data: ball, players and team stats, plus the player and kick helpers Display reads.
//
// Player int[80] (players[team][slot], slot 0 = goalkeeper, 11..17 = substitutes):
//   0,1,2 x,y,z   6 flags (0x100 mirrored, 0x80000 status icon)   9 slot   10 shirt number
//   12 team   22 facing 0..255 (64 = toward higher y)   23 speed   28 action (75 = walking off)
//   32,33 slot of the pass / through-ball receiver (-1 = none)   50 formation line (position group)
//   52 0 on the pitch, 1 booked, 2 off the pitch   53 appearance bits 0..6
//   62 animation tick   63 animation id   79 stamina 0..25600
// Ball int[11]: 0,1,2 x,y,z   3,4,5 velocity (units/step)   6 flags (4, 8, 0x10 kicked/in flight;
//   0x20 owner dribbling; 0x2000 hidden)   7,8 spare   9 sprite frame (written by Display)
//   10 last owner, slot << 1 | team (always a valid player)
// Pitch: x 0..24622, y 0..32015, goals at y = 0 and y = 32015.
final class Engine {

  public static int[] ball;
  public static int[][][] players;
  // [team][16]: 4 formation index, 6 goals, 15 shoot-out goals
  public static short[][] teamStats;
  // Player holding the ball, or null
  public static int[] ballOwner;
  // Player coming on or walking off (drawn while [28] != 0), or null
  public static int[] substitute;
  // Player of the last commentary event, or null
  public static int[] lastEvent;
  // Flight parameters of the current kick (see Trajectory for the units)
  public static int gravity, drag;

  static final int PITCH_W = 24622, PITCH_L = 32015, HALF_Y = 16007, CENTRE_X = 12311;
  static final int AIR_DRAG = 328, GROUND_DRAG = 2621;  // 0.5 % and 4 % of the speed per step

  public static void init() {
  // Allocates the match data and sets up a default match
    ball = new int[11];
    players = new int[2][18][80];
    teamStats = new short[2][16];
    reset();
  }

  static void reset() {
  // New match: clears stats (keeps the formation [4]), fills both squads, lines up, ball on the spot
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
    }
    ball[10] = 0;
    substitute = null;
    lastEvent = null;
    gravity = gravityUnit();
    drag = AIR_DRAG;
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
      p[2] = 0;
      p[22] = dir == 1 ? 192 : 64;
      p[23] = 0;
      p[62] = 0;
      p[63] = 0;
    }
  }

  static void placeBall(int x, int y) {
  // Dead ball at (x, y), no owner
    ball[0] = x;
    ball[1] = y;
    for (int k = 2; k <= 6; k++) {
      ball[k] = 0;
    }
    ballOwner = null;
  }

  static void giveBall(int[] p) {
  // Ball at p's feet, p owns it
    ballOwner = p;
    ball[10] = p[9] << 1 | p[12];
    ball[0] = p[0];
    ball[1] = p[1];
    for (int k = 2; k <= 5; k++) {
      ball[k] = 0;
    }
    ball[6] &= ~0x1c;
  }

  static int[] nearestTo(int team, int x, int y) {
  // Player on the pitch nearest to (x, y), from team 0/1 or both (-1)
    int[] best = null;
    long bestD = Long.MAX_VALUE;
    for (int t = 0; t < 2; t++) {
      if (team >= 0 && t != team) {
        continue;
      }
      for (int i = 0; i < 18; i++) {
        int[] p = players[t][i];
        if (p[52] == 2) {
          continue;
        }
        long dx = p[0] - x, dy = p[1] - y;
        long d = dx * dx + dy * dy;
        if (d < bestD) {
          bestD = d;
          best = p;
        }
      }
    }
    return best;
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
  // The player p's aim marker is on: the pass receiver, else the through-ball receiver (guess)
    int[] r = findPassTarget(p);
    return r != null ? r : findThroughTarget(p);
  }

  public static int[] getKickTaker() {
  // Player taking the current set piece
    return TrackManager.setPieceTaker != null ? TrackManager.setPieceTaker : TrackManager.activePlayer;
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

  public static void prepareShot(int[] b, int[] target, int power) {
  // Flight parameters of a shot: power 0 driven, 1 rising, 2 chipped (higher arc)
    power = Math.max(0, Math.min(2, power));
    gravity = gravityUnit() << power;
    drag = AIR_DRAG;
  }

  public static void preparePass(int[] b, int[] target, int power) {
  // Flight parameters of a pass: power 0 along the ground, 1 lofted, 2 high ball
    if (power <= 0) {
      gravity = 0;
      drag = GROUND_DRAG;
    } else {
      gravity = gravityUnit() * Math.min(2, power);
      drag = AIR_DRAG;
    }
  }

  public static int[] createEvent() {
  // Commentary subject: the player who last had the ball
    lastEvent = players[ball[10] & 1][ball[10] >> 1];
    return lastEvent;
  }

  public static int getStatus(int id) {
  // Link-play status of a session; 0 = no link
    return 0;
  }

  public static void syncInput() {
  // Link play: exchanges this frame's input with the other device (none yet)
  }
}
