import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The class is final and all of its state is static, so every field is a single copy shared by the
 * whole program. The values set here are applied once, at class load, and nothing here restores
 * them afterwards.
 */
public final class Display {
    private static int clipHeight;
    public static int frameCount;
    public static boolean introFinished;
    private static int heightFactor = -5251;
    private static int polyFov = 329472;
    /**
     * polyScale is derived from this value only when the class loads, so later writes here do not
     * change polyScale. This field must stay declared above polyScale, because a forward reference
     * by simple name would not compile.
     */
    private static int polyRadius = 99840;
    /**
     * 19 << 3 is 19 * 8, so this starts at 152.
     */
    private static int projOffsetX = 19 << 3;
    private static int projOffsetY = 16;
    private static int polyDepthScale = 129;
    private static int polyFocalDist = 286305;
    // polyRadius / 24622 in 1/256 units (1038): worldToScreen scales pitchX 0..24622 by it to 0..polyRadius
    private static int polyScale = (int) (polyRadius / 24622.0F * 256.0F);
    public static int cameraX;
    public static int cameraY;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static Image crowdImage;
    private static short[] crowdCells;
    private static Sprite grassSprite;
    private static byte[] grassOffsets;
    private static int grassRowA;
    private static int grassRowB;
    private static int cellsPerRow;
    private static Image standShadowImage;
    private static int[] teamColorPairs;
    private static int[] tileTransforms;
    private static short[] stripeShift;
    private static byte[] stripeSlope;
    private static byte[] stripeBits;
    private static Image bounceSpotImage;
    private static Image ballImage;
    private static int lastBallX;
    private static int lastBallY;
    private static int lastBallFrame = 0;
    private static Sprite mudLeftSprite;
    private static Sprite mudRightSprite;
    private static int[][] mudPositions;
    private static Sprite skidMarkSprite;
    private static int[] skidMarks;
    private static int skidMarkMargin;
    private static int skidMarkIndex;
    private static int skidPaletteTop;
    private static int skidPaletteBottom;
    private static Sprite flashSprite;
    private static int[] flashSpots;
    private static int[] flashPosition;
    private static int[] flashFrame;
    private static boolean[] flashMirrored;
    private static Sprite crowdFlagSprite;
    private static int[][] crowdFlags;
    private static int flagWidth;
    private static int flagHeight;
    private static Sprite[] bannerSprites;
    private static int[] bannerData;
    private static Sprite curveTrackSprite;
    private static Sprite cornerSprite;
    private static Sprite peopleSprite;
    private static Sprite subsSprite;
    private static Sprite subsColorSprite;
    private static Sprite oppManagerSprite;
    private static int[] sceneObjects;
    private static int sceneObjectWidth;
    private static int sceneObjectHeight;
    public static int screenMode;
    public static int screenWidth;
    public static int screenHeight;
    private static Sprite[] lineSprites;
    private static String[] linePaths;
    private static int[] linePieces;
    private static Sprite cornerFlagSprite;
    private static int cornerFlagWidth;
    private static int cornerFlagHeight;
    private static Sprite cornerShadowSprite;
    private static int[][] cornerPoints;
    private static Sprite coneSprite;
    private static int coneWidth;
    private static int coneHeight;
    private static int[] conePositions;
    private static Sprite boomSprite;
    private static int boomWidth;
    private static int boomHeight;
    private static int[][] boomPositions;
    private static int[] boomFrames;
    private static Sprite adBoardsSprite;
    private static Sprite adBoardSprite;
    private static Sprite botAdsSprite;
    private static int adBoardFrameWidth;
    private static int adTimer;
    private static int adScroll;
    private static int adIndex;
    private static int replayAdScroll;
    private static int replayAdIndex;
    private static Sprite trackGrassSprite;
    private static Sprite botTrackSprite;
    private static Sprite standSprite;
    private static Sprite standDetailSprite;
    private static Sprite standLowerSprite;
    private static Sprite standUpperSprite;
    private static int[] standRows;
    private static Sprite topWallSprite;
    private static Sprite wallSprite;
    private static Sprite trainFenceSideSprite;
    private static Sprite trainFenceSprite;
    private static Sprite benchSprite;
    /**
     * These four pairs use two first values (10948 and 13674) and two second values (0 and 32015),
     * and they list every combination of them. Each inner array has exactly two entries.
     */
    private static int[][] goalPostPoints = { { 10948, 0 },
            { 13674, 0 },
            { 10948, 32015 },
            { 13674, 32015 }
    };
    private static Sprite netShadowSprite;
    private static Sprite netBoxSprite;
    private static int goalPostMarginX;
    private static int goalPostMarginY;
    private static int[] netBoxPositions;
    private static Sprite netWobbleSprite;
    private static int netWobbleStep;
    private static int[] netWobbleFrames;
    public static boolean netWobbleActive;
    private static int attackLeadX;
    private static int backLeadX;
    private static int cpuLeadX;
    private static int rampLength;
    private static int rampTime;
    private static int lastLeadCase;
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
    private static int lastCameraX;
    private static int lastCameraY;
    private static int[] cutscenePoints;
    /**
     * This array is allocated once at load with two zeroed entries. It is a shared array, so every
     * holder of the reference sees writes made through it.
     */
    public static int[] screenPos = new int[2];
    public static int weather;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleLayer;
    private static int[] layerDriftX;
    private static int[] layerFallY;
    private static int[][] particleColors;
    private static int particleAnchorX;
    private static int playbackSpeed;
    private static Sprite powerBarSprite;
    private static Sprite markerSprite;
    private static short[] markerPositions;
    private static boolean[] markerBlink;
    private static int highlightKind;
    private static Sprite offsideMarkerSprite;
    /**
     * This array is allocated once at load with two zeroed entries and is shared by every method
     * that reads or writes it.
     */
    private static int[] viewPos = new int[2];
    private static Sprite penaltiesSprite;
    public static TextBuffer clockText;
    private static TextBuffer scoreText;
    private static Sprite scoreboardSprite;
    private static Sprite playerNameSprite;
    private static Sprite statusIconSprite;
    private static Sprite staminaBarSprite;
    private static int iconOffset;
    private static int scoreboardY;
    private static int playerPanelY;
    private static int hudNameY;
    private static int playerNameY;
    private static int staminaBarY;
    private static Sprite[] formationSprites;
    private static int formationHeight;
    private static int[][][] formationOffsets;
    private static int replayKind;
    private static int snapshotKind;
    public static boolean replayMode;
    private static int framesBeforeA;
    private static int framesAfterA;
    private static int framesBeforeB;
    private static int framesAfterB;
    private static int framesBeforeC;
    private static int framesAfterC;
    private static int bufferLength;
    private static short[] recordBuffer;
    private static int recordPos;
    private static boolean recording;
    private static int pendingSnapshotKind;
    private static int snapshotCountdown;
    private static int playbackLength;
    private static short[] playbackBuffer;
    private static int playbackPos;
    private static int currentFramePos;
    private static int lastFramePos;
    private static int replayPlayerTeam;
    private static int replayPlayerNumber;
    private static int replayMinute;
    private static int replaySecond;
    public static boolean paused;
    private static int stepSize;
    private static int stepHold;
    public static boolean stepBackRequested;
    public static boolean stepForwardRequested;
    public static boolean rewindRequested;
    public static boolean fastForwardRequested;
    private static Sprite replayIconSprite;
    private static int[] snapshotLengths;
    private static int[] snapshotKinds;
    private static short[][] snapshots;
    private static int snapshotIndex;
    public static int snapshotCount;
    /**
     * This holds twelve groups of three signed bytes, 36 in all. Java bytes are signed, so an
     * entry read as an unsigned 0..255 value needs masking with 0xFF (for example, -96 & 0xFF is
     * 160).
     */
    private static final byte[] colorTable = { 0, 0, 0,
            43, 57, 50,
            58, 104, 34,
            40, 87, -96,
            57, 107, -74,
            79, -127, 92,
            -80, 0, 0,
            -52, 28, 27,
            -106, 88, 15,
            -40, -37, -46,
            -15, -14, -11,
            -86, -58, 120
    };
    private static Sprite[] ballSprites;
    private static Sprite[][] playerSprites;
    private static Sprite[] legSprites;
    public static int playerMarginX;
    public static int playerMarginY;
    private static byte[][] animFrameData;
    public static short[][][] animFrameImages;
    private static short[][] legFrameMap;
    private static Sprite shadowSprite;
    private static int[] skinTones;
    private static int[] hairColors;
    /**
     * This is three rows of five ints, all zero at load.
     */
    public static int[][] teamKitColors = new int[3][5];
    public static int bannerState;
    private static int bannerIconWidth = 48;
    /**
     * Because this is final, it must be assigned exactly once, and the static block does that.
     */
    private static final int bannerStopX;
    private static int[] dotPixels;
    private static int dotImageWidth;
    private static int dotImageHeight;
    private static Image[] boxIcons;
    private static int bannerNextIcon;
    private static int bannerIcon;
    private static int bannerSlideTicks;
    private static int bannerSlideStep;
    private static int bannerX;
    private static int bannerY;
    private static int bannerIconScale;
    private static int bannerIconScaleDir;
    public static int bannerIconScaleStep;
    private static TextBuffer messageBody;
    private static int messageLength;
    private static int messageKind;
    private static int messageArg;
    private static int[] messageLineEnds;
    private static int lastMessageBase;
    private static int lastMessageLine;
    private static int bannerHold;
    private static int commentaryDuration;
    private static boolean commentaryActive;
    private static int commentaryLine;
    private static int commentaryBase;
    private static int commentaryTimer;
    private static int commentaryMode;
    public static int cameraDelay;
    private static int[] confettiPieces;
    private static int confettiAge;
    private static int confettiFade;
    private static int confettiCount;
    private static boolean confettiActive;
    private static boolean confettiAlwaysDrawn;
    private static Sprite managerSprite;
    private static int managerPose;
    private static final int[] managerPoseFrames;
    private static int managerAnimTick;
    private static int[] managerFrameDelays;
    public static int cardMessagePick;
    private static int cardMessageBase;
    private static int cardMessageLine;
    public static int hudTime;
    private static int[][] spritePos;
    private static int[][] drawCommands;
    private static int drawCount;
    private static byte[] depthSlots;
    private static int depthSlotCount;
    private static int[] spriteDepth;
    private static boolean[][] playerDrawn;
    private static int hiddenMarker = -99999;
    private static int ballScreenX = 0;
    private static int ballScreenY = 0;
    private static int bannerTextHold;
    private static Sprite buttonSprite;
    private static int buttonSize;
    private static int largeButtonSize;
    private static int buttonTop;
    private static boolean stickLow;
    private static Sprite pathSprite;
    private static int[] pathPoint;
    private static int fadeOpacity;
    public static int fadeState;
    private static boolean fadingOut;
    private static int refereePalette;
    private static int refereeCardPalette;
    public static int refereeFrameDelay;
    protected static int[] bookingFrames;
    protected static int[] sendingOffFrames;
    private static int[] refereeFrames;
    private static int refereeFrameIndex;
    private static int refereeFrameCount;
    private static int refereeFrameCountdown;
    private static Sprite refereeSprite;
    private static Sprite refereeCardSprite;
    private static int refereeWorldX;
    private static int refereeWorldY;
    public static boolean refereeAnimDone;
    private static int cachedX;
    private static int cachedY;


    static {
        // This uses the literal 48 rather than bannerIconWidth, so it is 24 no matter what bannerIconWidth
        // is later set to.
        bannerStopX = 48 / 2;
        // confettiAlwaysDrawn starts true. The other boolean fields keep their default value of false.
        confettiAlwaysDrawn = true;
        // final fixes only the reference; the array contents can still be written. As built, each
        // entry equals its index, from 0 through 11.
        managerPoseFrames = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
        // This holds nine ints, all zero until written.
        pathPoint = new int[9];
    }

  /**
   * Loads one numbered stage, 0 to 6, of display assets; any other value only sets the view size
   * and calls loadHudAssets.
   */
  public static void initPhase(int phase) {
    try {
      // Modes 1 and 2 use a 432 x 240 landscape view; every other mode uses 240 x 432 portrait.
      if (screenMode != 1 && screenMode != 2) {
        screenWidth = 240;
        screenHeight = 432;
      } else {
        screenWidth = 432;
        screenHeight = 240;
      }

      clipHeight = screenHeight;
      introFinished = true;
      // This runs for every stage before the stage-specific loads, so each case may rely on what
      // it set.
      loadHudAssets(phase);
      switch(phase) {
        case 0:
          buttonSprite = Sprite.load("/touchcontrols.spr");
          buttonSize = buttonSprite.getFrameWidth(0) + 20;
          largeButtonSize = buttonSprite.getFrameWidth(18);
          // scoreboardSprite and playerNameSprite must already be set by loadHudAssets(0); if either is
          // null the exception ends this phase and sets loadFailed.
          buttonTop = MathUtil.max(10, scoreboardY + scoreboardSprite.getFrameHeight(0));
          // playerPanelY keeps the value from before the increment, so playerNameY ends up one pixel
          // below it and staminaBarY 15 below it.
          playerNameY = screenHeight - playerNameSprite.getFrameHeight(0) - buttonSprite.getFrameHeight(18) - 1;
          playerPanelY = playerNameY;
          playerNameY++;
          staminaBarY = playerPanelY + 15;
          stickLow = true;
          // The fade starts fully opaque (255), fading out, only outside lite mode.
          if (!Level.liteMode) {
            fadeOpacity = 255;
            fadingOut = true;
            updateFade();
          }

          skinTones = new int[]{16766881, 9002575, 12884600, 10859450};
          hairColors = new int[]{15061603, 7820353, 3158064, 12679976, 16766881, 9002575, 12884600};
          playerSprites = new Sprite[3][5];
          legSprites = new Sprite[3];
          int[] colorKeys = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
          String prefix = "/fifa10_xlarge_";
          // Each kit table is copied as a 93-byte block, 31 colours of 3 bytes to match the count
          // 31 passed to Sprite.load, so 1302 bytes hold 14 blocks; the loads below fill at most 7
          // (offset 558 + 93 = 651).
          byte[] palette = new byte[1302];
          colorKeys[0] = teamKitColors[0][0];
          colorKeys[1] = teamKitColors[0][1];
          colorKeys[2] = teamKitColors[0][2];
          colorKeys[3] = teamKitColors[0][3];
          colorKeys[4] = teamKitColors[0][4];
          byte[] homeKit = buildColorTable(colorKeys);
          colorKeys[0] = teamKitColors[1][0];
          colorKeys[1] = teamKitColors[1][1];
          colorKeys[2] = teamKitColors[1][2];
          colorKeys[3] = teamKitColors[1][3];
          colorKeys[4] = teamKitColors[1][4];
          byte[] awayKit = buildColorTable(colorKeys);
          // From here on colorKeys[0..4] all hold skinTones[3], and every later table varies only
          // slots 5 to 8 while keeping the slots set before it.
          colorKeys[0] = skinTones[3];
          colorKeys[1] = skinTones[3];
          colorKeys[2] = skinTones[3];
          colorKeys[3] = skinTones[3];
          colorKeys[4] = skinTones[3];
          byte[] neutralKit = buildColorTable(colorKeys);
          System.arraycopy(homeKit, 0, palette, 0, 93);
          System.arraycopy(awayKit, 0, palette, 93, 93);
          System.arraycopy(neutralKit, 0, palette, 186, 93);
          playerSprites[2][0] = Sprite.load(prefix + "goalkeeper_pg00.spr", neutralKit, 0, 31, 1, false);
          // The fifth Sprite.load argument equals the number of 93-byte blocks filled before each
          // call: goalkeeper 1, outfield 2, default group 3.
          playerSprites[1][0] = Sprite.load(prefix + "outfield_pg00.spr", palette, 0, 31, 2, false);
          playerSprites[0][0] = Sprite.load(prefix + "default_group_pg00.spr", palette, 0, 31, 3, false);
          legSprites[0] = Sprite.load("/legs_pg00.spr", palette, 0, 31, 3, false);
          byte[] firstShade;
          byte[] secondShade;
          // With weather > 0 the block at offset 186 still holds the first neutralKit; otherwise
          // thirdShade overwrites it before the next loads.
          if (weather > 0) {
            colorKeys[5] = teamKitColors[0][3];
            firstShade = buildColorTable(colorKeys);
            colorKeys[5] = teamKitColors[1][3];
            secondShade = buildColorTable(colorKeys);
          } else {
            colorKeys[5] = skinTones[0];
            firstShade = buildColorTable(colorKeys);
            colorKeys[5] = skinTones[1];
            secondShade = buildColorTable(colorKeys);
            colorKeys[5] = skinTones[2];
            byte[] thirdShade = buildColorTable(colorKeys);
            System.arraycopy(thirdShade, 0, palette, 186, 93);
          }

          colorKeys[5] = skinTones[3];
          neutralKit = buildColorTable(colorKeys);
          System.arraycopy(neutralKit, 0, palette, 279, 93);
          System.arraycopy(firstShade, 0, palette, 0, 93);
          System.arraycopy(secondShade, 0, palette, 93, 93);
          // The goalkeeper reads the rebuilt neutralKit, now with slot 5 set, and not the palette
          // buffer.
          playerSprites[2][1] = Sprite.load(prefix + "goalkeeper_pg01.spr", neutralKit, 0, 31, 1, false);
          playerSprites[1][1] = Sprite.load(prefix + "outfield_pg01.spr", palette, 0, 31, 3, false);
          playerSprites[0][1] = Sprite.load(prefix + "default_group_pg01.spr", palette, 0, 31, 4, false);
          colorKeys[6] = skinTones[0];
          byte[] shadeA = buildColorTable(colorKeys);
          colorKeys[6] = skinTones[1];
          byte[] shadeB = buildColorTable(colorKeys);
          colorKeys[6] = skinTones[2];
          byte[] shadeC = buildColorTable(colorKeys);
          System.arraycopy(shadeA, 0, palette, 0, 93);
          System.arraycopy(shadeB, 0, palette, 93, 93);
          System.arraycopy(shadeC, 0, palette, 186, 93);
          playerSprites[2][2] = Sprite.load(prefix + "goalkeeper_pg02.spr", palette, 0, 31, 3, false);
          playerSprites[1][2] = Sprite.load(prefix + "outfield_pg02.spr", palette, 0, 31, 3, false);
          playerSprites[0][2] = Sprite.load(prefix + "default_group_pg02.spr", palette, 0, 31, 3, false);
          legSprites[1] = Sprite.load("/legskin.spr", palette, 0, 31, 3, false);
          colorKeys[8] = hairColors[0];
          byte[] tone0 = buildColorTable(colorKeys);
          colorKeys[8] = hairColors[1];
          byte[] tone1 = buildColorTable(colorKeys);
          colorKeys[8] = hairColors[2];
          byte[] tone2 = buildColorTable(colorKeys);
          colorKeys[8] = hairColors[3];
          byte[] tone3 = buildColorTable(colorKeys);
          colorKeys[8] = hairColors[4];
          byte[] tone4 = buildColorTable(colorKeys);
          colorKeys[8] = hairColors[5];
          byte[] tone5 = buildColorTable(colorKeys);
          colorKeys[8] = hairColors[6];
          byte[] tone6 = buildColorTable(colorKeys);
          System.arraycopy(tone0, 0, palette, 0, 93);
          System.arraycopy(tone1, 0, palette, 93, 93);
          System.arraycopy(tone2, 0, palette, 186, 93);
          System.arraycopy(tone3, 0, palette, 279, 93);
          System.arraycopy(tone4, 0, palette, 372, 93);
          System.arraycopy(tone5, 0, palette, 465, 93);
          System.arraycopy(tone6, 0, palette, 558, 93);
          playerSprites[2][3] = Sprite.load(prefix + "goalkeeper_pg03.spr", palette, 0, 31, 7, false);
          playerSprites[1][3] = Sprite.load(prefix + "outfield_pg03.spr", palette, 0, 31, 7, false);
          playerSprites[0][3] = Sprite.load(prefix + "default_group_pg03.spr", palette, 0, 31, 7, false);
          // Slot 7 takes small indices 0 to 3 rather than colour values like the other slots.
          colorKeys[7] = 0;
          byte[] variant0 = buildColorTable(colorKeys);
          colorKeys[7] = 1;
          byte[] variant1 = buildColorTable(colorKeys);
          colorKeys[7] = 2;
          byte[] variant2 = buildColorTable(colorKeys);
          colorKeys[7] = 3;
          byte[] variant3 = buildColorTable(colorKeys);
          System.arraycopy(variant0, 0, palette, 0, 93);
          System.arraycopy(variant1, 0, palette, 93, 93);
          System.arraycopy(variant2, 0, palette, 186, 93);
          System.arraycopy(variant3, 0, palette, 279, 93);
          playerSprites[2][4] = Sprite.load(prefix + "goalkeeper_pg04.spr", palette, 0, 31, 4, false);
          playerSprites[1][4] = Sprite.load(prefix + "outfield_pg04.spr", palette, 0, 31, 4, false);
          playerSprites[0][4] = Sprite.load(prefix + "default_group_pg04.spr", palette, 0, 31, 4, false);
          legSprites[2] = Sprite.load("/legs_pg01.spr", palette, 0, 31, 4, false);
          // Rows match playerSprites: 2 goalkeeper, 1 outfield, 0 default group, so the same index
          // selects a sprite set and its lookup.
          legFrameMap = new short[3][];
          legFrameMap[2] = ResourceLoader.loadShortArray(prefix + "goalkeeper_lookup", false);
          legFrameMap[1] = ResourceLoader.loadShortArray(prefix + "outfield_lookup", false);
          legFrameMap[0] = ResourceLoader.loadShortArray(prefix + "default_group_lookup", false);
          playerMarginX = playerSprites[2][2].getFrameWidth(0);
          playerMarginY = playerSprites[2][0].getFrameHeight(0);
          shadowSprite = Sprite.load("/shadows.spr");
          spritePos = new int[128][2];
          drawCommands = new int[128][4];
          // half of the even-rounded view height plus a 40 pixel margin
          depthSlotCount = (screenHeight + 1 & -2) + 40 >> 1;
          depthSlots = new byte[depthSlotCount];
          spriteDepth = new int[128];
          playerDrawn = new boolean[2][18];
          break;
        case 1:
          loadPitchAssets();
          break;
        case 2:
          netShadowSprite = Sprite.load("/net_shad_multibox_new.spr");
          netBoxSprite = Sprite.load("/net_multibox_new_wobble.spr");
          netBoxPositions = ResourceLoader.loadIntArray("/ad21.bin", true);
          goalPostMarginX = netBoxSprite.getFrameWidth(0);
          goalPostMarginY = netBoxSprite.getFrameHeight(0);
          netWobbleSprite = Sprite.load("/net_wobble.spr");
          netWobbleActive = false;
          netWobbleFrames = new int[]{1, 2, 3, 2, 1, 0, 1, 1, 1, 2, 3, 2, 1, 0};
          ballImage = ResourceLoader.loadImage("/ball.png");
          bounceSpotImage = ResourceLoader.loadImage("/bouncespot.png");
          ballSprites = new Sprite[3];
          ballSprites[2] = Sprite.load("/ball_goalkeeper.spr");
          ballSprites[0] = Sprite.load("/ball_common.spr");
          ballSprites[1] = Sprite.load("/ball_outfield.spr");
          if (!Level.liteMode) {
            // One short per frame over 60 * 9 frame-rate periods: frameRate 24 gives 12960
            // entries, 12 gives 6480.
            bufferLength = 60 * GameCanvas.frameRate * 9;
            replayIconSprite = Sprite.load("/replay_icons.spr");
            Sprite.load("/replay_buttons.spr");
            recordBuffer = new short[bufferLength];
            snapshots = new short[6][];
            snapshotKinds = new int[6];
            snapshotLengths = new int[6];
            resetReplay();
            framesBeforeB = 120;
            framesAfterB = 48;
            framesBeforeA = 72;
            framesAfterA = 48;
            framesBeforeC = 72;
            framesAfterC = 24;
            // Replay frame counts are halved for any rate other than 24; all the base sizes are even, so
            // 120, 48, 72 and 24 become 60, 24, 36 and 12 exactly.
            if (GameCanvas.frameRate != 24) {
              framesBeforeB /= 2;
              framesAfterB /= 2;
              framesBeforeA /= 2;
              framesAfterA /= 2;
              framesBeforeC /= 2;
              framesAfterC /= 2;
            }
          }
          break;
        case 3:
          loadAnimation();
          // palette byte count is stored little-endian at offsets 4 and 5
          byte[] paletteData = ResourceLoader.loadBytes("/skidmarkspal.bin");
          // The size is little-endian, so bytes 96 and 0 give 96, which is 32 colours after
          // division by 3.
          int paletteSize = (paletteData[4] & 255) + ((paletteData[5] & 255) << 8);
          int paletteOffset = 8;
          // The data starts after an 8-byte header; weather 0 skips the first palette, so the
          // file must hold two palettes of the same size back to back.
          if (weather == 0) {
            paletteOffset += paletteSize;
          }

          skidMarkSprite = Sprite.load("/skidmarks.spr", paletteData, paletteOffset, paletteSize / 3, 2, true);
          skidMarks = new int[128];
          // skidPaletteBottom and skidPaletteTop always take opposite values, 0 and 1, chosen by weather.
          if (weather == 0) {
            skidPaletteBottom = 1;
            skidPaletteTop = 0;
          } else {
            skidPaletteBottom = 0;
            skidPaletteTop = 1;
          }

          skidMarkMargin = skidMarkSprite.getFrameWidth(0) >> 1;
          clearTrail();
          managerSprite = loadSpriteSet(9, "/manager.spr", 0);
          managerFrameDelays = new int[]{12, 6, 3, 8, 6, 6};
          hudTime = 120;
          // Unlike the replay frame counts, this is halved only when the rate is exactly 12, giving 60.
          if (GameCanvas.frameRate == 12) {
            hudTime /= 2;
          }

          paletteData = ResourceLoader.loadBytes("/refereepal.bin");
          paletteSize = (paletteData[4] & 255) + ((paletteData[5] & 255) << 8);
          refereeSprite = Sprite.load("/referee.spr", paletteData, 8, paletteSize / 3, 1, true);
          paletteData = ResourceLoader.loadBytes("/ref_cardpal.bin");
          paletteSize = (paletteData[4] & 255) + ((paletteData[5] & 255) << 8);
          refereeCardSprite = Sprite.load("/ref_card.spr", paletteData, 8, paletteSize / 3, 2, true);
          bookingFrames = new int[]{0, 0, 0, 0, 1, 2, 3, 3, 3, 3, 3, 3, 3, 3, 2, 1, 0, 0, 0, 0};
          // The referee's frame sequences (bookingFrames/sendingOffFrames, shown through startRefereeCard) advance one
          // entry every tick.
          refereeFrameDelay = 1;
          sendingOffFrames = new int[]{0, 0, 0, 0, 1, 2, 3, 3, 3, 3, 2, 1, -1, 1, 2, 3, 3, 3, 3, 3, 3, 2, 1, 0, 0, 0};
          pathSprite = Sprite.load("/setpiece.spr");
          loadLineSprites();
          break;
        case 4:
          cornerFlagSprite = Sprite.load("/corner_flag.spr");
          cornerFlagWidth = cornerFlagSprite.getFrameWidth(0);
          cornerFlagHeight = cornerFlagSprite.getFrameHeight(0);
          cornerShadowSprite = Sprite.load("/corner_shad.spr");
          cornerPoints = new int[4][2];
          // Each projected corner is read out of screenPos right after its worldToScreen call and
          // before the next call refills it.
          worldToScreen(0, 0, 0);
          cornerPoints[0][0] = screenPos[0];
          cornerPoints[0][1] = screenPos[1];
          worldToScreen(0, Engine.PITCH_L, 0);
          cornerPoints[1][0] = screenPos[0];
          cornerPoints[1][1] = screenPos[1];
          worldToScreen(Engine.PITCH_W, 0, 0);
          cornerPoints[2][0] = screenPos[0];
          cornerPoints[2][1] = screenPos[1];
          worldToScreen(Engine.PITCH_W, Engine.PITCH_L, 0);
          cornerPoints[3][0] = screenPos[0];
          cornerPoints[3][1] = screenPos[1];
          // For venue type 2, boomSprite, boomPositions and boomFrames are not assigned here, and
          // cones and the train fence load instead.
          if (TrackManager.matchType != 2) {
            boomSprite = Sprite.load("/boom.spr");
            boomWidth = boomSprite.getFrameWidth(0);
            boomHeight = boomSprite.getFrameHeight(0);
            boomPositions = new int[16][2];
            // The 16 boom points lie outside the corner extent (negative, or past 24622 and
            // 32015); boomFrames below holds one frame per point, in the same order.
            worldToScreen(-743, -1204, 0);
            boomPositions[0][0] = screenPos[0];
            boomPositions[0][1] = screenPos[1];
            worldToScreen(-743, 33219, 0);
            boomPositions[1][0] = screenPos[0];
            boomPositions[1][1] = screenPos[1];
            worldToScreen(25237, -1204, 0);
            boomPositions[2][0] = screenPos[0];
            boomPositions[2][1] = screenPos[1];
            worldToScreen(25237, 33219, 0);
            boomPositions[3][0] = screenPos[0];
            boomPositions[3][1] = screenPos[1];
            worldToScreen(-1152, 5335, 0);
            boomPositions[4][0] = screenPos[0];
            boomPositions[4][1] = screenPos[1];
            worldToScreen(-1152, 10670, 0);
            boomPositions[5][0] = screenPos[0];
            boomPositions[5][1] = screenPos[1];
            worldToScreen(-1152, 21340, 0);
            boomPositions[6][0] = screenPos[0];
            boomPositions[6][1] = screenPos[1];
            worldToScreen(-1152, 26675, 0);
            boomPositions[7][0] = screenPos[0];
            boomPositions[7][1] = screenPos[1];
            worldToScreen(25646, 5335, 0);
            boomPositions[8][0] = screenPos[0];
            boomPositions[8][1] = screenPos[1];
            worldToScreen(25646, 10670, 0);
            boomPositions[9][0] = screenPos[0];
            boomPositions[9][1] = screenPos[1];
            worldToScreen(25646, 21340, 0);
            boomPositions[10][0] = screenPos[0];
            boomPositions[10][1] = screenPos[1];
            worldToScreen(25646, 26675, 0);
            boomPositions[11][0] = screenPos[0];
            boomPositions[11][1] = screenPos[1];
            worldToScreen(6155, -1408, 0);
            boomPositions[12][0] = screenPos[0];
            boomPositions[12][1] = screenPos[1];
            worldToScreen(18465, -1408, 0);
            boomPositions[13][0] = screenPos[0];
            boomPositions[13][1] = screenPos[1];
            worldToScreen(6155, 33423, 0);
            boomPositions[14][0] = screenPos[0];
            boomPositions[14][1] = screenPos[1];
            worldToScreen(18465, 33423, 0);
            boomPositions[15][0] = screenPos[0];
            boomPositions[15][1] = screenPos[1];
            boomFrames = new int[]{0, 2, 2, 0, 1, 1, 1, 1, 1, 1, 1, 1, 4, 4, 3, 3};
          }

          if (TrackManager.matchType == 2) {
            coneSprite = Sprite.load("/cones.spr");
            coneWidth = coneSprite.getFrameWidth(0);
            coneHeight = coneSprite.getFrameHeight(0);
            conePositions = ResourceLoader.loadIntArray("/ad23.bin", true);
          }

          if (TrackManager.matchType == 2) {
            trainFenceSprite = Sprite.load("/train_fence.spr");
            trainFenceSideSprite = Sprite.load("/train_fence_side.spr");
          }

          initCrowdFlags();
          initFlash();
          initBanners();
          break;
        case 5:
          loadMud();
          // The venue 2 stadium pieces are skipped, so those fields are not assigned in this
          // stage.
          if (TrackManager.matchType != 2) {
            adBoardsSprite = Sprite.load("/adboards.spr");
            adBoardSprite = Sprite.load("/ad_boards.spr");
            adBoardFrameWidth = adBoardSprite.getFrameWidth(0);
            botAdsSprite = Sprite.load("/bot_ads.spr");
          }

          adTimer = 40;
          if (TrackManager.matchType != 2) {
            trackGrassSprite = Sprite.load("/track_grass.spr");
          }

          botTrackSprite = Sprite.load("/bot_track.spr");
          if (TrackManager.matchType != 2) {
            topWallSprite = Sprite.load("/top_wall.spr");
          }

          if (TrackManager.matchType != 2) {
            wallSprite = Sprite.load("/wall.spr");
          }

          if (TrackManager.matchType != 2) {
            standSprite = loadSpriteSet(9, "/crowd.spr", 2);
            standDetailSprite = Sprite.load("/steps.spr");
            standLowerSprite = loadSpriteSet(9, "/steps3.spr", 2);
            standUpperSprite = Sprite.load("/fence.spr");
            standRows = ResourceLoader.loadIntArray("/ad17.bin", true);
          }

          if (TrackManager.matchType != 2) {
            benchSprite = Sprite.load("/bench.spr");
          }

          if (TrackManager.matchType != 2) {
            curveTrackSprite = Sprite.load("/curve_track.spr");
          }

          if (TrackManager.matchType != 2) {
            cornerSprite = loadSpriteSet(9, "/stad_corner.spr", 2);
          }

          initPeople();
          break;
        case 6:
          bannerTextHold = 84;
          // Halved only when the rate is exactly 12, giving 42.
          if (GameCanvas.frameRate == 12) {
            bannerTextHold /= 2;
          }

          if (TrackManager.matchType == 2) {
            // These are half the corner extent, 24622 / 2 and 32015 / 2 rounded down, so the fixed
            // camera is centred on that point.
            targetWorldX = Engine.CENTRE_X;
            targetWorldY = Engine.HALF_Y;
            worldToScreen(targetWorldX, targetWorldY, 0);
            // Subtracting half the view puts the projected point mid-screen, e.g. a 240-wide view
            // gives screenPos[0] - 120.
            cameraX = screenPos[0] - (screenWidth >> 1);
            cameraY = screenPos[1] - (screenHeight >> 1);
          }

          rampLength = GameCanvas.frameRate;
          // Integer division truncates at each step: width 240 gives 240000 / 350 = 685, then 68;
          // width 432 gives 123.
          attackLeadX = 1000 * screenWidth / 350 / 10;
          // Width 240 gives -24 here and 24 for cpuLeadX; width 432 gives -43 and 43.
          backLeadX = -(screenWidth / 10);
          cpuLeadX = screenWidth / 10;
          cutscenePoints = ResourceLoader.loadIntArray("/ad22.bin", true);
          initConfetti();
          initRain();
          introFinished = true;
      }

    } catch (Exception e) {
      // Any exception ends the current phase part-way; fields assigned before the failure keep
      // their new values and later ones keep their old values.
      GameCanvas.loadFailed = 1;
    }
  }

  /**
   * Drops references so the loaded data can be reclaimed; fields set in initPhase but not listed
   * here, such as legFrameMap, the replay frame counts and netBoxPositions, keep their values.
   */
  public static void releaseAssets() {
    byte clearReplay = 0;

    try {
      bufferGraphics = null;
      bufferImage = null;
      crowdImage = null;
      crowdCells = null;
      grassSprite = null;
      stripeShift = null;
      stripeSlope = null;
      stripeBits = null;
      standShadowImage = null;
      playerSprites = null;
      legSprites = null;
      shadowSprite = null;
      managerSprite = null;
      refereeSprite = null;
      refereeCardSprite = null;
      bookingFrames = null;
      sendingOffFrames = null;
      spritePos = null;
      drawCommands = null;
      depthSlots = null;
      spriteDepth = null;
      playerDrawn = null;
      cornerFlagSprite = null;
      cornerShadowSprite = null;
      cornerPoints = null;
      boomSprite = null;
      boomPositions = null;
      coneSprite = null;
      trainFenceSprite = null;
      trainFenceSideSprite = null;
      skidMarkSprite = null;
      skidMarks = null;
      mudLeftSprite = null;
      mudRightSprite = null;
      mudPositions = null;
      powerBarSprite = null;
      markerSprite = null;
      offsideMarkerSprite = null;
      markerPositions = null;
      formationSprites = null;
      formationOffsets = null;
      clockText = null;
      scoreText = null;
      scoreboardSprite = null;
      playerNameSprite = null;
      statusIconSprite = null;
      staminaBarSprite = null;
      penaltiesSprite = null;
      dotPixels = null;
      boxIcons = null;
      messageBody = null;
      messageLineEnds = null;
      ballImage = null;
      bounceSpotImage = null;
      ballSprites = null;
      crowdFlagSprite = null;
      crowdFlags = null;
      flashSprite = null;
      flashPosition = null;
      flashFrame = null;
      flashSpots = null;
      flashMirrored = null;
      bannerSprites = null;
      bannerData = null;
      adBoardsSprite = null;
      adBoardSprite = null;
      botAdsSprite = null;
      trackGrassSprite = null;
      botTrackSprite = null;
      topWallSprite = null;
      wallSprite = null;
      standSprite = null;
      standDetailSprite = null;
      standLowerSprite = null;
      standUpperSprite = null;
      standRows = null;
      benchSprite = null;
      curveTrackSprite = null;
      cornerSprite = null;
      peopleSprite = null;
      sceneObjects = null;
      netBoxSprite = null;
      netShadowSprite = null;
      netWobbleSprite = null;
      if (!Level.liteMode) {
        replayIconSprite = null;
        if (clearReplay != 0) {
          recordBuffer = null;
          snapshots = null;
          snapshotKinds = null;
          snapshotKinds = null;
        }
      }

      pathSprite = null;
      // The loop assumes lineSprites has at least 18 entries; a shorter array throws, sets
      // loadFailed and leaves buttonSprite set.
      if (lineSprites != null) {
        for(int index = 0; index < 18; ++index) {
          lineSprites[index] = null;
        }
      }

      buttonSprite = null;
    } catch (Exception e) {
      GameCanvas.loadFailed = 1;
    }

  }

    /**
 * Static camera, sprite-list, replay and HUD animation state, all advanced once per frame by
 * tick().
 */

    /**
     * Advances one frame: picks and moves the camera, projects and depth-sorts sprites, and
     * animates HUD pieces, then plays back or records the camera. Nothing runs while GameCanvas.screen is
     * 7, and replay skips the live camera and sprite work.
     */
    public static void tick() {
        if (GameCanvas.screen != 7) {
            if (!replayMode) {
                // The flash counter rises only on even frames, so 7 counts last about 14 ticks.
                if (netWobbleActive && frameCount % 2 == 0 && ++netWobbleStep >= 7) {
                    netWobbleActive = false;
                    netWobbleStep = 0;
                }
                // Advance the ball animation frame while the ball moves
                int deltaX = Engine.ball[0] - lastBallX;
                int deltaY;
                if ((deltaY = Engine.ball[1] - lastBallY) != 0 || deltaX != 0) {
                    // A ball at height 50 or more gets a random frame 0..7, retried until it
                    // differs from last tick's frame.
                    if (Engine.ball[2] >= 50) {
                        do {
                            Engine.ball[9] = MathUtil.abs(MathUtil.random() & 7);
                        } while (lastBallFrame == Engine.ball[9]);
                    } else {
                        // The thresholds scale with frame rate. At 20 fps fastSpeed is 256 and
                        // slowSpeed is 128.
                        int fastSpeed = (int) (5120.0 / GameCanvas.frameRate);
                        int slowSpeed = (int) (2560.0 / GameCanvas.frameRate);
                        int speed;
                        if (!TrackManager.isBallFree() && (Engine.ball[6] & 0xc) == 0) {
                            // The owner index packs the team in bit 0 and the player in the rest,
                            // so 5 means team 1, player 2.
                            int owner = Engine.ball[10];
                            int pace;
                            // With an owner, speed is picked to land in a band: pace under 180
                            // steps 1 frame, up to 256 steps 2, and above that steps 3.
                            if ((pace = Engine.players[owner & 1][owner >> 1][23]) < 180) {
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
                lastBallX = Engine.ball[0];
                lastBallY = Engine.ball[1];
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
                        if (TrackManager.periodIndex == 0) {
                            cameraMode = 3;
                            targetWorldX = Engine.CENTRE_X;
                            switch (TrackManager.formationTeam) {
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
                            if (TrackManager.getControlledTeam() == 0) {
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
                        if (!TrackManager.isBallFree() && !Engine.isStoppage() && !Engine.isRestart()) {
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
                    if (!TrackManager.isBallFree() && !Engine.isStoppage() && !Engine.isRestart()) {
                        if ((focusTarget = Engine.nearestPlayer()) != null
                                && MathUtil.distance(focusTarget, Engine.ball) >> 8 < 512) {
                            cameraMode = 2;
                            break;
                        }
                        cameraMode = 0;
                        break;
                    }
                    if (TrackManager.isBallFree()) {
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
                        targetWorldY = screenWidth;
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
                        targetWorldX = Engine.CENTRE_X;
                        targetWorldY = Engine.HALF_Y;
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
                        targetWorldY = Engine.HALF_Y;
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
                        targetWorldY = Engine.ball[1] + (Engine.ball[2] * heightFactor >> 16);
                    }
                    break;
                case 1:
                    if (Engine.hasBallOwner() && Engine.ballOwner != null
                            && TrackManager.teams[TrackManager.controlTeam].activePlayer != null
                            && Engine.ballOwner == TrackManager.teams[TrackManager.controlTeam].activePlayer) {
                        targetWorldX = TrackManager.teams[TrackManager.controlTeam].activePlayer[0];
                        targetWorldY = TrackManager.teams[TrackManager.controlTeam].activePlayer[1]
                                + (Engine.ball[2] * heightFactor >> 16);
                        break;
                    }
                    if (Engine.ballOwner != null && Engine.hasBallOwner()) {
                        targetWorldX = Engine.ballOwner[0];
                        targetWorldY = Engine.ballOwner[1] + (Engine.ball[2] * heightFactor >> 16);
                        break;
                    }
                    if (Engine.ball[1] > -768 && Engine.ball[1] < 32783) {
                        targetWorldX = Engine.ball[0];
                        targetWorldY = Engine.ball[1] + (Engine.ball[2] * heightFactor >> 16);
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
                            if (TrackManager.getControlledTeam() == 0) {
                                targetWorldY = cutscenePoints[4];
                            } else {
                                targetWorldY = cutscenePoints[3];
                            }
                            maxSpeed = 4;
                            break;
                        case 7:
                            targetWorldX = cutscenePoints[8];
                            if (TrackManager.getControlledTeam() == 0) {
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
                        // 9 sets introFinished and stays.
                        if (isNearTarget()) {
                            if (cameraMode == 9) {
                                introFinished = true;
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
                    targetWorldX = -224 + (screenHeight >> 1);
                    lockVertical = true;
                    linearMotion = true;
                    if (panSide >= 0) {
                        maxSpeed = 4;
                    } else {
                        targetWorldY = 32015;
                    }
                    // After arriving the pan reverses: left of X 1200 it heads for Y 32015, right
                    // of it for 0. The camera then sweeps back and forth at speed 3.
                    if (isNearTarget()) {
                        if (cameraX < 1200 && panSide != 1) {
                            panSide = 1;
                            targetWorldY = 32015;
                        }
                        if (cameraX > 1200 && panSide != 0) {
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
                        if (targetWorldX > Engine.PITCH_W) {
                            targetWorldX = Engine.PITCH_W;
                        }
                    }
                    if (targetWorldY < 0) {
                        targetWorldY = 0;
                    }
                    if (targetWorldY > Engine.PITCH_L) {
                        targetWorldY = Engine.PITCH_L;
                    }
                }

                worldToScreen(targetWorldX, targetWorldY, 0);

                // Shift the view ahead of the ball owner depending on facing
                if (cameraMode != 1 && cameraMode != 2 || (Engine.ball[6] & 0x20) == 0 || Engine.ballOwner == null
                        || Engine.teamControl(TrackManager.controlTeam) != 2) {
                    if ((Engine.ball[6] & 0x20) != 0 && Engine.teamControl(TrackManager.controlTeam) == 0
                            && Engine.ballOwner != null) {
                        int angle;
                        if ((angle = Engine.ballOwner[22]) <= 192 && angle >= 64) {
                            if (angle < 192 && angle > 64) {
                                updateCameraRamp(3);
                                screenPos[0] -= cpuLeadX;
                            } else {
                                updateCameraRamp(5);
                            }
                        } else {
                            updateCameraRamp(2);
                            screenPos[0] += cpuLeadX;
                        }
                    } else {
                        updateCameraRamp(6);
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
                            updateCameraRamp(0);
                            screenPos[0] -= attackLeadX;
                        } else if (facingForward != 0) {
                            updateCameraRamp(1);
                            screenPos[0] -= backLeadX;
                        } else {
                            updateCameraRamp(4);
                        }
                    } else if (facingBack != 0) {
                        updateCameraRamp(1);
                        screenPos[0] += backLeadX;
                    } else if (facingForward != 0) {
                        updateCameraRamp(0);
                        screenPos[0] += attackLeadX;
                    } else {
                        updateCameraRamp(4);
                    }
                }

                // With the lock flags the target fields already hold screen centres, used without
                // projection: targetWorldY as the centre X and targetWorldX as the centre Y.
                if (!lockHorizontal) {
                    cameraX = screenPos[0] - (screenWidth >> 1);
                } else {
                    cameraX = targetWorldY - (screenWidth >> 1);
                }
                if (!lockVertical) {
                    cameraY = screenPos[1] - (clipHeight >> 1);
                } else {
                    cameraY = targetWorldX - (clipHeight >> 1);
                }
                // Move the camera towards the target
                if (!snapCamera) {
                    int dx = cameraX - lastCameraX;
                    int dy = cameraY - lastCameraY;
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
                        if (GameCanvas.frameRate == 12) {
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
                        cameraX = lastCameraX + (stepX >> 8);
                        cameraY = lastCameraY + (stepY >> 8);
                        lastCameraX = cameraX;
                        lastCameraY = cameraY;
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
                            moveStartX = lastCameraX;
                            moveStartY = lastCameraY;
                            moveStep = 0;
                            moveSteps = dist / maxSpeed;
                            moveMode = cameraMode;
                        }
                        // Position is the start plus step times count rather than a running sum,
                        // so rounding does not build up between frames.
                        cameraX = moveStartX + moveStepX * moveStep;
                        cameraY = moveStartY + moveStepY * moveStep;
                        moveStep++;
                        lastCameraX = cameraX;
                        lastCameraY = cameraY;
                    }
                } else {
                    // A snap jumps straight to the target once and clears itself, so the next
                    // frame smooths again from there.
                    snapCamera = false;
                    lastCameraX = cameraX;
                    lastCameraY = cameraY;
                }
                // The final view range is X 0 to 2400 - screenWidth and Y -224 to 672 -
                // clipHeight. The upper limits are applied last and win if the view is larger
                // than the range.
                if (cameraX < 0) {
                    cameraX = 0;
                }
                if (cameraX > 2400 - screenWidth) {
                    cameraX = 2400 - screenWidth;
                }
                if (cameraY < -224) {
                    cameraY = -224;
                }
                if (cameraY > 672 - clipHeight) {
                    cameraY = 672 - clipHeight;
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
                                worldToScreen(player[0], player[1], player[2]);
                                spritePos[team * 11 + index][0] = screenPos[0];
                                spritePos[team * 11 + index][1] = screenPos[1];
                                // Depth always comes from the ground position, so a jumping player
                                // sorts where they stand.
                                worldToScreen(player[0], player[1], 0);
                                spriteDepth[team * 11 + index] = screenPos[1];
                                if (player[2] > 0) {
                                    worldToScreen(player[0], player[1], 0);
                                    spritePos[22 + team * 11 + index][0] = screenPos[0];
                                    spritePos[22 + team * 11 + index][1] = screenPos[1];
                                    spriteDepth[22 + team * 11 + index] = screenPos[1];
                                }
                                if (team == TrackManager.getControlledTeam()) {
                                    if (player != TrackManager.teams[TrackManager.getControlledTeam()].activePlayer
                                            && (TrackManager.gameMode != 17 && TrackManager.gameMode != 10 || index != 0)
                                            && (player != TrackManager.activePlayer || TrackManager.gameMode != 9)) {
                                        if (TrackManager.teams[TrackManager.getControlledTeam()].activePlayer != null) {
                                            if (player[9] == TrackManager.teams[TrackManager.getControlledTeam()].activePlayer[32]) {
                                                worldToScreen(player[0], player[1], player[2]);
                                                spritePos[47][0] = screenPos[0];
                                                spritePos[47][1] = screenPos[1];
                                                spriteDepth[47] = screenPos[1];
                                            } else if (player[9] == TrackManager.teams[TrackManager.getControlledTeam()].activePlayer[33]) {
                                                worldToScreen(player[0], player[1], player[2]);
                                                spritePos[48][0] = screenPos[0];
                                                spritePos[48][1] = screenPos[1];
                                                spriteDepth[48] = screenPos[1];
                                            }
                                        }
                                    } else {
                                        worldToScreen(player[0], player[1], player[2]);
                                        spritePos[46][0] = screenPos[0];
                                        spritePos[46][1] = screenPos[1];
                                        spriteDepth[46] = screenPos[1];
                                    }
                                    if (Level.gameMode == 1 && Level.subMode == 2
                                            && TrackManager.teams[TrackManager.getControlledTeam()].activePlayer != null
                                            && index == Level.selectedIndex
                                            && Level.selectedIndex != TrackManager.teams[TrackManager.getControlledTeam()].activePlayer[32]
                                            && Level.selectedIndex != TrackManager.teams[TrackManager.getControlledTeam()].activePlayer[33]) {
                                        worldToScreen(player[0], player[1], player[2]);
                                        spritePos[49][0] = screenPos[0];
                                        spritePos[49][1] = screenPos[1];
                                        spriteDepth[49] = screenPos[1];
                                        if (index == TrackManager.teams[TrackManager.getControlledTeam()].activePlayer[33]) {
                                            highlightKind = 2;
                                        } else if (index == TrackManager.teams[TrackManager.getControlledTeam()].activePlayer[32]) {
                                            highlightKind = 3;
                                        } else if (index == TrackManager.teams[TrackManager.getControlledTeam()].activePlayer[9]) {
                                            highlightKind = 0;
                                        } else {
                                            highlightKind = 5;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    worldToScreen(Engine.ball[0], Engine.ball[1], 0);
                    spritePos[44][0] = screenPos[0];
                    spritePos[44][1] = screenPos[1];
                    spriteDepth[44] = screenPos[1];
                    // The ball's ground slot moves back by screenHeight in depth once height lifts
                    // it more than 50 px. Example: height 1000 gives 1000 * -5251 >> 16 = -81,
                    // which passes.
                    if (-(Engine.ball[2] * heightFactor >> 16) > 50) {
                        spriteDepth[44] += screenHeight;
                    }
                    worldToScreen(Engine.ball[0], Engine.ball[1], Engine.ball[2]);
                    spritePos[45][0] = screenPos[0];
                    spritePos[45][1] = screenPos[1];
                    worldToScreen(Engine.ball[0], Engine.ball[1], 0);
                    spriteDepth[45] = screenPos[1];
                }
                for (int post = 0; post < 4; post++) {
                    worldToScreen(goalPostPoints[post][0], goalPostPoints[post][1], 0);
                    spritePos[post + 50][0] = screenPos[0];
                    spritePos[post + 50][1] = screenPos[1];
                    spriteDepth[post + 50] = screenPos[1];
                }
                if (Engine.referee != null && Engine.referee[28] != 0) {
                    worldToScreen(Engine.referee[0], Engine.referee[1], Engine.referee[2]);
                    spritePos[54][0] = screenPos[0];
                    spritePos[54][1] = screenPos[1];
                    spriteDepth[54] = screenPos[1];
                }
                for (int fixed = 0; fixed < 4; fixed++) {
                    spritePos[fixed + 55][0] = cornerPoints[fixed][0];
                    spritePos[fixed + 55][1] = cornerPoints[fixed][1];
                    spriteDepth[fixed + 55] = cornerPoints[fixed][1];
                }
                if (TrackManager.matchType != 2) {
                    for (int side = 0; side < 16; side++) {
                        spritePos[side + 59][0] = boomPositions[side][0];
                        spritePos[side + 59][1] = boomPositions[side][1];
                        spriteDepth[side + 59] = boomPositions[side][1];
                    }
                    worldToScreen(refereeWorldX, refereeWorldY, 0);
                    spritePos[75][0] = screenPos[0];
                    spritePos[75][1] = screenPos[1];
                    spriteDepth[75] = screenPos[1];
                }
                if (TrackManager.matchType == 2) {
                    for (int extra = 0; extra < 52; extra++) {
                        spritePos[extra + 76][0] = conePositions[extra << 1];
                        spritePos[extra + 76][1] = conePositions[(extra << 1) + 1];
                        spriteDepth[extra + 76] = conePositions[(extra << 1) + 1];
                    }
                }
                // This converts positions to screen space. Hidden slots keep their marker so the
                // tests below still recognise them.
                for (int index = 0; index < 128; index++) {
                    if (spritePos[index][0] != hiddenMarker) {
                        spritePos[index][0] -= cameraX;
                        spritePos[index][1] -= cameraY;
                        spriteDepth[index] -= cameraY;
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
                            && spritePos[index][0] < screenWidth + playerMarginX && spritePos[index][1] > -playerMarginY
                            && spritePos[index][1] < clipHeight + playerMarginY
                            || index >= 22 && index < 44 && spritePos[index][0] > -playerMarginX << 1
                            && spritePos[index][1] > -playerMarginX << 1 || index >= 50
                            && index < 54 && spritePos[index][0] > -goalPostMarginX << 1
                            && spritePos[index][0] < screenWidth + goalPostMarginX << 1
                            && spritePos[index][1] > -goalPostMarginY << 1
                            && spritePos[index][1] < clipHeight + goalPostMarginY << 1 || index >= 55 && index < 59
                            && spritePos[index][0] > -cornerFlagWidth && spritePos[index][0] < screenWidth + cornerFlagWidth
                            && spritePos[index][1] > -cornerFlagHeight && spritePos[index][1] < clipHeight + cornerFlagHeight
                            || index >= 59 && index < 75
                            && spritePos[index][0] > -boomWidth && spritePos[index][0] < screenWidth + boomWidth
                            && spritePos[index][1] > -boomHeight && spritePos[index][1] < clipHeight + boomHeight
                            || index >= 76 && index < 128
                            && spritePos[index][0] > -coneWidth && spritePos[index][0] < screenWidth + coneWidth
                            && spritePos[index][1] > -coneHeight && spritePos[index][1] < clipHeight + coneHeight
                            || index == 75 && TrackManager.gameMode == 1 && TrackManager.matchState == 5
                            || index >= 44 && index < 46
                            || index >= 46 && index < 50 && spritePos[index][0] != hiddenMarker) {
                        if (index < 22) {
                            drawCommands[drawCount][0] = 0;
                            drawCommands[drawCount][1] = index / 11;
                            // This equals index % 11: index 15 gives team 1, player 4.
                            drawCommands[drawCount][2] = (index - index / 11 * 11) % 11;
                            advanceFrame(Engine.players[drawCommands[drawCount][1]][drawCommands[drawCount][2]]);
                        } else if (index < 44) {
                            int shadow = index - 22;
                            drawCommands[drawCount][0] = 1;
                            drawCommands[drawCount][1] = shadow / 11;
                            drawCommands[drawCount][2] = (shadow - shadow / 11 * 11) % 11;
                        } else if (index == 44) {
                            drawCommands[drawCount][0] = 2;
                        } else if (index == 45) {
                            drawCommands[drawCount][0] = 3;
                        } else if (index == 46) {
                            drawCommands[drawCount][0] = 4;
                        } else if (index == 47) {
                            drawCommands[drawCount][0] = 5;
                        } else if (index == 48) {
                            drawCommands[drawCount][0] = 6;
                        } else if (index == 49) {
                            drawCommands[drawCount][0] = 7;
                        } else if (index < 54) {
                            drawCommands[drawCount][0] = index - 50 + 8;
                        } else if (index == 54) {
                            if (Engine.referee != null && Engine.referee[28] != 0) {
                                drawCommands[drawCount][0] = 13;
                                drawCommands[drawCount][1] = Engine.referee[12];
                                drawCommands[drawCount][2] = Engine.referee[9];
                            }
                        } else if (index < 59) {
                            drawCommands[drawCount][0] = index - 55 + 14;
                        } else if (index < 75) {
                            drawCommands[drawCount][0] = 18;
                            drawCommands[drawCount][1] = index - 59;
                        } else if (index == 75) {
                            drawCommands[drawCount][0] = 19;
                        } else if (index >= 76 && index < 128) {
                            drawCommands[drawCount][0] = 20;
                            drawCommands[drawCount][1] = index - 76;
                        }
                        // Column 3 keeps the slot index, so depth and position can be looked up
                        // from the draw entry.
                        drawCommands[drawCount][3] = index;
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
                    // Depth is capped at screenHeight. Markers 4-7 are then pushed above the cap,
                    // with 4 highest, so they take slots beyond every other sprite.
                    if ((depth = spriteDepth[drawCommands[entry][3]]) > screenHeight) {
                        depth = screenHeight;
                    }
                    if (drawCommands[entry][0] == 4) {
                        depth = screenHeight + 39;
                    } else if (drawCommands[entry][0] == 5) {
                        depth = screenHeight + 38;
                    } else if (drawCommands[entry][0] == 6) {
                        depth = screenHeight + 37;
                    } else if (drawCommands[entry][0] == 7) {
                        depth = screenHeight + 36;
                    }
                    int slot;
                    // Each slot covers two pixels of depth, so depth 100 uses slot 50. Entries at
                    // or beyond depthSlotCount are dropped.
                    if ((slot = depth >> 1) < 0) {
                        slot = 0;
                    }
                    if (slot < depthSlotCount) {
                        // On a clash, entries at a depth of a quarter of screenHeight or more probe
                        // downward and shallower ones probe upward, until a free slot turns up.
                        while (depthSlots[slot] >= 0) {
                            if (depth >= screenHeight >> 2) {
                                slot--;
                                continue;
                            }
                            slot++;
                        }
                        depthSlots[slot] = entry;
                    }
                }
                if (TrackManager.matchType != 2 && Level.gameMode != 4
                        && (TrackManager.gameMode == 15 || TrackManager.gameMode == 4
                        || TrackManager.gameMode == 7 || TrackManager.gameMode == 18
                        || TrackManager.gameMode == 1
                        && (TrackManager.matchState == 8 || TrackManager.matchState == 9
                        || TrackManager.matchState == 11 || TrackManager.matchState == 1
                        || TrackManager.matchState == 2 || TrackManager.matchState == 20))
                        && (cameraY <= 0 || cameraX <= 447 || cameraX + 240 >= 1936)) {
                    // While the view meets these edge tests, each of the 31 flashes moves to a
                    // random position 0..123 every third tick.
                    for (int flash = 0; flash < 31; flash++) {
                        if (++flashFrame[flash] == 3) {
                            flashFrame[flash] = 0;
                            flashPosition[flash] = MathUtil.abs(MathUtil.random() % 124);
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
                        && (cameraY <= 0 || cameraX <= 447 || cameraX + 240 >= 1936)) {
                    for (int fan = 0; fan < 32; fan++) {
                        // The 32 crowd frames count 0..23 and wrap.
                        if (++crowdFlags[fan][3] >= 24) {
                            crowdFlags[fan][3] = 0;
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
                        confettiPieces[offset + 3] = (confettiPieces[offset + 3] + drift) % 6;
                        confettiPieces[offset + 1] += drift;
                        confettiPieces[offset]--;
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
                if (commentaryActive) {
                    int pending = -1;
                    // Kind 9 never spawns here. Other kinds spawn once, after which commentaryLine
                    // stays -1.
                    if (commentaryMode != 9) {
                        pending = commentaryLine;
                    }
                    if (GameCanvas.screen != 7 && pending >= 0) {
                        showMessage(0, commentaryDuration, 1, commentaryBase, commentaryLine, 1, 1);
                        commentaryLine = -1;
                    }
                }
                // The timer needs a positive start value to reach 0 here.
                if (commentaryActive && --commentaryTimer == 0) {
                    setCommentary(false, -1);
                }
                // managerAnimTick resets after 2 * managerFrameDelays[managerPose] ticks, so the delay must be
                // nonzero.
                if (++managerAnimTick / managerFrameDelays[managerPose] >= 2) {
                    managerAnimTick = 0;
                }
                // The referee frame sequence advances every refereeFrameDelay ticks and stays on the last item once
                // refereeAnimDone is set. Items of -1 are breaks: they are skipped and refereeCardPalette
                // is set to 1.
                if (!refereeAnimDone && --refereeFrameCountdown == 0) {
                    refereeFrameCountdown = refereeFrameDelay;
                    if (++refereeFrameIndex == refereeFrameCount) {
                        refereeAnimDone = true;
                        refereeFrameIndex--;
                    }
                    if (refereeFrames[refereeFrameIndex] == -1) {
                        refereeFrameIndex++;
                        refereeCardPalette = 1;
                    }
                }
                // Banner slide-in, icon flip and slide-out
                if (bannerState != 5) {
                    switch (bannerState) {
                    case 0:
                        if ((bannerX -= bannerSlideStep) < bannerStopX) {
                            bannerX = bannerStopX;
                            bannerState = 1;
                        }
                        break;
                    case 1:
                        // With direction -1 the icon narrows to 0, is swapped for
                        // bannerNextIcon, then widens again. Reaching 100 moves to hold and turns
                        // the direction down.
                        if ((bannerIconScale += bannerIconScaleStep * bannerIconScaleDir) >= 100) {
                            bannerIconScaleDir = -1;
                            bannerState = 2;
                            break;
                        }
                        if (bannerIconScale <= 0) {
                            bannerIcon = bannerNextIcon;
                            bannerIconScaleDir = 1;
                        }
                        break;
                    case 2:
                        if (--bannerHold < 0) {
                            // The hold ends only when messageLineEnds[7] is 1 or messageKind is 2.
                            // Otherwise the banner stays in this state.
                            if (messageLineEnds[7] == 1 && messageKind != 2 || messageKind == 2) {
                                bannerState = 3;
                                break;
                            }
                            if (messageKind == 0) {}
                        }
                        break;
                    case 3:
                        // The icon narrows to 0, is cleared (icon 0) there, then widens back to 100
                        // before the banner slides out.
                        if ((bannerIconScale += bannerIconScaleStep * bannerIconScaleDir) >= 100) {
                            bannerState = 4;
                            break;
                        }
                        if (bannerIconScale <= 0) {
                            bannerIcon = 0;
                            bannerIconScaleDir = 1;
                        }
                        break;
                    case 4:
                        // The banner slides right until it passes the right edge by half its
                        // width, which is 24 px at width 48.
                        if ((bannerX += bannerSlideStep) > screenWidth + bannerIconWidth / 2) {
                            bannerState = 5;
                        }
                        break;
                    default:
                        break;
                    }
                }
            }
            updateFade();
            // Weather particles follow the playback direction
            int direction = 1;
            // Particles move once per unit of playback speed and run backwards when rewinding. At
            // speed 0 they stay still.
            if (playbackSpeed < 0) {
                direction = -1;
            }
            if (weather > 0) {
                for (int pass = 0; pass < MathUtil.abs(playbackSpeed); pass++) {
                    for (int p = 0; p < 48; p++) {
                        particleX[p] -= (layerDriftX[particleLayer[p]] << 1) * direction;
                        // Parallax: layer n moves (n + 1)/4 of the gap between particleAnchorX and
                        // the view. Example: a gap of 8 on layer 1 moves 4 px.
                        particleX[p] += (particleAnchorX - cameraX) * (particleLayer[p] + 1) >> 2;
                        particleY[p] += (layerFallY[particleLayer[p]] << 1) * direction;
                        // The modulo during respawn needs screenHeight to be nonzero.
                        if (direction == 1 && particleY[p] > screenHeight) {
                            particleY[p] = -MathUtil.abs(MathUtil.random() % screenHeight) - (layerFallY[particleLayer[p]] << 1);
                            particleX[p] = MathUtil.abs(MathUtil.random()
                                    % (screenWidth + screenHeight + (layerDriftX[particleLayer[p]] << 1)));
                        } else if (particleY[p] < 0) {
                            particleY[p] = MathUtil.abs(MathUtil.random() % screenHeight) - (layerFallY[particleLayer[p]] << 1);
                            particleX[p] = MathUtil.abs(MathUtil.random()
                                    % (screenWidth + screenHeight + (layerDriftX[particleLayer[p]] << 1)));
                        }
                    }
                }
            }
            saveSnapshot(false);
            recording = !Level.liteMode;
            // Replay controls
            if (replayMode && TrackManager.gameMode == 13) {
                if (!stepBackRequested && !rewindRequested) {
                    if (!stepForwardRequested && !fastForwardRequested) {
                        if ((KeyState.keys & Engine.K_FIRE) == 0 && (Controls.keys & Engine.K_FIRE) == 0) {
                            if (KeyState.keys == 0) {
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
                            KeyState.keys = 0;
                            KeyState.held = 0;
                        }
                    } else {
                        stepForwardRequested = false;
                        paused = true;
                        if (playbackPos != lastFramePos) {
                            for (int step = 0; step < stepSize; step++) {
                                // Only offset 0 of each 4-short block is tested, so camera values
                                // stored at +1..+3 are never taken for a header. Moving in 4s
                                // skips the advert record and stops at the next frame start.
                                do {
                                    playbackPos += 4;
                                } while (playbackBuffer[playbackPos] != 32767);
                                // Reaching the last frame zeroes stepSize, which ends the loop
                                // early and leaves playbackSpeed at 0.
                                if (playbackPos == lastFramePos) {
                                    stepSize = 0;
                                }
                            }
                        }
                        currentFramePos = playbackPos;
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
                    currentFramePos = playbackPos;
                    playbackSpeed = -stepSize;
                }
                // Holding key bit 1 or 2 grows the step by one every 5 frames, up to 3 frames per
                // press. Releasing all keys sets it back to 1.
                if (((KeyState.keys & Engine.K_RIGHT) != 0 || (KeyState.keys & Engine.K_LEFT) != 0) && ++stepHold > 4 && stepSize < 3) {
                    stepSize++;
                    stepHold = 0;
                }
            }
            if (replayMode) {
                if (TrackManager.gameMode != 16 && TrackManager.gameMode != 7) {
                    // At the end of the buffer a playing replay wraps to the start and a paused
                    // one stays on the last frame. Either way it ends paused.
                    if (playbackPos == playbackLength) {
                        if (!paused) {
                            playbackPos = 0;
                        } else {
                            playbackPos = lastFramePos;
                        }
                        paused = true;
                        playbackSpeed = 0;
                        KeyState.keys = 0;
                    }
                } else {
                    // Playback runs unpaused only when fadeState is 2 or the buffer end is
                    // reached. Mode 1 also resets the replay camera on every paused tick.
                    if (fadeState != 2 && playbackPos != playbackLength) {
                        paused = true;
                        if (fadeState == 1) {
                            loadSnapshot();
                            fadingOut = true;
                            updateFade();
                        }
                    } else {
                        paused = false;
                    }
                    // At the end the view holds the last frame. The replay camera flag is cleared
                    // and refreshed, then set again for mode 1.
                    if (playbackPos == playbackLength) {
                        playbackPos = lastFramePos;
                        fadingOut = false;
                        updateFade();
                        if (fadeState == 1) {
                            loadSnapshot();
                            fadingOut = true;
                            updateFade();
                        }
                    }
                }
                // Read the camera frame and the advert frame from the replay buffer
                currentFramePos = playbackPos;
                cameraX = playbackBuffer[playbackPos + 1];
                cameraY = playbackBuffer[playbackPos + 2];
                replayPlayerNumber = playbackBuffer[playbackPos + 3] & 0xff;
                replayPlayerTeam = playbackBuffer[playbackPos + 3] >> 8;
                // Each frame uses 8 shorts: the camera record, then the advert record right after
                // it. The advert values are read without checking the 32762 header.
                playbackPos += 4;
                replayAdIndex = playbackBuffer[playbackPos + 1];
                replayAdScroll = playbackBuffer[playbackPos + 2];
                // The replay panel's clock: the match time recorded with the frame, less the
                // offset of the current period (the panel adds it back)
                replayMinute = playbackBuffer[playbackPos + 3] / 60 - TrackManager.periodOffsets[TrackManager.periodIndex];
                replaySecond = playbackBuffer[playbackPos + 3] % 60;
                playbackPos += 4;
                // In replay the live camera, sprite and recording work is skipped, and the offsets
                // come only from the buffer.
                return;
            }
            // Record the camera frame and the advert frame
            if (recording && GameCanvas.screen != 7) {
                // Each frame writes two 4-short records: one headed by 32767 holding the camera
                // offset and the ball's last owner, then one headed by 32762 holding the advert state and the
                // match time in seconds. Stepping finds frame starts by the 32767 header, so the
                // two header values must stay distinct.
                recordBuffer[recordPos] = 32767;
                recordBuffer[recordPos + 1] = (short) cameraX;
                recordBuffer[recordPos + 2] = (short) cameraY;
                // The owner's side goes in the high byte and his shirt number in the low byte, and the short
                // cast keeps 16 bits. Example: side 1 with number 5 gives 0x0105 = 261. Reading
                // back with >> 8 sign-extends, so a high byte from 128 up would come back negative.
                recordBuffer[recordPos + 3] = (short) (TrackManager.lastOwnerTeam << 8 | TrackManager.lastOwnerNumber & 0xff);
                // The buffer is a ring. recordPos only moves in steps of 4, so bufferLength must be
                // a multiple of 4 to keep offsets +1..+3 in range.
                recordPos = (recordPos + 4) % bufferLength;
                recordBuffer[recordPos] = 32762;
                recordBuffer[recordPos + 1] = (short) adIndex;
                recordBuffer[recordPos + 2] = (short) adScroll;
                recordBuffer[recordPos + 3] = (short) ((TrackManager.minute + TrackManager.periodOffsets[TrackManager.periodIndex]) * 60 + TrackManager.second);
                recordPos = (recordPos + 4) % bufferLength;
            }
        }
    }

    /**
 * Draws one whole frame in a 240x432 screen space: the scrolling cell buffer, fixed world
 * decorations, effects and the HUD. World positions become screen positions by subtracting cameraX
 * and cameraY.
 */

    /**
     * Painting goes back to front, and each block covers what came before it, so moving a call
     * changes what overlaps.
     */
    public static void render(Graphics g) {
        g.setClip(0, 0, 240, 432);
        if ((screenMode == 1) || (screenMode == 2)) {
            if (!((screenMode == 1) || (screenMode == 2))) {
                g.setClip(0, 0, 240, clipHeight);
            } else {
                g.setClip(0, 0, 240, 432);
            }
            // In the rotated modes the cell buffer is not touched: the screen gets a flat fill and
            // cachedX/cachedY keep their old values. Returning to mode 0 then compares against a
            // stale position, and a gap above 8 cells forces the full redraw.
            g.setColor(0x559922);
            g.fillRect(0, 0, 240, 432);
        } else {
            int screenW = 240;
            int screenH = 432;
            int bufferW = 256;
            int bufferH = 448;

            int viewX = cameraX;
            int viewY = cameraY;
            // The vertical position is shifted down 224 px (14 rows) before it is used for the
            // crowd map and the cache. cachedY stores the shifted value, so it must only be
            // compared with a shifted value.
            viewY += 224;
            // This is the camera's offset inside the ring buffer: cameraX 300 gives startPixelX 44
            // (300 - 256). Java's % keeps the sign, so a negative position yields a negative
            // offset.
            int startPixelX = viewX % bufferW;
            int startPixelY = viewY % bufferH;
            // Movement is counted in whole 16-px cells. Going from cachedX 95 (cell 5) to 113
            // (cell 7) gives deltaX 2, so two new columns are drawn; moving within a cell draws
            // nothing.
            int deltaX = (viewX >> 4) - (cachedX >> 4);
            int deltaY = (viewY >> 4) - (cachedY >> 4);
            if (deltaX < 0) deltaX = -deltaX;
            if (deltaY < 0) deltaY = -deltaY;
            // on a large jump every column of the buffer is redrawn
            if (deltaX > 8 || deltaY > 8) {
                // 16 columns (256 >> 4) of 28 cells each rewrite the whole buffer, so the row
                // strip is not needed.
                deltaX = bufferW >> 4;
                deltaY = 0;
            }

            // The strips set a per-cell clip below, so reset it to the whole buffer first.
            bufferGraphics.setClip(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
            // ===== horizontal strip =====
            if (deltaX > 0) {
                int bufferX = (startPixelX >> 4) << 4;
                int bufferY = startPixelY & 0xFFFFFFF0;
                // The crowd map is 150 cells wide. tileIndex walks it, while renderIndex walks the
                // cellsPerRow-wide map passed to drawTile.
                int tileIndex = (viewY >> 4) * 150 + (viewX >> 4);
                int renderIndex = (viewY >> 4) * cellsPerRow + (viewX >> 4);

                if (viewX > cachedX) {
                    // Moving right, the new columns sit at the right edge. With deltaX 1 this is
                    // 240 px past the aligned left column (the 16th buffer column), wrapped back
                    // past 256.
                    bufferX += screenW - ((deltaX - 1) << 4);
                    if (bufferX >= bufferW) {
                        bufferX -= bufferW;
                    }

                    tileIndex  += (screenW >> 4) - (deltaX - 1);
                    renderIndex += (screenW >> 4) - (deltaX - 1);
                }
                // Undo the 224-px shift for drawTile. Going 15 rows back here and one row forward
                // before each draw gives a net of 14 rows (224 >> 4). The row strip below does the
                // same with 14 rows and no pre-step.
                renderIndex -= 15 * cellsPerRow;
                int tx = tileIndex;
                int cx = bufferX;
                int rx = renderIndex;

                for (int column = 0; column < deltaX; column++) {
                    int ty = tx;
                    int ry = rx;

                    // draw from top to bottom
                    for (int y = bufferH >> 4; y > 0; --y) {
                        // This is incremented before the draw, so the first cell drawn is one row
                        // below renderIndex.
                        ry += cellsPerRow;
                        drawTile(bufferGraphics, cx, bufferY, ry);
                        // 2100 is 14 rows of 150, the size of the crowd map. Cells beyond it only
                        // get drawTile.
                        if (ty < 2100) {
                            // bits 14-15 = orientation, bits 0-13 = tile index
                            short tileData =  crowdCells[ty];
                            // The mask undoes sign extension of the short. Without it,
                            // orientations 2 and 3 would come out negative and index tileTransforms out
                            // of range. tileTransforms needs four entries.
                            int orientation = (tileData & 0xFFFF) >> 14;
                            int frameIndex = (tileData & 0x3FFF);
                            // The crowd image is laid out in columns of 16 cells: the low 4 bits
                            // of frameIndex pick the row and the next 8 bits the column. Example:
                            // frameIndex 0x23 gives stripIndex 0x230, source x 32, source y 48.
                            // Bits above 0xFFF are dropped by the 0xFF00 mask.
                            int stripIndex = frameIndex << 4;
                            int imgX = stripIndex & 0xFF00;
                            int imgY = stripIndex & 0x00FF;
                            int transform = tileTransforms[orientation];
                            bufferGraphics.setClip(cx, bufferY, 16, 16);
                            bufferGraphics.drawRegion(crowdImage, imgX >> 4, imgY, 16, 16, transform, cx, bufferY, Graphics.LEFT | Graphics.TOP);
                        }

                        // Move one row down in the 150-wide crowd map; bufferY wraps at 448 to
                        // stay inside the ring.
                        ty += 150;
                        bufferY += 16;
                        if (bufferY >= bufferH) bufferY = 0;
                    }
                    cx += 16;
                    if (cx >= bufferW) cx = 0;
                    tx++;
                    rx++;
                }
            }

            // ===== vertical strip =====
            if (deltaY > 0) {
                int bufferX = (startPixelX >> 4) << 4;
                int bufferY = startPixelY & 0xFFFFFFF0;
                int tileIndex = (viewY >> 4) * 150 + (viewX >> 4);
                int renderIndex = (viewY >> 4) * cellsPerRow + (viewX >> 4);

                if (viewY > cachedY) {
                    // Moving down, the new rows start 432 px below the aligned top row, wrapped
                    // back past 448, by the same rule as the columns.
                    bufferY += screenH - ((deltaY - 1) << 4);
                    if (bufferY >= bufferH) {
                        bufferY -= bufferH;
                    }
                    tileIndex += ((screenH >> 4) - (deltaY - 1)) * 150;
                    renderIndex += ((screenH >> 4) - (deltaY - 1)) * cellsPerRow;
                }
                renderIndex -= 14 * cellsPerRow;

                int ty = tileIndex;
                int cy = bufferY;
                int ry = renderIndex;

                for (int row = 0; row < deltaY; row++) {
                    int tx = ty;
                    int rx = ry - 1;

                    // draw from left to right
                    for (int x = bufferW >> 4; x > 0; --x) {
                        ++rx;
                        drawTile(bufferGraphics, bufferX, cy, rx);
                        
                        if (tx < 2100) {
                            short tileData = crowdCells[tx];
                            int orientation = (tileData & 0xFFFF) >> 14;
                            int frameIndex = (tileData & 0x3FFF);
                            int stripIndex = frameIndex << 4;
                            int imgX = stripIndex & 0xFF00;
                            int imgY = stripIndex & 0x00FF;
                            int transform = tileTransforms[orientation];
                            bufferGraphics.setClip(bufferX, cy, 16, 16);
                            bufferGraphics.drawRegion(crowdImage, imgX >> 4, imgY, 16, 16, transform, bufferX, cy, Graphics.LEFT | Graphics.TOP);
                        }
                        ++tx;
                        bufferX += 16;
                        if (bufferX >= bufferW) bufferX = 0;
                    }

                    cy += 16;
                    if (cy >= bufferH) cy = 0;
                    ty += 150;
                    ry += cellsPerRow;
                }
            }

            // draw main offscreen buffer
            if ((screenMode == 1) || (screenMode == 2)) {
                if (screenMode == 1) {
                    if ((((bufferW - startPixelX) > 0) && ((bufferH - startPixelY) > 0))) {
                        g.drawRegion(bufferImage, startPixelX, startPixelY,
                                     (bufferW - startPixelX), (bufferH - startPixelY),
                                     5, 240 - (bufferH - startPixelY), 0, Graphics.LEFT | Graphics.TOP);
                    }
                    g.drawRegion(bufferImage, 0, startPixelY, startPixelX, (bufferH - startPixelY),
                                 5, 240 - (bufferH - startPixelY), (bufferW - startPixelX), Graphics.LEFT | Graphics.TOP);

                    if (((bufferW - startPixelX) > 0) && (startPixelY > 0)) {
                        g.drawRegion(bufferImage, startPixelX, 0, (bufferW - startPixelX), startPixelY,
                                     5, 240 - (bufferH - startPixelY) - startPixelY, 0, Graphics.LEFT | Graphics.TOP);
                    }

                    if ((startPixelX > 0) && (startPixelY > 0)) {
                        g.drawRegion(bufferImage, 0, 0, startPixelX, startPixelY,
                                     5, 240 - (bufferH - startPixelY) - startPixelY, (bufferW - startPixelX), Graphics.LEFT | Graphics.TOP);
                    }
                } else {
                    if ((((bufferW - startPixelX) > 0) && ((bufferH - startPixelY) > 0))) {
                        g.drawRegion(bufferImage, startPixelX, startPixelY,
                                     (bufferW - startPixelX), (bufferH - startPixelY),
                                     6, 0, 432 - (bufferW - startPixelX), Graphics.LEFT | Graphics.TOP);
                    }
                    g.drawRegion(bufferImage, 0, startPixelY, startPixelX, (bufferH - startPixelY),
                                 6, 0, 432 - (bufferW - startPixelX) - startPixelX, Graphics.LEFT | Graphics.TOP);

                    if (((bufferW - startPixelX) > 0) && (startPixelY > 0)) {
                        g.drawRegion(bufferImage, startPixelX, 0, (bufferW - startPixelX),startPixelY,
                                     6, bufferH - startPixelY, 432 - (bufferW - startPixelX), Graphics.LEFT | Graphics.TOP);
                    }

                    if ((startPixelX > 0) && (startPixelY > 0)) {
                        g.drawRegion(bufferImage, 0, 0, startPixelX, startPixelY,
                                     6, bufferH - startPixelY, 432 - (bufferW - startPixelX) - startPixelX, Graphics.LEFT | Graphics.TOP);
                    }
                }
            } else {
                // Four copies of the 256x448 ring tile the screen, the first with its top-left at
                // minus startPixelX, minus startPixelY. With offsets 44 and 100 the copies land at
                // (-44,-100), (212,-100), (-44,348) and (212,348).
                g.drawImage(bufferImage, -startPixelX, -startPixelY, Graphics.LEFT | Graphics.TOP);
                g.drawImage(bufferImage, -startPixelX + bufferW, -startPixelY, Graphics.LEFT | Graphics.TOP);
                g.drawImage(bufferImage, -startPixelX, -startPixelY + bufferH, Graphics.LEFT | Graphics.TOP);
                g.drawImage(bufferImage, -startPixelX + bufferW, -startPixelY + bufferH, Graphics.LEFT | Graphics.TOP);
            }

            // Update last coordinates
            cachedX = viewX;
            cachedY = viewY;
        }

        // Clip for the line sprites: the full screen in rotated modes, otherwise the top
        // clipHeight px.
        if ((screenMode == 1) || (screenMode == 2)) {
            g.setClip(0, 0, 240, 432);
        } else {
            g.setClip(0, 0, 240, clipHeight);
        }
        for (int lineRecord = 0; lineRecord < 48; lineRecord++) {
            // linePieces holds 48 records of 8 ints: sprite index into lineSprites, frame id, world
            // x, y, width, height, and the step dx, dy between copies.
            int spriteIndex = linePieces[lineRecord << 3];
            int frameId = linePieces[(lineRecord << 3) + 1];
            int posX = linePieces[(lineRecord << 3) + 2] - cameraX;
            int posY = linePieces[(lineRecord << 3) + 3] - cameraY;
            int width = linePieces[(lineRecord << 3) + 4];
            int height = linePieces[(lineRecord << 3) + 5];
            int dx = linePieces[(lineRecord << 3) + 6];
            int dy = linePieces[(lineRecord << 3) + 7];

            int ox = posX;
            int oy = posY;
            int dw = MathUtil.abs(width);
            int dh = MathUtil.abs(height);
            // Adjust origin if width/height are negative
            if (width < 0) {
                // A negative width or height grows the box left or up from the stored position (dy
                // is also subtracted vertically). The box is widened by one frame so the last copy
                // still fits inside the clip.
                ox += width;
                dw += lineSprites[spriteIndex].getFrameWidth(frameId);
            }
            if (height < 0) {
                oy += height - dy;
                dh += lineSprites[spriteIndex].getFrameHeight(frameId);
            }

            // Check if line is within screen bounds
            if (((oy + dh) >= 0) && (oy <= 432) &&
                ((ox + dw) >= 0) && (ox <= 240) ||
                ((screenMode == 1) || (screenMode == 2))) {

                // && binds tighter than ||, so the test above passes every line in rotated modes.
                // The clip is the line's box: in mode 1 a point (x, y) is shown at (240 - y, x),
                // in mode 2 at (y, 432 - x), with width and height swapped.
                if ((screenMode == 1) || (screenMode == 2)) {
                    if (screenMode == 1) {
                        g.setClip(240 - (oy) - dh, (ox) , dh, dw);
                    } else {
                        g.setClip((oy), 432 - (ox) - dw, dh, dw);
                    }
                    
                } else {
                    g.setClip( ox, oy, dw, dh);
                }
                
                // This is the number of copies including the first; width 64 with dx 16 gives 5.
                // Division truncates towards zero, so a size of -|step| or less gives a count of 0
                // or less and no copy is drawn.
                int steps;
                if ((dx == 0) && (dy == 0)) {
                    steps = 1;
                } else if (dx == 0) {
                    steps = height / MathUtil.abs(dy) + 1;
                } else if (dy == 0) {
                    steps = width / MathUtil.abs(dx) + 1;
                } else {
                    steps = MathUtil.max(width / MathUtil.abs(dx), height / MathUtil.abs(dy)) + 1;
                }

                for (int n = 0; n < steps; n++) {
                    // Each copy is culled on its own against screenWidth/screenHeight, while the
                    // clip set above still trims partial copies.
                    if ((posY + lineSprites[spriteIndex].getFrameHeight(frameId) >= 0) && (posY <= screenHeight)) {
                        if ((posX + lineSprites[spriteIndex].getFrameWidth(frameId) >= 0) && (posX <= screenWidth)) {
                            lineSprites[spriteIndex].paintFrame(g, posX, posY, frameId, 0, Graphics.LEFT | Graphics.TOP, 0);
                        }
                    }

                    posX += dx;
                    posY += dy;
                }
            }
        }

        if (!((screenMode == 1) || (screenMode == 2)) && (TrackManager.matchType != 2)) {
            int screenY = -176 - cameraY;
            if ((screenY + 16 >= 0) &&
                (screenY <= screenHeight)) {
                // The line loop leaves the clip on the last line's box, so each block from here on
                // sets its own clip first.
                g.setClip(0, 0, 240, 432);
                for (int i = 0; i < 3; i++) {
                    // There are three boards on each side, 192 px apart (512, 704, 896 and 1360,
                    // 1552, 1744), using frames 1 to 3. The centre board at 1128 uses frame 0.
                    int screenX1 = 512 + (i * 192) - cameraX;
                    int screenX2 = 1360 + (i * 192) - cameraX;               
                    if ((screenX1 + adBoardFrameWidth >= 0) && (screenX1 <= screenWidth)) {
                        adBoardSprite.paintFrame(g, screenX1, screenY, (i + 1) % 5, 0, Graphics.LEFT | Graphics.TOP, 0);
                    }
                    if ((screenX2 + adBoardFrameWidth >= 0) && (screenX2 <= screenWidth)) {
                        adBoardSprite.paintFrame(g, screenX2, screenY, (i + 1) % 5, 0, Graphics.LEFT | Graphics.TOP, 0);
                    }
                }

                int screenX3 = 1128 - cameraX;              
                if ((screenX3 + adBoardFrameWidth >= 0) && (screenX3 <= screenWidth)) {
                    adBoardSprite.paintFrame(g, screenX3, screenY, 0, 0, Graphics.LEFT | Graphics.TOP, 0);
                }
            }
        }
        
        drawEntities(g, true);

        drawStadiumCorners(g, false);

        drawCrowdFlags(g, 0);

        drawBanners(g, 0);
       
        if (!((screenMode == 1) || (screenMode == 2)) && (TrackManager.matchType != 2)) {
            int benchScreenY2 = -61 - cameraY;
            if ((cameraX + screenWidth >= 935) && (cameraX <= 1448)) {
                if (benchScreenY2 + benchSprite.getFrameHeight(0) >= 0 && (benchScreenY2 <= screenHeight)) {
                    g.setClip(0, 0, 240, 432);
                    for (int i = 0; i < 2; i++) {
                        int posX = 935 - cameraX;
                        if (i == 1) {
                            posX = 1297 - cameraX;
                        }
                        if (posX + benchSprite.getFrameWidth(0) >= 0 && (posX <= screenWidth)) {
                            benchSprite.paintFrame(g, posX, benchScreenY2, 0, 0, Graphics.LEFT | Graphics.TOP, 0);
                        }
                    }

                    for (int i = 0; i < 2; i++) {
                        int posX = 1083 - cameraX;
                        if (i == 1) {
                            posX = 1445 - cameraX;
                        }
                        if (posX + benchSprite.getFrameWidth(2) >= 0 && (posX <= screenWidth)) {
                            benchSprite.paintFrame(g, posX, benchScreenY2, 2, 0, Graphics.LEFT | Graphics.TOP, 0);
                        }
                    }

                    for (int i = 0; i < 6; i++) {
                        int posX1 = 939 + (i * benchSprite.getFrameWidth(1)) - cameraX;
                        int posX2 = 1301 + (i * benchSprite.getFrameWidth(1)) - cameraX;
                        if (posX1 + benchSprite.getFrameWidth(1) >= 0 && (posX1 <= screenWidth)) {
                            benchSprite.paintFrame(g, posX1, benchScreenY2, 1, 0, Graphics.LEFT | Graphics.TOP, 0);
                        }
                        if (posX2 + benchSprite.getFrameWidth(1) >= 0 && (posX2 <= screenWidth)) {
                            benchSprite.paintFrame(g, posX2, benchScreenY2, 1, 0, Graphics.LEFT | Graphics.TOP, 0);
                        }
                    }
                }
            }
        }

        drawObjects(g, 2);

        if (!((screenMode == 1) || (screenMode == 2))) {
            int managerX = 1085;
            int managerY = -74;
            if (TrackManager.gameMode == 0x12) {
                managerX = 1130;
                managerY = -44;
            }
            int screenX = managerX - cameraX;
            int screenY = managerY - cameraY;
            if (!((screenX + 48 < 0) || (screenX > screenWidth) || (screenY + 64 < 0) || (screenY > screenHeight))) {
                // There are two table entries per step, so the quotient must be 0 or 1. That means
                // managerAnimTick must stay below twice managerFrameDelays[managerPose], which must not
                // be 0. Example: a value of 6 with managerAnimTick 7 picks entry 2*managerPose + 1.
                int frame = managerAnimTick / managerFrameDelays[managerPose];
                managerSprite.paintFrame(g, screenX, screenY, managerPoseFrames[(managerPose << 1) + frame], 0, Graphics.LEFT | Graphics.TOP, 0);
            }
        }

        drawStands(g, false);

        if (!((screenMode == 1) || (screenMode == 2))) {
            if (TrackManager.matchType != 2) {
                if ((cameraX <= 381 + wallSprite.getFrameWidth(0)) || (cameraX + screenWidth >= 1968)) {
                    int leftWorldX = 381;
                    int rightWorldX = 1968;
                    int worldY = -31;
                    g.setClip(0, 0, 240, 432);
                    // Twelve rows 63 px apart run from world y -31 to 662. Each row moves both
                    // columns 35 px outward, so the wall pieces follow two slanted edges.
                    for (; worldY < 672; worldY += 63) {
                        int wallY = worldY - cameraY;
                        if (wallY + wallSprite.getFrameHeight(0) >= 0 && (wallY <= screenHeight)) {
                            int wallX = leftWorldX - cameraX;
                            if (wallX + wallSprite.getFrameWidth(0) >= 0 && (wallX <= screenWidth)) {
                                wallSprite.paintFrame(g, wallX, wallY, 0, 0, Graphics.LEFT | Graphics.TOP, 0);
                            }
                            wallX = rightWorldX - cameraX;
                            if (wallX + wallSprite.getFrameWidth(0) >= 0 && (wallX <= screenWidth)) {
                                wallSprite.paintFrame(g, wallX, wallY, 1, 0, Graphics.LEFT | Graphics.TOP, 0);
                            }
                        }
                        leftWorldX -= 35;
                        rightWorldX += 35;
                    }
                }
            }
        }

        drawCrowdFlags(g, 1);

        drawStadiumCorners(g, true);
        drawCrowdFlags(g, 2);

        // The mud patches use palette 1 unless weather is positive.
        int mudPalette = 1;
        if (weather > 0) {
            mudPalette = 0;
        }
        g.setClip(0, 0, 240, 432);
        for (int b = 0; b < 3; b++) {
            // The left marker ends at the stored x and the right one starts there; both are
            // centred vertically on the stored y.
            mudLeftSprite.paintFrame(g, mudPositions[b][0] - mudLeftSprite.getFrameWidth(0) - cameraX, mudPositions[b][1] - (mudLeftSprite.getFrameHeight(0) >> 1) - cameraY, 0, mudPalette, Graphics.LEFT | Graphics.TOP, 0);
            mudRightSprite.paintFrame(g, mudPositions[b][0] - cameraX, mudPositions[b][1] - (mudRightSprite.getFrameHeight(0) >> 1) - cameraY, 0, mudPalette, Graphics.LEFT | Graphics.TOP, 0);
        }

        for (int c = 0; c < 128; c += 4) {
            // skidMarks holds 32 records of 4 ints: x, y, a value passed as the last argument,
            // and the frame. A negative x marks a free record. skidMarkMargin widens the culling
            // so centred sprites are not cut off early.
            if (skidMarks[c] >= 0) {
                if ((skidMarks[c] - cameraX >= -skidMarkMargin) &&
                    (skidMarks[c] - cameraX <= screenWidth + skidMarkMargin)) {
                    if ((skidMarks[c + 1] - cameraY >= -skidMarkMargin) &&
                        (skidMarks[c + 1] - cameraY <= screenHeight + skidMarkMargin)) {
                        // Records below world y 96 pass skidPaletteBottom instead of skidPaletteTop as the
                        // fifth argument.
                        int skidPalette = skidPaletteTop;
                        if (skidMarks[c + 1] > 96) {
                            skidPalette = skidPaletteBottom;
                        }
                        skidMarkSprite.paintFrame(g, skidMarks[c] - cameraX, skidMarks[c + 1] - cameraY, skidMarks[c + 3], skidPalette, Graphics.HCENTER | Graphics.VCENTER, skidMarks[c + 2]);
                    }
                }
            }
        }

        int netShadowX = 263;
        int netShadowY = 223;
        if (((netShadowY - cameraY >= -netShadowSprite.getFrameHeight(0)) &&
             (netShadowY - cameraY <= screenHeight))) {
            g.setClip(0, 0, 240, 432);
            int netShadowW = netShadowSprite.getFrameWidth(0);
            if (((netShadowX - cameraX >= -netShadowW) && (netShadowX - cameraX <= screenWidth))) {
                netShadowSprite.paintFrame(g, netShadowX - cameraX, netShadowY - cameraY, 0, 0, Graphics.LEFT | Graphics.TOP, 0);
            }
            if (((1970 - cameraX >= -netShadowW) && (1970 - cameraX <= screenWidth))) {
                netShadowSprite.paintFrame(g, 1970 - cameraX, netShadowY - cameraY, 1, 0, Graphics.LEFT | Graphics.TOP, 0);
            }
        }

        if (TrackManager.matchType != 2) {
            if (cameraY < 0) {
                int minScroll = -16;
                int boardY = -16;
                int boardScroll = adScroll;
                int adFrame = adIndex;
                if ((TrackManager.gameMode == 13) || (TrackManager.gameMode == 16) || (TrackManager.gameMode == 7)) {
                    boardScroll = replayAdScroll;
                    adFrame = replayAdIndex;
                }
                g.setClip(0, 0, 240, 432);
                int bandY = boardY - cameraY;
                // boardScroll slides the boards vertically inside a fixed 16-px band starting at bandY,
                // clamped at -16. With boardScroll at -6 the boards sit 6 px up. Because boardScroll is negative, a
                // second row with the next frame sits at +10, so one row scrolls out as the next
                // scrolls in.
                boardY = bandY + MathUtil.max(boardScroll, minScroll);

                if (bandY + 16 >= 0 && (bandY <= screenHeight)) {
                    if ((screenMode == 1) || (screenMode == 2)) {
                        Sprite.setClipRect(g, 0, boardY - MathUtil.max(boardScroll, minScroll), screenWidth, 16);
                    } else {
                        g.setClip(0, boardY - MathUtil.max(boardScroll, minScroll), 240, 16);
                    }
                    // Five boards per side sit 128 px apart, starting at x 500 and 1244; adFrame shifts
                    // which of the 5 frames each board shows.
                    for (int j = 0; j < 5; j++) {
                        int leftAdX = 500 + (j << 7) - cameraX;
                        int rightAdX = 1244 + (j << 7) - cameraX;
                        if (boardScroll < 0) {
                            if ((leftAdX + adBoardSprite.getFrameWidth(0) >= 0) && (leftAdX <= screenWidth)) {
                                adBoardSprite.paintFrame(g, leftAdX, boardY + 16, (j + 1 + adFrame) % 5, 0, Graphics.LEFT | Graphics.TOP, 0);
                            }
                            if ((rightAdX + adBoardSprite.getFrameWidth(0) >= 0) && (rightAdX <= screenWidth)) {
                                adBoardSprite.paintFrame(g, rightAdX, boardY + 16, (j + 1 + adFrame) % 5, 0, Graphics.LEFT | Graphics.TOP, 0);
                            }
                        }

                        if ((leftAdX + adBoardSprite.getFrameWidth(0) >= 0) && (leftAdX <= screenWidth)) {
                            adBoardSprite.paintFrame(g, leftAdX, boardY, (j + adFrame) % 5, 0, Graphics.LEFT | Graphics.TOP, 0);
                        }
                        if ((rightAdX + adBoardSprite.getFrameWidth(0) >= 0) && (rightAdX <= screenWidth)) {
                            adBoardSprite.paintFrame(g, rightAdX, boardY, (j + adFrame) % 5, 0, Graphics.LEFT | Graphics.TOP, 0);
                        }
                    }
                }
            }
        }

        if (!(TrackManager.matchType == 2) && ((cameraX <= 447) || (cameraX + screenWidth >= 1936))) {
            int boardScroll = adScroll;
            int adFrame = adIndex;
            if ((TrackManager.gameMode == 13) || (TrackManager.gameMode == 16) || (TrackManager.gameMode == 7)) {
                boardScroll = replayAdScroll;
                adFrame = replayAdIndex;
            }

            g.setClip(0, 0, 240, 432);
            int drawX1 = 412;
            int drawX2 = 1936;
            int i = 18;
            int rowFrame = 0;
            // This is the same scrolling trick along the slanted sides. Rows are 63 px apart from
            // y 18 and step 35 px outward per row, with the extra row 17 px lower while boardScroll is
            // negative. Left boards use frames 0-4 and right boards 5-9; rowFrame cycles 0-4 so
            // neighbouring rows differ. Culling assumes frames at most 35 px wide.
            while (i < 672) {
                if ((boardScroll < 0)) {
                    int drawY1 = (i - cameraY) + boardScroll + 1;
                    drawY1 += 16;
                    if ((drawY1 + adBoardsSprite.getFrameHeight(0) >= 0) && (drawY1 <= screenHeight)) {
                        int leftBoardX = drawX1 - cameraX;
                        if ((leftBoardX + 35 >= 0) && (leftBoardX <= screenWidth)) {
                            adBoardsSprite.paintFrame(g, leftBoardX, drawY1, (5 - rowFrame + adFrame) % 5, 0, Graphics.LEFT | Graphics.TOP, 0);
                        }
                        int rightBoardX = drawX2 - cameraX;
                        if ((rightBoardX + 35 >= 0) && (rightBoardX <= screenWidth)) {
                            adBoardsSprite.paintFrame(g, rightBoardX, drawY1, (rowFrame + 1 + adFrame) % 5 + 5, 0, Graphics.LEFT | Graphics.TOP, 0);
                        }
                    }
                }
                int drawY2 = (i - cameraY) + boardScroll;
                if ((drawY2 + adBoardsSprite.getFrameHeight(0) >= 0) && (drawY2 <= screenHeight)) {
                    int leftBoardX = drawX1 - cameraX;
                    if ((leftBoardX + 35 >= 0) && (leftBoardX <= screenWidth)) {
                        adBoardsSprite.paintFrame(g, leftBoardX, drawY2, (5 - rowFrame - 1 + adFrame) % 5, 0, Graphics.LEFT | Graphics.TOP, 0);
                    }
                    int rightBoardX = drawX2 - cameraX;
                    if ((rightBoardX + 35 >= 0) && (rightBoardX <= screenWidth)) {
                        adBoardsSprite.paintFrame(g, rightBoardX, drawY2, (rowFrame + adFrame) % 5 + 5, 0, Graphics.LEFT | Graphics.TOP, 0);
                    }
                }
                drawX1 -= 35;
                drawX2 += 35;
                i += 63;
                rowFrame++;
                rowFrame %= 5;
            }
        }

        g.setClip(0, 0, 240, 432);
        for (int i = 0; i < 4; i++) {
            int screenX = cornerPoints[i][0] - cameraX;
            int screenY = cornerPoints[i][1] - cameraY;
            if ((screenX < 0) || (screenX - cornerShadowSprite.getFrameWidth(0) > 240) || (screenY + cornerShadowSprite.getFrameHeight(0) < 0) || (screenY > 432)) {
                continue;
            }
            cornerShadowSprite.paintFrame(g, cornerPoints[i][0] - cameraX, cornerPoints[i][1] - cameraY, i, 0, Graphics.TOP | Graphics.RIGHT, 0);            
        }

        if (TrackManager.matchType == 2) {
            int fenceY = -111;
            if (cameraY < fenceY + trainFenceSprite.getFrameHeight(0)) {
                g.setClip(0, 0, 240, 432);
                // Two rows of 23 keys, 48 px apart: one runs left from 989, the other right from
                // 1324 up to 2400.
                for (int worldX = 989, j = 1324; j < 2400; j += 48) {
                    int fenceX1 = worldX - cameraX;
                    if ((fenceX1 + trainFenceSprite.getFrameWidth(0) >= 0) && (fenceX1 <= screenWidth)) {
                        trainFenceSprite.paintFrame(g, fenceX1, fenceY - cameraY, 0, 0, Graphics.LEFT | Graphics.TOP, 0);
                    }

                    int fenceX2 = j - cameraX;
                    if ((fenceX2 + trainFenceSprite.getFrameWidth(1) >= 0) && (fenceX2 <= screenWidth)) {
                        trainFenceSprite.paintFrame(g, fenceX2, fenceY - cameraY, 1, 0, Graphics.LEFT | Graphics.TOP, 0);
                    }
                    worldX -= 48;
                }
            }
        }

        if ((TrackManager.matchType == 2) && ((cameraX <= 332 + trainFenceSideSprite.getFrameWidth(0))
            || (cameraX + screenWidth >= 1995))) {
            int leftWorldX = 332;
            int rightWorldX = 1995;
            int worldY = -62;
            g.setClip(0, 0, 240, 432);
            for (; worldY < 672; worldY += 32) {
                int cy = worldY - cameraY;
                if (cy + trainFenceSideSprite.getFrameHeight(0) >= 0 && (cy <= screenHeight)) {
                    int cx1 = leftWorldX - cameraX;
                    if (cx1 + trainFenceSideSprite.getFrameWidth(0) >= 0 && (cx1 <= screenWidth)) {
                        trainFenceSideSprite.paintFrame(g, cx1, cy, 0, 0, Graphics.LEFT | Graphics.TOP, 0);
                    }
                    int cx2 = rightWorldX - cameraX;
                    if (cx2 + trainFenceSideSprite.getFrameWidth(0) >= 0 && (cx2 <= screenWidth)) {
                        trainFenceSideSprite.paintFrame(g, cx2, cy, 1, 0, Graphics.LEFT | Graphics.TOP, 0);
                    }
                }
                leftWorldX -= 20;
                rightWorldX += 20;
            }
        }

        if (!(TrackManager.matchType == 2) && ((cameraX <= 394 + trackGrassSprite.getFrameWidth(0)) || (cameraX + screenWidth >= 1907))) {
            // Clips off everything above world y 0, which is screen y -cameraY.
            Sprite.setClipRect(g, 0, -cameraY, 432, 432 + cameraY);
            int leftWorldX = 394;
            int rightWorldX = 1907;
            for (int worldY = -2; worldY < 672; worldY += 36) {
                int by = worldY - cameraY;
                if (by + trackGrassSprite.getFrameHeight(0) >= 0 && (by <= screenHeight)) {
                    int bx1 = leftWorldX - cameraX;
                    if (bx1 + trackGrassSprite.getFrameWidth(0) >= 0 && (bx1 <= screenWidth)) {
                        trackGrassSprite.paintFrame(g, bx1, by, 0, 0, Graphics.LEFT | Graphics.TOP, 0);
                    }
                    int bx2 = rightWorldX - cameraX;
                    if (bx2 + trackGrassSprite.getFrameWidth(0) >= 0 && (bx2 <= screenWidth)) {
                        trackGrassSprite.paintFrame(g, bx2, by, 1, 0, Graphics.LEFT | Graphics.TOP, 0);
                    }
                }
                leftWorldX -= 20;
                rightWorldX += 20;
            }
        }

        if (cameraY + 432 >= 646) {
            g.setClip(0, 0, 240, 432);
            
            // Tiles the bottom edge across the 2400-px world width from x 0. A frame width of 0
            // would never end this loop.
            for (int x = 0; x < 2400; x += botTrackSprite.getFrameWidth(0)) {
                int lx = x - cameraX;
                if (lx + botTrackSprite.getFrameWidth(0) >= 0 && (lx <= screenWidth)) {
                    botTrackSprite.paintFrame(g, lx, 646 - cameraY, 0, 0, Graphics.LEFT | Graphics.TOP, 0);
                }
            }
        }

        drawStands(g, true); 

        if ((!((screenMode == 1) || (screenMode == 2)) && (TrackManager.matchType != 2) &&
             ((TrackManager.gameMode == 15) || (TrackManager.gameMode == 4) || (TrackManager.gameMode == 7) ||
              ((TrackManager.gameMode == 1) && ((TrackManager.matchState == 8) || (TrackManager.matchState == 9) || (TrackManager.matchState == 11))) ||
              (TrackManager.gameMode == 13)) && ((cameraX <= 317 + topWallSprite.getFrameWidth(0)) ||
                                               (cameraX + screenWidth >= 2032)))) {
            int x1 = 317;
            int x2 = 2032;
            int y = -127;
            g.setClip(0, 0, 240, 432);
            for (; y < 672; y += 63) {
                int ay = y - cameraY;
                if (ay + topWallSprite.getFrameHeight(0) >= 0 && (ay <= screenHeight)) {
                    int ax1 = x1 - cameraX;
                    if (ax1 + topWallSprite.getFrameWidth(0) >= 0 && (ax1 <= screenWidth)) {
                        topWallSprite.paintFrame(g, ax1, ay, 0, 0, Graphics.LEFT | Graphics.TOP, 0);
                    }
                    int ax2 = x2 - cameraX;
                    if (ax2 + topWallSprite.getFrameWidth(0) >= 0 && (ax2 <= screenWidth)) {
                        topWallSprite.paintFrame(g, ax2, ay, 1, 0, Graphics.LEFT | Graphics.TOP, 0);
                    }
                }
                x1 -= 35;
                x2 += 35;
            }
        }

        drawBanners(g, 1);

        drawObjects(g, 1);

        if (TrackManager.matchType != 2) {
            int screenY = 0 - cameraY;
            if ((screenY >= -curveTrackSprite.getFrameHeight(0)) && (screenY <= screenHeight)) {
                g.setClip(0, 0, 240, 432);
                int frameW = curveTrackSprite.getFrameWidth(0);
                int screenX1 = 447 - cameraX;
                if ((screenX1 >= -frameW) && (screenX1 <= screenWidth)) {
                    curveTrackSprite.paintFrame(g, screenX1, screenY, 0, 0, Graphics.LEFT | Graphics.TOP, 0);
                }
                int screenX2 = 1902 - cameraX;
                if ((screenX2 >= -frameW) && (screenX2 <= screenWidth)) {
                    curveTrackSprite.paintFrame(g, screenX2, screenY, 1, 0, Graphics.LEFT | Graphics.TOP, 0);
                }
            }
        }

        drawAimPath(g, true);

        drawEntities(g, false);

        if (TrackManager.matchType != 2) {
            int screenY = 632 - cameraY;
            if ((screenY + botAdsSprite.getFrameHeight(0) >= 0) &&
                (screenY <= screenHeight)) {
                g.setClip(0, 0, 240, 432);
                int screenX1 = 154 - cameraX;
                int screenX2 = 1269 - cameraX;
                if ((screenX1 + botAdsSprite.getFrameWidth(0) >= 0) &&
                    (screenX1 <= screenWidth)) {
                    botAdsSprite.paintFrame(g, screenX1, screenY, 0, 0, Graphics.LEFT | Graphics.TOP, 0);
                }
                if ((screenX2 + botAdsSprite.getFrameWidth(0) >= 0) &&
                    (screenX2 <= screenWidth)) {
                    botAdsSprite.paintFrame(g, screenX2, screenY, 0, 0, Graphics.LEFT | Graphics.TOP, 0);
                }

                screenX1 = 1115 - cameraX;
                screenX2 = 2230 - cameraX;

                if ((screenX1 + botAdsSprite.getFrameWidth(2) >= 0) &&
                    (screenX1 <= screenWidth)) {
                    botAdsSprite.paintFrame(g, screenX1, screenY, 2, 0, Graphics.LEFT | Graphics.TOP, 0);
                }
                if ((screenX2 + botAdsSprite.getFrameWidth(2) >= 0) &&
                    (screenX2 <= screenWidth)) {
                    botAdsSprite.paintFrame(g, screenX2, screenY, 2, 0, Graphics.LEFT | Graphics.TOP, 0);
                }
                for (int i = 0; i < 30; i++) {
                    screenX1 = 155 + (i * botAdsSprite.getFrameWidth(1)) - cameraX;
                    screenX2 = 1270 + (i * botAdsSprite.getFrameWidth(1)) - cameraX;

                    if ((screenX1 + botAdsSprite.getFrameWidth(1) >= 0) &&
                        (screenX1 <= screenWidth)) {
                        botAdsSprite.paintFrame(g, screenX1, screenY, 1, 0, Graphics.LEFT | Graphics.TOP, 0);
                    }
                    if ((screenX2 + botAdsSprite.getFrameWidth(1) >= 0) &&
                        (screenX2 <= screenWidth)) {
                        botAdsSprite.paintFrame(g, screenX2, screenY, 1, 0, Graphics.LEFT | Graphics.TOP, 0);
                    }
                }
            }
        }

        drawObjects(g, 0);

        drawAimPath(g, false);

        if (!replayMode && (TrackManager.gameMode == 1) && ((TrackManager.matchState == 11) || (TrackManager.matchState == 1))
            && (confettiAlwaysDrawn || confettiActive)) {
            if ((screenMode == 1) || (screenMode == 2)) {
                g.setClip(0, 0, 240, 432);
            } else {
                g.setClip(0, 0, 240, clipHeight);
            }
            // each entry holds x, y, color and length
            for (int j = 0, k = 0; j < (confettiFade >> 8); j++, k += 4) {
                // confettiFade holds the entry count with 8 fraction bits, so 0x0A00 gives 10
                // entries of 4 ints.
                int size = 0;
                if (confettiPieces[k + 3] < 3) {
                    size = 3 - confettiPieces[k + 3];
                    g.setColor(confettiPieces[k + 2]);
                } else {
                    size = confettiPieces[k + 3] - 3;
                    // Lengths below 3 draw 3 - length in the stored colour, others draw length - 3
                    // in a lighter one. 3355443 is 0x333333, which raises each RGB channel by 0x33
                    // as long as none is above 0xCC, since a carry would spill into the next
                    // channel.
                    g.setColor(confettiPieces[k + 2] + 3355443);
                }
                // The 16-bit mask makes negative offsets positive so the remainder stays in
                // 0..239; world x 250 with cameraX 0 gives 10.
                int x = ((confettiPieces[k] - cameraX) & 0xFFFF) % 240;
                // Shift binds looser than minus, so this is ((y % 432) - size) >> 1: y 100 with
                // size 4 gives 48.
                int y = ((confettiPieces[k + 1] - cameraY) & 0xFFFF) % 432 - (size) >> 1;
                if ((screenMode == 1) || (screenMode == 2)) {
                    if (screenMode == 1) {
                        g.fillRect(240 - (y), x, size , 3);
                    } else {
                        g.fillRect((y), 432 - (x), size , 3);
                    }   
                } else {
                    g.fillRect(x, y, 3, size);
                }  
                // An entry whose stored position lies past 240 or 432 moves to a random spot: (r &
                // 0xFF) * 240 >> 8 gives 0..239, and the y form gives 0..430.
                if ((confettiPieces[k] > 240) || (confettiPieces[k + 1] > 432)) {
                    confettiPieces[k] = (((MathUtil.random()) & 0xFF) * 240) >> 8;
                    confettiPieces[k + 1] = (((MathUtil.random()) & 0xFF) * 432) >> 8;
                }
            }
        }

        if (weather > 0) {
            if ((screenMode == 1) || (screenMode == 2)) {
                g.setClip(0, 0, 240, 432);
            } else {
                g.setClip(0, 0, 240, clipHeight);
            }
            for (int i = 0; i < 48; i++) {
                int state;
                if (cameraY + particleY[i] < 0) {
                    state = 0;
                } else if (cameraY + particleY[i] < 96) {
                    state = 1;
                } else {
                    state = 2;
                }
                for (int segment = 0; segment < 4; segment++) {
                    // Each entry is drawn as 4 joined segments, each a quarter of the offset pair
                    // chosen by particleLayer[i], stepping left in x and down in y. Offsets 40 and
                    // 20 give segments of 10 by 5 px. particleColors needs 3 rows of 4.
                    int x = particleX[i] - ((layerDriftX[particleLayer[i]] * segment) >> 2);
                    int x1 = x - (layerDriftX[particleLayer[i]] >> 2);
                    int y = particleY[i] + ((layerFallY[particleLayer[i]] * segment) >> 2);
                    int y1 = y + (layerFallY[particleLayer[i]] >> 2) - 1;
                    g.setColor(particleColors[state][segment]);
                    if ((screenMode == 1) || (screenMode == 2)) {
                        if (screenMode == 1) {
                            g.drawLine(240 - (y), x, 240 - (y1), x1);
                        } else {
                            g.drawLine((y), 432 - (x), (y1), 432 - (x1));
                        }
                    } else {
                        g.drawLine(x, y, x1, y1);    
                    }
                }
            }
            // particleAnchorX keeps the cameraX of the last frame these lines were drawn.
            particleAnchorX = cameraX;
        }

        if (!((screenMode == 1) || (screenMode == 2)) && (TrackManager.matchType != 2)) {
            if (Level.gameMode != 4) {
                if (((TrackManager.gameMode == 15) || (TrackManager.gameMode == 4) || (TrackManager.gameMode == 7) ||
                     (TrackManager.gameMode == 18) ||
                     ((TrackManager.gameMode == 1) && ((TrackManager.matchState == 8) || (TrackManager.matchState == 9) || (TrackManager.matchState == 11) ||
                                                 (TrackManager.matchState == 1) || (TrackManager.matchState == 2) || (TrackManager.matchState == 20)))) &&
                    ((cameraY <= 0) || ((cameraX <= 447) || (cameraX + screenWidth >= 1936)))) {
                    g.setClip(0, 0, 240, 432);
                    for (int j = 0; j < 31; j++) {
                        int slot = flashPosition[j] << 1;
                        // flashPosition picks which x, y pair of flashSpots each of the 31
                        // figures uses.
                        int figY = flashSpots[slot + 1] - 3 - 224 - cameraY;
                        if ((figY + 8 >= 0) && (figY <= screenHeight)) {
                            int worldX = flashSpots[slot] - 3;
                            if (flashMirrored[j]) {
                                // mirror around x = 1188
                                worldX = 1188 + (1188 - worldX);
                            }
                            // A mirrored figure at x 1000 lands at 1376.
                            int figX = worldX - cameraX;
                            if ((figX + 8 >= 0) && (figX <= screenWidth)) {
                                flashSprite.paintFrame(g, figX, figY, flashFrame[j], 0, Graphics.LEFT | Graphics.TOP, 0);
                            }
                        }
                    }
                }
            }
        }

        drawHud(g);

        if ((TrackManager.gameMode != 7) && (replayMode)) {
            g.setClip(0, 0, 240, 432);
            int y = 3;
            if (screenMode == 2) {
                y += 16;
            }
            // The cursor shows for 5 of every 10 frames, counted by frameCount.
            if (frameCount % 10 < 5) {
                int frame = 1;
                if ((TrackManager.gameMode == 16) || (TrackManager.gameMode == 7)) {
                    frame = 0;
                }
                replayIconSprite.paintFrame(g, 3, y, frame, 0, 0, 0);
            }
            if (TrackManager.gameMode != 16) {
                g.setColor(0xD7E9C7);
                int rectY = getPanelY();
                int boxY = screenHeight - 17;
                int panelBottom = boxY - 1;
                int boxX = 6;
                int boxWidth = screenWidth - 6 - 6;
                int rectHeight = panelBottom - rectY;
                Level.drawPanel(g, boxX, rectY, boxWidth, rectHeight);
                TextBuffer text = new TextBuffer("0");
                int resTextId = 0;
                // Only indices 0 to 2 have text; any other value loads text id 0.
                switch (replayKind) {
                case 0:
                    resTextId = Level.T_REPLAY;
                    break;
                case 1:
                    resTextId = 460;
                    break;
                case 2:
                    resTextId = 461;
                    break;
                default:
                    break;
                }
                Level.loadText(text, resTextId, 0);
                int textY = screenHeight - 17 - 1 - 39 - 3;
                Level.drawText(g, 14, textY, 1, text, 0, text.length(), 1, 0, Graphics.TOP | Graphics.LEFT);

                if (replayPlayerTeam >= 0 && (replayPlayerNumber >= 0)) {
                    text = Level.getNumberedPlayerName(replayPlayerNumber, replayPlayerTeam == TrackManager.getControlledTeam());
                    textY = screenHeight - 17 - 1 - 13 - 3;
                    Level.drawText(g, 14, textY, 1, text, 0, text.length(), 1, 0, Graphics.TOP | Graphics.LEFT);
                }
                // match clock "mmm:ss", or "+n" once the period length is exceeded
                clockText.setCharAt(0, (char)32);
                if (replayMinute - TrackManager.periodLengths[TrackManager.periodIndex] <= 0) {
                    // Minutes are replayMinute plus the period offset, with hundreds in slot 0.
                    // Slot 1 subtracts only 100, so the digits are right only below 200: 123 shows
                    // "123:ss" and 45 shows " 45:ss". clockText needs at least 6 characters.
                    if (replayMinute + TrackManager.periodOffsets[TrackManager.periodIndex] >= 100) {
                        clockText.setCharAt(0, (char)((replayMinute + TrackManager.periodOffsets[TrackManager.periodIndex]) / 100 + 48));
                        clockText.setCharAt(1, (char)(((replayMinute + TrackManager.periodOffsets[TrackManager.periodIndex]) - 100) / 10 + 48));
                    } else {
                        clockText.setCharAt(1, (char)((replayMinute + TrackManager.periodOffsets[TrackManager.periodIndex]) / 10 + 48));
                    }

                    clockText.setCharAt(2, (char)((replayMinute + TrackManager.periodOffsets[TrackManager.periodIndex]) % 10 + 48));
                    clockText.setCharAt(3, (char)58);

                    clockText.setCharAt(4, (char)(replaySecond / 10 + 48));
                    clockText.setCharAt(5, (char)(replaySecond % 10 + 48));
                } else {
                    clockText.setCharAt(0, (char)32);
                    clockText.setCharAt(1, (char)32);
                    clockText.setCharAt(2, (char)43);
                    // Added time is written as a single character, so only 0-9 show as a digit.
                    clockText.setCharAt(3, (char)(TrackManager.addedTime + 48));
                    clockText.setCharAt(4, (char)32);
                    clockText.setCharAt(5, (char)32);
                }
                Level.drawText(g, screenWidth - 14, screenHeight - 17 - 1 - 13 - 3, 1, clockText, 0, clockText.length(), 1, 0, Graphics.TOP | Graphics.RIGHT);
                
                boxY = screenHeight - 17 - 1 - 26 + 1;
                int boxWidth2 = screenWidth - 77;
                g.setColor(0xFFFFFF);
                int fillX = 10;
                if ((screenMode == 1) || (screenMode == 2)) {
                    if (screenMode == 1) {
                        g.drawRect(240 - (boxY) - 8, 10, 8, boxWidth2);
                    } else {
                        g.drawRect((boxY), 432 - 10 - boxWidth2, 8, boxWidth2 );
                    }   
                } else {
                    g.drawRect(fillX, boxY, boxWidth2, 8);
                }
                
                // The ratio is scaled by 10000 to keep integer precision. With boxWidth2 163
                // (screenWidth 240), lastFramePos 1000 and playbackPos 500: 10000*163/1000 = 1630,
                // and 500*1630/10000 = 81, so the marker sits at x 91. lastFramePos must not be
                // 0.
                fillX += playbackPos * (10000 * boxWidth2 / lastFramePos) / 10000;
                // The marker is drawn only while it is inside the bar.
                if (fillX - 10 < boxWidth2) {
                    if ((screenMode == 1) || (screenMode == 2)) {
                        if (screenMode == 1) {
                            g.fillRect(240 - boxY - 8, (fillX), 8,  1 );
                        } else {
                            g.fillRect((boxY), 432 - fillX ,8,  1 );
                        }   
                    } else {
                        g.fillRect(fillX, boxY, 1, 8);
                    } 
                }
            }
        }

        // drawFade runs twice: once here under the cursor and HUD, and again last over everything.
        drawFade(g, false);

        g.setClip(0, 0, 240, 432);
        if ((GameCanvas.screen == 6)
            && ((TrackManager.gameMode == 2)
                || ((TrackManager.controlTeam == TrackManager.getControlledTeam())
                    && (((TrackManager.gameMode == 9) && ((TrackManager.matchState == 26) || (TrackManager.matchState == 27)))
                        || ((TrackManager.gameMode == 6) && (TrackManager.matchState == 17))
                        || ((TrackManager.gameMode == 5) && (TrackManager.matchState == 45))
                        || ((TrackManager.gameMode == 8) && (TrackManager.matchState == 13)))))
            && ((TrackManager.gameMode != 2) || (TrackManager.gameMode != 18))) {
            int stickCentreX = Controls.stickX;
            int stickCentreY = Controls.stickY;

            if ((Controls.mode == 1) || (Controls.state == 2) || (Controls.state == 3)) {
                g.setColor(0x3300);

                g.fillArc(stickCentreX - 10, stickCentreY - 10, 10 * 2, 10 * 2, 0, 360);
                for (int i = 0; i < 32; i++) {
                    // Angles step by 8 from 0 to 248 for the 32 dots. The >>16 drops the 16
                    // fraction bits of the sin/cos result, giving offsets of up to 58 px.
                    int angle = (i << 8) / 32;
                    g.fillArc(stickCentreX + ((58 * MathUtil.sin(angle)) >> 16) - 2, stickCentreY + ((58 * MathUtil.cos(angle)) >> 16) - 2, 4, 4, 0, 360);
                }

                if (Controls.mode == 1) {
                    g.drawLine((stickCentreX - 29), (stickCentreY), (stickCentreX + 29) , (stickCentreY ));
                    g.drawLine((stickCentreX), (stickCentreY- 29), (stickCentreX ), (stickCentreY + 29));
                } else {                           
                    g.drawLine((stickCentreX - 29), (stickCentreY- 29), (stickCentreX + 29), (stickCentreY + 29));
                    g.drawLine((stickCentreX + 29) , (stickCentreY - 29), (stickCentreX - 29), (stickCentreY+ 29));

                    if (Controls.mode == 6) {
                        // fillArc angles are degrees counter-clockwise from 3 o'clock: direction 1
                        // shades the left quarter, 2 the right, 4 the top and 8 the bottom.
                        switch (Controls.direction) {
                        case 1:
                            g.fillArc(stickCentreX - 58, stickCentreY - 58, 58 * 2, 58 * 2, 135, 90);
                            break;

                        case 2:
                            g.fillArc(stickCentreX - 58, stickCentreY - 58, 58 * 2, 58 * 2, 315, 90);
                            break;

                        case 4:
                            g.fillArc(stickCentreX - 58, stickCentreY - 58, 58 * 2, 58 * 2, 45, 90);
                            break;

                        case 8:
                            g.fillArc(stickCentreX - 58, stickCentreY - 58, 58 * 2, 58 * 2, 225, 90);
                            break;

                        default:
                            break;
                        }
                    }
                }
            }
        }
    
        if ((GameCanvas.screen != 7) && (GameCanvas.screen != 10) && (TrackManager.gameMode != 7)) {
            drawButtons(g);
        }

        drawReplay(g);

        drawMessage(g);
        drawFade(g, true);
        // Advanced only here, after the whole frame, and never reset by render.
        frameCount++;
    }

	private static void loadPitchAssets()
	{
		teamColorPairs = new int[4];
		for (int i = 0; i < 4; i++)
			teamColorPairs[i] = Level.teamColors[i];

		for (int i = 0; i < 2; i++)
			if (teamColorPairs[i << 1] == teamColorPairs[(i << 1) + 1])
			{
				// When both colours of a pair match, the second is replaced so the pair differs. A
				// channel sum above 384 (an average above 128) picks the darker replacement; white
				// (sum 765) gets 4473924.
				if ((teamColorPairs[i << 1] & 0xff) + (teamColorPairs[i << 1] >> 8 & 0xff) + (teamColorPairs[i << 1] >> 16 & 0xff) > 384)
					teamColorPairs[(i << 1) + 1] = 4473924;
				else
					teamColorPairs[(i << 1) + 1] = 16250871;
			}

		String basePath = "/pitch_crowd";
		Image crowdSheet = createRecoloredImage(ResourceLoader.loadBytes(basePath + ".png"), ResourceLoader.resourceLength(basePath + ".png"), teamColorPairs, false);
		short[] cells;
		if (TrackManager.matchType == 2)
		{
			cells = new short[2100];
			for (int slot = 0; slot < 150; slot++)
			{
				for (int band = 0; band < 14; band++)
				{
					short base = (short)MathUtil.abs(MathUtil.random() % 4);
					short cell;
					if (band < 12)
						cell = base;
					else if (band < 13)
						cell = (short)(base + 4);
					else if (band < 13)
						cell = (short)(base + 12);
					else
						cell = (short)(base + 8);
					// The layout is band-major with a stride of 150. Bands 0..11 use cells 0..3,
					// band 12 uses 4..7 and band 13 uses 8..11.
					cells[band * 150 + slot] = cell;
				}

			}

		} else
		{
			cells = ResourceLoader.loadShortArray(basePath + ".chr", false);
		}
		grassOffsets = new byte[] {
			32, 0, 32, 16, 32, 32, 32, 48, 48, 48, 
			48, 16, 0, 48, 0, 16
		};

		byte grassPalette[];
		// The colour count is a little-endian 16-bit value at bytes 4..5, at 3 bytes per colour,
		// and the colours start at byte 8. With weather 0 the second set is read right after the
		// first, so a size of 48 starts it at byte 56.
		int paletteSize = (grassPalette = ResourceLoader.loadBytes("/grasspal.bin"))[4] & 0xff | (grassPalette[5] & 0xff) << 8;
		int offset = 8;
		if (weather == 0)
			offset = paletteSize + 8;
		Sprite grass = Sprite.load("/grass.png", grassPalette, offset, paletteSize / 3, 2, true);
		if (weather == 0)
		{
			grassRowB = 1;
			grassRowA = 0;
		} else
		{
			grassRowB = 0;
			grassRowA = 1;
		}
		initStripeMap();
		standShadowImage = ResourceLoader.loadImage("/stand_shadow.png");
		tileTransforms = new int[] {
			0, 2, 1, 3
		};
		// Modes 1 and 2 use a wide buffer; the other modes use a tall one.
		if (screenMode == 1 || screenMode == 2)
			bufferImage = Image.createImage(448, 256);
		else
			bufferImage = Image.createImage(256, 448);
		bufferGraphics = bufferImage.getGraphics();
		crowdImage = crowdSheet;
		crowdCells = cells;
		grassSprite = grass;
		cellsPerRow = 151;
		// Integer.MAX_VALUE marks the cached position as not yet set.
		cachedX = cachedY = 0x7fffffff;
	}

	private static void initStripeMap()
	{
		int stripeEdgesY[] = new int[60];
		int lineTopX[] = new int[60];
		int lineBottomX[] = new int[60];
		stripeEdgesY[0] = 0;
		stripeEdgesY[1] = 19;
		stripeEdgesY[2] = 42;
		stripeEdgesY[3] = 63;
		stripeEdgesY[4] = 85;
		stripeEdgesY[5] = 109;
		stripeEdgesY[6] = 133;
		stripeEdgesY[7] = 157;
		stripeEdgesY[8] = 183;
		stripeEdgesY[9] = 208;
		stripeEdgesY[10] = 237;
		stripeEdgesY[11] = 265;
		stripeEdgesY[12] = 294;
		stripeEdgesY[13] = 327;
		stripeEdgesY[14] = 358;
		stripeEdgesY[15] = 391;
		stripeEdgesY[16] = 427;
		stripeEdgesY[17] = 463;
		stripeEdgesY[18] = 502;
		stripeEdgesY[19] = 541;
		stripeEdgesY[20] = 583;
		stripeEdgesY[21] = 627;
		stripeEdgesY[22] = 672;
		stripeEdgesY[23] = 718;
		stripeEdgesY[24] = 766;
		stripeEdgesY[25] = 816;
		stripeEdgesY[26] = 867;
		stripeEdgesY[27] = 925;
		stripeEdgesY[28] = 979;
		// The grid is 71 map rows by 151 columns (10721 = 71 * 151). 32767 marks an empty tile.
		stripeShift = new short[10721];
		stripeSlope = new byte[10721];
		stripeBits = new byte[10721];
		for (int stripeLine = 0; stripeLine < 30; stripeLine++)
		{
			// Lines 0..29 step leftward from 1192. Lines 30..59 mirror them about 1192. For example,
			// line 0 spans 1172 to 1154 and line 30 spans 1212 to 1230.
			lineTopX[stripeLine] = 1192 - stripeLine * 41 - 20;
			lineBottomX[stripeLine] = 1192 - stripeLine * 77 - 38;
		}

		for (int stripeLine = 0; stripeLine < 30; stripeLine++)
		{
			lineTopX[stripeLine + 30] = 1192 + (1192 - lineTopX[stripeLine]);
			lineBottomX[stripeLine + 30] = 1192 + (1192 - lineBottomX[stripeLine]);
		}

		for (int i = 0; i < 10721; i++)
			stripeShift[i] = 32767;

		for (int stripeLine = 0; stripeLine < 60; stripeLine++)
		{
			// This is a 16.16 fixed-point step across 71 intervals, so the 72 samples run from
			// lineTopX to lineBottomX inclusive.
			int step = (lineBottomX[stripeLine] - lineTopX[stripeLine] << 16) / 71;
			int x = lineTopX[stripeLine] << 16;
			int mapRow = 0;
			while (mapRow < 72) 
			{
				int dir;
				if (stripeLine < 30)
					dir = stripeLine & 1;
				else
					dir = (stripeLine & 1) ^ 1;
				if (x >= 0 && x >> 16 < 2416)
				{
					int idx = mapRow * 151 + (x >> 16) / 16;
					if (mapRow < 71)
					{
						// 1048576 is 16 << 16, so this is x's position inside its 16-pixel tile in
						// 16.16 fixed point, scaled to 0..2047. x is never negative here, so %
						// cannot go negative.
						stripeShift[idx] = (short)((x % 1048576) >> 9);
						// This is the line's horizontal drift scaled by 128/1136. Line 0 gives -18
						// * 128 / 1136 = -2, because Java truncates toward zero.
						stripeSlope[idx] = (byte)((lineBottomX[stripeLine] - lineTopX[stripeLine] << 7) / 1136);
						// Packs the stripe parity into bit 7, dir into bit 6 and the offset to the
						// next stripe boundary (1..15, or 16 if none) into the low six bits. For
						// example, parity 1, dir 0 and offset 15 give 0x8F, which is negative as a
						// byte.
						stripeBits[idx] = (byte)((dir + (stripeParityAt(mapRow, stripeEdgesY) << 1)) << 6 | offsetAt(mapRow, stripeEdgesY));
					}
					if (mapRow > 0)
						if (stripeShift[idx - 151] == 32767)
						{
							stripeShift[idx - 151] = (short)((x % 1048576) >> 9);
							stripeSlope[idx - 151] = (byte)((lineBottomX[stripeLine] - lineTopX[stripeLine] << 7) / 1136);
							// The tile one map row up starts 16 pixel rows earlier, so its shift
							// is pulled back by 16 times the slope. It is only written while still
							// empty (32767), so a line never overwrites another line's tile.
							stripeShift[idx - 151] -= stripeSlope[idx - 151] << 4;
							stripeBits[idx - 151] = (byte)((dir + (stripeParityAt(mapRow - 1, stripeEdgesY) << 1)) << 6 | offsetAt(mapRow - 1, stripeEdgesY));
						}
				}
				mapRow++;
				x += step;
			}
		}

		for (int row = 0; row < 71; row++)
		{
			if (stripeShift[row * 151] == 32767 && stripeShift[row * 151 + 1] != 32767)
			{
				stripeShift[row * 151] = 2048;
				stripeSlope[row * 151] = 0;
				if (stripeSlope[row * 151 + 1] == 0)
					stripeBits[row * 151] = (byte)(stripeBits[row * 151 + 1] ^ 0x40);
				else
					stripeBits[row * 151] = stripeBits[row * 151 + 1];
			}
			// Each filled gap counts as non-empty for the next column, so one line's values spread
			// rightward until the next filled tile. 0x40 toggles the dir bit.
			for (int col = 1; col < 151; col++)
				if (stripeShift[row * 151 + col] == 32767 && stripeShift[row * 151 + col - 1] != 32767)
				{
					stripeShift[row * 151 + col] = 2048;
					stripeSlope[row * 151 + col] = 0;
					if (stripeSlope[row * 151 + col - 1] == 0)
						stripeBits[row * 151 + col] = stripeBits[row * 151 + col - 1];
					else
						stripeBits[row * 151 + col] = (byte)(stripeBits[row * 151 + col - 1] ^ 0x40);
				}

		}

	}

	/**
	 * Returns the parity of the last boundary in stripeEdgesY[0..27] at or before mapRow * 16. For mapRow 3
	 * (pos 48), that boundary is 42 at index 2, giving 1.
	 */
	private static int stripeParityAt(int mapRow, int stripeEdgesY[])
	{
		int pos = mapRow << 4;
		for (int k = 28; k > 0; k--)
			if (pos >= stripeEdgesY[k - 1])
				return k & 1;

		return 0;
	}

	/**
	 * Returns the distance from mapRow * 16 to a boundary strictly inside the next 16 pixels, or 16
	 * if there is none. For mapRow 3 this is 63 - 48 = 15.
	 */
	private static int offsetAt(int mapRow, int stripeEdgesY[])
	{
		int pos = mapRow << 4;
		for (int k = 28; k > 0; k--)
			if (stripeEdgesY[k - 1] - pos > 0 && stripeEdgesY[k - 1] - pos < 16)
				return stripeEdgesY[k - 1] - pos;

		return 16;
	}

	private static void drawTile(javax.microedition.lcdui.Graphics graphics, int x, int y, int cell)
	{
		if (cell >= 0 && cell < cellsPerRow * 42)
		{
			Image img;
			if (cell < cellsPerRow * 6)
				img = grassSprite.sheets[grassRowA][0];
			else
				img = grassSprite.sheets[grassRowB][0];
			int shadowRow = 0;
			if (cell >= cellsPerRow * 6 && cell < cellsPerRow * 7)
				shadowRow = 1;
			int shift = stripeShift[cell];
			byte slope = stripeSlope[cell];
			int packed;
			// (b & 0x7f) + (b & 0x80) equals b & 0xff, which undoes the sign of the byte cast. The
			// top two bits times 2 pick one of the even grassOffsets offsets 0, 2, 4 or 6, and sub is
			// the boundary offset.
			int frame = (packed = (stripeBits[cell] & 0x7f) + (stripeBits[cell] & 0x80)) >> 5 & 6;
			int sub = packed & 0x3f;
			if (shift == 32767)
			{
				graphics.setColor(65280);
				graphics.fillRect(x, y, 16, 16);
				return;
			}
			if (slope == 0)
			{
				graphics.setClip(x, y, 16, 16);
				// Flat tiles use the second half of grassOffsets and shift the image vertically by
				// sub.
				graphics.drawImage(img, x - grassOffsets[frame + 8], y - (grassOffsets[frame + 8 + 1] - sub), Graphics.LEFT | Graphics.TOP);
			} else
			{
				// Sloped tiles are drawn as eight 2-pixel strips. Each strip is shifted by shift
				// >> 7 (0..15 px), and the frame's stripe bit flips at the boundary row sub.
				for (int py = 0; py < 16; py += 2)
				{
					if (py == sub || py + 1 == sub)
						frame ^= 4;
					graphics.setClip(x, y + py, 16, 2);
					graphics.drawImage(img, x - (grassOffsets[frame] - (shift >> 7)), y - grassOffsets[frame + 1], Graphics.LEFT | Graphics.TOP);
					shift += slope << 1;
				}

			}
			if (shadowRow != 0)
			{
				// Picks the 16-pixel slice of standShadowImage matching this tile's column. With a
				// 64-wide image, x = 80 shows slice 1, drawn at x - 16.
				int tileX = x / 16 % (standShadowImage.getWidth() / 16);
				graphics.setClip(x, y, 16, 16);
				graphics.drawImage(standShadowImage, x - (tileX << 4), y, Graphics.LEFT | Graphics.TOP);
			}
		} else
		{
			graphics.setColor(16711935);
			graphics.fillRect(x, y, 16, 16);
		}
	}

	private static void loadMud()
	{
		byte palette[];
		int paletteSize = (palette = ResourceLoader.loadBytes("/mudleftpal.bin"))[4] & 0xff | (palette[5] & 0xff) << 8;
		mudLeftSprite = Sprite.load("/mudleft.spr", palette, 8, paletteSize / 3, 2, true);
		mudRightSprite = Sprite.load("/mudright.spr", palette, 8, paletteSize / 3, 2, true);
		mudPositions = new int[3][2];
		for (int i = 0; i < 3; i++)
			switch (i)
			{
			case 0: // '\0'
				worldToScreen(Engine.CENTRE_X, 0, 0);
				mudPositions[0][0] = screenPos[0];
				mudPositions[0][1] = screenPos[1];
				// Positions are read back from screenPos after each worldToScreen call. The outer
				// two are moved inward by a third of a frame width.
				mudPositions[0][0] += mudLeftSprite.getFrameWidth(0) / 3;
				break;

			case 1: // '\001'
				worldToScreen(Engine.CENTRE_X, Engine.HALF_Y, 0);
				mudPositions[1][0] = screenPos[0];
				mudPositions[1][1] = screenPos[1];
				break;

			default:
				worldToScreen(Engine.CENTRE_X, Engine.PITCH_L, 0);
				mudPositions[2][0] = screenPos[0];
				mudPositions[2][1] = screenPos[1];
				mudPositions[2][0] -= mudLeftSprite.getFrameWidth(0) / 3;
				break;
			}

	}

	private static void clearTrail()
	{
		// -1 in an entry's first slot marks it empty. The write index restarts at 0.
		for (int i = 0; i < 128; i += 4)
			skidMarks[i] = -1;

		skidMarkIndex = 0;
	}

	// Stores four ints per entry (x, y, transform, frame) in a ring of 8 entries.
	public static void recordTrail(int data[])
	{
		// With weather 0, a trail entry is recorded only on even frames.
		if (weather > 0 || weather == 0 && (frameCount & 1) == 0)
		{
			worldToScreen(data[0], data[1], 0);
			if (screenPos[1] + 16 < 96 || screenPos[1] - 16 > 96)
			{
				skidMarks[skidMarkIndex] = screenPos[0];
				skidMarks[skidMarkIndex + 1] = screenPos[1];
				int trailFrame;
				int trailTransform;
				// Adding 16 centres eight 32-unit sectors on multiples of 32. For example, 250
				// gives (266 & 0xff) >> 5 = 0.
				switch ((data[22] + 16 & 0xff) >> 5)
				{
				case 0: // '\0'
					trailFrame = 0;
					trailTransform = 0;
					break;

				case 1: // '\001'
					trailFrame = 1;
					trailTransform = 0;
					break;

				case 2: // '\002'
					trailFrame = 2;
					trailTransform = 0;
					break;

				case 3: // '\003'
					trailFrame = 1;
					trailTransform = 5;
					break;

				case 4: // '\004'
					trailFrame = 0;
					trailTransform = 2;
					break;

				case 5: // '\005'
					trailFrame = 1;
					trailTransform = 3;
					break;

				case 6: // '\006'
					trailFrame = 2;
					trailTransform = 1;
					break;

				default:
					trailFrame = 1;
					trailTransform = 6;
					break;
				}
				skidMarks[skidMarkIndex + 2] = trailTransform;
				skidMarks[skidMarkIndex + 3] = trailFrame;
				// The write index moves 4 ints per entry and wraps at 32, so only the first 32
				// ints are ever written.
				if ((skidMarkIndex += 4) >= 32)
					skidMarkIndex = 0;
			}
		}
	}

	private static void initFlash()
	{
		if (TrackManager.matchType != 2 && Level.gameMode != 4)
		{
			flashSprite = Sprite.load("/flash.spr");
			flashPosition = new int[31];
			flashFrame = new int[31];
			flashMirrored = new boolean[31];
			flashSpots = ResourceLoader.loadIntArray("/ad14.bin", true);
			for (int i = 0; i < 31; i++)
			{
				flashFrame[i] = MathUtil.abs(MathUtil.random() % 3);
				flashPosition[i] = MathUtil.abs(MathUtil.random() % 124);
				flashMirrored[i] = MathUtil.abs(MathUtil.random() % 2) != 0;
			}

		}
	}

	private static void initCrowdFlags()
	{
		if (TrackManager.matchType != 2)
		{
			int adValues[] = ResourceLoader.loadIntArray("/ad20.bin", true);
			crowdFlagSprite = loadSpriteSet(9, "/crowdflag.spr", 2);
			crowdFlags = new int[32][5];
			for (int i = 0; i < 32; i++)
			{
				crowdFlags[i][0] = adValues[i * 3];
				crowdFlags[i][1] = adValues[i * 3 + 1];
				crowdFlags[i][2] = adValues[i * 3 + 2];
				// This is an animation counter of 0..23. It is drawn as frame counter / 3, so
				// 0..7.
				crowdFlags[i][3] = MathUtil.abs(MathUtil.random() % 24);
				crowdFlags[i][4] = 0;
			}

			flagWidth = crowdFlagSprite.getMaxExtent(true);
			flagHeight = crowdFlagSprite.getMaxExtent(false);
		}
	}

	private static void drawCrowdFlags(Graphics graphics, int group)
	{
		if (screenMode == 1 || screenMode == 2)
			return;
		if (TrackManager.matchType != 2)
			if (TrackManager.gameMode == 15 || TrackManager.gameMode == 4 || TrackManager.gameMode == 7 || TrackManager.gameMode == 18 || TrackManager.gameMode == 1 && (TrackManager.matchState == 8 || TrackManager.matchState == 9 || TrackManager.matchState == 11 || TrackManager.matchState == 1 || TrackManager.matchState == 2 || TrackManager.matchState == 20))
			{
				if (cameraY > 0 && cameraX > 447 && cameraX + screenWidth < 1936)
					return;
				for (int idx = 0; idx < 32; idx++)
					if (crowdFlags[idx][2] == group)
					{
						int frame = crowdFlags[idx][3] / 3;
						int screenY;
						if ((screenY = crowdFlags[idx][1] - 34 - 224 - cameraY) + flagHeight >= 0 && screenY - flagHeight <= screenHeight)
						{
							int flagPalette = 0;
							int screenX;
							if ((screenX = crowdFlags[idx][0] - 35 - cameraX) + flagWidth >= 0 && screenX - flagWidth <= screenWidth)
								crowdFlagSprite.paintFrame(graphics, screenX, screenY, frame, 0, Graphics.LEFT | Graphics.TOP, 0);
							int mirror;
							// 1190 + (1190 - (x + 35)) is 2345 - x, the flag's mirror image. For x
							// = 300 the mirror is at 2045, which is past 1500, so it is drawn
							// with palette 1.
							if ((mirror = 1190 + (1190 - (crowdFlags[idx][0] - -35))) > 1500)
								flagPalette = 1;
							int mirrorX;
							if ((mirrorX = mirror - cameraX) + flagWidth >= 0 && mirrorX - flagWidth <= screenWidth)
								crowdFlagSprite.paintFrame(graphics, mirrorX, screenY, frame, flagPalette, Graphics.LEFT | Graphics.TOP, 0);
						}
					}

			}
	}

	private static void initBanners()
	{
		if (TrackManager.matchType != 2)
		{
			bannerSprites = new Sprite[2];
			bannerSprites[0] = loadSpriteSet(9, "/banners.spr", 2);
			bannerSprites[1] = loadSpriteSet(9, "/ban_side_new.spr", 2);
			// There are 70 entries of 6 ints: palette, sprite set, frame, a flag mapped to transform
			// 0 or 2, world x and world y. Entries i and i+1 form a left/right pair.
			bannerData = new int[420];
			for (int i = 0; i < 6; i += 2)
			{
				bannerData[(i + 1) * 6 + 1] = bannerData[i * 6 + 1] = 0;
				bannerData[i * 6 + 3] = MathUtil.abs(MathUtil.random() % 2);
				bannerData[(i + 1) * 6 + 3] = MathUtil.abs(MathUtil.random() % 2);
				bannerData[(i + 1) * 6 + 5] = bannerData[i * 6 + 5] = -176;
				bannerData[i * 6] = 0;
				if (i > 1)
					bannerData[(i + 1) * 6] = 1;
				else
					bannerData[6] = 0;
				bannerData[i * 6 + 2] = MathUtil.abs(MathUtil.random() % 3);
				bannerData[(i + 1) * 6 + 2] = MathUtil.abs(MathUtil.random() % 3);
				bannerData[i * 6 + 4] = 648 + (i / 2) * 192;
				bannerData[(i + 1) * 6 + 4] = 1304 + (i / 2) * 192;
			}

			for (int i = 6; i < 22; i += 2)
			{
				bannerData[(i + 1) * 6 + 1] = bannerData[i * 6 + 1] = 0;
				bannerData[i * 6 + 3] = MathUtil.abs(MathUtil.random() % 2);
				bannerData[(i + 1) * 6 + 3] = MathUtil.abs(MathUtil.random() % 2);
				bannerData[(i + 1) * 6 + 5] = bannerData[i * 6 + 5] = -48;
				bannerData[i * 6] = 0;
				if (i > 10)
					bannerData[(i + 1) * 6] = 1;
				else
					bannerData[(i + 1) * 6] = 0;
				bannerData[i * 6 + 2] = MathUtil.abs(MathUtil.random() % 3);
				bannerData[(i + 1) * 6 + 2] = MathUtil.abs(MathUtil.random() % 3);
				bannerData[i * 6 + 4] = 506 + (i - 6) / 2 * 80 + MathUtil.abs(MathUtil.random() % 16);
				bannerData[(i + 1) * 6 + 4] = 1270 + (i - 6) / 2 * 80 + MathUtil.abs(MathUtil.random() % 16);
			}

			for (int i = 22; i < 46; i += 2)
			{
				bannerData[(i + 1) * 6 + 1] = bannerData[i * 6 + 1] = 1;
				bannerData[i * 6 + 3] = 0;
				bannerData[(i + 1) * 6 + 3] = 0;
				int jitter = MathUtil.abs(MathUtil.random() % 2);
				// (i - 24) / 2 is -1 for the first pair. Without jitter, that puts it at x 397 and
				// 1971, y -23, with each later pair 30 further out and 54 lower.
				bannerData[i * 6 + 4] = 367 - (i - 24) / 2 * 30 - jitter * 5;
				bannerData[(i + 1) * 6 + 4] = 2001 + (i - 24) / 2 * 30 + jitter * 5;
				bannerData[i * 6 + 5] = 31 + (i - 24) / 2 * 54 + jitter * 9;
				bannerData[(i + 1) * 6 + 5] = 31 + (i - 24) / 2 * 54 + jitter * 9;
				bannerData[i * 6] = 0;
				bannerData[(i + 1) * 6] = 1;
				bannerData[i * 6 + 2] = MathUtil.abs(MathUtil.random() % 3);
				// Right-side frames use 3..5 and left-side frames use 0..2.
				bannerData[(i + 1) * 6 + 2] = 3 + MathUtil.abs(MathUtil.random() % 3);
			}

			for (int i = 46; i < 70; i += 2)
			{
				bannerData[(i + 1) * 6 + 1] = bannerData[i * 6 + 1] = 1;
				bannerData[i * 6 + 3] = 0;
				bannerData[(i + 1) * 6 + 3] = 0;
				int jitter = MathUtil.abs(MathUtil.random() % 2);
				bannerData[i * 6 + 4] = 298 - (i - 48) / 2 * 30 - jitter * 5;
				bannerData[(i + 1) * 6 + 4] = 2070 + (i - 48) / 2 * 30 + jitter * 5;
				bannerData[i * 6 + 5] = -56 + (i - 48) / 2 * 54 + jitter * 9;
				bannerData[(i + 1) * 6 + 5] = -56 + (i - 48) / 2 * 54 + jitter * 9;
				bannerData[i * 6] = 0;
				bannerData[(i + 1) * 6] = 1;
				bannerData[i * 6 + 2] = MathUtil.abs(MathUtil.random() % 3);
				bannerData[(i + 1) * 6 + 2] = 3 + MathUtil.abs(MathUtil.random() % 3);
			}

		}
	}

	private static void drawBanners(javax.microedition.lcdui.Graphics graphics, int mode)
	{
		if (screenMode == 1 || screenMode == 2)
			return;
		if (TrackManager.matchType == 2)
			return;
		// Mode 0 is skipped unless the camera is above y 0. Mode 1 is skipped while the view lies
		// horizontally inside 447..1936.
		if (mode == 0 && cameraY >= 0 || mode == 1 && cameraX > 447 && cameraX + screenWidth < 1936)
			return;
		graphics.setClip(0, 0, 240, 432);
		for (int i = 0; i < 70; i++)
			if (bannerData[i * 6 + 1] == mode)
			{
				int frame = bannerData[i * 6 + 2];
				Sprite sprite = bannerSprites[bannerData[i * 6 + 1]];
				int dy;
				int dx;
				if ((dy = bannerData[i * 6 + 5] - cameraY) + sprite.getFrameHeight(frame) >= 0 && dy <= screenHeight && (dx = bannerData[i * 6 + 4] - cameraX) + sprite.getFrameWidth(frame) >= 0 && dx <= screenWidth)
					sprite.paintFrame(graphics, dx, dy, frame, bannerData[i * 6], Graphics.LEFT | Graphics.TOP, bannerData[i * 6 + 3] == 0 ? 0 : 2);
			}

	}

	private static void drawStadiumCorners(Graphics graphics, boolean raisedPair)
	{
		if (screenMode != 1 && screenMode != 2)
			if (TrackManager.matchType != 2)
				if (TrackManager.gameMode == 15 || TrackManager.gameMode == 4 || TrackManager.gameMode == 7 || TrackManager.gameMode == 1 && (TrackManager.matchState == 8 || TrackManager.matchState == 9 || TrackManager.matchState == 11) || TrackManager.gameMode == 13)
				{
					graphics.setClip(0, 0, 240, 432);
					// Exactly one pass runs. i is 1 when raisedPair is set and 0 otherwise, which
					// moves the pair 64 up and 8 outward.
					for (int i = raisedPair ? 1 : 0; i < 2 - (raisedPair ? 0 : 1); i++)
					{
						int y;
						if ((y = -160 + (-64) * i - cameraY) + cornerSprite.getFrameHeight(0) >= 0 && y <= 432)
						{
							int x;
							if ((x = 291 + i * -8 - cameraX) + cornerSprite.getFrameWidth(0) >= 0 && x <= 240)
								cornerSprite.paintFrame(graphics, x, y, 0, 0, Graphics.LEFT | Graphics.TOP, 0);
							int x2;
							if ((x2 = 1928 - i * -8 - cameraX) + cornerSprite.getFrameWidth(1) >= 0 && x2 <= 240)
								cornerSprite.paintFrame(graphics, x2, y, 1, 1, Graphics.LEFT | Graphics.TOP, 0);
						}
					}

				}
	}

	private static void initPeople()
	{
		if (TrackManager.matchType != 2)
		{
			peopleSprite = Sprite.load("/people.spr");
			subsSprite = Sprite.load("/subs_generic.spr");
			subsColorSprite = loadSpriteSet(9, "/subs_colour.spr", 2);
			oppManagerSprite = loadSpriteSet(9, "/opp_manager.spr", 1);
			// Tracks the largest frame width and height. Nothing here resets them, so a repeat
			// call keeps earlier maxima.
			for (int i = 0; i < peopleSprite.getFrameCount(); i++)
			{
				if (sceneObjectWidth < peopleSprite.getFrameWidth(i))
					sceneObjectWidth = peopleSprite.getFrameWidth(i);
				if (sceneObjectHeight < peopleSprite.getFrameHeight(i))
					sceneObjectHeight = peopleSprite.getFrameHeight(i);
			}

			sceneObjects = ResourceLoader.loadIntArray("/ad18.bin", true);
		}
	}

    /** Draws the scene objects that belong to the given zone, when that zone is in view. */
    private static void drawObjects(Graphics graphics, int zone) {
        if (screenMode != 1 && screenMode != 2) {
            if (TrackManager.matchType != 2) {
                switch (zone) {
                    case 0:
                        // Zone 0 is drawn only when the view reaches below y 626, zone 1 only when
                        // it shows x 447 or x 1936, and zone 2 only when it rises above y 0.
                        if (cameraY + screenHeight < 626) {
                            return;
                        }
                        break;
                    case 1:
                        if (cameraX > 447 && cameraX + screenWidth < 1936) {
                            return;
                        }
                        break;
                    case 2:
                        if (cameraY >= 0) {
                            return;
                        }
                        break;
                    default:
                        break;
                }
                graphics.setClip(0, 0, 240, 432);
                // Reads 94 records of 6 ints, so sceneObjects needs at least 564 entries.
                for (int n = 0; n < 94; n++) {
                    int screenY;
                    int screenX;
                    // Culling uses one shared width and height for every object.
                    if (sceneObjects[n * 6 + 5] == zone
                            && (screenY = sceneObjects[n * 6 + 1] - cameraY) + sceneObjectHeight >= 0 && screenY <= screenHeight
                            && (screenX = sceneObjects[n * 6] - cameraX) + sceneObjectWidth >= 0 && screenX <= screenWidth) {
                        Sprite sprite = peopleSprite;
                        switch (sceneObjects[n * 6 + 2]) {
                            case 1:
                                // Type 1 objects paint an underlay first, and then the type-one
                                // sprite goes over it.
                                subsSprite.paintFrame(graphics, sceneObjects[n * 6] - cameraX,
                                        sceneObjects[n * 6 + 1] - cameraY, sceneObjects[n * 6 + 3], 0, 20, 0);
                                sprite = subsColorSprite;
                                break;
                            case 2:
                                sprite = oppManagerSprite;
                                break;
                            default:
                                break;
                        }
                        sprite.paintFrame(graphics, sceneObjects[n * 6] - cameraX, sceneObjects[n * 6 + 1] - cameraY,
                                sceneObjects[n * 6 + 3], sceneObjects[n * 6 + 4], 20, 0);
                    }
                }
            }
        }
    }

    /** Draws a player from its part sprites; the palettes come from the packed bits of {@code look}. */
    public static void drawPlayer(Graphics graphics, int x, int y, int frame, int look, boolean drawOverlay) {
        // Bits of look: 9-10 palette4, 8 palette0, 6-7 kind, 5 plain, 3-4 palette3, 1-2 palette2,
        // 0 switches palette3. For example look 325 gives palette0 1, kind 1, palette2 2 and
        // palette3 6.
        int palette4 = look >> 9 & 3;
        int palette0 = look >> 8 & 1;
        int kind = look >> 6 & 3;
        int plain = look >> 5 & 1;
        int palette3 = look >> 3 & 3;
        int palette2 = look >> 1 & 3;
        if ((look & 1) != 0) {
            // This moves palette3 into the range 4..7.
            palette3 = palette2 + 4;
        }
        int palette1;
        if (weather > 0) {
            palette1 = palette0;
        } else {
            palette1 = palette2;
        }
        // Plain looks replace the first two palettes; kind 2 gets 0 and 0, other kinds get 2 and
        // 3.
        if (plain != 0) {
            if (kind == 2) {
                palette0 = 0;
                palette1 = 0;
            } else {
                palette0 = 2;
                palette1 = 3;
            }
        }
        // Parts are painted in order, so each later part covers the earlier ones.
        playerSprites[kind][0].paintFrame(graphics, x, y, frame, palette0, 0, 0);
        playerSprites[kind][1].paintFrame(graphics, x, y, frame, palette1, 0, 0);
        playerSprites[kind][2].paintFrame(graphics, x, y, frame, palette2, 0, 0);
        playerSprites[kind][3].paintFrame(graphics, x, y, frame, palette3, 0, 0);
        playerSprites[kind][4].paintFrame(graphics, x, y, frame, palette4, 0, 0);
        // A mapped head frame that is not below the map length means this body frame has no head.
        if (legFrameMap[kind][frame] < legFrameMap[kind].length) {
            legSprites[0].paintFrame(graphics, x - 25, y - 52, legFrameMap[kind][frame], palette0, 0, 0);
            legSprites[1].paintFrame(graphics, x - 25, y - 52, legFrameMap[kind][frame], palette2, 0, 0);
            legSprites[2].paintFrame(graphics, x - 25, y - 52, legFrameMap[kind][frame], palette4, 0, 0);
        }
        if (drawOverlay) {
            ballSprites[kind].paintFrame(graphics, x, y, frame, 0, 0, 0);
        }
    }

    /**
     * Load pass line sprites from {@code /c_spotpal.bin}.
     * Loads 18 sprites from linePaths.
     */
    private static void loadLineSprites() {
        linePaths = new String[]{"/line_goal.spr", "/line_6yd.spr", "/line_18yd.spr", "/line_horiz.spr", "/line_vert.spr",
                "/corner_top.spr", "/corner_bot.spr", "/p_arc.spr", "/c_circle_top.spr", "/c_circle_bot.spr",
                "/c_spot.spr", "/p_spot.spr", "/i_goal_horiz.spr", "/i_6yd_horiz_top.spr", "/i_6yd_horiz_bot.spr",
                "/i_18yd_horiz_top.spr", "/i_18yd_horiz_bot.spr", "/i_vert_horiz.spr"};
        lineSprites = new Sprite[18];
        // The file holds two palettes of paletteSize bytes each after an 8-byte header; home side
        // 1 takes the second. For example, size 48 gives 16 colours, and the second palette starts
        // at byte 56.
        byte[] palette = ResourceLoader.loadBytes("/c_spotpal.bin");
        // Little-endian palette size at bytes 4..5
        int paletteSize = palette[4] & 0xff | (palette[5] & 0xff) << 8;
        int paletteOffset = 8;
        if (weather == 1) {
            paletteOffset = paletteSize + 8;
        }
        for (int n = 0; n < 18; n++) {
            lineSprites[n] = Sprite.load(linePaths[n], palette, paletteOffset, paletteSize / 3, 1, true);
        }
        linePieces = ResourceLoader.loadIntArray("/ad19.bin", true);
    }

    private static void drawCornerFlag(Graphics graphics, int cornerIndex) {
        switch (screenMode) {
            case 1:
            case 2: {
                graphics.setClip(0, 0, 240, 432);
                break;
            }
            default: {
                graphics.setClip(0, 0, 240, clipHeight);
                break;
            }
        }
        cornerFlagSprite.paintFrame(graphics, cornerPoints[cornerIndex][0] - cameraX, cornerPoints[cornerIndex][1] - cameraY, cornerIndex, 0, 20, 0);
    }

    private static void drawCone(Graphics graphics, int coneIndex) {
        switch (screenMode) {
            case 1:
            case 2:
                graphics.setClip(0, 0, 240, 432);
                break;
            default:
                graphics.setClip(0, 0, 240, clipHeight);
        }
        int n = coneIndex & 1;
        // Frames 0 and 1 alternate by the low bit of coneIndex; points beyond x 1192 use frames 2 and 3.
        if (conePositions[coneIndex << 1] > 1192) n += 2;
        coneSprite.paintFrame(graphics, conePositions[coneIndex << 1] - cameraX, conePositions[(coneIndex << 1) + 1] - cameraY, n, 0, 20, 0);
    }

    private static void drawBoom(Graphics graphics, int n) {
        switch (screenMode) {
            case 1:
            case 2:
                graphics.setClip(0, 0, 240, 432);
                break;
            default:
                graphics.setClip(0, 0, 240, clipHeight);
        }
        // The 11 and 18 offsets place the marker relative to its stored point.
        boomSprite.paintFrame(graphics, boomPositions[n][0] - 11 - cameraX, boomPositions[n][1] - 18 - cameraY, boomFrames[n], 0, 20, 0);
    }

    /** Draws the stand rows on both sides, spreading outwards as they go down. */
    private static void drawStands(Graphics graphics, boolean secondPass) {
        if (screenMode != 1 && screenMode != 2) {
            if (TrackManager.matchType != 2) {
                // Precedence groups this as (secondPass and not a special phase) or view between both
                // touchlines. Rows for secondPass are drawn only in phases 15, 4, 7 and 13 or steps 8, 9
                // and 11 of phase 1, and nothing is drawn while the view shows neither x 447 nor x
                // 1936.
                if (secondPass && TrackManager.gameMode != 15 && TrackManager.gameMode != 4 && TrackManager.gameMode != 7
                        && (TrackManager.gameMode != 1 || TrackManager.matchState != 8 && TrackManager.matchState != 9 && TrackManager.matchState != 11)
                        && TrackManager.gameMode != 13 || cameraX > 447 && cameraX + screenWidth < 1936) {
                    return;
                }
                graphics.setClip(0, 0, 240, 432);
                // secondPass draws rows 3 and 4; otherwise rows 0 to 2.
                for (int row = secondPass ? 3 : 0; row < 5 - (secondPass ? 0 : 2); row++) {
                    int leftX = standRows[row * 3];
                    int rightX = standRows[row * 3 + 1];
                    int rowY = standRows[row * 3 + 2];
                    int step = 0;
                    while (rowY < 672) {
                        int screenY;
                        if ((screenY = rowY - cameraY) + standSprite.getFrameHeight(0) >= 0 && screenY <= screenHeight) {
                            int leftScreenX;
                            if ((leftScreenX = leftX - cameraX) + standSprite.getFrameWidth(0) >= 0 && leftScreenX <= screenWidth) {
                                standSprite.paintFrame(graphics, leftScreenX, screenY, 0, 0, 20, 0);
                            }
                            int rightScreenX;
                            if ((rightScreenX = rightX - cameraX) + standSprite.getFrameWidth(0) >= 0 && rightScreenX <= screenWidth) {
                                standSprite.paintFrame(graphics, rightScreenX, screenY, 1, 1, 20, 0);
                            }
                            if (step % 2 == 0) {
                                int detailLeftX;
                                if ((detailLeftX = leftX - cameraX + 22) + standDetailSprite.getFrameWidth(0) >= 0 && detailLeftX <= screenWidth) {
                                    standDetailSprite.paintFrame(graphics, detailLeftX, screenY, 0, 0, 20, 0);
                                }
                                int detailRightX;
                                if ((detailRightX = rightX - cameraX) + standDetailSprite.getFrameWidth(0) >= 0 && detailRightX <= screenWidth) {
                                    standDetailSprite.paintFrame(graphics, detailRightX, screenY, 1, 0, 20, 0);
                                }
                            }
                            // The upper piece sits 14 above the first step of rows 0 to 2 only;
                            // screenY is put back afterwards for the checks that follow.
                            if (step == 0 && row < 3) {
                                screenY -= 14;
                                if (screenY + standUpperSprite.getFrameHeight(0) >= 0 && screenY <= screenHeight) {
                                    int upperLeftX;
                                    if ((upperLeftX = leftX - cameraX + 64 - 35) + standUpperSprite.getFrameWidth(0) >= 0 && upperLeftX <= screenWidth) {
                                        standUpperSprite.paintFrame(graphics, upperLeftX, screenY, 0, 0, 20, 0);
                                    }
                                    int upperRightX;
                                    if ((upperRightX = rightX - cameraX - 37 + 35) + standUpperSprite.getFrameWidth(0) >= 0 && upperRightX <= screenWidth) {
                                        standUpperSprite.paintFrame(graphics, upperRightX, screenY, 1, 0, 20, 0);
                                    }
                                }
                                screenY += 14;
                            }
                            // True only for odd steps; for step 0 the remainder is -1.
                            if ((step - 1) % 2 == 0) {
                                screenY += 63;
                                if (screenY + standSprite.getFrameHeight(0) >= 0 && screenY <= screenHeight) {
                                    int lowerLeftX = leftX - cameraX + 26 - 35;
                                    lowerLeftX--;
                                    if (lowerLeftX + standLowerSprite.getFrameWidth(0) >= 0 && lowerLeftX <= screenWidth) {
                                        standLowerSprite.paintFrame(graphics, lowerLeftX, screenY, 0, 0, 20, 0);
                                    }
                                    int lowerRightX;
                                    if ((lowerRightX = rightX - cameraX + 35) + standLowerSprite.getFrameWidth(0) >= 0 && lowerRightX <= screenWidth) {
                                        standLowerSprite.paintFrame(graphics, lowerRightX, screenY, 1, 1, 20, 0);
                                    }
                                }
                            }
                        }
                        // Each step moves the pair 35 outwards and 63 down, plus 10 and 18 after
                        // odd steps. From y 0 the rows land at 0, 63, 144, 207, 288, and the walk
                        // ends once y reaches 672.
                        leftX -= 35;
                        rightX += 35;
                        rowY += 63;
                        if ((step - 1) % 2 == 0) {
                            leftX -= 10;
                            rightX += 10;
                            rowY += 18;
                        }
                        step++;
                    }
                }
            }
        }
    }

    /** Builds darkening RGB shades of two colours into a palette, starting at byte 3. */
    private static byte[] expandPalette(int[] paletteColor, int numColors, int colorShift, boolean invertAlpha) {
        int srcIdx = 0;
        // Entry 0 stays zero and 2 colours x 4 shades fill bytes 3..26, so numColors must be at
        // least 9.
        int offset = 3;
        byte[] rgbBytes = new byte[numColors * 3];

        // Iterate over 2 source colours, 4 shades each
        for (int group = 0; group < 2; group++) {
            for (int gradStep = 0; gradStep < 4; gradStep++) {
                for (int ch = 0; ch < 3; ch++) {
                    // Shift 16, 8, 0 picks red, green, blue in turn.
                    int channel = paletteColor[srcIdx] >> (2 - ch << 3) & 0xFF;
                    // The shade subtracts 0, 35, 65 and 90 from each channel for steps 0 to 3,
                    // clamped at 0.
                    int shadedValue = channel - (45 - gradStep * 3) * gradStep * 1000 / 1200;
                    if (shadedValue < 0) shadedValue = 0;
                    rgbBytes[offset + ch] = (byte) shadedValue;
                }
                offset += 3;
            }
            srcIdx++;
        }
        return rgbBytes;
    }

    /** Loads a sprite with palettes built from the field colours. */
    private static Sprite loadSpriteSet(int mode, String spritePath, int index) {
        int[] colors = new int[2];
        byte[] paletteB = null;
        // Index 2 builds two palettes, from colours 0/1 and then 2/3. Index 0 uses only colours
        // 0/1, and any other index uses only colours 2/3.
        if (index != 0 && index != 2) {
            colors[0] = teamColorPairs[2];
            colors[1] = teamColorPairs[3];
        } else {
            colors[0] = teamColorPairs[0];
            colors[1] = teamColorPairs[1];
        }
        byte[] paletteA = expandPalette(colors, 9, 4, true);
        if (index == 2) {
            colors[0] = teamColorPairs[2];
            colors[1] = teamColorPairs[3];
            paletteB = expandPalette(colors, 9, 4, true);
        }

        // Each palette holds 9 colours of 3 bytes.
        int dataLen = index == 2 ? 27 + 27 : 27;
        byte[] paletteData = new byte[dataLen];
        System.arraycopy(paletteA, 0, paletteData, 0, 27);
        if (index == 2) {
            System.arraycopy(paletteB, 0, paletteData, 27, 27);
        }
        return index == 2
                ? Sprite.load(spritePath, paletteData, 0, 9, 2, false)
                : Sprite.load(spritePath, paletteData, 0, 9, 1, false);
    }

    /** Draws goal-net box `slot` and the four net-wobble pieces at both ends of the pitch. */
    private static void drawGoalNet(Graphics graphics, int slot, boolean fromReplay) {
        netBoxSprite.paintFrame(graphics, netBoxPositions[slot << 1] - cameraX, netBoxPositions[(slot << 1) + 1] - cameraY, slot, 0, 20, 0);
        int frameIndex = 0;
        int pieceX = 0;
        for (int i = 0; i < 4; i++) {
            int baseFrame;
            if (fromReplay) {
                // Pieces 1 and 3 read the second set of wobble frames, 7 entries on; pieces 0 and 2 read
                // the first.
                if (i != 0 && i != 2) {
                    // The replay variant shows the next record entry, so playbackPos + 1
                    // must be in range.
                    baseFrame = netWobbleFrames[7 + playbackBuffer[playbackPos + 1]];
                } else {
                    baseFrame = netWobbleFrames[playbackBuffer[playbackPos + 1]];
                }
            } else if (i != 0 && i != 2) {
                baseFrame = netWobbleFrames[7 + netWobbleStep];
            } else {
                baseFrame = netWobbleFrames[netWobbleStep];
            }
            switch (i) {
                case 0: {
                    // Two pieces hang at x 331 and two at x 2012, and each piece uses its own
                    // group of 4 frames.
                    pieceX = 331 - cameraX;
                    frameIndex = baseFrame;
                    break;
                }
                case 1: {
                    pieceX = 331 - cameraX;
                    frameIndex = baseFrame + 4;
                    break;
                }
                case 2: {
                    pieceX = 2012 - cameraX;
                    frameIndex = baseFrame + 8;
                    break;
                }
                case 3: {
                    pieceX = 2012 - cameraX;
                    frameIndex = baseFrame + 12;
                    break;
                }
                default:
                    break;
            }
            netWobbleSprite.paintFrame(graphics, pieceX, 180 - cameraY, frameIndex, 0, 20, 0);
        }
    }

    /** Advances the camera ramp (rampTime up to rampLength); a new lead case restarts it, case 6 jumps to the full ramp. */
    private static void updateCameraRamp(int leadCase) {
        // Case 6 sets the full ramp at once and is recorded, so a following call with case 6
        // also stays there.
        if (leadCase == 6) {
            rampTime = rampLength;
            lastLeadCase = leadCase;
            return;
        }
        // The step comes before the case check, so the first call with a new lead case leaves
        // rampTime at 0 and not 1.
        if (rampTime < rampLength) {
            rampTime++;
        }
        if (leadCase != lastLeadCase) {
            rampTime = 0;
            lastLeadCase = leadCase;
        }
    }

    /** Tells whether the camera has reached its focus point, or the wait timer has run out. */
    private static boolean isNearTarget() {
        if (!linearMotion) {
            // This overwrites screenPos with the projected focus point.
            worldToScreen(targetWorldX, targetWorldY, 0);
            int targetY;
            if (!lockVertical) {
                targetY = screenPos[1] - (screenHeight >> 1);
            } else {
                targetY = targetWorldX - (screenHeight >> 1);
            }
            int targetX;
            if (!lockHorizontal) {
                targetX = screenPos[0] - (screenWidth >> 1);
            } else {
                targetX = targetWorldY - (screenWidth >> 1);
            }
            // The camera counts as arrived within 5 pixels on each axis, which is an 11-pixel
            // window.
            if (cameraX >= targetX - 5 && cameraX <= targetX + 5 && cameraY >= targetY - 5 && cameraY <= targetY + 5) {
                return true;
            }
            return false;
        }
        // In timer mode the camera position is ignored.
        if (moveStep >= moveSteps) {
            return true;
        }
        return false;
    }

    /**
     * Projects a depth / lateral pair in world space into 2-D screen
     * coordinates for a perspective view.
     */
    public static void worldToScreen(int pitchX, int pitchY, int elevation) {
        // Fixed-point projection where shifts of 8 and 10 undo the 8.8 and 10-bit scaling. The
        // lateral input only enters as pitchY - 16008, so pitchY near 16008 projects to the middle of the
        // field of view.
        int term = Engine.PITCH_L - pitchY;
        int term2 = pitchX * polyScale >> 8;
        int term3 = (1024 - (polyRadius - term2 << 10) / polyFocalDist) * term2 >> 10;
        int x = ((Engine.HALF_Y - term) * (polyFov / 2 - ((polyRadius - term3) * polyDepthScale >> 8) >> 4) / Engine.HALF_Y << 4) + polyFov / 2;
        // screenPos is shared and overwritten on every call, so callers must read it before
        // projecting again.
        screenPos[0] = (x >> 8) + projOffsetX;
        screenPos[1] = (term3 >> 8) + projOffsetY;
        // Both axes are scaled by 1.5 after the offsets are added.
        screenPos[0] = screenPos[0] * 150 / 100;
        screenPos[1] = screenPos[1] * 150 / 100;
        // heightFactor is negative, so a positive elevation moves the point up the screen; elevation
        // 1000 gives 1000 * -5251 >> 16 = -81.
        screenPos[1] += elevation * heightFactor >> 16;
    }

    /** Builds the rain particle tables; the per-particle arrays only when weather > 0. */
    private static void initRain() {
        layerDriftX = new int[]{2, 4, 8};
        layerFallY = new int[]{4, 8, 16};
        particleColors = new int[][]{{6710886, 8947848, 11184810, 13421772}, {7900732, 9017944, 10398588, 11910050},
                {9678409, 11058539, 12767896, 14608071}};
        // The particle arrays are built only for a positive weather; otherwise they keep their earlier
        // contents.
        if (weather > 0) {
            playbackSpeed = 1;
            particleX = new int[48];
            particleY = new int[48];
            particleLayer = new int[48];
            for (int i = 0; i < 48; i++) {
                // Particles 0..3 get layer 2, particles 4..23 get 1, and the rest get 0.
                if (i < 4) {
                    particleLayer[i] = 2;
                } else if (i < 24) {
                    particleLayer[i] = 1;
                } else {
                    particleLayer[i] = 0;
                }
                // screenHeight must already be set, since every particleY starts at twice it.
                particleY[i] = screenHeight << 1;
            }
            particleAnchorX = 0;
        }
    }

    /**
 * HUD drawing with only static state. screenPos, viewPos, markerBlink, iconOffset and
 * formationHeight are reused and carried between calls, so drawing is single-threaded by design.
 */

    /**
     * Draws the HUD in a fixed order: power bar, player markers, scoreboard and clock, player
     * panel and stamina, centre message, overlay, then the formation panel and slots. Later layers
     * paint over earlier ones. In replayMode only the overlay is drawn.
     */
    private static void drawHud(Graphics graphics) {
        if (!replayMode) {
            int barY = -1;
            int barX = -1;
            // power bar above the active player
            if (TrackManager.teams[TrackManager.getControlledTeam()].powerBar.isVisible() && TrackManager.teams[TrackManager.getControlledTeam()].powerBar.state != 4) {
                if (TrackManager.teams[TrackManager.getControlledTeam()].activePlayer != null) {
                    worldToScreen(TrackManager.teams[TrackManager.getControlledTeam()].activePlayer[0], TrackManager.teams[TrackManager.getControlledTeam()].activePlayer[1], TrackManager.teams[TrackManager.getControlledTeam()].activePlayer[2]);
                    // worldToScreen leaves the projected point in screenPos. Subtracting the camera
                    // gives view coordinates, and the extra 30 is half of the 60-pixel bar, so the
                    // bar is centred on the point.
                    screenPos[0] -= cameraX + 30;
                    screenPos[1] -= cameraY;
                    barX = screenPos[0];
                    barY = screenPos[1];
                } else if (TrackManager.matchState == 14 || TrackManager.matchState == 28 || TrackManager.matchState == 18) {
                    // With no active player, in matchState 14, 28 and 18 the bar follows the ball
                    // holder, with the third coordinate passed as 0.
                    worldToScreen(TrackManager.activePlayer[0], TrackManager.activePlayer[1], 0);
                    screenPos[0] -= cameraX + 30;
                    screenPos[1] -= cameraY;
                    barX = screenPos[0];
                    barY = screenPos[1];
                }
                // Inner span between the 4-pixel end caps. With the bar 60 wide, this runs from
                // barX + 4 to barX + 56, which is 52 pixels.
                int barStart = barX + 4;
                int barEnd = barX + 60 - 4;
                // Screen modes 1 and 2 clip to the whole 240x432 surface; other modes stop at
                // clipHeight.
                if (screenMode != 1 && screenMode != 2) {
                    graphics.setClip(0, 0, 240, clipHeight);
                } else {
                    graphics.setClip(0, 0, 240, 432);
                }
                powerBarSprite.paintFrame(graphics, barX, barY - 67, 0, 0, 0, 0);
                powerBarSprite.paintFrame(graphics, barX + 60 - 4, barY - 67, 3, 0, 0, 0);
                // The last middle tile starts no later than barEnd - 4, so it ends where the right
                // cap begins.
                for (int x = barStart; x <= barEnd - 4; x += 4) {
                    powerBarSprite.paintFrame(graphics, x, barY - 67, 1, 0, 0, 0);
                }
                // zones are stored as (start, end, type) triples in thousandths of the bar
                for (int zone = 0; zone < TrackManager.teams[TrackManager.getControlledTeam()].powerBar.zoneCount; zone++) {
                    // Zone limits are scaled by 520/1000 with integer division, so a stored 50
                    // becomes 26 pixels and 100 fills the 52-pixel inner span.
                    int zoneStart = barStart + TrackManager.teams[TrackManager.getControlledTeam()].powerBar.zones[zone * 3] * 520 / 1000;
                    int zoneEnd = barStart + 1 + TrackManager.teams[TrackManager.getControlledTeam()].powerBar.zones[zone * 3 + 1] * 520 / 1000;
                    // Clamp to the 52-pixel inner span (barEnd - barStart) so a zone never runs
                    // over the right end cap.
                    if (zoneEnd - barStart > 52) {
                        zoneEnd = barStart + 52;
                    }
                    int zoneFrame;
                    // Zone type 2 uses frame 5; every other type uses frame 2.
                    if (TrackManager.teams[TrackManager.getControlledTeam()].powerBar.zones[zone * 3 + 2] == 2) {
                        zoneFrame = 5;
                    } else {
                        zoneFrame = 2;
                    }
                    for (int x = zoneStart; x <= zoneEnd; x += 4) {
                        int width;
                        // The last tile narrows to what remains up to zoneEnd, and the clip trims
                        // the frame to that width. It is 0 wide when x lands exactly on zoneEnd.
                        if (x + 4 > zoneEnd) {
                            width = zoneEnd - x;
                        } else {
                            width = powerBarSprite.getFrameWidth(zoneFrame);
                        }
                        Sprite.setClipRect(graphics, x + 1, barY - 67, width, powerBarSprite.getFrameHeight(0));
                        powerBarSprite.paintFrame(graphics, x + 1, barY - 67, zoneFrame, 0, 0, 0);
                    }
                }
                // The zone loop leaves a narrow clip from setClipRect. The full clip must be
                // restored here, or the level marker would be cut to the last zone tile.
                if (screenMode != 1 && screenMode != 2) {
                    graphics.setClip(0, 0, 240, clipHeight);
                } else {
                    graphics.setClip(0, 0, 240, 432);
                }
                // Uses the same 520/1000 scaling as the zones, offset past the 4-pixel left cap. A
                // level of 100 puts the marker 52 pixels in from that cap.
                int levelOffset = TrackManager.teams[TrackManager.getControlledTeam()].powerBar.level * 520 / 1000;
                powerBarSprite.paintFrame(graphics, barX + levelOffset + 4, barY - 67, 4, 0, 0, 0);
            }
            // Markers are hidden in TrackManager.gameMode 1 during matchState 1, 2, 3, 4 and 11.
            if (TrackManager.gameMode != 1 || TrackManager.matchState != 11 && TrackManager.matchState != 1 && TrackManager.matchState != 2 && TrackManager.matchState != 4 && TrackManager.matchState != 3) {
                if (screenMode != 1 && screenMode != 2) {
                    graphics.setClip(0, 0, 240, clipHeight);
                } else {
                    graphics.setClip(0, 0, 240, 432);
                }
                int markerCount;
                // The fourth slot, index 3, is only used in input mode 1, variant 2.
                if (Level.gameMode == 1 && Level.subMode == 2) {
                    markerCount = 4;
                } else {
                    markerCount = 3;
                }
                for (int slot = 0; slot < markerCount; slot++) {
                    // -999 in both coordinates marks an unused marker slot
                    if ((markerPositions[slot << 1] != -999 || markerPositions[(slot << 1) + 1] != -999) && GameCanvas.screen != 7) {
                        // marker starts as the slot index but can switch to 3 below. After that,
                        // marker 3's size, clamping and target apply, while viewPos still holds
                        // this slot's stored position.
                        int marker = slot;
                        viewPos[0] = markerPositions[marker << 1];
                        viewPos[1] = markerPositions[(marker << 1) + 1];
                        int markerPalette = 0;
                        // In this switch, break keeps the slot and continue skips it entirely, so
                        // no marker is drawn for it this frame.
                        switch (marker) {
                            case 0:
                                if (!TrackManager.teams[TrackManager.getControlledTeam()].powerBar.isVisible() && (TrackManager.gameMode != 17 || TrackManager.matchState != 40)) {
                                    if (TrackManager.teams[TrackManager.getControlledTeam()].activePlayer != null) {
                                        // A match with Level.selectedIndex redraws this slot as
                                        // marker 3.
                                        if (Level.gameMode == 1 && Level.subMode == 2 && TrackManager.teams[TrackManager.getControlledTeam()].activePlayer[9] == Level.selectedIndex) {
                                            marker = 3;
                                            break;
                                        }
                                        if (TrackManager.controlTeam == TrackManager.teams[TrackManager.getControlledTeam()].activePlayer[12]) {
                                            markerPalette = 6;
                                        }
                                    }
                                    break;
                                }
                                // Slot 0 is skipped while the power bar shows, or in TrackManager.gameMode 17
                                // with matchState 40.
                                continue;
                            case 1:
                                if (Engine.teamControl(TrackManager.controlTeam) != 0 && TrackManager.controlTeam == TrackManager.getControlledTeam()
                                        && (Engine.findPassTarget(TrackManager.teams[TrackManager.controlTeam].activePlayer) != null || Engine.findPassTarget(TrackManager.activePlayer) != null)) {
                                    if (Level.gameMode == 1 && Level.subMode == 2 && TrackManager.teams[TrackManager.getControlledTeam()].activePlayer != null && TrackManager.teams[TrackManager.getControlledTeam()].activePlayer[32] == Level.selectedIndex) {
                                        marker = 3;
                                    }
                                    markerPalette = 3;
                                    break;
                                }
                                continue;
                            case 2:
                                if (Level.gameMode == 1 && Level.subMode == 2 && TrackManager.teams[TrackManager.getControlledTeam()].activePlayer != null && TrackManager.teams[TrackManager.getControlledTeam()].activePlayer[33] == Level.selectedIndex) {
                                    marker = 3;
                                }
                                markerPalette = 2;
                                break;
                            case 3:
                                if (!TrackManager.teams[TrackManager.getControlledTeam()].powerBar.isVisible()) {
                                    markerPalette = highlightKind;
                                    break;
                                }
                                continue;
                            default:
                                break;
                        }
                        int blink = 0;
                        if (TrackManager.matchType != 3 && (TrackManager.matchType != 1 || TrackManager.periodIndex != 4) && (TrackManager.gameMode != 1
                                || TrackManager.matchState != 10 && TrackManager.matchState != 12 && TrackManager.matchState != 13 && TrackManager.matchState != 14 && TrackManager.matchState != 15 && TrackManager.matchState != 8)) {
                            if (Engine.teamControl(TrackManager.controlTeam) == 2 && TrackManager.controlTeam == TrackManager.getControlledTeam()) {
                                // When bit value 4 of Engine.ball[6] is set, this slot is skipped
                                // for the frame.
                                if ((Engine.ball[6] & 4) != 0) {
                                    continue;
                                }
                                if (TrackManager.isForward(Engine.attackDirection(TrackManager.controlTeam)) && (marker == 1 || marker == 2)) {
                                    blink = 1;
                                }
                                if (TrackManager.gameMode != 17) {
                                    if (TrackManager.teams[TrackManager.controlTeam].passTarget != null && TrackManager.teams[TrackManager.controlTeam].passTarget == Engine.findPassTarget(TrackManager.teams[TrackManager.controlTeam].activePlayer) && marker == 1) {
                                        blink = 1;
                                    }
                                    if (TrackManager.teams[TrackManager.controlTeam].throughTarget != null && TrackManager.teams[TrackManager.controlTeam].throughTarget == Engine.findThroughTarget(TrackManager.teams[TrackManager.controlTeam].activePlayer) && marker == 2) {
                                        blink = 1;
                                    }
                                }
                            }
                            // Toggles only on odd frameCount values. markerBlink is kept per
                            // marker across frames, so it alternates palettes 1 and 4 on odd frames,
                            // and even frames keep the palette chosen above.
                            if (blink != 0 && (frameCount & 1) != 0) {
                                if (markerBlink[marker]) {
                                    markerPalette = 1;
                                    markerBlink[marker] = false;
                                } else {
                                    markerPalette = 4;
                                    markerBlink[marker] = true;
                                }
                            }
                            if ((marker == 1 || marker == 2 || marker == 3) && TrackManager.controlTeam == TrackManager.getControlledTeam()) {
                                int[] target;
                                if (marker == 3) {
                                    target = Engine.players[TrackManager.getControlledTeam()][Level.selectedIndex];
                                } else if (marker == 1) {
                                    // The ball holder's pass target is used only when the active
                                    // player has none, TrackManager.gameMode is not 2 and a ball holder
                                    // exists. In that case the marker is moved onto that target.
                                    if ((target = Engine.findPassTarget(TrackManager.teams[TrackManager.getControlledTeam()].activePlayer)) == null && TrackManager.gameMode != 2 && TrackManager.activePlayer != null
                                            && (target = Engine.findPassTarget(TrackManager.activePlayer)) != null) {
                                        // Palette 3 when the nearest player is a teammate, otherwise
                                        // palette 2.
                                        markerPalette = TrackManager.isTeammate(TrackManager.getNearestPlayer()) ? 3 : 2;
                                        worldToScreen(target[0], target[1], target[2]);
                                        viewPos[0] = screenPos[0] - cameraX;
                                        viewPos[1] = screenPos[1] - cameraY;
                                    }
                                } else {
                                    target = Engine.findThroughTarget(TrackManager.teams[TrackManager.controlTeam].activePlayer);
                                }
                                // With no target there is nothing to point at, so the slot is
                                // skipped.
                                if (target == null) {
                                    continue;
                                }
                                // target beyond the offside line
                                if ((Engine.attackDirection(TrackManager.getControlledTeam()) == 1 && target[1] < TrackManager.offsideLines[TrackManager.getOpposingTeam()] || Engine.attackDirection(TrackManager.getControlledTeam()) == 0 && target[1] > TrackManager.offsideLines[TrackManager.getOpposingTeam()])
                                        && !TrackManager.isOnside(target[12], target) && TrackManager.matchType != 2 && TrackManager.gameMode != 5) {
                                    // Palette 7 makes the drawing step below use offsideMarkerSprite
                                    // instead of markerSprite.
                                    markerPalette = 7;
                                }
                            }
                            // Shift the point 12 left and 54 up before clamping, so the edge
                            // checks below work on the drawn top-left corner.
                            viewPos[0] -= 12;
                            viewPos[1] -= 54;
                            // Marker 3 uses its own frame size; the other markers share frame 0's
                            // size.
                            int frameWidth = marker == 3 ? markerSprite.getFrameWidth(marker) : markerSprite.getFrameWidth(0);
                            int frameHeight = marker == 3 ? markerSprite.getFrameHeight(marker) : markerSprite.getFrameHeight(0);
                            int arrow;
                            // clamp off-screen markers to the edge and pick the matching arrow
                            if (marker != 3) {
                                if (viewPos[0] < 0) {
                                    viewPos[0] = 0;
                                    if (viewPos[1] < 0) {
                                        viewPos[1] = 0;
                                        arrow = 0;
                                    } else if (viewPos[1] > screenHeight - frameWidth) {
                                        viewPos[1] = screenHeight - frameWidth;
                                        arrow = 2;
                                    } else {
                                        arrow = 1;
                                    }
                                } else if (viewPos[0] > screenWidth - frameHeight) {
                                    viewPos[0] = screenWidth - frameHeight - frameHeight;
                                    if (viewPos[1] < 0) {
                                        viewPos[1] = 0;
                                        arrow = 0;
                                    } else if (viewPos[1] > screenHeight - frameWidth) {
                                        viewPos[1] = screenHeight - frameWidth;
                                        arrow = 2;
                                    } else {
                                        arrow = 3;
                                    }
                                } else if (viewPos[1] < 0) {
                                    arrow = 2;
                                    viewPos[1] = 0;
                                } else if (viewPos[1] > screenHeight - frameHeight) {
                                    arrow = 0;
                                    viewPos[1] = screenHeight - frameHeight - frameHeight;
                                } else {
                                    arrow = 0;
                                }
                            } else {
                                // Marker 3 always uses arrow 5 and is only kept on screen, never
                                // turned into an edge arrow.
                                arrow = 5;
                                if (viewPos[0] < 0) {
                                    viewPos[0] = -5;
                                } else if (viewPos[0] > screenWidth - 5) {
                                    viewPos[0] = screenWidth - frameWidth - 5;
                                }
                                if (viewPos[1] < 0) {
                                    viewPos[1] = 0;
                                } else if (viewPos[1] > screenHeight + frameHeight) {
                                    viewPos[1] = screenHeight - frameHeight;
                                }
                            }
                            // The player is looked up again because marker may have become 3. With
                            // no player the marker is not drawn, except in TrackManager.gameMode 9 with
                            // setPieceType 1, where the nearest player is used.
                            int[] markedPlayer = null;
                            switch (marker) {
                                case 0:
                                    markedPlayer = TrackManager.teams[TrackManager.getControlledTeam()].activePlayer;
                                    break;
                                case 1:
                                    markedPlayer = Engine.findPassTarget(TrackManager.teams[TrackManager.getControlledTeam()].activePlayer);
                                    break;
                                case 2:
                                    markedPlayer = Engine.findThroughTarget(TrackManager.teams[TrackManager.getControlledTeam()].activePlayer);
                                    break;
                                case 3:
                                    markedPlayer = Engine.players[TrackManager.getControlledTeam()][Level.selectedIndex];
                                    break;
                                default:
                                    break;
                            }
                            if (markedPlayer != null || TrackManager.gameMode == 9 && (TrackManager.setPieceType == 1 && (markedPlayer = TrackManager.getNearestPlayer()) != null)) {
                                // With input mode 1 variant 1, a set 0x80000 bit in
                                // markedPlayer[6] replaces the arrow with frame 4.
                                if ((markedPlayer[6] & 0x80000) != 0 && Level.gameMode == 1 && Level.subMode == 1) {
                                    arrow = 4;
                                }
                                if (markerPalette == 7) {
                                    offsideMarkerSprite.paintFrame(graphics, viewPos[0], viewPos[1], 0, 0, 0, 0);
                                } else {
                                    if (arrow == 5) {
                                        // Arrow 5 is drawn above its point, raised by its own
                                        // frame height.
                                        viewPos[1] -= markerSprite.getFrameHeight(5);
                                    }
                                    markerSprite.paintFrame(graphics, viewPos[0], viewPos[1], arrow, markerPalette, 0, 0);
                                }
                            }
                        }
                    }
                }
            }
            if (GameCanvas.screen != 7 && TrackManager.gameMode != 7 && TrackManager.gameMode != 16 && TrackManager.gameMode != 15 && TrackManager.gameMode != 4) {
                // The scoreboard is hidden in matchType 2, and in TrackManager.gameMode 1 matchState 8 when the
                // controlled team equals the low bit of Engine.ball[10].
                if (TrackManager.matchType != 2 && (TrackManager.gameMode != 1 || TrackManager.matchState != 8 || TrackManager.getControlledTeam() != (Engine.ball[10] & 1))) {
                    if (TrackManager.gameMode != 1 || TrackManager.matchState != 11 && TrackManager.matchState != 1 && TrackManager.matchState != 2) {
                        graphics.setClip(0, 0, 240, 432);
                        scoreboardSprite.paintFrame(graphics, 11, scoreboardY, 0, 0, 0, 0);
                        Level.drawText(graphics, 26, hudNameY, 1, Level.teamNames[0], 0, Level.teamNames[0].length(), 1, 0, 20);
                        Level.drawText(graphics, 141, hudNameY, 1, Level.teamNames[1], 0, Level.teamNames[1].length(), 1, 0, 20);
                        // Goals are read from teamStats[team][6] into a two-character field,
                        // right-aligned: 7 becomes " 7" and 12 becomes "12". Only 0 to 99 render
                        // as digits.
                        short homeGoals = Engine.teamStats[0][6];
                        if (homeGoals >= 10) {
                            // 48 is '0', so adding a digit value gives its character.
                            scoreText.setCharAt(0, (char) (homeGoals / 10 + 48));
                            scoreText.setCharAt(1, (char) (homeGoals % 10 + 48));
                        } else {
                            scoreText.setCharAt(0, ' ');
                            scoreText.setCharAt(1, (char) (homeGoals + 48));
                        }
                        Level.drawText(graphics, 51, hudNameY, 1, scoreText, 0, 2, 1, 0, 20);
                        short awayGoals = Engine.teamStats[1][6];
                        if (awayGoals >= 10) {
                            scoreText.setCharAt(0, (char) (awayGoals / 10 + 48));
                            scoreText.setCharAt(1, (char) (awayGoals % 10 + 48));
                        } else {
                            scoreText.setCharAt(0, ' ');
                            scoreText.setCharAt(1, (char) (awayGoals + 48));
                        }
                        Level.drawText(graphics, 166, hudNameY, 1, scoreText, 0, 2, 1, 0, 20);
                    }
                    if ((TrackManager.gameMode != 1 || TrackManager.matchState != 11 && TrackManager.matchState != 1 && TrackManager.matchState != 2) && TrackManager.matchType != 3 && TrackManager.periodIndex != 4) {
                        // Minutes are shown as match time: the period's start minute plus the
                        // minute within the period.
                        int minutes = TrackManager.periodOffsets[TrackManager.periodIndex] + TrackManager.minute;
                        // Once minute passes the period's length, the clock switches to the
                        // added-time form.
                        if (TrackManager.minute - TrackManager.periodLengths[TrackManager.periodIndex] <= 0) {
                            // From 100 upward, the hundreds digit goes in position 0 and the tens
                            // come from minutes - 100, so 105 gives "105".
                            if (minutes >= 100) {
                                clockText.setCharAt(0, (char) (minutes / 100 + 48));
                                clockText.setCharAt(1, (char) ((minutes - 100) / 10 + 48));
                            } else {
                                clockText.setCharAt(1, (char) (minutes / 10 + 48));
                            }
                            clockText.setCharAt(2, (char) (minutes % 10 + 48));
                            clockText.setCharAt(3, ':');
                            clockText.setCharAt(4, (char) (TrackManager.second / 10 + 48));
                            clockText.setCharAt(5, (char) (TrackManager.second % 10 + 48));
                        } else {
                            // added time is shown as "+N"
                            clockText.setCharAt(0, ' ');
                            clockText.setCharAt(1, ' ');
                            clockText.setCharAt(2, '+');
                            // addedTime is written as one character, so only 0 to 9 show as a
                            // digit.
                            clockText.setCharAt(3, (char) (TrackManager.addedTime + 48));
                            clockText.setCharAt(4, ' ');
                            clockText.setCharAt(5, ' ');
                        }
                        Level.drawText(graphics, 83, hudNameY, 1, clockText, 0, 6, 1, 0, 20);
                    }
                }
                if (bannerState == 5 && TrackManager.gameMode != 4 && TrackManager.gameMode != 15
                        && (TrackManager.gameMode != 1 || TrackManager.matchState != 11 && TrackManager.matchState != 1 && TrackManager.matchState != 2 && TrackManager.matchState != 3 && TrackManager.matchState != 4)) {
                    graphics.setClip(0, 0, 240, 432);
                    playerNameSprite.paintFrame(graphics, 11, playerPanelY, 0, 0, 0, 0);
                    int[] player = null;
                    int team = TrackManager.getControlledTeam();
                    if (TrackManager.matchType != 3 && TrackManager.gameMode != 8) {
                        if (TrackManager.teams[team].activePlayer != null) {
                            player = TrackManager.teams[team].activePlayer;
                        } else if (TrackManager.activePlayer != null && TrackManager.controlTeam == TrackManager.getControlledTeam()) {
                            player = TrackManager.activePlayer;
                        }
                    } else {
                        player = TrackManager.activePlayer;
                    }
                    // In these states, when the controlled team is active, the panel shows the
                    // ball holder's pass target instead.
                    if ((TrackManager.gameMode == 5 && TrackManager.matchState == 45 || TrackManager.gameMode == 6 && TrackManager.matchState == 17 || TrackManager.gameMode == 9 && TrackManager.matchState == 26) && TrackManager.controlTeam == TrackManager.getControlledTeam()) {
                        player = Engine.findPassTarget(TrackManager.activePlayer);
                    }
                    boolean noPlayer = false;
                    // Without a player the panel stays blank. The exception is when control type
                    // is 2 and the game is in TrackManager.gameMode 10, 11, 14 or 17, or gameMode 1 with
                    // matchState 6; then player 0 of the controlled team is shown.
                    if (player == null) {
                        if (TrackManager.gameMode != 10 && TrackManager.gameMode != 11 && TrackManager.gameMode != 14 && TrackManager.gameMode != 17 && (TrackManager.gameMode != 1 || TrackManager.matchState != 6)
                                || Engine.teamControl(TrackManager.controlTeam) != 2) {
                            noPlayer = true;
                        } else {
                            player = Engine.players[TrackManager.getControlledTeam()][0];
                        }
                    }
                    // These states override the choice above and clear noPlayer, as does the
                    // set-piece check below, which runs later and wins.
                    if (TrackManager.gameMode == 12 || TrackManager.gameMode == 1 && TrackManager.matchState == 5) {
                        player = TrackManager.offendingPlayer;
                        noPlayer = false;
                    }
                    // A selected player from the controlled team takes precedence; otherwise the
                    // kick taker is shown.
                    if (Engine.isSetPieceActive() || TrackManager.gameMode == 1 && (TrackManager.matchState == 20 || TrackManager.matchState == 8 || TrackManager.matchState == 9)) {
                        if (TrackManager.selectedPlayer != null && TrackManager.getControlledTeam() == TrackManager.selectedPlayer[12]) {
                            player = TrackManager.selectedPlayer;
                        } else {
                            player = Engine.getKickTaker();
                        }
                        noPlayer = false;
                    }
                    if (TrackManager.gameMode != 4 && TrackManager.gameMode != 15
                            && (player != null || Engine.teamControl(TrackManager.controlTeam) == 2 && TrackManager.matchState == 17 || TrackManager.matchType == 3 || TrackManager.gameMode == 8)
                            && (TrackManager.gameMode != 1 || TrackManager.matchState != 11 && TrackManager.matchState != 1 && TrackManager.matchState != 2) && !noPlayer) {
                        TextBuffer name = Level.getPlayerName(player);
                        Level.drawText(graphics, 54, playerNameY, 1, name, 0, name.length(), 1, 0, 20);
                        TextBuffer number = Level.getNumberText(SystemInit.squadNumbers[Engine.teamStats[0][4]][player[9]]);
                        Level.drawText(graphics, 26, playerNameY, 1, number, 0, number.length(), 1, 0, 1);
                        graphics.setClip(0, 0, 240, 432);
                        // Icons stack leftward from the panel's right edge. iconOffset grows by
                        // each drawn icon's width plus 2, so a second icon does not overlap the
                        // first.
                        iconOffset = 3;
                        int panelWidth = playerNameSprite.getFrameWidth(0);
                        if (player[52] == 1) {
                            statusIconSprite.paintFrame(graphics, panelWidth + 11 - iconOffset, playerNameY + 3, 1, 0, 24, 0);
                            iconOffset += statusIconSprite.getFrameWidth(1) + 2;
                        }
                        // Shown for 6 of every 12 frames, making the icon blink.
                        if (TrackManager.gameMode == 1 && TrackManager.matchState == 5 && frameCount % 12 < 6) {
                            statusIconSprite.paintFrame(graphics, panelWidth + 11 - iconOffset, playerNameY + 3, 1, 0, 24, 0);
                            iconOffset += statusIconSprite.getFrameWidth(1) + 2;
                        }
                        if (TrackManager.matchState != 3 && TrackManager.matchState != 4 && (player[6] & 0x80000) != 0 && (Level.gameMode != 1 || Level.subMode != 2)) {
                            statusIconSprite.paintFrame(graphics, panelWidth + 11 - iconOffset, playerNameY + 3, 6, 0, 24, 0);
                        }
                    }
                    int barWidth;
                    if (noPlayer) {
                        barWidth = 0;
                    } else {
                        // Stamina width scales player[79] so that 25600 gives 90 pixels, plus 1.
                        // For example, 12800 gives 45 + 1 = 46 pixels.
                        barWidth = player[79] * 90 / 25600 + 1;
                    }
                    // The clip crops the full bar frame to barWidth by 3 pixels. A noPlayer width
                    // of 0 draws nothing.
                    Sprite.setClipRect(graphics, 12, staminaBarY, barWidth, 3);
                    staminaBarSprite.paintFrame(graphics, 12, staminaBarY, 0, 0, 20, 0);
                }
            }
            if (GameCanvas.screen != 7 && (TrackManager.matchType == 2 && Level.menuState == 6 || TrackManager.matchType == 2 && Level.menuState != 6 && TrackManager.gameMode == 3 && TrackManager.eventDetail == 31 || TrackManager.matchType != 2)) {
                int messageId = -1;
                int messageOffsetY = 0;
                if (TrackManager.gameMode == 3) {
                    switch (TrackManager.eventType) {
                        case 1:
                            if (TrackManager.matchType == 2 && TrackManager.eventDetail == 31) {
                                messageId = 21;
                            }
                            break;
                        case 5:
                            messageId = 0;
                            break;
                        case 6:
                            messageId = 1;
                            break;
                        case 9:
                            if (TrackManager.restartType == 6) {
                                messageId = 19;
                                break;
                            }
                            messageId = 3;
                            break;
                        case 17:
                            messageId = 2;
                            break;
                        default:
                            break;
                    }
                } else if (TrackManager.gameMode == 1) {
                    if (TrackManager.matchState == 4) {
                        // Period-start messages are raised by a quarter of the screen height and
                        // only appear while minute is 0.
                        messageOffsetY = -screenHeight / 4;
                        switch (TrackManager.periodIndex) {
                            case 0:
                                if (TrackManager.minute < 1) {
                                    messageId = 4;
                                }
                                break;
                            case 1:
                                if (TrackManager.minute < 1) {
                                    messageId = 5;
                                }
                                break;
                            case 2:
                            case 3:
                                if (TrackManager.minute < 1) {
                                    messageId = 6;
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (TrackManager.matchState == 8) {
                        messageId = 16;
                    } else if (TrackManager.matchState == 9) {
                        messageId = 15;
                    }
                } else if (TrackManager.gameMode == 4) {
                    switch (TrackManager.periodIndex) {
                        case 0:
                            messageId = 8;
                            break;
                        case 1:
                        case 3:
                            messageId = 20;
                            break;
                        case 2:
                            messageId = 18;
                            break;
                        default:
                            break;
                    }
                } else if (TrackManager.gameMode == 15) {
                    // After a shoot-out its goals ([15]) decide, not the match goals
                    int goals = TrackManager.periodIndex == 4 ? 15 : 6;
                    short ownGoals = Engine.teamStats[TrackManager.getControlledTeam()][goals];
                    short opponentGoals = Engine.teamStats[TrackManager.getOpposingTeam()][goals];
                    if (ownGoals > opponentGoals) {
                        messageId = 9;
                    } else if (ownGoals == opponentGoals) {
                        messageId = 10;
                    } else {
                        messageId = 11;
                    }
                } else if (TrackManager.matchState == 12 && TrackManager.periodIndex != 4) {
                    messageId = 17;
                }
                if (messageId >= 0) {
                    graphics.setClip(0, 0, 240, 432);
                    int length = Level.loadMessage(Level.messageText, 465, messageId);
                    Level.drawText(graphics, screenWidth >> 1, (screenHeight >> 1) + messageOffsetY, 2, Level.messageText, 0, length, 0, 0, 1);
                }
            }
            Level.drawOverlay(graphics);
            if (GameCanvas.screen != 7 && TrackManager.gameMode != 7 && TrackManager.gameMode != 16 && TrackManager.matchType != 2) {
                if (TrackManager.gameMode == 1 && TrackManager.matchState == 2 && TrackManager.formationTeam < 2 && TrackManager.highlightedLine != 7 && TrackManager.highlightedLine != -1 && TrackManager.periodIndex == 0) {
                    int panelX;
                    int panelY;
                    if (screenMode != 1 && screenMode != 2) {
                        panelX = 18;
                        // The panel goes below the menu frame for the current selection. The added
                        // 22 leaves room for the title bar drawn at panelY - 22.
                        panelY = buttonTop + 10 + 5 + buttonSprite.getFrameHeight(Controls.topLeftButton() * 3) + 22;
                        // formationHeight is only ever lowered here and keeps the value across
                        // frames. screenHeight - (screenHeight - bannerY) reduces to bannerY,
                        // so the limit is bannerY - panelY - 5, keeping the panel 5 pixels above
                        // bannerY.
                        formationHeight = MathUtil.min(formationHeight, screenHeight - (screenHeight - bannerY) - panelY - 5);
                    } else {
                        panelX = 114;
                        panelY = 47;
                    }
                    Level.drawPanel(graphics, panelX, panelY, 204, formationHeight);
                    graphics.setClip(0, 0, 240, 432);
                    Level.drawTitleBar(graphics, Level.frameStyles[6], 1, panelX, panelY - 22, 204);
                    // The frame wraps the panel and title bar with a 2-pixel margin: width 204 + 4
                    // = 208, height formationHeight + 22 + 4.
                    Level.drawFrame(graphics, Level.frameStyles[0], panelX - 2, panelY - 22 - 2, 208, formationHeight + 22 + 4, 3, 3);
                    graphics.setClip(0, 0, 240, 432);
                    Level.drawText(graphics, screenWidth >> 1, panelY - 22 + 3, 1, Level.formationNames[TrackManager.formationTeam], 0, Level.formationNames[TrackManager.formationTeam].length(), 0, 0, 3);
                    for (int index = 0; index < 11; index++) {
                        int x = panelX + formationOffsets[TrackManager.formationTeam][index][0];
                        int y = panelY + 22 + formationOffsets[TrackManager.formationTeam][index][1];
                        graphics.setClip(0, 0, 240, 432);
                        if (Engine.players[TrackManager.formationTeam][index][50] != TrackManager.highlightedLine && (TrackManager.highlightedLine != 3 || Engine.players[TrackManager.formationTeam][index][50] < TrackManager.highlightedLine)) {
                            formationSprites[TrackManager.formationTeam].paintFrame(graphics, x, y, 0, 0, 3, 0);
                        } else {
                            formationSprites[TrackManager.formationTeam].paintFrame(graphics, x, y, 1, 0, 3, 0);
                        }
                        TextBuffer label = new TextBuffer(new StringBuffer().append("").append(Level.getPositionLabel(index, TrackManager.formationTeam == TrackManager.getControlledTeam())).toString());
                        Level.drawText(graphics, x, y - formationSprites[0].getFrameHeight(0) / 2 + 2, 1, label, 0, label.length(), 1, 255, 3);
                    }
                }
                drawShootoutKicks(graphics);
            }
        } else {
            Level.drawOverlay(graphics);
        }
    }


    private static void drawShootoutKicks(Graphics g) {
        int i, j;
        if (TrackManager.matchType == 3 || TrackManager.periodIndex == 4) {
            if (screenMode == 1 || screenMode == 2) {
                g.setClip(0, 0, 240, 432);
            } else {
                g.setClip(0, 0, 240, clipHeight);
            }
            for (j = 0; j < 2; j++) {
                int rowStartX = j == 0 ? 14 : 126;
                for (i = 0; i < 5; i++) {
                    // Kicks alternate between sides, side 0 first. Side j has (shotCount % 10 + 1
                    // - j) / 2 taken, so shotCount 3 gives 2 and 1. At 10 the modulo gives 0,
                    // hence the override for the final state.
                    boolean kickTaken = i < (TrackManager.shotCount % 10 + 1 - j) >> 1;
                    if (TrackManager.gameMode == 15 && TrackManager.shotCount == 10) {
                        kickTaken = true;
                    }

                    if (kickTaken) {
                        // Frame 2 marks a true result, 1 a false one, and 0 an untaken kick.
                        if (TrackManager.shotResults[j][i]) {
                            penaltiesSprite.paintFrame(g, rowStartX + penaltiesSprite.getFrameWidth(0) * i, 26, 2, 0, 20, 0);
                        } else {
                            penaltiesSprite.paintFrame(g, rowStartX + penaltiesSprite.getFrameWidth(0) * i, 26, 1, 0, 20, 0);
                        }
                    } else {
                        penaltiesSprite.paintFrame(g, rowStartX + penaltiesSprite.getFrameWidth(0) * i, 26, 0, 0, 20, 0);
                    }
                }
            }
            if (TrackManager.matchType != 3) {
                clockText.setLength(0);
                clockText.append(Engine.teamStats[0][15]);
                clockText.append(" : ");
                clockText.append(Engine.teamStats[1][15]);

                Level.drawText(g, 87, hudNameY, 1, clockText, 0, clockText.length(), 1, 0, 20);
            }
        }
    }


    private static void initFormationPanel() {
        formationHeight = 190;
        if (screenMode == 1 || screenMode == 2) {
            // 190 becomes 163.
            formationHeight = formationHeight * 86 / 100;
        }

        formationSprites = new Sprite[2];
        int[] baseColors = new int[9];
        int i;
        byte[] palette;
        for (i = 0; i < 2; i++) {
            // Each team has two colours in teamColors, at i * 2 and i * 2 + 1. The other palette
            // inputs stay 0.
            baseColors[0] = Level.teamColors[i << 1];
            baseColors[1] = Level.teamColors[i << 1];
            baseColors[2] = Level.teamColors[(i << 1) + 1];
            palette = buildColorTable(baseColors);
            formationSprites[i] = Sprite.load("/formation.spr", palette, 0, 10, 1, false);
        }

        int panelTop;
        if (screenMode == 1 || screenMode == 2) {
            panelTop = 47;
        } else {
            panelTop = buttonTop +10 +5 + buttonSprite.getFrameHeight(Controls.topLeftButton()*3 ) +10 +12;
        }
        // The expression reduces to messageBottomY() - 48 - panelTop - 5. messageBottomY() - 48 is the same top
        // that showMessage uses for bannerY.
        formationHeight = MathUtil.min(formationHeight, screenHeight - (screenHeight - (messageBottomY() - 48) ) - panelTop -5);
        formationOffsets = new int[2][11][3];
        loadSlotCoords(0);
        loadSlotCoords(1);

        Sprite.load("/formation_lines.spr");
    }


    private static void loadSlotCoords(int t) {
        int i;
        // coordenadas de jugadores dentro de su overlay
        int[][] coords = SystemInit.computeFormation(Engine.teamStats[t][4], 1, 204, formationHeight - 4 -12 -10, 0, 0);
        for (i = 0; i < 11; i++) {
            formationOffsets[t][i][2] = Engine.players[t][i][10];
            formationOffsets[t][i][0] = coords[i][0]; // x
            formationOffsets[t][i][1] = coords[i][1]; // y
        }
    }


    /**
     * -1 in snapshotKinds marks an empty snapshot slot. A snapshotCountdown of -1 keeps the countdown in
     * saveSnapshot from firing.
     */
    private static void resetReplay() {
        int i;
        for (i = 0; i < 6; i++) {
            snapshotKinds[i] = -1;
            snapshotLengths[i] = 0;
        }
        snapshotIndex = -1;
        snapshotCount = 0;
        snapshotCountdown = -1;
        replayMinute = 0;
        replaySecond = 0;
        clearReplayBuffer();
        paused = true;
    }


    /**
     * Leaves no 32767 marker in the buffer, and cutReplaySegment needs at least one.
     */
    public static void clearReplayBuffer() {
        if (recordBuffer != null) {
            recordPos = 0;
            for (int i = 0; i < bufferLength; i++) {
                recordBuffer[i] = 0;
            }
        }
    }


    /**
     * Without flushNow this is one countdown step. It goes on only on the call that takes
     * snapshotCountdown from 1 to 0, so a snapshotCountdown of zero or below never triggers it.
     */
    private static void saveSnapshot(boolean flushNow) {
        int i, j, k;
        int blocksBefore;
        if (!flushNow) {
            if (--snapshotCountdown != 0) {
                return;
            }
        }
        snapshotCountdown = 0;
        // cada elemento del evento ocupa 4 shorts; 32767 separa los bloques
        cutReplaySegment();
        int firstBlock = 0;
        // Index 0 holds the opening marker, so the search starts at the next record.
        do {
            firstBlock += 4;
        } while (playbackBuffer[firstBlock] != 32767);
        int lastBlock = lastFramePos;
        i = 0;
        int blocksAfter = 0;
        switch (pendingSnapshotKind) {
            case 0:
                i = 32766;
                blocksBefore = framesBeforeB;
                blocksAfter = framesAfterB;
                break;
            case 1:
                i = 32765;
                blocksBefore = framesBeforeB;
                blocksAfter = framesAfterB;
                break;
            case 2:
                i = 32763;
                blocksBefore = framesBeforeC;
                blocksAfter = framesAfterC;
                break;
            case 3:
                i = 32764;
                blocksBefore = framesBeforeA;
                blocksAfter = framesAfterA;
                break;
            default:
                blocksBefore = 0;
        }
        j = playbackLength;
        // Finds the latest event code of the current kind, the one whose countdown ended (an older
        // one may still lie in the oldest block). The cut segment has to contain it.
        do {
            j -= 4;
        } while (playbackBuffer[j] != i);
        // retrocede 'blocksBefore' bloques desde el evento
        i = j;
        for (k = 0; k < blocksBefore; k++) {
            do {
                i -= 4;
            } while ((playbackBuffer[i] != 32767) && (i != firstBlock));
            if (i == firstBlock) {
                break;
            }
        }
        // avanza 'blocksAfter' bloques desde el evento
        for (k = 0; k < blocksAfter; k++) {
            do {
                j += 4;
            } while ((playbackBuffer[j] != 32767) && (j != lastBlock));
            if (j == lastBlock) {
                break;
            }
        }
        // Extends the end up to the next marker or the end of the segment, so the copy ends on a
        // block boundary.
        int tail = 0;
        do {
            tail += 4;
        } while (j + tail != playbackLength && playbackBuffer[j + tail] != 32767);
        // i is always below j + tail here, so this copy never wraps.
        playbackBuffer = copyRange(playbackBuffer, playbackLength, i, j + tail);
        // lastFramePos becomes the offset of the boundary reached by the forward walk, and
        // playbackLength the full copied length.
        lastFramePos = j - i;
        playbackLength = lastFramePos + tail;
        snapshotKind = pendingSnapshotKind;
        // guarda en el primer hueco libre, o en el primero de fase mayor
        boolean freeSlot = false;
        for (j = 0; j < 6; j++) {
            if (snapshotKinds[j] == -1) {
                freeSlot = true;
                break;
            }
        }
        if (freeSlot == false) {
            for (j = 0; (j < 6) && (snapshotKinds[j] <= snapshotKind); j++);
        }
        // j stays 6 when every slot holds a kind not above snapshotKind. The snapshot is then
        // dropped.
        if (j < 6) {
            snapshots[j] = copyRange(playbackBuffer, playbackLength, 0, playbackLength);
            snapshotKinds[j] = snapshotKind;
            snapshotLengths[j] = playbackLength;
            snapshotCount = MathUtil.min(++snapshotCount, 6);
        }
    }

    /**
     * Points playback at the slot after the last one shown, wrapping to 0. lastFramePos is set to
     * the start of the last block. The method returns only once it reaches a filled slot.
     */
    private static void loadSnapshot() {
        if (snapshotIndex + 1 == 6) {
            snapshotIndex = -1;
        }
        // tras el primer candidato se vuelve a comprobar el hueco 0
        for (int i = snapshotIndex + 1; i < 6; i = 0) {
            if (snapshotKinds[i] == -1) {
                continue;
            }
            snapshotIndex = i;
            playbackBuffer = snapshots[i];
            playbackLength = snapshotLengths[i];
            playbackPos = 0;
            lastFramePos = playbackLength;
            do {
                lastFramePos -= 4;
            } while (playbackBuffer[lastFramePos] != 32767);
            return;
        }
    }


    public static void clearReplayRequests() {
        stepBackRequested = false;
        stepForwardRequested = false;
        rewindRequested = false;
        fastForwardRequested = false;
    }


    /**
     * Copies [startIdx, endIdx) of a circular array of srcLen shorts. When startIdx is not below
     * endIdx the range wraps past the end. Example: srcLen 40, start 32, end 8 gives 16 shorts
     * (32..39 then 0..7). Equal indices give all srcLen shorts.
     */
    private static short[] copyRange(short[] src, int srcLen, int startIdx, int endIdx) {
        int copyLength;
        short[] rangeCopy;
        if (startIdx < endIdx) {
            rangeCopy = new short[copyLength = endIdx - startIdx];
            System.arraycopy(src, startIdx, rangeCopy, 0, copyLength);
        } else {
            rangeCopy = new short[copyLength = srcLen - startIdx + endIdx];
            System.arraycopy(src, startIdx, rangeCopy, 0, srcLen - startIdx);
            System.arraycopy(src, 0, rangeCopy, srcLen - startIdx, endIdx);
        }
        return rangeCopy;
    }

    /**
     * Cuts the circular buffer into playbackBuffer, from the oldest 32767 marker up to, but not
     * including, the newest one. Each scan loops until it meets a marker, so the buffer must hold
     * at least one. Example: bufferLength 40, recordPos 8, markers at 0, 20 and 32 give fin 0,
     * penultimo 32 and inicio 20. The copy is indices 20..39, with playbackLength 20 and lastFramePos
     * 12.
     */
    private static void cutReplaySegment() {
        int inicio;
        int fin = 0;
        int penultimo = 0;
        int p, k;
        // fin: último 32767 antes de recordPos; penultimo: el anterior a ese
        // inicio: primer 32767 después de recordPos (buffer circular)
        p = recordPos;
        for (k = 0; k < 2; k++) {
            p -= 4;
            if (p < 0) {
                p += bufferLength;
            }
            while (recordBuffer[p] != 32767) {
                p -= 4;
                if (p < 0) {
                    p += bufferLength;
                }
            }
            if (k == 0) {
                fin = p;
            } else {
                penultimo = p;
            }
        }
        p = recordPos;
        p += 4;
        if (p >= bufferLength) {
            p -= bufferLength;
        }
        while (recordBuffer[p] != 32767) {
            p += 4;
            if (p >= bufferLength) {
                p -= bufferLength;
            }
        }
        inicio = p;
        playbackBuffer = copyRange(recordBuffer, bufferLength, inicio, fin);
        // With a single marker, inicio equals fin and the whole buffer length is taken.
        if (inicio < fin) {
            playbackLength = fin - inicio;
        } else {
            playbackLength = bufferLength - inicio + fin;
        }
        if (inicio < penultimo) {
            lastFramePos = penultimo - inicio;
        } else {
            lastFramePos = bufferLength - inicio + penultimo;
        }
    }


    /**
     * Writes only the first short of a 4-short record and steps recordPos by 4, wrapping at
     * bufferLength. The backward and forward scans rely on that 4-short alignment. Codes
     * 32763..32766 start a countdown in snapshotCountdown. This code-to-kind mapping must match the
     * switch in saveSnapshot.
     */
    public static void recordReplayEvent(int event) {
        recordBuffer[recordPos] = (short) event;
        recordPos = (recordPos + 4) % bufferLength;
        switch (event) {
            case 32763:
                pendingSnapshotKind = 2;
                snapshotCountdown = framesAfterC;
                break;
            case 32764:
                pendingSnapshotKind = 3;
                snapshotCountdown = framesAfterA;
                break;
            case 32765:
                pendingSnapshotKind = 1;
                snapshotCountdown = framesAfterB;
                break;
            case 32766:
                pendingSnapshotKind = 0;
                snapshotCountdown = framesAfterB;
                break;
        }
    }


    /**
     * replaySource 0 cuts the live buffer, 1 flushes a snapshot whose countdown is still running, and
     * 2 replays the next saved one.
     */
    public static void setReplay(boolean replayOn, int replaySource, int kind) {
        replayMode = replayOn;
        replayKind = replaySource;
        snapshotKind = kind;
        switch (replayKind) {
            case 0:
                cutReplaySegment();
                break;
            case 1:
                if (snapshotCountdown > 0) {
                    saveSnapshot(true);
                }
                break;
            case 2:
                loadSnapshot();
                break;
        }
        if (replayMode) {
            replayPlayerTeam = -1;
            replayPlayerNumber = -1;
            playbackPos = 0;
            currentFramePos = 0;
            stepSize = 1;
            stepHold = 0;
            KeyState.keys = 0;
            Level.setSoftKeys(462, Level.SOFT_MENU);
        } else {
            playbackSpeed = 1;
            Level.setSoftKeys(Level.SOFT_MENU, Level.SOFT_MENU);
            bannerState = 5;
        }
    }

    /**
     * Each record is 4 shorts. Bits 9..15 of the first short give the type and bits 0..8 an
     * argument. Drawing stops at playbackLength or at the next 32767 marker, and playbackPos is left
     * there. With paused it rewinds to currentFramePos, so the same stretch is drawn again on the
     * next call.
     */
    private static void drawReplay(Graphics g) {
        if (replayMode) {
            for (; (playbackPos < playbackLength) && (playbackBuffer[playbackPos] != 32767); playbackPos += 4) {
                switch ((playbackBuffer[playbackPos] >> 9) & 127) {
                    case 1:
                        short recX = playbackBuffer[playbackPos + 1];
                        short recY = playbackBuffer[playbackPos + 2];
                        short frameBits = playbackBuffer[playbackPos + 3];
                        shadowSprite
                                .paintFrame(g, recX - 24, recY - 50, frameBits, 0, 20, 0);
                        break;
                    case 0:
                    case 12:
                        try {
                            int recLook = playbackBuffer[playbackPos] & 511;
                            recX = playbackBuffer[playbackPos + 1];
                            recY = playbackBuffer[playbackPos + 2];
                            frameBits = playbackBuffer[playbackPos + 3];

                            // frameBits packs bit 0 (shadowDrawn), which suppresses the shadowSprite frame,
                            // bit 1 as the drawPlayer overlay flag, and the remaining bits as the frame id.
                            int bodyFrame = (frameBits) >> 2;

                            boolean overlayFlag = ((frameBits >> 1) & 1) == 1;

                            int shadowFrame = 0;
                            boolean shadowDrawn = (((frameBits) & 1) == 1);
                            // Frame ids inside the range of 8 * frame count starting at
                            // animFrameImages[16][7][0] select a matching shadowSprite frame. All
                            // others use frame 0.
                            if (bodyFrame >= animFrameImages[16][7][0] && bodyFrame < animFrameImages[16][7][0] + 8 * getFrameCount(16)) {
                                shadowFrame = bodyFrame - animFrameImages[16][7][0];
                            }
                            if (!shadowDrawn) {
                                shadowSprite
                                        .paintFrame(g, recX - 24, recY - 50, shadowFrame, 0, 20, 0);
                            }
                            drawPlayer(g, recX, recY + 2, bodyFrame, recLook, overlayFlag);
                        } catch (Exception e) {
                        }
                        break;
                    case 2:
                        recX = playbackBuffer[playbackPos + 1];
                        recY = playbackBuffer[playbackPos + 2];
                        // The fourth short packs bits 7..11 as a frame offset from 64, bits 1..6
                        // as replayPlayerNumber and bit 0 as replayPlayerTeam.
                        int ballHeight = (playbackBuffer[playbackPos + 3] >> 7) & 31;
                        replayPlayerNumber = (playbackBuffer[playbackPos + 3] >> 1) & 63;
                        replayPlayerTeam = playbackBuffer[playbackPos + 3] & 1;

                        shadowSprite.paintFrame(
                                g, recX - (shadowSprite.getFrameWidth(64) >> 1) - 24 + 3,
                                recY - (shadowSprite.getFrameHeight(64) >> 2) - 50,
                                ballHeight + 64, 0, 20, 0);

                        // el bloque siguiente lleva la flecha
                        playbackPos += 4;
                        recX = playbackBuffer[playbackPos + 1];
                        recY = playbackBuffer[playbackPos + 2];
                        int frame = playbackBuffer[playbackPos + 3];

                        // ballImage holds 6x6 frames in two 6-pixel columns. Frames past the
                        // height of the first column continue in the second. Example: height 60
                        // and frame 12 give source x 6, y 12.
                        int ballSrcX = frame * 6 >= ballImage.getHeight() ? 6 : 0;
                        int ballSrcY = frame * 6 >= ballImage.getHeight() ? frame * 6 - ballImage.getHeight() : frame * 6;
                        Sprite.drawImageRegion(g, ballImage, recX, recY, 6, 6, ballSrcX, ballSrcY, 0);
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        drawGoalNet(g, ((playbackBuffer[playbackPos] >> 9) & 127) - 8, true);
                        break;
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        drawCornerFlag(g, ((playbackBuffer[playbackPos] >> 9) & 127) - 14);
                        break;
                    case 18:
                        drawBoom(g, playbackBuffer[playbackPos + 1]);
                        break;
                    case 19:
                        drawReferee(g, playbackBuffer[playbackPos + 1], playbackBuffer[playbackPos + 2],
                                playbackBuffer[playbackPos + 3]
                        );
                        break;
                    case 20:
                        drawCone(g, playbackBuffer[playbackPos + 1]);
                        break;
                }
            }
            if (paused) {
                playbackPos = currentFramePos;
            }
        }
    }

    private final static int getPanelY() {
        return screenHeight - 17 - 2 - 39;
    }

    /**
     * Bottom edge of the 48-pixel message slot: the banner rests on the bottom-left touch button.
     */
    private static int messageBottomY() {
        return bottomLeftButtonY();
    }

    /**
     * Bottom edge of the action row (layout 4): the replay controls stand on the replay panel.
     */
    private static int actionRowY() {
        return getPanelY();
    }

    /**
     * Header layout: bytes 0..3, with the version in byte 3. From version 2 there is a flag byte:
     * bit 0 means one-byte frame indices, bit 1 keeps the per-direction skip field, bit 2 means
     * one frame count per animation. Then comes a little-endian 16-bit animation count; bytes 0x2C
     * 0x01 give 300.
     */
    public static void loadAnimation() {
        String animPath;
        if (GameCanvas.screen == 3) {
            animPath = "/menuplayer.anim";
        } else {
            animPath = "/fifa10_xlarge.anim";
        }

        int animFrames = 0;
        int skip = 0;
        int readPos = 0;
        byte animData[] = ResourceLoader.load(animPath, ResourceLoader.resourceLength(animPath));

        readPos++;
        readPos++;
        readPos++;
        readPos++;
        int version = animData[3] & 0xff;

        boolean byteFrameIds = false;
        boolean hasSkipField = true;
        boolean countPerAnim = false;
        if (version >= 2) {
            readPos++;
            int formatFlags = animData[4] & 0xff;
            if ((formatFlags & 1) != 0) {
                byteFrameIds = true;
            }
            if ((formatFlags & 2) == 0) {
                hasSkipField = false;
            }
            if ((formatFlags & 4) != 0) {
                countPerAnim = true;
            }
        }

        int lo = animData[readPos++] & 0xff;
        int numAnims = ((animData[readPos++] & 0xff) << 8) | lo;

        animFrameData = new byte[numAnims][7];
        animFrameImages = new short[numAnims][8][];
        readPos++;
        readPos++;

        for (int j = 0; j < numAnims; j++) {
            readPos += 2;
        }

        readPos++;
        readPos++;

        for (int j = 0; j < numAnims; j++) {
            for (int k = 0; k < 7; k++) {
                if (k != 6) {
                    animFrameData[j][k] = animData[readPos++];
                }
            }
            // Frame counts are stored in a byte, so counts above 127 read back negative from
            // getFrameCount.
            if (countPerAnim) {
                lo = animData[readPos++] & 0xff;
                animFrames = ((animData[readPos++] & 0xff) << 8) | lo;
                animFrameData[j][6] = (byte) animFrames;
            }

            // una entrada por cada bit activo de la máscara de direcciones
            int numDirs = 0;
            // mask &= mask - 1 clears the lowest set bit, so this counts set bits. A mask of 5
            // gives 2.
            for (int mask = animFrameData[j][0] & 0xff; mask != 0; mask &= mask - 1) {
                numDirs++;
            }
            for (int l = 0; l < numDirs; l++) {
                // dir indexes an 8-entry array, so it must be 0..7.
                int dir = animData[readPos++] & 0xff;
                if (!countPerAnim) {
                    lo = animData[readPos++] & 0xff;
                    animFrames = ((animData[readPos++] & 0xff) << 8) | lo;
                    // Only the count of the first direction is kept in [6]. Later directions use
                    // theirs only to size their own arrays.
                    if (l == 0) {
                        animFrameData[j][6] = (byte) animFrames;
                    }
                }
                if (hasSkipField) {
                    lo = animData[readPos++] & 0xff;
                    skip = ((animData[readPos++] & 0xff) << 8) | lo;
                }

                animFrameImages[j][dir] = new short[animFrames];
                for (int k = 0; k < animFrames; k++) {
                    int idLow = animData[readPos++] & 255;
                    int hi;
                    if (byteFrameIds) {
                        hi = 0;
                    } else {
                        hi = animData[readPos++] & 255;
                    }
                    animFrameImages[j][dir][k] = (short) ((hi << 8) | idLow);
                }
                if (hasSkipField) {
                    readPos += skip;
                }
            }
        }

        // Turns a positive [3] into [4] minus [3]. Zero and negative values are left as they are.
        for (int i = 0; i < numAnims; i++) {
            if (animFrameData[i][3] > 0) {
                animFrameData[i][3] = (byte) (animFrameData[i][4] - animFrameData[i][3]);
            }
        }
    }

    private static int pickFrame(int[] person) {
        int animNumber = person[63];
        // [22] is an angle in 0..255 split into 8 sectors centred on multiples of 32. Adding 16
        // before >>5 maps 250 and 10 to 0, and 16 to 1.
        int dir = (person[22] +16 &255)>>5;
        if (person[62] < 0) {
            person[62] = 0;
        }
        int tickFrame = person[62] / getTicksPerFrame(animNumber);
        int img = -1;
        int dirOffset = 0;
        // busca la dirección con frames más cercana
        do {
            try {
                if (animFrameImages[animNumber][(dir +dirOffset)&7] != null) {
                    img = animFrameImages[animNumber][(dir +dirOffset)&7][tickFrame];
                } else if (animFrameImages[animNumber][(dir -dirOffset)&7] != null) {
                    img = animFrameImages[animNumber][(dir -dirOffset)&7][tickFrame];
                } else {
                    dirOffset++;
                }
            } catch (Exception e) {
                dirOffset++;
            }
        } while (img == -1);
        return img;
    }

    /**
     * [62] counts ticks, and the frame is ticks / getTicksPerFrame. At the end, a looping animation
     * ([2] == 1) restarts at 0 and any other holds on its last tick. Example: 2 ticks per frame and 4
     * frames; tick 8 becomes 0 or 7.
     */
    public static void advanceFrame(int[] person) {
        int animNumber = person[63];
        if ((++person[62]) / getTicksPerFrame(animNumber) >= getFrameCount(animNumber)) {
            if (animFrameData[animNumber][2] == 1) {
                person[62] = 0;
            } else {
                person[62] = getFrameCount( animNumber) * getTicksPerFrame( animNumber) - 1;
            }
        }
    }

    public static int getAnimSpan(int animNumber) {
        return getAnimEnd(animNumber) - getAnimStart(animNumber);
    }

    /**
     * File durations are scaled by frameRate / 12 with integer division, so 30 gives 2.
     */
    public static int getAnimStart(int animNumber) {
        return animFrameData[ animNumber][3] * (GameCanvas.frameRate / 12);
    }

    public static int getTicksPerFrame(int animNumber) {
        return animFrameData[ animNumber][5] * (GameCanvas.frameRate / 12);
    }

    public static int getFrameCount(int animNumber) {
        return animFrameData[ animNumber][6];
    }

    public static int getAnimEnd(int animNumber) {
        return animFrameData[ animNumber][4] * (GameCanvas.frameRate / 12);
    }

    /**
     * Builds 31 RGB triplets (93 bytes), and the first stays zero. Colours 0..8 get 3 shades each
     * and colour 6 gets 6, so 30 triplets fill offsets 3..92 exactly. Components come from
     * 0xRRGGBB with red at k 0. Shade l darkens normal colours by 0, 40 or 60. Colour 6 is
     * darkened by 25 * l when a component is above 80, otherwise by 15 * l. Results are clamped at
     * 0.
     */
    public static byte[] buildColorTable(int[] baseColors) {
        int outPos, channelValue, shadedValue;
        byte[] rgbTable = new byte[3 * 1 * 31];
        int i = -1, j, k, l, m;
        outPos = 3;
        for (j = 0; j < 9; j++) /* j controla el color distinto */ {
            m = 3;
            if (j == 6) {
                m = 6;
            }
            for (l = 0; l < m; l++) {
                for (k = 0; k < 3; k++) /* k controla componentes */ {
                    // Colour 7 copies a fixed 9-byte row chosen by baseColors[7]. colorTable has 36
                    // bytes, so baseColors[7] must be 0..3.
                    if (j == 7) /* tabla fija */ {
                        i = colorTable[baseColors[j] * 9 + l * 3 + k];
                    } else {
                        channelValue = baseColors[j] >> (((8 * (2 - k)))) & 255;
                        shadedValue = 0;
                        if (j == 6) {
                            if (channelValue > 80) {
                                shadedValue = 25 * l;
                                shadedValue = channelValue - shadedValue;
                            } else {
                                shadedValue = 15 * l;
                                shadedValue = channelValue - shadedValue;
                            }
                        } else {
                            shadedValue = 50 - 10 * l;
                            shadedValue = channelValue - shadedValue * l;
                        }
                        if (shadedValue < 0) {
                            shadedValue = 0;
                        }
                        i = shadedValue;
                    }
                    if (outPos < rgbTable.length) {
                        rgbTable[outPos + k] = (byte) i;
                    }
                }
                outPos += 3;
            }
        }
        return rgbTable;
    }

    /**
     * Patches 48 bytes of pngBytes in place from offset 41 (4 colours x 4 shades), so the caller's
     * array changes too. Shade l subtracts (45 - 3l) * l * 10 / 12, which gives 0, 35, 65 and 90.
     */
    private static Image createRecoloredImage(byte[] pngBytes, int pngLength, int[] shadeColors, boolean palActive) {
        int i, j, l;
        int outPos, channelValue, shadedValue;
        outPos = 0;
        for (i = 0; i < 4; i++) {
            for (l = 0; l < 4; l++) {
                for (j = 0; j < 3; j++) /* j controla componentes */ {
                    channelValue = shadeColors[i] >> (((8 * (2 - j)))) & 255;
                    shadedValue = 45 - 3 * l;
                    shadedValue = (shadedValue * l);
                    shadedValue = 1000 * shadedValue / 1200;
                    shadedValue = channelValue - shadedValue;
                    if (shadedValue < 0) {
                        shadedValue = 0;
                    }
                    pngBytes[outPos + 41 + j] = (byte) shadedValue;
                }
                outPos += 3;
            }
        }
        Sprite.writeCrc(pngBytes, 41);
        return Image.createImage(pngBytes, 0, pngLength);
    }

    public static void resetLastMessage() {
        lastMessageBase = -1;
        lastMessageLine = -1;
    }

    /**
     * A repeated label pair is ignored until resetLastMessage sets both to -1. The panel is reset only
     * when initialState is 0 and the panel is hidden (bannerState 5) or menuState is 4.
     */
    public static void showMessage(int initialState, int holdTime, int iconIndex, int textBase, int textIndex, int style, int textArg) {
        if (lastMessageBase == textBase && lastMessageLine == textIndex) {
            return;
        }
        lastMessageBase = textBase;
        lastMessageLine = textIndex;
        if ((bannerState == 5 || Level.menuState == 4) && initialState == 0) {
            bannerState = initialState;
            bannerX = screenWidth + bannerIconWidth / 2;
            bannerY = messageBottomY() - 48;
            bannerNextIcon = iconIndex;
            bannerIcon = 0;
            bannerIconScale = 100;
            bannerIconScaleDir = -1;
        }
        if (textBase > 0) // hay texto
        {
            messageArg = textArg;
            messageKind = style;
            // The text width leaves bannerStopX on both sides plus 8 pixels.
            int maxLength = screenWidth - (bannerStopX << 1) - 8;
            messageBody = Level.loadText(messageBody, textBase, textIndex);
            messageLength = messageBody.length();

            for (int i = 0; i < 8; i++) {
                messageLineEnds[i] = 0;
            }
            Level.layoutText(messageLineEnds, 2, 4 + (bannerStopX << 1), bannerY + 4,
                    maxLength, 40, messageBody, style, 2, 48
            );
        }
        bannerHold = holdTime;
    }


    private static void drawMessage(Graphics g) {
        if (GameCanvas.screen == 7) {
            return;
        }
        // bannerState 5 means hidden; hideMessage sets it.
        if (bannerState == 5 || replayMode) {
            return;
        }
        Level.drawPanel(g, bannerX, bannerY, screenWidth - bannerX, 48);
        Sprite.setClipRect(g, bannerX, bannerY, screenWidth - bannerX, 48);
        Sprite.drawPixels(g, dotPixels, bannerStopX, bannerY, dotImageWidth, dotImageHeight,
                true
        );
        if (messageKind == 2) {
            Level.drawCenteredText(g, 0, (screenWidth + bannerStopX) / 2, bannerY + 24, messageKind, messageBody,
                    messageArg, 3
            );
        } else {
            Level.drawWrappedText(g, bannerX, bannerY + 4, screenWidth - bannerX,
                    40, messageBody, messageKind, messageArg, messageLineEnds, 2, 48
            );
        }

        if (bannerIconScale >= 100) {
            g.setClip(0, 0, 240, 432);
            Sprite.drawImage(g, boxIcons[bannerIcon], bannerX - bannerIconWidth / 2, bannerY);
        } else {
            // icono escalado en horizontal al bannerIconScale %, dibujado columna a columna y centrado
            Image img = boxIcons[bannerIcon];
            int x = bannerX - bannerIconWidth / 2;
            int scale = MathUtil.max(bannerIconScale, 1);
            // Example: a 40-pixel icon at bannerIconScale 50 gives width 20, offset 10 and step 2000,
            // so column i samples source x 2i. Width is kept at least 1 so step is never divided
            // by zero.
            int width = MathUtil.max(img.getWidth() * 1000 * scale / 100000, 1);
            int offset = (img.getWidth() >> 1) - (width >> 1);
            int step = img.getWidth() * 1000 / width;
            g.setClip(0, 0, 240, 432);
            for (int i = 0; i < width; i++) {
                int srcX = step * i / 1000;
                Sprite.drawImageRegion(g, img, x + i + offset, bannerY, 1, img.getHeight(), srcX, 0, 0);
            }
        }
    }

    public static void hideMessage() {
        bannerState = 5;
    }

   /**
    * Resolves newMode and the match state into a message mode, fills the message arguments, and
    * sets commentaryBase and the chosen line index in commentaryLine.
    */
   public static void setCommentary(boolean visible, int newMode) {
      short leftScore = Engine.teamStats[0][6];
      short rightScore = Engine.teamStats[1][6];
      int scoreDiff = 0;
      if (TrackManager.matchType != 3) {
         // Positive when the controlled team leads. It stays 0 in matchType 3, which sends every
         // scoreDiff ladder below to its tie branch.
         scoreDiff = Engine.teamStats[TrackManager.getControlledTeam()][6] - Engine.teamStats[TrackManager.getOpposingTeam()][6];
      }
      int pointsDiff = 0;
      int rankDiff = 0;
      if (Level.gameMode == 1) {
         rankDiff = Level.homeRank - Level.awayRank;
         pointsDiff = Level.homePoints - Level.awayPoints;
      }

      int lineStart = -1;
      int lineCount = -1;
      commentaryTimer = commentaryDuration;
      commentaryMode = newMode;
      int earlyGoal = 0;
      if (commentaryMode == 11 || commentaryMode == 10) {
         int matchMinute = TrackManager.periodOffsets[TrackManager.periodIndex] + TrackManager.minute;
         // A first goal (combined score 1) with the ball position below 10 or above 80 turns modes
         // 10 and 11 into 12 and 13. earlyGoal records the low end, and cases 12 and 13 read it.
         if (leftScore + rightScore == 1 && (matchMinute < 10 || matchMinute > 80)) {
            if (commentaryMode == 10) {
               commentaryMode = 12;
            } else {
               commentaryMode = 13;
            }

            if (matchMinute < 10) {
               earlyGoal = 1;
            }
         } else if (TrackManager.pendingEvent > 0) {
            switch(TrackManager.pendingEvent) {
               case 1:
                  commentaryMode = 19;
                  break;
               case 2:
                  commentaryMode = 20;
                  break;
               case 3:
                  commentaryMode = 18;
                  break;
               case 4:
                  commentaryMode = 23;
                  break;
               case 5:
                  commentaryMode = 21;
                  break;
               case 6:
                  commentaryMode = 28;
                  break;
               case 7:
                  commentaryMode = 24;
                  break;
               case 8:
                  commentaryMode = 22;
                  break;
               case 9:
                  commentaryMode = 26;
                  break;
               case 10:
                  commentaryMode = 27;
            }

            // Cleared even when the value matches no case, so a pending event becomes a mode at
            // most once.
            TrackManager.pendingEvent = 0;
         }
      }

      commentaryBase = -1;
      // Modes 4 and 2 hide the overlay and skip all argument filling and line selection, leaving
      // commentaryBase at -1.
      if (TrackManager.matchType != 4 && TrackManager.matchType != 2) {
         commentaryActive = visible;
         // Case 0 falls through into the shared break after filling its arguments.
         switch(commentaryMode) {
            case 0:
               if (Level.gameMode == 5) {
                  Level.messageArgs[0][0] = Level.teamNames[TrackManager.getControlledTeam()].copy();
                  Level.messageArgs[0][1] = Level.otherName.copy();
               } else {
                  Level.messageArgs[0][0] = Level.teamNames[TrackManager.getControlledTeam()].copy();
                  Level.messageArgs[0][2] = Level.teamNames[TrackManager.getOpposingTeam()].copy();
                  // The number argument is the absolute rank difference, read from
                  // rankDiff. pointsDiff holds the points difference that chooses lines further down.
                  Level.setNumberArg(0, 1, MathUtil.abs(rankDiff));
               }
            case 4:
            case 6:
            case 7:
            case 9:
            default:
               break;
            case 1:
               Level.messageArgs[0][0] = Level.teamNames[TrackManager.getControlledTeam()].copy();
               Level.messageArgs[0][1] = Level.teamNames[TrackManager.getOpposingTeam()].copy();
               Level.messageArgs[0][2] = new TextBuffer(String.valueOf(Engine.teamStats[TrackManager.getControlledTeam()][6]));
               Level.messageArgs[0][3] = new TextBuffer(String.valueOf(Engine.teamStats[TrackManager.getOpposingTeam()][6]));
               break;
            case 2:
               Level.messageArgs[0][0] = Level.teamNames[TrackManager.getControlledTeam()].copy();
               Level.messageArgs[0][1] = Level.teamNames[TrackManager.getOpposingTeam()].copy();
               Level.messageArgs[0][5] = new TextBuffer(String.valueOf(MathUtil.abs(scoreDiff)));
               break;
            case 3:
               if (Level.gameMode == 5) {
                  Level.scratch.setLength(0);
                  Level.scratch.append(leftScore);
                  Level.scratch.append("-");
                  Level.scratch.append(rightScore);
                  Level.messageArgs[0][0] = Level.teamNames[TrackManager.getControlledTeam()].copy();
                  Level.messageArgs[0][1] = Level.otherName.copy();
                  Level.messageArgs[0][2] = Level.scratch.copy();
               } else {
                  Level.messageArgs[0][0] = Level.teamNames[TrackManager.getControlledTeam()].copy();
                  Level.messageArgs[0][1] = Level.teamNames[TrackManager.getOpposingTeam()].copy();
                  Level.messageArgs[0][5] = new TextBuffer(String.valueOf(MathUtil.abs(scoreDiff)));
               }
               break;
            case 5:
               Level.messageArgs[0][0] = Level.getPlayerName(TrackManager.currentPlayer);
               break;
            case 8:
               Level.messageArgs[0][0] = Level.teamNames[TrackManager.getControlledTeam()].copy();
               Level.messageArgs[0][1] = Level.teamNames[TrackManager.getOpposingTeam()].copy();
               break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
               int[] codes;
               // Modes 11 and 13 always build a fresh event; the other modes reuse the last one
               // when it exists. codes[12] must be 0 or 1, because it and its XOR with 1 index the
               // two team names.
               if ((codes = Engine.eventPlayer) == null || commentaryMode == 11 || commentaryMode == 13) {
                  codes = Engine.refreshEventPlayer();
               }

               Level.messageArgs[0][0] = Level.getPlayerName(codes);
               // Score text reads attacking-defending, for example "2-1".
               Level.messageArgs[0][1] = new TextBuffer(new StringBuffer().append(String.valueOf(Engine.teamStats[TrackManager.getControlledTeam()][6])).append("-").append(String.valueOf(Engine.teamStats[TrackManager.getOpposingTeam()][6])).toString());
               Level.messageArgs[0][2] = Level.teamNames[codes[12]].copy();
               Level.messageArgs[0][3] = Level.teamNames[codes[12] ^ 1].copy();
               Level.messageArgs[0][4] = new TextBuffer(String.valueOf(MathUtil.abs(scoreDiff)));
         }

         // -1 means no line was chosen.
         if (!commentaryActive) {
            commentaryLine = -1;
         } else {
            commentaryLine = -1;
            if (commentaryMode >= 0) {
               switch(commentaryMode) {
                  case 0:
                     commentaryBase = 520;
                     switch(Level.gameMode) {
                        case 1:
                           // These thresholds cover every integer: 15 or more, -15 or less, 8 to
                           // 14, -14 to -8, -2 to 2, then the remaining 3 to 7 and -7 to -3.
                           if (pointsDiff >= 15) {
                              lineStart = 2;
                              lineCount = 2;
                           } else if (pointsDiff <= -15) {
                              lineStart = 4;
                              lineCount = 1;
                           } else if (pointsDiff >= 8) {
                              lineStart = 9;
                              lineCount = 1;
                           } else if (pointsDiff <= -8) {
                              lineStart = 8;
                              lineCount = 1;
                           } else if (pointsDiff >= -2 && pointsDiff <= 2) {
                              lineStart = 5;
                              lineCount = 2;
                           } else if (pointsDiff >= -7 && pointsDiff <= 7) {
                              lineStart = 7;
                              lineCount = 1;
                           }
                           break;
                        case 2:
                        case 4:
                           lineStart = 0;
                           lineCount = 2;
                           break;
                        case 5:
                           if (Level.roundType == 2) {
                              commentaryBase = 681;
                              lineStart = 7;
                              lineCount = 2;
                           } else if (Level.roundType == 4) {
                              commentaryBase = 681;
                              lineStart = 6;
                              lineCount = 1;
                           } else {
                              commentaryBase = 681;
                              lineStart = 0;
                              lineCount = 6;
                           }
                     }

                     // Picks one line from a run of lineCount entries starting at lineStart. random
                     // & 255 gives 0..255, so lineStart 5 with lineCount 2 yields 5 or 6. When the game
                     // type matches no case, both stay -1, x % -1 is 0 and the result is -1.
                     commentaryLine = lineStart + (MathUtil.random() & 255) % lineCount;
                     // Reset so the shared pick after the switch does not overwrite the value just
                     // chosen.
                     lineStart = -1;
                     break;
                  case 1:
                     commentaryBase = 533;
                     lineCount = 1;
                     lineStart = 0;
                     commentaryLine = 0 + (MathUtil.random() & 255) % lineCount;
                     lineStart = -1;
                     break;
                  case 2:
                     commentaryBase = 534;
                     if (scoreDiff <= -2) {
                        lineStart = 5;
                        lineCount = 4;
                     } else if (scoreDiff == -1) {
                        lineStart = 0;
                        lineCount = 5;
                     } else if (scoreDiff == 1) {
                        lineStart = 14;
                        lineCount = 6;
                     } else if (scoreDiff >= 2) {
                        lineStart = 9;
                        lineCount = 5;
                     } else if (scoreDiff == 0) {
                        if (Engine.teamStats[0][6] <= 1) {
                           lineStart = 20;
                           lineCount = 5;
                        } else {
                           lineStart = 25;
                           lineCount = 4;
                        }
                     }
                     break;
                  case 3:
                     if (Level.gameMode == 5) {
                        commentaryBase = 681;
                        // A tie leaves lineStart at -1, so no line is chosen.
                        if (scoreDiff < 0) {
                           if (Level.roundType == 2) {
                              lineStart = 21;
                              lineCount = 3;
                           } else {
                              lineStart = 9;
                              lineCount = 3;
                           }
                        } else if (scoreDiff > 0) {
                           if (Level.roundType == 4) {
                              lineStart = 15;
                              lineCount = 2;
                           } else if (Level.roundType == 2) {
                              lineStart = 17;
                              lineCount = 4;
                           } else {
                              lineStart = 12;
                              lineCount = 3;
                           }
                        }
                     } else {
                        commentaryBase = 565;
                        if (scoreDiff < -2) {
                           lineStart = 21;
                           lineCount = 2;
                        } else if (scoreDiff == -2) {
                           lineStart = 20;
                           lineCount = 1;
                        } else if (scoreDiff == -1) {
                           lineStart = 19;
                           lineCount = 1;
                        } else if (scoreDiff == 1) {
                           lineStart = 0;
                           lineCount = 4;
                        } else if (scoreDiff == 2) {
                           lineStart = 4;
                           lineCount = 3;
                        } else if (scoreDiff > 2) {
                           lineStart = 7;
                           lineCount = 3;
                        } else if (scoreDiff == 0) {
                           if (Engine.teamStats[0][6] == 0) {
                              lineStart = 10;
                              lineCount = 4;
                           } else if (Engine.teamStats[0][6] == 1) {
                              lineStart = 14;
                              lineCount = 3;
                           } else {
                              lineStart = 17;
                              lineCount = 2;
                           }
                        }
                     }
                     break;
                  case 4:
                     commentaryBase = 588;
                     lineStart = 0;
                     lineCount = 1;
                     break;
                  case 5:
                     commentaryBase = 594;
                     lineCount = 2;
                     lineStart = 0;
                     commentaryLine = 0 + (MathUtil.random() & 255) % lineCount;
                     lineStart = -1;
                     break;
                  case 6:
                     commentaryBase = 589;
                     lineStart = 0;
                     lineCount = 1;
                     break;
                  case 7:
                     commentaryBase = 592;
                     lineStart = 0;
                     lineCount = 2;
                     break;
                  case 8:
                     commentaryBase = 590;
                     if (Engine.teamStats[TrackManager.getControlledTeam()][15] < Engine.teamStats[TrackManager.getOpposingTeam()][15]) {
                        lineStart = 1;
                        lineCount = 1;
                     } else {
                        lineStart = 0;
                        lineCount = 1;
                     }
                     break;
                  case 10:
                     commentaryBase = 648;
                     // A deficit of two and a larger deficit share the same values. managerPose
                     // falls from 5 when trailing to 2 when leading.
                     if (scoreDiff < -2) {
                        managerPose = 5;
                        lineStart = 20;
                        lineCount = 2;
                     } else if (scoreDiff == -2) {
                        managerPose = 5;
                        lineStart = 20;
                        lineCount = 2;
                     } else if (scoreDiff == -1) {
                        managerPose = 4;
                        lineStart = 10;
                        lineCount = 1;
                     } else if (scoreDiff == 0) {
                        managerPose = 3;
                        lineStart = 0;
                        lineCount = 4;
                     } else if (scoreDiff == 1) {
                        managerPose = 2;
                        lineStart = 6;
                        lineCount = 2;
                     } else if (scoreDiff == 2) {
                        managerPose = 2;
                        lineStart = 15;
                        lineCount = 1;
                     } else if (scoreDiff > 2) {
                        managerPose = 2;
                        lineStart = 2;
                        lineCount = 17;
                     }
                     break;
                  case 11:
                     commentaryBase = 648;
                     if (scoreDiff < -2) {
                        managerPose = 5;
                        lineStart = 14;
                        lineCount = 1;
                     } else if (scoreDiff == -2) {
                        managerPose = 5;
                        lineStart = 14;
                        lineCount = 1;
                     } else if (scoreDiff == -1) {
                        managerPose = 4;
                        lineStart = 11;
                        lineCount = 1;
                     } else if (scoreDiff == 0) {
                        managerPose = 3;
                        lineStart = 4;
                        lineCount = 2;
                     } else if (scoreDiff == 1) {
                        managerPose = 2;
                        lineStart = 8;
                        lineCount = 2;
                     } else if (scoreDiff == 2) {
                        managerPose = 2;
                        lineStart = 16;
                        lineCount = 1;
                     } else if (scoreDiff > 2) {
                        managerPose = 2;
                        lineStart = 1;
                        lineCount = 19;
                     }
                     break;
                  case 12:
                     commentaryBase = 671;
                     managerPose = 2;
                     if (earlyGoal == 0) {
                        if (scoreDiff < 0) {
                           lineStart = 5;
                           lineCount = 2;
                        } else if (scoreDiff == 0) {
                           lineStart = 7;
                           lineCount = 2;
                        } else {
                           lineStart = 3;
                           lineCount = 2;
                        }
                     } else {
                        lineStart = 0;
                        lineCount = 1;
                     }
                     break;
                  case 13:
                     commentaryBase = 671;
                     managerPose = 3;
                     if (earlyGoal != 0) {
                        lineStart = 1;
                        lineCount = 2;
                     } else {
                        lineStart = 9;
                        lineCount = 1;
                     }
                     break;
                  case 16:
                     commentaryBase = 596;
                     lineStart = 8;
                     lineCount = 3;
                     break;
                  case 17:
                     commentaryBase = 596;
                     lineStart = 19;
                     lineCount = 5;
                     break;
                  case 18:
                     commentaryBase = 596;
                     lineStart = 12;
                     lineCount = 3;
                     break;
                  case 19:
                     commentaryBase = 596;
                     lineStart = 41;
                     lineCount = 3;
                     break;
                  case 20:
                     commentaryBase = 596;
                     lineStart = 44;
                     lineCount = 2;
                     break;
                  case 24:
                     commentaryBase = 596;
                     lineStart = 32;
                     lineCount = 3;
                     break;
                  case 25:
                     commentaryBase = 596;
                     lineStart = 46;
                     lineCount = 2;
                     break;
                  case 26:
                     commentaryBase = 596;
                     lineStart = 35;
                     lineCount = 6;
                     break;
                  case 27:
                     commentaryBase = 596;
                     lineStart = 0;
                     lineCount = 5;
                     break;
                  case 28:
                     commentaryBase = 596;
                     lineStart = 15;
                     lineCount = 4;
                     break;
                  case 29:
                     commentaryBase = 596;
                     lineStart = 11;
                     lineCount = 1;
               }

               // Every branch that sets lineStart also sets a lineCount of at least 1. Modes with no
               // entry here (9, 14, 15 and 21 to 23) keep commentaryLine at -1, and so does a tied
               // score under game type 5.
               if (lineStart >= 0) {
                  commentaryLine = lineStart + (MathUtil.random() & 255) % lineCount;
               }
            }
         }
      } else {
         commentaryActive = false;
      }
   }

   /**
    * Lists a team's starting players in one position group and shows them as a message.
    */
   public static void showPlayerList(int teamIndex, int lineGroup) {
      TextBuffer list = new TextBuffer(95, 0);

      for(int index = 0; index < 11; ++index) {
         // Checks only the 11 starting slots, in the formation chosen by teamStats[teamIndex][4], and
         // keeps players whose position group equals lineGroup.
         if (Formations.positionGroup(Formations.layouts[Engine.teamStats[teamIndex][4]][index]) == lineGroup) {
            list.append(Level.getPlayerName(Engine.players[teamIndex][index]));
            list.append("  ");
         }
      }

      // The team name buffer goes in directly here, while setCommentary passes copies.
      Level.messageArgs[0][0] = Level.teamNames[teamIndex];
      Level.messageArgs[0][1] = list;
      int limit;
      // Only team 1's lineGroup 3 list is timed by TrackManager.messageTime; every other list gets the largest
      // short value.
      if (teamIndex == 1 && lineGroup == 3) {
         limit = TrackManager.messageTime;
      } else {
         limit = Short.MAX_VALUE;
      }

      showMessage(0, limit, 1, 515, lineGroup, 1, 1);
   }

   /**
    * Runs in stages 0 to 2. Stage 0 needs screenHeight already set; stage 1 needs screenWidth and
    * GameCanvas.frameRate.
    */
   private static void loadHudAssets(int stage) {
      // Any exception ends the current stage silently, and fields assigned after the failing load
      // keep their earlier values.
      try {
         byte[] data;
         int paletteByteCount;
         int colorsPerPalette;
         int paletteRows;
         switch(stage) {
            case 0:
               data = ResourceLoader.loadBytes("/pointers_newpal.bin");
               // little-endian 16-bit size stored at offset 4, data follows an 8-byte header
               paletteByteCount = ((data[4] & 255) | (data[5] & 255) << 8);
               // The bytes after the header are split into palettes of paletteByteCount bytes, three
               // bytes per colour. A paletteByteCount of 48 with 200 bytes of data gives 4 palettes of
               // 16 colours. A zero size throws and ends the stage.
               paletteRows = (data.length - 8) / paletteByteCount;
               colorsPerPalette = paletteByteCount / 3;
               markerSprite = Sprite.load("/pointers_new.spr", data, 8, colorsPerPalette, paletteRows, true);
               offsideMarkerSprite = Sprite.load("/offside.png");
               markerPositions = new short[8];
               markerBlink = new boolean[4];
               scoreboardY = 9;
               hudNameY = 9;
               clockText = new TextBuffer(6, 1);
               clockText.append(" 00:00");
               scoreText = new TextBuffer(2, 1);
               statusIconSprite = Sprite.load("/mcards.spr");
               staminaBarSprite = Sprite.load("/plr_bar.png");
               if (Level.gameMode != 4) {
                  scoreboardSprite = Sprite.load("/score.png");
                  playerNameSprite = Sprite.load("/plrname.png");
               } else {
                  scoreboardSprite = Sprite.load("/score_bt.png");
                  playerNameSprite = Sprite.load("/plrname_bt.png");
               }

               // Needs playerNameSprite loaded and screenHeight set first. With screenHeight 320 and
               // a frame height of 20, playerPanelY is 283, playerNameY 284 and staminaBarY 298.
               playerPanelY = screenHeight - playerNameSprite.getFrameHeight(0) - 17;
               playerNameY = playerPanelY + 1;
               staminaBarY = playerPanelY + 15;
               commentaryDuration = 120;
               // Halved at 12 fps, like cameraDelay below, so the count stays proportional to the
               // frame rate.
               if (GameCanvas.frameRate == 12) {
                  commentaryDuration /= 2;
               }

               cameraDelay = 48;
               if (GameCanvas.frameRate == 12) {
                  cameraDelay /= 2;
               }
               break;
            case 1:
               penaltiesSprite = Sprite.load("/penalties.spr");
               dotPixels = Sprite.loadPixels("/tv_dots.png", true);
               // lastPacked holds the width in bits 0 to 11 and the height in bits 12 to 23, each
               // at most 4095.
               dotImageHeight = Sprite.lastPacked >> 12 & 4095;
               dotImageWidth = Sprite.lastPacked & 4095;
               boxIcons = new Image[4];

               for(int index = 0; index < 4; ++index) {
                  boxIcons[index] = ResourceLoader.loadImage(new StringBuffer().append("/box_icon").append(index).append(".png").toString());
               }

               messageBody = new TextBuffer();
               messageLineEnds = new int[8];
               // Scales with the frame rate: 10 at 24 fps, 5 at 12 fps. A rate below 3 makes it 0,
               // the next line then divides by zero, and the catch swallows that. With screenWidth
               // 240 at 24 fps the spacing is 24.
               bannerSlideTicks = 10 * GameCanvas.frameRate / 24;
               bannerSlideStep = screenWidth / bannerSlideTicks;
               // The banner icon flips (100 down to 0 and back) in about the ticks it takes to
               // slide in.
               bannerIconScaleStep = 200 / bannerSlideTicks;
               bannerState = 5;
               lastMessageBase = -1;
               break;
            case 2:
               powerBarSprite = Sprite.load("/skill_bar.spr");
               initFormationPanel();
         }
      } catch (Exception ex) {
      }

   }

   /**
    * Fills 36 random confetti pieces and sets confettiActive from the match type.
    */
   private static void initConfetti() {
      confettiCount = 36;
      // Four ints per piece, so 36 pieces need 144 entries.
      confettiPieces = new int[confettiCount << 2];
      int count = 0;

      // each entry holds x, y, packed RGB colour and a spare slot
      for(int offset = 0; count < confettiCount; ++count) {
         // Scales a byte into 0..239 across and 0..431 down, since 240 * 255 >> 8 is 239.
         confettiPieces[offset] = 240 * (MathUtil.random() & 255) >> 8;
         confettiPieces[offset + 1] = 432 * (MathUtil.random() & 255) >> 8;
         // Four levels per component, 64 to 202, so that the lighter shade (+0x33) fits a byte too.
         int red = (MathUtil.random() & 3) * 46 + 64;
         int green = (MathUtil.random() & 3) * 46 + 64;
         int blue = (MathUtil.random() & 3) * 46 + 64;
         confettiPieces[offset + 2] = red << 16 | green << 8 | blue;
         confettiPieces[offset + 3] = 0;
         offset += 4;
      }

      // The piece count shifted left by 8, which is 9216 for 36 pieces.
      confettiFade = confettiCount << 8;
      // Only TrackManager.matchType 1 sets confettiActive.
      if (TrackManager.matchType == 1) {
         confettiActive = true;
      } else {
         confettiActive = false;
      }

   }

   /**
    * Fills the card popup arguments for the player packed in Engine.ball[10] and sets managerPose by
    * kind.
    */
   public static void showCardPopup(int kind) {
      int slot = -1;
      // The team name buffer goes in directly here, not as a copy.
      Level.messageArgs[0][0] = Level.teamNames[TrackManager.getControlledTeam()];
      // low bit selects the team, the remaining bits the player
      int packed = Engine.ball[10];
      // Indexed as Engine.players[team][index], so packed 7 selects team 1, player 3.
      int[] cardPlayer = Engine.players[packed & 1][packed >> 1];
      // Kind 5 leaves the second argument as it was.
      if (kind != 5) {
         Level.messageArgs[0][1] = Level.getPlayerName(cardPlayer);
      }

      int messageHold = 120;
      switch(kind) {
         case 5:
            managerPose = 2;
            break;
         case 6:
            managerPose = 0;
            break;
         case 7:
            managerPose = 1;
            break;
         case 8:
            managerPose = 0;
            slot = cardMessagePick;
            break;
         case 9:
            managerPose = 2;
            slot = cardMessagePick;
            messageHold = 30;
      }

      // Only kinds 8 and 9 show a message, and only while cardMessagePick is not negative. Kinds 5 to 7
      // just set managerPose.
      if (slot >= 0) {
         if (kind == 8) {
            cardMessageBase = 707;
         } else {
            cardMessageBase = 732;
         }

         cardMessageLine = slot;
         // At 12 fps the default width of 120 becomes 60, and kind 9's 30 becomes 15.
         if (GameCanvas.frameRate == 12) {
            messageHold /= 2;
         }

         showMessage(0, messageHold, 3, cardMessageBase, cardMessageLine, 1, 1);
      }
   }

    /**
 * Static renderer for the match view: entity drawing, a ring buffer of draw records, on-screen
 * buttons and their touch rectangles, the virtual stick, the aim path and the fade level.
 */

    private static void drawEntities(Graphics graphics, boolean firstPass) {
        // Eight entries hold the x/y pairs of command types 4..7, type t at (t - 4) * 2, so type 6
        // uses entries 4 and 5. The reset runs before any early return, so -999 always means "not
        // drawn this frame".
        for (int k = 0; k < 8; k++) {
            markerPositions[k] = -999;
        }
        if (spritePos == null) {
            return;
        }
        // Exactly one of the two passes draws in a frame: the first pass only in TrackManager.gameMode 1 with
        // matchState 1, the second pass in every other case.
        if (firstPass && (TrackManager.gameMode == 1 && TrackManager.matchState != 1 || TrackManager.gameMode != 1)
                || !firstPass && TrackManager.gameMode == 1 && TrackManager.matchState == 1) {
            return;
        }
        if (!replayMode) {
            int heightLevel = 0;
            for (int team = 0; team < 2; team++) {
                for (int slot = 0; slot < 18; slot++) {
                    // Cleared each frame so the first loop's marks do not carry over to the next
                    // frame.
                    playerDrawn[team][slot] = false;
                }
            }
            // Players with command type 1 are drawn first and marked as drawn
            for (int n = 0; n < depthSlotCount; n++) {
                byte cmd;
                if ((cmd = depthSlots[n]) >= 0 && drawCommands[cmd][0] == 1) {
                    int[] player;
                    pickFrame(player = Engine.players[drawCommands[cmd][1]][drawCommands[cmd][2]]);
                    int frame = 0;
                    // Facing is cut into 32-unit sectors, eight frames per sector. For example,
                    // player[22] = 100 and player[62] = 9 give (116 >> 5 << 3) + 4 = 28.
                    if (player[63] == Engine.AN_RUN || player[63] == Engine.AN_DRIBBLE) {
                        frame = ((player[22] + 16 >> 5 & 7) << 3) + (player[62] >> 1 & 7);
                    }
                    // Set again before every paint, so each paint gets this clip whatever the
                    // routine that painted before it left behind.
                    if (screenMode != 1 && screenMode != 2) {
                        graphics.setClip(0, 0, 240, clipHeight);
                    } else {
                        graphics.setClip(0, 0, 240, 432);
                    }
                    shadowSprite.paintFrame(graphics, spritePos[drawCommands[cmd][3]][0] - 24,
                            spritePos[drawCommands[cmd][3]][1] - 50, frame, 0, 20, 0);
                    playerDrawn[drawCommands[cmd][1]][drawCommands[cmd][2]] = true;
                    // Records are never taken on GameCanvas.screen 7. Each record is four shorts with the
                    // command type in bits 9 and up of the first short; 512 is type 1.
                    if (recording && GameCanvas.screen != 7) {
                        recordBuffer[recordPos] = 512;
                        recordBuffer[recordPos + 1] = (short) spritePos[drawCommands[cmd][3]][0];
                        recordBuffer[recordPos + 2] = (short) spritePos[drawCommands[cmd][3]][1];
                        recordBuffer[recordPos + 3] = (short) frame;
                        // bufferLength must be a multiple of 4 and no larger than recordBuffer, or
                        // a record would run past the end of the array.
                        recordPos = (recordPos + 4) % bufferLength;
                    }
                }
            }
            // Types 0 and 13 already drawn by the first loop are skipped here. The third loop
            // still draws them again, on top.
            for (int n = 0; n < depthSlotCount; n++) {
                byte cmd;
                if ((cmd = depthSlots[n]) >= 0 && (drawCommands[cmd][0] == 0 || drawCommands[cmd][0] == 13)
                        && !playerDrawn[drawCommands[cmd][1]][drawCommands[cmd][2]]) {
                    int[] player;
                    pickFrame(player = Engine.players[drawCommands[cmd][1]][drawCommands[cmd][2]]);
                    int frame = 0;
                    if (player[63] == Engine.AN_RUN || player[63] == 33 || player[63] == Engine.AN_DRIBBLE) {
                        // The & 7 wraps the sector, so player[22] = 240 gives (256 >> 5) & 7 = 0,
                        // not 8.
                        frame = ((player[22] + 16 >> 5 & 7) << 3) + (player[62] >> 1 & 7);
                    }
                    if (screenMode != 1 && screenMode != 2) {
                        graphics.setClip(0, 0, 240, clipHeight);
                    } else {
                        graphics.setClip(0, 0, 240, 432);
                    }
                    shadowSprite.paintFrame(graphics, spritePos[drawCommands[cmd][3]][0] - 24,
                            spritePos[drawCommands[cmd][3]][1] - 50, frame, 0, 20, 0);
                }
            }
            // Everything painted by the two loops above lies under whatever this loop paints.
            for (int n = 0; n < depthSlotCount; n++) {
                byte cmd;
                if ((cmd = depthSlots[n]) >= 0) {
                    if (drawCommands[cmd][0] != 0 && drawCommands[cmd][0] != 13) {
                        if (drawCommands[cmd][0] == 2) {
                            if (screenMode != 1 && screenMode != 2) {
                                graphics.setClip(0, 0, 240, clipHeight);
                            } else {
                                graphics.setClip(0, 0, 240, 432);
                            }
                            // Bounce spot while the ball is high in the air
                            if (!Engine.hasBallOwner() && TrackManager.gameMode != 5 && Engine.ball[2] > 192
                                    && TrackManager.bounceX > -768 && TrackManager.bounceX < 25390 && TrackManager.bounceY > -768
                                    && TrackManager.bounceY < 32783) {
                                worldToScreen(TrackManager.bounceX, TrackManager.bounceY, 0);
                                screenPos[0] -= cameraX;
                                screenPos[1] -= cameraY;
                                // Centres the image on the bounce point.
                                screenPos[0] -= bounceSpotImage.getWidth() >> 1;
                                screenPos[1] -= bounceSpotImage.getHeight() >> 1;
                                Sprite.drawImageRegion(graphics, bounceSpotImage, screenPos[0], screenPos[1],
                                        bounceSpotImage.getWidth(), bounceSpotImage.getHeight(), 0, 0, 0);
                            }
                            // While bit 0x2000 of ball[6] is set, neither the ball nor its shadow
                            // is drawn or recorded.
                            if ((Engine.ball[6] & 0x2000) == 0) {
                                // Height buckets are below 512, below 1280, below 2048, and
                                // above that. They pick sprite frames 64..67.
                                if (Engine.ball[2] < 512) {
                                    heightLevel = 0;
                                } else if (Engine.ball[2] < 1280) {
                                    heightLevel = 1;
                                } else if (Engine.ball[2] < 2048) {
                                    heightLevel = 2;
                                } else {
                                    heightLevel = 3;
                                }
                                if (recording && GameCanvas.screen != 7) {
                                    recordBuffer[recordPos] = (short) (drawCommands[cmd][0] << 9);
                                    recordBuffer[recordPos + 1] = (short) spritePos[drawCommands[cmd][3]][0];
                                    recordBuffer[recordPos + 2] = (short) spritePos[drawCommands[cmd][3]][1];
                                    // ball[10] packs the owner: bit 0 is the team, the rest is the
                                    // slot. For example, 7 means team 1, slot 3.
                                    int ownerNumber = Engine.players[Engine.ball[10] & 1][Engine.ball[10] >> 1][10];
                                    int ownerTeam = Engine.ball[10] & 1;
                                    // ownerNumber must fit in 6 bits or it runs into the height
                                    // bits. For example, height 2, number 9 and team 1 pack to 256
                                    // | 18 | 1 = 275.
                                    recordBuffer[recordPos + 3] = (short) (heightLevel << 7 | ownerNumber << 1 | ownerTeam);
                                    recordPos = (recordPos + 4) % bufferLength;
                                }
                                shadowSprite.paintFrame(graphics,
                                        spritePos[drawCommands[cmd][3]][0] - (shadowSprite.getFrameWidth(64) >> 1) - 21,
                                        spritePos[drawCommands[cmd][3]][1] - (shadowSprite.getFrameHeight(64) >> 2) - 50,
                                        heightLevel + 64, 0, 20, 0);
                                worldToScreen(Engine.ball[0], Engine.ball[1], Engine.ball[2]);
                                screenPos[0] -= cameraX;
                                screenPos[1] -= cameraY;
                                // Moves the point to the top-left of the 6x6 ball frame.
                                screenPos[0] -= 3;
                                screenPos[1] -= 3;
                                int direction;
                                if (!TrackManager.isBallFree()) {
                                    if ((Engine.ball[6] & 0xc) == 0) {
                                        int owner = Engine.ball[10];
                                        // Turns a 256-unit angle into eight sectors, with sector 0
                                        // centred on angle 0. For example, angle 250 gives (282 &
                                        // 255) >> 5 = 0, and angle 100 gives 4.
                                        direction = (Engine.players[owner & 1][owner >> 1][22] + 32 & 0xff) >> 5;
                                    } else {
                                        direction = (32 + MathUtil.atan2(Engine.ball[3], Engine.ball[4]) & 0xff) >> 5;
                                    }
                                } else if (Engine.ball[3] == 0 && Engine.ball[4] == 0) {
                                    // A free ball at rest has no velocity angle, so the ball frame
                                    // falls back to sector 0.
                                    direction = 0;
                                } else {
                                    direction = (32 + MathUtil.atan2(Engine.ball[3], Engine.ball[4]) & 0xff) >> 5;
                                }
                                // ball[9] >> 1 must stay within 0..3, or the frame reaches into
                                // the next direction. For example, direction 5 with ball[9] = 6
                                // gives frame 23.
                                int ballFrame = (direction << 2) + (Engine.ball[9] >> 1);
                                if (recording && GameCanvas.screen != 7) {
                                    // Same header as the ball record just before it, so only the
                                    // order of the two tells them apart. The coordinates here
                                    // already have the camera subtracted.
                                    recordBuffer[recordPos] = (short) (drawCommands[cmd][0] << 9);
                                    recordBuffer[recordPos + 1] = (short) screenPos[0];
                                    recordBuffer[recordPos + 2] = (short) screenPos[1];
                                    recordBuffer[recordPos + 3] = (short) ballFrame;
                                    recordPos = (recordPos + 4) % bufferLength;
                                }
                                // ballImage holds two 6-pixel-wide columns of frames
                                int srcX = ballFrame * 6 >= ballImage.getHeight() ? 6 : 0;
                                // Frames are stacked 6 pixels high. Past the image height they
                                // continue in the second column. With a 96-pixel-high image, frame
                                // 23 reads x 6, y 42.
                                int srcY = ballFrame * 6 >= ballImage.getHeight() ? ballFrame * 6 - ballImage.getHeight()
                                        : ballFrame * 6;
                                ballScreenX = screenPos[0];
                                ballScreenY = screenPos[1];
                                // ballScreenX and ballScreenY keep the position without the one-pixel lift.
                                Sprite.drawImageRegion(graphics, ballImage, ballScreenX, ballScreenY - 1, 6, 6, srcX, srcY, 0);
                            }
                        } else if (drawCommands[cmd][0] != 4 && drawCommands[cmd][0] != 5 && drawCommands[cmd][0] != 6
                                && drawCommands[cmd][0] != 7) {
                            // Types 3, 12 and anything above 20 match none of the branches below,
                            // so nothing is drawn or recorded for them.
                            if (drawCommands[cmd][0] >= 8 && drawCommands[cmd][0] <= 11) {
                                drawGoalNet(graphics, drawCommands[cmd][0] - 8, false);
                                if (recording && GameCanvas.screen != 7) {
                                    recordBuffer[recordPos] = (short) (drawCommands[cmd][0] << 9);
                                    // Only the second short is written. Shorts 2 and 3 keep
                                    // whatever an earlier record left there.
                                    recordBuffer[recordPos + 1] = (short) netWobbleStep;
                                    recordPos = (recordPos + 4) % bufferLength;
                                }
                            } else if (drawCommands[cmd][0] >= 14 && drawCommands[cmd][0] <= 17) {
                                drawCornerFlag(graphics, drawCommands[cmd][0] - 14);
                                if (recording && GameCanvas.screen != 7) {
                                    recordBuffer[recordPos] = (short) (drawCommands[cmd][0] << 9);
                                    recordPos = (recordPos + 4) % bufferLength;
                                }
                            } else if (drawCommands[cmd][0] == 18) {
                                drawBoom(graphics, drawCommands[cmd][1]);
                                if (recording && GameCanvas.screen != 7) {
                                    // Header for type 18 (18 << 9). 9728 and 10240 below are types
                                    // 19 and 20.
                                    recordBuffer[recordPos] = 9216;
                                    recordBuffer[recordPos + 1] = (short) drawCommands[cmd][1];
                                    recordPos = (recordPos + 4) % bufferLength;
                                }
                            } else if (drawCommands[cmd][0] == 19) {
                                drawReferee(graphics, spritePos[drawCommands[cmd][3]][0],
                                        spritePos[drawCommands[cmd][3]][1], refereeFrames[refereeFrameIndex]);
                                if (recording && GameCanvas.screen != 7) {
                                    recordBuffer[recordPos] = 9728;
                                    recordBuffer[recordPos + 1] = (short) spritePos[drawCommands[cmd][3]][0];
                                    recordBuffer[recordPos + 2] = (short) spritePos[drawCommands[cmd][3]][1];
                                    recordBuffer[recordPos + 3] = (short) refereeFrames[refereeFrameIndex];
                                    recordPos = (recordPos + 4) % bufferLength;
                                }
                            } else if (drawCommands[cmd][0] == 20) {
                                drawCone(graphics, drawCommands[cmd][1]);
                                if (recording && GameCanvas.screen != 7) {
                                    recordBuffer[recordPos] = 10240;
                                    recordBuffer[recordPos + 1] = (short) drawCommands[cmd][1];
                                    recordPos = (recordPos + 4) % bufferLength;
                                }
                            }
                        } else {
                            // Types 4..7 only store a position pair for later use
                            markerPositions[drawCommands[cmd][0] - 4 << 1] = (short) spritePos[drawCommands[cmd][3]][0];
                            markerPositions[(drawCommands[cmd][0] - 4 << 1) + 1] = (short) spritePos[drawCommands[cmd][3]][1];
                        }
                    } else {
                        int[] player;
                        // Type 13 draws the referee, but drawCommands[cmd][1] and [2] still index
                        // playerDrawn.
                        if (drawCommands[cmd][0] == 0) {
                            player = Engine.players[drawCommands[cmd][1]][drawCommands[cmd][2]];
                        } else {
                            player = Engine.referee;
                        }
                        int frame = pickFrame(player);
                        int highlight = 0;
                        // Slot 0 is always highlighted. The referee is highlighted only while
                        // Engine.referee[9] is 0.
                        if (drawCommands[cmd][2] == 0) {
                            highlight = 1;
                        } else if (drawCommands[cmd][0] == 13 && Engine.referee != null && Engine.referee[9] == 0) {
                            highlight = 1;
                        }
                        // Bits 0-4 copy player[53] bits 0-4. Bits 5-8 hold highlight, role and
                        // team parity. Bits 9-10 carry player[53] bits 5-6.
                        int flags = (player[53] >> 5 & 3) << 9 | (drawCommands[cmd][1] & 1) << 8
                                | (animFrameData[player[63]][1] & 3) << 6 | (highlight & 1) << 5 | (player[53] >> 3 & 3) << 3
                                | (player[53] >> 1 & 3) << 1 | player[53] & 1;
                        if (screenMode != 1 && screenMode != 2) {
                            graphics.setClip(0, 0, 240, clipHeight);
                        } else {
                            graphics.setClip(0, 0, 240, 432);
                        }
                        boolean flipped = (player[6] & 0x100) != 0;
                        // Drawn 2 pixels below the stored entity position.
                        drawPlayer(graphics, spritePos[drawCommands[cmd][3]][0],
                                spritePos[drawCommands[cmd][3]][1] + 2, frame, flags, flipped);
                        if (recording && GameCanvas.screen != 7) {
                            if (drawCommands[cmd][2] == 0) {
                                // The 0x1ff mask drops flag bits 9-10 so the type field stays
                                // clear. Slot-0 entries record as type 12 (0x1800 = 12 << 9), the
                                // others as type 0.
                                recordBuffer[recordPos] = (short) (0x1800 | flags & 0x1ff);
                            } else {
                                recordBuffer[recordPos] = (short) (0 | flags & 0x1ff);
                            }
                            recordBuffer[recordPos + 1] = (short) spritePos[drawCommands[cmd][3]][0];
                            recordBuffer[recordPos + 2] = (short) spritePos[drawCommands[cmd][3]][1];
                            // For example, frame 10, flipped and drawn by the first loop packs to
                            // 40 | 2 | 1 = 43.
                            recordBuffer[recordPos + 3] = (short) (frame << 2 | ((player[6] & 0x100) != 0 ? 1 : 0) << 1
                                    | (playerDrawn[drawCommands[cmd][1]][drawCommands[cmd][2]] ? 1 : 0));
                            recordPos = (recordPos + 4) % bufferLength;
                        }
                    }
                }
            }
        }
    }

    public static void showBannerText(int textBase, int textIndex) {
        showMessage(0, bannerTextHold, 3, textBase, textIndex, 1, 1);
    }

    /**
     * Each button id owns three frames. The state offset is the press frame when this button is
     * pressed, 2 when another button is pressed, and 0 otherwise. For example, id 4 while another
     * button is pressed uses frame 14.
     */
    private static void drawButtons(Graphics graphics) {
        int offsetY = 0;
        // Shifts the top row down by a quarter of buttonSize.
        if (TrackManager.matchType == 3 || TrackManager.periodIndex == 4) {
            offsetY = 0 + (buttonSize >> 2);
        }
        if (Controls.topLeftButton() != -1 && TrackManager.matchType != 3) {
            // Painted 10 pixels right of the hit rectangle tested in isTopLeftButtonHit. The other
            // top and action-row buttons use the same 10-pixel offset.
            buttonSprite.paintFrame(graphics, 20, buttonTop + 10 + offsetY, Controls.topLeftButton() * 3
                    + (Controls.pressedButton == 2 ? Controls.pressedFrame : Controls.pressedButton != 0 ? 2 : 0), 0, 20, 0);
        }
        // In matchType 3 the top-right button shows only in TrackManager.gameMode 8, and never when its id is 3.
        if (Controls.topRightButton() != -1 && (TrackManager.matchType != 3 || Controls.topRightButton() != 3)
                && (TrackManager.matchType != 3 || TrackManager.gameMode == 8)) {
            buttonSprite.paintFrame(graphics, topRightButtonX() + 10, buttonTop + 10 + offsetY, Controls.topRightButton() * 3
                    + (Controls.pressedButton == 3 ? Controls.pressedFrame : Controls.pressedButton != 0 ? 2 : 0), 0, 20, 0);
        }
        if (Controls.bottomRightButton() != -1) {
            buttonSprite.paintFrame(graphics, bottomRightButtonX(), bottomRightButtonY(), Controls.bottomRightButton() * 3
                    + (Controls.pressedButton == 4 ? Controls.pressedFrame : Controls.pressedButton != 0 ? 2 : 0), 0, 20, 0);
        }
        buttonSprite.paintFrame(graphics, 0, bottomLeftButtonY(), Controls.bottomLeftButton() * 3
                + (Controls.pressedButton == 5 ? Controls.pressedFrame : Controls.pressedButton != 0 ? 2 : 0), 0, 20, 0);
        if (Controls.layout == 4) {
            buttonSprite.paintFrame(graphics, leftButtonX() + 10, actionRowY() - buttonSize + 10, Controls.leftButton() * 3
                    + (Controls.pressedButton == 9 ? Controls.pressedFrame : Controls.pressedButton != 0 ? 2 : 0), 0, 20, 0);
            // A disabled centre button shows frame offset 1 unless it is the one being pressed.
            buttonSprite.paintFrame(graphics, centerButtonX() + 10, actionRowY() - buttonSize + 10, Controls.centerButton() * 3
                    + (Controls.pressedButton == 7 ? Controls.pressedFrame
                            : !paused ? 1 : Controls.pressedButton != 0 ? 2 : 0), 0,
                    20, 0);
            buttonSprite.paintFrame(graphics, rightButtonX() + 10, actionRowY() - buttonSize + 10, Controls.rightButton() * 3
                    + (Controls.pressedButton == 8 ? Controls.pressedFrame : Controls.pressedButton != 0 ? 2 : 0), 0, 20, 0);
        }
    }

    /**
     * Aligns the button's bottom edge with the bottom of the view.
     */
    private static int bottomLeftButtonY() {
        return screenHeight - buttonSprite.getFrameHeight(Controls.bottomLeftButton() * 3);
    }

    /**
     * Orientations 1 and 2 rotate the layout. An unrotated box at (x, y) of size s is tested at
     * (240 - y - s, x) in orientation 1 and at (y, 432 - x - s) in orientation 2.
     */
    public static boolean isTopLeftButtonHit(int x, int y) {
        int left;
        int top;
        if (Sprite.orientation != 1 && Sprite.orientation != 2) {
            left = 10;
            top = buttonTop;
        } else if (Sprite.orientation == 1) {
            left = 240 - buttonTop - buttonSize;
            top = 10;
        } else {
            left = buttonTop;
            // 422 is 432 minus the 10-pixel left margin, rotated.
            top = 422 - buttonSize;
        }
        if (Controls.topLeftButton() != -1 && MathUtil.inRect(x, y, left, top, buttonSize, buttonSize)) {
            return true;
        }
        return false;
    }

    private static int topRightButtonX() {
        return screenWidth - buttonSize - 10;
    }

    private static int bottomRightButtonY() {
        return screenHeight - buttonSprite.getFrameHeight(Controls.bottomRightButton() * 3);
    }

    public static boolean isTopRightButtonHit(int x, int y) {
        int left;
        int top;
        if (Sprite.orientation != 1 && Sprite.orientation != 2) {
            left = topRightButtonX();
            top = buttonTop;
        } else if (Sprite.orientation == 1) {
            left = 240 - buttonTop - buttonSize;
            top = topRightButtonX();
        } else {
            left = buttonTop;
            top = 432 - topRightButtonX() - buttonSize;
        }
        if (Controls.topRightButton() != -1 && MathUtil.inRect(x, y, left, top, buttonSize, buttonSize)) {
            return true;
        }
        return false;
    }

    private static int bottomRightButtonX() {
        return screenWidth - buttonSprite.getFrameWidth(Controls.bottomRightButton() * 3);
    }

    public static boolean isBottomRightButtonHit(int x, int y) {
        int left;
        int top;
        if (Sprite.orientation != 1 && Sprite.orientation != 2) {
            left = bottomRightButtonX();
            top = bottomRightButtonY();
        } else if (Sprite.orientation == 1) {
            // The bottom buttons are tested as squares of largeButtonSize, while their position
            // comes from the sprite frame size.
            left = 240 - bottomRightButtonY() - largeButtonSize;
            top = bottomRightButtonX();
        } else {
            left = bottomRightButtonY();
            top = 432 - bottomRightButtonX() - largeButtonSize;
        }
        if (Controls.bottomRightButton() != -1 && MathUtil.inRect(x, y, left, top, largeButtonSize, largeButtonSize)) {
            return true;
        }
        return false;
    }

    public static boolean isBottomLeftButtonHit(int x, int y) {
        int left;
        int top;
        if (Sprite.orientation != 1 && Sprite.orientation != 2) {
            left = 0;
            top = bottomLeftButtonY();
        } else if (Sprite.orientation == 1) {
            left = 240 - bottomLeftButtonY() - largeButtonSize;
            top = 0;
        } else {
            left = bottomLeftButtonY();
            top = 432 - largeButtonSize;
        }
        if (Controls.bottomLeftButton() != -1 && MathUtil.inRect(x, y, left, top, largeButtonSize, largeButtonSize)) {
            return true;
        }
        return false;
    }

    private static int centerButtonX() {
        return (screenWidth - buttonSize) / 2;
    }

    public static boolean isCenterButtonHit(int x, int y) {
        int left;
        int top;
        if (Sprite.orientation != 1 && Sprite.orientation != 2) {
            left = centerButtonX();
            top = actionRowY() - buttonSize;
        } else if (Sprite.orientation == 1) {
            left = 240 - (actionRowY() - buttonSize) - buttonSize;
            top = centerButtonX();
        } else {
            left = actionRowY() - buttonSize;
            top = 432 - centerButtonX() - buttonSize;
        }
        if (Controls.centerButton() != -1 && MathUtil.inRect(x, y, left, top, buttonSize, buttonSize)) {
            return true;
        }
        return false;
    }

    private static int rightButtonX() {
        return (screenWidth + buttonSize) / 2;
    }

    public static boolean isRightButtonHit(int x, int y) {
        int left;
        int top;
        if (Sprite.orientation != 1 && Sprite.orientation != 2) {
            left = rightButtonX();
            top = actionRowY() - buttonSize;
        } else if (Sprite.orientation == 1) {
            left = 240 - (actionRowY() - buttonSize) - buttonSize;
            top = rightButtonX();
        } else {
            left = actionRowY() - buttonSize;
            top = 432 - rightButtonX() - buttonSize;
        }
        if (Controls.rightButton() != -1 && MathUtil.inRect(x, y, left, top, buttonSize, buttonSize)) {
            return true;
        }
        return false;
    }

    private static int leftButtonX() {
        return (screenWidth - buttonSize * 3) / 2;
    }

    public static boolean isLeftButtonHit(int x, int y) {
        int left;
        int top;
        if (Sprite.orientation != 1 && Sprite.orientation != 2) {
            left = leftButtonX();
            top = actionRowY() - buttonSize;
        } else if (Sprite.orientation == 1) {
            left = 240 - (actionRowY() - buttonSize) - buttonSize;
            top = leftButtonX();
        } else {
            left = actionRowY() - buttonSize;
            top = 432 - leftButtonX() - buttonSize;
        }
        if (Controls.leftButton() != -1 && MathUtil.inRect(x, y, left, top, buttonSize, buttonSize)) {
            return true;
        }
        return false;
    }

    // Moves the virtual stick centre; 58 is the stick radius
    public static final void moveStick(int x, int y) {
        // 68 is the 10-pixel edge margin plus the 58-pixel radius. In orientations 1 and 2 the two
        // axes swap.
        if (Sprite.orientation != 1 && Sprite.orientation != 2) {
            Controls.stickX = MathUtil.clamp(x, 68, screenWidth - 10 - 58);
            Controls.stickY = MathUtil.clamp(y, buttonTop + 58, stickMaxY());
        } else {
            Controls.stickX = MathUtil.clamp(x, buttonTop + 58, stickMaxY());
            Controls.stickY = MathUtil.clamp(y, 68, screenWidth - 10 - 58);
        }
        // These checks run after the clamps and override them.
        if (Sprite.orientation != 1 && Sprite.orientation != 2) {
            int top = Controls.stickY - 58;
            if (Controls.stickY + 58 > screenHeight) {
                Controls.stickY = screenHeight - 58;
            }
            // Runs after the bottom check, so when both apply the stick is kept clear of the top
            // buttons.
            if (top < buttonTop + buttonSize) {
                Controls.stickY = buttonTop + buttonSize + 58;
            }
        } else {
            int top = Controls.stickX - 58;
            int bottom = Controls.stickX + 58;
            if (Sprite.orientation == 1) {
                if (bottom > screenHeight - (buttonTop + buttonSize)) {
                    Controls.stickX = screenHeight - (buttonTop + buttonSize) - 58;
                    return;
                }
            } else if (top < buttonTop + buttonSize) {
                Controls.stickX = buttonTop + buttonSize + 58;
                return;
            }
        }
    }

    /**
     * When stickLow is set, the lowest centre leaves the radius plus a 4-pixel margin above the
     * bottom edge. Otherwise the stick stays one radius above buttonTop.
     */
    public static int stickMaxY() {
        if (stickLow) {
            return screenHeight - 58 - 4;
        }
        return buttonTop - 58;
    }

    /**
     * Draws only while the user's team is aiming in the listed phases. When shadow is set, every
     * dot is projected to ground level and uses frame 3.
     */
    private static void drawAimPath(Graphics graphics, boolean shadow) {
        if ((TrackManager.gameMode == 9 || TrackManager.gameMode == 8 || TrackManager.gameMode == 6) && TrackManager.controlTeam == TrackManager.getControlledTeam()
                && (TrackManager.matchState == 26 || TrackManager.matchState == 27 || TrackManager.matchState == 13 || TrackManager.matchState == 17)) {
            // Any exception raised here drops the path for this frame without an error. This
            // includes an ArithmeticException from a zero step length in the divisions below.
            try {
                if (TrackManager.aimKind == 1) {
                    int[] ballState = Engine.ball;
                    int[] target = TrackManager.getShotTarget();
                    if (ballState != null && target != null) {
                        int angle = MathUtil.angleTo(ballState, target);
                        int dist = MathUtil.distance(ballState, target);
                        int px = Integer.MIN_VALUE;
                        int py = Integer.MIN_VALUE;
                        int pz = Integer.MIN_VALUE;
                        int step = 1;
                        for (int k = 0; k < 9; k++) {
                            // The simulation runs on this copy of the first nine ball values, so
                            // Engine.ball is left unchanged.
                            pathPoint[k] = Engine.ball[k];
                        }
                        if (shadow) {
                            graphics.setColor(4233540);
                        } else {
                            graphics.setColor(24830);
                        }
                        graphics.setClip(0, 0, 240, 432);
                        switch (TrackManager.aimLoft) {
                            case 0:
                            case 1:
                            case 2:
                                {
                                    int length;
                                    int stepLen = Engine.stepLength(length = MathUtil.travelLength(dist), 4);
                                    // At least 10 steps are drawn, however short the shot.
                                    int steps = MathUtil.max(10, length / stepLen);
                                    Engine.prepareShot(ballState, target, TrackManager.aimLoft);
                                    Trajectory.init(pathPoint, 0, steps, pathPoint[0], pathPoint[1], pathPoint[2], target[0],
                                            target[1], 486, Engine.gravity, Engine.drag);
                                    // Frame 0 when the shot is on target, frame 2 otherwise.
                                    int dotFrame = TrackManager.isOnTarget(TrackManager.getShotTarget()) ? 0 : 2;
                                    // Starts at step 1, so no dot is drawn on the ball itself.
                                    for (int n = 1; n < steps; n++) {
                                        Trajectory.step(pathPoint, 0, n);
                                        int dotX = pathPoint[0];
                                        int dotY = pathPoint[1];
                                        int dotZ = pathPoint[2];
                                        int frame = dotFrame;
                                        if (shadow) {
                                            dotZ = 0;
                                            frame = 3;
                                        }
                                        worldToScreen(dotX, dotY, dotZ);
                                        pathSprite.paintFrame(graphics, screenPos[0] - cameraX, screenPos[1] - cameraY, frame, 0, 3, 0);
                                    }
                                    return;
                                }
                            case 3:
                                do {
                                    if (shadow) {
                                        pz = 0;
                                    }
                                    worldToScreen(px, py, pz);
                                    pathSprite.paintFrame(graphics, screenPos[0] - cameraX, screenPos[1] - cameraY, 0, 0, 3, 0);
                                    // Dots fall every 640 units along the aim line, at 641, 1281,
                                    // 1921 and so on, until the distance to the target is reached.
                                    step += 640;
                                    px = ballState[0] + (MathUtil.cos(angle) * step >> 16);
                                    py = ballState[1] + (MathUtil.sin(angle) * step >> 16);
                                    pz = 0;
                                } while (MathUtil.distanceTo(ballState, px, py) < dist);
                                break;
                            // Other aimLoft values draw no path.
                            default:
                                return;
                        }
                    }
                } else if (TrackManager.aimKind == 0) {
                    int[] passer = TrackManager.activePlayer;
                    int length = MathUtil.travelLengthBetween(TrackManager.ballTarget, Engine.ball);
                    int steps = MathUtil.max(10, length / Engine.passSpeed(passer, length, false));
                    Engine.preparePass(Engine.ball, TrackManager.ballTarget, TrackManager.aimLoft);
                    Trajectory.init(pathPoint, 0, steps, Engine.ball[0], Engine.ball[1], Engine.ball[2], TrackManager.ballTarget[0],
                            TrackManager.ballTarget[1], TrackManager.ballTarget[2], Engine.gravity, Engine.drag);
                    if (shadow) {
                        graphics.setColor(4233540);
                    } else {
                        graphics.setColor(24830);
                    }
                    // Unlike the shot path, the last step is included.
                    for (int n = 1; n <= steps; n++) {
                        Trajectory.step(pathPoint, 0, n);
                        int dotX = pathPoint[0];
                        int dotY = pathPoint[1];
                        int dotZ = pathPoint[2];
                        int frame = 1;
                        if (shadow) {
                            dotZ = 0;
                            frame = 3;
                        }
                        worldToScreen(dotX, dotY, dotZ);
                        pathSprite.paintFrame(graphics, screenPos[0] - cameraX, screenPos[1] - cameraY, frame, 0, 3, 0);
                    }
                }
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Changes direction and takes the first step at once.
     */
    public static void setFadingOut(boolean out) {
        fadingOut = out;
        updateFade();
    }

    // fadeState: 2 when fully faded out, 1 when fully faded in, 0 while fading
    private static void updateFade() {
        // 16 per call, so a full fade takes 16 calls either way: 255 - 15 * 16 = 15, and the next
        // call clamps to 0.
        if (fadingOut) {
            fadeOpacity = MathUtil.max(fadeOpacity -= 16, 0);
        } else {
            fadeOpacity = MathUtil.min(fadeOpacity += 16, 255);
        }
        if (fadeOpacity == 0) {
            fadeState = 2;
            return;
        }
        if (fadeOpacity == 255) {
            fadeState = 1;
            return;
        }
        fadeState = 0;
    }
	
	private static void drawFade(Graphics g, boolean onTop)
	{
	    // Draws only when onTop matches whether the mode is 16 or 7, and never in mode 13 or on
	    // screen 7; otherwise fadeState keeps its last value.
	    if( ( (!onTop && ( (TrackManager.gameMode == 16) || (TrackManager.gameMode == 7) ) ) || (onTop && 
	            ( (TrackManager.gameMode != 16) && (TrackManager.gameMode != 7) ) ) )
	    	&& (TrackManager.gameMode != 13) && GameCanvas.screen != 7) 
	    {
	        // Level 0 draws nothing and marks the fade finished.
	        if ( fadeOpacity == 0 ) 
	        {
	            fadeState = 2;
	            return;
	        }

	        //size of each black cell, scaled from the fade level (0..255) to 0..20
	        // Scales level 0..255 to a cell size of 0..20, e.g. 128 gives 32768/255=128, then
	        // 128*20>>8 = 10.
	        int cellSize = (fadeOpacity << 8) / 255 * 20 >> 8;
	        
	        g.setClip(0, 0, 240, 432);
	        g.setColor(0);

	        for (int cellY = 0; cellY < 432; cellY += 20) 
	        {
	            for (int cellX = 0; cellX < 240; cellX += 20) 
	            {
	                // Centres each square in its 20x20 cell; the shift applies to (20 - size), so
	                // size 10 gives offset 5.
	                g.fillRect(cellX + (20 - cellSize >> 1), cellY + (20 - cellSize >> 1), cellSize, cellSize);
	            }
	        }

	        // At level 255 the squares are 20 wide, so the screen is fully covered.
	        if ( fadeOpacity == 255 ) 
	        {
	            fadeState = 1;
	            return;
	        }
	        fadeState = 0;
	    }
	}
	
	public static void startRefereeCard(int x, int y, int[] cardFrames) 
	{    
        refereeWorldX = TrackManager.foulSpot[0] - 20 * 64;
        refereeWorldY = TrackManager.foulSpot[1];
        refereeFrameCount = cardFrames.length;
		refereeFrameIndex = 0;
		refereeFrameCountdown = refereeFrameDelay;
		refereeAnimDone = false;
		refereePalette = 0;
		refereeCardPalette = 0;
		refereeFrames = cardFrames;
    }

    private static void drawReferee(Graphics g, int x, int y, int frame) {

		// Anchors the frame bottom-centre on (x, y) using frame 0's size.
		refereeSprite.paintFrame(g, x - (refereeSprite.getFrameWidth(0) >> 1), y - refereeSprite.getFrameHeight(0), frame, refereePalette, 20, 0);
		refereeCardSprite.paintFrame(g, x - (refereeSprite.getFrameWidth(0) >> 1), y - refereeSprite.getFrameHeight(0), frame, refereeCardPalette, 20, 0);
	}
}
