import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Display {
    private static int clipHeight;
    private static int polyNear = -5251;
    private static int polyFov = 329472;
    private static int polyRadius = 99840;
    private static int polyCap = 152;
    private static int polyMaxDist = 16;
    private static int polyDepthScale = 129;
    private static int polyFocalDist = 286305;
    /**
     * Computed once when the class loads, so a later change to polyRadius leaves this scale as it
     * was; with the values shown it comes to about 1038, about 4.05 in 8.8 fixed point.
     */
    private static int polyScale = (int) (polyRadius / 24622.0F * 256.0F);
    public static int cameraX;
    public static int cameraY;
    private static Image cachedImage;
    private static short[] frameAttrData;
    private static int[] fieldBgColors;
    private static byte[] polygonData;
    private static byte[] polygonIndices;
    private static Sprite sceneSprite;
    private static Sprite sceneUnderlaySprite;
    private static Sprite sceneSpriteTypeOne;
    private static Sprite sceneSpriteTypeTwo;
    /** Scene objects, six ints each: x, y, type, frame, transform, zone. */
    private static int[] sceneObjects;
    private static int sceneObjectWidth;
    private static int sceneObjectHeight;
    public static int screenMode;
    public static int viewWidth2;
    public static int viewHeight2;
    /** Sprite array: pass line sprites (18 entries). */
    private static Sprite[] passLineSprites;
    private static String[] linePathA;
    private static int[] adBoardData;
    private static Sprite goalSprite;
    private static int[][] goalPositions;
    private static Sprite setPieceFxSprite;
    private static int[] fxData;
    private static Sprite goalNetFxSprite;
    private static int[][] fxSlot2Pos;
    private static int[] fxSlot3Values;
    private static Sprite auxSprite;
    private static Sprite standSprite;
    private static Sprite standDetailSprite;
    private static Sprite standLowerSprite;
    private static Sprite standUpperSprite;
    /** Stand rows, three ints each: left x, right x, top y. */
    private static int[] standRows;
    private static Sprite pointIndicatorSprite;
    private static int[] fxData2;
    private static Sprite paletteSwapSprite;
    private static int boardIndex;
    private static int[] boardFrames;
    private static int frameLimit;
    private static int targetFrame;
    private static int lastState;
    private static boolean waitByTimer;
    private static int waitTicks;
    private static int waitLimit;
    private static int focusY;
    private static int focusX;
    private static boolean focusYIsScreen;
    private static boolean focusXIsScreen;
    /** Screen-space x/y computed by {@link #updateCamera}. */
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
    private static short[] boardSequence;
    private static int boardSequencePos;
    private static Sprite[] playerOverlaySprites;
    private static Sprite[][] playerPartSprites;
    private static Sprite[] headPartSprites;
    private static short[][] headFrameMap;

    /** Draws the scene objects that belong to the given zone, when that zone is in view. */
    private static void drawObjects(Graphics graphics, int zone) {
        if (screenMode != 1 && screenMode != 2) {
            if (Match.cameraMode != 2) {
                switch (zone) {
                    case 0:
                        // Zone 0 is drawn only when the view reaches below y 626, zone 1 only when
                        // it shows x 447 or x 1936, and zone 2 only when it rises above y 0.
                        if (cameraY + viewHeight2 < 626) {
                            return;
                        }
                        break;
                    case 1:
                        if (cameraX > 447 && cameraX + viewWidth2 < 1936) {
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
                            && (screenY = sceneObjects[n * 6 + 1] - cameraY) + sceneObjectHeight >= 0 && screenY <= viewHeight2
                            && (screenX = sceneObjects[n * 6] - cameraX) + sceneObjectWidth >= 0 && screenX <= viewWidth2) {
                        Sprite sprite = sceneSprite;
                        switch (sceneObjects[n * 6 + 2]) {
                            case 1:
                                // Type 1 objects paint an underlay first, and then the type-one
                                // sprite goes over it.
                                sceneUnderlaySprite.paintFrame(graphics, sceneObjects[n * 6] - cameraX,
                                        sceneObjects[n * 6 + 1] - cameraY, sceneObjects[n * 6 + 3], 0, 20, 0);
                                sprite = sceneSpriteTypeOne;
                                break;
                            case 2:
                                sprite = sceneSpriteTypeTwo;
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
        if (homeSide > 0) {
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
        playerPartSprites[kind][0].paintFrame(graphics, x, y, frame, palette0, 0, 0);
        playerPartSprites[kind][1].paintFrame(graphics, x, y, frame, palette1, 0, 0);
        playerPartSprites[kind][2].paintFrame(graphics, x, y, frame, palette2, 0, 0);
        playerPartSprites[kind][3].paintFrame(graphics, x, y, frame, palette3, 0, 0);
        playerPartSprites[kind][4].paintFrame(graphics, x, y, frame, palette4, 0, 0);
        // A mapped head frame that is not below the map length means this body frame has no head.
        if (headFrameMap[kind][frame] < headFrameMap[kind].length) {
            headPartSprites[0].paintFrame(graphics, x - 25, y - 52, headFrameMap[kind][frame], palette0, 0, 0);
            headPartSprites[1].paintFrame(graphics, x - 25, y - 52, headFrameMap[kind][frame], palette2, 0, 0);
            headPartSprites[2].paintFrame(graphics, x - 25, y - 52, headFrameMap[kind][frame], palette4, 0, 0);
        }
        if (drawOverlay) {
            playerOverlaySprites[kind].paintFrame(graphics, x, y, frame, 0, 0, 0);
        }
    }

    /**
     * Load pass line sprites from {@code /c_spotpal.bin}.
     * Loads 18 sprites from linePathA.
     */
    private static void loadLineSprites() {
        linePathA = new String[]{"/line_goal.spr", "/line_6yd.spr", "/line_18yd.spr", "/line_horiz.spr", "/line_vert.spr",
                "/corner_top.spr", "/corner_bot.spr", "/p_arc.spr", "/c_circle_top.spr", "/c_circle_bot.spr",
                "/c_spot.spr", "/p_spot.spr", "/i_goal_horiz.spr", "/i_6yd_horiz_top.spr", "/i_6yd_horiz_bot.spr",
                "/i_18yd_horiz_top.spr", "/i_18yd_horiz_bot.spr", "/i_vert_horiz.spr"};
        passLineSprites = new Sprite[18];
        // The file holds two palettes of paletteSize bytes each after an 8-byte header; home side
        // 1 takes the second. For example, size 48 gives 16 colours, and the second palette starts
        // at byte 56.
        byte[] palette = Resources.loadBytes("/c_spotpal.bin");
        // Little-endian palette size at bytes 4..5
        int paletteSize = palette[4] & 0xff | (palette[5] & 0xff) << 8;
        int paletteOffset = 8;
        if (homeSide == 1) {
            paletteOffset = paletteSize + 8;
        }
        for (int n = 0; n < 18; n++) {
            passLineSprites[n] = Sprite.load(linePathA[n], palette, paletteOffset, paletteSize / 3, 1, true);
        }
        adBoardData = Resources.loadInts("/ad19.bin", true);
    }

    private static void drawGoal(Graphics graphics, int a1) {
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
        goalSprite.paintFrame(graphics, goalPositions[a1][0] - cameraX, goalPositions[a1][1] - cameraY, a1, 0, 20, 0);
    }

    private static void drawPoint(Graphics graphics, int ctx) {
        switch (screenMode) {
            case 1:
            case 2:
                graphics.setClip(0, 0, 240, 432);
                break;
            default:
                graphics.setClip(0, 0, 240, clipHeight);
        }
        int n = ctx & 1;
        // Frames 0 and 1 alternate by the low bit of ctx; points beyond x 1192 use frames 2 and 3.
        if (fxData[ctx << 1] > 1192) n += 2;
        setPieceFxSprite.paintFrame(graphics, fxData[ctx << 1] - cameraX, fxData[(ctx << 1) + 1] - cameraY, n, 0, 20, 0);
    }

    private static void drawPlayerMarker(Graphics graphics, int n) {
        switch (screenMode) {
            case 1:
            case 2:
                graphics.setClip(0, 0, 240, 432);
                break;
            default:
                graphics.setClip(0, 0, 240, clipHeight);
        }
        // The 11 and 18 offsets place the marker relative to its stored point.
        goalNetFxSprite.paintFrame(graphics, fxSlot2Pos[n][0] - 11 - cameraX, fxSlot2Pos[n][1] - 18 - cameraY, fxSlot3Values[n], 0, 20, 0);
    }

    /** Draws the stand rows on both sides, spreading outwards as they go down. */
    private static void drawStripes(Graphics graphics, boolean z) {
        if (screenMode != 1 && screenMode != 2) {
            if (Match.cameraMode != 2) {
                // Precedence groups this as (z and not a special phase) or view between both
                // touchlines. Rows for z are drawn only in phases 15, 4, 7 and 13 or steps 8, 9
                // and 11 of phase 1, and nothing is drawn while the view shows neither x 447 nor x
                // 1936.
                if (z && Match.phase != 15 && Match.phase != 4 && Match.phase != 7
                        && (Match.phase != 1 || Match.phaseStep != 8 && Match.phaseStep != 9 && Match.phaseStep != 11)
                        && Match.phase != 13 || cameraX > 447 && cameraX + viewWidth2 < 1936) {
                    return;
                }
                graphics.setClip(0, 0, 240, 432);
                // z draws rows 3 and 4; otherwise rows 0 to 2.
                for (int row = z ? 3 : 0; row < 5 - (z ? 0 : 2); row++) {
                    int leftX = standRows[row * 3];
                    int rightX = standRows[row * 3 + 1];
                    int rowY = standRows[row * 3 + 2];
                    int step = 0;
                    while (rowY < 672) {
                        int screenY;
                        if ((screenY = rowY - cameraY) + standSprite.frameHeight(0) >= 0 && screenY <= viewHeight2) {
                            int leftScreenX;
                            if ((leftScreenX = leftX - cameraX) + standSprite.frameWidth(0) >= 0 && leftScreenX <= viewWidth2) {
                                standSprite.paintFrame(graphics, leftScreenX, screenY, 0, 0, 20, 0);
                            }
                            int rightScreenX;
                            if ((rightScreenX = rightX - cameraX) + standSprite.frameWidth(0) >= 0 && rightScreenX <= viewWidth2) {
                                standSprite.paintFrame(graphics, rightScreenX, screenY, 1, 1, 20, 0);
                            }
                            if (step % 2 == 0) {
                                int detailLeftX;
                                if ((detailLeftX = leftX - cameraX + 22) + standDetailSprite.frameWidth(0) >= 0 && detailLeftX <= viewWidth2) {
                                    standDetailSprite.paintFrame(graphics, detailLeftX, screenY, 0, 0, 20, 0);
                                }
                                int detailRightX;
                                if ((detailRightX = rightX - cameraX) + standDetailSprite.frameWidth(0) >= 0 && detailRightX <= viewWidth2) {
                                    standDetailSprite.paintFrame(graphics, detailRightX, screenY, 1, 0, 20, 0);
                                }
                            }
                            // The upper piece sits 14 above the first step of rows 0 to 2 only;
                            // screenY is put back afterwards for the checks that follow.
                            if (step == 0 && row < 3) {
                                screenY -= 14;
                                if (screenY + standUpperSprite.frameHeight(0) >= 0 && screenY <= viewHeight2) {
                                    int upperLeftX;
                                    if ((upperLeftX = leftX - cameraX + 64 - 35) + standUpperSprite.frameWidth(0) >= 0 && upperLeftX <= viewWidth2) {
                                        standUpperSprite.paintFrame(graphics, upperLeftX, screenY, 0, 0, 20, 0);
                                    }
                                    int upperRightX;
                                    if ((upperRightX = rightX - cameraX - 37 + 35) + standUpperSprite.frameWidth(0) >= 0 && upperRightX <= viewWidth2) {
                                        standUpperSprite.paintFrame(graphics, upperRightX, screenY, 1, 0, 20, 0);
                                    }
                                }
                                screenY += 14;
                            }
                            // True only for odd steps; for step 0 the remainder is -1.
                            if ((step - 1) % 2 == 0) {
                                screenY += 63;
                                if (screenY + standSprite.frameHeight(0) >= 0 && screenY <= viewHeight2) {
                                    int lowerLeftX = leftX - cameraX + 26 - 35;
                                    lowerLeftX--;
                                    if (lowerLeftX + standLowerSprite.frameWidth(0) >= 0 && lowerLeftX <= viewWidth2) {
                                        standLowerSprite.paintFrame(graphics, lowerLeftX, screenY, 0, 0, 20, 0);
                                    }
                                    int lowerRightX;
                                    if ((lowerRightX = rightX - cameraX + 35) + standLowerSprite.frameWidth(0) >= 0 && lowerRightX <= viewWidth2) {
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
                    int shift = channel - (45 - gradStep * 3) * gradStep * 1000 / 1200;
                    if (shift < 0) shift = 0;
                    rgbBytes[offset + ch] = (byte) shift;
                }
                offset += 3;
            }
            srcIdx++;
        }
        return rgbBytes;
    }

    /** Loads a sprite with palettes built from the field colours. */
    private static Sprite loadSpriteSet(int mode, String draw, int index) {
        int[] colors = new int[2];
        byte[] paletteBytes = null;
        // Index 2 builds two palettes, from colours 0/1 and then 2/3. Index 0 uses only colours
        // 0/1, and any other index uses only colours 2/3.
        if (index != 0 && index != 2) {
            colors[0] = fieldBgColors[2];
            colors[1] = fieldBgColors[3];
        } else {
            colors[0] = fieldBgColors[0];
            colors[1] = fieldBgColors[1];
        }
        byte[] paletteA = expandPalette(colors, 9, 4, true);
        if (index == 2) {
            colors[0] = fieldBgColors[2];
            colors[1] = fieldBgColors[3];
            paletteBytes = expandPalette(colors, 9, 4, true);
        }

        // Each palette holds 9 colours of 3 bytes.
        int dataLen = index == 2 ? 27 + 27 : 27;
        byte[] paletteData = new byte[dataLen];
        System.arraycopy(paletteA, 0, paletteData, 0, 27);
        if (index == 2) {
            System.arraycopy(paletteBytes, 0, paletteData, 27, 27);
        }
        Sprite sprite = index == 2
                ? Sprite.load(draw, paletteData, 0, 9, 2, false)
                : Sprite.load(draw, paletteData, 0, 9, 1, false);
        return sprite;
    }

    /** Draws the point indicator and the four board frames at both ends of the pitch. */
    private static void drawBoard(Graphics graphics, int slot, boolean drawEndpoints) {
        pointIndicatorSprite.paintFrame(graphics, fxData2[slot << 1] - cameraX, fxData2[(slot << 1) + 1] - cameraY, slot, 0, 20, 0);
        int frameIndex = 0;
        int boardX = 0;
        for (int i = 0; i < 4; i++) {
            int baseFrame;
            if (drawEndpoints) {
                // Boards 1 and 3 read the second set of frames, 7 entries on; boards 0 and 2 read
                // the first.
                if (i != 0 && i != 2) {
                    // The endpoint variant shows the next sequence entry, so boardSequencePos + 1
                    // must be in range.
                    baseFrame = boardFrames[7 + boardSequence[boardSequencePos + 1]];
                } else {
                    baseFrame = boardFrames[boardSequence[boardSequencePos + 1]];
                }
            } else if (i != 0 && i != 2) {
                baseFrame = boardFrames[7 + boardIndex];
            } else {
                baseFrame = boardFrames[boardIndex];
            }
            switch (i) {
                case 0: {
                    // Two boards stand at x 331 and two at x 2012, and each board uses its own
                    // group of 4 frames.
                    boardX = 331 - cameraX;
                    frameIndex = baseFrame;
                    break;
                }
                case 1: {
                    boardX = 331 - cameraX;
                    frameIndex = baseFrame + 4;
                    break;
                }
                case 2: {
                    boardX = 2012 - cameraX;
                    frameIndex = baseFrame + 8;
                    break;
                }
                case 3: {
                    boardX = 2012 - cameraX;
                    frameIndex = baseFrame + 12;
                    break;
                }
                default:
                    break;
            }
            paletteSwapSprite.paintFrame(graphics, boardX, 180 - cameraY, frameIndex, 0, 20, 0);
        }
    }

    /** Advances the animation frame; a new state restarts it, state 6 jumps to the last frame. */
    private static void updateFrame(int n) {
        // State 6 shows the last frame at once and is recorded, so a following call with state 6
        // also stays there.
        if (n == 6) {
            targetFrame = frameLimit;
            lastState = n;
            return;
        }
        // The step comes before the state check, so the first call with a new state leaves the
        // frame at 0 and not 1.
        if (targetFrame < frameLimit) {
            targetFrame++;
        }
        if (n != lastState) {
            targetFrame = 0;
            lastState = n;
        }
    }

    /** Tells whether the camera has reached its focus point, or the wait timer has run out. */
    private static boolean isNearTarget() {
        if (!waitByTimer) {
            // This overwrites screenPos with the projected focus point.
            updateCamera(focusY, focusX, 0);
            int targetY;
            if (!focusYIsScreen) {
                targetY = screenPos[1] - (viewHeight2 >> 1);
            } else {
                targetY = focusY - (viewHeight2 >> 1);
            }
            int targetX;
            if (!focusXIsScreen) {
                targetX = screenPos[0] - (viewWidth2 >> 1);
            } else {
                targetX = focusX - (viewWidth2 >> 1);
            }
            // The camera counts as arrived within 5 pixels on each axis, which is an 11-pixel
            // window.
            if (cameraX >= targetX - 5 && cameraX <= targetX + 5 && cameraY >= targetY - 5 && cameraY <= targetY + 5) {
                return true;
            }
            return false;
        }
        // In timer mode the camera position is ignored.
        if (waitTicks >= waitLimit) {
            return true;
        }
        return false;
    }

    /**
     * Projects a depth / lateral pair in world space into 2-D screen
     * coordinates for a perspective view.
     */
    public static void updateCamera(int depth, int z, int elevation) {
        // Fixed-point projection where shifts of 8 and 10 undo the 8.8 and 10-bit scaling. The
        // lateral input only enters as z - 16008, so z near 16008 projects to the middle of the
        // field of view.
        int term = 32015 - z;
        int term2 = depth * polyScale >> 8;
        int term3 = (1024 - (polyRadius - term2 << 10) / polyFocalDist) * term2 >> 10;
        int x = ((16007 - term) * (polyFov / 2 - ((polyRadius - term3) * polyDepthScale >> 8) >> 4) / 16007 << 4) + polyFov / 2;
        // screenPos is shared and overwritten on every call, so callers must read it before
        // projecting again.
        screenPos[0] = (x >> 8) + polyCap;
        screenPos[1] = (term3 >> 8) + polyMaxDist;
        // Both axes are scaled by 1.5 after the offsets are added.
        screenPos[0] = screenPos[0] * 150 / 100;
        screenPos[1] = screenPos[1] * 150 / 100;
        // polyNear is negative, so a positive elevation moves the point up the screen; elevation
        // 1000 gives 1000 * -5251 >> 16 = -81.
        screenPos[1] += elevation * polyNear >> 16;
    }

    /** Initialise various tables. */
    private static void initTables() {
        hitBoxOffsetsX = new int[]{2, 4, 8};
        hitBoxOffsetsY = new int[]{4, 8, 16};
        paletteColors = new int[][]{{6710886, 8947848, 11184810, 13421772}, {7900732, 9017944, 10398588, 11910050},
                {9678409, 11058539, 12767896, 14608071}};
        // Hit box tables are built only for a positive homeSide; otherwise they keep their earlier
        // contents.
        if (homeSide > 0) {
            activeFlag = 1;
            hitBoxes = new int[48];
            hitBoxWidths = new int[48];
            hitBoxHeights = new int[48];
            for (int i = 0; i < 48; i++) {
                // Boxes 0..3 get height 2, boxes 4..23 get 1, and the rest get 0.
                if (i < 4) {
                    hitBoxHeights[i] = 2;
                } else if (i < 24) {
                    hitBoxHeights[i] = 1;
                } else {
                    hitBoxHeights[i] = 0;
                }
                // viewHeight2 must already be set, since every width is twice it.
                hitBoxWidths[i] = viewHeight2 << 1;
            }
            counterN = 0;
        }
    }
}
