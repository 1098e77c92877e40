// Ball flight from a start point to a target in a given number of steps, under gravity and drag.
// Model, per step: position += velocity; velocity *= (65536 - drag) / 65536; vz -= gravity.
// Units: world units; gravity in 1/256 world units per step^2; drag in 1/65536 of the speed lost
// per step. The engine can fly the live ball with the same model from the launch velocity.
// Holds one flight at a time (static state): init, then step.
final class Trajectory {

  private static int x0, y0, z0;        // start, world units
  private static int x1, y1, z1;        // target
  private static int vx0, vy0, vz0;     // launch velocity, 1/256 units per step
  private static int steps;             // steps to reach the target
  private static int g, keep;           // gravity (1/256 units/step^2), speed kept per step (16.16)
  private static int n;                 // current step of the running state below
  private static int px, py, pz, vx, vy, vz;  // running state, 1/256 units

  public static void init(int[] out, int off, int steps, int x0, int y0, int z0, int x1, int y1, int z1,
      int gravity, int drag) {
  // Solves the launch velocity that reaches (x1, y1, z1) after `steps` steps.
  // Writes the start into out[off..off+2] and the launch velocity (units/step) into out[off+3..off+5].
    if (steps < 1) {
      steps = 1;
    }
    if (drag < 0) {
      drag = 0;
    } else if (drag > 65535) {
      drag = 65535;
    }
    Trajectory.steps = steps;
    Trajectory.x0 = x0; Trajectory.y0 = y0; Trajectory.z0 = z0;
    Trajectory.x1 = x1; Trajectory.y1 = y1; Trajectory.z1 = z1;
    g = gravity;
    keep = 65536 - drag;
    // s = sum of keep^i (i < steps), t = sum over i < steps of the partial sums S(i); both 16.16.
    // Distance after N steps is v0 * S(N), and gravity takes g * T(N) off the height.
    long s = 0, t = 0, k = 65536;
    for (int i = 0; i < steps; i++) {
      t += s;
      s += k;
      k = k * keep >> 16;
    }
    vx0 = (int) (((long) (x1 - x0) << 24) / s);
    vy0 = (int) (((long) (y1 - y0) << 24) / s);
    vz0 = (int) ((((long) (z1 - z0) << 24) + gravity * t) / s);
    rewind();
    out[off] = x0;
    out[off + 1] = y0;
    out[off + 2] = z0;
    out[off + 3] = vx0 >> 8;
    out[off + 4] = vy0 >> 8;
    out[off + 5] = vz0 >> 8;
  }

  public static void step(int[] out, int off, int n) {
  // Position after n steps into out[off..off+2], velocity (units/step) into out[off+3..off+5].
  // Step `steps` lands exactly on the target; the ball never goes below the ground (z 0).
    if (n < Trajectory.n) {
      rewind();
    }
    while (Trajectory.n < n) {
      px += vx;
      py += vy;
      pz += vz;
      vx = (int) ((long) vx * keep >> 16);
      vy = (int) ((long) vy * keep >> 16);
      vz = (int) ((long) vz * keep >> 16) - g;
      if (pz < 0) {
        pz = 0;
        if (vz < 0) {
          vz = 0;
        }
      }
      Trajectory.n++;
    }
    if (n == steps) {
      out[off] = x1;
      out[off + 1] = y1;
      out[off + 2] = z1;
    } else {
      out[off] = px >> 8;
      out[off + 1] = py >> 8;
      out[off + 2] = pz >> 8;
    }
    out[off + 3] = vx >> 8;
    out[off + 4] = vy >> 8;
    out[off + 5] = vz >> 8;
  }

  private static void rewind() {
  // Back to step 0
    n = 0;
    px = x0 << 8;
    py = y0 << 8;
    pz = z0 << 8;
    vx = vx0;
    vy = vy0;
    vz = vz0;
  }
}
