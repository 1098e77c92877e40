// Kick power bar of one team, drawn above its active player.
final class PowerBar {

  // 0 = hidden; any other value shows the bar. 4 = still up (markers stay hidden) but not drawn.
  public int state;
  // Coloured zones as (start, end, type) triples on a 0..100 scale; type 2 uses the alternate frame
  public int zoneCount;
  public int[] zones = new int[3 * 4];
  // Current power, 0..100
  public int level;

  public boolean isVisible() {
  // True while the bar is up
    return state != 0;
  }
}
