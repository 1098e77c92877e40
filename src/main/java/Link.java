import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

// Link play over Bluetooth (JSR-82 serial port): one phone hosts the game's service, the other
// finds it and joins. The host draws the seed and sends it with its match setup; then each frame
// both sides send one input word and wait for the other's (lockstep).
final class Link implements Runnable {

  // Fixed id of the game's service
  static final String SERVICE = "6f0d2c4a91b34e5c8a7d1e2f3b4c5d6e";
  // Longest wait (ms) for the other side's frame before the link counts as lost
  static final int TIMEOUT = 10000;

  // 0 none (or still connecting), 1 linked, 2 lost
  public static volatile int status;
  // Side this phone controls: 0 on the host, 1 on the joiner
  public static int side;
  // Match seed (from the host) and the host's match setup (teams etc.), the same on both sides
  public static int seed;
  public static int[] setup = new int[4];

  private static final Object lock = new Object();
  private static int session;
  private static Connection connection;
  private static InputStream in;
  private static DataOutputStream out;
  private static Vector received = new Vector();

  private final int id;

  private Link(int id) {
    this.id = id;
  }

  // Starts hosting: advertises the service and waits for one phone to join
  public static void host() {
    start(0);
  }

  // Starts searching for a hosting phone and joins the first found
  public static void join() {
    start(1);
  }

  private static void start(int s) {
    close();
    side = s;
    new Thread(new Link(session)).start();
  }

  public void run() {
    try {
      StreamConnection c;
      if (side == 0) {
        LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
        StreamConnectionNotifier n =
            (StreamConnectionNotifier) Connector.open("btspp://localhost:" + SERVICE + ";name=football");
        if (!keep(n, null, null)) return;
        c = n.acceptAndOpen();
        n.close();
      } else {
        String url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(new UUID(SERVICE, false),
            ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        c = (StreamConnection) Connector.open(url);
      }
      DataInputStream i = c.openDataInputStream();
      DataOutputStream o = c.openDataOutputStream();
      if (!keep(c, i, o)) return;
      if (side == 0) {
        seed = new Random().nextInt() & 0x7FFFFFFF;
        o.writeInt(seed);
        for (int k = 0; k < setup.length; k++) o.writeInt(setup[k]);
        o.flush();
      } else {
        seed = i.readInt();
        for (int k = 0; k < setup.length; k++) setup[k] = i.readInt();
      }
      synchronized (lock) {
        if (id != session) return;
        status = 1;
      }
      while (true) {
        int v = i.readInt();
        synchronized (lock) {
          if (id != session) return;
          received.addElement(new Integer(v));
          lock.notifyAll();
        }
      }
    } catch (Exception e) {
      lost(id);
    }
  }

  // Keeps c and its streams as this session's; false (and all closed) when the session was closed
  // meanwhile
  private boolean keep(Connection c, InputStream i, DataOutputStream o) {
    synchronized (lock) {
      if (id == session) {
        connection = c;
        in = i;
        out = o;
        return true;
      }
    }
    shut(c, i, o);
    return false;
  }

  // Sends this frame's input and returns the other side's input for the same frame; 0 when not
  // linked (status tells: a failed send or no frame within TIMEOUT makes it 2)
  public static int exchange(int keys) {
    int id;
    DataOutputStream o;
    synchronized (lock) {
      if (status != 1) return 0;
      id = session;
      o = out;
    }
    try {
      o.writeInt(keys);
      o.flush();
    } catch (Exception e) {
      lost(id);
      return 0;
    }
    synchronized (lock) {
      long end = System.currentTimeMillis() + TIMEOUT;
      while (received.isEmpty() && id == session) {
        long wait = end - System.currentTimeMillis();
        if (wait <= 0) {
          lost(id);
          return 0;
        }
        try { lock.wait(wait); } catch (InterruptedException e) {}
      }
      if (id != session) return 0;
      int v = ((Integer) received.elementAt(0)).intValue();
      received.removeElementAt(0);
      return v;
    }
  }

  private static void lost(int id) {
    synchronized (lock) {
      if (id != session) return;
      release();
      status = 2;
    }
  }

  // Ends the link (hosting, searching or linked); the other side then sees it lost
  public static void close() {
    synchronized (lock) {
      release();
      status = 0;
    }
  }

  private static void release() {
    session++;
    shut(connection, in, out);
    connection = null;
    in = null;
    out = null;
    received.removeAllElements();
    lock.notifyAll();
  }

  // A connection only closes once its streams are closed
  private static void shut(Connection c, InputStream i, OutputStream o) {
    try { if (i != null) i.close(); } catch (Exception e) {}
    try { if (o != null) o.close(); } catch (Exception e) {}
    try { if (c != null) c.close(); } catch (Exception e) {}
  }
}
