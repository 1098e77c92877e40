import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Display {
    private static int viewHeight3;
    public static int stateCounter;

    private static int cameraTilt = -5251;
    private static int bitsA = 329472;
    private static int horizonDepth = 99840;
    private static int offsetX = 152;
    private static int depthScale = 129;
    private static int bitsB = 286305;
    private static Image sheetImage;
    private static short[] crowdCells;
    private static int[] colorTable2;
    private static int[] drawOrder;
    private static byte[] byteTable;

    private static Image arrowImage;

    private static Sprite cornerSprite;
    private static Sprite ballSprite;
    public static int screenMode;
    public static int viewWidth2;
    public static int viewHeight2;
    private static Sprite crowdSprite;
    private static int activeFlag;
    private static Sprite ballSprite4;
    public static TextBuffer camera;
    private static int damageD;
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
    private static int[] dialogOffsetsX;
    private static int[] dialogOffsetsY;
    private static short[][] dialogText;
    private static int dialogIndex;
    public static int dialogSpeed;
    private static final byte[] colorTable = {0, 0, 0, 43, 57, 50, 58, 104, 34, 40, 87, -96, 57, 107, -74, 79, -127, 92, -80, 0, 0, -52, 28, 27, -106, 88, 15, -40, -37, -46, -15, -14, -11, -86, -58, 120};
    private static byte[][] animFrameData;
    public static short[][][] animFrameImages;
    private static Sprite entitySprite;
    public static int iconCount2;
    private static int dialogDelay = 48;
    private static int maxTicks;
    private static int[] dotPixels;
    private static int dotHeight;
    private static int dotWidth;
    private static Image[] boxIcons;
    private static int iconWidth;
    private static int iconHeight;
    private static int iconOffsetX;
    private static int iconOffsetY;
    private static int iconFrame2;
    private static int iconTimer;
    private static TextBuffer logText;
    private static int messageLength;
    private static int messageKind;
    private static int messageArg;
    private static int[] intArrayY;
    private static int lastMessageB;
    private static int lastMessageA;
    private static int messageAlt;
    private static Sprite hudSprite;
    private static int hudFlashC;


    private static void drawSlots(Graphics g) {
        int i, j;
        if (TrackManager.matchType == 3 || TrackManager.gameMode == 4) {
            if (screenMode == 1 || screenMode == 2) {
                g.setClip(0, 0, 240, 432);
            } else {
                g.setClip(0, 0, 240, viewHeight3);
            }
            for (j = 0; j < 2; j++) {
                int i2 = j == 0 ? 14 : 126;
                for (i = 0; i < 5; i++) {
                    // Kicks alternate between sides, side 0 first. Side j has (shotCount % 10 + 1
                    // - j) / 2 taken, so shotCount 3 gives 2 and 1. At 10 the modulo gives 0,
                    // hence the override for the final state.
                    boolean s = i < (TrackManager.shotCount % 10 + 1 - j) >> 1;
                    if (TrackManager.matchState == 15 && TrackManager.shotCount == 10) {
                        s = true;
                    }

                    if (s) {
                        // Frame 2 marks a true result, 1 a false one, and 0 an untaken kick.
                        if (TrackManager.shotResults[j][i]) {
                            ballSprite4.paintFrame(g, i2 + ballSprite4.getFrameWidth(0) * i, 26, 2, 0, 20, 0);
                        } else {
                            ballSprite4.paintFrame(g, i2 + ballSprite4.getFrameWidth(0) * i, 26, 1, 0, 20, 0);
                        }
                    } else {
                        ballSprite4.paintFrame(g, i2 + ballSprite4.getFrameWidth(0) * i, 26, 0, 0, 20, 0);
                    }
                }
            }
            if (TrackManager.matchType != 3) {
                camera.setLength(0);
                camera.append(Engine.teamInfo[0][15]);
                camera.append(" : ");
                camera.append(Engine.teamInfo[1][15]);

                Level.drawText(g, 87, damageD, 1, camera, 0, camera.length(), 1, 0, 20);
            }
        }
    }


    private static void initLayout() {
        effectCount = 190;
        if (screenMode == 1 || screenMode == 2) {
            // 190 becomes 163.
            effectCount = effectCount * 86 / 100;
        }

        effectSprites = new Sprite[2];
        int[] cang = new int[9];
        int i;
        byte[] palette;
        for (i = 0; i < 2; i++) {
            // Each team has two colours in teamColors, at i * 2 and i * 2 + 1. The other palette
            // inputs stay 0.
            cang[0] = Level.teamColors[i << 1];
            cang[1] = Level.teamColors[i << 1];
            cang[2] = Level.teamColors[(i << 1) + 1];
            palette = buildColorTable(cang);
            effectSprites[i] = Sprite.load("/formation.spr", palette, 0, 10, 1, false);
        }

        int a;
        if (screenMode == 1 || screenMode == 2) {
            a = 47;
        } else {
            a = hudFlashC +10 +5 + hudSprite.getFrameHeight(Cursor.getSelection()*3 ) +10 +12;
        }
        // The expression reduces to getSlotTY() - 48 - a - 5. getSlotTY() - 48 is the same top
        // that showMessage uses for iconOffsetY.
        effectCount = MathTables.min(effectCount, viewHeight2 - (viewHeight2 - (getSlotTY() - 48) ) - a -5);
        gridOffsets = new int[2][11][3];
        loadSlotCoords(0);
        loadSlotCoords(1);

        Sprite.preload("/formation_lines.spr");
    }


    private static void loadSlotCoords(int t) {
        int i;
        // coordenadas de jugadores dentro de su overlay
        int[][] coords = SystemInit.computeFormation(Engine.teamInfo[t][4], 1, 204, effectCount - 4 -12 -10, 0, 0);
        for (i = 0; i < 11; i++) {
            gridOffsets[t][i][2] = Engine.playerInfo[t][i][10];
            gridOffsets[t][i][0] = coords[i][0]; // x
            gridOffsets[t][i][1] = coords[i][1]; // y
        }
    }


    /**
     * -1 in dialogOffsetsY marks an empty snapshot slot. A bossHealth of -1 keeps the countdown in
     * saveSnapshot from firing.
     */
    private static void resetTrackState() {
        int i;
        for (i = 0; i < 6; i++) {
            dialogOffsetsY[i] = -1;
            dialogOffsetsX[i] = 0;
        }
        dialogIndex = -1;
        dialogSpeed = 0;
        bossHealth = -1;
        markerCountA = 0;
        markerCountB = 0;
        clearTrackBuffer();
        musicOn = true;
    }


    /**
     * Leaves no 32767 marker in the buffer, and computeTrackSegment needs at least one.
     */
    public static void clearTrackBuffer() {
        if (animFrames != null) {
            animIndex = 0;
            for (int i = 0; i < bufferLength; i++) {
                animFrames[i] = 0;
            }
        }
    }


    /**
     * Without final_callback this is one countdown step. It goes on only on the call that takes
     * bossHealth from 1 to 0, so a bossHealth of zero or below never triggers it.
     */
    private static void saveSnapshot(boolean final_callback) {
        int i, j, k;
        int displacement;
        if (!final_callback) {
            if (--bossHealth != 0) {
                return;
            }
        }
        bossHealth = 0;
        // cada elemento del evento ocupa 4 shorts; 32767 separa los bloques
        computeTrackSegment();
        int p_inicio = 0;
        // Index 0 holds the opening marker, so the search starts at the next record.
        do {
            p_inicio += 4;
        } while (bossFrames[p_inicio] != 32767);
        int p_fin = particleSpeed;
        i = 0;
        int advance = 0;
        switch (bossPhase) {
            case 0:
                i = 32766;
                displacement = barWidthB;
                advance = barHeightB;
                break;
            case 1:
                i = 32765;
                displacement = barWidthB;
                advance = barHeightB;
                break;
            case 2:
                i = 32763;
                displacement = barWidthC;
                advance = barHeightC;
                break;
            case 3:
                i = 32764;
                displacement = barWidthA;
                advance = barHeightA;
                break;
            default:
                displacement = 0;
        }
        j = 0;
        // Finds the event code of the current phase. The cut segment has to contain it.
        do {
            j += 4;
        } while (bossFrames[j] != i);
        // retrocede 'displacement' bloques desde el evento
        i = j;
        for (k = 0; k < displacement; k++) {
            do {
                i -= 4;
            } while ((bossFrames[i] != 32767) && (i != p_inicio));
            if (i == p_inicio) {
                break;
            }
        }
        // avanza 'advance' bloques desde el evento
        for (k = 0; k < advance; k++) {
            do {
                j += 4;
            } while ((bossFrames[j] != 32767) && (j != p_fin));
            if (j == p_fin) {
                break;
            }
        }
        // Extends the end up to the next marker or the end of the segment, so the copy ends on a
        // block boundary.
        int tail = 0;
        do {
            tail += 4;
        } while (j + tail != bossTimer && bossFrames[j + tail] != 32767);
        // i is always below j + tail here, so this copy never wraps.
        bossFrames = copyRange(bossFrames, bossTimer, i, j + tail);
        // particleSpeed becomes the offset of the boundary reached by the forward walk, and
        // bossTimer the full copied length.
        particleSpeed = j - i;
        bossTimer = particleSpeed + tail;
        eventArg = bossPhase;
        // guarda en el primer hueco libre, o en el primero de fase mayor
        boolean b = false;
        for (j = 0; j < 6; j++) {
            if (dialogOffsetsY[j] == -1) {
                b = true;
                break;
            }
        }
        if (b == false) {
            for (j = 0; (j < 6) && (dialogOffsetsY[j] <= eventArg); j++);
        }
        // j stays 6 when every slot holds a phase not above eventArg. The snapshot is then
        // dropped.
        if (j < 6) {
            dialogText[j] = copyRange(bossFrames, bossTimer, 0, bossTimer);
            dialogOffsetsY[j] = eventArg;
            dialogOffsetsX[j] = bossTimer;
            dialogSpeed = MathTables.max(++dialogSpeed, 6);
        }
    }

    /**
     * Points playback at the slot after the last one shown, wrapping to 0. particleSpeed is set to
     * the start of the last block. The method returns only once it reaches a filled slot.
     */
    private static void loadSnapshot() {
        if (dialogIndex + 1 == 6) {
            dialogIndex = -1;
        }
        // tras el primer candidato se vuelve a comprobar el hueco 0
        for (int i = dialogIndex + 1; i < 6; i = 0) {
            if (dialogOffsetsY[i] == -1) {
                continue;
            }
            dialogIndex = i;
            bossFrames = dialogText[i];
            bossTimer = dialogOffsetsX[i];
            frameBase = 0;
            particleSpeed = bossTimer;
            do {
                particleSpeed -= 4;
            } while (bossFrames[particleSpeed] != 32767);
            return;
        }
    }


    public static void resetFlags() {
        flagO = false;
        flagP = false;
        flagQ = false;
        flagR = false;
    }


    /**
     * Copies [startIdx, endIdx) of a circular array of srcLen shorts. When startIdx is not below
     * endIdx the range wraps past the end. Example: srcLen 40, start 32, end 8 gives 16 shorts
     * (32..39 then 0..7). Equal indices give all srcLen shorts.
     */
    private static short[] copyRange(short[] src, int srcLen, int startIdx, int endIdx) {
        int nnn;
        short[] arrCortado;
        if (startIdx < endIdx) {
            arrCortado = new short[nnn = endIdx - startIdx];
            System.arraycopy(src, startIdx, arrCortado, 0, nnn);
        } else {
            arrCortado = new short[nnn = srcLen - startIdx + endIdx];
            System.arraycopy(src, startIdx, arrCortado, 0, srcLen - startIdx);
            System.arraycopy(src, 0, arrCortado, srcLen - startIdx, endIdx);
        }
        return arrCortado;
    }

    /**
     * Cuts the circular buffer into bossFrames, from the oldest 32767 marker up to, but not
     * including, the newest one. Each scan loops until it meets a marker, so the buffer must hold
     * at least one. Example: bufferLength 40, animIndex 8, markers at 0, 20 and 32 give fin 0,
     * penultimo 32 and inicio 20. The copy is indices 20..39, with bossTimer 20 and particleSpeed
     * 12.
     */
    private static void computeTrackSegment() {
        int inicio;
        int fin = 0;
        int penultimo = 0;
        int p, k;
        // fin: último 32767 antes de animIndex; penultimo: el anterior a ese
        // inicio: primer 32767 después de animIndex (buffer circular)
        p = animIndex;
        for (k = 0; k < 2; k++) {
            p -= 4;
            if (p < 0) {
                p += bufferLength;
            }
            while (animFrames[p] != 32767) {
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
        p = animIndex;
        p += 4;
        if (p >= bufferLength) {
            p -= bufferLength;
        }
        while (animFrames[p] != 32767) {
            p += 4;
            if (p >= bufferLength) {
                p -= bufferLength;
            }
        }
        inicio = p;
        bossFrames = copyRange(animFrames, bufferLength, inicio, fin);
        // With a single marker, inicio equals fin and the whole buffer length is taken.
        if (inicio < fin) {
            bossTimer = fin - inicio;
        } else {
            bossTimer = bufferLength - inicio + fin;
        }
        if (inicio < penultimo) {
            particleSpeed = penultimo - inicio;
        } else {
            particleSpeed = bufferLength - inicio + penultimo;
        }
    }


    /**
     * Writes only the first short of a 4-short record and steps animIndex by 4, wrapping at
     * bufferLength. The backward and forward scans rely on that 4-short alignment. Codes
     * 32763..32766 start a countdown in bossHealth. This code-to-phase mapping must match the
     * switch in saveSnapshot.
     */
    public static void recordTrackEvent(int event) {
        animFrames[animIndex] = (short) event;
        animIndex = (animIndex + 4) % bufferLength;
        switch (event) {
            case 32763:
                bossPhase = 2;
                bossHealth = barHeightC;
                break;
            case 32764:
                bossPhase = 3;
                bossHealth = barHeightA;
                break;
            case 32765:
                bossPhase = 1;
                bossHealth = barHeightB;
                break;
            case 32766:
                bossPhase = 0;
                bossHealth = barHeightB;
                break;
        }
    }


    /**
     * Mode 0 cuts the live buffer, mode 1 flushes a snapshot whose countdown is still running, and
     * mode 2 replays the next saved one.
     */
    public static void begin(boolean debug, int mode, int index_formacion) {
        debugMode = debug;
        difficultyIndex = mode;
        eventArg = index_formacion;
        switch (difficultyIndex) {
            case 0:
                computeTrackSegment();
                break;
            case 1:
                if (bossHealth > 0) {
                    saveSnapshot(true);
                }
                break;
            case 2:
                loadSnapshot();
                break;
        }
        if (debugMode) {
            markerFlagA = -1;
            markerFlagB = -1;
            frameBase = 0;
            particleLife = 0;
            flashTimer = 1;
            flashColor = 0;
            KeyState.pressed = 0;
            Level.setSoftKeys(462, 29);
        } else {
            activeFlag = 1;
            Level.setSoftKeys(29, 29);
            iconCount2 = 5;
        }
    }

    /**
     * Each record is 4 shorts. Bits 9..15 of the first short give the type and bits 0..8 an
     * argument. Drawing stops at bossTimer or at the next 32767 marker, and frameBase is left
     * there. With musicOn it rewinds to particleLife, so the same stretch is drawn again on the
     * next call.
     */
    private static void drawTrackEvents(Graphics g) {
        if (debugMode) {
            for (; (frameBase < bossTimer) && (bossFrames[frameBase] != 32767); frameBase += 4) {
                switch ((bossFrames[frameBase] >> 9) & 127) {
                    case 1:
                        short grid_x = bossFrames[frameBase + 1];
                        short grid_y = bossFrames[frameBase + 2];
                        short var_b = bossFrames[frameBase + 3];
                        entitySprite
                                .paintFrame(g, grid_x - 24, grid_y - 50, var_b, 0, 20, 0);
                        break;
                    case 0:
                    case 12:
                        try {
                            int b = bossFrames[frameBase] & 511;
                            grid_x = bossFrames[frameBase + 1];
                            grid_y = bossFrames[frameBase + 2];
                            var_b = bossFrames[frameBase + 3];

                            // var_b packs bit 0 (ball), which suppresses the entitySprite frame,
                            // bit 1 as a flip flag, and the remaining bits as the frame id.
                            int b4 = (var_b) >> 2;
                            int dir = ((var_b >> 1) & 1);

                            boolean inv = dir == 1;

                            int uknow = 0;
                            boolean ball = (((var_b) & 1) == 1);
                            // Frame ids inside the range of 8 * frame count starting at
                            // animFrameImages[16][7][0] select a matching entitySprite frame. All
                            // others use frame 0.
                            if (b4 >= animFrameImages[16][7][0] && b4 < animFrameImages[16][7][0] + 8 * getFrameCount(16)) {
                                uknow = b4 - animFrameImages[16][7][0];
                            }
                            if (!ball) {
                                entitySprite
                                        .paintFrame(g, grid_x - 24, grid_y - 50, uknow, 0, 20, 0);
                            }
                            drawPlayer(g, grid_x, grid_y + 2, b4, b, inv);
                        } catch (Exception e) {
                        }
                        break;
                    case 2:
                        grid_x = bossFrames[frameBase + 1];
                        grid_y = bossFrames[frameBase + 2];
                        // The fourth short packs bits 7..11 as a frame offset from 64, bits 1..6
                        // as markerFlagB and bit 0 as markerFlagA.
                        int p = (bossFrames[frameBase + 3] >> 7) & 31;
                        markerFlagB = (bossFrames[frameBase + 3] >> 1) & 63;
                        markerFlagA = bossFrames[frameBase + 3] & 1;

                        entitySprite.paintFrame(
                                g, grid_x - (entitySprite.getFrameWidth(64) >> 1) - 24 + 3,
                                grid_y - (entitySprite.getFrameHeight(64) >> 2) - 50,
                                p + 64, 0, 20, 0);

                        // el bloque siguiente lleva la flecha
                        frameBase += 4;
                        grid_x = bossFrames[frameBase + 1];
                        grid_y = bossFrames[frameBase + 2];
                        int frame = bossFrames[frameBase + 3];

                        // arrowImage holds 6x6 frames in two 6-pixel columns. Frames past the
                        // height of the first column continue in the second. Example: height 60
                        // and frame 12 give source x 6, y 12.
                        int val1 = frame * 6 >= arrowImage.getHeight() ? 6 : 0;
                        int val2 = frame * 6 >= arrowImage.getHeight() ? frame * 6 - arrowImage.getHeight() : frame * 6;
                        Sprite.drawImageRegion(g, arrowImage, grid_x, grid_y, 6, 6, val1, val2, 0);
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        drawBoard(g, ((bossFrames[frameBase] >> 9) & 127) - 8, true);
                        break;
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        drawGoal(g, ((bossFrames[frameBase] >> 9) & 127) - 14);
                        break;
                    case 18:
                        drawPlayerMarker(g, bossFrames[frameBase + 1]);
                        break;
                    case 19:
                        drawSprites(g, bossFrames[frameBase + 1], bossFrames[frameBase + 2],
                                bossFrames[frameBase + 3]
                        );
                        break;
                    case 20:
                        drawPoint(g, bossFrames[frameBase + 1]);
                        break;
                }
            }
            if (musicOn) {
                frameBase = particleLife;
            }
        }
    }

    private final static int getPanelY() {
        return viewHeight2 - 17 - 2 - 39;
    }

    /**
     * Header layout: bytes 0..3, with the version in byte 3. From version 2 there is a flag byte:
     * bit 0 means one-byte frame indices, bit 1 keeps the per-direction skip field, bit 2 means
     * one frame count per animation. Then comes a little-endian 16-bit animation count; bytes 0x2C
     * 0x01 give 300.
     */
    public static void loadAnimation() {
        String mapName;
        if (GameCanvas.screen == 3) {
            mapName = "/menuplayer.anim";
        } else {
            mapName = "/fifa10_xlarge.anim";
        }

        int frameCount = 0;
        int skip = 0;
        int el = 0;
        byte infoData[] = ResourceLoader.load(mapName, ResourceLoader.getSize(mapName));

        el++;
        el++;
        el++;
        el++;
        int version = infoData[3] & 0xff;

        boolean compressAnim = false;
        boolean compressPixels = true;
        boolean forceCompressed = false;
        if (version >= 2) {
            el++;
            int offsetTable = infoData[4] & 0xff;
            if ((offsetTable & 1) != 0) {
                compressAnim = true;
            }
            if ((offsetTable & 2) == 0) {
                compressPixels = false;
            }
            if ((offsetTable & 4) != 0) {
                forceCompressed = true;
            }
        }

        int lo = infoData[el++] & 0xff;
        int numAnims = ((infoData[el++] & 0xff) << 8) | lo;

        animFrameData = new byte[numAnims][7];
        animFrameImages = new short[numAnims][8][];
        el++;
        el++;

        for (int j = 0; j < numAnims; j++) {
            el += 2;
        }

        el++;
        el++;

        for (int j = 0; j < numAnims; j++) {
            for (int k = 0; k < 7; k++) {
                if (k != 6) {
                    animFrameData[j][k] = infoData[el++];
                }
            }
            // Frame counts are stored in a byte, so counts above 127 read back negative from
            // getFrameCount.
            if (forceCompressed) {
                lo = infoData[el++] & 0xff;
                frameCount = ((infoData[el++] & 0xff) << 8) | lo;
                animFrameData[j][6] = (byte) frameCount;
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
                int dir = infoData[el++] & 0xff;
                if (!forceCompressed) {
                    lo = infoData[el++] & 0xff;
                    frameCount = ((infoData[el++] & 0xff) << 8) | lo;
                    // Only the count of the first direction is kept in [6]. Later directions use
                    // theirs only to size their own arrays.
                    if (l == 0) {
                        animFrameData[j][6] = (byte) frameCount;
                    }
                }
                if (compressPixels) {
                    lo = infoData[el++] & 0xff;
                    skip = ((infoData[el++] & 0xff) << 8) | lo;
                }

                animFrameImages[j][dir] = new short[frameCount];
                for (int k = 0; k < frameCount; k++) {
                    int xxx = infoData[el++] & 255;
                    int hi;
                    if (compressAnim) {
                        hi = 0;
                    } else {
                        hi = infoData[el++] & 255;
                    }
                    animFrameImages[j][dir][k] = (short) ((hi << 8) | xxx);
                }
                if (compressPixels) {
                    el += skip;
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

    private static int pickFrame(int[] anim_data_var) {
        int a1 = anim_data_var[63];
        // [22] is an angle in 0..255 split into 8 sectors centred on multiples of 32. Adding 16
        // before >>5 maps 250 and 10 to 0, and 16 to 1.
        int dir = (anim_data_var[22] +16 &255)>>5;
        if (anim_data_var[62] < 0) {
            anim_data_var[62] = 0;
        }
        int w1 = anim_data_var[62] / getFrameWidth(a1);
        int img = -1;
        int dir2 = 0;
        // busca la dirección con frames más cercana
        do {
            try {
                if (animFrameImages[a1][(dir +dir2)&7] != null) {
                    img = animFrameImages[a1][(dir +dir2)&7][w1];
                } else if (animFrameImages[a1][(dir -dir2)&7] != null) {
                    img = animFrameImages[a1][(dir -dir2)&7][w1];
                } else {
                    dir2++;
                }
            } catch (Exception e) {
            }
        } while (img == -1);
        return img;
    }

    /**
     * [62] counts ticks, and the frame is ticks / getFrameWidth. At the end, a looping animation
     * ([2] == 1) restarts at 0 and any other holds on its last tick. Example: width 2 and 4
     * frames; tick 8 becomes 0 or 7.
     */
    public static void advanceFrame(int[] anim_data_var) {
        int framesCount;
        int w = anim_data_var[63];
        if (((framesCount = (++anim_data_var[62]) / getFrameWidth(w)) >= getFrameCount( w))) {
            if (animFrameData[w][2] == 1) {
                anim_data_var[62] = 0;
            } else {
                anim_data_var[62] = getFrameCount( w) * getFrameWidth( w) - 1;
            }
        }
    }

    public static int getSpan(int a1) {
        return getEndX(a1) - getStartX(a1);
    }

    /**
     * File durations are scaled by frameRate / 12 with integer division, so 30 gives 2.
     */
    public static int getStartX(int a1) {
        return animFrameData[ a1][3] * (GameCanvas.frameRate / 12);
    }

    public static int getFrameWidth(int a1) {
        return animFrameData[ a1][5] * (GameCanvas.frameRate / 12);
    }

    public static int getFrameCount(int a1) {
        return animFrameData[ a1][6];
    }

    public static int getEndX(int a1) {
        return animFrameData[ a1][4] * (GameCanvas.frameRate / 12);
    }

    /**
     * Builds 31 RGB triplets (93 bytes), and the first stays zero. Colours 0..8 get 3 shades each
     * and colour 6 gets 6, so 30 triplets fill offsets 3..92 exactly. Components come from
     * 0xRRGGBB with red at k 0. Shade l darkens normal colours by 0, 40 or 60. Colour 6 is
     * darkened by 25 * l when a component is above 80, otherwise by 15 * l. Results are clamped at
     * 0.
     */
    public static byte[] buildColorTable(int[] cang) {
        int opt, opt2, opt3;
        byte[] masked_8888 = new byte[3 * 1 * 31];
        int i = -1, j, k, l, m;
        opt = 3;
        for (j = 0; j < 9; j++) /* j controla el color distinto */ {
            m = 3;
            if (j == 6) {
                m = 6;
            }
            for (l = 0; l < m; l++) {
                for (k = 0; k < 3; k++) /* k controla componentes */ {
                    // Colour 7 copies a fixed 9-byte row chosen by cang[7]. colorTable has 36
                    // bytes, so cang[7] must be 0..3.
                    if (j == 7) /* tabla fija */ {
                        i = colorTable[cang[j] * 9 + l * 3 + k];
                    } else {
                        opt2 = cang[j] >> (((8 * (2 - k)))) & 255;
                        opt3 = 0;
                        if (j == 6) {
                            if (opt2 > 80) {
                                opt3 = 25 * l;
                                opt3 = opt2 - opt3;
                            } else {
                                opt3 = 15 * l;
                                opt3 = opt2 - opt3;
                            }
                        } else {
                            opt3 = 50 - 10 * l;
                            opt3 = opt2 - opt3 * l;
                        }
                        if (opt3 < 0) {
                            opt3 = 0;
                        }
                        i = opt3;
                    }
                    if (opt < masked_8888.length) {
                        masked_8888[opt + k] = (byte) i;
                    }
                }
                opt += 3;
            }
        }
        return masked_8888;
    }

    /**
     * Patches 48 bytes of bpp in place from offset 41 (4 colours x 4 shades), so the caller's
     * array changes too. Shade l subtracts (45 - 3l) * l * 10 / 12, which gives 0, 35, 65 and 90.
     */
    private static Image createSprite(byte[] bpp, int colarSpriteWidth, int[] cang, boolean palActive) {
        int i, j, l;
        int opt, opt2, opt3;
        opt = 0;
        for (i = 0; i < 4; i++) {
            for (l = 0; l < 4; l++) {
                for (j = 0; j < 3; j++) /* j controla componentes */ {
                    opt2 = cang[i] >> (((8 * (2 - j)))) & 255;
                    opt3 = 45 - 3 * l;
                    opt3 = (opt3 * l);
                    opt3 = 1000 * opt3 / 1200;
                    opt3 = opt2 - opt3;
                    if (opt3 < 0) {
                        opt3 = 0;
                    }
                    bpp[opt + 41 + j] = (byte) opt3;
                }
                opt += 3;
            }
        }
        Sprite.writeCrc(bpp, 41);
        return Image.createImage(bpp, 0, colarSpriteWidth);
    }

    public static void resetMarkers() {
        lastMessageB = -1;
        lastMessageA = -1;
    }

    /**
     * A repeated label pair is ignored until resetMarkers sets both to -1. The panel is reset only
     * when visibile_1 is 0 and the panel is hidden (iconCount2 5) or menuState is 4.
     */
    public static void showMessage(int visibile_1, int alt, int borde, int lbl_a1, int lbl_a2, int style, int ai_talk) {
        if (lastMessageB == lbl_a1 && lastMessageA == lbl_a2) {
            return;
        }
        lastMessageB = lbl_a1;
        lastMessageA = lbl_a2;
        if ((iconCount2 == 5 || Level.menuState == 4) && visibile_1 == 0) {
            iconCount2 = visibile_1;
            iconOffsetX = viewWidth2 + dialogDelay / 2;
            iconOffsetY = getSlotTY() - 48;
            iconWidth = borde;
            iconHeight = 0;
            iconFrame2 = 100;
            iconTimer = -1;
        }
        if (lbl_a1 > 0) // hay texto
        {
            messageArg = ai_talk;
            messageKind = style;
            // The text width leaves maxTicks on both sides plus 8 pixels.
            int maxLength = viewWidth2 - (maxTicks << 1) - 8;
            logText = Level.loadText(logText, lbl_a1, lbl_a2);
            messageLength = logText.length();

            for (int i = 0; i < 8; i++) {
                intArrayY[i] = 0;
            }
            Level.layoutText(intArrayY, 2, 4 + (maxTicks << 1), iconOffsetY + 4,
                    maxLength, 40, logText, style, 2, 48
            );
        }
        messageAlt = alt;
    }


    private static void drawMessage(Graphics g) {
        if (GameCanvas.screen == 7) {
            return;
        }
        // iconCount2 5 means hidden; hideMessage sets it.
        if (iconCount2 == 5 || debugMode) {
            return;
        }
        Level.drawPanel(g, iconOffsetX, iconOffsetY, viewWidth2 - iconOffsetX, 48);
        Sprite.setClipRect(g, iconOffsetX, iconOffsetY, viewWidth2 - iconOffsetX, 48);
        Sprite.drawPixels(g, dotPixels, maxTicks, iconOffsetY, dotHeight, dotWidth,
                true
        );
        if (messageKind == 2) {
            Level.drawCenteredText(g, 0, (viewWidth2 + maxTicks) / 2, iconOffsetY + 24, messageKind, logText,
                    messageArg, 3
            );
        } else {
            Level.drawWrappedText(g, iconOffsetX, iconOffsetY + 4, viewWidth2 - iconOffsetX,
                    40, logText, messageKind, messageArg, intArrayY, 2, 48
            );
        }

        if (iconFrame2 >= 100) {
            g.setClip(0, 0, 240, 432);
            Sprite.drawImage(g, boxIcons[iconHeight], iconOffsetX - dialogDelay / 2, iconOffsetY);
        } else {
            // icono escalado en horizontal al iconFrame2 %, dibujado columna a columna y centrado
            Image img = boxIcons[iconHeight];
            int x = iconOffsetX - dialogDelay / 2;
            int scale = MathTables.max(iconFrame2, 1);
            // Example: a 40-pixel icon at iconFrame2 50 gives width 20, offset 10 and step 2000,
            // so column i samples source x 2i. Width is kept at least 1 so step is never divided
            // by zero.
            int width = MathTables.max(img.getWidth() * 1000 * scale / 100000, 1);
            int offset = (img.getWidth() >> 1) - (width >> 1);
            int step = img.getWidth() * 1000 / width;
            g.setClip(0, 0, 240, 432);
            for (int i = 0; i < width; i++) {
                int srcX = step * i / 1000;
                Sprite.drawImageRegion(g, img, x + i + offset, iconOffsetY, 1, img.getHeight(), srcX, 0, 0);
            }
        }
    }

    public static void hideMessage() {
        iconCount2 = 5;
    }
}
