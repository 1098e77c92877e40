import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Touch controls in a match: pointer presses through GameCanvas act as the keys they stand for. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TouchTest {
  private static long seed;   // a match the user's side kicks off

  @BeforeClass
  public static void holdGameLoop() throws Exception {
    Play.hold();
    GameCanvas.screen = 6;    // the pointer goes to the match's touch controls
    for (seed = 1; ; seed++) {
      kickOff();
      if (Engine.ballOwner[12] == TrackManager.getControlledTeam()) {
        break;
      }
    }
  }

  private static void kickOff() {
    Level.loadStep(3, 0, -1);
    Play.kickOff(seed);
  }

  private static void await(BooleanSupplier c) throws InterruptedException {
    for (int i = 0; i < 100 && !c.getAsBoolean(); i++) {
      Thread.sleep(10);
    }
    assertTrue(c.getAsBoolean());
  }

  /** Centre of the area a Display hit test accepts. */
  private static int[] centre(int button) {
    int x0 = 999, y0 = 999, x1 = -1, y1 = -1;
    for (int x = 0; x < 240; x += 2) {
      for (int y = 0; y < 432; y += 2) {
        if (button == 5 ? Display.isBottomLeftButtonHit(x, y) : button == 4 ? Display.isBottomRightButtonHit(x, y)
            : Display.isTopLeftButtonHit(x, y)) {
          x0 = Math.min(x0, x);
          y0 = Math.min(y0, y);
          x1 = Math.max(x1, x);
          y1 = Math.max(y1, y);
        }
      }
    }
    assertTrue(x1 >= 0);
    return new int[] {(x0 + x1) / 2, (y0 + y1) / 2};
  }

  /**
   * From the kick-off: `key` held for `frames` frames, or the same with the pointer on button
   * (4 bottom-right, 5 bottom-left) or, for 1, dragged 40 pixels to the view's right from the
   * middle of the screen. Returns where the ball and the user's player end up.
   */
  private static String play(int key, int frames, int button) throws Exception {
    kickOff();
    int[] me = TrackManager.teams[TrackManager.getControlledTeam()].activePlayer;
    if (button == 1) {
      Host.display().pointerPressed(120, 216);
      await(() -> Controls.state == 2);
      int o = Sprite.orientation;
      Host.display().pointerDragged(o == 0 ? 160 : 120, o == 1 ? 256 : o == 2 ? 176 : 216);
      await(() -> Controls.keys != 0 || Controls.direction != 0);
    } else if (button != 0) {
      int[] at = centre(button);
      Host.display().pointerPressed(at[0], at[1]);
      await(() -> Controls.pressedButton == button);
    }
    for (int f = 0; f < frames; f++) {
      Play.frame(key);
    }
    Host.display().pointerReleased(0, 0);
    await(() -> Controls.pressedButton == 0 && Controls.state == 0);
    for (int f = 0; f < 12; f++) {
      Play.frame(0);
    }
    return Engine.ball[0] + "," + Engine.ball[1] + "," + Engine.ball[2] + " " + me[0] + "," + me[1];
  }

  @Test
  public void a_buttonsAndStickActAsTheirKeysInEveryOrientation() throws Exception {
    for (int o = 0; o < 3; o++) {
      Display.screenMode = o;
      Sprite.orientation = o;
      String idle = play(0, 6, 0);
      String pass = play(Engine.K_FIRE, 1, 0);
      assertNotEquals(idle, pass);
      assertEquals(pass, play(0, 1, 5));
      assertEquals(play(Engine.K_3, 6, 0), play(0, 6, 4));
      String run = play(Engine.K_RIGHT, 6, 0);
      assertNotEquals(idle, run);
      assertEquals(run, play(0, 6, 1));
    }
  }

  @Test
  public void b_theStickIsDraggedAlongTheRingAimsAndTheTopLeftButtonPauses() throws Exception {
    Display.screenMode = 0;
    Sprite.orientation = 0;
    kickOff();
    Host.display().pointerPressed(120, 300);
    await(() -> Controls.stickY == 300);
    Host.display().pointerDragged(120, 180);       // 120 px up: the stick follows to 58 px below
    await(() -> Controls.stickY == 238 && Controls.direction == 4);
    Play.frame(0);
    assertEquals(Engine.K_UP, Controls.keys);
    Host.display().pointerReleased(120, 180);
    await(() -> Controls.state == 0);
    Play.frame(0);
    assertEquals(0, Controls.keys);
    // A free kick for the user's side: the aiming ring follows the touch and turns the taker
    int[] victim = Engine.players[TrackManager.getControlledTeam()][8];
    victim[0] = 12311;
    victim[1] = 12000;
    TrackManager.foul(Engine.players[TrackManager.getOpposingTeam()][4], victim, false);
    for (int f = 0; f < 100 && TrackManager.gameMode != 9; f++) {
      Play.frame(0);
    }
    Host.display().pointerPressed(120, 216);
    Host.display().pointerDragged(120, 176);
    await(() -> Controls.mode == 1 && Controls.stickY == 176);
    Play.frame(0);
    assertEquals(MathUtil.atan2(-1, 0), TrackManager.activePlayer[22]);
    Host.display().pointerReleased(120, 176);
    await(() -> Controls.state == 0);
    // Back to the running game: the pause button acts as the "Menu" soft key
    GameCanvas.setState(2);
    int[] at = centre(2);
    Host.display().pointerPressed(at[0], at[1]);
    assertTrue(Host.waitScreen(7, 3000));
    Host.display().pointerReleased(at[0], at[1]);
  }
}
