// Texture helper for font sprites: a texture is made from a sprite's .rff data, then a frame is
// handed out as {texture, image, transform} after its sources and transform are bound.
final class ScreenFader {

  // 1 while the screen-8 overlay runs, 3 after it ends
  public static int mode;
  private static Object source;
  private static Object image;
  private static int transform;

  public static void setMode(int m) {
    mode = m;
  }

  // A texture holding the given base object and font data, or null without data.
  public static Object createTexture(Object base, byte[] data) {
    return data == null ? null : new Object[] {base, data};
  }

  // Sources are bound in order: the texture first, then the frame image.
  public static void bindSource(Object src) {
    source = image;
    image = src;
  }

  // Sprite transform to apply (0 none, 5 or 6 for a rotated screen).
  public static void setTransform(int t) {
    transform = t;
  }

  // {texture, image, Integer transform} for the bound sources; the binding is then cleared.
  public static Object getTexture() {
    Object[] tex = new Object[] {source, image, new Integer(transform)};
    source = null;
    image = null;
    transform = 0;
    return tex;
  }
}
