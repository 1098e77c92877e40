// Per-side session flags read by GameCanvas (TrackManager.tracks[0..1]).
final class Track {

  // Set to leave the match screen (GameCanvas then goes to screen 7)
  public boolean finished;
  // Pause asked for on this side (link play: the other side's request ends the match here)
  public boolean pauseRequested;
  // Reset asked for on this side (link play)
  public boolean resetRequested;
  // Timed effect running on this side; GameCanvas stops it when the match screen is left
  public TrackEffect effect = new TrackEffect();
}
