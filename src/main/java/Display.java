import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The class is final and all of its state is static, so every field is a single copy shared by the
 * whole program. The values set here are applied once, at class load, and nothing here restores
 * them afterwards.
 */
public final class Display {
    private static int repaintFlags;
    public static int time;
    public static boolean needsRepaint;
    private static int cameraTilt = -5251;
    private static int bitsA = 329472;
    /**
     * fadeLevel is derived from this value only when the class loads, so later writes here do not
     * change fadeLevel. This field must stay declared above fadeLevel, because a forward reference
     * by simple name would not compile.
     */
    private static int horizonDepth = 99840;
    /**
     * 19 << 3 is 19 * 8, so this starts at 152.
     */
    private static int offsetX = 19 << 3;
    private static int frameDelay = 16;
    private static int depthScale = 129;
    private static int bitsB = 286305;
    // horizonDepth rescaled to a 0..256 range
    private static int fadeLevel = (int) (horizonDepth / 24622.0F * 256.0F);
    public static int cameraX;
    public static int cameraY;
    private static int viewHeight3;
    private static int frameCounter2;
    private static Image sheetImage;
    private static Graphics sheetGraphics;
    private static Image crowdImage;
    private static short[] crowdCells;
    private static Sprite grassSprite;
    private static byte[] levelData;
    private static int grassRowA;
    private static int grassRowB;
    private static int cellsPerRow;
    private static Image bannerImage;
    private static int[] colorTable2;
    private static int[] drawOrder;
    private static short[] heightMap;
    private static byte[] byteTable;
    private static byte[] byteTableAlt;
    private static Image bounceSpotImage;
    private static Image arrowImage;
    private static int viewWidth;
    private static int viewHeight;
    private static int extraOffset = 0;
    private static Sprite enemyPool;
    private static Sprite itemPool;
    private static int[][] backdropPositions;
    private static Sprite bulletPool;
    private static int[] enemyHealth;
    private static int particleMargin;
    private static int lives;
    private static int coins;
    private static int particleFrameB;
    private static Sprite bossSprite;
    private static int[] flashData;
    private static int[] flashPosition;
    private static int[] flashFrame;
    private static boolean[] flagArray;
    private static Sprite crowdFlagSprite;
    private static int[][] crowdFlags;
    private static int flagWidth;
    private static int flagHeight;
    private static Sprite[] bannerSprites;
    private static int[] bannerData;
    private static Sprite coinSprite;
    private static Sprite cornerSprite;
    private static Sprite ballSprite;
    private static Sprite dustSprite;
    private static Sprite ladderSprite;
    private static Sprite cornerSprite2;
    private static int[] adData;
    private static int marginLeft;
    private static int marginTop;
    public static int screenMode;
    public static int viewWidth2;
    public static int viewHeight2;
    private static Sprite[] lineSprites;
    private static String[] menuLabels;
    private static int[] adData2;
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
    private static int animStepC;
    private static int animStepD;
    private static int altScrollX;
    private static int altScrollFrame;
    private static Sprite ballSprite6;
    private static Sprite botTrackSprite;
    private static Sprite crowdSprite;
    private static Sprite gemSprite;
    private static Sprite keySprite;
    private static Sprite fenceSprite;
    private static int[] adData17;
    private static Sprite arrowSprite;
    private static Sprite poleSprite;
    private static Sprite chestSprite;
    private static Sprite doorKeySprite;
    private static Sprite benchSprite;
    /**
     * These four pairs use two first values (10948 and 13674) and two second values (0 and 32015),
     * and they list every combination of them. Each inner array has exactly two entries.
     */
    private static int[][] spawnPoints = { { 10948, 0 },
            { 13674, 0 },
            { 10948, 32015 },
            { 13674, 32015 }
    };
    private static Sprite flagSprite;
    private static Sprite boardSprite;
    private static int netWobbleWidth;
    private static int netWobbleHeight;
    private static int[] adData21;
    private static Sprite netWobbleSprite;
    private static int currentIndex;
    private static int[] platformOffsets;
    public static boolean replayActive;
    private static int soundTimerA;
    private static int soundTimerB;
    private static int musicTempo;
    private static int frameLimit;
    private static int frameCounter;
    private static int lastState;
    private static boolean musicPlaying;
    private static int fadeStepA;
    private static int fadeStepB;
    private static int fadeStepC;
    private static int fadeTargetA;
    private static int currentStep;
    private static int fadeTargetC;
    private static int volumeLevelA;
    private static int volumeLevelB;
    private static int volumeLevelC;
    private static int[] soundVolumes;
    private static int aimX;
    private static int aimY;
    private static int pauseStep;
    private static boolean fullScreen;
    private static boolean inMenu;
    private static boolean gameOver;
    private static boolean flipLayout;
    private static int scrollSpeedX;
    private static int scrollSpeedY;
    private static int[] adData22;
    /**
     * This array is allocated once at load with two zeroed entries. It is a shared array, so every
     * holder of the reference sees writes made through it.
     */
    public static int[] screenPos = new int[2];
    public static int homeSide;
    private static int[] hitBoxes;
    private static int[] hitBoxWidths;
    private static int[] hitBoxHeights;
    private static int[] hitBoxOffsetsX;
    private static int[] hitBoxOffsetsY;
    private static int[][] paletteColors;
    private static int counterN;
    private static int activeFlag;
    private static Sprite ballSprite1;
    private static Sprite ballSprite2;
    private static short[] cardSlots;
    private static boolean[] flags;
    private static int iconFrame;
    private static Sprite ballSprite3;
    /**
     * This array is allocated once at load with two zeroed entries and is shared by every method
     * that reads or writes it.
     */
    private static int[] drawPos = new int[2];
    private static Sprite ballSprite4;
    public static TextBuffer camera;
    private static TextBuffer cameraBase;
    private static Sprite climbSprite;
    private static Sprite playerNameSprite;
    private static Sprite cardSprite;
    private static Sprite frameSprite;
    private static int damageA;
    private static int damageB;
    private static int damageC;
    private static int damageD;
    private static int hudRightX;
    private static int frameY;
    private static Sprite[] effectSprites;
    private static int effectCount;
    private static int[][][] gridOffsets;
    private static int difficultyIndex;
    private static int eventArg;
    public static boolean debugMode;
    private static int barWidthA;
    private static int barHeightA;
    private static int barWidthB;
    private static int barHeightB;
    private static int barWidthC;
    private static int barHeightC;
    private static int bufferLength;
    private static short[] animFrames;
    private static int animIndex;
    private static boolean bossActive;
    private static int bossPhase;
    private static int bossHealth;
    private static int bossTimer;
    private static short[] bossFrames;
    private static int frameBase;
    private static int particleLife;
    private static int particleSpeed;
    private static int markerFlagA;
    private static int markerFlagB;
    private static int markerCountA;
    private static int markerCountB;
    public static boolean musicOn;
    private static int flashTimer;
    private static int flashColor;
    public static boolean flagO;
    public static boolean flagP;
    public static boolean flagQ;
    public static boolean flagR;
    private static Sprite blinkCursor;
    private static int[] dialogOffsetsX;
    private static int[] dialogOffsetsY;
    private static short[][] dialogText;
    private static int dialogIndex;
    public static int dialogSpeed;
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
    private static Sprite[] overlaySprites;
    public static int goalkeeperWidth;
    public static int mapOffsetY;
    private static byte[][] animFrameData;
    public static short[][][] animFrameImages;
    private static short[][] attackTable;
    private static Sprite entitySprite;
    private static int[] kitColorsA;
    private static int[] kitColorsB;
    /**
     * This is three rows of five ints, all zero at load.
     */
    public static int[][] kitIndexTable = new int[3][5];
    public static int iconCount2;
    private static int dialogDelay = 48;
    /**
     * Because this is final, it must be assigned exactly once, and the static block does that.
     */
    private static final int halfDialogDelay;
    private static int[] dotPixels;
    private static int dotHeight;
    private static int dotWidth;
    private static Image[] boxIcons;
    private static int iconWidth;
    private static int iconHeight;
    private static int iconCount;
    private static int iconSpacing;
    private static int iconOffsetX;
    private static int iconOffsetY;
    private static int iconFrame2;
    private static int iconTimer;
    public static int screenMode2;
    private static TextBuffer logText;
    private static int messageLength;
    private static int messageKind;
    private static int messageArg;
    private static int[] intArrayY;
    private static int lastMessageA;
    private static int lastMessageB;
    private static int messageAlt;
    private static int menuWidth;
    private static boolean overlayVisible;
    private static int scrollTargetX;
    private static int animId;
    private static int lastMode;
    private static int currentMode;
    public static int cameraMode;
    private static int[] cameraOffsets;
    private static int cameraShakeX;
    private static int cameraShakeY;
    private static int cameraShakeCount;
    private static boolean cameraLocked;
    private static boolean cameraFollow;
    private static Sprite cameraSprite;
    private static int cameraStepA;
    private static final int[] cameraStepTable;
    private static int cameraStepB;
    private static int[] cameraStepValues;
    public static int hudScore;
    private static int hudLives;
    private static int hudCoins;
    public static int hudTime;
    private static int[][] entityPositions;
    private static int[][] entityCommands;
    private static int hudOffset;
    private static byte[] colorBuffer;
    private static int colorBufferSize;
    private static int[] hudPositions;
    private static boolean[][] drawnFlags;
    private static int hudNoneValue = -99999;
    private static int hudStartX = 0;
    private static int hudStartY = 0;
    private static int crowdLimit;
    private static Sprite hudSprite;
    private static int hudBaseYOffset;
    private static int hudFlashB;
    private static int hudFlashC;
    private static boolean hudDirty;
    private static Sprite pathSprite;
    private static int[] pathCoords;
    private static int fadeLevel2;
    public static int fadeState;
    private static boolean fadeOut;
    private static int textStepA;
    private static int bottomFrame;
    public static int textTimer;
    protected static int[] messageTableX;
    protected static int[] messageTableY;
    private static int[] iconFrames;
    private static int iconIndex;
    private static int messageCount;
    private static int messageDelay;
    private static Sprite messageSprite;
    private static Sprite lowerSprite;
    private static int messageX;
    private static int messageY;
    public static boolean finished;

    static {
        // This uses the literal 48 rather than dialogDelay, so it is 24 no matter what dialogDelay
        // is later set to.
        halfDialogDelay = 48 / 2;
        // cameraFollow starts true. The other boolean fields keep their default value of false.
        cameraFollow = true;
        // final fixes only the reference; the array contents can still be written. As built, each
        // entry equals its index, from 0 through 11.
        cameraStepTable = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
        // This holds nine ints, all zero until written.
        pathCoords = new int[9];
    }
}
