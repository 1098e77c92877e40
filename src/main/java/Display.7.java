import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * HUD drawing with only static state. screenPos, viewPos, markerBlink, iconOffset and
 * formationHeight are reused and carried between calls, so drawing is single-threaded by design.
 */
public final class Display {
    private static int viewHeight;
    public static int frameCounter;
    public static int cameraX;
    public static int cameraY;
    private static Image image;
    private static short[] shortTable;
    private static byte[] byteTable;
    public static int screenMode;
    public static int screenWidth;
    public static int screenHeight;
    public static int[] screenPos = new int[2];
    private static Sprite powerBarSprite;
    private static Sprite markerSprite;
    private static short[] markerPositions;
    private static boolean[] markerBlink;
    private static int iconFrame;
    private static Sprite offsideMarkerSprite;
    private static int[] viewPos = new int[2];
    public static TextBuffer clockText;
    private static TextBuffer scoreText;
    private static Sprite scoreboardSprite;
    private static Sprite playerPanelSprite;
    private static Sprite statusIconSprite;
    private static Sprite staminaBarSprite;
    private static int iconOffset;
    private static int hudPicNameY;
    private static int hudPicOpY;
    private static int hudNameY;
    private static int playerNameY;
    private static int hudBarPicY;
    private static Sprite[] formationSprites;
    private static int formationHeight;
    private static int[][][] formationOffsets;
    public static boolean debugMode;
    public static int hudMode;
    private static int hudBottom;
    private static Sprite menuSprite;
    private static int hudBarPicOpY;

    /**
     * Draws the HUD in a fixed order: power bar, player markers, scoreboard and clock, player
     * panel and stamina, centre message, overlay, then the formation panel and slots. Later layers
     * paint over earlier ones. In debugMode only the overlay is drawn.
     */
    private static void drawHud(Graphics graphics) {
        if (!debugMode) {
            int barY = -1;
            int barX = -1;
            // power bar above the active player
            if (TrackManager.teams[TrackManager.getControlledTeam()].powerBar.isVisible() && TrackManager.teams[TrackManager.getControlledTeam()].powerBar.state != 4) {
                if (TrackManager.teams[TrackManager.getControlledTeam()].activePlayer != null) {
                    updateCamera(TrackManager.teams[TrackManager.getControlledTeam()].activePlayer[0], TrackManager.teams[TrackManager.getControlledTeam()].activePlayer[1], TrackManager.teams[TrackManager.getControlledTeam()].activePlayer[2]);
                    // updateCamera leaves the projected point in screenPos. Subtracting the camera
                    // gives view coordinates, and the extra 30 is half of the 60-pixel bar, so the
                    // bar is centred on the point.
                    screenPos[0] -= cameraX + 30;
                    screenPos[1] -= cameraY;
                    barX = screenPos[0];
                    barY = screenPos[1];
                } else if (TrackManager.subState == 14 || TrackManager.subState == 28 || TrackManager.subState == 18) {
                    // With no active player, in subStates 14, 28 and 18 the bar follows the ball
                    // holder, with the third coordinate passed as 0.
                    updateCamera(TrackManager.ballHolder[0], TrackManager.ballHolder[1], 0);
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
                // viewHeight.
                if (screenMode != 1 && screenMode != 2) {
                    graphics.setClip(0, 0, 240, viewHeight);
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
                    graphics.setClip(0, 0, 240, viewHeight);
                } else {
                    graphics.setClip(0, 0, 240, 432);
                }
                // Uses the same 520/1000 scaling as the zones, offset past the 4-pixel left cap. A
                // level of 100 puts the marker 52 pixels in from that cap.
                int levelOffset = TrackManager.teams[TrackManager.getControlledTeam()].powerBar.level * 520 / 1000;
                powerBarSprite.paintFrame(graphics, barX + levelOffset + 4, barY - 67, 4, 0, 0, 0);
            }
            // Markers are hidden in gameState 1 during subStates 1, 2, 3, 4 and 11.
            if (TrackManager.gameState != 1 || TrackManager.subState != 11 && TrackManager.subState != 1 && TrackManager.subState != 2 && TrackManager.subState != 4 && TrackManager.subState != 3) {
                if (screenMode != 1 && screenMode != 2) {
                    graphics.setClip(0, 0, 240, viewHeight);
                } else {
                    graphics.setClip(0, 0, 240, 432);
                }
                int markerCount;
                // The fourth slot, index 3, is only used in input mode 1, variant 2.
                if (Level.inputMode == 1 && Level.inputVariant == 2) {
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
                        int frame = 0;
                        // In this switch, break keeps the slot and continue skips it entirely, so
                        // no marker is drawn for it this frame.
                        switch (marker) {
                            case 0:
                                if (!TrackManager.teams[TrackManager.getControlledTeam()].powerBar.isVisible() && (TrackManager.gameState != 17 || TrackManager.subState != 40)) {
                                    if (TrackManager.teams[TrackManager.getControlledTeam()].activePlayer != null) {
                                        // A match with Level.selectedIndex redraws this slot as
                                        // marker 3.
                                        if (Level.inputMode == 1 && Level.inputVariant == 2 && TrackManager.teams[TrackManager.getControlledTeam()].activePlayer[9] == Level.selectedIndex) {
                                            marker = 3;
                                            break;
                                        }
                                        if (TrackManager.activeTeam == TrackManager.teams[TrackManager.getControlledTeam()].activePlayer[12]) {
                                            frame = 6;
                                        }
                                    }
                                    break;
                                }
                                // Slot 0 is skipped while the power bar shows, or in gameState 17
                                // with subState 40.
                                continue;
                            case 1:
                                if (Engine.getControlType(TrackManager.activeTeam) != 0 && TrackManager.activeTeam == TrackManager.getControlledTeam()
                                        && (Engine.findPassTarget(TrackManager.teams[TrackManager.activeTeam].activePlayer) != null || Engine.findPassTarget(TrackManager.ballHolder) != null)) {
                                    if (Level.inputMode == 1 && Level.inputVariant == 2 && TrackManager.teams[TrackManager.getControlledTeam()].activePlayer != null && TrackManager.teams[TrackManager.getControlledTeam()].activePlayer[32] == Level.selectedIndex) {
                                        marker = 3;
                                    }
                                    frame = 3;
                                    break;
                                }
                                continue;
                            case 2:
                                if (Level.inputMode == 1 && Level.inputVariant == 2 && TrackManager.teams[TrackManager.getControlledTeam()].activePlayer != null && TrackManager.teams[TrackManager.getControlledTeam()].activePlayer[33] == Level.selectedIndex) {
                                    marker = 3;
                                }
                                frame = 2;
                                break;
                            case 3:
                                if (!TrackManager.teams[TrackManager.getControlledTeam()].powerBar.isVisible()) {
                                    frame = iconFrame;
                                    break;
                                }
                                continue;
                            default:
                                break;
                        }
                        int blink = 0;
                        if (TrackManager.matchMode != 3 && (TrackManager.matchMode != 1 || TrackManager.period != 4) && (TrackManager.gameState != 1
                                || TrackManager.subState != 10 && TrackManager.subState != 12 && TrackManager.subState != 13 && TrackManager.subState != 14 && TrackManager.subState != 15 && TrackManager.subState != 8)) {
                            if (Engine.getControlType(TrackManager.activeTeam) == 2 && TrackManager.activeTeam == TrackManager.getControlledTeam()) {
                                // When bit value 4 of Engine.flags[6] is set, this slot is skipped
                                // for the frame.
                                if ((Engine.flags[6] & 4) != 0) {
                                    continue;
                                }
                                if (TrackManager.isForward(Engine.getAttackDirection(TrackManager.activeTeam)) && (marker == 1 || marker == 2)) {
                                    blink = 1;
                                }
                                if (TrackManager.gameState != 17) {
                                    if (TrackManager.teams[TrackManager.activeTeam].passTarget != null && TrackManager.teams[TrackManager.activeTeam].passTarget == Engine.findPassTarget(TrackManager.teams[TrackManager.activeTeam].activePlayer) && marker == 1) {
                                        blink = 1;
                                    }
                                    if (TrackManager.teams[TrackManager.activeTeam].throughTarget != null && TrackManager.teams[TrackManager.activeTeam].throughTarget == Engine.findThroughTarget(TrackManager.teams[TrackManager.activeTeam].activePlayer) && marker == 2) {
                                        blink = 1;
                                    }
                                }
                            }
                            // Toggles only on odd frameCounter values. markerBlink is kept per
                            // marker across frames, so it alternates frames 1 and 4 on odd frames,
                            // and even frames keep the frame chosen above.
                            if (blink != 0 && (frameCounter & 1) != 0) {
                                if (markerBlink[marker]) {
                                    frame = 1;
                                    markerBlink[marker] = false;
                                } else {
                                    frame = 4;
                                    markerBlink[marker] = true;
                                }
                            }
                            if ((marker == 1 || marker == 2 || marker == 3) && TrackManager.activeTeam == TrackManager.getControlledTeam()) {
                                int[] target;
                                if (marker == 3) {
                                    target = Engine.players[TrackManager.getControlledTeam()][Level.selectedIndex];
                                } else if (marker == 1) {
                                    // The ball holder's pass target is used only when the active
                                    // player has none, gameState is not 2 and a ball holder
                                    // exists. In that case the marker is moved onto that target.
                                    if ((target = Engine.findPassTarget(TrackManager.teams[TrackManager.getControlledTeam()].activePlayer)) == null && TrackManager.gameState != 2 && TrackManager.ballHolder != null
                                            && (target = Engine.findPassTarget(TrackManager.ballHolder)) != null) {
                                        // Frame 3 when the nearest player is a teammate, otherwise
                                        // frame 2.
                                        frame = TrackManager.isTeammate(TrackManager.getNearestPlayer()) ? 3 : 2;
                                        updateCamera(target[0], target[1], target[2]);
                                        viewPos[0] = screenPos[0] - cameraX;
                                        viewPos[1] = screenPos[1] - cameraY;
                                    }
                                } else {
                                    target = Engine.findThroughTarget(TrackManager.teams[TrackManager.activeTeam].activePlayer);
                                }
                                // With no target there is nothing to point at, so the slot is
                                // skipped.
                                if (target == null) {
                                    continue;
                                }
                                // target beyond the offside line
                                if ((Engine.getAttackDirection(TrackManager.getControlledTeam()) == 1 && target[1] < TrackManager.offsideLines[TrackManager.getOpposingTeam()] || Engine.getAttackDirection(TrackManager.getControlledTeam()) == 0 && target[1] > TrackManager.offsideLines[TrackManager.getOpposingTeam()])
                                        && !TrackManager.isOnside(target[12], target) && TrackManager.matchMode != 2 && TrackManager.gameState != 5) {
                                    // Frame 7 makes the drawing step below use offsideMarkerSprite
                                    // instead of markerSprite.
                                    frame = 7;
                                }
                            }
                            // Shift the point 12 left and 54 up before clamping, so the edge
                            // checks below work on the drawn top-left corner.
                            viewPos[0] -= 12;
                            viewPos[1] -= 54;
                            int height = screenHeight;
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
                                    } else if (viewPos[1] > height - frameWidth) {
                                        viewPos[1] = height - frameWidth;
                                        arrow = 2;
                                    } else {
                                        arrow = 1;
                                    }
                                } else if (viewPos[0] > screenWidth - frameHeight) {
                                    viewPos[0] = screenWidth - frameHeight - frameHeight;
                                    if (viewPos[1] < 0) {
                                        viewPos[1] = 0;
                                        arrow = 0;
                                    } else if (viewPos[1] > height - frameWidth) {
                                        viewPos[1] = height - frameWidth;
                                        arrow = 2;
                                    } else {
                                        arrow = 3;
                                    }
                                } else if (viewPos[1] < 0) {
                                    arrow = 2;
                                    viewPos[1] = 0;
                                } else if (viewPos[1] > height - frameHeight) {
                                    arrow = 0;
                                    viewPos[1] = height - frameHeight - frameHeight;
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
                            // no player the marker is not drawn, except in gameState 9 with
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
                            if (markedPlayer != null || TrackManager.gameState == 9 && (TrackManager.setPieceType == 1 && (markedPlayer = TrackManager.getNearestPlayer()) != null)) {
                                // With input mode 1 variant 1, a set 0x80000 bit in
                                // markedPlayer[6] replaces the arrow with frame 4.
                                if ((markedPlayer[6] & 0x80000) != 0 && Level.inputMode == 1 && Level.inputVariant == 1) {
                                    arrow = 4;
                                }
                                if (frame == 7) {
                                    offsideMarkerSprite.paintFrame(graphics, viewPos[0], viewPos[1], 0, 0, 0, 0);
                                } else {
                                    if (arrow == 5) {
                                        // Arrow 5 is drawn above its point, raised by its own
                                        // frame height.
                                        viewPos[1] -= markerSprite.getFrameHeight(5);
                                    }
                                    markerSprite.paintFrame(graphics, viewPos[0], viewPos[1], arrow, frame, 0, 0);
                                }
                            }
                        }
                    }
                }
            }
            if (GameCanvas.screen != 7 && TrackManager.gameState != 7 && TrackManager.gameState != 16 && TrackManager.gameState != 15 && TrackManager.gameState != 4) {
                // The scoreboard is hidden in matchMode 2, and in gameState 1 subState 8 when the
                // controlled team equals the low bit of Engine.flags[10].
                if (TrackManager.matchMode != 2 && (TrackManager.gameState != 1 || TrackManager.subState != 8 || TrackManager.getControlledTeam() != (Engine.flags[10] & 1))) {
                    if (TrackManager.gameState != 1 || TrackManager.subState != 11 && TrackManager.subState != 1 && TrackManager.subState != 2) {
                        graphics.setClip(0, 0, 240, 432);
                        scoreboardSprite.paintFrame(graphics, 11, hudPicNameY, 0, 0, 0, 0);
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
                    if ((TrackManager.gameState != 1 || TrackManager.subState != 11 && TrackManager.subState != 1 && TrackManager.subState != 2) && TrackManager.matchMode != 3 && TrackManager.period != 4) {
                        // Minutes are shown as match time: the period's start minute plus the
                        // minute within the period.
                        int minutes = TrackManager.periodStartMinutes[TrackManager.period] + TrackManager.minute;
                        // Once minute passes the period's length, the clock switches to the
                        // added-time form.
                        if (TrackManager.minute - TrackManager.periodLengths[TrackManager.period] <= 0) {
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
                            // addedMinutes is written as one character, so only 0 to 9 show as a
                            // digit.
                            clockText.setCharAt(3, (char) (TrackManager.addedMinutes + 48));
                            clockText.setCharAt(4, ' ');
                            clockText.setCharAt(5, ' ');
                        }
                        Level.drawText(graphics, 83, hudNameY, 1, clockText, 0, 6, 1, 0, 20);
                    }
                }
                if (hudMode == 5 && TrackManager.gameState != 4 && TrackManager.gameState != 15
                        && (TrackManager.gameState != 1 || TrackManager.subState != 11 && TrackManager.subState != 1 && TrackManager.subState != 2 && TrackManager.subState != 3 && TrackManager.subState != 4)) {
                    graphics.setClip(0, 0, 240, 432);
                    playerPanelSprite.paintFrame(graphics, 11, hudPicOpY, 0, 0, 0, 0);
                    int[] player = null;
                    int team = TrackManager.getControlledTeam();
                    if (TrackManager.matchMode != 3 && TrackManager.gameState != 8) {
                        if (TrackManager.teams[team].activePlayer != null) {
                            player = TrackManager.teams[team].activePlayer;
                        } else if (TrackManager.ballHolder != null && TrackManager.activeTeam == TrackManager.getControlledTeam()) {
                            player = TrackManager.ballHolder;
                        }
                    } else {
                        player = TrackManager.ballHolder;
                    }
                    // In these states, when the controlled team is active, the panel shows the
                    // ball holder's pass target instead.
                    if ((TrackManager.gameState == 5 && TrackManager.subState == 45 || TrackManager.gameState == 6 && TrackManager.subState == 17 || TrackManager.gameState == 9 && TrackManager.subState == 26) && TrackManager.activeTeam == TrackManager.getControlledTeam()) {
                        player = Engine.findPassTarget(TrackManager.ballHolder);
                    }
                    boolean noPlayer = false;
                    // Without a player the panel stays blank. The exception is when control type
                    // is 2 and the game is in gameState 10, 11, 14 or 17, or gameState 1 with
                    // subState 6; then player 0 of the controlled team is shown.
                    if (player == null) {
                        if (TrackManager.gameState != 10 && TrackManager.gameState != 11 && TrackManager.gameState != 14 && TrackManager.gameState != 17 && (TrackManager.gameState != 1 || TrackManager.subState != 6)
                                || Engine.getControlType(TrackManager.activeTeam) != 2) {
                            noPlayer = true;
                        } else {
                            player = Engine.players[TrackManager.getControlledTeam()][0];
                        }
                    }
                    // These states override the choice above and clear noPlayer, as does the
                    // set-piece check below, which runs later and wins.
                    if (TrackManager.gameState == 12 || TrackManager.gameState == 1 && TrackManager.subState == 5) {
                        player = TrackManager.setPieceTaker;
                        noPlayer = false;
                    }
                    // A selected player from the controlled team takes precedence; otherwise the
                    // kick taker is shown.
                    if (Engine.isSetPieceActive() || TrackManager.gameState == 1 && (TrackManager.subState == 20 || TrackManager.subState == 8 || TrackManager.subState == 9)) {
                        if (TrackManager.selectedPlayer != null && TrackManager.getControlledTeam() == TrackManager.selectedPlayer[12]) {
                            player = TrackManager.selectedPlayer;
                        } else {
                            player = Engine.getKickTaker();
                        }
                        noPlayer = false;
                    }
                    if (TrackManager.gameState != 4 && TrackManager.gameState != 15
                            && (player != null || Engine.getControlType(TrackManager.activeTeam) == 2 && TrackManager.subState == 17 || TrackManager.matchMode == 3 || TrackManager.gameState == 8)
                            && (TrackManager.gameState != 1 || TrackManager.subState != 11 && TrackManager.subState != 1 && TrackManager.subState != 2) && !noPlayer) {
                        TextBuffer name = Level.getPlayerName(player);
                        Level.drawText(graphics, 54, playerNameY, 1, name, 0, name.length(), 1, 0, 20);
                        TextBuffer number = Level.getNumberText(SystemInit.squadNumbers[Engine.teamStats[0][4]][player[9]]);
                        Level.drawText(graphics, 26, playerNameY, 1, number, 0, number.length(), 1, 0, 1);
                        graphics.setClip(0, 0, 240, 432);
                        // Icons stack leftward from the panel's right edge. iconOffset grows by
                        // each drawn icon's width plus 2, so a second icon does not overlap the
                        // first.
                        iconOffset = 3;
                        int panelWidth = playerPanelSprite.getFrameWidth(0);
                        if (player[52] == 1) {
                            statusIconSprite.paintFrame(graphics, panelWidth + 11 - iconOffset, playerNameY + 3, 1, 0, 24, 0);
                            iconOffset += statusIconSprite.getFrameWidth(1) + 2;
                        }
                        // Shown for 6 of every 12 frames, making the icon blink.
                        if (TrackManager.gameState == 1 && TrackManager.subState == 5 && frameCounter % 12 < 6) {
                            statusIconSprite.paintFrame(graphics, panelWidth + 11 - iconOffset, playerNameY + 3, 1, 0, 24, 0);
                            iconOffset += statusIconSprite.getFrameWidth(1) + 2;
                        }
                        if (TrackManager.subState != 3 && TrackManager.subState != 4 && (player[6] & 0x80000) != 0 && (Level.inputMode != 1 || Level.inputVariant != 2)) {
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
                    Sprite.setClipRect(graphics, 12, hudBarPicY, barWidth, 3);
                    staminaBarSprite.paintFrame(graphics, 12, hudBarPicY, 0, 0, 20, 0);
                }
            }
            if (GameCanvas.screen != 7 && (TrackManager.matchMode == 2 && Level.menuState == 6 || TrackManager.matchMode == 2 && Level.menuState != 6 && TrackManager.gameState == 3 && TrackManager.eventDetail == 31 || TrackManager.matchMode != 2)) {
                int messageId = -1;
                int messageOffsetY = 0;
                if (TrackManager.gameState == 3) {
                    switch (TrackManager.eventType) {
                        case 1:
                            if (TrackManager.matchMode == 2 && TrackManager.eventDetail == 31) {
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
                } else if (TrackManager.gameState == 1) {
                    if (TrackManager.subState == 4) {
                        // Period-start messages are raised by a quarter of the screen height and
                        // only appear while minute is 0.
                        messageOffsetY = -screenHeight / 4;
                        switch (TrackManager.period) {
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
                    } else if (TrackManager.subState == 8) {
                        messageId = 16;
                    } else if (TrackManager.subState == 9) {
                        messageId = 15;
                    }
                } else if (TrackManager.gameState == 4) {
                    switch (TrackManager.period) {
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
                } else if (TrackManager.gameState == 15) {
                    short ownGoals = Engine.teamStats[TrackManager.getControlledTeam()][6];
                    short opponentGoals = Engine.teamStats[TrackManager.getOpposingTeam()][6];
                    if (ownGoals > opponentGoals) {
                        messageId = 9;
                    } else if (ownGoals == opponentGoals) {
                        messageId = 10;
                    } else {
                        messageId = 11;
                    }
                } else if (TrackManager.subState == 12 && TrackManager.period != 4) {
                    messageId = 17;
                }
                if (messageId >= 0) {
                    graphics.setClip(0, 0, 240, 432);
                    int length = Level.loadMessage(Level.messageText, 465, messageId);
                    Level.drawText(graphics, screenWidth >> 1, (screenHeight >> 1) + messageOffsetY, 2, Level.messageText, 0, length, 0, 0, 1);
                }
            }
            Level.drawOverlay(graphics);
            if (GameCanvas.screen != 7 && TrackManager.gameState != 7 && TrackManager.gameState != 16 && TrackManager.matchMode != 2) {
                if (TrackManager.gameState == 1 && TrackManager.subState == 2 && TrackManager.formationTeam < 2 && TrackManager.highlightedLine != 7 && TrackManager.highlightedLine != -1 && TrackManager.period == 0) {
                    int panelX;
                    int panelY;
                    if (screenMode != 1 && screenMode != 2) {
                        panelX = 18;
                        // The panel goes below the menu frame for the current selection. The added
                        // 22 leaves room for the title bar drawn at panelY - 22.
                        panelY = hudBarPicOpY + 10 + 5 + menuSprite.getFrameHeight(Cursor.getSelection() * 3) + 22;
                        // formationHeight is only ever lowered here and keeps the value across
                        // frames. screenHeight - (screenHeight - hudBottom) reduces to hudBottom,
                        // so the limit is hudBottom - panelY - 5, keeping the panel 5 pixels above
                        // hudBottom.
                        formationHeight = MathTables.min(formationHeight, screenHeight - (screenHeight - hudBottom) - panelY - 5);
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
                drawSlots(graphics);
            }
        } else {
            Level.drawOverlay(graphics);
        }
    }
}
