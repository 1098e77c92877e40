import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shoot-out-only match (type 3): the user's side 0 kicks first; each kick is put in or wide as it flies. */
public class ShootoutTest {

  @BeforeClass
  public static void hold() throws Exception {
    Play.hold();
  }

  /** From its first kick, plays kicks with the results given in turn until full time; returns the kicks taken. */
  private static int shootout(boolean[] in) {
    int n = 0;
    for (int f = 0; f < 5000 && TrackManager.gameMode != 15; f++) {
      if (TrackManager.gameMode == 2 && TrackManager.matchState == 0) {
        // The kick is on its way: over the goal line, between the posts or wide
        int t = TrackManager.shotCount & 1;
        assertEquals(n, TrackManager.shotCount);
        Engine.placeBall(Engine.CENTRE_X + (in[n++] ? 0 : 3000), Engine.attackDirection(t) == 0 ? Engine.PITCH_L + 100 : -100);
      }
      Play.frame(f % 12 < 7 ? Engine.K_FIRE : 0);
      if (TrackManager.gameMode == 2 && TrackManager.matchState == 1) {
        // The slot of the kick just taken shows its result
        int k = TrackManager.shotCount - 1;
        assertEquals(in[k], TrackManager.shotResults[k & 1][k % 10 >> 1]);
      }
    }
    assertEquals(15, TrackManager.gameMode);
    assertEquals(n, TrackManager.shotCount);
    return n;
  }

  /** Five each level 5-5: sudden death, which side 0 wins when side 1 misses; the winner is the user's side. */
  @Test
  public void levelAfterFiveEachGoesToSuddenDeathAndEndsWithAWinner() {
    boolean y = true, x = false;
    Play.load(3, 3);
    assertEquals(12, shootout(new boolean[] {y, y, y, y, y, y, y, y, y, y, y, x}));
    assertEquals(6, Engine.teamStats[0][15]);
    assertEquals(5, Engine.teamStats[1][15]);
    for (int f = 0; f < 60 && !TrackManager.tracks[0].finished; f++) {
      Play.frame(0);
    }
    assertEquals(2, TrackManager.outcome);
    assertEquals("You win!", Level.messageText.toString());
  }

  /** It ends as soon as a side cannot catch up: 0-3 with two kicks left. */
  @Test
  public void endsWhenASideCannotCatchUp() {
    boolean y = true, x = false;
    Play.load(3, 3);
    assertEquals(6, shootout(new boolean[] {x, y, x, y, x, y}));
  }

  /** A cup tie level after extra time: the shoot-out, won 3-0 by the user's side, decides the message at its end. */
  @Test
  public void cupTieWonOnPenaltiesEndsWithYouWin() {
    boolean y = true, x = false;
    int mode = Level.gameMode;
    Level.gameMode = 5;
    Play.kickOff(5);
    TrackManager.periodIndex = 3;                // the end of extra time, 0-0
    TrackManager.minute = 99;
    for (int f = 0; f < 500 && TrackManager.periodIndex != 4; f++) {
      Play.frame(0);
    }
    shootout(new boolean[] {y, x, y, x, y, x});
    Level.gameMode = mode;
    Play.frame(0);
    assertEquals(0, Engine.teamStats[0][6]);
    assertEquals("You win!", Level.messageText.toString());
  }
}
