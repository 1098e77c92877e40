/*
 * Drives the match logic directly, one frame at a time, and checks its rules: a scripted whole
 * match, goals, balls out of play, fouls and cards, offside, tackles and free kicks. Each test
 * resets the match with Play.kickOff, then places players and the ball by writing Engine's arrays
 * directly. It then runs frames until TrackManager's mode leaves open play (2) or a stoppage ends,
 * and asserts the resulting mode, event and restart codes. All tests share the static match state,
 * so each one rebuilds the positions it relies on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** The match, driven frame by frame as GameCanvas screens 5 and 6 drive it, with the game loop held. */
public class MatchTest {
  /**
   * Off-screen target the same size as the emulated device; Display.render draws into it so
   * drawing code runs without a display.
   */
  private static Image screen;

  @BeforeClass
  public static void holdGameLoop() throws Exception {
    // With the game's own loop held, the frames run here are the only ones advancing the match, so
    // its state stays predictable between asserts.
    Play.hold();
    screen = Image.createImage(240, 432);
  }

  private static void frame(int keys) {
    // Keys are set before the update so that TrackManager reads them in this same frame.
    KeyState.keys = keys;
    TrackManager.update(false);
    Display.tick();
  }

  @Test
  public void wholeMatchPlaysBothHalvesToAResult() {
    Play.kickOff(5);
    int goals = 0, periodsEnded = 0, mode = 2, sub = 0;
    // 20000 frames caps a match that never finishes; the loop normally stops once track 0 is
    // finished.
    for (int f = 0; f < 20000 && !TrackManager.tracks[0].finished; f++) {
      frame(script(f));
      // Drawing every 64th frame exercises rendering through the match without drawing every
      // frame.
      if (f % 64 == 0) {
        Display.render(screen.getGraphics());
      }
      // Counting only on a change of mode or sub-state counts a goal once, however many frames it
      // lasts; mode 4 marks a period ending.
      if (TrackManager.gameMode != mode || TrackManager.matchState != sub) {
        mode = TrackManager.gameMode;
        sub = TrackManager.matchState;
        goals += mode == 1 && (sub == 8 || sub == 9) ? 1 : 0;
        periodsEnded += mode == 4 ? 1 : 0;
      }
      // The pitch spans x 0..24622 and y 0..32015; the ball may go up to 1000 beyond it and
      // players up to 600.
      assertTrue(Engine.ball[0] > -1000 && Engine.ball[0] < 25622 && Engine.ball[1] > -1000 && Engine.ball[1] < 33015);
      for (int t = 0; t < 2; t++) {
        for (int i = 0; i < 11; i++) {
          int[] p = Engine.players[t][i];
          assertTrue(p[0] >= -600 && p[0] <= 25222 && p[1] >= -600 && p[1] <= 32615);
        }
      }
    }
    assertTrue(TrackManager.tracks[0].finished && TrackManager.tracks[1].finished);
    assertEquals(15, TrackManager.gameMode);
    // Two ended periods means both halves were played and no extra time.
    assertEquals(2, periodsEnded);
    assertTrue(goals > 0);
    int own = Engine.teamStats[0][6], other = Engine.teamStats[1][6];
    // Index 6 of teamStats is each side's goal count, so the goals seen as transitions must match
    // the final score.
    assertEquals(goals, own + other);
    // Outcome codes: 2 if side 0 won, 1 if it lost, 3 for a draw.
    assertEquals(own > other ? 2 : own < other ? 1 : 3, TrackManager.outcome);
  }

  /** The user's side (0): run at the ball, tackle, switch; with it run at goal, pass, shoot near goal. */
  private static int script(int f) {
    int[] me = TrackManager.teams[0].activePlayer;
    // A null activePlayer means no one is under control, which the script treats like a set piece.
    if (TrackManager.gameMode != 2 || me == null) {
      return f % 12 < 6 ? Engine.K_FIRE : 0;   // set pieces: hold fire half a second, release
    }
    int k;
    if (Engine.ballOwner == me) {
      // K_RIGHT moves toward larger y and K_DOWN toward larger x. The carrier heads for the goal
      // line and drifts back into x 11000..13600, around the goal's centre at 12311.
      int goalY = Engine.attackDirection(0) == 0 ? 32015 : 0;
      k = goalY > 0 ? Engine.K_RIGHT : Engine.K_LEFT;
      k |= me[0] < 11000 ? Engine.K_DOWN : me[0] > 13600 ? Engine.K_UP : 0;
      // Within 9000 of the goal line, K_3 is held 10 frames of every 14. Further out, fire is
      // pressed once every 37 frames.
      if (Math.abs(goalY - me[1]) < 9000) {
        k |= f % 14 < 10 ? Engine.K_3 : 0;
      } else if (f % 37 == 0) {
        k |= Engine.K_FIRE;
      }
    } else {
      int dx = Engine.ball[0] - me[0], dy = Engine.ball[1] - me[1];
      // A 200 dead zone keeps the player from flickering around the ball: dy = 150 presses neither
      // left nor right.
      k = (dy > 200 ? Engine.K_RIGHT : dy < -200 ? Engine.K_LEFT : 0) | (dx > 200 ? Engine.K_DOWN : dx < -200 ? Engine.K_UP : 0);
      // A tackle is tried only when someone else holds the ball within a Manhattan distance of
      // 600, and only on every 6th frame.
      if (Engine.ballOwner != null && Math.abs(dx) + Math.abs(dy) < 600 && f % 6 == 0) {
        k |= Engine.K_FIRE;
      }
      if (f % 60 == 0) {
        k |= Engine.K_1;
      }
    }
    return k;
  }

  private static void runUntilStateChanges() {
    // Stops as soon as open play (mode 2) ends, or after 100 frames.
    for (int f = 0; f < 100 && TrackManager.gameMode == 2; f++) {
      frame(0);
    }
  }

  /** A direction may hold fewer frames than the first; the nearest direction with the frame is drawn. */
  @Test(timeout = 60000)
  public void playerFacingADirectionWithFewerFramesIsStillDrawn() {
    Play.kickOff(5);
    int[] p = TrackManager.teams[0].activePlayer;
    // Direction 4 is cut to its first frame only, while p[62] is set to a whole frame's ticks.
    // Rendering then has to cope with a direction holding fewer frames than the animation expects.
    short[][] dirs = Display.animFrameImages[p[63]];
    short[] kept = dirs[4];
    p[22] = 128;
    p[62] = Display.getTicksPerFrame(p[63]);
    dirs[4] = new short[] {kept[0]};
    try {
      Display.render(screen.getGraphics());
    } finally {
      // The frame table is static and shared, so it is restored even if rendering throws.
      dirs[4] = kept;
    }
  }

  @Test
  public void goalOnlyBetweenThePostsAndUnderTheBar() {
    // Period 0: side 1 attacks the goal at y = 0; its keeper is sent away
    Play.kickOff(7);
    // Side 0's keeper is moved to x 1000, far from the goal centre at 12311, so the shot is not
    // stopped.
    Engine.players[0][0][0] = 1000;
    Play.kickFrom(Engine.players[1][9], 12311, 3000, 12311, -600, 300);
    runUntilStateChanges();
    assertEquals(1, TrackManager.gameMode);
    // Sub-state 9 is the goal as seen by the side that conceded, here the user's side 0.
    assertEquals(9, TrackManager.matchState);
    assertEquals(1, Engine.teamStats[1][6]);

    Play.kickOff(7);
    Engine.players[0][0][0] = 1000;
    // Aimed 600 beyond POST_R, the shot misses the goal.
    Play.kickFrom(Engine.players[1][9], 12311, 3000, Engine.POST_R + 600, -600, 300);
    runUntilStateChanges();
    assertEquals(3, TrackManager.gameMode);
    assertEquals(9, TrackManager.eventType);    // goal kick: the attackers touched it last
    assertEquals(0, TrackManager.restartType);
    assertEquals(0, Engine.teamStats[1][6]);

    Play.kickOff(7);
    Engine.players[0][0][0] = 1000;
    // With the last argument raised from 300 to 1200, the shot goes over the bar.
    Play.kickFrom(Engine.players[1][9], 12311, 3000, 12311, -600, 1200);
    runUntilStateChanges();
    assertEquals(3, TrackManager.gameMode);
    assertEquals(0, Engine.teamStats[1][6]);
  }

  @Test
  public void ballOutRestartsWithTheOtherSide() {
    Play.kickOff(9);
    // Side 0 puts it over the touchline: throw-in to side 1 on the line
    Play.kickFrom(Engine.players[0][5], 2000, 9000, -800, 9000, 0);
    runUntilStateChanges();
    assertEquals(3, TrackManager.gameMode);
    assertEquals(17, TrackManager.eventType);
    afterStoppage();
    assertEquals(5, TrackManager.gameMode);
    // Index 12 of a player array is its side, and index 0 its x, so the thrower is from side 1 and
    // stands on the line.
    assertEquals(1, Engine.ballOwner[12]);
    assertEquals(0, Engine.ballOwner[0]);
    // The computer throws it in and play goes on
    for (int f = 0; f < 100 && TrackManager.gameMode == 5; f++) {
      frame(0);
    }
    assertEquals(2, TrackManager.gameMode);
    // Side 0 defends y = 0: its own last touch over its goal line is a corner to side 1
    Engine.players[0][0][0] = 1000;
    // Aimed at y -800 from x 3000, outside the posts, the ball leaves over side 0's own goal line.
    Play.kickFrom(Engine.players[0][3], 3000, 3000, 3000, -800, 0);
    runUntilStateChanges();
    assertEquals(9, TrackManager.eventType);
    assertEquals(6, TrackManager.restartType);
    afterStoppage();
    assertEquals(6, TrackManager.gameMode);
    assertEquals(1, Engine.ballOwner[12]);
    // The corner is taken from near the corner at (0, 0).
    assertTrue(Engine.ball[0] < 1000 && Engine.ball[1] < 1000);
  }

  private static void afterStoppage() {
    // Runs through the stoppage modes 3 and 1 until the restart mode is reached, for at most 100
    // frames.
    for (int f = 0; f < 100 && (TrackManager.gameMode == 3 || TrackManager.gameMode == 1); f++) {
      frame(0);
    }
  }

  @Test
  public void foulInTheAreaGivesAPenaltyOutsideAFreeKick() {
    Play.kickOff(13);
    // Side 0 defends y = 0 in the first half
    int[] victim = Engine.players[1][10];
    victim[0] = 12000;
    // y 3000 lies inside side 0's area, so the foul gives a penalty: mode 8, with the ball placed
    // at y 3355.
    victim[1] = 3000;
    TrackManager.foul(Engine.players[0][3], victim, false);
    assertEquals(5, TrackManager.eventType);
    afterStoppage();
    assertEquals(8, TrackManager.gameMode);
    assertEquals(12, TrackManager.matchState);
    assertTrue(Engine.ballOwner == victim);
    assertEquals(3355, Engine.ball[1]);

    Play.kickOff(13);
    victim[0] = 12000;
    // At y 9000 the foul is outside the area, giving a free kick (mode 9) to side 1.
    victim[1] = 9000;
    TrackManager.foul(Engine.players[0][3], victim, false);
    afterStoppage();
    assertEquals(9, TrackManager.gameMode);
    assertEquals(1, Engine.ballOwner[12]);
  }

  @Test
  public void secondYellowSendsThePlayerOff() {
    Play.kickOff(15);
    int[] offender = Engine.players[0][4];
    TrackManager.foul(offender, Engine.players[1][8], true);
    afterStoppage();
    // Index 52 counts the player's cautions: 1 after the first booking, 2 after the second.
    assertEquals(1, offender[52]);
    TrackManager.foul(offender, Engine.players[1][8], true);
    for (int f = 0; f < 100 && TrackManager.gameMode == 3; f++) {
      frame(0);
    }
    assertEquals(1, TrackManager.gameMode);
    assertEquals(5, TrackManager.matchState);   // the referee shows the card
    assertEquals(2, offender[52]);
    // Index 28 holds 75 while the sent-off player leaves. It drops to 0 within 600 frames, by
    // which time he is off the pitch at x < 0 or x > 24622.
    assertEquals(75, offender[28]);
    for (int f = 0; f < 600 && offender[28] == 75; f++) {
      frame(0);
    }
    assertEquals(0, offender[28]);
    assertTrue(offender[0] < 0 || offender[0] > 24622);
  }

  @Test
  public void passToARunnerBeyondTheLastDefenderIsOffside() {
    Play.kickOff(17);
    // Side 1 attacks y = 0: side 0's outfield players stand at y 9000, far across
    for (int i = 1; i < 11; i++) {
      // The runner at y 7000 is nearer the goal at y 0 than any defender at y 9000.
      Engine.players[0][i][0] = 1000 + i * 100;
      Engine.players[0][i][1] = 9000;
    }
    int[] passer = Engine.players[1][6];
    int[] runner = Engine.players[1][10];
    runner[0] = 12000;
    runner[1] = 7000;
    Engine.placeBall(12000, 14000);
    passer[0] = 12000;
    passer[1] = 14100;
    Engine.giveBall(passer);
    // The offside lines are recomputed after the players are moved, so the pass is judged against
    // the new positions.
    TrackManager.updateOffsideLines();
    Engine.pass(passer, runner, false);
    runUntilStateChanges();
    assertEquals(3, TrackManager.gameMode);
    assertEquals(6, TrackManager.eventType);
    afterStoppage();
    assertEquals(9, TrackManager.gameMode);
    // The offside free kick goes to side 0.
    assertEquals(0, Engine.ballOwner[12]);
  }

  @Test
  public void tackleWinsTheBallOnlyFromClose() {
    Play.kickOff(11);
    int[] owner = Engine.players[1][6];
    int[] me = Engine.players[0][6];
    TrackManager.teams[0].activePlayer = me;
    for (int i = 0; i < 8; i++) {
      Engine.placeBall(12000, 20000);
      owner[0] = 12000;
      owner[1] = 20000;
      // ACT is cleared on every try so that each tackle starts from the same action state.
      owner[Engine.ACT] = 0;
      Engine.giveBall(owner);
      me[0] = 12000;
      me[1] = 21500;
      me[Engine.ACT] = 0;
      Engine.tackle(me);
      // From 1500 away, the tackle never takes the ball in any of the 8 tries.
      assertTrue(Engine.ballOwner == owner);
    }
    boolean won = false;
    for (int i = 0; i < 8 && !won; i++) {
      Engine.placeBall(12000, 20000);
      owner[Engine.ACT] = 0;
      Engine.giveBall(owner);
      me[0] = owner[0];
      me[1] = owner[1] + 300;
      Engine.tackle(me);
      won = Engine.ballOwner == null;
    }
    assertTrue(won);
    // After a won tackle, the ball's index 10 is twice the tackler's index 9.
    assertEquals(me[9] << 1, Engine.ball[10]);
    assertNull(Engine.ballOwner);
  }

  @Test
  public void opponentsKeepTheirDistanceUntilTheFreeKickIsTaken() {
    Play.kickOff(19);
    // A free kick to the computer's side (1) near side 0's area, where side 0's defence stands
    freeKickAt(1, 9000, 6500);
    Play.whileIn(9, 200);
    assertEquals(2, TrackManager.gameMode);
    // Once the kick is taken, side 0's nearest player must still be more than 2700 travel units
    // from the ball.
    int[] o = Engine.nearestTo(0, Engine.ball[0], Engine.ball[1]);
    assertTrue(MathUtil.travelLength(MathUtil.distance(o, Engine.ball)) > 2700);
  }

  @Test
  public void aimedFreeKickToARunnerBeyondTheDefenceIsOffside() {
    Play.kickOff(21);
    // The user's side (0) attacks y = 32015: his free kick at y 17000, side 1 at y 21000, the
    // runner at 26000, the other team-mates out of range behind
    freeKickAt(0, 12000, 17000);
    // The taker is whoever the free kick gave control to, so the runner is player 9 or 10,
    // whichever is not taking it.
    int[] taker = TrackManager.activePlayer;
    int[] runner = taker == Engine.players[0][10] ? Engine.players[0][9] : Engine.players[0][10];
    // Players are placed again every frame, because the game moves them while the kick is being
    // charged.
    for (int f = 0; f < 8 && TrackManager.gameMode == 9; f++) {
      for (int i = 1; i < 11; i++) {
        int[] p = Engine.players[0][i];
        if (p != taker) {
          p[0] = p == runner ? 12000 : 1000 + i * 2000;
          p[1] = p == runner ? 26000 : 1000;
        }
        Engine.players[1][i][0] = 1000 + i * 2000;
        Engine.players[1][i][1] = 21000;
      }
      Play.frame(f < 7 ? Engine.K_FIRE : 0);    // hold fire to fill the bar, release to kick
    }
    assertTrue(Engine.receiver == runner);
    // Stops when someone gets the ball or play stops, within 100 frames.
    for (int f = 0; f < 100 && TrackManager.gameMode == 2 && Engine.ballOwner == null; f++) {
      frame(0);
    }
    assertEquals(3, TrackManager.gameMode);
    assertEquals(6, TrackManager.eventType);
  }

  /** A foul on side t's player 6 at (x, y), outside the area: a free kick to side t. */
  private static void freeKickAt(int t, int x, int y) {
    int[] victim = Engine.players[t][6];
    victim[0] = x;
    victim[1] = y;
    // Player 3 of the other side commits the foul; it must be outside the area, because mode 9 is
    // asserted.
    TrackManager.foul(Engine.players[t ^ 1][3], victim, false);
    afterStoppage();
    assertEquals(9, TrackManager.gameMode);
  }
}
