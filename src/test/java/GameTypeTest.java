import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The competitions, started from the main menu; each match is put at full time with its score. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTypeTest {

  @Test
  public void a_leagueTableTakesEachResultAndLeadsToTheNextFixture() throws Exception {
    Host.start();
    assertTrue(Host.waitScreen(4, 40000));
    Host.key(56);                                // League
    Host.key(53);
    Host.key(53);                                // Whole team: the table, then Next match
    assertEquals(Level.LEAGUE, Level.menu);
    int first = Level.fixture(0, Level.ROUNDS);
    play(2, 0);
    assertEquals(7, Level.menu);                 // won, more matchdays to come
    assertArrayEquals(new int[] {1, 2, 3}, Level.standings[0]);
    // Everyone has played once; the places go by points, then goal difference
    int[] byRank = new int[Level.CLUBS + 1];
    for (int c = 0; c < Level.CLUBS; c++) {
      assertEquals(1, Level.standings[c][0]);
      byRank[Level.rank(c)] = c + 1;
    }
    for (int r = 2; r <= Level.CLUBS; r++) {
      int[] a = Level.standings[byRank[r - 1] - 1], b = Level.standings[byRank[r] - 1];
      assertTrue(a[2] > b[2] || a[2] == b[2] && a[1] >= b[1]);
    }
    assertEquals(0, Level.standings[first][2]);

    start();                                     // Next match: the commentary's ranks and points
    int second = Level.fixture(1, Level.ROUNDS);
    assertEquals(Level.rank(0), Level.homeRank);
    assertEquals(Level.rank(second), Level.awayRank);
    assertEquals(3, Level.homePoints);
    assertEquals(Level.standings[second][2], Level.awayPoints);
    end(0, 1);
    assertEquals(6, Level.menu);                 // lost: back to the table
    assertArrayEquals(new int[] {2, 1, 3}, Level.standings[0]);
    Host.key(53);
    assertTrue(Host.waitScreen(4, 20000));
    assertEquals(Level.LEAGUE, Level.menu);
  }

  @Test
  public void b_cupWinnerGoesThroughAlsoByTheShootoutAndTheFinalEndsTheCup() throws Exception {
    Host.start();
    assertTrue(Host.waitScreen(4, 40000));
    Host.key(-7);                                // back to the main menu, on League
    Host.key(56);                                // Cup: drawn, then Next match
    Host.key(53);
    assertEquals(Level.CUP, Level.menu);
    int[] draw = Level.cup.clone();
    // Level after extra time, the shoot-out won 4-3: on to the next round
    start();
    TrackManager.periodIndex = 4;
    Engine.teamStats[0][15] = 4;
    Engine.teamStats[1][15] = 3;
    end(1, 1);
    assertEquals(7, Level.menu);
    assertEquals(4, Level.cupSize);
    for (int i = 1; i < 4; i++) {
      assertTrue(Level.cup[i] == draw[2 * i] || Level.cup[i] == draw[2 * i + 1]);
    }
    for (int size = 4; size >= 2; size >>= 1) {
      start();
      assertEquals(size, Level.roundType);
      assertEquals(size > 2 ? size >> 1 : -1, Level.nextStage);
      end(1, 0);
    }
    assertEquals(13, Level.menu);                // the final won: the cup is over
    assertEquals(1, Level.cupSize);
    assertEquals(0, Level.cup[0]);
  }

  // Next match from the open menu, then the match ends g0 - g1 (the user's side first).
  private static void play(int g0, int g1) throws Exception {
    start();
    end(g0, g1);
  }

  private static void start() throws Exception {
    Thread.sleep(300);
    Host.key(53);
    assertTrue(Host.waitScreen(6, 20000));
  }

  private static void end(int g0, int g1) throws Exception {
    Engine.teamStats[0][6] = (short) g0;
    Engine.teamStats[1][6] = (short) g1;
    TrackManager.gameMode = 15;                  // full time
    assertTrue(Host.waitScreen(7, 8000));
    Thread.sleep(200);
  }
}
