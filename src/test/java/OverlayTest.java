import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OverlayTest {

  @Test
  public void theMenuOpensTheNameEditorWhichTakesKeysAndClosesBackToTheMenu() throws Exception {
    Host.start();
    assertTrue(Host.waitScreen(4, 40000));
    Object teams = TrackManager.teams;
    Host.key(50);
    Host.key(50);
    Host.key(53);                                // Team name (up wraps past Quit)
    assertTrue(Host.waitScreen(8, 3000));
    assertTrue(Level.overlay.isActive());
    for (int i = 0; i < 4; i++) {
      Host.key('*');
    }
    Host.key('2');
    Host.key('2');                               // again within a second: A becomes B
    Host.key('3');
    Thread.sleep(1200);
    Host.key('3');                               // after a second: a new letter
    Host.key(-6);
    assertTrue(Host.waitScreen(4, 3000));
    assertEquals("BDD", Level.teamNames[0].toString());
    assertSame(teams, TrackManager.teams);
    // The right soft key drops the edit
    Host.key(50);
    Host.key(50);
    Host.key(53);
    assertTrue(Host.waitScreen(8, 3000));
    Host.key('4');
    Host.key(-7);
    assertTrue(Host.waitScreen(4, 3000));
    assertEquals("BDD", Level.teamNames[0].toString());
  }
}
