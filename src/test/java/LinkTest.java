import static org.junit.Assert.assertEquals;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import org.junit.Test;

/**
 * Two phones linked through BlueCove's emulated stack in this JVM: each phone is its own copy of
 * Link (its state is static) on its own emulated adapter.
 */
public class LinkTest {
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

  // Hosts on one emulated adapter and joins from another. Link's own threads take the default
  // adapter, so the default changes once the host's service is open.
  private void link() throws Exception {
    // The emulated device search takes 11 s by default; 1 s here
    File config = File.createTempFile("emulator", ".properties");
    config.deleteOnExit();
    FileWriter w = new FileWriter(config);
    w.write("deviceInquiryDuration=1\ndeviceInquiryRandomDelay=false\n");
    w.close();
    System.setProperty("bluecove.emulator.properties", config.getPath());
    EmulatorTestsHelper.startInProcessServer();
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
