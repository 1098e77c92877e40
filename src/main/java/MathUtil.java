final class MathUtil {

  // sin of angle i (256 = full circle) in 16.16, filled by GameCanvas from /sintab.bin
  public static int[] sinTable;
  // Arctangent by octant, filled by GameCanvas from /atan.bin: row r (0..7) holds at entry k the
  // angle whose tangent is k/64 in octant r, and entry 512 + r the angle for a tangent of exactly 1.
  // r = (x < 0 ? 2 : 0) | (y < 0 ? 4 : 0) | (|y| > |x| ? 1 : 0).
  public static byte[] atanTable;
  public static int[][] vectors;
  public static int[] values;
  public static long seed;

  // Linear congruential generator over the 64-bit seed.
  public static int random() {
    seed = seed * 1103515245L + 12345L;
    return (int) (seed >>> 16);
  }

  public static int abs(int v) {
    return v < 0 ? -v : v;
  }

  public static int min(int a, int b) {
    return a < b ? a : b;
  }

  public static int max(int a, int b) {
    return a > b ? a : b;
  }

  public static int clamp(int v, int lo, int hi) {
    return v < lo ? lo : (v > hi ? hi : v);
  }

  // Angles run 0..255 over the full circle; results are 16.16 fixed point.
  public static int sin(int angle) {
    return sinTable[angle & 255];
  }

  public static int cos(int angle) {
    return sinTable[(angle + 64) & 255];
  }

  // Integer square root; the argument is read as unsigned, so a sum of squares that overflowed
  // into the sign bit still gives the right root.
  public static int sqrt(int v) {
    return root(v & 0xFFFFFFFFL);
  }

  private static int root(long v) {
    long r = 0;
    long bit = 1L << 62;
    while (bit > v) {
      bit >>= 2;
    }
    while (bit != 0) {
      if (v >= r + bit) {
        v -= r + bit;
        r = (r >> 1) + bit;
      } else {
        r >>= 1;
      }
      bit >>= 2;
    }
    return (int) r;
  }

  // Angle a (0..255) of the vector (x, y), so that (cos a, sin a) points along it. (0, 0) gives 0.
  public static int atan2(int x, int y) {
    if (x == 0 && y == 0) {
      return 0;
    }
    long ax = x < 0 ? -(long) x : x;
    long ay = y < 0 ? -(long) y : y;
    int row = (x < 0 ? 2 : 0) | (y < 0 ? 4 : 0);
    long k;
    if (ay > ax) {
      row |= 1;
      k = (ax << 6) / ay;
    } else {
      k = (ay << 6) / ax;
    }
    return (k < 64 ? atanTable[(row << 6) + (int) k] : atanTable[512 + row]) & 255;
  }

  // Angle from point a to point b, both {x, y, ...}.
  public static int angleTo(int[] a, int[] b) {
    return atan2(b[0] - a[0], b[1] - a[1]);
  }

  // Ground distance (x, y) between two points, in 1/256 units (24.8 fixed point).
  public static int distance(int[] a, int[] b) {
    return distanceTo(a, b[0], b[1]);
  }

  public static int distanceTo(int[] a, int x, int y) {
    long dx = (long) x - a[0];
    long dy = (long) y - a[1];
    long sq = dx * dx + dy * dy;
    return sq < (1L << 46) ? root(sq << 16) : root(sq) << 8;
  }

  // A 24.8 distance as a length in whole world units, rounded.
  public static int travelLength(int dist) {
    return (dist + 128) >> 8;
  }

  // Ground length in whole world units between two points.
  public static int travelLengthBetween(int[] a, int[] b) {
    return travelLength(distance(a, b));
  }

  public static boolean inRect(int px, int py, int x, int y, int w, int h) {
    return px >= x && py >= y && px < x + w && py < y + h;
  }
}
