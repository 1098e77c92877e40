import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Replays, played back from Display's buffer. */
public class ReplayTest {

  @BeforeClass
  public static void hold() throws Exception {
    Play.hold();
  }

  /** A frame, and where its camera is. */
  private static String frame(int keys) {
    Play.frame(keys);
    return ";" + Display.cameraX + "," + Display.cameraY;
  }

  /** Adds a frame's camera unless it repeats the last (the replay holds its last frame as it fades). */
  private static void add(StringBuffer b, String f) {
    if (!b.toString().endsWith(f)) {
      b.append(f);
    }
  }

  /** A goal's replay shows the camera of the frames played before it, then play goes on. */
  @Test
  public void goalIsReplayedFromItsRecordedFramesThenPlayGoesOn() {
    Play.load(7, 0);
    StringBuffer live = new StringBuffer();
    for (int f = 0; TrackManager.gameMode != 2; f++) {
      add(live, frame((f & 1) == 0 ? Engine.K_FIRE : 0));
    }
    Engine.players[0][0][0] = 1000;
    Play.kickFrom(Engine.players[1][9], 12311, 6000, 12311, -600, 300);
    while (TrackManager.gameMode != 16) {
      add(live, frame(0));
    }
    StringBuffer replay = new StringBuffer();
    while (TrackManager.gameMode == 16 && TrackManager.matchState == 0) {
      add(replay, frame(0));
    }
    assertTrue(replay.length() > 200 && (live + ";").indexOf(replay + ";") >= 0);
    Play.whileIn(16, 40);
    assertEquals(1, TrackManager.gameMode);
    assertEquals(4, TrackManager.matchState);
    assertTrue(!Display.replayMode);
  }

  /** The user's replay: held left rewinds to its start, right then steps on; "Exit" goes back where it was asked for. */
  @Test
  public void userReplayRewindsStepsAndExits() {
    Play.kickOff(9);
    for (int f = 0; f < 60; f++) {
      frame(0);
    }
    int mode = TrackManager.gameMode;
    TrackManager.replay();
    String start = frame(0);
    for (int f = 0; f < 20; f++) {
      frame(0);
    }
    for (int f = 0; f < 30; f++) {
      frame(Engine.K_LEFT);
    }
    frame(0);
    assertEquals(start, frame(0));
    frame(Engine.K_RIGHT);
    assertTrue(!start.equals(frame(0)));
    frame(64);
    assertEquals(mode, TrackManager.gameMode);
    assertTrue(TrackManager.tracks[0].finished && !Display.replayMode);
  }

  /**
   * A replay left by the pause menu (its "Quit match") rather than "Exit": the next match is
   * live, and its clock and score go on past a goal and its replay.
   */
  @Test(timeout = 60000)
  public void nextMatchAfterAReplayLeftByThePauseMenuIsLive() {
    Play.kickOff(9);
    for (int f = 0; f < 60; f++) {
      frame(0);
    }
    TrackManager.replay();
    frame(0);
    Play.kickOff(7);
    assertTrue(!Display.replayMode);
    Engine.players[0][0][0] = 1000;
    Play.kickFrom(Engine.players[1][9], 12311, 6000, 12311, -600, 300);
    Play.whileIn(2, 100);
    int clock = TrackManager.minute * 60 + TrackManager.second;
    for (int f = 0; f < 400 && TrackManager.gameMode != 2; f++) {
      frame(0);
    }
    Play.whileIn(2, 40);
    assertEquals(1, Engine.teamStats[1][6]);
    assertTrue(TrackManager.minute * 60 + TrackManager.second > clock && !Display.replayMode);
  }
}
