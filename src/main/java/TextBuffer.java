// A growable character buffer, reused to build text without creating Strings.
final class TextBuffer {

  private char[] chars;
  private int count;

  public TextBuffer() {
    this(16, 0);
  }

  public TextBuffer(String s) {
    this(s.length() + 16, 0);
    append(s);
  }

  // An empty buffer with room for capacity characters; flag is not used by the buffer.
  public TextBuffer(int capacity, int flag) {
    chars = new char[capacity > 0 ? capacity : 1];
  }

  private void ensure(int size) {
    if (size > chars.length) {
      int cap = chars.length * 2 + 2;
      char[] grown = new char[cap > size ? cap : size];
      System.arraycopy(chars, 0, grown, 0, count);
      chars = grown;
    }
  }

  public int length() {
    return count;
  }

  // Characters added by growing the length are '\0'.
  public void setLength(int len) {
    ensure(len);
    for (int i = count; i < len; i++) {
      chars[i] = 0;
    }
    count = len;
  }

  public char charAt(int i) {
    return chars[i];
  }

  // Writes anywhere within the capacity (growing it if needed); a write past the end extends the
  // length to cover it.
  public void setCharAt(int i, char c) {
    ensure(i + 1);
    chars[i] = c;
    if (i >= count) {
      count = i + 1;
    }
  }

  public TextBuffer append(char c) {
    ensure(count + 1);
    chars[count++] = c;
    return this;
  }

  public TextBuffer append(String s) {
    if (s == null) {
      s = "null";
    }
    int n = s.length();
    ensure(count + n);
    s.getChars(0, n, chars, count);
    count += n;
    return this;
  }

  public TextBuffer append(int v) {
    return append(String.valueOf(v));
  }

  public TextBuffer append(TextBuffer t) {
    ensure(count + t.count);
    System.arraycopy(t.chars, 0, chars, count, t.count);
    count += t.count;
    return this;
  }

  public TextBuffer copy() {
    return new TextBuffer(count, 0).append(this);
  }

  public String toString() {
    return new String(chars, 0, count);
  }
}
