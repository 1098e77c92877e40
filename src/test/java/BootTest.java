/*
 * Boots the emulated game and checks GameCanvas reaches screen 2, then screen 4, in time.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
  @Test
  public void bootsThroughLoadingAndSplashToTheMainMenu() throws Exception {
    Host.start();
    assertTrue(Host.waitScreen(2, 20000));
    assertTrue(Host.waitScreen(4, 30000));
  }
}
