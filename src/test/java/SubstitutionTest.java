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
  /** Menu keys (each pressed and released), as screen 7 passes them to Level. */
  private static void keys(int... bits) {
    GameCanvas.screen = 7;
    for (int b : bits) {
      Level.update(b, false);
      Level.update(0, false);
    }
  }

  /** The pause menu's substitution takes effect at the next stoppage; its replay leaves by a tap on "Exit". */
  @Test
  public void pauseMenuSubstitutesAndReplays() {
    Play.kickOff(9);
    int[] on = Engine.players[0][12];
    Level.openMenu(Level.PAUSE);
    keys(8, 8, 16, 2, 8, 2, 8, 16);              // Substitution; off: next (1); on: next (12); OK
    assertEquals(6, GameCanvas.screen);
    Play.kickFrom(Engine.players[1][5], 2000, 9000, -800, 9000, 0);
    for (int f = 0; f < 400 && Engine.players[0][1] != on; f++) {
      Play.frame(0);
    }
    assertSame(on, Engine.players[0][1]);
    int mode = TrackManager.gameMode;
    Level.openMenu(Level.PAUSE);
    keys(4, 16);                                 // up wraps to Replay
    assertEquals(13, TrackManager.gameMode);
    Play.frame(0);
    Level.setPointer(10, 420);                   // a tap on the "Exit" label
    Level.setPointer(-1, -1);
    KeyState.keys = 0;
    Level.update(0, false);
    TrackManager.update(false);
    assertEquals(mode, TrackManager.gameMode);
  }
}
