import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

// Int/short array files: raw big-endian elements (DataInputStream order), no header,
// count = file length / element size; the boolean argument does not change the format.
final class ResourceLoader {

  private static ProjectMain midlet;

  public static void init(ProjectMain m) {
    midlet = m;
  }

  private static InputStream open(String path) {
    try {
      return (midlet != null ? midlet.getClass() : ResourceLoader.class).getResourceAsStream(path);
    } catch (Throwable t) {
      return null;
    }
  }

  private static void close(InputStream in) {
    try {
      if (in != null) {
        in.close();
      }
    } catch (Throwable t) {
    }
  }

  // Whole file, or null if it is missing.
  public static byte[] loadBytes(String path) {
    InputStream in = open(path);
    if (in == null) {
      return null;
    }
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      int n;
      while ((n = in.read(buf)) > 0) {
        out.write(buf, 0, n);
      }
      return out.toByteArray();
    } catch (Exception e) {
      return null;
    } finally {
      close(in);
    }
  }

  // Exact size in bytes, or -1 if the file is missing.
  public static int resourceLength(String path) {
    InputStream in = open(path);
    if (in == null) {
      return -1;
    }
    try {
      byte[] buf = new byte[1024];
      int total = 0;
      int n;
      while ((n = in.read(buf)) > 0) {
        total += n;
      }
      return total;
    } catch (Exception e) {
      return -1;
    } finally {
      close(in);
    }
  }

  // The first size bytes of the file (zero-padded if it is shorter), or null if it is missing.
  public static byte[] load(String path, int size) {
    InputStream in = open(path);
    if (in == null || size < 0) {
      close(in);
      return null;
    }
    try {
      byte[] data = new byte[size];
      int pos = 0;
      int n;
      while (pos < size && (n = in.read(data, pos, size - pos)) > 0) {
        pos += n;
      }
      return data;
    } catch (Exception e) {
      return null;
    } finally {
      close(in);
    }
  }

  // Decoded PNG, or null if the file is missing or does not decode.
  public static Image loadImage(String path) {
    byte[] data = loadBytes(path);
    if (data == null) {
      return null;
    }
    try {
      return Image.createImage(data, 0, data.length);
    } catch (Throwable t) {
      return null;
    }
  }

  public static int[] loadIntArray(String path, boolean flag) {
    byte[] b = loadBytes(path);
    if (b == null) {
      return null;
    }
    int[] v = new int[b.length >> 2];
    for (int i = 0, p = 0; i < v.length; i++, p += 4) {
      v[i] = (b[p] << 24) | ((b[p + 1] & 0xFF) << 16) | ((b[p + 2] & 0xFF) << 8) | (b[p + 3] & 0xFF);
    }
    return v;
  }

  public static short[] loadShortArray(String path, boolean flag) {
    byte[] b = loadBytes(path);
    if (b == null) {
      return null;
    }
    short[] v = new short[b.length >> 1];
    for (int i = 0, p = 0; i < v.length; i++, p += 2) {
      v[i] = (short) ((b[p] << 8) | (b[p + 1] & 0xFF));
    }
    return v;
  }
}
