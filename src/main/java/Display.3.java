import javax.microedition.lcdui.Image;

/**
 * Static camera, sprite-list, replay and HUD animation state, all advanced once per frame by
 * tick().
 */
public final class Display {
    private static int viewHeight3;
    public static int frameCount;
    public static boolean sequenceFinished;
    private static int heightFactor = -5251;
    private static int tuningValue = 129;
    public static int screenOffsetX;
    public static int screenOffsetY;
    private static Image images;
    private static short[] shortTable;
    private static byte[] dataBytes;
    private static byte[] extraBytes;
    private static int viewWidth;
    private static int viewHeight;
    private static int lastBallFrame = 0;
    private static int[] crowdFlashPos;
    private static int[] crowdFlashTimer;
    private static int[][] crowdFrames;
    public static int screenMode;
    public static int viewWidth2;
    public static int viewHeight2;
    private static int fixedMarginX;
    private static int fixedMarginY;
    private static int[][] fixedSpritePos;
    private static int extraMarginX;
    private static int extraMarginY;
    private static int[] extraSpriteCoords;
    private static int sideMarginX;
    private static int sideMarginY;
    private static int[][] sideSpritePos;
    private static int adTimer;
    private static int adScroll;
    private static int adIndex;
    private static int replayAdScroll;
    private static int replayAdIndex;
    private static int[][] goalPostPoints = {
         {
            10948, 0}, {
            13674, 0}, {
            10948, 32015}, {
            13674, 32015}
    };
    private static int goalPostMarginX;
    private static int goalPostMarginY;
    private static int flashCounter;
    public static boolean flashActive;
    private static int shortShift;
    private static int longShift;
    private static int sideShift;
    private static int rampLength;
    private static int rampTime;
    private static boolean linearMotion;
    private static int moveStartX;
    private static int moveStartY;
    private static int moveStepX;
    private static int moveStepY;
    private static int moveStep;
    private static int moveSteps;
    private static int moveMode;
    private static int maxSpeed;
    private static int cameraMode;
    private static int[] focusTarget;
    private static int targetWorldX;
    private static int targetWorldY;
    private static int panSide;
    private static boolean clampTarget;
    private static boolean lockVertical;
    private static boolean lockHorizontal;
    private static boolean snapCamera;
    private static int cameraX;
    private static int cameraY;
    private static int[] cutscenePoints;
    public static int[] projected = new int[2];
    public static int particleCount;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleLayer;
    private static int[] layerDriftX;
    private static int[] layerFallY;
    private static int particleAnchorX;
    private static int playbackSpeed;
    private static int highlightKind;
    public static boolean replayMode;
    private static int recordSize;
    private static short[] recordBuffer;
    private static int recordPos;
    private static boolean recording;
    private static int playbackLimit;
    private static short[] playbackBuffer;
    private static int playbackPos;
    private static int playbackMark;
    private static int playbackLast;
    private static int replayEventHigh;
    private static int replayEventLow;
    public static boolean paused;
    private static int stepSize;
    private static int stepHold;
    public static boolean stepBackRequested;
    public static boolean stepForwardRequested;
    public static boolean rewindRequested;
    public static boolean fastForwardRequested;
    public static int playerMarginX;
    public static int playerMarginY;
    public static int bannerState;
    private static int bannerWidth = 48;
    private static final int bannerStopX;
    private static int bannerNextContent;
    private static int bannerContent;
    private static int bannerSpeed;
    private static int bannerX;
    private static int bannerAlpha;
    private static int bannerFadeDir;
    public static int bannerFadeStep;
    private static int bannerType;
    private static int[] bannerData;
    private static int bannerHold;
    private static int effectTarget;
    private static boolean effectActive;
    private static int effectPending;
    private static int effectParam;
    private static int effectTimer;
    private static int effectKind;
    private static int[] confetti;
    private static int confettiAge;
    private static int confettiFade;
    private static int confettiCount;
    private static boolean confettiActive;
    private static int animIndex;
    private static int animTick;
    private static int[] animDelays;
    private static int[][] spritePos;
    private static int[][] drawList;
    private static int drawCount;
    private static byte[] depthSlots;
    private static int depthSlotCount;
    private static int[] spriteDepth;
    private static int hiddenMarker;
    public static int replayCameraMode;
    private static boolean replayCameraFlag;
    private static int tickerBreak;
    public static int tickerDelay;
    private static int[] tickerItems;
    private static int tickerIndex;
    private static int tickerLength;
    private static int tickerCountdown;
    private static int markerWorldX;
    private static int markerWorldY;
    public static boolean tickerDone;

    /**
     * Advances one frame: picks and moves the camera, projects and depth-sorts sprites, and
     * animates HUD pieces, then plays back or records the camera. Nothing runs while gameState is
     * 7, and replay skips the live camera and sprite work.
     */
    public static void tick() {
        if (GameCanvas.gameState != 7) {
            if (!replayMode) {
                // The flash counter rises only on even frames, so 7 counts last about 14 ticks.
                if (flashActive && frameCount % 2 == 0 && ++flashCounter >= 7) {
                    flashActive = false;
                    flashCounter = 0;
                }
                // Advance the ball animation frame while the ball moves
                int deltaX = Engine.ball[0] - viewWidth;
                int deltaY;
                if ((deltaY = Engine.ball[1] - viewHeight) != 0 || deltaX != 0) {
                    // A ball at height 50 or more gets a random frame 0..7, retried until it
                    // differs from last tick's frame.
                    if (Engine.ball[2] >= 50) {
                        do {
                            Engine.ball[9] = MathUtil.abs(MathUtil.random() & 7);
                        } while (lastBallFrame == Engine.ball[9]);
                    } else {
                        // The thresholds scale with frame rate. At 20 fps fastSpeed is 256 and
                        // slowSpeed is 128.
                        int fastSpeed = (int) (5120.0 / GameCanvas.fps);
                        int slowSpeed = (int) (2560.0 / GameCanvas.fps);
                        int speed;
                        if (!TrackManager.isSetPiece() && (Engine.ball[6] & 0xc) == 0) {
                            // The owner index packs the team in bit 0 and the player in the rest,
                            // so 5 means team 1, player 2.
                            int owner = Engine.ball[10];
                            int[] player;
                            int pace;
                            // With an owner, speed is picked to land in a band: pace under 180
                            // steps 1 frame, up to 256 steps 2, and above that steps 3.
                            if ((pace = (player = Engine.players[owner & 1][owner >> 1])[23]) < 180) {
                                speed = slowSpeed >> 1;
                            } else if (pace <= 256) {
                                speed = slowSpeed + 1;
                            } else {
                                speed = fastSpeed + 1;
                            }
                        } else {
                            speed = MathUtil.sqrt(Engine.ball[3] * Engine.ball[3] + Engine.ball[4] * Engine.ball[4]
                                    + Engine.ball[5] * Engine.ball[5]);
                        }
                        if (speed > fastSpeed) {
                            // + binds before &, so the frame wraps within 0..7. For example, 6 + 3
                            // gives 1.
                            Engine.ball[9] = Engine.ball[9] + 3 & 7;
                        } else if (speed > slowSpeed) {
                            Engine.ball[9] = Engine.ball[9] + 2 & 7;
                        } else {
                            Engine.ball[9] = Engine.ball[9] + 1 & 7;
                        }
                    }
                }
                viewWidth = Engine.ball[0];
                viewHeight = Engine.ball[1];
                lastBallFrame = Engine.ball[9];
                lockVertical = false;
                lockHorizontal = false;
                maxSpeed = 7;
                linearMotion = false;
                // Choose what the camera follows
                switch (TrackManager.gameMode) {
                case 1:
                    switch (TrackManager.matchState) {
                    case 1:
                        // These checks on cameraMode stop the focus from being reset every tick
                        // while the same mode is running.
                        if (cameraMode != 2) {
                            cameraMode = 2;
                            focusTarget = Engine.players[0][0];
                            clampTarget = false;
                        }
                        break;
                    case 2:
                        if (TrackManager.simulationState == 0) {
                            cameraMode = 3;
                            targetWorldX = 12311;
                            switch (TrackManager.frameParity) {
                            case 0:
                                targetWorldY = 8003;
                                break;
                            case 1:
                                targetWorldY = 24009;
                                break;
                            case 2:
                                cameraMode = 0;
                                break;
                            default:
                                break;
                            }
                            break;
                        }
                        cameraMode = 0;
                        break;
                    case 3:
                    case 4:
                        cameraMode = 0;
                        break;
                    case 8:
                        if (cameraMode != 12) {
                            cameraMode = 12;
                            focusTarget = Engine.players[TrackManager.focusTeam][TrackManager.focusIndex];
                            clampTarget = false;
                        }
                        break;
                    case 11:
                        // The sequence starts only when no mode from 5 to 9 is already running, so
                        // it is not restarted every tick.
                        if (screenMode != 1 && screenMode != 2 && cameraMode != 5 && cameraMode != 6
                                && cameraMode != 7 && cameraMode != 8 && cameraMode != 9) {
                            targetWorldX = cutscenePoints[2];
                            if (TrackManager.userTeam() == 0) {
                                targetWorldY = cutscenePoints[1];
                            } else {
                                targetWorldY = cutscenePoints[0];
                            }
                            lockVertical = false;
                            lockHorizontal = false;
                            maxSpeed = 4;
                            cameraMode = 5;
                            snapCamera = true;
                            clampTarget = false;
                        }
                        break;
                    case 20:
                        cameraMode = 0;
                        clampTarget = false;
                        break;
                    case 31:
                        if (TrackManager.selectedPlayer != null) {
                            cameraMode = 2;
                            focusTarget = TrackManager.selectedTarget;
                            snapCamera = false;
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                case 2:
                    if (TrackManager.matchType == 2) {
                        if (!TrackManager.isSetPiece() && !Engine.isStoppage() && !Engine.isRestart()) {
                            if ((focusTarget = Engine.nearestPlayer()) != null) {
                                cameraMode = 2;
                                break;
                            }
                            cameraMode = 0;
                            break;
                        }
                        cameraMode = 0;
                        clampTarget = true;
                        break;
                    }
                    if (!TrackManager.isSetPiece() && !Engine.isStoppage() && !Engine.isRestart()) {
                        if ((focusTarget = Engine.nearestPlayer()) != null
                                && MathUtil.distance(focusTarget, Engine.ball) >> 8 < 512) {
                            cameraMode = 2;
                            break;
                        }
                        cameraMode = 0;
                        break;
                    }
                    if (TrackManager.isSetPiece()) {
                        cameraMode = 0;
                        clampTarget = true;
                        break;
                    }
                    cameraMode = 1;
                    clampTarget = true;
                    break;
                case 5:
                    if (TrackManager.activePlayer != null && TrackManager.activePlayer[28] == 11) {
                        cameraMode = 2;
                        focusTarget = TrackManager.activePlayer;
                        break;
                    }
                    if (Engine.teamControl(TrackManager.controlTeam) == 2
                            && !TrackManager.teams[TrackManager.controlTeam].locked) {
                        cameraMode = 2;
                        if ((focusTarget = Engine.markerOf(TrackManager.activePlayer)) == null) {
                            cameraMode = 0;
                        }
                        break;
                    }
                    cameraMode = 0;
                    break;
                case 6:
                case 9:
                    if (Engine.teamControl(TrackManager.controlTeam) == 2) {
                        if (TrackManager.matchState == 27) {
                            if (TrackManager.teams[TrackManager.controlTeam].id != 0) {
                                cameraMode = 13;
                            } else if (TrackManager.ballTarget != null) {
                                cameraMode = 10;
                            }
                        } else if (TrackManager.matchState != 28 && TrackManager.matchState != 18
                                && TrackManager.matchState != 19) {
                            if (TrackManager.matchState != 26 && TrackManager.matchState != 17) {
                                cameraMode = 0;
                            } else if (TrackManager.teams[TrackManager.controlTeam].id != 0) {
                                cameraMode = 13;
                            } else {
                                cameraMode = 2;
                                if ((focusTarget = Engine.markerOf(TrackManager.activePlayer)) == null) {
                                    cameraMode = 0;
                                }
                            }
                        } else {
                            cameraMode = 2;
                            focusTarget = TrackManager.activePlayer;
                        }
                    }
                    break;
                case 7:
                case 16:
                    // The pan is set up once on entry. The check on mode 11 keeps later ticks from
                    // resetting it.
                    if (cameraMode != 11) {
                        panSide = -1;
                        targetWorldX = -224;
                        targetWorldY = viewWidth2;
                        lockVertical = true;
                        lockHorizontal = true;
                        clampTarget = false;
                        maxSpeed = 12;
                        linearMotion = true;
                        cameraMode = 11;
                    }
                    break;
                case 8:
                    if (frameCount == 1) {
                        cameraMode = 3;
                        snapCamera = true;
                        targetWorldX = 12311;
                        targetWorldY = 16007;
                        break;
                    }
                    if (frameCount > 22) {
                        if (TrackManager.activePlayer != null && Engine.teamControl(TrackManager.activePlayer[12]) == 2
                                && (TrackManager.matchState == 12 || TrackManager.matchState == 13)) {
                            if (TrackManager.activePlayer[28] == 12) {
                                if (TrackManager.ballTarget != null) {
                                    if (TrackManager.teams[TrackManager.controlTeam].id != 0) {
                                        cameraMode = 13;
                                    } else {
                                        cameraMode = 10;
                                    }
                                }
                            } else if (TrackManager.kickPhase == 0 && TrackManager.ballTarget != null) {
                                cameraMode = 2;
                                focusTarget = TrackManager.activePlayer;
                            }
                        } else {
                            cameraMode = 0;
                        }
                    }
                    break;
                case 18:
                    cameraMode = 3;
                    snapCamera = true;
                    switch (TrackManager.matchState) {
                    case 48:
                        cameraMode = 2;
                        focusTarget = TrackManager.selectedPlayer;
                        break;
                    case 49:
                        break;
                    case 53:
                        cameraMode = 0;
                        break;
                    default:
                        targetWorldX = 0;
                        targetWorldY = 16007;
                        clampTarget = false;
                        break;
                    }
                    break;
                default:
                    cameraMode = 0;
                    break;
                }
                // Work out the world target for the chosen camera mode
                switch (cameraMode) {
                case 0:
                    // Outside this Y window the previous target is kept, so the camera does not
                    // follow the ball past it.
                    if (Engine.ball[1] > -768 && Engine.ball[1] < 32783) {
                        targetWorldX = Engine.ball[0];
                        // This raises the camera target as the ball rises. heightFactor starts at
                        // -5251, so a height of 2000 shifts Y by 2000 * -5251 >> 16 = -161.
                        targetWorldY = (targetWorldY = Engine.ball[1]) + (Engine.ball[2] * heightFactor >> 16);
                    }
                    break;
                case 1:
                    if (Engine.hasBallOwner() && Engine.ballOwner != null
                            && TrackManager.teams[TrackManager.controlTeam].controlled != null
                            && Engine.ballOwner == TrackManager.teams[TrackManager.controlTeam].controlled) {
                        targetWorldX = TrackManager.teams[TrackManager.controlTeam].controlled[0];
                        targetWorldY = (targetWorldY = TrackManager.teams[TrackManager.controlTeam].controlled[1])
                                + (Engine.ball[2] * heightFactor >> 16);
                        break;
                    }
                    if (Engine.ballOwner != null && Engine.hasBallOwner()) {
                        targetWorldX = Engine.ballOwner[0];
                        targetWorldY = (targetWorldY = Engine.ballOwner[1]) + (Engine.ball[2] * heightFactor >> 16);
                        break;
                    }
                    if (Engine.ball[1] > -768 && Engine.ball[1] < 32783) {
                        targetWorldX = Engine.ball[0];
                        targetWorldY = (targetWorldY = Engine.ball[1]) + (Engine.ball[2] * heightFactor >> 16);
                    }
                    break;
                case 2:
                    targetWorldX = focusTarget[0];
                    targetWorldY = focusTarget[1];
                    lockVertical = false;
                    lockHorizontal = false;
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    // While snapCamera is set the camera only jumps to the entry target. Targets
                    // for later stages are picked once the snap is cleared.
                    if (!snapCamera) {
                        switch (cameraMode) {
                        case 6:
                            targetWorldX = cutscenePoints[5];
                            if (TrackManager.userTeam() == 0) {
                                targetWorldY = cutscenePoints[4];
                            } else {
                                targetWorldY = cutscenePoints[3];
                            }
                            maxSpeed = 4;
                            break;
                        case 7:
                            targetWorldX = cutscenePoints[8];
                            if (TrackManager.userTeam() == 0) {
                                targetWorldY = cutscenePoints[7];
                            } else {
                                targetWorldY = cutscenePoints[6];
                            }
                            maxSpeed = 4;
                            break;
                        case 8:
                            targetWorldX = -224;
                            lockVertical = true;
                            targetWorldY = cutscenePoints[10];
                            maxSpeed = 5;
                            break;
                        default:
                            break;
                        }
                        linearMotion = true;
                        // Modes 5 to 9 run in order, each advancing when the camera arrives. Mode
                        // 9 sets sequenceFinished and stays.
                        if (cameraArrived()) {
                            if (cameraMode == 9) {
                                sequenceFinished = true;
                                break;
                            }
                            cameraMode++;
                        }
                    }
                    break;
                case 10:
                    targetWorldX = TrackManager.ballTarget[0];
                    targetWorldY = TrackManager.ballTarget[1];
                    break;
                case 11:
                    targetWorldX = -224 + (viewHeight2 >> 1);
                    lockVertical = true;
                    linearMotion = true;
                    if (panSide >= 0) {
                        maxSpeed = 4;
                    } else {
                        targetWorldY = 32015;
                    }
                    // After arriving the pan reverses: left of X 1200 it heads for Y 32015, right
                    // of it for 0. The camera then sweeps back and forth at speed 3.
                    if (cameraArrived()) {
                        if (screenOffsetX < 1200 && panSide != 1) {
                            panSide = 1;
                            targetWorldY = 32015;
                        }
                        if (screenOffsetX > 1200 && panSide != 0) {
                            panSide = 0;
                            targetWorldY = 0;
                        }
                        targetWorldX = -224;
                        lockVertical = true;
                        maxSpeed = 3;
                    }
                    break;
                case 12:
                    targetWorldX = focusTarget[0] - 768;
                    targetWorldY = focusTarget[1];
                    lockVertical = false;
                    lockHorizontal = false;
                    break;
                case 13:
                    targetWorldX = TrackManager.teams[TrackManager.controlTeam].focusX;
                    targetWorldY = TrackManager.teams[TrackManager.controlTeam].focusY;
                    break;
                default:
                    break;
                }

                // This keeps the world target inside fixed bounds. Screen modes 1 and 2 allow a
                // wider X range.
                if (clampTarget) {
                    if (screenMode != 1 && screenMode != 2) {
                        if (targetWorldX < 1536) {
                            targetWorldX = 1536;
                        }
                        if (targetWorldX > 21806) {
                            targetWorldX = 21806;
                        }
                    } else {
                        if (targetWorldX < 1024) {
                            targetWorldX = 1024;
                        }
                        if (targetWorldX > 24622) {
                            targetWorldX = 24622;
                        }
                    }
                    if (targetWorldY < 0) {
                        targetWorldY = 0;
                    }
                    if (targetWorldY > 32015) {
                        targetWorldY = 32015;
                    }
                }

                project(targetWorldX, targetWorldY, 0);

                // Shift the view ahead of the ball owner depending on facing
                if (cameraMode != 1 && cameraMode != 2 || (Engine.ball[6] & 0x20) == 0 || Engine.ballOwner == null
                        || Engine.teamControl(TrackManager.controlTeam) != 2) {
                    if ((Engine.ball[6] & 0x20) != 0 && Engine.teamControl(TrackManager.controlTeam) == 0
                            && Engine.ballOwner != null) {
                        int angle;
                        if ((angle = Engine.ballOwner[22]) <= 192 && angle >= 64) {
                            if (angle < 192 && angle > 64) {
                                byPoisition(3);
                                projected[0] -= sideShift;
                            } else {
                                byPoisition(5);
                            }
                        } else {
                            byPoisition(2);
                            projected[0] += sideShift;
                        }
                    } else {
                        byPoisition(6);
                    }
                } else {
                    int facingBack = 0;
                    int facingForward = 0;
                    int angle;
                    if ((angle = Engine.ballOwner[22]) <= 192 && angle >= 64) {
                        if (angle < 192 && angle > 64) {
                            facingBack = 1;
                        }
                    } else {
                        facingForward = 1;
                    }
                    if (Engine.attackDirection(TrackManager.controlTeam) == 1) {
                        if (facingBack != 0) {
                            byPoisition(0);
                            projected[0] -= shortShift;
                        } else if (facingForward != 0) {
                            byPoisition(1);
                            projected[0] -= longShift;
                        } else {
                            byPoisition(4);
                        }
                    } else if (facingBack != 0) {
                        byPoisition(1);
                        projected[0] += longShift;
                    } else if (facingForward != 0) {
                        byPoisition(0);
                        projected[0] += shortShift;
                    } else {
                        byPoisition(4);
                    }
                }

                // With the lock flags the target fields already hold screen centres, used without
                // projection: targetWorldY as the centre X and targetWorldX as the centre Y.
                if (!lockHorizontal) {
                    screenOffsetX = projected[0] - (viewWidth2 >> 1);
                } else {
                    screenOffsetX = targetWorldY - (viewWidth2 >> 1);
                }
                if (!lockVertical) {
                    screenOffsetY = projected[1] - (viewHeight3 >> 1);
                } else {
                    screenOffsetY = targetWorldX - (viewHeight3 >> 1);
                }
                // Move the camera towards the target
                if (!snapCamera) {
                    int dx = screenOffsetX - cameraX;
                    int dy = screenOffsetY - cameraY;
                    if (!linearMotion) {
                        // This uses fixed point with 8 fractional bits, and the camera closes
                        // 1/divisor of the remaining gap each frame. Example: a 60 px gap with
                        // divisor 6 gives 60 * 256 / 6 = 2560, which is 10 px.
                        int scaledX = dx << 8;
                        int scaledY = dy << 8;
                        int divisor;
                        // The faster follow (divisor 4) applies when ball flag 4 is set without
                        // 0x100, or when flag 0x10 or 8 is set.
                        if ((Engine.ball[6] & 4) != 0 && (Engine.ball[6] & 0x100) == 0
                                || (((Engine.ball[6] & 0x10) != 0 ? 1 : 0) | ((Engine.ball[6] & 8) != 0 ? 1 : 0)) != 0) {
                            divisor = 4;
                        } else {
                            divisor = 6;
                        }
                        // At 12 fps the divisor is halved (6 to 3, 4 to 2), so each frame closes
                        // twice the share of the gap.
                        if (GameCanvas.fps == 12) {
                            divisor /= 2;
                        }
                        int stepX = scaledX / divisor;
                        int stepY = scaledY / divisor;
                        // During the ramp the step is scaled by rampTime/rampLength in 1/256
                        // units. Example: rampTime 2 and rampLength 8 give 64/256, a quarter of
                        // the step.
                        if (rampTime < rampLength) {
                            stepX = stepX * ((rampTime << 8) / rampLength) >> 8;
                            stepY = stepY * ((rampTime << 8) / rampLength) >> 8;
                        }
                        // Shifting the field itself works only because maxSpeed is set afresh near
                        // the top of each tick. The cap becomes maxSpeed * 16 px per frame, so 7
                        // gives 112 px.
                        maxSpeed <<= 4;
                        if (stepX > maxSpeed << 8) {
                            stepX = maxSpeed << 8;
                        }
                        if (stepY > maxSpeed << 8) {
                            stepY = maxSpeed << 8;
                        }
                        // -maxSpeed << 8 is (-maxSpeed) * 256, the matching negative cap.
                        if (stepX < -maxSpeed << 8) {
                            stepX = -maxSpeed << 8;
                        }
                        if (stepY < -maxSpeed << 8) {
                            stepY = -maxSpeed << 8;
                        }
                        // >> 8 floors, so a small negative step still moves -1 px while a small
                        // positive one moves 0.
                        screenOffsetX = cameraX + (stepX >> 8);
                        screenOffsetY = cameraY + (stepY >> 8);
                        cameraX = screenOffsetX;
                        cameraY = screenOffsetY;
                    } else {
                        // The straight move is planned once per camera mode. While the mode stays
                        // the same, the camera keeps walking the same per-frame step from the
                        // stored start.
                        if (moveMode != cameraMode) {
                            int dist;
                            // Example: a gap of (300, 400) with maxSpeed 4 gives dist 500, divisor
                            // 125 and step (2, 3). A gap within maxSpeed is taken whole in one
                            // step.
                            if ((dist = MathUtil.sqrt(dx * dx + dy * dy)) > maxSpeed) {
                                dx /= dist / maxSpeed;
                                dy /= dist / maxSpeed;
                            }
                            moveStepX = dx;
                            moveStepY = dy;
                            moveStartX = cameraX;
                            moveStartY = cameraY;
                            moveStep = 0;
                            moveSteps = dist / maxSpeed;
                            moveMode = cameraMode;
                        }
                        // Position is the start plus step times count rather than a running sum,
                        // so rounding does not build up between frames.
                        screenOffsetX = moveStartX + moveStepX * moveStep;
                        screenOffsetY = moveStartY + moveStepY * moveStep;
                        moveStep++;
                        cameraX = screenOffsetX;
                        cameraY = screenOffsetY;
                    }
                } else {
                    // A snap jumps straight to the target once and clears itself, so the next
                    // frame smooths again from there.
                    snapCamera = false;
                    cameraX = screenOffsetX;
                    cameraY = screenOffsetY;
                }
                // The final view range is X 0 to 2400 - viewWidth2 and Y -224 to 672 -
                // viewHeight3. The upper limits are applied last and win if the view is larger
                // than the range.
                if (screenOffsetX < 0) {
                    screenOffsetX = 0;
                }
                if (screenOffsetX > 2400 - viewWidth2) {
                    screenOffsetX = 2400 - viewWidth2;
                }
                if (screenOffsetY < -224) {
                    screenOffsetY = -224;
                }
                if (screenOffsetY > 672 - viewHeight3) {
                    screenOffsetY = 672 - viewHeight3;
                }
                // Project players, shadows, ball and markers to the screen
                if (TrackManager.gameMode != 1 || TrackManager.matchState != 11) {
                    // Markers start hidden each frame and are filled only for players that qualify
                    // below. hiddenMarker also keeps them out of the offset pass.
                    spritePos[46][0] = hiddenMarker;
                    spritePos[47][0] = hiddenMarker;
                    spritePos[48][0] = hiddenMarker;
                    spritePos[49][0] = hiddenMarker;
                    for (int k1 = 0; k1 < 22; k1++) {
                        // Shadows are parked at -999 and set only for players above the ground.
                        // Grounded players' shadows therefore fail the visibility test while 2 *
                        // playerMarginX stays under 999.
                        spritePos[k1 + 22][0] = -999;
                        spritePos[k1 + 22][1] = -999;
                    }
                    for (int team = 0; team < 2; team++) {
                        for (int index = 0; index < 11; index++) {
                            int[] player;
                            if ((player = Engine.players[team][index])[52] != 2 || player[28] == 75) {
                                project(player[0], player[1], player[2]);
                                spritePos[team * 11 + index][0] = projected[0];
                                spritePos[team * 11 + index][1] = projected[1];
                                // Depth always comes from the ground position, so a jumping player
                                // sorts where they stand.
                                project(player[0], player[1], 0);
                                spriteDepth[team * 11 + index] = projected[1];
                                if (player[2] > 0) {
                                    project(player[0], player[1], 0);
                                    spritePos[22 + team * 11 + index][0] = projected[0];
                                    spritePos[22 + team * 11 + index][1] = projected[1];
                                    spriteDepth[22 + team * 11 + index] = projected[1];
                                }
                                if (team == TrackManager.userTeam()) {
                                    if (player != TrackManager.teams[TrackManager.userTeam()].controlled
                                            && (TrackManager.gameMode != 17 && TrackManager.gameMode != 10 || index != 0)
                                            && (player != TrackManager.activePlayer || TrackManager.gameMode != 9)) {
                                        if (TrackManager.teams[TrackManager.userTeam()].controlled != null) {
                                            if (player[9] == TrackManager.teams[TrackManager.userTeam()].controlled[32]) {
                                                project(player[0], player[1], player[2]);
                                                spritePos[47][0] = projected[0];
                                                spritePos[47][1] = projected[1];
                                                spriteDepth[47] = projected[1];
                                            } else if (player[9] == TrackManager.teams[TrackManager.userTeam()].controlled[33]) {
                                                project(player[0], player[1], player[2]);
                                                spritePos[48][0] = projected[0];
                                                spritePos[48][1] = projected[1];
                                                spriteDepth[48] = projected[1];
                                            }
                                        }
                                    } else {
                                        project(player[0], player[1], player[2]);
                                        spritePos[46][0] = projected[0];
                                        spritePos[46][1] = projected[1];
                                        spriteDepth[46] = projected[1];
                                    }
                                    if (Level.menuMode == 1 && Level.menuStage == 2
                                            && TrackManager.teams[TrackManager.userTeam()].controlled != null
                                            && index == Level.selectedIndex
                                            && Level.selectedIndex != TrackManager.teams[TrackManager.userTeam()].controlled[32]
                                            && Level.selectedIndex != TrackManager.teams[TrackManager.userTeam()].controlled[33]) {
                                        project(player[0], player[1], player[2]);
                                        spritePos[49][0] = projected[0];
                                        spritePos[49][1] = projected[1];
                                        spriteDepth[49] = projected[1];
                                        if (index == TrackManager.teams[TrackManager.userTeam()].controlled[33]) {
                                            highlightKind = 2;
                                        } else if (index == TrackManager.teams[TrackManager.userTeam()].controlled[32]) {
                                            highlightKind = 3;
                                        } else if (index == TrackManager.teams[TrackManager.userTeam()].controlled[9]) {
                                            highlightKind = 0;
                                        } else {
                                            highlightKind = 5;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    project(Engine.ball[0], Engine.ball[1], 0);
                    spritePos[44][0] = projected[0];
                    spritePos[44][1] = projected[1];
                    spriteDepth[44] = projected[1];
                    int heightOffset;
                    // The ball's ground slot moves back by viewHeight2 in depth once height lifts
                    // it more than 50 px. Example: height 1000 gives 1000 * -5251 >> 16 = -81,
                    // which passes.
                    if (-(heightOffset = Engine.ball[2] * heightFactor >> 16) > 50) {
                        spriteDepth[44] += viewHeight2;
                    }
                    project(Engine.ball[0], Engine.ball[1], Engine.ball[2]);
                    spritePos[45][0] = projected[0];
                    spritePos[45][1] = projected[1];
                    project(Engine.ball[0], Engine.ball[1], 0);
                    spriteDepth[45] = projected[1];
                }
                for (int post = 0; post < 4; post++) {
                    project(goalPostPoints[post][0], goalPostPoints[post][1], 0);
                    spritePos[post + 50][0] = projected[0];
                    spritePos[post + 50][1] = projected[1];
                    spriteDepth[post + 50] = projected[1];
                }
                if (Engine.substitute != null && Engine.substitute[28] != 0) {
                    project(Engine.substitute[0], Engine.substitute[1], Engine.substitute[2]);
                    spritePos[54][0] = projected[0];
                    spritePos[54][1] = projected[1];
                    spriteDepth[54] = projected[1];
                }
                for (int fixed = 0; fixed < 4; fixed++) {
                    spritePos[fixed + 55][0] = fixedSpritePos[fixed][0];
                    spritePos[fixed + 55][1] = fixedSpritePos[fixed][1];
                    spriteDepth[fixed + 55] = fixedSpritePos[fixed][1];
                }
                if (TrackManager.matchType != 2) {
                    for (int side = 0; side < 16; side++) {
                        spritePos[side + 59][0] = sideSpritePos[side][0];
                        spritePos[side + 59][1] = sideSpritePos[side][1];
                        spriteDepth[side + 59] = sideSpritePos[side][1];
                    }
                    project(markerWorldX, markerWorldY, 0);
                    spritePos[75][0] = projected[0];
                    spritePos[75][1] = projected[1];
                    spriteDepth[75] = projected[1];
                }
                if (TrackManager.matchType == 2) {
                    for (int extra = 0; extra < 52; extra++) {
                        spritePos[extra + 76][0] = extraSpriteCoords[extra << 1];
                        spritePos[extra + 76][1] = extraSpriteCoords[(extra << 1) + 1];
                        spriteDepth[extra + 76] = extraSpriteCoords[(extra << 1) + 1];
                    }
                }
                // This converts positions to screen space. Hidden slots keep their marker so the
                // tests below still recognise them.
                for (int index = 0; index < 128; index++) {
                    if (spritePos[index][0] != hiddenMarker) {
                        spritePos[index][0] -= screenOffsetX;
                        spritePos[index][1] -= screenOffsetY;
                        spriteDepth[index] -= screenOffsetY;
                    }
                }
                // Collect the sprites that are on screen
                drawCount = 0;
                for (int index = 0; index < 128; index++) {
                    // Each range has its own margin, and the ball slots 44-45 are always kept.
                    // Shift binds looser than + and unary minus, so the goal-post bounds are
                    // (-margin) * 2 and (view + margin) * 2. Shadows are tested only on their left
                    // and top edges.
                    if ((index < 22 || index == 54) && spritePos[index][0] > -playerMarginX
                            && spritePos[index][0] < viewWidth2 + playerMarginX && spritePos[index][1] > -playerMarginY
                            && spritePos[index][1] < viewHeight3 + playerMarginY
                            || index >= 22 && index < 44 && spritePos[index][0] > -playerMarginX << 1
                            && spritePos[index][1] > -playerMarginX << 1 || index >= 50
                            && index < 54 && spritePos[index][0] > -goalPostMarginX << 1
                            && spritePos[index][0] < viewWidth2 + goalPostMarginX << 1
                            && spritePos[index][1] > -goalPostMarginY << 1
                            && spritePos[index][1] < viewHeight3 + goalPostMarginY << 1 || index >= 55 && index < 59
                            && spritePos[index][0] > -fixedMarginX && spritePos[index][0] < viewWidth2 + fixedMarginX
                            && spritePos[index][1] > -fixedMarginY && spritePos[index][1] < viewHeight3 + fixedMarginY
                            || index >= 59 && index < 75
                            && spritePos[index][0] > -sideMarginX && spritePos[index][0] < viewWidth2 + sideMarginX
                            && spritePos[index][1] > -sideMarginY && spritePos[index][1] < viewHeight3 + sideMarginY
                            || index >= 76 && index < 128
                            && spritePos[index][0] > -extraMarginX && spritePos[index][0] < viewWidth2 + extraMarginX
                            && spritePos[index][1] > -extraMarginY && spritePos[index][1] < viewHeight3 + extraMarginY
                            || index == 75 && TrackManager.gameMode == 1 && TrackManager.matchState == 5
                            || index >= 44 && index < 46
                            || index >= 46 && index < 50 && spritePos[index][0] != hiddenMarker) {
                        if (index < 22) {
                            drawList[drawCount][0] = 0;
                            drawList[drawCount][1] = index / 11;
                            // This equals index % 11: index 15 gives team 1, player 4.
                            drawList[drawCount][2] = (index - index / 11 * 11) % 11;
                            updatePlayerSprite(Engine.players[drawList[drawCount][1]][drawList[drawCount][2]]);
                        } else if (index < 44) {
                            int shadow = index - 22;
                            drawList[drawCount][0] = 1;
                            drawList[drawCount][1] = shadow / 11;
                            drawList[drawCount][2] = (shadow - shadow / 11 * 11) % 11;
                        } else if (index == 44) {
                            drawList[drawCount][0] = 2;
                        } else if (index == 45) {
                            drawList[drawCount][0] = 3;
                        } else if (index == 46) {
                            drawList[drawCount][0] = 4;
                        } else if (index == 47) {
                            drawList[drawCount][0] = 5;
                        } else if (index == 48) {
                            drawList[drawCount][0] = 6;
                        } else if (index == 49) {
                            drawList[drawCount][0] = 7;
                        } else if (index < 54) {
                            drawList[drawCount][0] = index - 50 + 8;
                        } else if (index == 54) {
                            if (Engine.substitute != null && Engine.substitute[28] != 0) {
                                drawList[drawCount][0] = 13;
                                drawList[drawCount][1] = Engine.substitute[12];
                                drawList[drawCount][2] = Engine.substitute[9];
                            }
                        } else if (index < 59) {
                            drawList[drawCount][0] = index - 55 + 14;
                        } else if (index < 75) {
                            drawList[drawCount][0] = 18;
                            drawList[drawCount][1] = index - 59;
                        } else if (index == 75) {
                            drawList[drawCount][0] = 19;
                        } else if (index >= 76 && index < 128) {
                            drawList[drawCount][0] = 20;
                            drawList[drawCount][1] = index - 76;
                        }
                        // Column 3 keeps the slot index, so depth and position can be looked up
                        // from the draw entry.
                        drawList[drawCount][3] = index;
                        drawCount++;
                    }
                }
                // Sort the visible sprites into depth slots
                for (int slot = 0; slot < depthSlotCount; slot++) {
                    // -1 marks an empty depth slot.
                    depthSlots[slot] = -1;
                }
                for (byte entry = 0; entry < drawCount; entry++) {
                    int depth;
                    // Depth is capped at viewHeight2. Markers 4-7 are then pushed above the cap,
                    // with 4 highest, so they take slots beyond every other sprite.
                    if ((depth = spriteDepth[drawList[entry][3]]) > viewHeight2) {
                        depth = viewHeight2;
                    }
                    if (drawList[entry][0] == 4) {
                        depth = viewHeight2 + 39;
                    } else if (drawList[entry][0] == 5) {
                        depth = viewHeight2 + 38;
                    } else if (drawList[entry][0] == 6) {
                        depth = viewHeight2 + 37;
                    } else if (drawList[entry][0] == 7) {
                        depth = viewHeight2 + 36;
                    }
                    int slot;
                    // Each slot covers two pixels of depth, so depth 100 uses slot 50. Entries at
                    // or beyond depthSlotCount are dropped.
                    if ((slot = depth >> 1) < 0) {
                        slot = 0;
                    }
                    if (slot < depthSlotCount) {
                        // On a clash, entries at a depth of a quarter of viewHeight2 or more probe
                        // downward and shallower ones probe upward, until a free slot turns up.
                        while (depthSlots[slot] >= 0) {
                            if (depth >= viewHeight2 >> 2) {
                                slot--;
                                continue;
                            }
                            slot++;
                        }
                        depthSlots[slot] = entry;
                    }
                }
                if (TrackManager.matchType != 2 && Level.menuMode != 4
                        && (TrackManager.gameMode == 15 || TrackManager.gameMode == 4
                        || TrackManager.gameMode == 7 || TrackManager.gameMode == 18
                        || TrackManager.gameMode == 1
                        && (TrackManager.matchState == 8 || TrackManager.matchState == 9
                        || TrackManager.matchState == 11 || TrackManager.matchState == 1
                        || TrackManager.matchState == 2 || TrackManager.matchState == 20))
                        && (screenOffsetY <= 0 || screenOffsetX <= 447 || screenOffsetX + 240 >= 1936)) {
                    // While the view meets these edge tests, each of the 31 flashes moves to a
                    // random position 0..123 every third tick.
                    for (int flash = 0; flash < 31; flash++) {
                        if (++crowdFlashTimer[flash] == 3) {
                            crowdFlashTimer[flash] = 0;
                            crowdFlashPos[flash] = MathUtil.abs(MathUtil.random() % 124);
                        }
                    }
                }
                if (TrackManager.matchType != 2
                        && (TrackManager.gameMode == 15 || TrackManager.gameMode == 4
                        || TrackManager.gameMode == 7 || TrackManager.gameMode == 18
                        || TrackManager.gameMode == 1
                        && (TrackManager.matchState == 8 || TrackManager.matchState == 9
                        || TrackManager.matchState == 11 || TrackManager.matchState == 1
                        || TrackManager.matchState == 2 || TrackManager.matchState == 20))
                        && (screenOffsetY <= 0 || screenOffsetX <= 447 || screenOffsetX + 240 >= 1936)) {
                    for (int fan = 0; fan < 32; fan++) {
                        // The 32 crowd frames count 0..23 and wrap.
                        if (++crowdFrames[fan][3] >= 24) {
                            crowdFrames[fan][3] = 0;
                        }
                    }
                }
                // Once adTimer runs out, the scroll drops on every other frame. Past -17 the next
                // of 5 adverts starts and the timer restarts at 240.
                if (TrackManager.matchType != 2 && --adTimer < 0 && frameCount % 2 == 0 && --adScroll < -17) {
                    adScroll = 0;
                    // Pre-increment happens before the modulo, so 4 becomes 0.
                    adIndex = ++adIndex % 5;
                    adTimer = 240;
                }
                if (confettiActive) {
                    int piece = 0;
                    int offset = 0;
                    while (piece < confettiCount) {
                        int drift = (MathUtil.random() & 3) + 1;
                        // Each piece takes 4 ints: [0] drops by one, [1] drifts by 1..4, and [3]
                        // cycles 0..5 by the same drift.
                        confetti[offset + 3] = (confetti[offset + 3] + drift) % 6;
                        confetti[offset + 1] += drift;
                        confetti[offset]--;
                        piece++;
                        offset += 4;
                    }
                    // && short-circuits, so the fade drops by 40 per tick only after 75 ticks of
                    // age.
                    if (++confettiAge > 75 && (confettiFade -= 40) <= 0) {
                        confettiFade = 0;
                        confettiActive = false;
                    }
                }
                if (effectActive) {
                    int pending = -1;
                    // Kind 9 never spawns here. Other kinds spawn once, after which effectPending
                    // stays -1.
                    if (effectKind != 9) {
                        pending = effectPending;
                    }
                    if (GameCanvas.gameState != 7 && pending >= 0) {
                        spawnEffect(0, effectTarget, 1, effectParam, effectPending, 1, 1);
                        effectPending = -1;
                    }
                }
                // The timer needs a positive start value to reach 0 here.
                if (effectActive && --effectTimer == 0) {
                    setEffect(false, -1);
                }
                int animFrame;
                // animTick resets after 2 * animDelays[animIndex] ticks, so the delay must be
                // nonzero.
                if ((animFrame = ++animTick / animDelays[animIndex]) >= 2) {
                    animTick = 0;
                }
                // The ticker advances every tickerDelay ticks and stays on the last item once
                // tickerDone is set. Items of -1 are breaks: they are skipped and tickerBreak is
                // set.
                if (!tickerDone && --tickerCountdown == 0) {
                    tickerCountdown = tickerDelay;
                    if (++tickerIndex == tickerLength) {
                        tickerDone = true;
                        tickerIndex--;
                    }
                    if (tickerItems[tickerIndex] == -1) {
                        tickerIndex++;
                        tickerBreak = 1;
                    }
                }
                // Banner slide-in, fade and slide-out
                if (bannerState != 5) {
                    switch (bannerState) {
                    case 0:
                        if ((bannerX -= bannerSpeed) < bannerStopX) {
                            bannerX = bannerStopX;
                            bannerState = 1;
                        }
                        break;
                    case 1:
                        // With direction -1 the old content fades to 0, is swapped for
                        // bannerNextContent, then fades up. Reaching 100 moves to hold and turns
                        // the direction down.
                        if ((bannerAlpha += bannerFadeStep * bannerFadeDir) >= 100) {
                            bannerFadeDir = -1;
                            bannerState = 2;
                            break;
                        }
                        if (bannerAlpha <= 0) {
                            bannerContent = bannerNextContent;
                            bannerFadeDir = 1;
                        }
                        break;
                    case 2:
                        if (--bannerHold < 0) {
                            // The hold ends only when bannerData[7] is 1 or the type is 2.
                            // Otherwise the banner stays in this state.
                            if (bannerData[7] == 1 && bannerType != 2 || bannerType == 2) {
                                bannerState = 3;
                                break;
                            }
                            if (bannerType == 0) {}
                        }
                        break;
                    case 3:
                        // The banner fades out, clears its content at 0, then rises back to 100
                        // before sliding out.
                        if ((bannerAlpha += bannerFadeStep * bannerFadeDir) >= 100) {
                            bannerState = 4;
                            break;
                        }
                        if (bannerAlpha <= 0) {
                            bannerContent = 0;
                            bannerFadeDir = 1;
                        }
                        break;
                    case 4:
                        // The banner slides right until it passes the right edge by half its
                        // width, which is 24 px at width 48.
                        if ((bannerX += bannerSpeed) > viewWidth2 + bannerWidth / 2) {
                            bannerState = 5;
                        }
                        break;
                    default:
                        break;
                    }
                }
            }
            refreshCamera();
            // Weather particles follow the playback direction
            int direction = 1;
            // Particles move once per unit of playback speed and run backwards when rewinding. At
            // speed 0 they stay still.
            if (playbackSpeed < 0) {
                direction = -1;
            }
            if (particleCount > 0) {
                for (int pass = 0; pass < MathUtil.abs(playbackSpeed); pass++) {
                    for (int p = 0; p < 48; p++) {
                        particleX[p] -= (layerDriftX[particleLayer[p]] << 1) * direction;
                        // Parallax: layer n moves (n + 1)/4 of the gap between particleAnchorX and
                        // the view. Example: a gap of 8 on layer 1 moves 4 px.
                        particleX[p] += (particleAnchorX - screenOffsetX) * (particleLayer[p] + 1) >> 2;
                        particleY[p] += (layerFallY[particleLayer[p]] << 1) * direction;
                        // The modulo during respawn needs viewHeight2 to be nonzero.
                        if (direction == 1 && particleY[p] > viewHeight2) {
                            particleY[p] = -MathUtil.abs(MathUtil.random() % viewHeight2) - (layerFallY[particleLayer[p]] << 1);
                            particleX[p] = MathUtil.abs(MathUtil.random()
                                    % (viewWidth2 + viewHeight2 + (layerDriftX[particleLayer[p]] << 1)));
                        } else if (particleY[p] < 0) {
                            particleY[p] = MathUtil.abs(MathUtil.random() % viewHeight2) - (layerFallY[particleLayer[p]] << 1);
                            particleX[p] = MathUtil.abs(MathUtil.random()
                                    % (viewWidth2 + viewHeight2 + (layerDriftX[particleLayer[p]] << 1)));
                        }
                    }
                }
            }
            updateEffects(false);
            recording = true;
            // Replay controls
            if (replayMode && TrackManager.gameMode == 13) {
                if (!stepBackRequested && !rewindRequested) {
                    if (!stepForwardRequested && !fastForwardRequested) {
                        if ((KeyState.pressed & 0x10) == 0 && (Cursor.keys & 0x10) == 0) {
                            if (KeyState.pressed == 0) {
                                stepSize = 1;
                                stepHold = 0;
                                if (paused) {
                                    playbackSpeed = 0;
                                } else {
                                    playbackSpeed = 1;
                                }
                            }
                        } else {
                            // This toggles pause and clears the key state, so one press toggles
                            // only once.
                            playbackSpeed = (paused = !paused) ? 0 : 1;
                            KeyState.pressed = 0;
                            KeyState.held = 0;
                        }
                    } else {
                        stepForwardRequested = false;
                        paused = true;
                        if (playbackPos != playbackLast) {
                            for (int step = 0; step < stepSize; step++) {
                                // Only offset 0 of each 4-short block is tested, so camera values
                                // stored at +1..+3 are never taken for a header. Moving in 4s
                                // skips the advert record and stops at the next frame start.
                                do {
                                    playbackPos += 4;
                                } while (playbackBuffer[playbackPos] != 32767);
                                // Reaching the last frame zeroes stepSize, which ends the loop
                                // early and leaves playbackSpeed at 0.
                                if (playbackPos == playbackLast) {
                                    stepSize = 0;
                                }
                            }
                        }
                        playbackMark = playbackPos;
                        playbackSpeed = stepSize;
                    }
                } else {
                    stepBackRequested = false;
                    paused = true;
                    if (playbackPos != 0) {
                        for (int step = 0; step < stepSize; step++) {
                            do {
                                playbackPos -= 4;
                            } while (playbackBuffer[playbackPos] != 32767);
                            // Stepping back works the same way: it stops at position 0 and the
                            // playback speed becomes 0.
                            if (playbackPos == 0) {
                                stepSize = 0;
                            }
                        }
                    }
                    playbackMark = playbackPos;
                    playbackSpeed = -stepSize;
                }
                // Holding key bit 1 or 2 grows the step by one every 5 frames, up to 3 frames per
                // press. Releasing all keys sets it back to 1.
                if (((KeyState.pressed & 2) != 0 || (KeyState.pressed & 1) != 0) && ++stepHold > 4 && stepSize < 3) {
                    stepSize++;
                    stepHold = 0;
                }
            }
            if (replayMode) {
                if (TrackManager.gameMode != 16 && TrackManager.gameMode != 7) {
                    // At the end of the buffer a playing replay wraps to the start and a paused
                    // one stays on the last frame. Either way it ends paused.
                    if (playbackPos == playbackLimit) {
                        if (!paused) {
                            playbackPos = 0;
                        } else {
                            playbackPos = playbackLast;
                        }
                        paused = true;
                        playbackSpeed = 0;
                        KeyState.pressed = 0;
                    }
                } else {
                    // Playback runs unpaused only when replayCameraMode is 2 or the buffer end is
                    // reached. Mode 1 also resets the replay camera on every paused tick.
                    if (replayCameraMode != 2 && playbackPos != playbackLimit) {
                        paused = true;
                        if (replayCameraMode == 1) {
                            resetReplayCamera();
                            boolean enable = true;
                            replayCameraFlag = true;
                            refreshCamera();
                        }
                    } else {
                        paused = false;
                    }
                    // At the end the view holds the last frame. The replay camera flag is cleared
                    // and refreshed, then set again for mode 1.
                    if (playbackPos == playbackLimit) {
                        playbackPos = playbackLast;
                        boolean enable = false;
                        replayCameraFlag = false;
                        refreshCamera();
                        if (replayCameraMode == 1) {
                            resetReplayCamera();
                            boolean reenable = true;
                            replayCameraFlag = true;
                            refreshCamera();
                        }
                    }
                }
                // Read the camera frame and the advert frame from the replay buffer
                playbackMark = playbackPos;
                screenOffsetX = playbackBuffer[playbackPos + 1];
                screenOffsetY = playbackBuffer[playbackPos + 2];
                replayEventLow = playbackBuffer[playbackPos + 3] & 0xff;
                replayEventHigh = playbackBuffer[playbackPos + 3] >> 8;
                // Each frame uses 8 shorts: the camera record, then the advert record right after
                // it. The advert values are read without checking the 32762 header.
                playbackPos += 4;
                replayAdIndex = playbackBuffer[playbackPos + 1];
                replayAdScroll = playbackBuffer[playbackPos + 2];
                playbackPos += 4;
                // In replay the live camera, sprite and recording work is skipped, and the offsets
                // come only from the buffer.
                return;
            }
            // Record the camera frame and the advert frame
            if (recording && GameCanvas.gameState != 7) {
                // Each frame writes two 4-short records: one headed by 32767 holding the camera
                // offset and event, then one headed by 32762 holding the advert state. Stepping
                // finds frame starts by the 32767 header, so the two header values must stay
                // distinct.
                recordBuffer[recordPos] = 32767;
                recordBuffer[recordPos + 1] = (short) screenOffsetX;
                recordBuffer[recordPos + 2] = (short) screenOffsetY;
                // The event goes in the high byte and its argument in the low byte, and the short
                // cast keeps 16 bits. Example: event 3 with argument 5 gives 0x0305 = 773. Reading
                // back with >> 8 sign-extends, so events from 128 up come back negative.
                recordBuffer[recordPos + 3] = (short) (TrackManager.cameraEvent << 8 | TrackManager.cameraEventArg & 0xff);
                // The buffer is a ring. recordPos only moves in steps of 4, so recordSize must be
                // a multiple of 4 to keep offsets +1..+3 in range.
                recordPos = (recordPos + 4) % recordSize;
                recordBuffer[recordPos] = 32762;
                recordBuffer[recordPos + 1] = (short) adIndex;
                recordBuffer[recordPos + 2] = (short) adScroll;
                recordBuffer[recordPos + 3] = 0;
                recordPos = (recordPos + 4) % recordSize;
            }
        }
    }
}
