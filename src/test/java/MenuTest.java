/*
 * Drives the running game through Host by sending key codes and waiting for numbered screens, to
 * check the main menu, the pause menu, the exit confirmation and the text table. Each test starts
 * the game and waits for screen 4 before its keys. The answer helper fires a command of a given
 * type on the current screen, standing in for a soft-key choice on the exit question.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import javax.microedition.lcdui.Command;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.ui.CommandUI;

/**
 * Name order runs both a_ tests first, then b_, whose confirmed exit leaves the display off the
 * GameCanvas.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

  @Test
  public void a_keysStartAMatchThatPausesResumesAndIsLeft() throws Exception {
    Host.start();
    assertTrue(Host.waitScreen(4, 40000));
    Host.key(53);                                // Play match
    assertTrue(Host.waitScreen(5, 3000));
    assertTrue(Host.waitScreen(6, 20000));
    Host.key(-7);                                // the "Menu" soft key pauses
    assertTrue(Host.waitScreen(7, 3000));
    Host.key(53);                                // Resume
    assertTrue(Host.waitScreen(6, 3000));
    // After resuming, the match on track 0 is still running, not ended by the pause.
    assertFalse(TrackManager.tracks[0].finished);
    // The other soft key also opens screen 7 from a running match.
    Host.key(-6);
    assertTrue(Host.waitScreen(7, 3000));
    Host.key(56);                                // Quit match
    Host.key(53);
    assertTrue(Host.waitScreen(4, 20000));
  }

  @Test
  public void a_twoQuickPressesOfAKeyCountTwice() throws Exception {
    Host.start();
    assertTrue(Host.waitScreen(4, 40000));
    // The presses go straight to the display, 40 ms apart, so both must count even though they are
    // close together.
    for (int i = 0; i < 2; i++) {                // Down, Down, 40 ms apart
      Host.display().keyPressed(-2);
      Host.display().keyReleased(-2);
      Thread.sleep(40);
    }
    // The wait lets both presses be handled before the select key.
    Thread.sleep(300);
    Host.key(53);                                // the third entry
    // Two Downs from the first entry land on the third, which Level.menu reports as CUP.
    assertEquals(Level.CUP, Level.menu);
    Host.key(-7);                                // back on Cup, then up to the first entry
    Host.key(50);
    Host.key(50);
  }

  @Test
  public void b_exitQuitsOnlyWhenConfirmed() throws Exception {
    Host.start();
    assertTrue(Host.waitScreen(4, 40000));
    Host.key(50);                                // up wraps to Quit
    Host.key(53);
    assertTrue(Host.waitScreen(11, 3000));
    answer(Command.BACK);
    assertTrue(Host.waitScreen(4, 3000));
    Thread.sleep(500);
    // BACK leaves the menu result at 0, so nothing was chosen.
    assertEquals(0, Level.getMenuResult());
    Host.key(50);
    Host.key(53);
    assertTrue(Host.waitScreen(11, 3000));
    answer(Command.OK);
    Thread.sleep(500);
    // After OK, some bit of the mask 0x50 is set in the result.
    assertTrue((Level.getMenuResult() & 0x50) != 0);
    assertFalse(Host.display().getCurrent() instanceof GameCanvas);
  }

  @Test
  public void c_everyTextIdTheCodeAsksForIsInTheTableWithItsArgumentsFilled() {
    int[][] ranges = {{29, 29}, {34, 34}, {37, 37}, {459, 462}, {465, 486}, {515, 518}, {520, 529},
        {533, 562}, {565, 643}, {648, 669}, {671, 704}, {707, 711}, {732, 736}};
    // Six arguments are filled, so any '%' left in a text means a placeholder went unfilled.
    for (int i = 0; i < 6; i++) {
      Level.messageArgs[0][i] = new TextBuffer("A" + i);
    }
    for (int[] r : ranges) {
      for (int id = r[0]; id <= r[1]; id++) {
        String s = Level.loadText(null, id, 0).toString();
        assertTrue("text " + id, s.length() > 0 && s.indexOf('%') < 0);
      }
    }
    String s = Level.loadText(null, 539, 0).toString();
    // Text 539 must use both the first and the sixth argument.
    assertTrue(s, s.indexOf("A0") >= 0 && s.indexOf("A5") >= 0);
  }

  // Answers the exit question with its command of the given type.
  private static void answer(int type) throws Exception {
    // The first matching command, in the UI's list order, is fired as if chosen on the current
    // screen; with none, the test fails at once.
    Vector commands = Host.display().getCurrentUI().getCommandsUI();
    for (int i = 0; i < commands.size(); i++) {
      Command c = ((CommandUI) commands.elementAt(i)).getCommand();
      if (c.getCommandType() == type) {
        Host.display().commandAction(c, Host.display().getCurrent());
        return;
      }
    }
    throw new AssertionError("no command of type " + type);
  }
}
