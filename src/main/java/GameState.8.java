/*
 * Applies game rules to node-contact events and draws a layered, striped line. applyStep receives
 * two EffectNode objects, links them with connectNodes, then branches on the second node's kind.
 * Each branch updates shared static bitmasks and counters (penaltyCount, bonusCount, pieceCounts2,
 * moveCount and others), plays sounds and calls GameEvents.unlock. drawHand turns a 4096-step
 * angle into a line from a point and draws it several times with small pixel offsets, using
 * per-side patterns that initShape must fill first. drawStripedLine steps along the line's longer
 * axis and changes colour at each pattern boundary.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so every method reads and writes the same fields; per-side arrays are
 * indexed by activeSide.
 */
public final class GameState extends Canvas implements Runnable, DataTables {
   public static int gameState;
   static int menuStart = 0;
   static int firstSlot;
   static int colCount;
   static boolean paused2 = false;
   static SpriteSheet currentSprite;

   static int currentLevel = -1;
   static int slotIndex;
   static SpriteView board;
   static int energyLevel;

   static int activeSide;

   static boolean isCameraFixed;
   static boolean autoPlay;

   static boolean promptShown;
   static boolean isWaiting;
   static int moveCount;

   /**
    * Per-index counters that applyStep raises when a kind 8-64 event reaches a node at position 18
    * or later in EffectNode.all; index 0 is skipped while isMoving is set.
    */
   static int[] pieceCounts2;
   /**
    * Bitmask keyed by from.index. A late-node hit in the kind 8-64 case sets a bit, and a kind 1
    * contact copies a set bit to the other index.
    */
   static int penaltyCount;
   /**
    * Bitmask of indices that took part in a kind 1 contact where neither index was 0.
    */
   static int bonusCount;

   static boolean hasPenaltyA;

   static boolean hasMark;

   static int markCount;

   static int seenCount;
   static boolean isMoving;
   /**
    * Per-side value: -1 selects the branches that update achievements and unlocks, and 0 together
    * with autoPlay can set hintDisabled.
    */
   static int[] aiState;

   static int[] achievementCounts;

   /**
    * Per-side group mask set on a kind 2 event: 254 for indices 1 to 7, 0xfe00 for 9 to 15,
    * otherwise -1.
    */
   static int[] mask;
   /**
    * Per-side node of the last counted kind 2 event in modes 0 and 1 for an index other than 8; a
    * later index-8 event into the same node unlocks 5.
    */
   static EffectNode[] lastEvent;
   public static short[] keyPressed;
   public static int roundCounter;
   public static final int[] paletteDay;
   public static final int[] paletteDusk;
   public static final int[] paletteNight;
   public static final int[] paletteRain;
   public static final int[] paletteSnow;
   /**
    * Per-shape stripe patterns of (length, colour) pairs, ten ints each, filled by initShape;
    * drawHand reads B, C and D.
    */
   static int[][] rowBufA;
   static int[][] rowBufB;
   static int[][] rowBufC;
   static int[][] rowBufD;
   /**
    * The angle drawHand used for its end point. It is half a turn past the input and is not
    * wrapped, so it lies in 2048..6143.
    */
   static int angle;
   static int opsCount;
   static int flagBits;
   static boolean hasBeenHit;
   /**
    * Read with a stride of four per side; element 0 of each side's block is a bitmask tested with
    * 1 << index.
    */
   static int[] board2;
   static int gameMode;
   static boolean hintDisabled;

   static boolean gotPenalty;

   static boolean bonusAvailable;
   static int bonusCount2;
   static boolean autoMode;
   static boolean dirtyMap;

   /**
    * Does nothing while isCameraFixed is set. Otherwise links the nodes and, only when from has a
    * body, dispatches on to.kind; kinds other than 1, 2, 8, 16, 32 and 64 change nothing further.
    */
   static void applyStep(EffectNode from, EffectNode to) {
      if(isCameraFixed) {
         return;
      } else {
         connectNodes(from, to);
         if(from.body != null) {
            int baseCell;
            switch(to.kind) {
            case 1:
               baseCell = from.index;
               int cellA = to.index;
               int gas;
               // Copies a penalty bit in one direction only: if from's index is marked, to's index
               // is marked too, otherwise the reverse. With penaltyCount 0b100, from.index 2 and
               // to.index 5, bit 5 is added, giving 0b100100.
               if((gas = penaltyCount >> baseCell & 1) != 0) {
                  penaltyCount |= gas << cellA;
               } else if((gas = penaltyCount >> cellA & 1) != 0) {
                  penaltyCount |= gas << baseCell;
               }

               if(baseCell != 0 && cellA != 0) {
                  bonusCount |= 1 << cellA;
                  bonusCount |= 1 << baseCell;
               }

               // A contact with index 0 above this speed restarts the board animation with clip 3
               // at from's position.
               if(cellA == 0 && to.speed > 1638400) {
                  board.reset();
                  board.play(3);
                  board.setPosition(from.x, from.y);
               }

               // With autoPlay on, sound 1 plays on every contact. With it off, it plays only on
               // the first contact after promptShown was cleared. isWaiting suppresses the sound
               // in both cases, but promptShown is still set.
               if(autoPlay) {
                  if(!isWaiting) {
                     GameEvents.playSound(1);
                  }
               } else if(!promptShown) {
                  if(!isWaiting) {
                     GameEvents.playSound(1);
                  }

                  promptShown = true;
               }

               // Unlock 13 needs a contact between index 0 and an index whose bit is set in this
               // side's board2 mask, after pieceCounts2[0] has reached 3.
               if(aiState[activeSide] == -1 && (baseCell == 0 || cellA == 0) && pieceCounts2[0] >= 3 && (baseCell == 0 && (board2[(activeSide << 2) + 0] & 1 << cellA) != 0 || cellA == 0 && (board2[(activeSide << 2) + 0] & 1 << baseCell) != 0)) {
                  GameEvents.unlock(13);
               }

               // Counts such contacts while hasBeenHit is clear. The third unlocks 7, and later
               // ones call unlock again because moveCount keeps rising.
               if(aiState[activeSide] == -1 && !hasBeenHit && (baseCell == 0 && (board2[(activeSide << 2) + 0] & 1 << cellA) != 0 || cellA == 0 && (board2[(activeSide << 2) + 0] & 1 << baseCell) != 0)) {
                  ++moveCount;
                  if(moveCount >= 3) {
                     GameEvents.unlock(7);
                  }
               }

               // A contact between indices 0 and 8 sets bonusAvailable. When from is 8 and to is
               // 0, bit 8 must also be clear in board2; when from is 0 and to is 8, it always
               // counts.
               if(aiState[activeSide] == -1 && (baseCell == 0 && cellA == 8 || cellA == 0 && baseCell == 8) && (cellA != 0 || (board2[(activeSide << 2) + 0] & 1 << baseCell) == 0)) {
                  ++bonusCount2;
                  bonusAvailable = true;
               }
               break;
            case 2:
               baseCell = from.index;
               if(aiState[activeSide] == -1) {
                  if(!autoPlay) {
                     if(baseCell != 0) {
                        GameEvents.unlock(9);
                     }

                     int shift;
                     // Groups indices by their bit. For index 3, 1 << 3 = 8 lies inside 254, so
                     // the mask becomes 254. For index 8, 256 lies in neither group and gives -1,
                     // as index 0 does. Java masks the shift count, so indices of 32 or more wrap.
                     if(((shift = 1 << baseCell) & 254) != 0) {
                        mask[activeSide] = 254;
                     } else if((shift & '\ufe00') != 0) {
                        mask[activeSide] = '\ufe00';
                     } else {
                        mask[activeSide] = -1;
                     }
                  }

                  // Index 0 clears gotPenalty and sets autoMode. Sound -1 is skipped while
                  // isWaiting or dirtyMap is set.
                  if(baseCell == 0) {
                     gotPenalty = false;
                     autoMode = true;
                     if(!isWaiting && !dirtyMap) {
                        GameEvents.playSound(-1);
                     }
                  } else if((gameMode == 1 || gameMode == 0) && baseCell == 8 && (board2[(activeSide << 2) + 0] & 1 << baseCell) == 0 && !isWaiting && !dirtyMap) {
                     GameEvents.playSound(-1);
                  }

                  // Unlock 18 needs a non-zero index already counted at least twice in
                  // pieceCounts2 and marked in this side's board2 mask.
                  if(baseCell != 0 && pieceCounts2[baseCell] >= 2 && (board2[(activeSide << 2) + 0] & 1 << baseCell) != 0) {
                     GameEvents.unlock(18);
                  }
               } else if(autoPlay && aiState[activeSide] == 0 && (board2[(activeSide << 2) + 0] & 1 << baseCell) != 0) {
                  hintDisabled = true;
               }

               // Index 0 on a computer-run side also sets autoMode, without the sound or
               // gotPenalty change above.
               if(aiState[activeSide] != -1 && baseCell == 0) {
                  autoMode = true;
               }

               // In mode 5, every non-zero index adds one to this side's keyPressed count; the
               // short wraps past 32767.
               if(gameMode == 5 && baseCell != 0) {
                  int side = activeSide;
                  keyPressed[side] = (short)(keyPressed[side] + 1);
               }

               // In modes 1 and 2 every index is counted. In mode 0, or under autoPlay in other
               // modes, only indices whose bit is set in board2 are counted.
               if(autoPlay || gameMode == 1 || gameMode == 0 || gameMode == 2) {
                  if(gameMode == 2 || gameMode == 1 || (board2[(activeSide << 2) + 0] & 1 << baseCell) != 0) {
                     boolean skip = false;
                     // traversePath runs first and may set bit 14 (16384) of flagBits, which skips
                     // all counting for this event. A bit already set before the call has the same
                     // effect.
                     if(gameMode == 2 && from.tag == 9) {
                        traversePath();
                        if((flagBits & 16384) != 0) {
                           skip = true;
                        }
                     }

                     if(!skip) {
                        if(aiState[activeSide] == -1) {
                           boolean isEight = false;
                           if(gameMode == 1 || gameMode == 0) {
                              isEight = baseCell == 8;
                           }

                           if(isEight) {
                              // gameMode != 2 always holds here, because isEight is true only in
                              // modes 0 and 1.
                              if(lastEvent[activeSide] == to && gameMode != 2) {
                                 GameEvents.unlock(5);
                              }
                           } else {
                              lastEvent[activeSide] = to;
                           }
                        }

                        // opsCount and roundCounter count every counted event. The achievement
                        // counters count only those on a side whose aiState is -1.
                        ++opsCount;
                        ++roundCounter;
                        if(aiState[activeSide] == -1) {
                           ++achievementCounts[0];
                           // The second achievement counter rises only when energyLevel is exactly
                           // 16384.
                           if(energyLevel == 16384) {
                              ++achievementCounts[1];
                           }
                        }

                        // Indices marked in penaltyCount or bonusCount set hasPenaltyA or hasMark
                        // and are counted; index 0 never is.
                        if(baseCell != 0 && (penaltyCount & 1 << baseCell) != 0) {
                           hasPenaltyA = true;
                           ++seenCount;
                        }

                        if(baseCell != 0 && (bonusCount & 1 << baseCell) != 0) {
                           hasMark = true;
                           ++markCount;
                        }
                     }
                  }
               }

               // The effect and sound 2 fire for every kind 2 event, whether or not it was counted
               // above.
               if(!isWaiting) {
                  Effects.onPot();
                  GameEvents.playSound(2);
               }
               break;
            case 8:
            case 16:
            case 32:
            case 64:
               baseCell = from.index;
               int moveType = -1;

               // moveType is to's position in EffectNode.all, compared by reference. It stays -1
               // when to is absent, so nothing is marked.
               for(int i = 0; i < EffectNode.all.length; ++i) {
                  if(to == EffectNode.all[i]) {
                     moveType = i;
                     break;
                  }
               }

               // Nodes at position 18 or later mark from's index in penaltyCount; because the
               // shift is masked, an index of 32 or more sets bit (index & 31).
               if(moveType >= 18) {
                  penaltyCount |= 1 << baseCell;
               }

               // pieceCounts2 is touched only for indices 0..15, and index 0 is not counted while
               // isMoving.
               if(moveType >= 18 && baseCell >= 0 && baseCell <= 15) {
                  if(baseCell == 0 && !isMoving) {
                     ++pieceCounts2[baseCell];
                  } else if(baseCell != 0) {
                     ++pieceCounts2[baseCell];
                  }
               }

               if(!isWaiting) {
                  GameEvents.playSound(-1);
               }
            }

         }
      }
   }


   /**
    * angleIn uses 4096 steps per turn. The method chooses one- and two-pixel offsets by direction,
    * then draws the line several times with the patterns of activeSide, so initShape(activeSide)
    * must have run first.
    */
   static void drawHand(int angleIn, int x, int y, Graphics graphics) {
      int fwdX = 0;
      int fwdY = 0;
      int thirdX = 0;
      int thirdY = 0;
      boolean hasThird = false;

      // bring the angle into 0..4095
      for(; angleIn >= 4096; angleIn -= 4096) {
         ;
      }

      // After both loops, any input lands in 0..4095; for example, -100 becomes 3996 and 9000
      // becomes 808.
      while(angleIn < 0) {
         angleIn += 4096;
      }

      int offX;
      int offY;
      // Angles within 170 steps of 0 fall to the final else. The ranges between alternate:
      // diagonal bands add a third offset line, and straight bands near 1024, 2048 and 3072 do
      // not. For example, 1000 falls in 852..1192, giving fwdX 1 and a two-pixel x offset with no
      // third line.
      if(angleIn >= 170 && angleIn <= 3922) {
         if(angleIn < 852) {
            hasThird = true;
            fwdX = 1;
            fwdY = 1;
            thirdX = 1;
            offX = 2;
            offY = 1;
         } else if(angleIn < 1193) {
            fwdX = 1;
            offX = 2;
            offY = 0;
         } else if(angleIn < 1876) {
            hasThird = true;
            fwdX = 1;
            fwdY = -1;
            thirdY = -1;
            offX = 1;
            offY = -2;
         } else if(angleIn < 2217) {
            fwdY = -1;
            offX = 0;
            offY = -2;
         } else if(angleIn < 2899) {
            hasThird = true;
            fwdX = -1;
            fwdY = -1;
            thirdX = -1;
            offX = -2;
            offY = -1;
         } else if(angleIn < 3240) {
            fwdX = -1;
            offX = -2;
            offY = 0;
         } else {
            hasThird = true;
            fwdX = -1;
            fwdY = 1;
            thirdY = 1;
            offX = -1;
            offY = 2;
         }
      } else {
         fwdY = 1;
         offX = 0;
         offY = 2;
      }

      // side is 1 for angles strictly between 0 and 2048, 2 for exactly 0 or 2048, and 0 for
      // 2049..4095.
      int side = 0;
      if(angleIn > 0 && angleIn < 2048) {
         side = 1;
      } else if(angleIn == 0 || angleIn == 2048) {
         side = 2;
      }

      // The end point lies half a turn from angleIn, so the line points opposite the input
      // direction. The sine term is subtracted because screen y grows downward.
      angleIn += 2048;
      angle = angleIn;
      int endX = x + ((FixedMath.cos(angleIn) * 120) >> 12);
      int endY = y - ((FixedMath.sin(angleIn) * 120) >> 12);
      // The outer offset is drawn first and the centre line in rowBufB last, so each later stroke
      // paints over the earlier ones.
      if(side == 1) {
         drawStripedLine(graphics, x + offX, y + offY, endX + offX, endY + offY, rowBufD[activeSide], true);
         drawStripedLine(graphics, x + fwdX, y + fwdY, endX + fwdX, endY + fwdY, rowBufC[activeSide], true);
         if(hasThird) {
            drawStripedLine(graphics, x + thirdX, y + thirdY, endX + thirdX, endY + thirdY, rowBufC[activeSide], true);
         }

         drawStripedLine(graphics, x, y, endX, endY, rowBufB[activeSide], true);
      } else if(side == 2) {
         drawStripedLine(graphics, x + offX, y + offY, endX + offX, endY + offY, rowBufD[activeSide], true);
         drawStripedLine(graphics, x + fwdX, y + fwdY, endX + fwdX, endY + fwdY, rowBufC[activeSide], true);
         if(hasThird) {
            drawStripedLine(graphics, x + thirdX, y + thirdY, endX + thirdX, endY + thirdY, rowBufC[activeSide], true);
         }

         drawStripedLine(graphics, x, y, endX, endY, rowBufB[activeSide], true);
      } else {
         // Side 0 negates every offset, so the outline stays on the other side of the line; sides
         // 1 and 2 draw identically.
         drawStripedLine(graphics, x - offX, y - offY, endX - offX, endY - offY, rowBufD[activeSide], true);
         drawStripedLine(graphics, x - fwdX, y - fwdY, endX - fwdX, endY - fwdY, rowBufC[activeSide], true);
         if(hasThird) {
            drawStripedLine(graphics, x - thirdX, y - thirdY, endX - thirdX, endY - thirdY, rowBufC[activeSide], true);
         }

         drawStripedLine(graphics, x, y, endX, endY, rowBufB[activeSide], true);
      }

   }

   /**
    * Allocates any missing ten-int row for this index, reusing rows that already exist. Writes
    * five (length, colour) pairs into each of A, B, C and D: lengths 3, 1, 100, 2 and 70, with
    * colours from paletteDay, paletteDusk, paletteNight, paletteRain and paletteSnow in turn. Slot
    * 0 of each palette goes to A, up to slot 3 for D. The outer arrays must already exist, and
    * each palette needs four entries.
    */
   private static void initShape(int shape) {
      int i = shape;
      if(rowBufA[i] == null) {
         rowBufA[i] = new int[10];
      }

      if(rowBufB[i] == null) {
         rowBufB[i] = new int[10];
      }

      if(rowBufC[i] == null) {
         rowBufC[i] = new int[10];
      }

      if(rowBufD[i] == null) {
         rowBufD[i] = new int[10];
      }

      rowBufA[i][0] = 3;
      rowBufB[i][0] = 3;
      rowBufC[i][0] = 3;
      rowBufD[i][0] = 3;
      rowBufA[i][1] = paletteDay[0];
      rowBufB[i][1] = paletteDay[1];
      rowBufC[i][1] = paletteDay[2];
      rowBufD[i][1] = paletteDay[3];
      rowBufA[i][2] = 1;
      rowBufB[i][2] = 1;
      rowBufC[i][2] = 1;
      rowBufD[i][2] = 1;
      rowBufA[i][3] = paletteDusk[0];
      rowBufB[i][3] = paletteDusk[1];
      rowBufC[i][3] = paletteDusk[2];
      rowBufD[i][3] = paletteDusk[3];
      rowBufA[i][4] = 100;
      rowBufB[i][4] = 100;
      rowBufC[i][4] = 100;
      rowBufD[i][4] = 100;
      rowBufA[i][5] = paletteNight[0];
      rowBufB[i][5] = paletteNight[1];
      rowBufC[i][5] = paletteNight[2];
      rowBufD[i][5] = paletteNight[3];
      rowBufA[i][6] = 2;
      rowBufB[i][6] = 2;
      rowBufC[i][6] = 2;
      rowBufD[i][6] = 2;
      rowBufA[i][7] = paletteRain[0];
      rowBufB[i][7] = paletteRain[1];
      rowBufC[i][7] = paletteRain[2];
      rowBufD[i][7] = paletteRain[3];
      rowBufA[i][8] = 70;
      rowBufB[i][8] = 70;
      rowBufC[i][8] = 70;
      rowBufD[i][8] = 70;
      rowBufA[i][9] = paletteSnow[0];
      rowBufB[i][9] = paletteSnow[1];
      rowBufC[i][9] = paletteSnow[2];
      rowBufD[i][9] = paletteSnow[3];
   }

   // Draws a line in segments whose lengths and colours come from the (length, colour) pairs in pattern
   private static void drawStripedLine(Graphics g, int x1, int y1, int x2, int y2, int[] pattern, boolean withRemainder) {
      // Direction in 14-bit fixed point; originalVector keeps its normalized form so each new
      // segment's length can be rebuilt from it.
      int[] vector = FixedMath.vector(x2 - x1 << 14, y2 - y1 << 14);
      int[] originalVector = FixedMath.copy(vector);
      FixedMath.normalize(originalVector);
      boolean isReversed = false;
      // divisor and dividend become the minor- and major-axis deltas, and isReversed marks a steep
      // line that is stepped along y.
      int divisor = y2 - y1;
      int dividend = x2 - x1;
      if(FixedMath.abs(divisor) > FixedMath.abs(dividend)) {
         int temp = divisor;
         divisor = dividend;
         dividend = temp;
         isReversed = true;
      }

      int divRatio;
      if(dividend == 0) {
         divRatio = 0;
      } else {
         // divRatio is the minor-axis step per major-axis pixel in 8.8 fixed point, between -256
         // and 256. For dx 10 and dy 4 it is (4 << 8) / 10 = 102.
         divRatio = (divisor << 8) / dividend;
      }

      int remainder = 0;
      // remainder keeps accumulator rising by exactly one per step. Ratios 0..255 give 0 + 1. A
      // ratio of 256, and every negative ratio, give 1 + 0, because an arithmetic shift of a
      // negative value yields -1. So accumulator counts major-axis pixels.
      if(divRatio >> 8 == 0) {
         remainder = 1;
      }

      int accumulator = 0;
      int patternIndex = 0;
      g.setColor(pattern[1]);
      int[] count = FixedMath.copy(originalVector);
      if(isReversed) {
         // steep line: step along y, x kept in 8.8 fixed point
         int startX = 128 + (x1 << 8);
         // The 128 added to startX is half a pixel in 8.8, so each >> 8 rounds the fractional x to
         // the nearest column.
         int startY = y1;
         // A positive major delta walks from y1 down-screen to y1 + dy inclusive; the else branch
         // walks the other way and mirrors every sign test.
         if(dividend > 0) {
            int end = dividend + y1;
            int dashLength;
            // A pattern length of 0 is replaced by abs(end), the absolute end coordinate.
            if(pattern[0] == 0) {
               dashLength = FixedMath.abs(end);
            } else {
               dashLength = pattern[0];
            }

            // In withRemainder mode the dash length is measured along the line. count is resized
            // with setLength, and its y component in whole pixels becomes the step threshold. A
            // component of zero or less is forced to one pixel in the walking direction, so every
            // segment advances.
            FixedMath.setLength(count, dashLength << 14);
            if(count[1] >> 14 <= 0) {
               count[0] = 0;
               count[1] = 16384;
            }

            int cur = startX;

            // y1 is the loop counter itself, so after the loop it sits one past end.
            for(; y1 <= end; ++y1) {
               if(withRemainder) {
                  // Closing a segment draws up to the current pixel, which also starts the next
                  // segment, so adjacent segments share a pixel.
                  if(accumulator >= count[1] >> 14) {
                     accumulator = 0;
                     patternIndex += 2;
                     count[0] = originalVector[0];
                     count[1] = originalVector[1];
                     SpriteSheet.drawLine(g, startX >> 8, startY, cur >> 8, y1);
                     startX = cur;
                     startY = y1;
                     // Running out of pairs here stops drawing at once. The rest of the line stays
                     // undrawn, and the final drawLine after the loop is skipped.
                     if(patternIndex + 2 > pattern.length) {
                        return;
                     }

                     if(pattern[patternIndex] == 0) {
                        dashLength = FixedMath.abs(end);
                     } else {
                        dashLength = pattern[patternIndex];
                     }

                     FixedMath.setLength(count, dashLength << 14);
                     if(count[1] >> 14 <= 0) {
                        count[0] = 0;
                        count[1] = 16384;
                     }

                     g.setColor(pattern[patternIndex + 1]);
                  }
               } else if(accumulator >= dashLength) {
                  accumulator = 0;
                  patternIndex += 2;
                  SpriteSheet.drawLine(g, startX >> 8, startY, cur >> 8, y1);
                  startX = cur;
                  startY = y1;
                  if(patternIndex + 2 > pattern.length) {
                     patternIndex = 0;
                  }

                  if(pattern[patternIndex] == 0) {
                     dashLength = FixedMath.abs(end);
                  } else {
                     dashLength = pattern[patternIndex];
                  }

                  g.setColor(pattern[patternIndex + 1]);
               }

               cur += divRatio;
               accumulator += FixedMath.abs(divRatio >> 8) + remainder;
            }

            // Draws the last, possibly partial, segment; y1 - 1 undoes the loop's final increment.
            SpriteSheet.drawLine(g, startX >> 8, startY, cur >> 8, y1 - 1);
         } else {
            int end = dividend + y1;
            int dashLength;
            if(pattern[0] == 0) {
               dashLength = FixedMath.abs(end);
            } else {
               dashLength = pattern[0];
            }

            FixedMath.setLength(count, dashLength << 14);
            // Walking up, the fallback is one pixel in the negative direction, and thresholds
            // compare absolute values.
            if(count[1] >> 14 >= 0) {
               count[0] = 0;
               count[1] = -16384;
            }

            int cur = startX;

            for(; y1 >= end; --y1) {
               if(withRemainder) {
                  if(accumulator >= FixedMath.abs(count[1] >> 14)) {
                     accumulator = 0;
                     patternIndex += 2;
                     count[0] = originalVector[0];
                     count[1] = originalVector[1];
                     SpriteSheet.drawLine(g, startX >> 8, startY, cur >> 8, y1);
                     startX = cur;
                     startY = y1;
                     if(patternIndex + 2 > pattern.length) {
                        return;
                     }

                     if(pattern[patternIndex] == 0) {
                        dashLength = FixedMath.abs(end);
                     } else {
                        dashLength = pattern[patternIndex];
                     }

                     FixedMath.setLength(count, dashLength << 14);
                     if(count[1] >> 14 >= 0) {
                        count[0] = 0;
                        count[1] = -16384;
                     }

                     g.setColor(pattern[patternIndex + 1]);
                  }
               } else if(accumulator >= dashLength) {
                  accumulator = 0;
                  patternIndex += 2;
                  SpriteSheet.drawLine(g, startX >> 8, startY, cur >> 8, y1);
                  startX = cur;
                  startY = y1;
                  if(patternIndex + 2 > pattern.length) {
                     patternIndex = 0;
                  }

                  if(pattern[patternIndex] == 0) {
                     dashLength = FixedMath.abs(end);
                  } else {
                     dashLength = pattern[patternIndex];
                  }

                  g.setColor(pattern[patternIndex + 1]);
               }

               // The major delta is negative here, so subtracting divRatio moves the right way.
               // For dy -10 and dx 5, divRatio is (5 << 8) / -10 = -128, so x rises half a pixel
               // per step and reaches +5 after ten steps.
               cur -= divRatio;
               accumulator += FixedMath.abs(divRatio >> 8) + remainder;
            }

            // y1 + 1 undoes the loop's final decrement.
            SpriteSheet.drawLine(g, startX >> 8, startY, cur >> 8, y1 + 1);
         }
      } else {
         // flat line: step along x, y kept in 8.8 fixed point
         int startX = x1;
         // As in the steep case, the added 128 rounds the fractional y to the nearest row.
         int startY = 128 + (y1 << 8);
         if(dividend > 0) {
            int end = dividend + x1;
            int dashLength;
            if(pattern[0] == 0) {
               dashLength = FixedMath.abs(end);
            } else {
               dashLength = pattern[0];
            }

            FixedMath.setLength(count, dashLength << 14);
            // For a flat line, the fallback is one pixel along x.
            if(count[0] >> 14 <= 0) {
               count[0] = 16384;
               count[1] = 0;
            }

            int cur = startY;

            for(; x1 <= end; ++x1) {
               if(withRemainder) {
                  if(accumulator >= count[0] >> 14) {
                     accumulator = 0;
                     patternIndex += 2;
                     count[0] = originalVector[0];
                     count[1] = originalVector[1];
                     SpriteSheet.drawLine(g, startX, startY >> 8, x1, cur >> 8);
                     startX = x1;
                     startY = cur;
                     if(patternIndex + 2 > pattern.length) {
                        return;
                     }

                     if(pattern[patternIndex] == 0) {
                        dashLength = FixedMath.abs(end);
                     } else {
                        dashLength = pattern[patternIndex];
                     }

                     FixedMath.setLength(count, dashLength << 14);
                     if(count[0] >> 14 <= 0) {
                        count[0] = 16384;
                        count[1] = 0;
                     }

                     g.setColor(pattern[patternIndex + 1]);
                  }
               } else if(accumulator >= dashLength) {
                  accumulator = 0;
                  patternIndex += 2;
                  SpriteSheet.drawLine(g, startX, startY >> 8, x1, cur >> 8);
                  startX = x1;
                  startY = cur;
                  if(patternIndex + 2 > pattern.length) {
                     patternIndex = 0;
                  }

                  if(pattern[patternIndex] == 0) {
                     dashLength = FixedMath.abs(end);
                  } else {
                     dashLength = pattern[patternIndex];
                  }

                  g.setColor(pattern[patternIndex + 1]);
               }

               // Only the minor coordinate is fractional; x1 moves one whole pixel per step.
               cur += divRatio;
               accumulator += FixedMath.abs(divRatio >> 8) + remainder;
            }

            // For a 120-pixel line to the right with the initShape pattern, segments close about
            // 3, 4, 104 and 106 steps in. The remaining pixels are drawn here in the fifth colour.
            SpriteSheet.drawLine(g, startX, startY >> 8, x1 - 1, cur >> 8);
         } else {
            int end = dividend + x1;
            int dashLength;
            if(pattern[0] == 0) {
               dashLength = FixedMath.abs(end);
            } else {
               dashLength = pattern[0];
            }

            FixedMath.setLength(count, dashLength << 14);
            // Walking left, the fallback is one pixel toward negative x, and the threshold below
            // uses its absolute value.
            if(count[0] >> 14 >= 0) {
               count[0] = -16384;
               count[1] = 0;
            }

            int cur = startY;

            for(; x1 >= end; --x1) {
               if(withRemainder) {
                  if(accumulator >= FixedMath.abs(count[0] >> 14)) {
                     accumulator = 0;
                     patternIndex += 2;
                     count[0] = originalVector[0];
                     count[1] = originalVector[1];
                     SpriteSheet.drawLine(g, startX, startY >> 8, x1, cur >> 8);
                     startX = x1;
                     startY = cur;
                     if(patternIndex + 2 > pattern.length) {
                        return;
                     }

                     if(pattern[patternIndex] == 0) {
                        dashLength = FixedMath.abs(end);
                     } else {
                        dashLength = pattern[patternIndex];
                     }

                     FixedMath.setLength(count, dashLength << 14);
                     if(count[0] >> 14 >= 0) {
                        count[0] = -16384;
                        count[1] = 0;
                     }

                     g.setColor(pattern[patternIndex + 1]);
                  }
               } else if(accumulator >= dashLength) {
                  accumulator = 0;
                  patternIndex += 2;
                  SpriteSheet.drawLine(g, startX, startY >> 8, x1, cur >> 8);
                  startX = x1;
                  startY = cur;
                  if(patternIndex + 2 > pattern.length) {
                     patternIndex = 0;
                  }

                  if(pattern[patternIndex] == 0) {
                     dashLength = FixedMath.abs(end);
                  } else {
                     dashLength = pattern[patternIndex];
                  }

                  g.setColor(pattern[patternIndex + 1]);
               }

               // Same sign handling as the upward steep case: a negative major delta flips
               // divRatio, so subtracting it moves y the right way.
               cur -= divRatio;
               accumulator += FixedMath.abs(divRatio >> 8) + remainder;
            }

            // x1 + 1 undoes the loop's final decrement.
            SpriteSheet.drawLine(g, startX, startY >> 8, x1 + 1, cur >> 8);
         }
      }

   }
}
