import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Plays the three game sounds through MMAPI. Without a working audio device every call runs on
// silently.
final class SoundPlayer {

  private static SoundPlayer instance;
  private static GameListener listener;
  private static final Player[] players = new Player[3];
  private static int loopCount = 1;
  private static long position;
  // False while the game is hidden: nothing starts, and the sound cut off resumes on return.
  private static boolean active = true;
  private static int current = -1;
  private static int resumeIndex = -1;

  public static synchronized SoundPlayer getInstance() {
    if (instance == null) {
      instance = new SoundPlayer();
    }
    return instance;
  }

  public void setListener(GameListener l) {
    listener = l;
  }

  // The content type comes from the data: "RIFF" is WAV, "MThd" is MIDI.
  private static String typeOf(byte[] d) {
    if (d == null || d.length < 4) {
      return null;
    }
    if (d[0] == 'R' && d[1] == 'I' && d[2] == 'F' && d[3] == 'F') {
      return "audio/x-wav";
    }
    if (d[0] == 'M' && d[1] == 'T' && d[2] == 'h' && d[3] == 'd') {
      return "audio/midi";
    }
    return null;
  }

  public synchronized void load(int i) {
    if (i < 0 || i >= players.length || players[i] != null || listener == null) {
      return;
    }
    byte[] data = listener.loadSound(i);
    String type = typeOf(data);
    if (type == null) {
      return;
    }
    Player p = null;
    try {
      p = Manager.createPlayer(new ByteArrayInputStream(data), type);
      p.realize();
      players[i] = p;
    } catch (Throwable t) {
      close(p);
    }
  }

  public synchronized void unload(int i) {
    if (i < 0 || i >= players.length) {
      return;
    }
    close(players[i]);
    players[i] = null;
    if (current == i) {
      current = -1;
    }
    if (resumeIndex == i) {
      resumeIndex = -1;
    }
  }

  private static void close(Player p) {
    try {
      if (p != null) {
        p.close();
      }
    } catch (Throwable t) {
    }
  }

  private static boolean isPlaying(int i) {
    try {
      return i >= 0 && players[i] != null && players[i].getState() == Player.STARTED;
    } catch (Throwable t) {
      return false;
    }
  }

  private static void halt(int i) {
    try {
      if (i >= 0 && players[i] != null) {
        players[i].stop();
      }
    } catch (Throwable t) {
    }
  }

  // false stops the sound started last; true resumes it where it stopped if it was seen playing.
  public synchronized void setActive(boolean on) {
    if (on == active) {
      return;
    }
    active = on;
    if (!on) {
      if (isPlaying(current)) {
        resumeIndex = current;
      }
      halt(current);
    } else if (resumeIndex >= 0) {
      try {
        players[resumeIndex].start();
      } catch (Throwable t) {
      }
      resumeIndex = -1;
    }
  }

  public synchronized void stop() {
    for (int i = 0; i < players.length; i++) {
      halt(i);
    }
    current = -1;
    resumeIndex = -1;
  }

  // True while the game is shown and at least one sound is loaded.
  public synchronized boolean isEnabled() {
    if (!active) {
      return false;
    }
    for (int i = 0; i < players.length; i++) {
      if (players[i] != null) {
        return true;
      }
    }
    return false;
  }

  // Loop count for the following play(): -1 loops forever; 0 is taken as 1.
  public void setLoopCount(int n) {
    loopCount = n == 0 ? 1 : n;
  }

  // Start position for the following play(), in microseconds.
  public void setPosition(long us) {
    position = us;
  }

  public synchronized void play(int i) {
    start(i, loopCount, position);
  }

  // Plays sound i once from the start.
  public synchronized void trigger(int i) {
    start(i, 1, 0);
  }

  // Only one sound plays at a time: starting one stops the previous.
  private static void start(int i, int loops, long at) {
    if (!active || i < 0 || i >= players.length || players[i] == null) {
      return;
    }
    halt(current);
    halt(i);
    Player p = players[i];
    try {
      p.setLoopCount(loops);
    } catch (Throwable t) {
    }
    try {
      p.setMediaTime(at);
    } catch (Throwable t) {
    }
    try {
      p.start();
      current = i;
    } catch (Throwable t) {
    }
  }
}
