import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Display {
  private static int viewHeight3;
  public static boolean needsRedraw;
  private static int bitsA = 329472;
  private static int frameDelay = 16;
  private static int depthScale = 129;
  private static int bitsB = 286305;
  public static int cameraX;
  public static int cameraY;
  private static Image sheetImage;
  private static Graphics bufferGraphics;
  private static Image crowdImage;
  private static short[] crowdCells;
  private static Sprite grassSprite;
  private static Image bannerImage;
  private static int[] colorTable2;
  private static short[] heightMap;
  private static byte[] byteTable;
  private static byte[] byteTableAlt;
  private static Image bounceSpotImage;
  private static Image arrowImage;
  private static Sprite enemyPool;
  private static Sprite itemPool;
  private static int[][] backdropPositions;
  private static Sprite bulletPool;
  private static int[] enemyHealth;
  private static int particleMargin;
  private static int coins;
  private static int particleFrameB;
  private static Sprite bossSprite;
  private static int[] flashData;
  private static int[] flashPosition;
  private static int[] flashFrame;
  private static boolean[] visibleFlags;
  private static Sprite crowdFlagSprite;
  private static int[][] crowdFlags;
  private static Sprite[] bannerSprites;
  private static int[] bannerData;
  private static Sprite coinSprite;
  private static Sprite cornerSprite;
  private static Sprite ballSprite;
  private static int[] adData;
  public static int screenMode;
  public static int viewWidth2;
  public static int viewHeight2;
  private static Sprite[] lineSprites;
  private static Sprite ballSprite5;
  private static int cornerFlagWidth;
  private static int cornerFlagHeight;
  private static Sprite buttonSprite;
  private static int[][] buttonRects;
  private static Sprite bannerSprite;
  private static int bannerX;
  private static int bannerY;
  private static int[] bannerOffsets;
  private static Sprite boomSprite;
  private static int boomWidth;
  private static int boomHeight;
  private static int[][] boomPositions;
  private static int[] boomFrames;
  private static Sprite adBoardsSprite;
  private static Sprite adBoardSprite;
  private static Sprite botAdsSprite;
  private static int adBoardFrameWidth;
  private static int animStepB;
  private static Sprite ballSprite6;
  private static Sprite botTrackSprite;
  private static Sprite crowdSprite;
  private static Sprite gemSprite;
  private static Sprite keySprite;
  private static Sprite fenceSprite;
  private static int[] adData17;
  private static Sprite arrowSprite;
  private static Sprite wallSprite;
  private static Sprite chestSprite;
  private static Sprite doorKeySprite;
  private static Sprite benchSprite;
  private static Sprite flagSprite;
  private static Sprite boardSprite;
  private static int netWobbleWidth;
  private static int netWobbleHeight;
  private static int[] adData21;
  private static Sprite netWobbleSprite;
  private static int[] platformOffsets;
  public static boolean replayActive;
  private static int soundTimerA;
  private static int soundTimerB;
  private static int musicTempo;
  private static int frameLimit;
  private static int aimX;
  private static int aimY;
  private static int[] adData22;
  /**
   * Filled by updateCamera and read by callers right after each call.
   */
  public static int[] screenPos = new int[2];
  public static int homeSide;
  private static Sprite ballSprite1;
  private static Sprite ballSprite2;
  private static short[] cardSlots;
  private static Sprite ballSprite3;
  private static Sprite ballSprite4;
  public static Camera camera;
  private static Camera cameraBase;
  private static Sprite climbSprite;
  private static Sprite playerNameSprite;
  private static Sprite cardSprite;
  private static Sprite frameSprite;
  private static int damageB;
  private static int damageC;
  private static int hudRightX;
  private static int frameY;
  private static Sprite[] effectSprites;
  private static int[][][] gridOffsets;
  private static int barWidthA;
  private static int barHeightA;
  private static int barWidthB;
  private static int barHeightB;
  private static int barWidthC;
  private static int barHeightC;
  private static int bufferLength;
  private static short[] animFrames;
  private static Sprite blinkCursor;
  private static int[] dialogOffsetsX;
  private static int[] dialogOffsetsY;
  private static short[][] dialogText;
  private static Sprite[] ballSprites;
  private static Sprite[][] playerSprites;
  private static Sprite[] overlaySprites;
  public static int goalkeeperWidth;
  public static int mapOffsetY;
  private static short[][] attackTable;
  private static Sprite entitySprite;
  private static int[] kitColorsA;
  private static int[] kitColorsB;
  /**
   * Rows 0 and 1 supply the five home and away kit keys used in stage 0; row 2 is not read here.
   */
  public static int[][] kitIndexTable = new int[3][5];
  private static int[] dotPixels;
  private static Image[] boxIcons;
  private static Camera logText;
  private static int[] intArrayY;
  private static Sprite cameraSprite;
  private static int[] cameraStepValues;
  public static int hudTime;
  private static int[][] entityPositions;
  private static int[][] entityCommands;
  private static byte[] colorBuffer;
  private static int colorBufferSize;
  private static int[] hudPositions;
  private static boolean[][] drawnFlags;
  private static int crowdLimit;
  private static Sprite hudSprite;
  private static int hudBaseYOffset;
  private static int hudFlashB;
  private static int hudFlashC;
  private static boolean hudDirty;
  private static Sprite pathSprite;
  private static int fadeLevel2;
  private static boolean fadeOut;
  protected static int[] messageTableX;
  protected static int[] messageTableY;
  private static Sprite messageSprite;
  private static Sprite lowerSprite;

  /**
   * Loads one numbered stage, 0 to 6, of display assets; any other value only sets the view size
   * and calls loadAssets.
   */
  public static void initPhase(int phase) {
    try {
      int stage = phase;
      // Modes 1 and 2 use a 432 x 240 landscape view; every other mode uses 240 x 432 portrait.
      if (screenMode != 1 && screenMode != 2) {
        viewWidth2 = 240;
        viewHeight2 = 432;
      } else {
        viewWidth2 = 432;
        viewHeight2 = 240;
      }

      viewHeight3 = viewHeight2;
      needsRedraw = true;
      // This runs for every stage before the stage-specific loads, so each case may rely on what
      // it set.
      loadAssets(stage);
      switch(stage) {
        case 0:
          hudSprite = Sprite.load("/touchcontrols.spr");
          hudBaseYOffset = hudSprite.getFrameWidth(0) + 20;
          hudFlashB = hudSprite.getFrameWidth(18);
          // climbSprite and playerNameSprite must already be set by loadAssets(0); if either is
          // null the exception ends this phase and sets loadFailed.
          hudFlashC = MathTables.max(10, damageB + climbSprite.getFrameHeight(0));
          // damageC keeps the value from before the increment, so hudRightX ends up one pixel
          // right of it and frameY 15 below it.
          hudRightX = viewHeight2 - playerNameSprite.getFrameHeight(0) - hudSprite.getFrameHeight(18) - 1;
          damageC = hudRightX;
          hudRightX++;
          frameY = damageC + 15;
          hudDirty = true;
          // The fade starts fully opaque (255), fading out, only outside lite mode.
          if (!Level.liteMode) {
            fadeLevel2 = 255;
            fadeOut = true;
            updateFade();
          }

          kitColorsA = new int[]{16766881, 9002575, 12884600, 10859450};
          kitColorsB = new int[]{15061603, 7820353, 3158064, 12679976, 16766881, 9002575, 12884600};
          playerSprites = new Sprite[3][5];
          overlaySprites = new Sprite[3];
          int[] colorKeys = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
          String prefix = "/fifa10_xlarge_";
          // Each kit table is copied as a 93-byte block, 31 colours of 3 bytes to match the count
          // 31 passed to Sprite.load, so 1302 bytes hold 14 blocks; the loads below fill at most 7
          // (offset 558 + 93 = 651).
          byte[] palette = new byte[1302];
          colorKeys[0] = kitIndexTable[0][0];
          colorKeys[1] = kitIndexTable[0][1];
          colorKeys[2] = kitIndexTable[0][2];
          colorKeys[3] = kitIndexTable[0][3];
          colorKeys[4] = kitIndexTable[0][4];
          byte[] homeKit = buildColorTable(colorKeys);
          colorKeys[0] = kitIndexTable[1][0];
          colorKeys[1] = kitIndexTable[1][1];
          colorKeys[2] = kitIndexTable[1][2];
          colorKeys[3] = kitIndexTable[1][3];
          colorKeys[4] = kitIndexTable[1][4];
          byte[] awayKit = buildColorTable(colorKeys);
          // From here on colorKeys[0..4] all hold kitColorsA[3], and every later table varies only
          // slots 5 to 8 while keeping the slots set before it.
          colorKeys[0] = kitColorsA[3];
          colorKeys[1] = kitColorsA[3];
          colorKeys[2] = kitColorsA[3];
          colorKeys[3] = kitColorsA[3];
          colorKeys[4] = kitColorsA[3];
          byte[] neutralKit = buildColorTable(colorKeys);
          System.arraycopy(homeKit, 0, palette, 0, 93);
          System.arraycopy(awayKit, 0, palette, 93, 93);
          System.arraycopy(neutralKit, 0, palette, 186, 93);
          playerSprites[2][0] = Sprite.load(prefix + "goalkeeper_pg00.spr", neutralKit, 0, 31, 1, false);
          // The fifth Sprite.load argument equals the number of 93-byte blocks filled before each
          // call: goalkeeper 1, outfield 2, default group 3.
          playerSprites[1][0] = Sprite.load(prefix + "outfield_pg00.spr", palette, 0, 31, 2, false);
          playerSprites[0][0] = Sprite.load(prefix + "default_group_pg00.spr", palette, 0, 31, 3, false);
          overlaySprites[0] = Sprite.load("/legs_pg00.spr", palette, 0, 31, 3, false);
          byte[] firstShade;
          byte[] secondShade;
          // With homeSide > 0 the block at offset 186 still holds the first neutralKit; otherwise
          // thirdShade overwrites it before the next loads.
          if (homeSide > 0) {
            colorKeys[5] = kitIndexTable[0][3];
            firstShade = buildColorTable(colorKeys);
            colorKeys[5] = kitIndexTable[1][3];
            secondShade = buildColorTable(colorKeys);
          } else {
            colorKeys[5] = kitColorsA[0];
            firstShade = buildColorTable(colorKeys);
            colorKeys[5] = kitColorsA[1];
            secondShade = buildColorTable(colorKeys);
            colorKeys[5] = kitColorsA[2];
            byte[] thirdShade = buildColorTable(colorKeys);
            System.arraycopy(thirdShade, 0, palette, 186, 93);
          }

          colorKeys[5] = kitColorsA[3];
          neutralKit = buildColorTable(colorKeys);
          System.arraycopy(neutralKit, 0, palette, 279, 93);
          System.arraycopy(firstShade, 0, palette, 0, 93);
          System.arraycopy(secondShade, 0, palette, 93, 93);
          // The goalkeeper reads the rebuilt neutralKit, now with slot 5 set, and not the palette
          // buffer.
          playerSprites[2][1] = Sprite.load(prefix + "goalkeeper_pg01.spr", neutralKit, 0, 31, 1, false);
          playerSprites[1][1] = Sprite.load(prefix + "outfield_pg01.spr", palette, 0, 31, 3, false);
          playerSprites[0][1] = Sprite.load(prefix + "default_group_pg01.spr", palette, 0, 31, 4, false);
          colorKeys[6] = kitColorsA[0];
          byte[] shadeA = buildColorTable(colorKeys);
          colorKeys[6] = kitColorsA[1];
          byte[] shadeB = buildColorTable(colorKeys);
          colorKeys[6] = kitColorsA[2];
          byte[] shadeC = buildColorTable(colorKeys);
          System.arraycopy(shadeA, 0, palette, 0, 93);
          System.arraycopy(shadeB, 0, palette, 93, 93);
          System.arraycopy(shadeC, 0, palette, 186, 93);
          playerSprites[2][2] = Sprite.load(prefix + "goalkeeper_pg02.spr", palette, 0, 31, 3, false);
          playerSprites[1][2] = Sprite.load(prefix + "outfield_pg02.spr", palette, 0, 31, 3, false);
          playerSprites[0][2] = Sprite.load(prefix + "default_group_pg02.spr", palette, 0, 31, 3, false);
          overlaySprites[1] = Sprite.load("/legskin.spr", palette, 0, 31, 3, false);
          colorKeys[8] = kitColorsB[0];
          byte[] tone0 = buildColorTable(colorKeys);
          colorKeys[8] = kitColorsB[1];
          byte[] tone1 = buildColorTable(colorKeys);
          colorKeys[8] = kitColorsB[2];
          byte[] tone2 = buildColorTable(colorKeys);
          colorKeys[8] = kitColorsB[3];
          byte[] tone3 = buildColorTable(colorKeys);
          colorKeys[8] = kitColorsB[4];
          byte[] tone4 = buildColorTable(colorKeys);
          colorKeys[8] = kitColorsB[5];
          byte[] tone5 = buildColorTable(colorKeys);
          colorKeys[8] = kitColorsB[6];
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
          overlaySprites[2] = Sprite.load("/legs_pg01.spr", palette, 0, 31, 4, false);
          // Rows match playerSprites: 2 goalkeeper, 1 outfield, 0 default group, so the same index
          // selects a sprite set and its lookup.
          attackTable = new short[3][];
          attackTable[2] = ResourceLoader.loadShortArray(prefix + "goalkeeper_lookup", false);
          attackTable[1] = ResourceLoader.loadShortArray(prefix + "outfield_lookup", false);
          attackTable[0] = ResourceLoader.loadShortArray(prefix + "default_group_lookup", false);
          goalkeeperWidth = playerSprites[2][2].getFrameWidth(0);
          mapOffsetY = playerSprites[2][0].getFrameHeight(0);
          entitySprite = Sprite.load("/shadows.spr");
          entityPositions = new int[128][2];
          entityCommands = new int[128][4];
          // half of the even-rounded view height plus a 40 pixel margin
          colorBufferSize = (viewHeight2 + 1 & -2) + 40 >> 1;
          colorBuffer = new byte[colorBufferSize];
          hudPositions = new int[128];
          drawnFlags = new boolean[2][18];
          break;
        case 1:
          loadPitchAssets();
          break;
        case 2:
          flagSprite = Sprite.load("/net_shad_multibox_new.spr");
          boardSprite = Sprite.load("/net_multibox_new_wobble.spr");
          adData21 = ResourceLoader.loadIntArray("/ad21.bin", true);
          netWobbleWidth = boardSprite.getFrameWidth(0);
          netWobbleHeight = boardSprite.getFrameHeight(0);
          netWobbleSprite = Sprite.load("/net_wobble.spr");
          replayActive = false;
          platformOffsets = new int[]{1, 2, 3, 2, 1, 0, 1, 1, 1, 2, 3, 2, 1, 0};
          arrowImage = ResourceLoader.loadImage("/ball.png");
          bounceSpotImage = ResourceLoader.loadImage("/bouncespot.png");
          ballSprites = new Sprite[3];
          ballSprites[2] = Sprite.load("/ball_goalkeeper.spr");
          ballSprites[0] = Sprite.load("/ball_common.spr");
          ballSprites[1] = Sprite.load("/ball_outfield.spr");
          if (!Level.liteMode) {
            // One short per frame over 60 * 9 frame-rate periods: frameRate 24 gives 12960
            // entries, 12 gives 6480.
            bufferLength = 60 * GameCanvas.frameRate * 9;
            blinkCursor = Sprite.load("/replay_icons.spr");
            Sprite.load("/replay_buttons.spr");
            animFrames = new short[bufferLength];
            dialogText = new short[6][];
            dialogOffsetsY = new int[6];
            dialogOffsetsX = new int[6];
            resetTrackState();
            barWidthB = 120;
            barHeightB = 48;
            barWidthA = 72;
            barHeightA = 48;
            barWidthC = 72;
            barHeightC = 24;
            // Bar sizes are halved for any rate other than 24; all the base sizes are even, so
            // 120, 48, 72 and 24 become 60, 24, 36 and 12 exactly.
            if (GameCanvas.frameRate != 24) {
              barWidthB /= 2;
              barHeightB /= 2;
              barWidthA /= 2;
              barHeightA /= 2;
              barWidthC /= 2;
              barHeightC /= 2;
            }
          }
          break;
        case 3:
          loadAnimation();
          // palette byte count is stored little-endian at offsets 4 and 5
          byte[] paletteData = ResourceLoader.loadByteArray("/skidmarkspal.bin");
          // The size is little-endian, so bytes 96 and 0 give 96, which is 32 colours after
          // division by 3.
          int paletteSize = (paletteData[4] & 255) + ((paletteData[5] & 255) << 8);
          int paletteOffset = 8;
          // The data starts after an 8-byte header; homeSide 0 skips the first palette, so the
          // file must hold two palettes of the same size back to back.
          if (homeSide == 0) {
            paletteOffset += paletteSize;
          }

          bulletPool = Sprite.load("/skidmarks.spr", paletteData, paletteOffset, paletteSize / 3, 2, true);
          enemyHealth = new int[128];
          // particleFrameB and coins always take opposite values, 0 and 1, chosen by homeSide.
          if (homeSide == 0) {
            particleFrameB = 1;
            coins = 0;
          } else {
            particleFrameB = 0;
            coins = 1;
          }

          particleMargin = bulletPool.getFrameWidth(0) >> 1;
          clearTrail();
          cameraSprite = loadSpriteSet(9, "/manager.spr", 0);
          cameraStepValues = new int[]{12, 6, 3, 8, 6, 6};
          hudTime = 120;
          // Unlike the bar sizes, this is halved only when the rate is exactly 12, giving 60.
          if (GameCanvas.frameRate == 12) {
            hudTime /= 2;
          }

          paletteData = ResourceLoader.loadByteArray("/refereepal.bin");
          paletteSize = (paletteData[4] & 255) + ((paletteData[5] & 255) << 8);
          messageSprite = Sprite.load("/referee.spr", paletteData, 8, paletteSize / 3, 1, true);
          paletteData = ResourceLoader.loadByteArray("/ref_cardpal.bin");
          paletteSize = (paletteData[4] & 255) + ((paletteData[5] & 255) << 8);
          lowerSprite = Sprite.load("/ref_card.spr", paletteData, 8, paletteSize / 3, 2, true);
          messageTableX = new int[]{0, 0, 0, 0, 1, 2, 3, 3, 3, 3, 3, 3, 3, 3, 2, 1, 0, 0, 0, 0};
          messageTableY = new int[]{0, 0, 0, 0, 1, 2, 3, 3, 3, 3, 2, 1, -1, 1, 2, 3, 3, 3, 3, 3, 3, 2, 1, 0, 0, 0};
          pathSprite = Sprite.load("/setpiece.spr");
          loadSprites();
          break;
        case 4:
          ballSprite5 = Sprite.load("/corner_flag.spr");
          cornerFlagWidth = ballSprite5.getFrameWidth(0);
          cornerFlagHeight = ballSprite5.getFrameHeight(0);
          buttonSprite = Sprite.load("/corner_shad.spr");
          buttonRects = new int[4][2];
          // Each projected corner is read out of screenPos right after its updateCamera call and
          // before the next call refills it.
          updateCamera(0, 0, 0);
          buttonRects[0][0] = screenPos[0];
          buttonRects[0][1] = screenPos[1];
          updateCamera(0, 32015, 0);
          buttonRects[1][0] = screenPos[0];
          buttonRects[1][1] = screenPos[1];
          updateCamera(24622, 0, 0);
          buttonRects[2][0] = screenPos[0];
          buttonRects[2][1] = screenPos[1];
          updateCamera(24622, 32015, 0);
          buttonRects[3][0] = screenPos[0];
          buttonRects[3][1] = screenPos[1];
          // For venue type 2, boomSprite, boomPositions and boomFrames are not assigned here, and
          // cones and the train fence load instead.
          if (TrackManager.venueType != 2) {
            boomSprite = Sprite.load("/boom.spr");
            boomWidth = boomSprite.getFrameWidth(0);
            boomHeight = boomSprite.getFrameHeight(0);
            boomPositions = new int[16][2];
            // The 16 boom points lie outside the corner extent (negative, or past 24622 and
            // 32015); boomFrames below holds one frame per point, in the same order.
            updateCamera(-743, -1204, 0);
            boomPositions[0][0] = screenPos[0];
            boomPositions[0][1] = screenPos[1];
            updateCamera(-743, 33219, 0);
            boomPositions[1][0] = screenPos[0];
            boomPositions[1][1] = screenPos[1];
            updateCamera(25237, -1204, 0);
            boomPositions[2][0] = screenPos[0];
            boomPositions[2][1] = screenPos[1];
            updateCamera(25237, 33219, 0);
            boomPositions[3][0] = screenPos[0];
            boomPositions[3][1] = screenPos[1];
            updateCamera(-1152, 5335, 0);
            boomPositions[4][0] = screenPos[0];
            boomPositions[4][1] = screenPos[1];
            updateCamera(-1152, 10670, 0);
            boomPositions[5][0] = screenPos[0];
            boomPositions[5][1] = screenPos[1];
            updateCamera(-1152, 21340, 0);
            boomPositions[6][0] = screenPos[0];
            boomPositions[6][1] = screenPos[1];
            updateCamera(-1152, 26675, 0);
            boomPositions[7][0] = screenPos[0];
            boomPositions[7][1] = screenPos[1];
            updateCamera(25646, 5335, 0);
            boomPositions[8][0] = screenPos[0];
            boomPositions[8][1] = screenPos[1];
            updateCamera(25646, 10670, 0);
            boomPositions[9][0] = screenPos[0];
            boomPositions[9][1] = screenPos[1];
            updateCamera(25646, 21340, 0);
            boomPositions[10][0] = screenPos[0];
            boomPositions[10][1] = screenPos[1];
            updateCamera(25646, 26675, 0);
            boomPositions[11][0] = screenPos[0];
            boomPositions[11][1] = screenPos[1];
            updateCamera(6155, -1408, 0);
            boomPositions[12][0] = screenPos[0];
            boomPositions[12][1] = screenPos[1];
            updateCamera(18465, -1408, 0);
            boomPositions[13][0] = screenPos[0];
            boomPositions[13][1] = screenPos[1];
            updateCamera(6155, 33423, 0);
            boomPositions[14][0] = screenPos[0];
            boomPositions[14][1] = screenPos[1];
            updateCamera(18465, 33423, 0);
            boomPositions[15][0] = screenPos[0];
            boomPositions[15][1] = screenPos[1];
            boomFrames = new int[]{0, 2, 2, 0, 1, 1, 1, 1, 1, 1, 1, 1, 4, 4, 3, 3};
          }

          if (TrackManager.venueType == 2) {
            bannerSprite = Sprite.load("/cones.spr");
            bannerX = bannerSprite.getFrameWidth(0);
            bannerY = bannerSprite.getFrameHeight(0);
            bannerOffsets = ResourceLoader.loadIntArray("/ad23.bin", true);
          }

          if (TrackManager.venueType == 2) {
            doorKeySprite = Sprite.load("/train_fence.spr");
            chestSprite = Sprite.load("/train_fence_side.spr");
          }

          initCrowdFlags();
          initFlash();
          initBanners();
          break;
        case 5:
          loadMud();
          // The venue 2 stadium pieces are skipped, so those fields are not assigned in this
          // stage.
          if (TrackManager.venueType != 2) {
            adBoardsSprite = Sprite.load("/adboards.spr");
            adBoardSprite = Sprite.load("/ad_boards.spr");
            adBoardFrameWidth = adBoardSprite.getFrameWidth(0);
            botAdsSprite = Sprite.load("/bot_ads.spr");
          }

          animStepB = 40;
          if (TrackManager.venueType != 2) {
            ballSprite6 = Sprite.load("/track_grass.spr");
          }

          botTrackSprite = Sprite.load("/bot_track.spr");
          if (TrackManager.venueType != 2) {
            arrowSprite = Sprite.load("/top_wall.spr");
          }

          if (TrackManager.venueType != 2) {
            wallSprite = Sprite.load("/wall.spr");
          }

          if (TrackManager.venueType != 2) {
            crowdSprite = loadSpriteSet(9, "/crowd.spr", 2);
            gemSprite = Sprite.load("/steps.spr");
            keySprite = loadSpriteSet(9, "/steps3.spr", 2);
            fenceSprite = Sprite.load("/fence.spr");
            adData17 = ResourceLoader.loadIntArray("/ad17.bin", true);
          }

          if (TrackManager.venueType != 2) {
            benchSprite = Sprite.load("/bench.spr");
          }

          if (TrackManager.venueType != 2) {
            coinSprite = Sprite.load("/curve_track.spr");
          }

          if (TrackManager.venueType != 2) {
            cornerSprite = loadSpriteSet(9, "/stad_corner.spr", 2);
          }

          initPeople();
          break;
        case 6:
          crowdLimit = 84;
          // Halved only when the rate is exactly 12, giving 42.
          if (GameCanvas.frameRate == 12) {
            crowdLimit /= 2;
          }

          if (TrackManager.venueType == 2) {
            // These are half the corner extent, 24622 / 2 and 32015 / 2 rounded down, so the fixed
            // camera is centred on that point.
            aimX = 12311;
            aimY = 16007;
            updateCamera(aimX, aimY, 0);
            // Subtracting half the view puts the projected point mid-screen, e.g. a 240-wide view
            // gives screenPos[0] - 120.
            cameraX = screenPos[0] - (viewWidth2 >> 1);
            cameraY = screenPos[1] - (viewHeight2 >> 1);
          }

          frameLimit = GameCanvas.frameRate;
          // Integer division truncates at each step: width 240 gives 240000 / 350 = 685, then 68;
          // width 432 gives 123.
          soundTimerA = 1000 * viewWidth2 / 350 / 10;
          // Width 240 gives -24 here and 24 for musicTempo; width 432 gives -43 and 43.
          soundTimerB = -(viewWidth2 / 10);
          musicTempo = viewWidth2 / 10;
          adData22 = ResourceLoader.loadIntArray("/ad22.bin", true);
          initStars();
          initTables();
          needsRedraw = true;
      }

    } catch (Exception e) {
      // Any exception ends the current phase part-way; fields assigned before the failure keep
      // their new values and later ones keep their old values.
      GameCanvas.loadFailed = 1;
    }
  }

  /**
   * Drops references so the loaded data can be reclaimed; fields set in initPhase but not listed
   * here, such as attackTable, the bar sizes and adData21, keep their values.
   */
  public static void releaseAssets() {
    byte clearReplay = 0;

    try {
      bufferGraphics = null;
      sheetImage = null;
      crowdImage = null;
      crowdCells = null;
      grassSprite = null;
      heightMap = null;
      byteTable = null;
      byteTableAlt = null;
      bannerImage = null;
      playerSprites = null;
      overlaySprites = null;
      entitySprite = null;
      cameraSprite = null;
      messageSprite = null;
      lowerSprite = null;
      messageTableX = null;
      messageTableY = null;
      entityPositions = null;
      entityCommands = null;
      colorBuffer = null;
      hudPositions = null;
      drawnFlags = null;
      ballSprite5 = null;
      buttonSprite = null;
      buttonRects = null;
      boomSprite = null;
      boomPositions = null;
      bannerSprite = null;
      doorKeySprite = null;
      chestSprite = null;
      bulletPool = null;
      enemyHealth = null;
      enemyPool = null;
      itemPool = null;
      backdropPositions = null;
      ballSprite1 = null;
      ballSprite2 = null;
      ballSprite3 = null;
      cardSlots = null;
      effectSprites = null;
      gridOffsets = null;
      camera = null;
      cameraBase = null;
      climbSprite = null;
      playerNameSprite = null;
      cardSprite = null;
      frameSprite = null;
      ballSprite4 = null;
      dotPixels = null;
      boxIcons = null;
      logText = null;
      intArrayY = null;
      arrowImage = null;
      bounceSpotImage = null;
      ballSprites = null;
      crowdFlagSprite = null;
      crowdFlags = null;
      bossSprite = null;
      flashPosition = null;
      flashFrame = null;
      flashData = null;
      visibleFlags = null;
      bannerSprites = null;
      bannerData = null;
      adBoardsSprite = null;
      adBoardSprite = null;
      botAdsSprite = null;
      ballSprite6 = null;
      botTrackSprite = null;
      arrowSprite = null;
      wallSprite = null;
      crowdSprite = null;
      gemSprite = null;
      keySprite = null;
      fenceSprite = null;
      adData17 = null;
      benchSprite = null;
      coinSprite = null;
      cornerSprite = null;
      ballSprite = null;
      adData = null;
      boardSprite = null;
      flagSprite = null;
      netWobbleSprite = null;
      if (!Level.liteMode) {
        blinkCursor = null;
        if (clearReplay != 0) {
          animFrames = null;
          dialogText = null;
          dialogOffsetsY = null;
          dialogOffsetsY = null;
        }
      }

      pathSprite = null;
      // The loop assumes lineSprites has at least 18 entries; a shorter array throws, sets
      // loadFailed and leaves hudSprite set.
      if (lineSprites != null) {
        for(int index = 0; index < 18; ++index) {
          lineSprites[index] = null;
        }
      }

      hudSprite = null;
    } catch (Exception e) {
      GameCanvas.loadFailed = 1;
    }

  }
}
