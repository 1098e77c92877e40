// A timed per-side effect (Track.effect): runs while frames > 0.
final class TrackEffect {

  // Frames left; the owner counts it down
  public int frames;

  public boolean isRunning() {
    return frames > 0;
  }

  public void stop() {
    frames = 0;
  }
}
