// Callback SoundPlayer uses to fetch the raw bytes of sound idx (null if there is none).
interface GameListener {
  byte[] loadSound(int idx);
}
