/*
 * Checks that Sprite loads a .spr resource from the classpath with its frame count and sizes,
 * returns null for a missing one, and reads back a clip rectangle's top in orientations 0 to 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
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

  @Test
  public void clipTopReadsBackTheLogicalTopInEachOrientation() {
    Host.start();
    Graphics g = Image.createImage(240, 432).getGraphics();
    for (int o = 0; o < 3; o++) {
      Sprite.orientation = o;
      Sprite.setClipRect(g, 10, 20, 30, 40);
      assertEquals(20, Sprite.getClipTop(g));
    }
    // Orientation goes back to 0 for code that runs afterwards.
    Sprite.orientation = 0;
  }
}
