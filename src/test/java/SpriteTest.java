import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SpriteTest {
  @Test
  public void loadsSprFramesFromTheClasspath() {
    Host.start();
    Sprite s = Sprite.load("/touchcontrols.spr");
    assertEquals(30, s.getFrameCount());
    assertEquals(40, s.getFrameWidth(29));
    assertEquals(40, s.getFrameHeight(0));
    assertNull(Sprite.load("/missing.spr"));
  }
}
