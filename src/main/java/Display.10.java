import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static renderer for the match view: entity drawing, a ring buffer of draw records, on-screen
 * buttons and their touch rectangles, the virtual stick, the aim path and the fade level.
 */
public final class Display {
    private static int viewHeight3;
    private static int baseValue = 129;
    private static int scaleValue = 286305;
    public static int cameraX;
    public static int cameraY;
    private static Image sheetImage;
    private static short[] cardSlots;
    private static Image bannerImage;
    private static int[] pathCoords;
    private static byte[] dataBytes;
    private static byte[] flagBytes;
    private static Image bounceSpotImage;
    private static Image arrowImage;
    private static SpriteSheet goalSprite;
    private static SpriteSheet effectSprite;
    private static SpriteSheet hudSprite;
    private static SpriteSheet cornerSprite;
    private static SpriteSheet adBoardsSprite;
    private static SpriteSheet crowdSprite;
    public static int screenMode;
    public static int viewWidth2;
    public static int viewHeight2;
    private static SpriteSheet ballSprite;
    private static SpriteSheet goalNetSprite;
    private static SpriteSheet flagSprite;
    private static int goalAnimFrame;
    private static boolean redrawPending;
    /**
     * Output of worldToScreen, shared by every caller and overwritten on each call, so read it
     * before the next conversion.
     */
    public static int[] screenPos = new int[2];
    private static short[] markerPositions;
    public static boolean entitiesHidden;
    private static int bufferLength;
    // Ring buffer of draw records: four shorts per drawn entity
    private static short[] recordBuffer;
    private static int recordPos;
    private static boolean recording;
    public static boolean centerButtonEnabled;
    public static boolean overlayVisible;
    public static boolean hintsVisible;
    private static byte[][] roleTable;
    private static SpriteSheet playerSprite;
    private static int[][] entityScreenPos;
    private static int[][] drawCommands;
    private static byte[] drawOrder;
    private static int drawCount;
    private static boolean[][] playerDrawn;
    private static int arrowX;
    private static int arrowY;
    private static int effectId;
    private static SpriteSheet buttonSprite;
    private static int buttonSize;
    private static int largeButtonSize;
    private static int buttonTop;
    private static boolean stickLow;
    private static SpriteSheet pathSprite;
    private static int[] pathPoint;
    private static int fadeLevel;
    public static int fadeState;
    private static boolean fadingOut;
    private static int[] iconFrames;
    private static int iconIndex;

    private static void drawEntities(Graphics graphics, boolean firstPass) {
        // Eight entries hold the x/y pairs of command types 4..7, type t at (t - 4) * 2, so type 6
        // uses entries 4 and 5. The reset runs before any early return, so -999 always means "not
        // drawn this frame".
        for (int k = 0; k < 8; k++) {
            markerPositions[k] = -999;
        }
        if (entityScreenPos == null) {
            return;
        }
        // Exactly one of the two passes draws in a frame: the first pass only in phase 1 with
        // subPhase 1, the second pass in every other case.
        if (firstPass && (Match.phase == 1 && Match.subPhase != 1 || Match.phase != 1)
                || !firstPass && Match.phase == 1 && Match.subPhase == 1) {
            return;
        }
        if (!entitiesHidden) {
            int heightLevel = 0;
            for (int team = 0; team < 2; team++) {
                for (int slot = 0; slot < 18; slot++) {
                    // Cleared each frame so the first loop's marks do not carry over to the next
                    // frame.
                    playerDrawn[team][slot] = false;
                }
            }
            // Players with command type 1 are drawn first and marked as drawn
            for (int n = 0; n < drawCount; n++) {
                byte cmd;
                if ((cmd = drawOrder[n]) >= 0 && drawCommands[cmd][0] == 1) {
                    int[] player;
                    updatePlayerFrame(player = Engine.players[drawCommands[cmd][1]][drawCommands[cmd][2]]);
                    int frame = 0;
                    // Facing is cut into 32-unit sectors, eight frames per sector. For example,
                    // player[22] = 100 and player[62] = 9 give (116 >> 5 << 3) + 4 = 28.
                    if (player[63] == 16 || player[63] == 27) {
                        frame = (player[22] + 16 >> 5 << 3) + (player[62] >> 1 & 7);
                    }
                    // Set again before every paint, so each paint gets this clip whatever the
                    // routine that painted before it left behind.
                    if (screenMode != 1 && screenMode != 2) {
                        graphics.setClip(0, 0, 240, viewHeight3);
                    } else {
                        graphics.setClip(0, 0, 240, 432);
                    }
                    playerSprite.paintFrame(graphics, entityScreenPos[drawCommands[cmd][3]][0] - 24,
                            entityScreenPos[drawCommands[cmd][3]][1] - 50, frame, 0, 20, 0);
                    playerDrawn[drawCommands[cmd][1]][drawCommands[cmd][2]] = true;
                    // Records are never taken in Game.state 7. Each record is four shorts with the
                    // command type in bits 9 and up of the first short; 512 is type 1.
                    if (recording && Game.state != 7) {
                        recordBuffer[recordPos] = 512;
                        recordBuffer[recordPos + 1] = (short) entityScreenPos[drawCommands[cmd][3]][0];
                        recordBuffer[recordPos + 2] = (short) entityScreenPos[drawCommands[cmd][3]][1];
                        recordBuffer[recordPos + 3] = (short) frame;
                        // bufferLength must be a multiple of 4 and no larger than recordBuffer, or
                        // a record would run past the end of the array.
                        recordPos = (recordPos + 4) % bufferLength;
                    }
                }
            }
            // Types 0 and 13 already drawn by the first loop are skipped here. The third loop
            // still draws them again, on top.
            for (int n = 0; n < drawCount; n++) {
                byte cmd;
                if ((cmd = drawOrder[n]) >= 0 && (drawCommands[cmd][0] == 0 || drawCommands[cmd][0] == 13)
                        && !playerDrawn[drawCommands[cmd][1]][drawCommands[cmd][2]]) {
                    int[] player;
                    updatePlayerFrame(player = Engine.players[drawCommands[cmd][1]][drawCommands[cmd][2]]);
                    int frame = 0;
                    if (player[63] == 16 || player[63] == 33 || player[63] == 27) {
                        // The & 7 wraps the sector, so player[22] = 240 gives (256 >> 5) & 7 = 0,
                        // not 8.
                        frame = ((player[22] + 16 >> 5 & 7) << 3) + (player[62] >> 1 & 7);
                    }
                    if (screenMode != 1 && screenMode != 2) {
                        graphics.setClip(0, 0, 240, viewHeight3);
                    } else {
                        graphics.setClip(0, 0, 240, 432);
                    }
                    playerSprite.paintFrame(graphics, entityScreenPos[drawCommands[cmd][3]][0] - 24,
                            entityScreenPos[drawCommands[cmd][3]][1] - 50, frame, 0, 20, 0);
                }
            }
            // Everything painted by the two loops above lies under whatever this loop paints.
            for (int n = 0; n < drawCount; n++) {
                byte cmd;
                if ((cmd = drawOrder[n]) >= 0) {
                    if (drawCommands[cmd][0] != 0 && drawCommands[cmd][0] != 13) {
                        if (drawCommands[cmd][0] == 2) {
                            if (screenMode != 1 && screenMode != 2) {
                                graphics.setClip(0, 0, 240, viewHeight3);
                            } else {
                                graphics.setClip(0, 0, 240, 432);
                            }
                            // Bounce spot while the ball is high in the air
                            if (!Engine.isBallHeld() && Match.phase != 5 && Engine.ball[2] > 192
                                    && Match.bounceX > -768 && Match.bounceX < 25390 && Match.bounceY > -768
                                    && Match.bounceY < 32783) {
                                worldToScreen(Match.bounceX, Match.bounceY, 0);
                                screenPos[0] -= cameraX;
                                screenPos[1] -= cameraY;
                                // Centres the image on the bounce point.
                                screenPos[0] -= bounceSpotImage.getWidth() >> 1;
                                screenPos[1] -= bounceSpotImage.getHeight() >> 1;
                                SpriteSheet.drawRegion(graphics, bounceSpotImage, screenPos[0], screenPos[1],
                                        bounceSpotImage.getWidth(), bounceSpotImage.getHeight(), 0, 0, 0);
                            }
                            // While bit 0x2000 of ball[6] is set, neither the ball nor its arrow
                            // is drawn or recorded.
                            if ((Engine.ball[6] & 0x2000) == 0) {
                                if (recording && Game.state != 7) {
                                    recordBuffer[recordPos] = (short) (drawCommands[cmd][0] << 9);
                                    recordBuffer[recordPos + 1] = (short) entityScreenPos[drawCommands[cmd][3]][0];
                                    recordBuffer[recordPos + 2] = (short) entityScreenPos[drawCommands[cmd][3]][1];
                                    // ball[10] packs the owner: bit 0 is the team, the rest is the
                                    // slot. For example, 7 means team 1, slot 3.
                                    int ownerNumber = Engine.players[Engine.ball[10] & 1][Engine.ball[10] >> 1][10];
                                    int ownerTeam = Engine.ball[10] & 1;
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
                                    // ownerNumber must fit in 6 bits or it runs into the height
                                    // bits. For example, height 2, number 9 and team 1 pack to 256
                                    // | 18 | 1 = 275.
                                    recordBuffer[recordPos + 3] = (short) (heightLevel << 7 | ownerNumber << 1 | ownerTeam);
                                    recordPos = (recordPos + 4) % bufferLength;
                                }
                                playerSprite.paintFrame(graphics,
                                        entityScreenPos[drawCommands[cmd][3]][0] - (playerSprite.getFrameWidth(64) >> 1) - 21,
                                        entityScreenPos[drawCommands[cmd][3]][1] - (playerSprite.getFrameHeight(64) >> 2) - 50,
                                        heightLevel + 64, 0, 20, 0);
                                worldToScreen(Engine.ball[0], Engine.ball[1], Engine.ball[2]);
                                screenPos[0] -= cameraX;
                                screenPos[1] -= cameraY;
                                // Moves the point to the top-left of the 6x6 arrow.
                                screenPos[0] -= 3;
                                screenPos[1] -= 3;
                                int direction;
                                if (!Match.isBallFree()) {
                                    if ((Engine.ball[6] & 0xc) == 0) {
                                        int owner = Engine.ball[10];
                                        int[] holder;
                                        // Turns a 256-unit angle into eight sectors, with sector 0
                                        // centred on angle 0. For example, angle 250 gives (282 &
                                        // 255) >> 5 = 0, and angle 100 gives 4.
                                        direction = ((holder = Engine.players[owner & 1][owner >> 1])[22] + 32 & 0xff) >> 5;
                                    } else {
                                        direction = (32 + MathUtil.atan2(Engine.ball[3], Engine.ball[4]) & 0xff) >> 5;
                                    }
                                } else if (Engine.ball[3] == 0 && Engine.ball[4] == 0) {
                                    // A free ball at rest has no velocity angle, so the arrow
                                    // falls back to sector 0.
                                    direction = 0;
                                } else {
                                    direction = (32 + MathUtil.atan2(Engine.ball[3], Engine.ball[4]) & 0xff) >> 5;
                                }
                                // ball[9] >> 1 must stay within 0..3, or the frame reaches into
                                // the next direction. For example, direction 5 with ball[9] = 6
                                // gives frame 23.
                                int arrowFrame = (direction << 2) + (Engine.ball[9] >> 1);
                                if (recording && Game.state != 7) {
                                    // Same header as the ball record just before it, so only the
                                    // order of the two tells them apart. The coordinates here
                                    // already have the camera subtracted.
                                    recordBuffer[recordPos] = (short) (drawCommands[cmd][0] << 9);
                                    recordBuffer[recordPos + 1] = (short) screenPos[0];
                                    recordBuffer[recordPos + 2] = (short) screenPos[1];
                                    recordBuffer[recordPos + 3] = (short) arrowFrame;
                                    recordPos = (recordPos + 4) % bufferLength;
                                }
                                // The arrow sheet holds two 6-pixel-wide columns of frames
                                int srcX = arrowFrame * 6 >= arrowImage.getHeight() ? 6 : 0;
                                // Frames are stacked 6 pixels high. Past the image height they
                                // continue in the second column. With a 96-pixel-high image, frame
                                // 23 reads x 6, y 42.
                                int srcY = arrowFrame * 6 >= arrowImage.getHeight() ? arrowFrame * 6 - arrowImage.getHeight()
                                        : arrowFrame * 6;
                                arrowX = screenPos[0];
                                arrowY = screenPos[1];
                                // arrowX and arrowY keep the position without the one-pixel lift.
                                SpriteSheet.drawRegion(graphics, arrowImage, arrowX, arrowY - 1, 6, 6, srcX, srcY, 0);
                            }
                        } else if (drawCommands[cmd][0] != 4 && drawCommands[cmd][0] != 5 && drawCommands[cmd][0] != 6
                                && drawCommands[cmd][0] != 7) {
                            // Types 3, 12 and anything above 20 match none of the branches below,
                            // so nothing is drawn or recorded for them.
                            if (drawCommands[cmd][0] >= 8 && drawCommands[cmd][0] <= 11) {
                                drawGoal(graphics, drawCommands[cmd][0] - 8, false);
                                if (recording && Game.state != 7) {
                                    recordBuffer[recordPos] = (short) (drawCommands[cmd][0] << 9);
                                    // Only the second short is written. Shorts 2 and 3 keep
                                    // whatever an earlier record left there.
                                    recordBuffer[recordPos + 1] = (short) goalAnimFrame;
                                    recordPos = (recordPos + 4) % bufferLength;
                                }
                            } else if (drawCommands[cmd][0] >= 14 && drawCommands[cmd][0] <= 17) {
                                drawOverlay(graphics, drawCommands[cmd][0] - 14);
                                if (recording && Game.state != 7) {
                                    recordBuffer[recordPos] = (short) (drawCommands[cmd][0] << 9);
                                    recordPos = (recordPos + 4) % bufferLength;
                                }
                            } else if (drawCommands[cmd][0] == 18) {
                                drawTeamMarker(graphics, drawCommands[cmd][1]);
                                if (recording && Game.state != 7) {
                                    // Header for type 18 (18 << 9). 9728 and 10240 below are types
                                    // 19 and 20.
                                    recordBuffer[recordPos] = 9216;
                                    recordBuffer[recordPos + 1] = (short) drawCommands[cmd][1];
                                    recordPos = (recordPos + 4) % bufferLength;
                                }
                            } else if (drawCommands[cmd][0] == 19) {
                                drawIcon(graphics, entityScreenPos[drawCommands[cmd][3]][0],
                                        entityScreenPos[drawCommands[cmd][3]][1], iconFrames[iconIndex]);
                                if (recording && Game.state != 7) {
                                    recordBuffer[recordPos] = 9728;
                                    recordBuffer[recordPos + 1] = (short) entityScreenPos[drawCommands[cmd][3]][0];
                                    recordBuffer[recordPos + 2] = (short) entityScreenPos[drawCommands[cmd][3]][1];
                                    recordBuffer[recordPos + 3] = (short) iconFrames[iconIndex];
                                    recordPos = (recordPos + 4) % bufferLength;
                                }
                            } else if (drawCommands[cmd][0] == 20) {
                                drawLabel(graphics, drawCommands[cmd][1]);
                                if (recording && Game.state != 7) {
                                    recordBuffer[recordPos] = 10240;
                                    recordBuffer[recordPos + 1] = (short) drawCommands[cmd][1];
                                    recordPos = (recordPos + 4) % bufferLength;
                                }
                            }
                        } else {
                            // Types 4..7 only store a position pair for later use
                            markerPositions[drawCommands[cmd][0] - 4 << 1] = (short) entityScreenPos[drawCommands[cmd][3]][0];
                            markerPositions[(drawCommands[cmd][0] - 4 << 1) + 1] = (short) entityScreenPos[drawCommands[cmd][3]][1];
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
                        int frame = updatePlayerFrame(player);
                        int highlight = 0;
                        // Slot 0 is always highlighted. The referee is highlighted only while
                        // refereeState[9] is 0.
                        if (drawCommands[cmd][2] == 0) {
                            highlight = 1;
                        } else if (drawCommands[cmd][0] == 13 && Engine.refereeState != null && Engine.refereeState[9] == 0) {
                            highlight = 1;
                        }
                        // Bits 0-4 copy player[53] bits 0-4. Bits 5-8 hold highlight, role and
                        // team parity. Bits 9-10 carry player[53] bits 5-6.
                        int flags = (player[53] >> 5 & 3) << 9 | (drawCommands[cmd][1] & 1) << 8
                                | (roleTable[player[63]][1] & 3) << 6 | (highlight & 1) << 5 | (player[53] >> 3 & 3) << 3
                                | (player[53] >> 1 & 3) << 1 | player[53] & 1;
                        if (screenMode != 1 && screenMode != 2) {
                            graphics.setClip(0, 0, 240, viewHeight3);
                        } else {
                            graphics.setClip(0, 0, 240, 432);
                        }
                        boolean flipped = (player[6] & 0x100) != 0;
                        // Drawn 2 pixels below the stored entity position.
                        drawPlayer(graphics, entityScreenPos[drawCommands[cmd][3]][0],
                                entityScreenPos[drawCommands[cmd][3]][1] + 2, frame, flags, flipped);
                        if (recording && Game.state != 7) {
                            if (drawCommands[cmd][2] == 0) {
                                // The 0x1ff mask drops flag bits 9-10 so the type field stays
                                // clear. Slot-0 entries record as type 12 (0x1800 = 12 << 9), the
                                // others as type 0.
                                recordBuffer[recordPos] = (short) (0x1800 | flags & 0x1ff);
                            } else {
                                recordBuffer[recordPos] = (short) (0 | flags & 0x1ff);
                            }
                            recordBuffer[recordPos + 1] = (short) entityScreenPos[drawCommands[cmd][3]][0];
                            recordBuffer[recordPos + 2] = (short) entityScreenPos[drawCommands[cmd][3]][1];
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

    public static void spawnEffectAt(int x, int y) {
        spawnEffect(0, effectId, 3, x, y, 1, 1);
    }

    /**
     * Each button id owns three frames. The state offset is the press frame when this button is
     * pressed, 2 when another button is pressed, and 0 otherwise. For example, id 4 while another
     * button is pressed uses frame 14.
     */
    private static void drawButtons(Graphics graphics) {
        int offsetY = 0;
        // Shifts the top row down by a quarter of buttonSize.
        if (Match.matchMode == 3 || Match.controlMode == 4) {
            offsetY = 0 + (buttonSize >> 2);
        }
        if (Controls.topLeftButton() != -1 && Match.matchMode != 3) {
            // Painted 10 pixels right of the hit rectangle tested in isTopLeftButtonHit. The other
            // top and action-row buttons use the same 10-pixel offset.
            buttonSprite.paintFrame(graphics, 20, buttonTop + 10 + offsetY, Controls.topLeftButton() * 3
                    + (Controls.pressedButton == 2 ? Controls.pressedFrame : Controls.pressedButton != 0 ? 2 : 0), 0, 20, 0);
        }
        // In matchMode 3 the top-right button shows only in phase 8, and never when its id is 3.
        if (Controls.topRightButton() != -1 && (Match.matchMode != 3 || Controls.topRightButton() != 3)
                && (Match.matchMode != 3 || Match.phase == 8)) {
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
                            : !centerButtonEnabled ? 1 : Controls.pressedButton != 0 ? 2 : 0), 0,
                    20, 0);
            buttonSprite.paintFrame(graphics, rightButtonX() + 10, actionRowY() - buttonSize + 10, Controls.rightButton() * 3
                    + (Controls.pressedButton == 8 ? Controls.pressedFrame : Controls.pressedButton != 0 ? 2 : 0), 0, 20, 0);
        }
    }

    /**
     * Aligns the button's bottom edge with the bottom of the view.
     */
    private static int bottomLeftButtonY() {
        return viewHeight2 - buttonSprite.getFrameHeight(Controls.bottomLeftButton() * 3);
    }

    /**
     * Orientations 1 and 2 rotate the layout. An unrotated box at (x, y) of size s is tested at
     * (240 - y - s, x) in orientation 1 and at (y, 432 - x - s) in orientation 2.
     */
    public static boolean isTopLeftButtonHit(int x, int y) {
        int left;
        int top;
        if (SpriteSheet.orientation != 1 && SpriteSheet.orientation != 2) {
            left = 10;
            top = buttonTop;
        } else if (SpriteSheet.orientation == 1) {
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
        return viewWidth2 - buttonSize - 10;
    }

    private static int bottomRightButtonY() {
        return viewHeight2 - buttonSprite.getFrameHeight(Controls.bottomRightButton() * 3);
    }

    public static boolean isTopRightButtonHit(int x, int y) {
        int left;
        int top;
        if (SpriteSheet.orientation != 1 && SpriteSheet.orientation != 2) {
            left = topRightButtonX();
            top = buttonTop;
        } else if (SpriteSheet.orientation == 1) {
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
        return viewWidth2 - buttonSprite.getFrameWidth(Controls.bottomRightButton() * 3);
    }

    public static boolean isBottomRightButtonHit(int x, int y) {
        int left;
        int top;
        if (SpriteSheet.orientation != 1 && SpriteSheet.orientation != 2) {
            left = bottomRightButtonX();
            top = bottomRightButtonY();
        } else if (SpriteSheet.orientation == 1) {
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
        if (SpriteSheet.orientation != 1 && SpriteSheet.orientation != 2) {
            left = 0;
            top = bottomLeftButtonY();
        } else if (SpriteSheet.orientation == 1) {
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
        return (viewWidth2 - buttonSize) / 2;
    }

    public static boolean isCenterButtonHit(int x, int y) {
        int left;
        int top;
        if (SpriteSheet.orientation != 1 && SpriteSheet.orientation != 2) {
            left = centerButtonX();
            top = actionRowY() - buttonSize;
        } else if (SpriteSheet.orientation == 1) {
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
        return (viewWidth2 + buttonSize) / 2;
    }

    public static boolean isRightButtonHit(int x, int y) {
        int left;
        int top;
        if (SpriteSheet.orientation != 1 && SpriteSheet.orientation != 2) {
            left = rightButtonX();
            top = actionRowY() - buttonSize;
        } else if (SpriteSheet.orientation == 1) {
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
        return (viewWidth2 - buttonSize * 3) / 2;
    }

    public static boolean isLeftButtonHit(int x, int y) {
        int left;
        int top;
        if (SpriteSheet.orientation != 1 && SpriteSheet.orientation != 2) {
            left = leftButtonX();
            top = actionRowY() - buttonSize;
        } else if (SpriteSheet.orientation == 1) {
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
        if (SpriteSheet.orientation != 1 && SpriteSheet.orientation != 2) {
            Controls.stickX = MathUtil.clamp(x, 68, viewWidth2 - 10 - 58);
            Controls.stickY = MathUtil.clamp(y, buttonTop + 58, stickMaxY());
        } else {
            Controls.stickX = MathUtil.clamp(x, buttonTop + 58, stickMaxY());
            Controls.stickY = MathUtil.clamp(y, 68, viewWidth2 - 10 - 58);
        }
        // These checks run after the clamps and override them.
        if (SpriteSheet.orientation != 1 && SpriteSheet.orientation != 2) {
            int top = Controls.stickY - 58;
            int bottom;
            if ((bottom = Controls.stickY + 58) > viewHeight2) {
                Controls.stickY = viewHeight2 - 58;
            }
            // Runs after the bottom check, so when both apply the stick is kept clear of the top
            // buttons.
            if (top < buttonTop + buttonSize) {
                Controls.stickY = buttonTop + buttonSize + 58;
            }
        } else {
            int top = Controls.stickX - 58;
            int bottom = Controls.stickX + 58;
            if (SpriteSheet.orientation == 1) {
                if (bottom > viewHeight2 - (buttonTop + buttonSize)) {
                    Controls.stickX = viewHeight2 - (buttonTop + buttonSize) - 58;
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
            return viewHeight2 - 58 - 4;
        }
        return buttonTop - 58;
    }

    /**
     * Draws only while the user's team is aiming in the listed phases. When shadow is set, every
     * dot is projected to ground level and uses frame 3.
     */
    private static void drawAimPath(Graphics graphics, boolean shadow) {
        if ((Match.phase == 9 || Match.phase == 8 || Match.phase == 6) && Match.activeTeam == Match.getUserTeam()
                && (Match.subPhase == 26 || Match.subPhase == 27 || Match.subPhase == 13 || Match.subPhase == 17)) {
            // Any exception raised here drops the path for this frame without an error. This
            // includes an ArithmeticException from a zero step length in the divisions below.
            try {
                if (Match.aimKind == 1) {
                    int[] ballState = Engine.ball;
                    int[] target = Match.getShotTarget();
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
                        switch (Match.shotPower) {
                            case 0:
                            case 1:
                            case 2:
                                {
                                    int length;
                                    int stepLen = Engine.stepLength(length = MathUtil.travelLength(dist), 4);
                                    // At least 10 steps are drawn, however short the shot.
                                    int steps = MathUtil.max(10, length / stepLen);
                                    Engine.prepareShot(ballState, target, Match.shotPower);
                                    Trajectory.init(pathPoint, 0, steps, pathPoint[0], pathPoint[1], pathPoint[2], target[0],
                                            target[1], 486, Engine.gravity, Engine.drag);
                                    // Frame 0 when the shot is on target, frame 2 otherwise.
                                    int dotFrame = Match.isOnTarget(Match.getShotTarget()) ? 0 : 2;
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
                            // Other shot powers draw no path.
                            default:
                                return;
                        }
                    }
                } else if (Match.aimKind == 0) {
                    int[] passer = Match.passer;
                    int length = MathUtil.travelLengthBetween(Match.passTarget, Engine.ball);
                    int steps = MathUtil.max(10, length / Engine.passSpeed(passer, length, false));
                    Engine.preparePass(Engine.ball, Match.passTarget, Match.shotPower);
                    Trajectory.init(pathPoint, 0, steps, Engine.ball[0], Engine.ball[1], Engine.ball[2], Match.passTarget[0],
                            Match.passTarget[1], Match.passTarget[2], Engine.gravity, Engine.drag);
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
            fadeLevel = MathUtil.max(fadeLevel -= 16, 0);
        } else {
            fadeLevel = MathUtil.min(fadeLevel += 16, 255);
        }
        if (fadeLevel == 0) {
            fadeState = 2;
            return;
        }
        if (fadeLevel == 255) {
            fadeState = 1;
            return;
        }
        fadeState = 0;
    }
}
