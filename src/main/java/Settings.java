final class Settings {
  // Two rows of 13 saved values, allocated by GameCanvas.
  public static int[][] records;
}
