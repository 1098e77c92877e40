import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives a match as GameCanvas screens 5 and 6 do, with the game loop held (as MatchTest does).
 * Each frame is drawn, as the game does: Display takes the replay's draw records and steps its
 * playback there.
 */
final class Play {
  private static Graphics g;

  /** Starts the game and holds its loop, so that only the test runs match frames. */
  static void hold() throws Exception {
    Host.start();
    assertTrue(Host.waitScreen(4, 60000));
    Thread.sleep(200);
    GameCanvas.setState(3);
    Thread.sleep(200);
    g = Image.createImage(240, 432).getGraphics();
  }

  /** Screen 5's match loading for match type `type`. */
  static void load(long seed, int type) {
    MathUtil.seed = seed;
    TrackManager.reset(type);
    for (int i = 0; i < 7; i++) {
      Display.initPhase(i);
    }
    for (int i = 0; i < 3; i++) {
      TrackManager.loadStep(i);
    }
    assertEquals(0, GameCanvas.loadFailed);
  }

  /** Loading, then frames (fire skips the intro and line-ups) until kick-off. */
  static void kickOff(long seed) {
    load(seed, 0);
    for (int f = 0; TrackManager.gameMode != 2; f++) {
      frame((f & 1) == 0 ? Engine.K_FIRE : 0);
    }
  }

  static void frame(int keys) {
    KeyState.keys = keys;
    TrackManager.update(false);
    Display.tick();
    Display.render(g);
  }

  /** Frames with no keys while the match stays in top state `mode` (at most n). */
  static void whileIn(int mode, int n) {
    for (int f = 0; f < n && TrackManager.gameMode == mode; f++) {
      frame(0);
    }
  }

  /** Kicks the ball from (x, y) to (tx, ty) at height tz, by player p. */
  static void kickFrom(int[] p, int x, int y, int tx, int ty, int tz) {
    Engine.placeBall(x, y);
    p[0] = x;
    p[1] = y;
    Engine.giveBall(p);
    Engine.prepareShot(Engine.ball, null, 0);
    Engine.kick(p, tx, ty, tz, 12, 0x14);
  }
}
