import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Two phones linked through BlueCove's emulated stack in this JVM: each phone is its own copy of
 * Link (its state is static) on its own emulated adapter.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LinkTest {
  private static boolean server;
  private Class<?> host, joiner;

  @Test(timeout = 30000)
  public void phonesExchangeFramesInLockstepAndSeeTheLinkLost() throws Exception {
    link();
    assertEquals(1, get(host, "status"));
    assertEquals(1, get(joiner, "status"));
    assertEquals(get(host, "seed"), get(joiner, "seed"));
    assertEquals(7, ((int[]) field(joiner, "setup").get(null))[1]);
    assertEquals(0, get(host, "side"));
    assertEquals(1, get(joiner, "side"));

    // Each side sends its frames; both must get the other's frames in order. The joiner runs in
    // its own thread, as the other phone's game loop would.
    final int frames = 40;
    final int[] seen = new int[frames];
    Thread other = new Thread() {
      public void run() {
        for (int f = 0; f < frames; f++) {
          seen[f] = call(joiner, "exchange", 1000 + f);
        }
      }
    };
    other.start();
    for (int f = 0; f < frames; f++) {
      assertEquals(1000 + f, call(host, "exchange", f * 3));
    }
    other.join(10000);
    for (int f = 0; f < frames; f++) {
      assertEquals(f * 3, seen[f]);
    }

    // The host quits: the joiner sees the link lost, and its next frame does not wait
    call(host, "close");
    long end = System.currentTimeMillis() + 5000;
    while (get(joiner, "status") != 2 && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    assertEquals(2, get(joiner, "status"));
    assertEquals(0, call(joiner, "exchange", 1));

    // Nobody hosts now: the search ends with the link lost
    call(joiner, "join");
    end = System.currentTimeMillis() + 10000;
    while (get(joiner, "status") == 0 && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    assertEquals(2, get(joiner, "status"));
  }

  /**
   * Two whole games (each its own copy of the game's classes), stepped frame by frame as their
   * game loops would: one hosts and the other joins from the link-play menu, both play the match
   * with their own keys and are in the same state every frame; then the host quits and the joiner
   * shows the link lost (screen 10, menu 12).
   */
  @Test(timeout = 60000)
  public void twoGamesPlayTheSameMatchAndTheOneLeftSeesTheLinkLost() throws Exception {
    Host.start();
    assertTrue(Host.waitScreen(4, 40000));
    GameCanvas.setState(3);                      // the hosting JVM's own game stops
    startServer();
    final Game a = new Game(), b = new Game();
    BlueCoveImpl.setDefaultThreadBluetoothStackID(adapter());
    a.keys(8, 8, 8, 8, 16, 16);                  // Link play, Host a game
    while (a.field("Link", "connection") == null) {
      Thread.sleep(20);
    }
    BlueCoveImpl.setDefaultThreadBluetoothStackID(adapter());
    b.keys(8, 8, 8, 8, 16, 8, 16);               // Link play, Join a game
    final int frames = 1500;
    Thread other = new Thread() {
      public void run() {
        b.play(-1, 0);
      }
    };
    other.start();
    a.play(frames, 1);
    while (b.states.size() < frames) {
      Thread.sleep(20);
    }
    a.call("Link", "close");
    other.join(20000);
    assertTrue(a.states.size() == frames && b.states.size() > frames);
    assertEquals(a.states, b.states.subList(0, frames));
    assertEquals(10, b.get("GameCanvas", "screen"));
    assertEquals(12, b.get("Level", "menu"));
    assertEquals(2, b.get("Link", "status"));
    assertTrue(a.get("TrackManager", "minute") > 10);
  }

  /** One game in its own copy of the game's classes, with no display, run frame by frame. */
  private static final class Game {
    final Vector<Integer> states = new Vector<Integer>();
    private final ClassLoader loader;
    private final Method frame;

    Game() throws Exception {
      loader = new ClassLoader(LinkTest.class.getClassLoader()) {
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
          InputStream in = name.indexOf('.') < 0 ? getResourceAsStream(name + ".class") : null;
          if (in == null) return super.loadClass(name, resolve);
          Class<?> c = findLoadedClass(name);
          if (c != null) return c;
          try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int x; (x = in.read()) >= 0; ) bytes.write(x);
            return defineClass(name, bytes.toByteArray(), 0, bytes.size());
          } catch (java.io.IOException e) {
            throw new ClassNotFoundException(name, e);
          }
        }
      };
      Class<?> canvas = type("GameCanvas");
      java.lang.reflect.Constructor<?> make = canvas.getDeclaredConstructor(type("ProjectMain"));
      make.setAccessible(true);
      make.newInstance(new Object[] {null});
      call("GameCanvas", "setState", 2);
      call("GameCanvas", "setScreen", 3);
      frame = canvas.getDeclaredMethod("updateFrame", boolean.class);
      frame.setAccessible(true);
      while (get("GameCanvas", "screen") != 4) step();
    }

    // One key press and release per bit, a frame each
    void keys(int... bits) throws Exception {
      for (int k : bits) {
        set("KeyState", "held", k);
        step();
        set("KeyState", "held", 0);
        step();
      }
    }

    // Frames until the match has run `count` frames (-1: until it leaves the match screen), with
    // keys of a pattern that differs by side; the state after each match frame is kept.
    void play(int count, int side) {
      try {
        boolean in = false;
        while (states.size() != count) {
          int f = states.size();
          int dir = new int[] {2, 10, 8, 1, 6, 2}[(f / 40 + side * 3) % 6];
          set("KeyState", "held", get("GameCanvas", "screen") != 6 ? 0 : dir | (f % 23 < 2 ? 16 : 0) | (f % 97 < 8 ? 2048 : 0));
          step();
          if (get("GameCanvas", "screen") != 6) {
            if (in) return;
            continue;
          }
          in = true;
          // The match's state; Display's own fields (animation ticks [62], the ball's frame [9])
          // follow each phone's view, and a goal is 1/8 on the scorer's phone, 1/9 on the other
          int[][][] players = (int[][][]) field("Engine", "players");
          int[] ball = ((int[]) field("Engine", "ball")).clone();
          ball[9] = 0;
          int h = 0;
          int m = get("TrackManager", "matchState");
          for (int[][] team : players) {
            for (int[] p : team) {
              int[] q = p.clone();
              q[62] = 0;
              h = h * 31 + Arrays.hashCode(q);
            }
          }
          states.add(Arrays.deepHashCode(new Object[] {h, ball,
              field("Engine", "teamStats"), get("TrackManager", "minute"),
              get("TrackManager", "second"), get("TrackManager", "gameMode"), m == 8 ? 9 : m}));
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    // GameCanvas.run's frame: an exception ends the frame, not the game
    private void step() throws Exception {
      try {
        frame.invoke(null, false);
      } catch (java.lang.reflect.InvocationTargetException e) {
      }
    }

    Class<?> type(String name) throws Exception {
      return Class.forName(name, true, loader);
    }

    Object field(String c, String name) throws Exception {
      Field f = type(c).getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
    }

    int get(String c, String name) throws Exception {
      return (Integer) field(c, name);
    }

    void set(String c, String field, int v) throws Exception {
      Field f = type(c).getDeclaredField(field);
      f.setAccessible(true);
      f.setInt(null, v);
    }

    void call(String c, String name, Object... args) throws Exception {
      Class<?>[] types = new Class<?>[args.length];
      for (int i = 0; i < args.length; i++) types[i] = int.class;
      Method m = type(c).getDeclaredMethod(name, types);
      m.setAccessible(true);
      m.invoke(null, args);
    }
  }

  // Hosts on one emulated adapter and joins from another. Link's own threads take the default
  // adapter, so the default changes once the host's service is open.
  private void link() throws Exception {
    startServer();
    host = copy();
    joiner = copy();
    Object a = adapter(), b = adapter();
    BlueCoveImpl.setDefaultThreadBluetoothStackID(a);
    ((int[]) field(host, "setup").get(null))[1] = 7;
    call(host, "host");
    while (field(host, "connection").get(null) == null) {
      Thread.sleep(20);
    }
    BlueCoveImpl.setDefaultThreadBluetoothStackID(b);
    call(joiner, "join");
    while (get(host, "status") == 0 || get(joiner, "status") == 0) {
      Thread.sleep(20);
    }
  }

  // The emulated radio, once per JVM; its device search takes 11 s by default, 1 s here
  private static void startServer() throws Exception {
    if (server) {
      return;
    }
    File config = File.createTempFile("emulator", ".properties");
    config.deleteOnExit();
    FileWriter w = new FileWriter(config);
    w.write("deviceInquiryDuration=1\ndeviceInquiryRandomDelay=false\n");
    w.close();
    System.setProperty("bluecove.emulator.properties", config.getPath());
    EmulatorTestsHelper.startInProcessServer();
    server = true;
  }

  private static Object adapter() throws Exception {
    final Object[] id = new Object[1];
    EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
      public void run() {
        try {
          id[0] = BlueCoveImpl.getThreadBluetoothStackID();
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    }).join();
    return id[0];
  }

  // A fresh copy of the Link class with its own static state
  private static Class<?> copy() throws Exception {
    InputStream in = LinkTest.class.getResourceAsStream("/Link.class");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    for (int b; (b = in.read()) >= 0; ) bytes.write(b);
    final byte[] code = bytes.toByteArray();
    return new ClassLoader(LinkTest.class.getClassLoader()) {
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!name.equals("Link")) return super.loadClass(name, resolve);
        Class<?> c = findLoadedClass(name);
        return c != null ? c : defineClass(name, code, 0, code.length);
      }
    }.loadClass("Link");
  }

  private static Field field(Class<?> c, String name) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  private static int get(Class<?> c, String name) throws Exception {
    return field(c, name).getInt(null);
  }

  private static int call(Class<?> c, String name, Object... args) {
    try {
      Class<?>[] types = new Class<?>[args.length];
      for (int i = 0; i < args.length; i++) types[i] = int.class;
      java.lang.reflect.Method m = c.getDeclaredMethod(name, types);
      m.setAccessible(true);
      Object r = m.invoke(null, args);
      return r instanceof Integer ? (Integer) r : 0;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
