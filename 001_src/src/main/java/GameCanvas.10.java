import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
   static int baseLevel = 100;
   private static byte[] ammoBase;
   private static short[] incomeTable;
   private static short[] propertyData;
   private static int[] upgradeCosts;
   private static byte[] demandThresholds;
   private static short[] amountLimits;
   private static short[] unitPrices;
   private static byte[] gradeFactors;
   private static byte[] unitCosts;
   private static int gameState;
   static boolean running = true;
   static Graphics gfx = null;
   private static long currentTime;
   static long frameCounter = 0L;
   private static long gameClock = 0L;
   private static long clockBase = 0L;
   static int stageIndex;
   static boolean paused;
   static int cameraX;
   static int cameraY;
   public static boolean finished;
   static Entity player;
   static Entity opponent;
   static byte chapter;
   static final int[] weaponAmmo;
   static short meterLevel;
   static int stepCount;
   static Entity target;
   static Entity enemyEntity;
   static Entity bossSprite;
   static Entity effectEntity;
   static int char1;
   static int screenMode;
   static int gold;
   static int difficulty2;
   private static int cooldown;
   static int coins;
   private static byte cRadius;
   static boolean active;
   private static Sprite iconSprite;
   static TextRenderer bonusEntity;
   public static int dirtyFlags;
   public static boolean eventTriggered;
   private static int eventTimer;
   private static int eventType;
   private static int eventStep;
   private static int tradeMode;
   private static int cursorY;
   private static int tradeDirection;
   private static int cursorX;
   private static int menuState;
   private static int selectedSlot;
   private static String messageText;
   private static long messageTime;
   private static short[] stockPrices;
   private static short[] holdings;
   private static short[] slotParams;
   static final short[] slots;
   private static byte[] symbolRanges;
   private static short[][] symbolValues;
   private static int levelOffset;
   private static int demandOffset;
   private static int profitOffset;
   private static int lastProfitOffset;
   private static int totalProfitOffset;
   private static int propertyStride;
   private static short[] properties;
   private static int buttonSpacing;
   private static int buttonWidth;
   private static int buttonLeft;
   private static int buttonHeight;
   private static int buttonBottom;
   private static int buttonTextY;
   private static short[][] markers;
   static int targetIndex;
   private static int shotType;
   private static int shotX;
   private static int shotY;
   private static int shotWidth;
   private static int shotHeight;
   private static int shotDirection;
   private static short conditionMask;
   private static int flashX;
   private static int flashY;
   private static int flashWidth;
   private static int flashHeight;
   static boolean overlayHidden;
   private static int animTick;
   private static Entity highlighted;
   private static int markerLock;
   private static int markerPage;
   private static final byte[] markerBits;
   private static boolean markerHit;

   private static void settleBet() {
      int sign = 1;
      int row = cursorY << 1;
      if (tradeMode == 0 && tradeDirection == 1) {
         sign = -1;
      }

      menuState = 6;
      if (tradeMode == 0) {
         // average purchase price over the old and the newly bought amount
         if (sign > 0 && cursorX > 0) {
            // This must run before the amount on the next lines changes. Holding 10 at 50 and
            // buying 5 at 80 gives (5*80 + 10*50) / 15 = 60.
            holdings[row] = (short)((cursorX * stockPrices[row] + holdings[row + 1] * holdings[row]) / (cursorX + holdings[row + 1]));
         }

         holdings[row + 1] += sign * cursorX;
         stockPrices[row + 1] -= sign * cursorX;
         // Selling the whole amount clears the average so the next purchase starts fresh.
         if (holdings[row + 1] == 0) {
            holdings[row] = 0;
         }

         // Buying deducts price times amount; a sale adds it because sign is -1.
         addScore(-(sign * (stockPrices[row] * cursorX)));
      } else if (tradeMode == 1) {
         // The cost is charged in any screen mode, even when no item is granted.
         int cost = sign * (stockPrices[row] * cursorX) * 100;
         if (screenMode == 1) {
            int weapon = 0;
            switch(cursorY) {
               case 0:
                  meterLevel += 30;
                  if (meterLevel > 100) {
                     meterLevel = 100;
                  }
                  player.stats[0] = meterLevel;
                  break;
               case 1:
                  difficulty2 = 0;
                  cooldown = 0;
                  break;
               case 2:
                  weapon = 2;
                  break;
               case 3:
                  weapon = 3;
                  break;
               case 4:
                  weapon = 5;
                  break;
               case 5:
                  spawnItem(35);
                  break;
               default:
                  break;
            }

            // Only rows 2 to 4 pick a weapon. Rows 0, 1 and 5 leave it at 0 and skip the ammo
            // refill.
            if (cursorY > 1 && cursorY < 5) {
               // raises the upper count by four and resets the lower bits to the base value
               int ammo = weaponAmmo[weapon] + 262144;
               // Worked number: an entry of 0x00020007 becomes 0x00060000 plus ammoBase[weapon],
               // so the upper half grows from 2 to 6 and the lower half is replaced, not added to.
               weaponAmmo[weapon] = (ammo & -65536) + ammoBase[weapon];
               // The attribute is only raised, never lowered.
               if (active && player.attributes[3] < weapon && weapon <= 5) {
                  player.attributes[3] = (byte)weapon;
               }
            }
         }

         addScore(-cost);
      } else if (cursorY == 1) {
         short amount = slots[selectedSlot * 10];
         slots[selectedSlot * 10 + 1] = (short)cursorX;
         // This reads the grade just written one line above. With amountLimits {1000, 100} and
         // gradeFactors 3 for the new grade and 2 for grade 1, the limit is 1000*3/2 = 1500,
         // rounded down to a multiple of 100.
         int limit = amountLimits[0] * gradeFactors[slots[selectedSlot * 10 + 1] - 1] / gradeFactors[0] / amountLimits[1] * amountLimits[1];
         if (amount > limit) {
            slots[selectedSlot * 10] = (short)limit;
         } else if (amount < amountLimits[1]) {
            slots[selectedSlot * 10] = amountLimits[1];
         } else {
            slots[selectedSlot * 10] = amount;
         }
      } else {
         slots[selectedSlot * 10 + cursorY] = (short)cursorX;
      }

   }

   /**
    * This is due only when the 70 ms step crosses a multiple of 256 seconds. At 255950 ms the
    * current second is 255 and the next is 256 & 255 = 0, so next < current.
    */
   private static boolean isTickDue() {
      int current = (int)(gameClock / 1000L & 255L);
      int next = (int)((gameClock + 70L) / 1000L & 255L);
      // due when the next step wraps the seconds counter or the clock was not started
      return next < current || clockBase == 0L;
   }

   private static void initSlot(int offset) {
      int slot = offset / 10;
      // Integer division shifts the preferred grade by at most one either way.
      int grade = slotParams[slot * 5 + 2] + randomRange(-3, 4) / 3;
      int clamped = Math.max(1, Math.min(grade, 5));
      slots[offset + 1] = (short)clamped;
      // The amount starts within about 5 percent of half of amountLimits[0]: 1000 gives 450 to
      // 549.
      slots[offset] = (short)(amountLimits[0] / 2 + randomRange(0, amountLimits[0] / 10) - amountLimits[0] / 20);
      slots[offset] = (short)(slots[offset] * gradeFactors[clamped - 1] / gradeFactors[0] / amountLimits[1] * amountLimits[1]);
      // At least one worker is always set.
      slots[offset + 2] = (short)Math.max(slots[offset] / slotParams[slot * 5 + 1] + randomRange(0, 9) - 4, 1);
      slots[offset + 3] = (short)1;
      slots[offset + 4] = (short)0;
      slots[offset + 5] = (short)-1;
      slots[offset + 6] = (short)0;
      slots[offset + 7] = (short)0;
      slots[offset + 9] = (short)0;
   }

   private static int slotProfit(int offset) {
      int grade = slots[offset + 1] - 1;
      short price = unitPrices[grade];
      int amount = slots[offset] * gradeFactors[grade] / gradeFactors[0];
      short workers = slots[offset + 2];
      int paramBase = offset / 10 * 5;
      int mismatch = Math.abs(grade - (slotParams[paramBase + 2] - 1)) * 15;
      // Each grade away from the slot's preferred grade costs 15 percent, divided by the extra
      // field, which initSlot sets to 1 and must stay nonzero. Grade 3 with preferred 1 gives 30,
      // so 70 percent of output.
      int output = Math.min(amount, workers * slotParams[paramBase + 1]) * (100 - mismatch / slots[offset + 3]);
      return output <= 0 ? 0 : output * price / 100;
   }

   private static int slotCost(int offset) {
      int grade = slots[offset + 1] - 1;
      int amount = slots[offset] * gradeFactors[grade] / gradeFactors[0];
      short workers = slots[offset + 2];
      int extra = slots[offset + 3] - 1;
      // The extra term grows with the square: extra 3 gives 2*2*200 = 800.
      return workers * unitCosts[grade] + amount * (grade + 1) * 3 + ((amountLimits[0] << 1) + extra * 200 * extra);
   }

   private static void settleAccounts(boolean closing) {
      int now = (int)(gameClock / 1000L & 255L);
      int total = 0;

      // Each slot is ten shorts: 0 amount, 1 grade (1-based), 2 workers, 3 extra, 5 last settled
      // second (negative means idle), 6 profit, 7 cost, 8 rating, 9 net.
      for(int index = 0; index < 7; ++index) {
         int offset = index * 10;
         if (slots[offset + 5] >= 0 && (now != slots[offset + 5] || closing)) {
            int elapsed;
            if (closing) {
               elapsed = 255 - slots[offset + 5];
               slots[offset + 5] = (short)0;
               int paramBase = offset / 10 * 5;
               int grade = slotParams[paramBase + 2] - 1;
               int margin = unitPrices[grade] - (grade + 1) * 3;
               int amount = slots[offset] * gradeFactors[grade] / gradeFactors[0];
               int revenue = amount * margin;
               int extra = slots[offset + 3] - 1;
               // reference result of the ideal setup, compared with the actual one
               int expected = revenue - amount / slotParams[paramBase + 1] * unitCosts[grade] - (amountLimits[0] << 1) - extra * 200 * extra;
               // A zero reference would divide by zero on the next lines.
               if (expected == 0) {
                  expected = 1;
               }

               int actual = slotProfit(offset) - slotCost(offset);
               if (actual > expected) {
                  // This uses the rates before the accrual below. The rating is the percentage gap
                  // to the reference, capped at +50 and -50.
                  slots[offset + 8] = (short)Math.min(100 * Math.abs(actual - expected) / Math.abs(expected), 50);
               } else {
                  slots[offset + 8] = (short)Math.max(-(100 * Math.abs(actual - expected) / Math.abs(expected)), -50);
               }
            } else {
               elapsed = now - slots[offset + 5];
               slots[offset + 5] = (short)now;
            }

            // A full cycle of 255 seconds adds exactly one rate; shorter gaps add a share of it.
            slots[offset + 6] += slotProfit(offset) * elapsed / 255;
            slots[offset + 7] += slotCost(offset) * elapsed / 255;
            slots[offset + 9] += (short)(slotProfit(offset) * elapsed / 255 - slotCost(offset) * elapsed / 255);
            if (closing) {
               // Closing moves the net into the score total and clears it, and marks bit 0 dirty.
               total += slots[offset + 9];
               slots[offset + 9] = (short)0;
               dirtyFlags |= 1;
            }
         }
      }

      addScore(total);
   }

   private static int slotValue(int offset) {
      short rating = slots[offset + 8];
      int base = slotParams[offset / 10 * 5] * 100;
      int value;
      if (rating > 0) {
         // base / 10000 is divided first, so a base under 10000 gets no bonus. A base of 20000
         // with rating 50 gives 20000 + 2*2500 = 25000.
         value = base + base / 10000 * rating * rating;
      } else {
         // A rating of -50 lowers the value by about 45 percent. The result never drops below
         // 1000.
         value = base + base * rating / 110;
      }

      if (value < 1000) {
         value = 1000;
      }

      return value;
   }

   private static void refillSymbols() {
      if (isTickDue()) {
         for(int column = 0; column < 8; ++column) {
            for(int row = 0; row < 7; ++row) {
               int roll = randomRange(0, 200) - 100;
               int cell = (row << 3) + column;
               int mirrored;
               if (roll < 0) {
                  // The roll is mirrored within its sign: 30 becomes 70 and -30 becomes -70, so a
                  // small first change pairs with a large second change.
                  mirrored = -100 - roll;
               } else {
                  mirrored = 100 - roll;
               }

               // Each cell has four bytes: a center and a spread for each of its two values. Cell
               // index is row*8 + column, and results are clamped at 0.
               symbolValues[column][(row << 1) + 1] = (byte)Math.max(symbolRanges[(cell << 2) + 2] + symbolRanges[(cell << 2) + 3] * mirrored / 100, 0);
               symbolValues[column][row << 1] = (byte)Math.max(0, symbolRanges[cell << 2] + symbolRanges[(cell << 2) + 1] * roll / 100);
            }
         }
      }

   }

   private static int rollWeight() {
      int roll = randomRange(0, 100);

      int index;
      for(index = 0; index < demandThresholds.length && roll >= demandThresholds[index]; ++index) {
      }

      // The result is always a multiple of 20. updateTimers counts demand up and rerolls at the
      // next multiple of 20, so incomeTable needs 20 entries past the last threshold.
      return index * 20;
   }

   private static int accruedInterest(int offset) {
      int total = 0;
      if (cursorX > properties[offset + levelOffset]) {
         // Level 2 with cursorX 4 sums upgradeCosts[3] + upgradeCosts[4]. The sum is 0 when
         // cursorX is not above the current level.
         for(int level = properties[offset + levelOffset] + 1; level <= cursorX; ++level) {
            total += upgradeCosts[level];
         }
      }

      return total;
   }

   private static void updateTimers(boolean closing) {
      int now = (int)(gameClock / 1000L & 255L);

      for(int index = 0; index < 7; ++index) {
         int offset = index * propertyStride;
         // A negative first field means idle; resetTimers sets it to -1. Closing sets it to 0,
         // which hasAvailable also counts as free.
         if (properties[offset] >= 0 && (now != properties[offset] || closing)) {
            int elapsed;
            if (closing) {
               elapsed = 255 - properties[offset];
               properties[offset] = 0;
            } else {
               elapsed = now - properties[offset];
               properties[offset] = (short)now;
            }

            int income = incomeTable[properties[offset + demandOffset]] * properties[offset + levelOffset];
            // Upkeep uses level + 1, so a level 0 property still costs money.
            int upkeep = propertyData[offset / propertyStride * 3 + 1] * (properties[offset + levelOffset] + 1);
            properties[offset + profitOffset] = (short)(properties[offset + profitOffset] + (income - upkeep) * elapsed / 255);
            if (closing) {
               // Closing banks the profit into the score, last and total fields, then zeroes it.
               addScore(properties[offset + profitOffset]);
               properties[offset + lastProfitOffset] = properties[offset + profitOffset];
               properties[offset + totalProfitOffset] += properties[offset + profitOffset];
               properties[offset + profitOffset] = 0;
               ++properties[offset + demandOffset];
               // Demand moves through a block of 20 entries and then jumps to a newly rolled
               // block.
               if (properties[offset + demandOffset] % 20 == 0) {
                  properties[offset + demandOffset] = (short)rollWeight();
               }
            }
         }
      }

   }

   private static void resetTimers() {
      for(int index = 0; index < 7; ++index) {
         int offset = index * propertyStride;
         properties[offset] = -1;
         properties[offset + levelOffset] = propertyData[index * 3];
         properties[offset + demandOffset] = (short)rollWeight();
         properties[offset + profitOffset] = 0;
         properties[offset + lastProfitOffset] = 0;
         properties[offset + totalProfitOffset] = 0;
      }

   }

   private static void drawButtons() {
      if (tradeDirection == 0) {
         bonusEntity.setStyle(2);
      } else {
         bonusEntity.setStyle(1);
      }

      // Direction 0 draws 100 and 99, direction 1 draws 98 and 101. The chosen side gets style 2.
      bonusEntity.drawNumber(gfx, 100 - (tradeDirection << 1), 52, 59, 3);
      if (tradeDirection == 0) {
         bonusEntity.setStyle(1);
      } else {
         bonusEntity.setStyle(2);
      }

      bonusEntity.drawNumber(gfx, 99 + (tradeDirection << 1), 148, 59, 3);
      bonusEntity.setStyle(1);
   }

   private static int highlightColor() {
      // pulses the red and green parts up and down over 16 frames
      if ((frameCounter & 15L) > 7L) {
         return 4286975 + ((128 - (int)(128L * (frameCounter & 7L)) / 7 << 16) + ((96 - (int)(96L * (frameCounter & 7L)) / 7 << 8)));
      } else {
         return 4286975 + (((int)(128L * (frameCounter & 7L)) / 7 << 16) + ((int)(96L * (frameCounter & 7L)) / 7 << 8));
      }
   }

   private static void drawMessage() {
      if (messageText != "") {
         gfx.setColor(16777215);
         gfx.fillRect(10, 144, 220, 32);
         gfx.setColor(0);
         gfx.drawRect(10, 144, 220, 32);
         bonusEntity.setStyle(0);
         bonusEntity.drawText(gfx, messageText, 120, 160, 3, 220, false);
      }

   }

   private static void showMessage(int textId) {
      messageTime = currentTime;
      messageText = getString(textId);
   }

   private static void drawPriceBoxes(int leftValue, int rightValue, int selected, boolean highlight, boolean unused, boolean rightEnabled) {
      if (screenMode == 3) {
         buttonBottom = 56;
         buttonTextY = 272;
         buttonHeight = 14;
         buttonWidth = 70;
         buttonLeft = 38;
         buttonSpacing = 85;
      } else {
         buttonBottom = 18;
         // This reads buttonHeight before the assignment below sets it in this branch.
         buttonTextY = 320 - buttonHeight + 4;
         buttonWidth = 62;
         buttonHeight = 14;
         buttonSpacing = 63;
         buttonLeft = 120 - buttonSpacing - 1;
      }

      int left = buttonLeft;
      if (selected == 0) {
         if (highlight) {
            gfx.setColor(highlightColor());
         } else {
            gfx.setColor(5347813);
         }
      } else {
         gfx.setColor(3172795);
      }

      gfx.fillRect(left, 320 - buttonBottom, buttonWidth, buttonHeight);
      if (selected == 1) {
         if (highlight) {
            gfx.setColor(highlightColor());
         } else {
            gfx.setColor(5347813);
         }
      } else if (rightEnabled) {
         gfx.setColor(3172795);
      } else {
         gfx.setColor(4473924);
      }

      // The right box sits 6 pixels past the spacing from the left box.
      gfx.fillRect(left + buttonSpacing + 6, 320 - buttonBottom, buttonWidth, buttonHeight);
      gfx.setColor(0);
      gfx.drawRect(left, 320 - buttonBottom, buttonWidth, buttonHeight);
      gfx.drawRect(left + buttonSpacing + 6, 320 - buttonBottom, buttonWidth, buttonHeight);
      gfx.setColor(3242445);
      gfx.drawLine(left + 1, 320 - buttonBottom + buttonHeight + 1, left + buttonWidth + 1, 320 - buttonBottom + buttonHeight + 1);
      gfx.drawLine(left + buttonWidth + 1, 320 - buttonBottom + 1, left + buttonWidth + 1, 320 - buttonBottom + buttonHeight);
      gfx.drawLine(left + buttonSpacing + 1 + 6, 320 - buttonBottom + buttonHeight + 1, left + buttonSpacing + buttonWidth + 1 + 6, 320 - buttonBottom + buttonHeight + 1);
      gfx.drawLine(left + buttonSpacing + buttonWidth + 1 + 6, 320 - buttonBottom + 1, left + buttonSpacing + buttonWidth + 1 + 6, 320 - buttonBottom + buttonHeight);
      bonusEntity.setStyle(1);
      bonusEntity.drawNumber(gfx, leftValue, left + buttonWidth / 2, buttonTextY, 3);
      bonusEntity.drawNumber(gfx, rightValue, left + buttonSpacing + 6 + buttonWidth / 2, buttonTextY, 3);
   }

   private static boolean hasAvailable() {
      int count = 0;

      for(int index = 0; index < 7; ++index) {
         if (properties[index * propertyStride] <= 0 && propertyData[index * 3 + 2] <= cRadius) {
            ++count;
         }
      }

      if (count > 0) {
         return true;
      } else {
         return false;
      }
   }

   private static int findTarget() {
      // No marker can be picked while a target is set, markers are locked, or no page is loaded.
      if (targetIndex >= 0 || markerLock != 0) {
         return -1;
      } else if (markerPage < 0) {
         return -1;
      } else {
         int first = markerPage * 30;
         int end = first + 30;

         for(int marker = first; marker < end; ++marker) {
            // two bits per marker, the low one tells whether it is shown
            int bits = (markerBits[marker / 4] & 255) >> (marker % 4 << 1) & 3;
            if ((bits & 1) == 1) {
               int x = getPosX(markers[marker - first][3], markers[marker - first][2]);
               int y = getPosY(markers[marker - first][3], markers[marker - first][2]);
               // Positions carry 8 fraction bits, as the shifts by 8 when drawing show, so 6144 is
               // a 24-pixel square.
               if (player.overlaps(x, y, x + 6144, y + 6144)) {
                  // Marker 0 is returned but starts no event.
                  if (marker != 0) {
                     eventTriggered = true;
                     eventTimer = 2000;
                     eventType = 1;
                     eventStep = 0;
                  }

                  markerHit = true;
                  return marker - first;
               }
            }
         }

         return -1;
      }
   }

   private static boolean isUsable() {
      // Bit 1 blocks when not active, 2 when active, 4 while the player acts, 8 while difficulty2
      // is positive, and 16 unless attribute 0 is 4 with flag 2048 set.
      if ((conditionMask & 2) == 2 && active || (conditionMask & 1) == 1 && !active || (conditionMask & 4) == 4 && player.currentAction() != 0 || (conditionMask & 8) == 8 && difficulty2 > 0 || (conditionMask & 16) == 16 && (player.attributes[0] != 4 || (player.flags & 2048) == 0)) {
         return false;
      } else {
         return true;
      }
   }

   private static void drawSprites() {
      ++animTick;
      if (!overlayHidden && markerLock == 0 && markerPage >= 0) {
         if (targetIndex >= 0) {
            if (shotType == 40 || shotType == 4 || shotType == 8 || shotType == 88) {
               // These checks apply only when the mask has no bits above 16.
               boolean onlyKnownBits = (conditionMask | 31) == 31;
               boolean blockedByActive = (conditionMask & 2) == 2 && active;
               boolean blockedByState = (conditionMask & 16) == 16 && (player.attributes[0] != 4 || (player.flags & 2048) == 0);
               if (onlyKnownBits && (blockedByActive || blockedByState)) {
                  return;
               }

               int screenX = (shotX >> 8) + cameraX;
               int screenY = (shotY >> 8) + cameraY;
               // The box is drawn only if it overlaps x 0 to 240 and y 18 to 269.
               if (screenX < 240 && screenX + shotWidth >= 0 && screenY < 269 && screenY + shotHeight >= 18) {
                  if (shotDirection != 255 && shotDirection != -1) {
                     // Skipping every tenth tick makes the edge icons blink.
                     if (animTick % 10 != 0) {
                        iconSprite.setFrame(6 + (shotDirection >> 2));

                        for(int step = 0; step < 4; ++step) {
                           if (shotDirection == 0) {
                              iconSprite.x = screenX + shotWidth;
                              // The four icons sit at 1/8, 3/8, 5/8 and 7/8 along the edge.
                              iconSprite.y = screenY + (step * 2 + 1) * shotHeight / 8;
                           } else if (shotDirection == 8) {
                              iconSprite.x = screenX;
                              iconSprite.y = screenY + (step * 2 + 1) * shotHeight / 8;
                           } else if (shotDirection == 4) {
                              iconSprite.x = screenX + (step * 2 + 1) * shotWidth / 8;
                              iconSprite.y = screenY;
                           } else {
                              iconSprite.x = screenX + (step * 2 + 1) * shotWidth / 8;
                              iconSprite.y = screenY + shotHeight;
                           }

                           iconSprite.paint(gfx);
                        }
                     }
                  } else {
                     if (highlighted != null && (highlighted.flags & 2048) != 0 && highlighted != player) {
                        gfx.setColor(16776960);
                     } else {
                        int wave = sin(animTick * 6 & 255) * 255 / 256;
                        gfx.setColor(255, 127 + wave / 3, 255);
                     }

                     for(int ring = 0; ring < 3; ++ring) {
                        gfx.drawArc(screenX - 1 + ring, screenY - 1 + shotHeight / 4 + ring, shotWidth + 2 - (ring << 1), shotHeight / 2 + 2 - (ring << 1), 0, 360);
                     }
                  }
               }

               int flashScreenX = (flashX >> 8) + cameraX;
               int flashScreenY = (flashY >> 8) + cameraY;
               if (flashScreenX < 240 && flashScreenX + flashWidth >= 0 && flashScreenY < 269 && flashScreenY + flashHeight >= 18) {
                  // The flash is filled on ticks 1 and 3 only. From tick 3 on, other ticks clear
                  // it.
                  if (animTick != 1 && animTick != 3) {
                     if (animTick > 2) {
                        flashX = -1;
                        flashY = -1;
                        return;
                     }
                  } else {
                     gfx.setColor(16777215);
                     if ((shotType != 8 || (conditionMask & 2) == 0 || (conditionMask & 4) != 0) && shotType != 88) {
                        gfx.fillArc(flashScreenX - 1, flashScreenY - 1 + flashHeight / 4, flashWidth + 2, flashHeight / 2 + 2, 0, 360);
                        return;
                     }
                  }
               }
            }
         } else {
            int first = markerPage * 30;
            int end = first + 30;

            for(int marker = first; marker < end; ++marker) {
               if (((markerBits[marker / 4] & 255) >> (marker % 4 << 1) & 1) == 1) {
                  short column = markers[marker - first][3];
                  short row = markers[marker - first][2];
                  int worldX = getPosX(column, row) >> 8;
                  int worldY = getPosY(column, row) >> 8;
                  int screenX = worldX + cameraX;
                  int screenY = worldY + cameraY;
                  if (screenX <= 240 && screenX + 26 + 2 >= 0 && screenY <= 269 && screenY + 14 + 2 >= 18) {
                     int wave = sin(animTick * 6 & 255) * 255 / 256;
                     gfx.setColor(127 + wave / 2, 191 + wave / 4, 255);
                     if (gameState == 10) {
                        gfx.fillRect(screenX, screenY, 26, 14);
                     } else {
                        for(int ring = 0; ring < 3; ++ring) {
                           gfx.drawArc(screenX + ring, screenY + ring + 6, 26 - (ring << 1), 14 - (ring << 1), 0, 360);
                        }

                        int icon = markers[marker - first][4];
                        if (icon >= 0) {
                           // icon bobs above the marker
                           int iconY = screenY - ((12 * sin(animTick * 10 & 255) / 3 >> 8) + 24);
                           icon += 2;
                           iconSprite.setFrame(icon);
                           iconSprite.x = screenX + 13;
                           iconSprite.y = iconY + 14 + 9;
                           iconSprite.paint(gfx);
                        }
                     }
                  }
               }
            }
         }
      }
   }
}
