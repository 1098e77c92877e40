import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Starts the game once per test JVM in MicroEmulator's headless host and drives it. */
final class Host {
  private static boolean started;

  static synchronized void start() {
    if (!started) {
      org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
          "--resizableDevice", "240", "432", "ProjectMain"});
      started = true;
    }
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  /** Waits until GameCanvas shows the screen; false after the limit. */
  static boolean waitScreen(int screen, long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    while (GameCanvas.screen != screen) {
      if (System.currentTimeMillis() > end) return false;
      Thread.sleep(20);
    }
    return true;
  }

  /** Presses and releases a key, leaving the game loop a few frames to see it. */
  static void key(int code) throws InterruptedException {
    display().keyPressed(code);
    Thread.sleep(120);
    display().keyReleased(code);
    Thread.sleep(200);
  }
}
