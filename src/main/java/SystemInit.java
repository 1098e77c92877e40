// Start-up tables for the match: slot geometry of each formation and squad numbers.
final class SystemInit {

  // [formation][slot 0..17]: shirt number; slots 11..17 are the substitutes.
  public static int[][] squadNumbers;

  // [formation][slot 0..10][0 = across, 1 = depth], per mille of a half pitch;
  // across 0 = left wing, depth 0 = own goal line.
  private static int[][][] slots;

  // Depth of each position group (GK, DEF, MID, FWD), per mille
  private static final int[] GROUP_DEPTH = {40, 250, 550, 850};

  public static void initTables() {
  // Builds the slot geometry of every formation from its role codes
    int n = Formations.layouts.length;
    slots = new int[n][11][2];
    for (int f = 0; f < n; f++) {
      for (int i = 0; i < 11; i++) {
        int code = Formations.layouts[f][i];
        slots[f][i][0] = code <= 0 ? 500 : 100 + 200 * ((code - 1) % 5);
        slots[f][i][1] = GROUP_DEPTH[Formations.positionGroup(code)];
      }
    }
  }

  public static void initData() {
  // Shirt numbers per formation (starters as in Formations.layouts, then 12..18)
    int[][] starters = {
      {1, 3, 5, 4, 2, 11, 8, 6, 7, 10, 9},
      {1, 3, 5, 4, 2, 8, 6, 10, 11, 9, 7},
      {1, 6, 5, 4, 3, 8, 10, 7, 2, 11, 9},
      {1, 3, 5, 4, 2, 11, 8, 6, 10, 7, 9},
    };
    squadNumbers = new int[starters.length][18];
    for (int f = 0; f < starters.length; f++) {
      for (int i = 0; i < 18; i++) {
        squadNumbers[f][i] = i < 11 ? starters[f][i] : i + 1;
      }
    }
  }

  public static int[][] computeFormation(int f, int dir, int w, int h, int x, int y) {
  // The 11 slot positions {x, y} of formation f inside the rectangle (x, y, w, h).
  // dir is an attack direction as in Engine.attackDirection: 1 = toward lower y (goalkeeper
  // at the bottom edge, left wing at low x), 0 = toward higher y (mirrored both ways).
    if (f < 0 || f >= slots.length) {
      f = 0;
    }
    int[][] out = new int[11][2];
    for (int i = 0; i < 11; i++) {
      int across = slots[f][i][0] * w / 1000;
      int depth = slots[f][i][1] * h / 1000;
      if (dir == 1) {
        out[i][0] = x + across;
        out[i][1] = y + h - depth;
      } else {
        out[i][0] = x + w - across;
        out[i][1] = y + depth;
      }
    }
    return out;
  }
}
