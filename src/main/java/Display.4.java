import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws one whole frame in a 240x432 screen space: the scrolling cell buffer, fixed world
 * decorations, effects and the HUD. World positions become screen positions by subtracting cameraX
 * and cameraY.
 */
public final class Display {
    private static int viewHeight3;
    public static int frameCounter2;
    private static int depthScale = 129;
    private static int bitsB = 286305;
    private static int fadeLevel = (int) (((Display) null).horizonDepth / 24622.0F * 256.0F);
    public static int cameraX;
    public static int cameraY;
    /**
     * Ring buffer holding the scrolled background. render treats it as 256x448 px (16 columns by
     * 28 rows of 16-px cells), one cell wider and taller than the screen so a partly scrolled edge
     * always has room.
     */
    private static Image sheetImage;
    private static Graphics bufferGraphics;
    private static int cachedX;
    private static int cachedY;
    private static Image crowdImage;
    private static short[] crowdCells;
    private static int cellRows;
    private static int cellsPerRow;
    private static int[] drawOrder;
    private static byte[] byteTable;
    private static Sprite markerLeftSprite;
    private static Sprite markerRightSprite;
    private static int[][] backdropPositions;
    private static Sprite bulletPool;
    private static int[] enemyHealth;
    private static int particleMargin;
    private static int coins;
    private static int particleFrameB;
    private static Sprite figureSprite;
    private static int[] figurePositions;
    private static int[] figureSlots;
    private static int[] figureFrames;
    private static boolean[] figureMirrored;
    private static Sprite coinSprite;
    private static Sprite auxSprite;
    public static int screenMode; // 0: normal, 1: rotated 90 degrees, 2: rotated 270 degrees
    public static int viewWidth2;
    public static int viewHeight2;
    private static Sprite lineSprites[];
    private static int[] adData2;
    private static Sprite buttonSprite;
    private static int[][] buttonRects;
    private static Sprite cornerSprite;
    private static Sprite adBoardSprite;
    private static Sprite botAdsSprite;
    private static int adBoardFrameWidth;
    private static int animStepC;
    private static int animStepD;
    private static int altScrollX;
    private static int altScrollFrame;
    private static Sprite ballSprite6;
    private static Sprite botTrackSprite;
    private static Sprite arrowSprite;
    private static Sprite poleSprite;
    private static Sprite chestSprite;
    private static Sprite doorKeySprite;
    private static Sprite benchSprite;
    private static Sprite flagSprite;
    public static int homeSide;
    private static int[] hitBoxes;
    private static int[] hitBoxHeights;
    private static int[] hitBoxWidths;
    private static int[] hitBoxOffsetsX;
    private static int[] hitBoxOffsetsY;
    private static int[][] paletteColors;
    private static int counterN;
    public static TextBuffer camera;
    private static int difficultyIndex;
    public static boolean debugMode;
    private static int frameBase;
    private static int particleSpeed;
    private static int markerFlagA;
    private static int markerFlagB;
    private static int markerCountA;
    private static int markerCountB;
    private static Sprite blinkCursor;
    private static int[] cameraOffsets;
    private static int cameraShakeY;
    private static boolean cameraLocked;
    private static boolean cameraFollow;
    private static Sprite cameraSprite;
    private static int cameraStepA;
    private static final int[] cameraStepTable;
    private static int cameraStepB;
    private static int[] cameraStepValues;

    /**
     * Painting goes back to front, and each block covers what came before it, so moving a call
     * changes what overlaps.
     */
    public static void render(Graphics g) {
        g.setClip(0, 0, 240, 432);
        if ((screenMode == 1) || (screenMode == 2)) {
            if (!((screenMode == 1) || (screenMode == 2))) {
                g.setClip(0, 0, 240, viewHeight3);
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
            int tileW = 256;
            int tileH = 448;

            int _camX = cameraX;
            int _camY = cameraY;
            // The vertical position is shifted down 224 px (14 rows) before it is used for the
            // crowd map and the cache. cachedY stores the shifted value, so it must only be
            // compared with a shifted value.
            _camY += 224;
            // This is the camera's offset inside the ring buffer: cameraX 300 gives startPixelX 44
            // (300 - 256). Java's % keeps the sign, so a negative position yields a negative
            // offset.
            int startPixelX = _camX % tileW;
            int startPixelY = _camY % tileH;
            // Movement is counted in whole 16-px cells. Going from cachedX 95 (cell 5) to 113
            // (cell 7) gives deltaX 2, so two new columns are drawn; moving within a cell draws
            // nothing.
            int deltaX = (_camX >> 4) - (cachedX >> 4);
            int deltaY = (_camY >> 4) - (cachedY >> 4);
            if (deltaX < 0) deltaX = -deltaX;
            if (deltaY < 0) deltaY = -deltaY;
            // on a large jump every column of the buffer is redrawn
            if (deltaX > 8 || deltaY > 8) {
                // 16 columns (256 >> 4) of 28 cells each rewrite the whole buffer, so the row
                // strip is not needed.
                deltaX = tileW >> 4;
                deltaY = 0;
            }

            // The strips set a per-cell clip below, so reset it to the whole buffer first.
            bufferGraphics.setClip(0, 0, sheetImage.getWidth(), sheetImage.getHeight());
            // ===== horizontal strip =====
            if (deltaX > 0) {
                int drawX_local = (startPixelX >> 4) << 4;
                int drawY_local = startPixelY & 0xFFFFFFF0;
                // The crowd map is 150 cells wide. tileIndex walks it, while renderIndex walks the
                // cellsPerRow-wide map passed to drawTile.
                int tileIndex = (_camY >> 4) * 150 + (_camX >> 4);
                int renderIndex = (_camY >> 4) * cellsPerRow + (_camX >> 4);

                if (_camX > cachedX) {
                    // Moving right, the new columns sit at the right edge. With deltaX 1 this is
                    // 240 px past the aligned left column (the 16th buffer column), wrapped back
                    // past 256.
                    drawX_local += screenW - ((deltaX - 1) << 4);
                    if (drawX_local >= tileW) {
                        drawX_local -= tileW;
                    }

                    tileIndex  += (screenW >> 4) - (deltaX - 1);
                    renderIndex += (screenW >> 4) - (deltaX - 1);
                }
                // Undo the 224-px shift for drawTile. Going 15 rows back here and one row forward
                // before each draw gives a net of 14 rows (224 >> 4). The row strip below does the
                // same with 14 rows and no pre-step.
                renderIndex -= 15 * cellsPerRow;
                int tx = tileIndex;
                int cx = drawX_local;
                int rx = renderIndex;

                for (int column = 0; column < deltaX; column++) {
                    int ty = tx;
                    int ry = rx;

                    // draw from top to bottom
                    for (int y = tileH >> 4; y > 0; --y) {
                        // This is incremented before the draw, so the first cell drawn is one row
                        // below renderIndex.
                        ry += cellsPerRow;
                        drawTile(bufferGraphics, cx, drawY_local, ry);
                        // 2100 is 14 rows of 150, the size of the crowd map. Cells beyond it only
                        // get drawTile.
                        if (ty < 2100) {
                            // bits 14-15 = orientation, bits 0-13 = tile index
                            short tileData =  crowdCells[ty];
                            // The mask undoes sign extension of the short. Without it,
                            // orientations 2 and 3 would come out negative and index drawOrder out
                            // of range. drawOrder needs four entries.
                            int orientation = (tileData & 0xFFFF) >> 14;
                            int frameIndex = (tileData & 0x3FFF);
                            // The crowd image is laid out in columns of 16 cells: the low 4 bits
                            // of frameIndex pick the row and the next 8 bits the column. Example:
                            // frameIndex 0x23 gives stripIndex 0x230, source x 32, source y 48.
                            // Bits above 0xFFF are dropped by the 0xFF00 mask.
                            int stripIndex = frameIndex << 4;
                            int imgX = stripIndex & 0xFF00;
                            int imgY = stripIndex & 0x00FF;
                            int transform = drawOrder[orientation];
                            bufferGraphics.setClip(cx, drawY_local, 16, 16);
                            bufferGraphics.drawRegion(crowdImage, imgX >> 4, imgY, 16, 16, transform, cx, drawY_local, Graphics.LEFT | Graphics.TOP);
                        }

                        // Move one row down in the 150-wide crowd map; drawY_local wraps at 448 to
                        // stay inside the ring.
                        ty += 150;
                        drawY_local += 16;
                        if (drawY_local >= tileH) drawY_local = 0;
                    }
                    cx += 16;
                    if (cx >= tileW) cx = 0;
                    tx++;
                    rx++;
                }
            }

            // ===== vertical strip =====
            if (deltaY > 0) {
                int drawX_local = (startPixelX >> 4) << 4;
                int drawY_local = startPixelY & 0xFFFFFFF0;
                int tileIndex = (_camY >> 4) * 150 + (_camX >> 4);
                int renderIndex = (_camY >> 4) * cellsPerRow + (_camX >> 4);

                if (_camY > cachedY) {
                    // Moving down, the new rows start 432 px below the aligned top row, wrapped
                    // back past 448, by the same rule as the columns.
                    drawY_local += screenH - ((deltaY - 1) << 4);
                    if (drawY_local >= tileH) {
                        drawY_local -= tileH;
                    }
                    tileIndex += ((screenH >> 4) - (deltaY - 1)) * 150;
                    renderIndex += ((screenH >> 4) - (deltaY - 1)) * cellsPerRow;
                }
                renderIndex -= 14 * cellsPerRow;

                int ty = tileIndex;
                int cy = drawY_local;
                int ry = renderIndex;

                for (int row = 0; row < deltaY; row++) {
                    int tx = ty;
                    int rx = ry - 1;

                    // draw from left to right
                    for (int x = tileW >> 4; x > 0; --x) {
                        ++rx;
                        drawTile(bufferGraphics, drawX_local, cy, rx);
                        
                        if (tx < 2100) {
                            short tileData = crowdCells[tx];
                            int orientation = (tileData & 0xFFFF) >> 14;
                            int frameIndex = (tileData & 0x3FFF);
                            int stripIndex = frameIndex << 4;
                            int imgX = stripIndex & 0xFF00;
                            int imgY = stripIndex & 0x00FF;
                            int transform = drawOrder[orientation];
                            bufferGraphics.setClip(drawX_local, cy, 16, 16);
                            bufferGraphics.drawRegion(crowdImage, imgX >> 4, imgY, 16, 16, transform, drawX_local, cy, Graphics.LEFT | Graphics.TOP);
                        }
                        ++tx;
                        drawX_local += 16;
                        if (drawX_local >= tileW) drawX_local = 0;
                    }

                    cy += 16;
                    if (cy >= tileH) cy = 0;
                    ty += 150;
                    ry += cellsPerRow;
                }
            }

            // draw main offscreen buffer
            if ((screenMode == 1) || (screenMode == 2)) {
                if (screenMode == 1) {
                    if ((((tileW - startPixelX) > 0) && ((tileH - startPixelY) > 0))) {
                        g.drawRegion(sheetImage, startPixelX, startPixelY,
                                     (tileW - startPixelX), (tileH - startPixelY),
                                     5, 240 - (tileH - startPixelY), 0, Graphics.LEFT | Graphics.TOP);
                    }
                    g.drawRegion(sheetImage, 0, startPixelY, startPixelX, (tileH - startPixelY),
                                 5, 240 - (tileH - startPixelY), (tileW - startPixelX), Graphics.LEFT | Graphics.TOP);

                    if (((tileW - startPixelX) > 0) && (startPixelY > 0)) {
                        g.drawRegion(sheetImage, startPixelX, 0, (tileW - startPixelX), startPixelY,
                                     5, 240 - (tileH - startPixelY) - startPixelY, 0, Graphics.LEFT | Graphics.TOP);
                    }

                    if ((startPixelX > 0) && (startPixelY > 0)) {
                        g.drawRegion(sheetImage, 0, 0, startPixelX, startPixelY,
                                     5, 240 - (tileH - startPixelY) - startPixelY, (tileW - startPixelX), Graphics.LEFT | Graphics.TOP);
                    }
                } else {
                    if ((((tileW - startPixelX) > 0) && ((tileH - startPixelY) > 0))) {
                        g.drawRegion(sheetImage, startPixelX, startPixelY,
                                     (tileW - startPixelX), (tileH - startPixelY),
                                     6, 0, 432 - (tileW - startPixelX), Graphics.LEFT | Graphics.TOP);
                    }
                    g.drawRegion(sheetImage, 0, startPixelY, startPixelX, (tileH - startPixelY),
                                 6, 0, 432 - (tileW - startPixelX) - startPixelX, Graphics.LEFT | Graphics.TOP);

                    if (((tileW - startPixelX) > 0) && (startPixelY > 0)) {
                        g.drawRegion(sheetImage, startPixelX, 0, (tileW - startPixelX),startPixelY,
                                     6, tileH - startPixelY, 432 - (tileW - startPixelX), Graphics.LEFT | Graphics.TOP);
                    }

                    if ((startPixelX > 0) && (startPixelY > 0)) {
                        g.drawRegion(sheetImage, 0, 0, startPixelX, startPixelY,
                                     6, tileH - startPixelY, 432 - (tileW - startPixelX) - startPixelX, Graphics.LEFT | Graphics.TOP);
                    }
                }
            } else {
                // Four copies of the 256x448 ring tile the screen, the first with its top-left at
                // minus startPixelX, minus startPixelY. With offsets 44 and 100 the copies land at
                // (-44,-100), (212,-100), (-44,348) and (212,348).
                g.drawImage(sheetImage, -startPixelX, -startPixelY, Graphics.LEFT | Graphics.TOP);
                g.drawImage(sheetImage, -startPixelX + tileW, -startPixelY, Graphics.LEFT | Graphics.TOP);
                g.drawImage(sheetImage, -startPixelX, -startPixelY + tileH, Graphics.LEFT | Graphics.TOP);
                g.drawImage(sheetImage, -startPixelX + tileW, -startPixelY + tileH, Graphics.LEFT | Graphics.TOP);
            }

            // Update last coordinates
            cachedX = _camX;
            cachedY = _camY;
        }

        // Clip for the line sprites: the full screen in rotated modes, otherwise the top
        // viewHeight3 px.
        if ((screenMode == 1) || (screenMode == 2)) {
            g.setClip(0, 0, 240, 432);
        } else {
            g.setClip(0, 0, 240, viewHeight3);
        }
        for (int fl = 0; fl < 48; fl++) {
            // adData2 holds 48 records of 8 ints: sprite index into lineSprites, frame id, world
            // x, y, width, height, and the step dx, dy between copies.
            int frame = adData2[fl << 3];
            int id = adData2[(fl << 3) + 1];
            int posX = adData2[(fl << 3) + 2] - cameraX;
            int posY = adData2[(fl << 3) + 3] - cameraY;
            int width = adData2[(fl << 3) + 4];
            int height = adData2[(fl << 3) + 5];
            int dx = adData2[(fl << 3) + 6];
            int dy = adData2[(fl << 3) + 7];

            int ox = posX;
            int oy = posY;
            int dw = MathTables.abs(width);
            int dh = MathTables.abs(height);
            // Adjust origin if width/height are negative
            if (width < 0) {
                // A negative width or height grows the box left or up from the stored position (dy
                // is also subtracted vertically). The box is widened by one frame so the last copy
                // still fits inside the clip.
                ox += width;
                dw += lineSprites[frame].getFrameWidth(id);
            }
            if (height < 0) {
                oy += height - dy;
                dh += lineSprites[frame].getFrameHeight(id);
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
                    steps = height / MathTables.abs(dy) + 1;
                } else if (dy == 0) {
                    steps = width / MathTables.abs(dx) + 1;
                } else {
                    steps = MathTables.max(width / MathTables.abs(dx), height / MathTables.abs(dy)) + 1;
                }

                for (int n = 0; n < steps; n++) {
                    // Each copy is culled on its own against viewWidth2/viewHeight2, while the
                    // clip set above still trims partial copies.
                    if ((posY + lineSprites[frame].getFrameHeight(id) >= 0) && (posY <= viewHeight2)) {
                        if ((posX + lineSprites[frame].getFrameWidth(id) >= 0) && (posX <= viewWidth2)) {
                            lineSprites[frame].paintFrame(g, posX, posY, id, 0, Graphics.LEFT | Graphics.TOP, 0);
                        }
                    }

                    posX += dx;
                    posY += dy;
                }
            }
        }

        if (!((screenMode == 1) || (screenMode == 2)) && (TrackManager.arenaMode != 2)) {
            int screenY = -176 - cameraY;
            if ((screenY + 16 >= 0) &&
                (screenY <= viewHeight2)) {
                // The line loop leaves the clip on the last line's box, so each block from here on
                // sets its own clip first.
                g.setClip(0, 0, 240, 432);
                for (int i = 0; i < 3; i++) {
                    // There are three boards on each side, 192 px apart (512, 704, 896 and 1360,
                    // 1552, 1744), using frames 1 to 3. The centre board at 1128 uses frame 0.
                    int screenX1 = 512 + (i * 192) - cameraX;
                    int screenX2 = 1360 + (i * 192) - cameraX;               
                    if ((screenX1 + adBoardFrameWidth >= 0) && (screenX1 <= viewWidth2)) {
                        adBoardSprite.paintFrame(g, screenX1, screenY, (i + 1) % 5, 0, Graphics.LEFT | Graphics.TOP, 0);
                    }
                    if ((screenX2 + adBoardFrameWidth >= 0) && (screenX2 <= viewWidth2)) {
                        adBoardSprite.paintFrame(g, screenX2, screenY, (i + 1) % 5, 0, Graphics.LEFT | Graphics.TOP, 0);
                    }
                }

                int screenX3 = 1128 - cameraX;              
                if ((screenX3 + adBoardFrameWidth >= 0) && (screenX3 <= viewWidth2)) {
                    adBoardSprite.paintFrame(g, screenX3, screenY, 0, 0, Graphics.LEFT | Graphics.TOP, 0);
                }
            }
        }
        
        drawEntities(g, true);

        drawScoreboard(g, false);

        drawCrowdFlags(g, 0);

        drawBanners(g, 0);
       
        if (!((screenMode == 1) || (screenMode == 2)) && (TrackManager.arenaMode != 2)) {
            int benchScreenY2 = -61 - cameraY;
            if ((cameraX + viewWidth2 >= 935) && (cameraX <= 1448)) {
                if (benchScreenY2 + benchSprite.getFrameHeight(0) >= 0 && (benchScreenY2 <= viewHeight2)) {
                    g.setClip(0, 0, 240, 432);
                    for (int i = 0; i < 2; i++) {
                        int posX = 935 - cameraX;
                        if (i == 1) {
                            posX = 1297 - cameraX;
                        }
                        if (posX + benchSprite.getFrameWidth(0) >= 0 && (posX <= viewWidth2)) {
                            benchSprite.paintFrame(g, posX, benchScreenY2, 0, 0, Graphics.LEFT | Graphics.TOP, 0);
                        }
                    }

                    for (int i = 0; i < 2; i++) {
                        int posX = 1083 - cameraX;
                        if (i == 1) {
                            posX = 1445 - cameraX;
                        }
                        if (posX + benchSprite.getFrameWidth(2) >= 0 && (posX <= viewWidth2)) {
                            benchSprite.paintFrame(g, posX, benchScreenY2, 2, 0, Graphics.LEFT | Graphics.TOP, 0);
                        }
                    }

                    for (int i = 0; i < 6; i++) {
                        int posX1 = 939 + (i * benchSprite.getFrameWidth(1)) - cameraX;
                        int posX2 = 1301 + (i * benchSprite.getFrameWidth(1)) - cameraX;
                        if (posX1 + benchSprite.getFrameWidth(1) >= 0 && (posX1 <= viewWidth2)) {
                            benchSprite.paintFrame(g, posX1, benchScreenY2, 1, 0, Graphics.LEFT | Graphics.TOP, 0);
                        }
                        if (posX2 + benchSprite.getFrameWidth(1) >= 0 && (posX2 <= viewWidth2)) {
                            benchSprite.paintFrame(g, posX2, benchScreenY2, 1, 0, Graphics.LEFT | Graphics.TOP, 0);
                        }
                    }
                }
            }
        }

        drawObjects(g, 2);

        if (!((screenMode == 1) || (screenMode == 2))) {
            int camX = 1085;
            int camY = -74;
            if (TrackManager.gameMode == 0x12) {
                camX = 1130;
                camY = -44;
            }
            int screenX = camX - cameraX;
            int screenY = camY - cameraY;
            if (!((screenX + 48 < 0) || (screenX > viewWidth2) || (screenY + 64 < 0) || (screenY > viewHeight2))) {
                // There are two table entries per step, so the quotient must be 0 or 1. That means
                // cameraStepB must stay below twice cameraStepValues[cameraStepA], which must not
                // be 0. Example: a value of 6 with cameraStepB 7 picks entry 2*cameraStepA + 1.
                int frame = cameraStepB / cameraStepValues[cameraStepA];
                cameraSprite.paintFrame(g, screenX, screenY, cameraStepTable[(cameraStepA << 1) + frame], 0, Graphics.LEFT | Graphics.TOP, 0);
            }
        }

        drawStripes(g, false);

        if (!((screenMode == 1) || (screenMode == 2))) {
            if (TrackManager.arenaMode != 2) {
                if ((cameraX <= 381 + poleSprite.getFrameWidth(0)) || (cameraX + viewWidth2 >= 1968)) {
                    int _x1 = 381;
                    int _x2 = 1968;
                    int _y = -31;
                    g.setClip(0, 0, 240, 432);
                    // Twelve rows 63 px apart run from world y -31 to 662. Each row moves both
                    // columns 35 px outward, so the poles follow two slanted edges.
                    for (; _y < 672; _y += 63) {
                        int fly = _y - cameraY;
                        if (fly + poleSprite.getFrameHeight(0) >= 0 && (fly <= viewHeight2)) {
                            int flx = _x1 - cameraX;
                            if (flx + poleSprite.getFrameWidth(0) >= 0 && (flx <= viewWidth2)) {
                                poleSprite.paintFrame(g, flx, fly, 0, 0, Graphics.LEFT | Graphics.TOP, 0);
                            }
                            flx = _x2 - cameraX;
                            if (flx + poleSprite.getFrameWidth(0) >= 0 && (flx <= viewWidth2)) {
                                poleSprite.paintFrame(g, flx, fly, 1, 0, Graphics.LEFT | Graphics.TOP, 0);
                            }
                        }
                        _x1 -= 35;
                        _x2 += 35;
                    }
                }
            }
        }

        drawCrowdFlags(g, 1);

        drawScoreboard(g, true);
        drawCrowdFlags(g, 2);

        // Markers get transform argument 1 unless homeSide is positive.
        int trans = 1;
        if (homeSide > 0) {
            trans = 0;
        }
        g.setClip(0, 0, 240, 432);
        for (int b = 0; b < 3; b++) {
            // The left marker ends at the stored x and the right one starts there; both are
            // centred vertically on the stored y.
            markerLeftSprite.paintFrame(g, backdropPositions[b][0] - markerLeftSprite.getFrameWidth(0) - cameraX, backdropPositions[b][1] - (markerLeftSprite.getFrameHeight(0) >> 1) - cameraY, 0, trans, Graphics.LEFT | Graphics.TOP, 0);
            markerRightSprite.paintFrame(g, backdropPositions[b][0] - cameraX, backdropPositions[b][1] - (markerRightSprite.getFrameHeight(0) >> 1) - cameraY, 0, trans, Graphics.LEFT | Graphics.TOP, 0);
        }

        for (int c = 0; c < 128; c += 4) {
            // enemyHealth holds 32 records of 4 ints: x, y, a value passed as the last argument,
            // and the frame. A negative x marks a free record. particleMargin widens the culling
            // so centred sprites are not cut off early.
            if (enemyHealth[c] >= 0) {
                if ((enemyHealth[c] - cameraX >= -particleMargin) &&
                    (enemyHealth[c] - cameraX <= viewWidth2 + particleMargin)) {
                    if ((enemyHealth[c + 1] - cameraY >= -particleMargin) &&
                        (enemyHealth[c + 1] - cameraY <= viewHeight2 + particleMargin)) {
                        // Records below world y 96 pass particleFrameB instead of coins as the
                        // fifth argument.
                        int frame = coins;
                        if (enemyHealth[c + 1] > 96) {
                            frame = particleFrameB;
                        }
                        bulletPool.paintFrame(g, enemyHealth[c] - cameraX, enemyHealth[c + 1] - cameraY, enemyHealth[c + 3], frame, Graphics.HCENTER | Graphics.VCENTER, enemyHealth[c + 2]);
                    }
                }
            }
        }

        int flagX = 263;
        int flagY = 223;
        if (((flagY - cameraY >= -flagSprite.getFrameHeight(0)) &&
             (flagY - cameraY <= viewHeight2))) {
            g.setClip(0, 0, 240, 432);
            int flagW = flagSprite.getFrameWidth(0);
            if (((flagX - cameraX >= -flagW) && (flagX - cameraX <= viewWidth2))) {
                flagSprite.paintFrame(g, flagX - cameraX, flagY - cameraY, 0, 0, Graphics.LEFT | Graphics.TOP, 0);
            }
            if (((1970 - cameraX >= -flagW) && (1970 - cameraX <= viewWidth2))) {
                flagSprite.paintFrame(g, 1970 - cameraX, flagY - cameraY, 1, 0, Graphics.LEFT | Graphics.TOP, 0);
            }
        }

        if (TrackManager.arenaMode != 2) {
            if (cameraY < 0) {
                int x1 = -16;
                int y1 = -16;
                int x2 = animStepC;
                int y2 = animStepD;
                if ((TrackManager.gameMode == 13) || (TrackManager.gameMode == 16) || (TrackManager.gameMode == 7)) {
                    x2 = altScrollX;
                    y2 = altScrollFrame;
                }
                g.setClip(0, 0, 240, 432);
                int _y1 = y1 - cameraY;
                // x2 slides the boards vertically inside a fixed 16-px band starting at _y1,
                // clamped at -16. With x2 at -6 the boards sit 6 px up. Because x2 is negative, a
                // second row with the next frame sits at +10, so one row scrolls out as the next
                // scrolls in.
                y1 = _y1 + MathTables.max(x2, x1);

                if (_y1 + 16 >= 0 && (_y1 <= viewHeight2)) {
                    if ((screenMode == 1) || (screenMode == 2)) {
                        Sprite.setClipRect(g, 0, y1 - MathTables.max(x2, x1), viewWidth2, 16);
                    } else {
                        g.setClip(0, y1 - MathTables.max(x2, x1), 240, 16);
                    }
                    // Five boards per side sit 128 px apart, starting at x 500 and 1244; y2 shifts
                    // which of the 5 frames each board shows.
                    for (int j = 0; j < 5; j++) {
                        int _adx1 = 500 + (j << 7) - cameraX;
                        int _adx2 = 1244 + (j << 7) - cameraX;
                        if (x2 < 0) {
                            if ((_adx1 + adBoardSprite.getFrameWidth(0) >= 0) && (_adx1 <= viewWidth2)) {
                                adBoardSprite.paintFrame(g, _adx1, y1 + 16, (j + 1 + y2) % 5, 0, Graphics.LEFT | Graphics.TOP, 0);
                            }
                            if ((_adx2 + adBoardSprite.getFrameWidth(0) >= 0) && (_adx2 <= viewWidth2)) {
                                adBoardSprite.paintFrame(g, _adx2, y1 + 16, (j + 1 + y2) % 5, 0, Graphics.LEFT | Graphics.TOP, 0);
                            }
                        }

                        if ((_adx1 + adBoardSprite.getFrameWidth(0) >= 0) && (_adx1 <= viewWidth2)) {
                            adBoardSprite.paintFrame(g, _adx1, y1, (j + y2) % 5, 0, Graphics.LEFT | Graphics.TOP, 0);
                        }
                        if ((_adx2 + adBoardSprite.getFrameWidth(0) >= 0) && (_adx2 <= viewWidth2)) {
                            adBoardSprite.paintFrame(g, _adx2, y1, (j + y2) % 5, 0, Graphics.LEFT | Graphics.TOP, 0);
                        }
                    }
                }
            }
        }

        if (!(TrackManager.arenaMode == 2) && ((cameraX <= 447) || (cameraX + viewWidth2 >= 1936))) {
            int x2 = animStepC;
            int y2 = animStepD;
            if ((TrackManager.gameMode == 13) || (TrackManager.gameMode == 16) || (TrackManager.gameMode == 7)) {
                x2 = altScrollX;
                y2 = altScrollFrame;
            }

            g.setClip(0, 0, 240, 432);
            int drawX1 = 412;
            int drawX2 = 1936;
            int i = 18;
            int j2 = 0;
            // This is the same scrolling trick along the slanted sides. Rows are 63 px apart from
            // y 18 and step 35 px outward per row, with the extra row 17 px lower while x2 is
            // negative. Left boards use frames 0-4 and right boards 5-9; j2 cycles 0-4 so
            // neighbouring rows differ. Culling assumes frames at most 35 px wide.
            while (i < 672) {
                if ((x2 < 0)) {
                    int drawY1 = (i - cameraY) + x2 + 1;
                    drawY1 += 16;
                    if ((drawY1 + cornerSprite.getFrameHeight(0) >= 0) && (drawY1 <= viewHeight2)) {
                        int drawX11 = drawX1 - cameraX;
                        if ((drawX11 + 35 >= 0) && (drawX11 <= viewWidth2)) {
                            cornerSprite.paintFrame(g, drawX11, drawY1, (5 - j2 + y2) % 5, 0, Graphics.LEFT | Graphics.TOP, 0);
                        }
                        int drawX12 = drawX2 - cameraX;
                        if ((drawX12 + 35 >= 0) && (drawX12 <= viewWidth2)) {
                            cornerSprite.paintFrame(g, drawX12, drawY1, (j2 + 1 + y2) % 5 + 5, 0, Graphics.LEFT | Graphics.TOP, 0);
                        }
                    }
                }
                int drawY2 = (i - cameraY) + x2;
                if ((drawY2 + cornerSprite.getFrameHeight(0) >= 0) && (drawY2 <= viewHeight2)) {
                    int drawX11 = drawX1 - cameraX;
                    if ((drawX11 + 35 >= 0) && (drawX11 <= viewWidth2)) {
                        cornerSprite.paintFrame(g, drawX11, drawY2, (5 - j2 - 1 + y2) % 5, 0, Graphics.LEFT | Graphics.TOP, 0);
                    }
                    int drawX12 = drawX2 - cameraX;
                    if ((drawX12 + 35 >= 0) && (drawX12 <= viewWidth2)) {
                        cornerSprite.paintFrame(g, drawX12, drawY2, (j2 + y2) % 5 + 5, 0, Graphics.LEFT | Graphics.TOP, 0);
                    }
                }
                drawX1 -= 35;
                drawX2 += 35;
                i += 63;
                j2++;
                j2 %= 5;
            }
        }

        g.setClip(0, 0, 240, 432);
        for (int i = 0; i < 4; i++) {
            int screenX = buttonRects[i][0] - cameraX;
            int screenY = buttonRects[i][1] - cameraY;
            if ((screenX + buttonSprite.getFrameWidth(0) < 0) || (screenX > 240) || (screenY + buttonSprite.getFrameHeight(0) < 0) || (screenY > 432)) {
                continue;
            }
            buttonSprite.paintFrame(g, buttonRects[i][0] - cameraX, buttonRects[i][1] - cameraY, i, 0, Graphics.TOP | Graphics.RIGHT, 0);            
        }

        if (TrackManager.arenaMode == 2) {
            int keyY = -111;
            if (cameraY < keyY + doorKeySprite.getFrameHeight(0)) {
                g.setClip(0, 0, 240, 432);
                // Two rows of 23 keys, 48 px apart: one runs left from 989, the other right from
                // 1324 up to 2400.
                for (int _x = 989, j = 1324; j < 2400; j += 48) {
                    int keyScreenX1 = _x - cameraX;
                    if ((keyScreenX1 + doorKeySprite.getFrameWidth(0) >= 0) && (keyScreenX1 <= viewWidth2)) {
                        doorKeySprite.paintFrame(g, keyScreenX1, keyY - cameraY, 0, 0, Graphics.LEFT | Graphics.TOP, 0);
                    }

                    int keyScreenX2 = j - cameraX;
                    if ((keyScreenX2 + doorKeySprite.getFrameWidth(1) >= 0) && (keyScreenX2 <= viewWidth2)) {
                        doorKeySprite.paintFrame(g, keyScreenX2, keyY - cameraY, 1, 0, Graphics.LEFT | Graphics.TOP, 0);
                    }
                    _x -= 48;
                }
            }
        }

        if ((TrackManager.arenaMode == 2) && ((cameraX <= 332 + chestSprite.getFrameWidth(0))
            || (cameraX + viewWidth2 >= 1995))) {
            int _x1 = 332;
            int _x2 = 1995;
            int _y = -62;
            g.setClip(0, 0, 240, 432);
            for (; _y < 672; _y += 32) {
                int cy = _y - cameraY;
                if (cy + chestSprite.getFrameHeight(0) >= 0 && (cy <= viewHeight2)) {
                    int cx1 = _x1 - cameraX;
                    if (cx1 + chestSprite.getFrameWidth(0) >= 0 && (cx1 <= viewWidth2)) {
                        chestSprite.paintFrame(g, cx1, cy, 0, 0, Graphics.LEFT | Graphics.TOP, 0);
                    }
                    int cx2 = _x2 - cameraX;
                    if (cx2 + chestSprite.getFrameWidth(0) >= 0 && (cx2 <= viewWidth2)) {
                        chestSprite.paintFrame(g, cx2, cy, 1, 0, Graphics.LEFT | Graphics.TOP, 0);
                    }
                }
                _x1 -= 20;
                _x2 += 20;
            }
        }

        if (!(TrackManager.arenaMode == 2) && ((cameraX <= 394 + ballSprite6.getFrameWidth(0)) || (cameraX + viewWidth2 >= 1907))) {
            // Clips off everything above world y 0, which is screen y -cameraY.
            Sprite.setClipRect(g, 0, -cameraY, 432, 432 + cameraY);
            int _x1 = 394;
            int _x2 = 1907;
            for (int _y = -2; _y < 672; _y += 36) {
                int by = _y - cameraY;
                if (by + ballSprite6.getFrameHeight(0) >= 0 && (by <= viewHeight2)) {
                    int bx1 = _x1 - cameraX;
                    if (bx1 + ballSprite6.getFrameWidth(0) >= 0 && (bx1 <= viewWidth2)) {
                        ballSprite6.paintFrame(g, bx1, by, 0, 0, Graphics.LEFT | Graphics.TOP, 0);
                    }
                    int bx2 = _x2 - cameraX;
                    if (bx2 + ballSprite6.getFrameWidth(0) >= 0 && (bx2 <= viewWidth2)) {
                        ballSprite6.paintFrame(g, bx2, by, 1, 0, Graphics.LEFT | Graphics.TOP, 0);
                    }
                }
                _x1 -= 20;
                _x2 += 20;
            }
        }

        if (cameraY + 432 >= 646) {
            g.setClip(0, 0, 240, 432);
            
            // Tiles the bottom edge across the 2400-px world width from x 0. A frame width of 0
            // would never end this loop.
            for (int x = 0; x < 2400; x += botTrackSprite.getFrameWidth(0)) {
                int lx = x - cameraX;
                if (lx + botTrackSprite.getFrameWidth(0) >= 0 && (lx <= viewWidth2)) {
                    botTrackSprite.paintFrame(g, lx, 646 - cameraY, 0, 0, Graphics.LEFT | Graphics.TOP, 0);
                }
            }
        }

        drawStripes(g, true); 

        if ((!((screenMode == 1) || (screenMode == 2)) && (TrackManager.arenaMode != 2) &&
             ((TrackManager.gameMode == 15) || (TrackManager.gameMode == 4) || (TrackManager.gameMode == 7) ||
              ((TrackManager.gameMode == 1) && ((TrackManager.subMode == 8) || (TrackManager.subMode == 9) || (TrackManager.subMode == 11))) ||
              (TrackManager.gameMode == 13)) && ((cameraX <= 317 + arrowSprite.getFrameWidth(0)) ||
                                               (cameraX + viewWidth2 >= 2032)))) {
            int x1 = 317;
            int x2 = 2032;
            int y = -127;
            g.setClip(0, 0, 240, 432);
            for (; y < 672; y += 63) {
                int ay = y - cameraY;
                if (ay + arrowSprite.getFrameHeight(0) >= 0 && (ay <= viewHeight2)) {
                    int ax1 = x1 - cameraX;
                    if (ax1 + arrowSprite.getFrameWidth(0) >= 0 && (ax1 <= viewWidth2)) {
                        arrowSprite.paintFrame(g, ax1, ay, 0, 0, Graphics.LEFT | Graphics.TOP, 0);
                    }
                    int ax2 = x2 - cameraX;
                    if (ax2 + arrowSprite.getFrameWidth(0) >= 0 && (ax2 <= viewWidth2)) {
                        arrowSprite.paintFrame(g, ax2, ay, 1, 0, Graphics.LEFT | Graphics.TOP, 0);
                    }
                }
                x1 -= 35;
                x2 += 35;
            }
        }

        drawBanners(g, 1);

        drawObjects(g, 1);

        if (TrackManager.arenaMode != 2) {
            int screenY = 0 - cameraY;
            if ((screenY >= -coinSprite.getFrameHeight(0)) && (screenY <= viewHeight2)) {
                g.setClip(0, 0, 240, 432);
                int frameW = coinSprite.getFrameWidth(0);
                int screenX1 = 447 - cameraX;
                if ((screenX1 >= -frameW) && (screenX1 <= viewWidth2)) {
                    coinSprite.paintFrame(g, screenX1, screenY, 0, 0, Graphics.LEFT | Graphics.TOP, 0);
                }
                int screenX2 = 1902 - cameraX;
                if ((screenX2 >= -frameW) && (screenX2 <= viewWidth2)) {
                    coinSprite.paintFrame(g, screenX2, screenY, 1, 0, Graphics.LEFT | Graphics.TOP, 0);
                }
            }
        }

        drawAimPath(g, true);

        drawEntities(g, false);

        if (TrackManager.arenaMode != 2) {
            int screenY = 632 - cameraY;
            if ((screenY + botAdsSprite.getFrameHeight(0) >= 0) &&
                (screenY <= viewHeight2)) {
                g.setClip(0, 0, 240, 432);
                int screenX1 = 154 - cameraX;
                int screenX2 = 1269 - cameraX;
                if ((screenX1 + botAdsSprite.getFrameWidth(0) >= 0) &&
                    (screenX1 <= viewWidth2)) {
                    botAdsSprite.paintFrame(g, screenX1, screenY, 0, 0, Graphics.LEFT | Graphics.TOP, 0);
                }
                if ((screenX2 + botAdsSprite.getFrameWidth(0) >= 0) &&
                    (screenX2 <= viewWidth2)) {
                    botAdsSprite.paintFrame(g, screenX2, screenY, 0, 0, Graphics.LEFT | Graphics.TOP, 0);
                }

                screenX1 = 1115 - cameraX;
                screenX2 = 2230 - cameraX;

                if ((screenX1 + botAdsSprite.getFrameWidth(2) >= 0) &&
                    (screenX1 <= viewWidth2)) {
                    botAdsSprite.paintFrame(g, screenX1, screenY, 2, 0, Graphics.LEFT | Graphics.TOP, 0);
                }
                if ((screenX2 + botAdsSprite.getFrameWidth(2) >= 0) &&
                    (screenX2 <= viewWidth2)) {
                    botAdsSprite.paintFrame(g, screenX2, screenY, 2, 0, Graphics.LEFT | Graphics.TOP, 0);
                }
                for (int i = 0; i < 30; i++) {
                    screenX1 = 155 + (i * botAdsSprite.getFrameWidth(1)) - cameraX;
                    screenX2 = 1270 + (i * botAdsSprite.getFrameWidth(1)) - cameraX;

                    if ((screenX1 + botAdsSprite.getFrameWidth(1) >= 0) &&
                        (screenX1 <= viewWidth2)) {
                        botAdsSprite.paintFrame(g, screenX1, screenY, 1, 0, Graphics.LEFT | Graphics.TOP, 0);
                    }
                    if ((screenX2 + botAdsSprite.getFrameWidth(1) >= 0) &&
                        (screenX2 <= viewWidth2)) {
                        botAdsSprite.paintFrame(g, screenX2, screenY, 1, 0, Graphics.LEFT | Graphics.TOP, 0);
                    }
                }
            }
        }

        drawObjects(g, 0);

        drawAimPath(g, false);

        if (!debugMode && (TrackManager.gameMode == 1) && ((TrackManager.subMode == 11) || (TrackManager.subMode == 1))
            && (cameraFollow || cameraLocked)) {
            if ((screenMode == 1) || (screenMode == 2)) {
                g.setClip(0, 0, 240, 432);
            } else {
                g.setClip(0, 0, 240, viewHeight3);
            }
            // each entry holds x, y, color and length
            for (int j = 0, k = 0; j < (cameraShakeY >> 8); j++, k += 4) {
                // cameraShakeY holds the entry count with 8 fraction bits, so 0x0A00 gives 10
                // entries of 4 ints.
                int size = 0;
                if (cameraOffsets[k + 3] < 3) {
                    size = 3 - cameraOffsets[k + 3];
                    g.setColor(cameraOffsets[k + 2]);
                } else {
                    size = cameraOffsets[k + 3] - 3;
                    // Lengths below 3 draw 3 - length in the stored colour, others draw length - 3
                    // in a lighter one. 3355443 is 0x333333, which raises each RGB channel by 0x33
                    // as long as none is above 0xCC, since a carry would spill into the next
                    // channel.
                    g.setColor(cameraOffsets[k + 2] + 3355443);
                }
                // The 16-bit mask makes negative offsets positive so the remainder stays in
                // 0..239; world x 250 with cameraX 0 gives 10.
                int x = ((cameraOffsets[k] - cameraX) & 0xFFFF) % 240;
                // Shift binds looser than minus, so this is ((y % 432) - size) >> 1: y 100 with
                // size 4 gives 48.
                int y = ((cameraOffsets[k + 1] - cameraY) & 0xFFFF) % 432 - (size) >> 1;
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
                if ((cameraOffsets[k] > 240) || (cameraOffsets[k + 1] > 432)) {
                    cameraOffsets[k] = (((MathTables.nextRandom()) & 0xFF) * 240) >> 8;
                    cameraOffsets[k + 1] = (((MathTables.nextRandom()) & 0xFF) * 432) >> 8;
                }
            }
        }

        if (homeSide > 0) {
            if ((screenMode == 1) || (screenMode == 2)) {
                g.setClip(0, 0, 240, 432);
            } else {
                g.setClip(0, 0, 240, viewHeight3);
            }
            for (int i = 0; i < 48; i++) {
                int state;
                if (cameraY + hitBoxHeights[i] < 0) {
                    state = 0;
                } else if (cameraY + hitBoxHeights[i] < 96) {
                    state = 1;
                } else {
                    state = 2;
                }
                for (int segment = 0; segment < 4; segment++) {
                    // Each entry is drawn as 4 joined segments, each a quarter of the offset pair
                    // chosen by hitBoxWidths[i], stepping left in x and down in y. Offsets 40 and
                    // 20 give segments of 10 by 5 px. paletteColors needs 3 rows of 4.
                    int x = hitBoxes[i] - ((hitBoxOffsetsX[hitBoxWidths[i]] * segment) >> 2);
                    int x1 = x - (hitBoxOffsetsX[hitBoxWidths[i]] >> 2);
                    int y = hitBoxHeights[i] + ((hitBoxOffsetsY[hitBoxWidths[i]] * segment) >> 2);
                    int y1 = y + (hitBoxOffsetsY[hitBoxWidths[i]] >> 2) - 1;
                    g.setColor(paletteColors[state][segment]);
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
            // counterN keeps the cameraX of the last frame these lines were drawn.
            counterN = cameraX;
        }

        if (!((screenMode == 1) || (screenMode == 2)) && (TrackManager.arenaMode != 2)) {
            if (Level.stageType != 4) {
                if (((TrackManager.gameMode == 15) || (TrackManager.gameMode == 4) || (TrackManager.gameMode == 7) ||
                     (TrackManager.gameMode == 18) ||
                     ((TrackManager.gameMode == 1) && ((TrackManager.subMode == 8) || (TrackManager.subMode == 9) || (TrackManager.subMode == 11) ||
                                                 (TrackManager.subMode == 1) || (TrackManager.subMode == 2) || (TrackManager.subMode == 20)))) &&
                    ((cameraY <= 0) || ((cameraX <= 447) || (cameraX + viewWidth2 >= 1936)))) {
                    g.setClip(0, 0, 240, 432);
                    for (int j = 0; j < 31; j++) {
                        int slot = figureSlots[j] << 1;
                        // figureSlots picks which x, y pair of figurePositions each of the 31
                        // figures uses.
                        int figY = figurePositions[slot + 1] - 3 - 224 - cameraY;
                        if ((figY + 8 >= 0) && (figY <= viewHeight2)) {
                            int worldX = figurePositions[slot] - 3;
                            if (figureMirrored[j]) {
                                // mirror around x = 1188
                                worldX = 1188 + (1188 - worldX);
                            }
                            // A mirrored figure at x 1000 lands at 1376.
                            int figX = worldX - cameraX;
                            if ((figX + 8 >= 0) && (figX <= viewWidth2)) {
                                figureSprite.paintFrame(g, figX, figY, figureFrames[j], 0, Graphics.LEFT | Graphics.TOP, 0);
                            }
                        }
                    }
                }
            }
        }

        drawHud(g);

        if ((TrackManager.gameMode != 7) && (debugMode)) {
            g.setClip(0, 0, 240, 432);
            int y = 3;
            if (screenMode == 2) {
                y += 16;
            }
            // The cursor shows for 5 of every 10 frames, counted by frameCounter2.
            if (frameCounter2 % 10 < 5) {
                int frame = 1;
                if ((TrackManager.gameMode == 16) || (TrackManager.gameMode == 7)) {
                    frame = 0;
                }
                blinkCursor.paintFrame(g, 3, y, frame, 0, 0, 0);
            }
            if (TrackManager.gameMode != 16) {
                g.setColor(0xD7E9C7);
                int rectY = getPanelY();
                int boxY = viewHeight2 - 17;
                int boxHeight = boxY - 1;
                int boxX = 6;
                int boxWidth = viewWidth2 - 6 - 6;
                int rectHeight = boxHeight - rectY;
                Level.drawPanel(g, boxX, rectY, boxWidth, rectHeight);
                TextBuffer text = new TextBuffer("0");
                int resTextId = 0;
                // Only indices 0 to 2 have text; any other value loads text id 0.
                switch (difficultyIndex) {
                case 0:
                    resTextId = 459;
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
                int textY = viewHeight2 - 17 - 1 - 39 - 3;
                Level.drawText(g, 14, textY, 1, text, 0, text.length(), 1, 0, Graphics.TOP | Graphics.LEFT);

                if (markerFlagA >= 0 && (markerFlagB >= 0)) {
                    text = Level.getTeamName(markerFlagB, markerFlagA == TrackManager.getPlayerTeam());
                    textY = viewHeight2 - 17 - 1 - 13 - 3;
                    Level.drawText(g, 14, textY, 1, text, 0, text.length(), 1, 0, Graphics.TOP | Graphics.LEFT);
                }
                // match clock "mmm:ss", or "+n" once the period length is exceeded
                camera.setCharAt(0, (char)32);
                if (markerCountA - TrackManager.periodLengths[TrackManager.periodIndex] <= 0) {
                    // Minutes are markerCountA plus the period offset, with hundreds in slot 0.
                    // Slot 1 subtracts only 100, so the digits are right only below 200: 123 shows
                    // "123:ss" and 45 shows " 45:ss". camera needs at least 6 characters.
                    if (markerCountA + TrackManager.periodOffsets[TrackManager.periodIndex] >= 100) {
                        camera.setCharAt(0, (char)((markerCountA + TrackManager.periodOffsets[TrackManager.periodIndex]) / 100 + 48));
                        camera.setCharAt(1, (char)(((markerCountA + TrackManager.periodOffsets[TrackManager.periodIndex]) - 100) / 10 + 48));
                    } else {
                        camera.setCharAt(1, (char)((markerCountA + TrackManager.periodOffsets[TrackManager.periodIndex]) / 10 + 48));
                    }

                    camera.setCharAt(2, (char)((markerCountA + TrackManager.periodOffsets[TrackManager.periodIndex]) % 10 + 48));
                    camera.setCharAt(3, (char)58);

                    camera.setCharAt(4, (char)(markerCountB / 10 + 48));
                    camera.setCharAt(5, (char)(markerCountB % 10 + 48));
                } else {
                    camera.setCharAt(0, (char)32);
                    camera.setCharAt(1, (char)32);
                    camera.setCharAt(2, (char)43);
                    // Added time is written as a single character, so only 0-9 show as a digit.
                    camera.setCharAt(3, (char)(TrackManager.addedTime + 48));
                    camera.setCharAt(4, (char)32);
                    camera.setCharAt(5, (char)32);
                }
                Level.drawText(g, viewWidth2 - 14, viewHeight2 - 17 - 1 - 13 - 3, 1, camera, 0, camera.length(), 1, 0, Graphics.TOP | Graphics.RIGHT);
                
                boxY = viewHeight2 - 17 - 1 - 26 + 1;
                int boxWidth2 = viewWidth2 - 77;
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
                
                int _y = frameBase;
                int _tick = particleSpeed;
                // The ratio is scaled by 10000 to keep integer precision. With boxWidth2 163
                // (viewWidth2 240), particleSpeed 1000 and frameBase 500: 10000*163/1000 = 1630,
                // and 500*1630/10000 = 81, so the marker sits at x 91. particleSpeed must not be
                // 0.
                fillX += _y * (10000 * boxWidth2 / _tick) / 10000;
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
                || ((TrackManager.activeTeam == TrackManager.getPlayerTeam())
                    && (((TrackManager.gameMode == 9) && ((TrackManager.subMode == 26) || (TrackManager.subMode == 27)))
                        || ((TrackManager.gameMode == 6) && (TrackManager.subMode == 17))
                        || ((TrackManager.gameMode == 5) && (TrackManager.gameMode == 45))
                        || ((TrackManager.gameMode == 8) && (TrackManager.subMode == 13)))))
            && ((TrackManager.gameMode != 2) || (TrackManager.gameMode != 18))) {
            int bombX = Cursor.posX;
            int bombY = Cursor.posY;

            if ((Cursor.mode == 1) || (Cursor.state == 2) || (Cursor.state == 3)) {
                g.setColor(0x3300);

                g.fillArc(bombX - 10, bombY - 10, 10 * 2, 10 * 2, 0, 360);
                for (int i = 0; i < 32; i++) {
                    // Angles step by 8 from 0 to 248 for the 32 dots. The >>16 drops the 16
                    // fraction bits of the sin/cos result, giving offsets of up to 58 px.
                    int angle = (i << 8) / 32;
                    g.fillArc(bombX + ((58 * MathTables.sin(angle)) >> 16) - 2, bombY + ((58 * MathTables.cos(angle)) >> 16) - 2, 4, 4, 0, 360);
                }

                if (Cursor.mode == 1) {
                    g.drawLine((bombX - 29), (bombY), (bombX + 29) , (bombY ));
                    g.drawLine((bombX), (bombY- 29), (bombX ), (bombY + 29));
                } else {                           
                    g.drawLine((bombX - 29), (bombY- 29), (bombX + 29), (bombY + 29));
                    g.drawLine((bombX + 29) , (bombY - 29), (bombX - 29), (bombY+ 29));

                    if (Cursor.mode == 6) {
                        // fillArc angles are degrees counter-clockwise from 3 o'clock: direction 1
                        // shades the left quarter, 2 the right, 4 the top and 8 the bottom.
                        switch (Cursor.direction) {
                        case 1:
                            g.fillArc(bombX - 58, bombY - 58, 58 * 2, 58 * 2, 135, 90);
                            break;

                        case 2:
                            g.fillArc(bombX - 58, bombY - 58, 58 * 2, 58 * 2, 315, 90);
                            break;

                        case 4:
                            g.fillArc(bombX - 58, bombY - 58, 58 * 2, 58 * 2, 45, 90);
                            break;

                        case 8:
                            g.fillArc(bombX - 58, bombY - 58, 58 * 2, 58 * 2, 225, 90);
                            break;

                        default:
                            break;
                        }
                    }
                }
            }
        }
    
        if ((GameCanvas.screen != 7) && (GameCanvas.screen != 10) && (TrackManager.gameMode != 7)) {
            drawHud2(g);
        }

        drawTrackEvents(g);

        drawMessage(g);
        drawFade(g, true);
        // Advanced only here, after the whole frame, and never reset by render.
        frameCounter2++;
    }
   
}
