import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Substitutions of the user's side 0. */
public class SubstitutionTest {

  @BeforeClass
  public static void hold() throws Exception {
    Play.hold();
  }

  /** Asked for in play, it happens at the next stoppage: the player walks off, the substitute takes his slot and number. */
  @Test
  public void substituteTakesThePlayersSlotAtTheNextStoppage() {
    Play.kickOff(9);
    int[] off = Engine.players[0][7], on = Engine.players[0][12];
    int number = SystemInit.squadNumbers[Engine.formation(0)][7];
    TrackManager.substitute(7, 12);
    Play.kickFrom(Engine.players[1][5], 2000, 9000, -800, 9000, 0);
    boolean walkedOff = false;
    for (int f = 0; f < 400 && !Engine.isSetPieceActive(); f++) {
      Play.frame(0);
      walkedOff |= TrackManager.gameMode == 18 && TrackManager.matchState == 48 && off[28] == 75;
    }
    assertTrue(walkedOff && Engine.isSetPieceActive());
    assertSame(on, Engine.players[0][7]);
    assertEquals(7, on[9]);
    assertEquals(0, on[52]);
    assertTrue(on[0] > 0);
    assertSame(off, Engine.players[0][12]);
    assertEquals(2, off[52]);
    assertEquals(on[10], SystemInit.squadNumbers[Engine.formation(0)][7]);
    // The next match starts with the squad's own numbers
    Play.load(9, 0);
    assertEquals(number, SystemInit.squadNumbers[Engine.formation(0)][7]);
  }
}
