import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.Test;

/** The commentary banner during a match. */
public class CommentaryTest {

  @BeforeClass
  public static void hold() throws Exception {
    Play.hold();
  }

  /** Side 1 scores against the user's side 0: its goal line names the scorer and the score (own side first), then leaves. */
  @Test
  public void goalRaisesItsLineWithTheScorerAndTheScore() throws Exception {
    Play.kickOff(7);
    Engine.players[0][0][0] = 1000;
    Play.kickFrom(Engine.players[1][9], 12311, 3000, 12311, -600, 300);
    Play.whileIn(2, 100);
    assertEquals(9, TrackManager.matchState);
    Field f = Display.class.getDeclaredField("messageBody");
    f.setAccessible(true);
    String line = f.get(null).toString();
    assertTrue(line, line.indexOf(Level.teamNames[1].toString()) >= 0 && line.indexOf("0-1") >= 0 && line.indexOf('%') < 0);
    assertTrue(Display.bannerState != 5);
    // Its hold over, the banner slides away
    for (int n = 0; n < 150 && Display.bannerState != 5; n++) {
      Play.frame(0);
    }
    assertEquals(5, Display.bannerState);
  }
}
