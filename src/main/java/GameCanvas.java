/*
 * Runs the game's single canvas and its frame loop. The constructor builds the key table, expands
 * the sine and arctangent tables from resources, seeds the random generator and initialises the
 * other subsystems, then selects screen 0 and state 1. A thread started by start() executes run(),
 * which on each pass calls updateFrame for the current screen, repaints through paint and sleeps
 * to hold a frame period. Two static values steer everything: state (1 starting, 2 running, 3
 * paused, 4 exiting), changed through setState, and screen, changed through setScreen, whose entry
 * work and per-frame logic chain splash, loading, menu and in-game screens. Visibility, key and
 * pointer callbacks feed KeyState, Level and the pause logic, and the static sound helpers wrap
 * one SoundPlayer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends BaseCanvas implements GameListener, Runnable {

  public GameCanvas(ProjectMain midlet2) {
    midlet = midlet2;
    KeyState.canvas = this;
    // Indexed by key code up to 511, each entry a single-bit action flag (1, 2, 4 ... 8192). Two
    // codes may share a flag, e.g. 52 and 509 both give 1, and codes without an entry stay 0,
    // meaning no action.
    KeyState.keyMap = new short[512];
    KeyState.keyMap[50] = 4;
    KeyState.keyMap[56] = 8;
    KeyState.keyMap[52] = 1;
    KeyState.keyMap[54] = 2;
    KeyState.keyMap[53] = 16;
    KeyState.keyMap[49] = 1024;
    KeyState.keyMap[51] = 2048;
    KeyState.keyMap[55] = 4096;
    KeyState.keyMap[57] = 8192;
    KeyState.keyMap[509] = 1;
    KeyState.keyMap[508] = 2;
    KeyState.keyMap[511] = 4;
    KeyState.keyMap[510] = 8;
    KeyState.keyMap[507] = 16;
    KeyState.keyMap[506] = 64;
    KeyState.keyMap[505] = 32;
    KeyState.keyMap[48] = 128;
    KeyState.keyMap[42] = 256;
    KeyState.keyMap[501] = 512;
    // Must run before the loadBytes calls below, which read through ResourceLoader.
    ResourceLoader.init(midlet);
    // Expand the stored quarter sine wave into a 256-entry table
    byte[] sintabBlob = ResourceLoader.loadBytes("/sintab.bin");
    int[] sinTable = new int[256];
    // If the resource is missing, the table stays all zeros.
    if (sintabBlob != null) {
      int idx = 0;
      for (int whichHalf = 0; whichHalf < 2; whichHalf++) {
        // step, pos and halfEntry restart for each half, and the second half negates every value,
        // so entries 128 to 255 equal entries 0 to 127 negated.
        int step = 2;
        int pos = 0;
        int halfEntry = 0;
        while (halfEntry < 128) {
          int val;
          // Entry 64 is the peak, 65536, and is not read from the blob. Reversing step here makes
          // later entries walk back down: entry 63 reads bytes 126-127, pos reaches 128, entry 64
          // moves it to 126, so entry 65 repeats entry 63 and entry 127 repeats entry 1.
          if (halfEntry == 64) {
            val = 65536;
            step = -step;
          } else {
            // Unsigned 16-bit little-endian value, so the blob needs at least 128 bytes.
            val = (sintabBlob[pos] & 0xFF) | ((sintabBlob[1 + pos] & 0xFF) << 8);
          }
          if (whichHalf == 1) {
            val = -val;
          }
          sinTable[idx] = val;
          idx++;
          halfEntry++;
          pos += step;
        }
      }
    }
    MathUtil.sinTable = sinTable;
    // Unpack the arctangent table: each row starts at a base value and grows by a step wherever its bit is set
    byte[] atanCompressed = ResourceLoader.loadBytes("/atan.bin");
    byte[] atanTable = new byte[520];
    // Bytes 24 to 31 of the resource are copied unchanged into entries 512 to 519, so the resource
    // needs at least 32 bytes.
    System.arraycopy(atanCompressed, 24, atanTable, 512, 8);
    int row = 0;
    int headerPos = 0;
    // There are 8 rows of 64 entries (bytes 0 to 511). headerPos walks the 16 header bytes in pairs: a
    // base value, then the step for that row.
    do {
      if (headerPos >= 16) {
        break;
      }
      // Base and step are signed bytes, so a row can also decrease.
      int rowStep = atanCompressed[headerPos + 1];
      int v = atanCompressed[headerPos];
      // src restarts at 16 for every row, so all eight rows take their increments from the same
      // bytes 16 to 23, most significant bit first.
      int src = 16;
      int bit = 7;
      int count = 0;
      do {
        if (count >= 64) {
          break;
        }
        // Each entry gets the value from before its own bit is applied. With base 0, step 1 and a
        // first bit byte of 0xC0, entries 0 to 3 become 0, 1, 2, 2.
        atanTable[row + count] = (byte) v;
        if ((atanCompressed[src] & (1 << bit)) != 0) {
          v += rowStep;
        }
        bit--;
        if (bit < 0) {
          bit = 7;
          src++;
        }
        count++;
      } while (true);
      row += 64;
      headerPos += 2;
    } while (true);
    MathUtil.atanTable = atanTable;
    MathUtil.vectors = new int[4][2];
    MathUtil.values = new int[9];
    // The fixed seed is advanced 0 to 65535 times, chosen by the low 16 bits of the clock, so each
    // launch starts at a different point in the sequence.
    MathUtil.seed = -739132197L;
    int advanceCount = (int)System.currentTimeMillis() & 0xFFFF;
    for (; advanceCount > 0; advanceCount--) {
      MathUtil.random();
    }
    TrackManager.init();
    SystemInit.initTables();
    SystemInit.initData();
    Engine.init();
    Settings.records = new int[2][13];
    Level.init(this);
    // Screen 0 sets up the first loading sequence. State 1 enables painting, and run() then
    // switches to state 2 on its next pass.
    setScreen(0);
    setState(1);
    soundPlayer = SoundPlayer.getInstance();
    // Registers this canvas as the player's GameListener.
    soundPlayer.setListener(this);
    loadSounds();
    for (int i = 0; i < 20; i++) {
      labels[i] = "";
    }
    // Marks setup complete; run() uses this flag in its loop condition.
    initialized = true;
  }

  public final synchronized void start() {
  // Start or resume the game loop
    if (gameThread == null) {
      // A new thread is created only when none is recorded, so repeated start() calls do not add
      // threads.
      gameThread = new Thread(this);
      gameThread.start();
    }
  }

  public final synchronized void stop() {
  // Stop the game loop
    gameThread = null;
  }

  public final void keyRepeated(int keyCode) {
  // MIDP key-repeat callback (unused)
  }

  public final void keyReleased(int keyCode) {
    KeyState.setKey(keyCode, false);
  }

  public final void keyPressed(int keyCode) {
    // On screen 8 an active overlay takes every key press, and KeyState is not updated.
    if (screen == 8) {
      if (Level.overlay.isActive()) {
        Level.overlay.handleKey(keyCode);
        return;
      }
    }
    KeyState.setKey(keyCode, true);
    // KeyMapper.map combines the new code with the current key mask.
    KeyState.keys = KeyMapper.map(keyCode, KeyState.keys);
    if (KeyMapper.usesSoftKeys()) {
      // Key state 64 is turned into a left soft key press
      if (KeyState.keys == 64) {
        // Cleared first so that only the left soft key remains pressed.
        KeyState.clear();
        KeyState.setKey(-6, true);
      }
    }
  }

  public final void hideNotify() {
  // Mute sound when the app goes to background (onHideState(0) does not pause; only arg 2 does)
    hidden = true;
    soundPlayer.setActive(false);
    onHideState(0);
  }

  public final void showNotify() {
  // Restore sound when the app returns to foreground (onShowState(0) does not resume; only arg 2 does)
    hidden = false;
    soundPlayer.setActive(true);
    onShowState(0);
  }

  public static void onHideState(int arg) {
  // Pauses a running game; only arg 2 triggers the pause
    if (state == 2) {
      if (arg == 2) {
        // Keys are dropped and focusChanged is set, so the first updateFrame after a resume
        // receives skipInput true.
        KeyState.keys = 0;
        KeyState.focusChanged = true;
        soundPlayer.stop();
        arg = 1;
      } else {
        arg = 0;
      }
      // arg is reused as a flag recording whether the pause applies.
      if (arg != 0) {
        setState(3);
        return;
      }
    }
  }

  public final void sizeChanged(int w, int h) {
  // Screen dimensions changed (orientation change, etc.)
    height = h;
    width = w;
  }

  public static void onShowState(int arg) {
  // Resumes a paused game; only arg 2 triggers the resume
    if (state == 3) {
      if (arg == 2) {
        KeyState.keys = 0;
        KeyState.focusChanged = true;
        arg = 1;
      } else {
        arg = 0;
      }
      if (arg != 0) {
        KeyState.keys = 0;
        setState(2);
        // updateFrame counts this down once per frame, so about frameRate frames after a resume it
        // reaches zero, reloads the sounds stopped by the pause and, on screens 4 and 8, resets
        // the tracks.
        resumeCountdown = frameRate;
      }
    }
  }

  public final void run() {
  // Main game loop: logic, repaint, then sleep for the rest of the frame
    while (gameThread != null || !initialized) {
      try {
        long work;
        if (hidden) {
          // A hidden canvas skips logic, painting and sleeping for this pass.
          continue;
        }
        // State 1 lasts one pass: it records frameStart, used later for frameTime, and moves to
        // running.
        if (state == 1) {
          frameStart = System.currentTimeMillis();
          setState(2);
        }
        if (state == 2) {
          // focusChanged is read and cleared in one place so that only one frame sees it.
          boolean paused = KeyState.focusChanged;
          KeyState.focusChanged = false;
          updateFrame(paused);
        }
        if (state == 4) {
          midlet.notifyDestroyed();
        }
        if (initialized) {
          repaint();
          serviceRepaints();
          // With timing disabled work stays 0, so the full delay is slept.
          work = 0L;
          if (timingEnabled) {
            long t0 = System.currentTimeMillis();
            long t1 = System.currentTimeMillis();
            frameTime = (int)(t1 - frameStart);
            // work is the time since the previous sleep ended, i.e. this frame's logic and
            // painting.
            work = t1 - lastFrameEnd;
            long elapsed = t0 - fpsWindowStart;
            // Frames are counted in one-second windows; at the end of each window the count moves
            // to lastFps.
            if (elapsed >= 1000L) {
              lastFps = framesThisWindow;
              framesThisWindow = 0;
              fpsWindowStart = System.currentTimeMillis();
            }
            framesThisWindow++;
          }
          long delay;
          // In game the period follows frameRate, with 12 treated as 11: (11 + 1000) / 11 = 91 ms,
          // so 20 ms of work leaves a 71 ms sleep.
          if (screen == 6 && timingEnabled) {
            int fps = frameRate;
            if (fps == 12) {
              fps = 11;
            }
            delay = (fps + 1000) / fps - work;
          } else {
            // Every other screen uses a fixed 84 ms period.
            delay = 84L - work;
          }
          // At least 1 ms is always slept, even when the frame overran its period.
          if (delay < 1L) {
            delay = 1L;
          }
          try {
            if (delay > 0L) {
              Thread.sleep(delay);
            }
          } catch (Exception _ex) {
          }
          if (timingEnabled) {
            lastFrameEnd = System.currentTimeMillis();
          }
        }
      } catch (Exception _ex) {
      }
      initialized = true;
    }
  }

  public final void paint(Graphics g) {
  // Main draw dispatcher
    try {
    // Nothing is drawn until setState(1) has set canPaint.
    if (!(canPaint)) return;
    // Each paint checks visibility; both calls pass 3, and only arg 2 makes them act.
    if (!(isShown())) {
      onHideState(3);
    } else if (state == 3) {
      onShowState(3);
    }
    // painting blocks a nested paint while one is still drawing; all three exit paths reset it.
    if (painting) return;
    painting = true;
    switch (state) {
      default: {
        // Every state other than running draws a black 240 x 432 frame.
        g.setColor(0);
        g.setClip(0, 0, 240, 432);
        g.fillRect(0, 0, 240, 432);
      } break;
      case 2: {
        switch(screen) {
          default:
                break;
          case 0: case 3:
                Level.drawLoading(g, stepCounter, stepLimit); break;
          case 1: case 4:
                Level.draw(g); break;
          case 6: try {
                // Render errors are caught so that the painting flag is still reset normally.
                Display.render(g); } catch (Exception e) {} break;
          case 7: case 10:
                // With an overlay mode set, the game scene is drawn first and the menu on top of
                // it.
                if(Level.overlayMode > 0)try {
                  Display.render(g); } catch (Exception e) {}
                Level.draw(g); break;
          case 8:
                if (Level.overlay.isActive()) { Level.overlay.paint(g); } break;
          case 2: {
              int logoY;
              int logoX;
        // White background, with the logo centred on the screen through anchor 3 (HCENTER |
        // VCENTER).
        g.setGrayScale(255);
        g.fillRect(0,0,240, 432);
  if (logoImage != null) {
  g.setClip(0,0,240, (432));
          logoY = (216);
          logoX = 240/2;
        if (logoIndex == 1 && Level.layout != 1) {
      // Lower the second logo and show only its upper part
      logoY = (432/2)+(logoImage.getHeight()*205/1000/2);
      g.setClip(0,logoY-(logoImage.getHeight()/2),
                240,
                logoImage.getHeight()*795/1000);
        }
        g.drawImage(logoImage, logoX, logoY, 3);
  }
          } break;
          case 5: {
              Level.drawLoading(g, stepCounter, stepLimit);
              // Set at loading step 5 of screen 5, after the pre-match menu has been opened.
              if (showPreMatch) {
                Level.overlayMode = 1;
                Level.draw(g);
              }
          } break;
          }
      } break;
    }
    painting = false;
  } catch (Exception ex) {
      painting = false;
    }
    finally {
      painting = false;
    }
}

  public static void setState(int newState) {
    // Any state change drops the held keys.
    KeyState.keys = 0;
    state = newState;
    switch (state) {
      default: break;
      case 2: {
        Level.overlayMode = 5;
      } break;
      case 3: {
        soundPlayer.stop();
        Display.clearReplayRequests();
        pointerDown = false;
        Level.pendingMenu = -1;
        // Pausing during a game (screen 6) ends it unless TrackManager.gameMode is 7 or 16. In
        // Level.gameMode 4 it only flags a pause request on the controlled track; otherwise both
        // tracks are marked finished.
        if (screen == 6) {
          if (TrackManager.gameMode != 7 && TrackManager.gameMode != 16) {
            if (Level.gameMode != 4) {
              Level.counters[1] = 0;
              TrackManager.tracks[1].finished = true;
              TrackManager.tracks[0].finished = true;
            } else {
              TrackManager.tracks[TrackManager.getControlledTeam()].pauseRequested = true;
            }
            if (Level.gameMode == 4) {
              if (Level.lastMenu == 1) {
                // From menu 1, the pending menu becomes LINK; from any other menu it is the last
                // menu.
                Level.pendingMenu = Level.LINK;
              } else {
                Level.pendingMenu = Level.lastMenu;
              }
            } else {
              Level.pendingMenu = Level.lastMenu;
            }
          }
        }
      } break;
      case 1: {
        canPaint = true;
      } break;
    }
  }

  public static void setScreen(int newScreen) {
    // Screen 4 and screen 7 use oldScreen to tell where they were entered from.
    int oldScreen = screen;
    KeyState.keys = 0;
    screen = newScreen;
    switch (screen) {
      default: break;
      case 11: {
        switch (Level.exitOption) {
          // Case 2 falls through to case 1: exitOption 2 shows message 37 and then 34 twice, 1 shows
          // 34 twice and 3 shows 34 once. Any other exitOption returns without a message.
          default: return;
          case 2: Level.showMessage(37, 29);
          case 1: Level.showMessage(34, 29); break;
          case 3: break;
        }
        Level.showMessage(34, 29);
      } break;
      case 0: {
        // Loading starts at -2 with 16 steps. updateFrame then loads at count 0, runs steps 0 to
        // 15, and at count 18 moves to nextScreen.
        stepCounter = -2;
        drawMode = 2;
        stepLimit = 16;
        nextScreen = 1;
      } break;
      case 2: {
        // -1 makes the first splash frame call Level.load and show logo 0.
        logoIndex = -1;
        logoImage = null;
      } break;
      case 3: {
        Sprite.orientation = 0;
        Level.prepare();
        stepCounter = -2;
        drawMode = 1;
        stepLimit = 16;
        nextScreen = 4;
        soundPlayer.stop();
      } break;
      case 4: {
        if (logoImage != null) { logoImage = null; }
        Level.selection = -1;
        // Coming back from screen 8 skips this reset; screen 8 does its own reset once
        // resumeCountdown reaches zero.
        if (oldScreen != 8) {
          TrackManager.reset(0);
        }
        Level.initMenu();
        // The main menu opens only before the first game has started.
        if (!Level.started) {
          Level.openMainMenu();
        }
      } break;
      case 5: {
        Sprite.orientation = Display.screenMode;
        Level.prepare();
        stepCounter = -2;
        drawMode = 3;
        loadFailed = 0;
        stepLimit = 16;
        // Level.skipGame sends loading straight to the post-game screen 7 instead of the game
        // screen 6.
        if (Level.skipGame) {
          nextScreen = 7;
        } else {
          nextScreen = 6;
        }
        showPreMatch = false;
        extraFlag = false;
        soundPlayer.stop();
      } break;
      case 6: {
        if (Level.gameMode == 4) {
          // Only the first game in mode 4 arms restartPending and restarts frame parity at 0,
          // because Level.started stays true afterwards.
          if (!Level.started) {
            KeyState.keys = 0;
            restartPending = true;
            frameParity = 0;
          }
        }
        Level.started = true;
      } break;
      case 7: {
        // Leaving a game: stop running track effects, then pick the follow-up menu
        if (oldScreen == 6) {
          Level.returning = true;
          Level.pendingMenu = -1;
          for (int i1 = 0; i1 < 2; i1++) {
            if (TrackManager.tracks[i1].effect.isRunning()) {
              TrackManager.tracks[i1].effect.stop();
            }
          }
        }
        // Outcome 3 opens menu 6. Outcome 2 opens menu 13 when no next stage exists (nextStage
        // -1), otherwise menu 7.
        if (TrackManager.outcome == 3 || TrackManager.outcome == 2) {
          if (TrackManager.outcome == 3) {
            Level.openMenu(6);
            break;
          }
          if (Level.nextStage == -1) {
            Level.openMenu(13);
            break;
          }
          if (TrackManager.outcome == 2) {
            Level.openMenu(7);
            break;
          }
          Level.openMenu(6);
          break;
        }
        // Outcome 1 in gameMode 1 with subMode 2 also opens menu 6, remembering the last menu when
        // coming from the game.
        if (TrackManager.outcome == 3 || (TrackManager.outcome == 1 && Level.gameMode == 1 && Level.subMode == 2)) {
          if (oldScreen == 6) {
            Level.pendingMenu = Level.lastMenu;
          }
          Level.openMenu(6);
          break;
        }
        // In mode 4 the link menu 1 opens, with LINK pending if the game was started from menu 1.
        if (Level.gameMode == 4) {
          if (oldScreen == 6) {
            if (Level.lastMenu == 1) {
              Level.pendingMenu = Level.LINK;
            } else {
              Level.pendingMenu = Level.lastMenu;
            }
          }
          Level.openMenu(1);
          break;
        }
        if (oldScreen == 6) {
          Level.pendingMenu = Level.lastMenu;
        }
        // Other games open menu 6 for track modes 4 and 15, and the PAUSE menu for the rest.
        if ((TrackManager.gameMode == 4) || (TrackManager.gameMode == 15))
          Level.openMenu(6);
        else Level.openMenu(Level.PAUSE);
      } break;
      case 8: {
        // Fader mode 1 on entry; leaving screen 8 sets mode 3.
        ScreenFader.setMode(1);
        Level.overlay.reset();
      } break;
      case 10: {
        // LINK stays pending behind menu 12.
        Level.pendingMenu = Level.LINK;
        Level.openMenu(12);
      } break;
    }
  }

  private static void updateFrame(boolean skipInput) {
  // Per-frame logic for the current screen
    KeyState.clear();
    // Starts at -1 and only ever counts down, so it reaches zero only after onShowState has set it
    // to frameRate.
    resumeCountdown--;
    if (resumeCountdown == 0) {
      loadSounds();
    }
    if (Level.gameMode == 4) {
      // Linear congruential step keeps the random sequence in sync in this mode
      MathUtil.seed = 1103515245 * TrackManager.randomSeed + 12345;
    }
    // Keys are polled after the clear, so each frame sees only the current input.
    KeyState.poll();
    switch (screen) {
      case 1:
      case 4: {
        break;
      }
      case 2: {
          // Splash logos, each shown for about three seconds
          int targetScreen = -1;
          // Milliseconds since the current logo appeared, compared against 3000 below.
          int delta = (int)System.currentTimeMillis() - logoTimestamp;
          if (logoIndex < 0) { Level.load(); }
          if (delta > 3000 || logoIndex < 0) {
              logoIndex++;
              // At index 3 the last logo is kept while screen 3 starts; entering screen 4 releases
              // it.
              if (logoIndex != 3) logoImage = null;
              if (logoIndex >= 3) targetScreen = 3;
              else {
                  logoImage = ResourceLoader.loadImage("/logo" + logoIndex + ".png");
              }
              logoTimestamp = (int)System.currentTimeMillis();
          }
          if (targetScreen >= 0) { setScreen(targetScreen); }
          return;
      }
      case 3: case 5: case 0: {
        // Loading screens advance one step per frame
        stepCounter++;
        loadFailed = 0;
        // Count 0 is the load itself. A failure or exception sets -1, so the next frame increments
        // back to 0 and loads again.
        if (stepCounter == 0) {
          try {
            switch (screen) {
              case 0: case 3: case 5: {
                Level.load();
                Display.releaseAssets();
              } break;
              default: break;
            }
            if (loadFailed != 0) {
              stepCounter = -1;
            }
          } catch (Exception ex) {
            stepCounter = -1;
          }
        }
        // Checked before the step runs, so step work happens only while the count is between 0 and
        // stepLimit - 1.
        if (isStepDone()) {
          pendingKey = -1;
          setScreen(nextScreen);
        } else {
          if (stepCounter >= 0 && stepCounter < stepLimit) {
            switch (screen) {
              default: break;
              case 3: case 0: {
                Level.loadStep(drawMode, stepCounter, pendingKey);
              } break;
              case 5: {
                // Screen 5 splits its 16 steps: 0 to 5 level steps (opening the pre-match menu at
                // 5), 6 to 12 Display phases 0 to 6, and 13 to 15 track steps 0 to 2.
                if (stepCounter < 6) {
                  Level.loadStep(drawMode, stepCounter, pendingKey);
                  if (stepCounter == 5) {
                    Level.openMenu(Level.PREMATCH);
                    showPreMatch = true;
                  }
                } else if (stepCounter < 13) {
                  Display.initPhase(stepCounter - 6);
                } else if (stepCounter < 16) {
                  TrackManager.loadStep(stepCounter - 13);
                }
                Thread.yield();
              } break;
            }
          }
        }
        // A failure reported during a step also restarts loading from count 0 on the next frame.
        if (loadFailed != 0 && stepCounter > 0) {
          stepCounter = -1;
        }
        return;
      }
      case 6: {
        // In-game frame
        Level.update(KeyState.keys, false);
        if (Level.gameMode == 4) {
          // Set back to true at the end of a full game frame, so in mode 4 timing stays off only
          // on frames that return early.
          timingEnabled = false;
        }
        // In mode 4, a pause this phone has sent (pauseSent) or an opponent pause request finishes the player's track,
        // which leads to screen 7 just below.
        if (Level.gameMode == 4 && (pauseSent || TrackManager.tracks[TrackManager.getOpposingTeam()].pauseRequested)) {
          TrackManager.tracks[TrackManager.getOpposingTeam()].pauseRequested = false;
          pauseSent = false;
          TrackManager.tracks[TrackManager.getControlledTeam()].finished = true;
        }
        // A finished track on either side ends the game, leading to screen 7.
        if (TrackManager.tracks[0].finished || (TrackManager.tracks[1].finished)) {
          setScreen(7);
          return;
        }
        if (TrackManager.tracks[0].resetRequested || TrackManager.tracks[1].resetRequested) {
          // Reset requests are always cleared, but only link status 2 leads to screen 10.
          if (Engine.linkStatus(TrackManager.linkId) == 2) {
            setScreen(10);
          }
          TrackManager.tracks[0].resetRequested = false;
          TrackManager.tracks[1].resetRequested = false;
          return;
        }
        // Alternates between 0 and 1, choosing the savedKeys slot for this frame.
        frameParity = frameParity ^ 1;
        if (Level.gameMode == 4 && (Level.started)) {
          if (TrackManager.gameMode == 16 || TrackManager.gameMode == 7) {
            savedKeys[frameParity] = KeyState.keys;
          } else {
            // The first synced frame after a mode 4 start sends no keys.
            if (restartPending) {
              restartFlag = false;
              KeyState.keys = 0;
              restartPending = false;
            }
            Engine.syncInput();
          }
        }
        timingEnabled = true;
        TrackManager.update(skipInput);
        Display.tick();
        return;
      }
      case 7: case 10: {
        Level.overlayMode = 1;
      } break;
      case 8: {
        // Tracks are reset once, when the resume countdown runs out on this screen.
        if (resumeCountdown == 0) {
          TrackManager.reset(0);
        }
        if (Level.overlay.isActive()) {
          try {
            // While the overlay is active, each frame waits an extra 100 ms before updating it.
            Thread.sleep(100);
          } catch (Exception ex) {}
          Level.overlay.update();
          return;
        }
        ScreenFader.setMode(3);
        setScreen(4);
        return;
      }
      case 11: {
        Level.returning = false;
        // The app exits only when the menu result has either of the bits in 0x50 set.
        if((Level.getMenuResult() & 0x50) != 0)
        midlet.notifyDestroyed();
        return;
      }
      default: {
        return;
      }
    }
    // Screens 1, 4, 7 and 10 reach this point; the others return inside the switch.
    if (screen == 4 && resumeCountdown == 0) {
      TrackManager.reset(0);
    }
    Level.update(KeyState.keys, skipInput);
    // Keys are consumed here so that the next frame starts from a fresh poll.
    KeyState.keys = 0;
  }

  private static void loadSounds() {
    // Register each sound whose file exists in one of the supported formats
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < SND_FORMATS.length; j++) {
        int sz = ResourceLoader.resourceLength("/snd" + i + SND_FORMATS[j]);
        if (sz > 0) {
          // Each sound index is loaded at most once, using the first format whose file has a
          // nonzero length.
          soundPlayer.load(i);
          break;
        }
      }
    }
  }

  public static boolean isStepDone() {
    // With stepLimit 16 this becomes true at count 18, two frames after the last step.
    return (stepCounter >= stepLimit + 2);
  }

  public final void pointerPressed(int x, int y) {
    Level.setPointer(x, y);
    pointerDown = true;
    pointerX = x;
    pointerY = y;
  }

  public final void pointerReleased(int x, int y) {
    pointerDown = false;
    pointerX = x;
    pointerY = y;
    // -1, -1 tells Level that no pointer is down.
    Level.setPointer(-1, -1);
  }

  public final void pointerDragged(int x, int y) {
    pointerDown = true;
    pointerX = x;
    pointerY = y;
    Level.setPointer(x, y);
  }

  public static void playSound(int k, int flags) {
    if (soundPlayer.isEnabled()) {
      // Bit 2 of flags makes the sound loop forever. Otherwise it plays once, always from the start.
      if ((flags & 2) == 2) {
        soundPlayer.setLoopCount(-1);
      } else {
        soundPlayer.setLoopCount(1);
      }
      soundPlayer.setPosition(0);
      soundPlayer.play(k);
    }
  }

  public static void resetSound() {
    soundPlayer.stop();
  }

  public static void setSoundActive(boolean p) {
    soundPlayer.setActive(p);
  }

  public static void triggerSound(int idx) {
    // Gated by the soundEnabled flag, while playSound is gated by the player's own enabled state.
    if (soundEnabled) {
      soundPlayer.trigger(idx);
    }
  }

  public static boolean isSoundActive() {
    return soundPlayer.isEnabled();
  }

  public static boolean isSoundLoaded(int idx) {
    // Set by loadSound and cleared by stopAllSounds.
    return soundLoaded[idx];
  }

  public static void setSoundEnabled(boolean enabled) {
    soundEnabled = enabled;
  }

  public static void stopAllSounds() {
    soundPlayer.stop();
    for (int i = 0; i < 3; i++) {
      // Every index is unloaded and marked not loaded, so the next loadSounds registers them
      // again.
      soundPlayer.unload(i);
      soundLoaded[i] = false;
    }
  }

  public final byte[] loadSound(int idx) {
    byte[] data = null;
    // .wav is tried before .mid; the first file found is returned and marks the index loaded,
    // otherwise null.
    for (int j = 0; j < SND_FORMATS.length; j++) {
      data = ResourceLoader.loadBytes("/snd" + idx + SND_FORMATS[j]);
      if (data != null) {
        soundLoaded[idx] = true;
        return data;
      }
    }
    return null;
  }

  public static void clearBuffers() {
    // Zeros both 90-byte buffers; each assignment writes pb1 first, then pb2 from the same value.
    for (int i = 0; i < 90; i++) {
      pb2[i] = pb1[i] = 0;
    }
  }

  /**
   * Target rate used for the in-game frame period and for the resume countdown.
   */
  public static int frameRate      = 12;
  public static int auxValue;
  private static Thread gameThread    = null;
  private static volatile boolean canPaint        = false;
  private static int width        = 0;
  private static int height       = 0;
  /**
   * 1 starting, 2 running, 3 paused, 4 exiting; only changed through setState.
   */
  private static int state            = 0;
  public static int screen        = 0;
  public static Image logoImage  = null;
  private static int logoIndex;
  private static int logoTimestamp;
  /**
   * Frames left before sounds reload after a resume; negative when no countdown is running.
   */
  private static int resumeCountdown    = -1;
  /**
   * Loading progress: -2 on entry, 0 is the load, 0 to stepLimit - 1 are steps, stepLimit + 2
   * means done.
   */
  private static int stepCounter      = 0;
  private static int stepLimit        = 0;
  private static int nextScreen       = 0;
  private static int drawMode         = 0;
  public static int pendingKey    = -1;
  private static final String[] SND_FORMATS = {
    ".wav",
    ".mid"
  };
  public static int loadFailed        = 0;
  private static long fpsWindowStart  = 0;
  private static int framesThisWindow = 0;
  private static int lastFps      = 0;
  private static long lastFrameEnd    = 0;
  private static long frameStart      = 0;
  private static int frameTime    = 0;
  /**
   * Guard flag for paint, volatile because the loop thread and the display callbacks both touch
   * it.
   */
  private static volatile boolean painting    = false;
  public static boolean showPreMatch    = false;
  private static boolean soundLoaded[] = new boolean[3];
  private static SoundPlayer soundPlayer  = null;
  /**
   * Written by the visibility callbacks and read by the loop thread, hence volatile.
   */
  private static volatile boolean hidden   = false;
  private static volatile int pendingState     = 0;
  private static volatile int pendingScreen    = 0;
  private static boolean soundEnabled;
  public static int extraCounter;
  public static boolean extraFlag;
  public static int frameParity     = 0;
  public static int[] savedKeys     = new int[2]; // saved key state per frame parity
  private static boolean timingEnabled = true; // if false, frame timing is not measured
  public static ProjectMain midlet        = null;
  private static boolean initialized  = false;
  protected static int pointerX;
  protected static int pointerY;
  protected static boolean pointerDown;

  public static int sceneIndex = 0;
  public static byte[] smallBuffer1 = new byte[18];
  public static byte[] smallBuffer2 = new byte[18];
  private static byte[] pb1 = new byte[90];
  private static byte[] pb2 = new byte[90];
  public static boolean pauseSent;
  public static boolean optionA = false;
  public static boolean optionB = false;
  public static boolean optionC = false;
  public static boolean restartPending  = false;
  public static int counterL = 0;
  public static int counterM = 0;
  public static boolean restartFlag = false;
  public static int selectedIndex = -1;
  public static int auxIndex = -1;
  /**
   * Filled with empty strings in the constructor, so no entry is null.
   */
  private static String[] labels = new String[20];

}
