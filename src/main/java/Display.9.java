import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Display {
   private static int frameDelay = 16;

   private static int bitsB = 286305;
   private static Image sheetImage;

   private static Graphics bufferGraphics;

   private static short[] crowdCells;
   private static byte[] byteTable;

   private static byte[] byteTableAlt;
   public static int viewWidth2;
   public static int viewHeight2;

   private static Sprite crowdSprite;
   private static Sprite ballSprite1;
   private static Sprite ballSprite2;

   private static short[] cardSlots;
   private static boolean[] flags;
   private static Sprite ballSprite3;

   private static Sprite ballSprite4;
   public static TextBuffer camera;
   private static TextBuffer cameraBase;
   private static Sprite climbSprite;
   private static Sprite playerNameSprite;
   private static Sprite cardSprite;
   private static Sprite frameSprite;

   private static int damageB;
   private static int damageC;

   private static int damageD;

   private static int hudRightX;
   private static int frameY;
   public static int iconCount2;

   private static int[] dotPixels;
   private static int dotHeight;
   private static int dotWidth;
   private static Image[] boxIcons;
   private static int iconCount;
   private static int iconSpacing;
   private static TextBuffer logText;
   private static int[] intArrayY;
   private static int lastMessageA;
   private static int menuWidth;
   private static boolean overlayVisible;
   private static int scrollTargetX;
   private static int animId;
   private static int lastMode;
   private static int currentMode;
   public static int cameraMode;
   private static int[] cameraOffsets;
   private static int cameraShakeY;
   private static int cameraShakeCount;
   private static boolean cameraLocked;
   private static int cameraStepA;
   public static int hudScore;
   private static int hudLives;
   private static int hudCoins;

   /**
    * Resolves newMode and the match state into a message mode, fills the message arguments, and
    * sets animId and the chosen line index in scrollTargetX.
    */
   public static void updateMenu(boolean visible, int newMode) {
      short leftScore = MatchData.teamStats[0][6];
      short rightScore = MatchData.teamStats[1][6];
      int scoreDiff = 0;
      if (Match.mode != 3) {
         // Positive when the attacking team leads. It stays 0 in Match.mode 3, which sends every
         // scoreDiff ladder below to its tie branch.
         scoreDiff = MatchData.teamStats[Match.attackingTeam()][6] - MatchData.teamStats[Match.defendingTeam()][6];
      }
      int dxRange = 0;
      int dyRange = 0;
      if (Texts.gameType == 1) {
         dyRange = Texts.homeRank - Texts.awayRank;
         dxRange = Texts.homePoints - Texts.awayPoints;
      }

      int slotA = -1;
      int slotDivisor = -1;
      lastMode = menuWidth;
      currentMode = newMode;
      int edgeFlag = 0;
      if (currentMode == 11 || currentMode == 10) {
         int ballDist = Match.positions[Match.positionIndex] + Match.positionOffset;
         // A first goal (combined score 1) with the ball position below 10 or above 80 turns modes
         // 10 and 11 into 12 and 13. edgeFlag records the low end, and cases 12 and 13 read it.
         if (leftScore + rightScore == 1 && (ballDist < 10 || ballDist > 80)) {
            if (currentMode == 10) {
               currentMode = 12;
            } else {
               currentMode = 13;
            }

            if (ballDist < 10) {
               edgeFlag = 1;
            }
         } else if (Match.pendingEvent > 0) {
            switch(Match.pendingEvent) {
               case 1:
                  currentMode = 19;
                  break;
               case 2:
                  currentMode = 20;
                  break;
               case 3:
                  currentMode = 18;
                  break;
               case 4:
                  currentMode = 23;
                  break;
               case 5:
                  currentMode = 21;
                  break;
               case 6:
                  currentMode = 28;
                  break;
               case 7:
                  currentMode = 24;
                  break;
               case 8:
                  currentMode = 22;
                  break;
               case 9:
                  currentMode = 26;
                  break;
               case 10:
                  currentMode = 27;
            }

            // Cleared even when the value matches no case, so a pending event becomes a mode at
            // most once.
            Match.pendingEvent = 0;
         }
      }

      animId = -1;
      // Modes 4 and 2 hide the overlay and skip all argument filling and line selection, leaving
      // animId at -1.
      if (Match.mode != 4 && Match.mode != 2) {
         overlayVisible = visible;
         int modeCopy = currentMode;
         short rightCopy = rightScore;
         short leftCopy = leftScore;
         int dxRangeCopy = dyRange;
         int diffCopy = scoreDiff;
         // Case 0 falls through into the shared break after filling its arguments.
         switch(modeCopy) {
            case 0:
               if (Texts.gameType == 5) {
                  Texts.messageArgs[0][0] = Texts.teamNames[Match.attackingTeam()].copy();
                  Texts.messageArgs[0][1] = Texts.otherName.copy();
               } else {
                  Texts.messageArgs[0][0] = Texts.teamNames[Match.attackingTeam()].copy();
                  Texts.messageArgs[0][2] = Texts.teamNames[Match.defendingTeam()].copy();
                  // The number argument is the absolute rank difference, because dxRangeCopy holds
                  // dyRange. dxRange holds the points difference that chooses lines further down.
                  Texts.setNumberArg(0, 1, MathUtil.abs(dxRangeCopy));
               }
            case 4:
            case 6:
            case 7:
            case 9:
            default:
               break;
            case 1:
               Texts.messageArgs[0][0] = Texts.teamNames[Match.attackingTeam()].copy();
               Texts.messageArgs[0][1] = Texts.teamNames[Match.defendingTeam()].copy();
               Texts.messageArgs[0][2] = new TextBuffer(String.valueOf(MatchData.teamStats[Match.attackingTeam()][6]));
               Texts.messageArgs[0][3] = new TextBuffer(String.valueOf(MatchData.teamStats[Match.defendingTeam()][6]));
               break;
            case 2:
               Texts.messageArgs[0][0] = Texts.teamNames[Match.attackingTeam()].copy();
               Texts.messageArgs[0][1] = Texts.teamNames[Match.defendingTeam()].copy();
               Texts.messageArgs[0][5] = new TextBuffer(String.valueOf(MathUtil.abs(diffCopy)));
               break;
            case 3:
               if (Texts.gameType == 5) {
                  Texts.scratch.setLength(0);
                  Texts.scratch.append(leftCopy);
                  Texts.scratch.append("-");
                  Texts.scratch.append(rightCopy);
                  Texts.messageArgs[0][0] = Texts.teamNames[Match.attackingTeam()].copy();
                  Texts.messageArgs[0][1] = Texts.otherName.copy();
                  Texts.messageArgs[0][2] = Texts.scratch.copy();
               } else {
                  Texts.messageArgs[0][0] = Texts.teamNames[Match.attackingTeam()].copy();
                  Texts.messageArgs[0][1] = Texts.teamNames[Match.defendingTeam()].copy();
                  Texts.messageArgs[0][5] = new TextBuffer(String.valueOf(MathUtil.abs(diffCopy)));
               }
               break;
            case 5:
               Texts.messageArgs[0][0] = Texts.playerName(Match.currentPlayer);
               break;
            case 8:
               Texts.messageArgs[0][0] = Texts.teamNames[Match.attackingTeam()].copy();
               Texts.messageArgs[0][1] = Texts.teamNames[Match.defendingTeam()].copy();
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
               if ((codes = MatchData.lastEvent) == null || modeCopy == 11 || modeCopy == 13) {
                  codes = MatchData.createEvent();
               }

               Texts.messageArgs[0][0] = Texts.playerName(codes);
               // Score text reads attacking-defending, for example "2-1".
               Texts.messageArgs[0][1] = new TextBuffer(new StringBuffer().append(String.valueOf(MatchData.teamStats[Match.attackingTeam()][6])).append("-").append(String.valueOf(MatchData.teamStats[Match.defendingTeam()][6])).toString());
               Texts.messageArgs[0][2] = Texts.teamNames[codes[12]].copy();
               Texts.messageArgs[0][3] = Texts.teamNames[codes[12] ^ 1].copy();
               Texts.messageArgs[0][4] = new TextBuffer(String.valueOf(MathUtil.abs(diffCopy)));
         }

         // -1 means no line was chosen.
         if (!overlayVisible) {
            scrollTargetX = -1;
         } else {
            scrollTargetX = -1;
            if (currentMode >= 0) {
               switch(currentMode) {
                  case 0:
                     animId = 520;
                     switch(Texts.gameType) {
                        case 1:
                           // These thresholds cover every integer: 15 or more, -15 or less, 8 to
                           // 14, -14 to -8, -2 to 2, then the remaining 3 to 7 and -7 to -3.
                           if (dxRange >= 15) {
                              slotA = 2;
                              slotDivisor = 2;
                           } else if (dxRange <= -15) {
                              slotA = 4;
                              slotDivisor = 1;
                           } else if (dxRange >= 8) {
                              slotA = 9;
                              slotDivisor = 1;
                           } else if (dxRange <= -8) {
                              slotA = 8;
                              slotDivisor = 1;
                           } else if (dxRange >= -2 && dxRange <= 2) {
                              slotA = 5;
                              slotDivisor = 2;
                           } else if (dxRange >= -7 && dxRange <= 7) {
                              slotA = 7;
                              slotDivisor = 1;
                           }
                           break;
                        case 2:
                        case 4:
                           slotA = 0;
                           slotDivisor = 2;
                           break;
                        case 5:
                           if (Texts.roundType == 2) {
                              animId = 681;
                              slotA = 7;
                              slotDivisor = 2;
                           } else if (Texts.roundType == 4) {
                              animId = 681;
                              slotA = 6;
                              slotDivisor = 1;
                           } else {
                              animId = 681;
                              slotA = 0;
                              slotDivisor = 6;
                           }
                     }

                     // Picks one line from a run of slotDivisor entries starting at slotA. random
                     // & 255 gives 0..255, so slotA 5 with divisor 2 yields 5 or 6. When the game
                     // type matches no case, both stay -1, x % -1 is 0 and the result is -1.
                     scrollTargetX = slotA + (MathUtil.random() & 255) % slotDivisor;
                     // Reset so the shared pick after the switch does not overwrite the value just
                     // chosen.
                     slotA = -1;
                     break;
                  case 1:
                     animId = 533;
                     slotDivisor = 1;
                     slotA = 0;
                     scrollTargetX = 0 + (MathUtil.random() & 255) % slotDivisor;
                     slotA = -1;
                     break;
                  case 2:
                     animId = 534;
                     if (scoreDiff <= -2) {
                        slotA = 5;
                        slotDivisor = 4;
                     } else if (scoreDiff == -1) {
                        slotA = 0;
                        slotDivisor = 5;
                     } else if (scoreDiff == 1) {
                        slotA = 14;
                        slotDivisor = 6;
                     } else if (scoreDiff >= 2) {
                        slotA = 9;
                        slotDivisor = 5;
                     } else if (scoreDiff == 0) {
                        if (MatchData.teamStats[0][6] <= 1) {
                           slotA = 20;
                           slotDivisor = 5;
                        } else {
                           slotA = 25;
                           slotDivisor = 4;
                        }
                     }
                     break;
                  case 3:
                     if (Texts.gameType == 5) {
                        animId = 681;
                        // A tie leaves slotA at -1, so no line is chosen.
                        if (scoreDiff < 0) {
                           if (Texts.roundType == 2) {
                              slotA = 21;
                              slotDivisor = 3;
                           } else {
                              slotA = 9;
                              slotDivisor = 3;
                           }
                        } else if (scoreDiff > 0) {
                           if (Texts.roundType == 4) {
                              slotA = 15;
                              slotDivisor = 2;
                           } else if (Texts.roundType == 2) {
                              slotA = 17;
                              slotDivisor = 4;
                           } else {
                              slotA = 12;
                              slotDivisor = 3;
                           }
                        }
                     } else {
                        animId = 565;
                        if (scoreDiff < -2) {
                           slotA = 21;
                           slotDivisor = 2;
                        } else if (scoreDiff == -2) {
                           slotA = 20;
                           slotDivisor = 1;
                        } else if (scoreDiff == -1) {
                           slotA = 19;
                           slotDivisor = 1;
                        } else if (scoreDiff == 1) {
                           slotA = 0;
                           slotDivisor = 4;
                        } else if (scoreDiff == 2) {
                           slotA = 4;
                           slotDivisor = 3;
                        } else if (scoreDiff > 2) {
                           slotA = 7;
                           slotDivisor = 3;
                        } else if (scoreDiff == 0) {
                           if (MatchData.teamStats[0][6] == 0) {
                              slotA = 10;
                              slotDivisor = 4;
                           } else if (MatchData.teamStats[0][6] == 1) {
                              slotA = 14;
                              slotDivisor = 3;
                           } else {
                              slotA = 17;
                              slotDivisor = 2;
                           }
                        }
                     }
                     break;
                  case 4:
                     animId = 588;
                     slotA = 0;
                     slotDivisor = 1;
                     break;
                  case 5:
                     animId = 594;
                     slotDivisor = 2;
                     slotA = 0;
                     scrollTargetX = 0 + (MathUtil.random() & 255) % slotDivisor;
                     slotA = -1;
                     break;
                  case 6:
                     animId = 589;
                     slotA = 0;
                     slotDivisor = 1;
                     break;
                  case 7:
                     animId = 592;
                     slotA = 0;
                     slotDivisor = 2;
                     break;
                  case 8:
                     animId = 590;
                     if (MatchData.teamStats[Match.attackingTeam()][15] < MatchData.teamStats[Match.defendingTeam()][15]) {
                        slotA = 1;
                        slotDivisor = 1;
                     } else {
                        slotA = 0;
                        slotDivisor = 1;
                     }
                     break;
                  case 10:
                     animId = 648;
                     // A deficit of two and a larger deficit share the same values. cameraStepA
                     // falls from 5 when trailing to 2 when leading.
                     if (scoreDiff < -2) {
                        cameraStepA = 5;
                        slotA = 20;
                        slotDivisor = 2;
                     } else if (scoreDiff == -2) {
                        cameraStepA = 5;
                        slotA = 20;
                        slotDivisor = 2;
                     } else if (scoreDiff == -1) {
                        cameraStepA = 4;
                        slotA = 10;
                        slotDivisor = 1;
                     } else if (scoreDiff == 0) {
                        cameraStepA = 3;
                        slotA = 0;
                        slotDivisor = 4;
                     } else if (scoreDiff == 1) {
                        cameraStepA = 2;
                        slotA = 6;
                        slotDivisor = 2;
                     } else if (scoreDiff == 2) {
                        cameraStepA = 2;
                        slotA = 15;
                        slotDivisor = 1;
                     } else if (scoreDiff > 2) {
                        cameraStepA = 2;
                        slotA = 2;
                        slotDivisor = 17;
                     }
                     break;
                  case 11:
                     animId = 648;
                     if (scoreDiff < -2) {
                        cameraStepA = 5;
                        slotA = 14;
                        slotDivisor = 1;
                     } else if (scoreDiff == -2) {
                        cameraStepA = 5;
                        slotA = 14;
                        slotDivisor = 1;
                     } else if (scoreDiff == -1) {
                        cameraStepA = 4;
                        slotA = 11;
                        slotDivisor = 1;
                     } else if (scoreDiff == 0) {
                        cameraStepA = 3;
                        slotA = 4;
                        slotDivisor = 2;
                     } else if (scoreDiff == 1) {
                        cameraStepA = 2;
                        slotA = 8;
                        slotDivisor = 2;
                     } else if (scoreDiff == 2) {
                        cameraStepA = 2;
                        slotA = 16;
                        slotDivisor = 1;
                     } else if (scoreDiff > 2) {
                        cameraStepA = 2;
                        slotA = 1;
                        slotDivisor = 19;
                     }
                     break;
                  case 12:
                     animId = 671;
                     cameraStepA = 2;
                     if (edgeFlag == 0) {
                        if (scoreDiff < 0) {
                           slotA = 5;
                           slotDivisor = 2;
                        } else if (scoreDiff == 0) {
                           slotA = 7;
                           slotDivisor = 2;
                        } else {
                           slotA = 3;
                           slotDivisor = 2;
                        }
                     } else {
                        slotA = 0;
                        slotDivisor = 1;
                     }
                     break;
                  case 13:
                     animId = 671;
                     cameraStepA = 3;
                     if (edgeFlag != 0) {
                        slotA = 1;
                        slotDivisor = 2;
                     } else {
                        slotA = 9;
                        slotDivisor = 1;
                     }
                     break;
                  case 16:
                     animId = 596;
                     slotA = 8;
                     slotDivisor = 3;
                     break;
                  case 17:
                     animId = 596;
                     slotA = 19;
                     slotDivisor = 5;
                     break;
                  case 18:
                     animId = 596;
                     slotA = 12;
                     slotDivisor = 3;
                     break;
                  case 19:
                     animId = 596;
                     slotA = 41;
                     slotDivisor = 3;
                     break;
                  case 20:
                     animId = 596;
                     slotA = 44;
                     slotDivisor = 2;
                     break;
                  case 24:
                     animId = 596;
                     slotA = 32;
                     slotDivisor = 3;
                     break;
                  case 25:
                     animId = 596;
                     slotA = 46;
                     slotDivisor = 2;
                     break;
                  case 26:
                     animId = 596;
                     slotA = 35;
                     slotDivisor = 6;
                     break;
                  case 27:
                     animId = 596;
                     slotA = 0;
                     slotDivisor = 5;
                     break;
                  case 28:
                     animId = 596;
                     slotA = 15;
                     slotDivisor = 4;
                     break;
                  case 29:
                     animId = 596;
                     slotA = 11;
                     slotDivisor = 1;
               }

               // Every branch that sets slotA also sets a divisor of at least 1. Modes with no
               // entry here (9, 14, 15 and 21 to 23) keep scrollTargetX at -1, and so does a tied
               // score under game type 5.
               if (slotA >= 0) {
                  scrollTargetX = slotA + (MathUtil.random() & 255) % slotDivisor;
               }
            }
         }
      } else {
         overlayVisible = false;
      }
   }

   /**
    * Lists a team's starting players in one position group and shows them as a message.
    */
   public static void showPlayerList(int player, int mode) {
      TextBuffer list = new TextBuffer(95, 0);

      for(int index = 0; index < 11; ++index) {
         // Checks only the 11 starting slots, in the formation chosen by teamStats[player][4], and
         // keeps players whose position group equals mode.
         if (Formations.positionGroup(Formations.layouts[MatchData.teamStats[player][4]][index]) == mode) {
            list.append(Texts.playerName(MatchData.players[player][index]));
            list.append("  ");
         }
      }

      // The team name buffer goes in directly here, while updateMenu passes copies.
      Texts.messageArgs[0][0] = Texts.teamNames[player];
      Texts.messageArgs[0][1] = list;
      int limit;
      // Only team 1's mode 3 list is timed by Match.messageTime; every other list gets the largest
      // short value.
      if (player == 1 && mode == 3) {
         limit = Match.messageTime;
      } else {
         limit = Short.MAX_VALUE;
      }

      showMessage(0, limit, 1, 515, mode, 1, 1);
   }

   /**
    * Runs in stages 0 to 2. Stage 0 needs viewHeight2 already set; stage 1 needs viewWidth2 and
    * Engine.frameRate.
    */
   private static void loadAssets(int stage) {
      // Any exception ends the current stage silently, and fields assigned after the failing load
      // keep their earlier values.
      try {
         byte[] data;
         int colorCount;
         int colorsPerSet;
         int frameCount;
         switch(stage) {
            case 0:
               data = Resources.loadBytes("/pointers_newpal.bin");
               // little-endian 16-bit size stored at offset 4, data follows an 8-byte header
               colorCount = ((data[4] & 255) | (data[5] & 255) << 8);
               // The bytes after the header are split into palettes of colorCount bytes, three
               // bytes per colour. A colorCount of 48 with 200 bytes of data gives 4 palettes of
               // 16 colours. A zero size throws and ends the stage.
               frameCount = (data.length - 8) / colorCount;
               colorsPerSet = colorCount / 3;
               ballSprite2 = Sprite.loadPaletted("/pointers_new.spr", data, 8, colorsPerSet, frameCount, true);
               ballSprite3 = Sprite.load("/offside.png");
               cardSlots = new short[8];
               flags = new boolean[4];
               damageB = 9;
               damageD = 9;
               camera = new TextBuffer(6, 1);
               camera.append(" 00:00");
               cameraBase = new TextBuffer(2, 1);
               cardSprite = Sprite.load("/mcards.spr");
               frameSprite = Sprite.load("/plr_bar.png");
               if (Texts.gameType != 4) {
                  climbSprite = Sprite.load("/score.png");
                  playerNameSprite = Sprite.load("/plrname.png");
               } else {
                  climbSprite = Sprite.load("/score_bt.png");
                  playerNameSprite = Sprite.load("/plrname_bt.png");
               }

               // Needs playerNameSprite loaded and viewHeight2 set first. With viewHeight2 320 and
               // a frame height of 20, damageC is 283, hudRightX 284 and frameY 298.
               damageC = viewHeight2 - playerNameSprite.frameHeight(0) - 17;
               hudRightX = damageC + 1;
               frameY = damageC + 15;
               menuWidth = 120;
               // Halved at 12 fps, like cameraMode below, so the count stays proportional to the
               // frame rate.
               if (Engine.frameRate == 12) {
                  menuWidth /= 2;
               }

               cameraMode = 48;
               if (Engine.frameRate == 12) {
                  cameraMode /= 2;
               }
               break;
            case 1:
               ballSprite4 = Sprite.load("/penalties.spr");
               dotPixels = Sprite.loadPixels("/tv_dots.png", true);
               // lastPacked holds the width in bits 12 to 23 and the height in bits 0 to 11, each
               // at most 4095.
               dotWidth = Sprite.lastPacked >> 12 & 4095;
               dotHeight = Sprite.lastPacked & 4095;
               boxIcons = new Image[4];

               for(int index = 0; index < 4; ++index) {
                  boxIcons[index] = Resources.loadImage(new StringBuffer().append("/box_icon").append(index).append(".png").toString());
               }

               logText = new TextBuffer();
               intArrayY = new int[8];
               // Scales with the frame rate: 10 at 24 fps, 5 at 12 fps. A rate below 3 makes it 0,
               // the next line then divides by zero, and the catch swallows that. With viewWidth2
               // 240 at 24 fps the spacing is 24.
               iconCount = 10 * Engine.frameRate / 24;
               iconSpacing = viewWidth2 / iconCount;
               iconCount2 = 5;
               lastMessageA = -1;
               break;
            case 2:
               ballSprite1 = Sprite.load("/skill_bar.spr");
               initLayout();
         }
      } catch (Exception ex) {
      }

   }

   /**
    * Fills 36 random star entries and sets the camera lock from the match mode.
    */
   private static void initStars() {
      cameraShakeCount = 36;
      // Four ints per star, so 36 stars need 144 entries.
      cameraOffsets = new int[cameraShakeCount << 2];
      int count = 0;

      // each entry holds x, y, packed RGB colour and a spare slot
      for(int offset = 0; count < cameraShakeCount; ++count) {
         // Scales a byte into 0..239 across and 0..431 down, since 240 * 255 >> 8 is 239.
         cameraOffsets[offset] = 240 * (MathUtil.random() & 255) >> 8;
         cameraOffsets[offset + 1] = 432 * (MathUtil.random() & 255) >> 8;
         int red = ((MathUtil.random() & 3) << 6) + 64;
         int green = ((MathUtil.random() & 3) << 6) + 64;
         int blue = ((MathUtil.random() & 3) << 6) + 64;
         cameraOffsets[offset + 2] = red << 16 | green << 8 | blue;
         cameraOffsets[offset + 3] = 0;
         offset += 4;
      }

      // The star count shifted left by 8, which is 9216 for 36 stars.
      cameraShakeY = cameraShakeCount << 8;
      // Only Match.mode 1 locks the camera.
      if (Match.mode == 1) {
         cameraLocked = true;
      } else {
         cameraLocked = false;
      }

   }

   /**
    * Fills the card popup arguments for the player packed in eventInfo[10] and sets cameraStepA by
    * kind.
    */
   public static void showCardPopup(int kind) {
      int slot = -1;
      // The team name buffer goes in directly here, not as a copy.
      Texts.messageArgs[0][0] = Texts.teamNames[Match.attackingTeam()];
      // low bit selects the team, the remaining bits the player
      int packed = MatchData.eventInfo[10];
      // Indexed as MatchData.players[team][index], so packed 7 selects team 1, player 3.
      int[] colors = MatchData.players[packed & 1][packed >> 1];
      // Kind 5 leaves the second argument as it was.
      if (kind != 5) {
         Texts.messageArgs[0][1] = Texts.playerName(colors);
      }

      int popupWidth = 120;
      switch(kind) {
         case 5:
            cameraStepA = 2;
            break;
         case 6:
            cameraStepA = 0;
            break;
         case 7:
            cameraStepA = 1;
            break;
         case 8:
            cameraStepA = 0;
            slot = hudScore;
            break;
         case 9:
            cameraStepA = 2;
            slot = hudScore;
            popupWidth = 30;
      }

      // Only kinds 8 and 9 show a message, and only while hudScore is not negative. Kinds 5 to 7
      // just set cameraStepA.
      if (slot >= 0) {
         if (kind == 8) {
            hudLives = 707;
         } else {
            hudLives = 732;
         }

         hudCoins = slot;
         // At 12 fps the default width of 120 becomes 60, and kind 9's 30 becomes 15.
         if (Engine.frameRate == 12) {
            popupWidth /= 2;
         }

         showMessage(0, popupWidth, 3, hudLives, hudCoins, 1, 1);
      }
   }
}
