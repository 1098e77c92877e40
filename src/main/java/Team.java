// Per-side match state (TrackManager.teams[0..1]).
final class Team {

  // Player the side controls now (an Engine.players entry), or null
  public int[] activePlayer;
  // Control switching locked (the camera then does not follow the aim marker)
  public boolean locked;
  // Input device: 0 = keypad; otherwise aiming follows focusX/focusY (camera mode 13)
  public int id;
  // Aim point in world units, used when id != 0
  public int focusX, focusY;
  // Receivers currently marked for a pass and a through ball, or null
  public int[] passTarget, throughTarget;
  public PowerBar powerBar = new PowerBar();
}
