import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen-level game loop and HUD painter on a fixed 240x320 display. The layout uses an 18 px top
 * bar, a playfield from y 18 to 287 (269 px high) and a 33 px bottom bar from y 287. All state is
 * static, so there is only ever one game view.
 */
public final class GameCanvas extends Canvas implements Runnable {
   static int モバイルフレーム_状態 = 100;
   private static byte[] byteTableF;
   static short[] shortBufferPrimary;
   static short[] shortBufferSecondary;
   static short[] shortBufferTertiary;
   private static int state;
   private static int nextState;
   private static int choiceIndex;
   private static boolean confirmPending = false;
   static boolean primaryToggle = true;
   static boolean secondaryToggle = true;
   static Graphics graphics = null;
   private static byte[] keyStates;
   private static long currentTime;
   static long frameCounter3 = 0L;
   static long elapsedTicks = 0L;
   private static long elapsedMillis = 0L;
   private static long playTimeMillis = 0L;
   static int[][] cellFlagsO;
   static short[][] shortGridA;
   static short[][] collisionData;
   static byte[][] byteLayers;
   static short[][] shortLayers;
   static byte[] byteValues;
   static boolean layerFlag;
   static SpriteSheet[] sprites;
   static int timer;
   static int scoreDelta;
   static int animPhase;
   private static int hudTimer;
   static boolean gameOver;
   static int viewOffsetX;
   static int viewOffsetY;
   private static int disableCollisionTimer;
   private static int clipTimer;
   private static int frameCounter2;
   private static long deathStartMillis;
   private static boolean pauseRequested;
   private static boolean traceEnabled;
   public static boolean paused;
   private static boolean copCensor;
   private static Graphics offscreenGraphics;
   private static boolean frameDrawn;
   private static int counterA;
   private static int counterB;
   private static int counterC;
   private static boolean[] disabledFlags;
   private static int[] buttonPressCounter;
   private static int[] combo_disable;
   static Unit player;
   static Unit auxUnit;
   static byte levelIndex;
   static byte modeByte;
   static byte stageByte;
   static byte sceneByte;
   static byte zoneByte;
   static short counterShort;
   static final int[] frameOffsets;
   static int statusValue;
   static Unit target;
   static Unit enemyEntity;
   static int menuIndex;
   static int difficulty2;
   private static int cooldown;
   private static int expTick;
   static int coins;
   static boolean active;
   static boolean gameOver2;
   static boolean rising;
   static boolean alive;
   static boolean cleared;
   private static boolean playerFrozen;
   static final int[] layerKinds;
   static final int[] levelScores;
   private static int textBoxOffset;
   static SpriteSheet bonusEntity;
   private static String[] hudStrings;
   private static int[] hintFlags;
   private static int hintCountdown;
   private static int messageTimer;
   /**
    * HUD redraw bits: 1 top-right, 16 top-left, 4 bottom-right, 2 and 256 the middle meter, 32 the
    * charge text, 512 the red border. 255 redraws the whole bottom bar.
    */
   public static int dirtyFlags;
   public static int blinkTimer;
   public static boolean fading;
   private static int fadeTimer;
   private static int fadePhase;
   private static int fadeHeight;
   static final short[] costTable;
   static int levelIndex2;
   private static int actionState;
   static boolean inMenu;
   static boolean canSave;
   static boolean aiming;
   private static byte playerSlot;
   private static int timer2;
   private static int chargeTimer;
   private static String message2;
   private static int chargeMax;
   private static boolean actionReady;
   private static Unit focus;
   static String pendingText;
   private static int markerX;
   private static int markerY;
   private static String markerText;
   private static int bonus;
   /**
    * Mission progress, 2 bits per mission and 4 missions per byte. Mission m uses byte m / 4, bits
    * 2 * (m % 4).
    */
   private static final byte[] achievements;
   static int offsetX;
   static int offsetY;
   private static int zoomWidth;
   private static int zoomHeight;
   private static int disableTimer;
   private static int ammo;
   private static int camOriginX;
   private static int camOriginY;
   private static int camWidth;
   private static int camHeight;
   private static int velX;
   private static int velY;
   private static byte fadeStart;
   private static byte fadeEnd;
   private static byte fadeStep;
   private static short fadeMin;
   private static short fadeMax;
   private static Image markerImage;
   private static Unit hoverActor;
   static final Unit[] entityLists;
   private static short[] frameIndices;
   static int auxCounter;
   private static int mapPixelW;
   private static int mapHeight;
   private static Image offscreenImage;
   static Graphics backBufferGraphics;
   private static int aimX;
   private static int aimY;
   static int cameraX;
   static int cameraY;
   /**
    * Camera in 1/256 px. cameraX and cameraY hold the same position in whole pixels.
    */
   static int cameraLeft;
   static int cameraTop;
   private static int anchorX2;
   private static int anchorY2;
   private static int dragVelX;
   private static int dragVelY;
   private static byte dragState;
   public static byte dragFrames;
   private static int sfxTimer;
   private static long frameStartMillis;
   private static boolean flagA;
   private static boolean flagB;

   private static void drawProgressBar(int width) {
      graphics.setClip(0, 0, 240, 320);
      graphics.drawImage(offscreenImage, 0, 0, 20);
      graphics.setColor(0);
      graphics.fillRect(0, 280, 240, 10);
      graphics.setColor(16711680);
      // The bar is 240 px wide at y 280. width is drawn as given, so the caller keeps it within
      // 0..240.
      graphics.fillRect(0, 280, width, 10);
      if (state == 6) {
         width = choiceIndex;
      }

      graphics.setColor(0);
      graphics.fillRect(0, 290, 240, 30);
   }

   private static short findNearestNode(int cellIndex, int slotOffset, int direction) {
      // Each cell is a flat run of 7-int records: x at +0, y at +1, exit flags at +2. Direction d
      // (0..3) is allowed only if bit 2*d of the slot's flags is set. For example, direction 2
      // tests bit 4. If that bit is clear, the search returns -1.
      if ((cellFlagsO[cellIndex][slotOffset + 2] & 1 << (direction << 1)) == 0) {
         return -1;
      } else {
         int baseX = cellFlagsO[cellIndex][slotOffset];
         int baseY = cellFlagsO[cellIndex][slotOffset + 1];
         // Sentinel larger than any squared distance accepted. If no record passes the filter,
         // bestIndex stays -1 and the method returns -1.
         int bestDist = 268435455;
         byte bestIndex = -1;
         int dx2;
         byte cellByte = (byte)cellIndex;

         for(int k = 0; k < cellFlagsO[cellIndex].length; k += 7) {
            if (k != slotOffset) {
               // Only nodes on the same row or column and on the requested side count: 0 is x >=
               // base, 1 is y <= base, 2 is x <= base, 3 is y >= base. Ties on the base coordinate
               // are kept. Any other direction value applies no filter.
               switch(direction) {
               default:
                  break;
               case 0:
                  if (cellFlagsO[cellIndex][k + 1] != baseY || cellFlagsO[cellIndex][k] < baseX) {
                     continue;
                  }
                  break;
               case 1:
                  if (cellFlagsO[cellIndex][k] != baseX || cellFlagsO[cellIndex][k + 1] > baseY) {
                     continue;
                  }
                  break;
               case 2:
                  if (cellFlagsO[cellIndex][k + 1] != baseY || cellFlagsO[cellIndex][k] > baseX) {
                     continue;
                  }
                  break;
               case 3:
                  if (cellFlagsO[cellIndex][k] != baseX || cellFlagsO[cellIndex][k + 1] < baseY) {
                     continue;
                  }
               }

               int dx = cellFlagsO[cellIndex][k] - baseX;
               dx2 = dx * dx;
               int dy = cellFlagsO[cellIndex][k + 1] - baseY;
               int distSq = dx2 + dy * dy;
               if (distSq < bestDist) {
                  bestDist = distSq;
                  bestIndex = (byte)(k / 7);
               }
            }
         }

         if (bestIndex == -1) {
            return -1;
         } else {
            // Packs the result as (cellIndex << 8) | record index. For example, record 5 in cell 3
            // gives 0x0305 = 773. Callers split it with >> 8 and & 255, so both parts must fit in
            // a byte.
            return (short)(bestIndex & 255 | (cellByte & 255) << 8);
         }
      }
   }

   /**
    * Runs one frame. Every countdown here subtracts 70 per call, so each call is treated as 70 ms
    * of game time. Early returns skip the rest of the frame, including the HUD.
    */
   private static void updateScreen() {
      frameDrawn = true;
      if (pauseRequested) {
         // This code acts on a key when its state is negative. In the aiming input, a positive
         // state is read as a held pressure.
         if (keyStates[6] < 0) {
            pauseRequested = false;
            deathStartMillis = 0L;
         } else {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            boolean isFirstLevel = false;
            bonusEntity.setMode(3);
            bonusEntity.setStyle(1);
            bonusEntity.drawStringId(graphics, 235, 120, 160, 3);
            // Bit 3 of the frame counter blinks the prompt: 8 frames on, 8 off.
            if ((frameCounter3 & 8L) == 0L) {
               bonusEntity.setStyle(0);
               bonusEntity.drawStringId(graphics, 63, 120, 280, 17);
            }

            return;
         }
      }

      if (confirmPending && bonus == 0) {
         // clipTimer 0 starts a 10 s result screen and moves to -1 so the timestamp is taken once.
         // A clock that moves backwards is clamped so the wait cannot grow.
         if (clipTimer == 0) {
            --clipTimer;
            deathStartMillis = System.currentTimeMillis();
         } else if (clipTimer == -1) {
            if (currentTime < deathStartMillis) {
               deathStartMillis = currentTime;
            }

            if (currentTime - deathStartMillis < 10000L) {
               graphics.setClip(0, 0, 240, 320);
               graphics.setColor(0);
               graphics.fillRect(0, 0, 240, 320);
               sprites[17].drawFrame(graphics, 5, 90, 20, 0, 0, 0);
               sprites[17].drawFrame(graphics, 5, 120, 20, 0, 0, 0);
               sprites[17].drawFrame(graphics, 5, 150, 20, 0, 0, 0);
               bonusEntity.drawStringId(graphics, 241, 120, 160, 3);
               graphics.drawImage(Unit.iconImage, 72, 310, 20);
               sprites[2].drawAnimFrame(graphics, 0, 0, 80, 310, 0, 0, 0);
               // Index of the last 3-entry record. For example, length 12 gives 9.
               int lastEntry = (frameIndices.length / 3 - 1) * 3;
               short sheetIndex = frameIndices[lastEntry];
               short frameIndex = frameIndices[lastEntry + 1];
               sprites[sheetIndex].drawAnimFrame(graphics, frameIndex << 4, 0, 150, 300, 0, 0, 0);
               return;
            }

            // Zeroing deathStartMillis makes the switch to state 6 happen only once.
            if (deathStartMillis > 0L) {
               confirmPending = true;
               setState(6);
               nextState = 2;
               deathStartMillis = 0L;
            }

            return;
         }
      }

      if (!paused) {
         ++timer;
         ++animPhase;
         ++scoreDelta;
         if (disabledFlags[0]) {
            // mission unlock selector
            graphics.setColor(0);
            graphics.fillRect(0, 80, 240, 160);
            graphics.setColor(16777215);
            graphics.drawString("Mission unlocking", 120, 80, 17);
            graphics.drawString(new StringBuffer().append("Unlock #").append(counterC + levelIndex * 30).toString(), 120, 150, 17);
            graphics.drawString(getString(263 + counterC), 120, 170, 17);
            if (keyStates[5] < 0) {
               if (--counterC < 0) {
                  counterC = 29;
               }
            } else if (keyStates[7] < 0) {
               counterC = ++counterC % 30;
            } else if (keyStates[6] < 0) {
               for(int mission = 0; mission < 60; ++mission) {
                  int v = mission < counterC + levelIndex * 30 ? 2 : (mission == counterC + levelIndex * 30 ? 1 : 0);
                  // Mission progress uses 2 bits per mission, 4 missions per byte. For example,
                  // mission 13 is byte 3, bits 2..3. Missions before the chosen one get 2, the
                  // chosen one gets 1, and later ones get 0.
                  achievements[mission / 4] &= (byte)~(3 << (mission % 4 << 1));
                  achievements[mission / 4] |= (byte)(v << (mission % 4 << 1));
               }

               disabledFlags[0] = false;
               counterC = 0;
               persistState(true);
            } else if (keyStates[1] < 0) {
               disabledFlags[0] = false;
               counterC = 0;
            }
         } else {
            // cheat key sequence: once the sequence is entered, the next key picks a cheat
            keyLoop:
            for(int key = 0; key < 15; ++key) {
               if (keyStates[key] < 0) {
                  // counterC counts how many keys of buttonPressCounter have matched in order, and
                  // a wrong key restarts it at 0. Once the whole sequence is in, each further key
                  // is looked up in combo_disable and counterC stays at the sequence length.
                  if (counterC >= buttonPressCounter.length) {
                     for(int cheat = 0; cheat < 11; ++cheat) {
                        if (key == combo_disable[cheat]) {
                           switch(cheat) {
                           case 0:
                              disabledFlags[cheat] = true;
                              counterC = 0;

                              // Preselects the first mission, counting from this level's block of
                              // 30, whose 2-bit value has bit 0 set. If none is found, the
                              // selection stays at 0.
                              for(int mission = levelIndex * 30; mission < 60; ++mission) {
                                 int sv = (achievements[mission / 4] & 255) >> (mission % 4 << 1) & 3;
                                 if ((sv & 1) == 1) {
                                    counterC = mission - levelIndex * 30;
                                    break;
                                 }
                              }
                              break keyLoop;
                           case 1:
                           case 2:
                           case 3:
                           case 9:
                              disabledFlags[cheat] = !disabledFlags[cheat];
                              if (cheat == 3) {
                                 cooldown = 0;
                                 difficulty2 = 0;
                              }
                              break;
                           case 4:
                              // Each entry keeps a count in its high 16 bits and a value in its
                              // low 16. This step adds 4 to the count and replaces the low half
                              // with byteTableF[idx]. For example, 0x00020007 becomes 0x00060000
                              // plus the table byte. Entry 1 then keeps only its low half.
                              for(int idx = 1; idx < 6; ++idx) {
                                 frameOffsets[idx] += 262144;
                                 frameOffsets[idx] &= -65536;
                                 frameOffsets[idx] += byteTableF[idx];
                              }

                              frameOffsets[1] &= 65535;
                              if (sfxTimer == 1) {
                                 frameStartMillis = System.currentTimeMillis();
                                 sfxTimer = 0;
                              } else {
                                 frameStartMillis = System.currentTimeMillis();
                                 sfxTimer = 1;
                                 initStars();
                              }
                              break;
                           case 5:
                              addScore(10000);
                              break;
                           case 6: {
                              Unit entityRef = obtainUnit(3);
                              // Positions are 8.8 fixed point, so >> 8 gives pixels. The new unit
                              // takes its sheet and frame from the last triple of frameIndices.
                              int ex = (player.x >> 8) + randomRange(-10, 11);
                              int ey = (player.y >> 8) + randomRange(10, 20);
                              int idx = frameIndices.length - 3;
                              entityRef.init((byte)6, ex, ey, sprites[frameIndices[idx]], frameIndices[frameIndices.length - 2], (byte)1, 3, 3300, 500, 40, -1);
                              entityRef.attributes[1] = (byte)(randomRange(0, 4) << 2);
                              entityRef.flags |= 1048576;
                              entityRef.attributes[14] = (byte)((frameIndices.length - 3) / 3);
                              entityRef.spawn();
                              break;
                           }
                           case 7:
                              if (levelIndex2 >= 0) {
                                 runSceneCommands();
                              }
                              break;
                           case 8:
                              if (levelIndex2 >= 0) {
                                 resetScene();
                              }
                              break;
                           default:
                              break;
                           }

                           // Any recognised code resets the sequence, so the next code needs the
                           // full key sequence again.
                           counterC = 0;
                           continue keyLoop;
                        }

                        // Runs once for every table entry the key does not match, forcing a full
                        // bottom-bar redraw.
                        dirtyFlags = 255;
                     }
                  } else if (key == buttonPressCounter[counterC]) {
                     ++counterC;
                  } else {
                     counterC = 0;
                  }
               }
            }
         }
      }

      // While paused, the frame is always drawn. Otherwise it is skipped while the unlock selector
      // is open or while updateOverlay2 returns true.
      if (!disabledFlags[0] && !updateOverlay2() || paused) {
         if (traceEnabled) {
            beginFrameTrace();
         }

         updateHud();
         if (!paused && disableCollisionTimer >= 0) {
            --disableCollisionTimer;
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            if (disableCollisionTimer > 0 && !gameOver2 && !cleared) {
               // screen shake
               int tx = disableCollisionTimer / 2 % 7;
               int ty = disableCollisionTimer / 2 % 7;
               // Shake magnitude is (t / 2) % 7, with signs taken from bits 0 and 1 of the timer.
               // For example, t = 9 gives tx = -4, ty = 4. When the timer reaches 0 or a game-over
               // or cleared state is active, the offsets are zeroed.
               if ((disableCollisionTimer & 1) == 1) {
                  tx = -tx;
               }

               if ((disableCollisionTimer & 2) == 2) {
                  ty = -ty;
               }

               counterA = tx;
               counterB = ty;
            } else {
               clearCounters();
            }

            dirtyFlags = 255;
         }

         if (!inMenu && levelIndex2 >= 0 && !canSave && (chargeTimer >= 0 || bonus == 0 && timer2 > 0)) {
            if (aiming) {
               graphics.setClip(0, 12, 240, 275);
            } else {
               graphics.setClip(0, 30, 240, 257);
            }
         }

         // pendingText, and markerText below, are tested by identity against the "" literal.
         // Assign that literal to mark them empty.
         if (aiming && pendingText != "" && bonus == 0) {
            graphics.setClip(0, 18, 240, 264 + textBoxOffset - SpriteSheet.lineHeight - 4);
         } else {
            graphics.setClip(0, 18, 240, 269);
         }

         offscreenGraphics = null;
         if (!alive) {
            Unit.cameraLocked = false;
         }

         if (!aiming) {
            if (!paused && !Unit.cameraLocked) {
               // Camera values are in 1/256 px. Within 768 (3 px) of the anchor on both axes, the
               // camera snaps and drag velocity is cleared.
               if (Math.abs(cameraLeft - anchorX2) < 768 && Math.abs(cameraTop - anchorY2) < 768) {
                  dragVelX = 0;
                  dragVelY = 0;
                  updateViewport2();
                  if (dragState == 2) {
                     dragState = 3;
                  }
               } else if (--dragFrames >= 0 || dragState != 0 || (player.flags & 8) != 0 || player.velX != 0 || player.velY != 0 || aimX == -1 || aimY == -1) {
                  int tmpCameraLeft = cameraLeft;
                  int tmpCameraTop = cameraTop;
                  cameraLeft += dragVelX * 70;
                  cameraTop += dragVelY * 70;
                  if (dragState == 2) {
                     // Near the anchor, the velocity is reset so the next 70-step covers half the
                     // remaining gap. For example, 1400 left gives velocity 10, which moves 700.
                     if (Math.abs(cameraLeft - anchorX2) <= Math.abs(dragVelX * 70)) {
                        dragVelX = (anchorX2 - cameraLeft) / 140;
                     }

                     if (Math.abs(cameraTop - anchorY2) <= Math.abs(dragVelY * 70)) {
                        dragVelY = (anchorY2 - cameraTop) / 140;
                     }
                  } else {
                     // Without a drag, the camera eases 70/900 (about 7.8%) of the remaining
                     // distance toward the anchor per frame.
                     cameraLeft += (anchorX2 - cameraLeft) * 70 / 900;
                     cameraTop += (anchorY2 - cameraTop) * 70 / 900;
                  }

                  cameraLeft = Math.max(0, cameraLeft);
                  cameraTop = Math.max(0, cameraTop);
                  // Shift binds looser than minus, so this is (mapPixelW - 241) << 8. For example,
                  // a 480 px map caps cameraLeft at 239 * 256 = 61184. The 269 on the next line is
                  // the playfield height.
                  cameraLeft = Math.min(cameraLeft, mapPixelW - 240 - 1 << 8);
                  cameraTop = Math.min(cameraTop, mapHeight - 269 - 1 << 8);
                  // Leash check in 1/256 px. 30720 is 120 px, half the view width, and 34432 is
                  // 134.5 px, half of 269. The test is true when the player's centre lies outside
                  // the view rectangle. In that case the camera move is undone, but only while the
                  // player is inside the map.
                  if (dragState == 0 && active && (Math.abs(cameraLeft - player.centerX() + 30720) > 30720 && player.centerX() > 0 && player.centerX() < mapPixelW << 8 || Math.abs(cameraTop - player.centerY() + 34432) > 34432 && player.centerY() > 0 && player.centerY() < mapHeight << 8)) {
                     dragVelX = 0;
                     dragVelY = 0;
                     cameraLeft = tmpCameraLeft;
                     cameraTop = tmpCameraTop;
                  }

                  cameraX = cameraLeft >> 8;
                  cameraY = cameraTop >> 8;
                  updateViewport2();
               }
            }

            viewOffsetX = -cameraX;
            viewOffsetY = -cameraY + 18;
         } else {
            dirtyFlags |= 255;
            drawEntityMarkers(true, 0);
            hoverActor = null;
            if (!paused) {
               camOriginX += velX * 70;
               camOriginY += velY * 70;
               if (camOriginX < 0) {
                  camOriginX = 0;
               } else if (camOriginX + (camWidth << 1) >= 122880) {
                  camOriginX = 122880 - (camWidth << 1) - 1;
               }

               if (camOriginY < 0) {
                  camOriginY = 0;
               } else if (camOriginY + (camHeight << 1) >= 137728) {
                  camOriginY = 137728 - (camHeight << 1) - 1;
               }

               // ammo is an offset driven by disableTimer. It moves by disableTimer * 70 and loses
               // 5 per frame. Below 6912 (27 px), disableTimer also loses 40%. A negative leftover
               // is zeroed once both run out.
               if (disableTimer > 0 || ammo > 0) {
                  ammo += disableTimer * 70;
                  disableTimer -= 5;
                  if (ammo < 6912) {
                     disableTimer -= disableTimer * 2 / 5;
                  }
               } else if (ammo < 0) {
                  ammo = 0;
                  disableTimer = 0;
               }

               // gentle sway of the aiming view
               int swayX = sin((int)(frameCounter3 & 65535L) * 10) / 2;
               int swayY = sin(64 - (int)(frameCounter3 & 65535L) * 15) / 2;
               // The sway is halved while the view is moving. Masking the counter to 16 bits keeps
               // the product passed to sin small.
               if (velX != 0 || velY != 0) {
                  swayX /= 2;
                  swayY /= 2;
               }

               camOriginX += swayX;
               camOriginY += swayY;
               offsetX = camOriginX >> 8;
               offsetY = camOriginY - ammo >> 8;
            }

            graphics.setColor(0);
            graphics.fillRect(0, 12, 240, 275);
            viewOffsetX = -(cameraX + offsetX);
            viewOffsetY = -(cameraY + offsetY);
            updateViewport2();
            // While aiming, the world is drawn into the back buffer. The screen Graphics is kept
            // in offscreenGraphics and swapped back in the branch that draws the zoomed view.
            // offscreenGraphics is cleared each frame above, so that branch only runs after this
            // swap.
            offscreenGraphics = graphics;
            graphics = backBufferGraphics;
         }

         if (!paused) {
            updateSpawns();
            Unit.updateAll();
            scriptUpdate: {
               if (levelIndex2 >= 0 && bonus == 0) {
                  // The script countdown stands still while the aim view shows text. In state 72
                  // running out advances the script, and in any other state it resets the scene.
                  if (timer2 > 0) {
                     if (!aiming || pendingText == "") {
                        timer2 -= 70;
                     }

                     if (actionState == 72) {
                        if (timer2 <= 0) {
                           advanceScript();
                           actionReady = true;
                        }
                        break scriptUpdate;
                     }

                     if (timer2 <= 0) {
                        resetScene();
                        break scriptUpdate;
                     }
                  }

                  switch(actionState) {
                  case 1:
                  case 16:
                  case 32:
                     syncTargetPos();
                     break;
                  case 3:
                     // With no focus unit, chargeTimer -1 hides the charge bar.
                     if (focus == null) {
                        chargeTimer = -1;
                        break;
                     }

                     syncTargetPos();
                     if (focus.stats[0] <= focus.stats[1]) {
                        chargeTimer = focus.stats[0];
                        chargeMax = focus.stats[1];
                        message2 = getString(78);
                        dirtyFlags |= 32;
                     }
                     break;
                  case 4:
                     if (!active) {
                        chargeTimer = focus.stats[0];
                        chargeMax = focus.stats[1];
                        message2 = getString(78);
                        dirtyFlags |= 32;
                        break;
                     }

                     // When the countdown crosses 0, nearby units are pushed and event 8 goes to
                     // the focus. A dead player resets the scene; otherwise the script advances.
                     if (chargeTimer > 0 && (chargeTimer -= 70) <= 0) {
                        pushEntities(focus.x, focus.y, 100, 60000, null);
                        if (focus != null) {
                           focus.sendEvent(8, null);
                        }

                        if (player.stats[0] <= 0) {
                           resetScene();
                           break;
                        }

                        chargeTimer = -1;
                        advanceScript();
                     }
                     break;
                  case 48: {
                     int distance = player.distanceTo(focus);
                     dirtyFlags |= 32;
                     // Close range drains 70 per frame. Mid range pulls the value 35 per frame
                     // toward half of chargeMax. Far away, it refills by 17 up to chargeMax,
                     // unless string 76 is showing.
                     if (distance < 5400) {
                        chargeTimer -= 70;
                        message2 = getString(74);
                     } else if (distance < 33750) {
                        if (chargeTimer - 35 > chargeMax / 2) {
                           chargeTimer -= 35;
                        } else if (chargeTimer + 35 < chargeMax / 2) {
                           chargeTimer += 35;
                        }

                        message2 = getString(73);
                     } else if (message2 != null && message2.compareTo(getString(76)) != 0) {
                        chargeTimer = Math.min(chargeTimer + 17, chargeMax);
                        message2 = getString(75);
                     }

                     // The scene resets when the value is empty or full, or when both player and
                     // focus have flag bit 21 (2097152) set.
                     if (chargeTimer > 0 && chargeTimer != chargeMax && ((player.flags & 2097152) == 0 || (focus.flags & 2097152) == 0)) {
                        break;
                     }

                     resetScene();
                     break;
                  }
                  default:
                     break;
                  }
               }
            }

            if (aiming) {
               if (rising || player.lifeTime < fadeMax) {
                  player.lifeTime += 70;
               }

               int direction = -1;
               byte pressure = 0;
               if (keyStates[7] > 0) {
                  direction = 0;
                  pressure = keyStates[7];
               } else if (keyStates[5] > 0) {
                  direction = 8;
                  pressure = keyStates[5];
               } else if (keyStates[3] > 0) {
                  direction = 4;
                  pressure = keyStates[3];
               } else if (keyStates[9] > 0) {
                  direction = 12;
                  pressure = keyStates[9];
               } else if (keyStates[4] > 0) {
                  direction = 2;
                  pressure = keyStates[4];
               } else if (keyStates[2] > 0) {
                  direction = 6;
                  pressure = keyStates[2];
               } else if (keyStates[8] > 0) {
                  direction = 10;
                  pressure = keyStates[8];
               } else if (keyStates[10] > 0) {
                  direction = 14;
                  pressure = keyStates[10];
               }

               // Held pressure scales speed, capped at stats[7]. For example, stats[7] = 100 and
               // pressure 5 give 2 * 100 * 5 * 70 / 1000 = 70.
               int speed = 2 * player.stats[7] * pressure * 70 / 1000;
               if (speed > player.stats[7]) {
                  speed = player.stats[7];
               }

               // The order of the key checks sets the priority when several are held. Direction
               // codes are even numbers from 0 to 14.
               if (direction >= 0) {
                  player.setDirection(direction);
                  player.speed = speed;
                  player.velX += Unit.directionTable[player.attributes[1] << 1] * (player.speed / モバイルフレーム_状態) / 3;
                  player.velY += Unit.directionTable[(player.attributes[1] << 1) + 1] * (player.speed / モバイルフレーム_状態) / 3;
               }

               // Velocity keeps 3/4 of itself per frame. The camera drift is 1.5 times the
               // whole-pixel velocity.
               player.velX *= 3;
               player.velY *= 3;
               player.velX /= 4;
               player.velY /= 4;
               velX = (player.velX >> 8) * 18 / 12;
               velY = (player.velY >> 8) * 18 / 12;
               // Once the rise passes fadeMin, either the scene resets (no steps left) or a step
               // is used up. Dirty bit 4 redraws the step counter in the bottom-right.
               if (rising && player.lifeTime > fadeMin) {
                  rising = false;
                  if (fadeStep == 0) {
                     resetScene();
                  } else if (fadeStep > 0) {
                     --fadeStep;
                     fadeStart = fadeEnd;
                  }

                  dirtyFlags |= 4;
               }

               updateFlight();
            } else if (!playerFrozen) {
               updateGame();
               player.update();
               player.collide(entityLists[0], true, false);
            }

            // Updates above may change state. Only state 7 goes on to draw.
            if (state != 7) {
               return;
            }

            updateUnits();
         }

         if (!aiming) {
            if (!paused) {
               // The shake offset is applied here and removed by translate(-counterA, -counterB)
               // further down. Both calls are guarded by !aiming && !paused, so they stay balanced
               // only while those guards match.
               graphics.translate(counterA, counterB);
            }

            graphics.setClip(0, 18, 240, 269);
            Graphics g = graphics;
            // The background is a 270x288 tile that wraps, drawn as four pieces. For example,
            // cameraX 300 gives modX 30, so the pieces are 240 and 30 px wide.
            int modX = cameraX % 270;
            int modY = cameraY % 288;
            int splitX = 270 - modX;
            int restX = 270 - splitX;
            int splitY = 288 - modY;
            int restY = 288 - splitY;
            drawImageClipped(0, 18, splitX, splitY, 0 - modX, 18 - modY);
            drawImageClipped(splitX + 0, 18, restX, splitY, splitX + 0, 18 - modY);
            drawImageClipped(0, splitY + 18, splitX, restY, 0 - modX, splitY + 18);
            drawImageClipped(splitX + 0, splitY + 18, restX, restY, splitX + 0, splitY + 18);
            g.setClip(0, 18, 240, 269);
            graphics.setClip(0, 18, 240, 269);
            drawTargets();
            drawSprites();
         }

         // Slots that share a levelScores value are drawn only once.
         for(int i = 0; i < 4; ++i) {
            int duplicate = 0;

            for(int prev = 0; prev < i; ++prev) {
               if (levelScores[prev] == levelScores[i]) {
                  duplicate = 1;
                  break;
               }
            }

            if (duplicate == 0) {
               int ptX = tileToX(levelScores[i]);
               int ptY = tileToY(levelScores[i]);
               drawVisibleSprites(layerKinds[i], levelScores[i], ptX, ptY);
            }
         }

         processQueue(0);
         processQueue(1);
         if ((player.flags & 256) != 0) {
            player.drawHighlight();
         }

         // Input arrows appear only for the first 20 frames of the first 10 s in action state 8,
         // while mission 0's value is not 2.
         if (alive && !inMenu && !copCensor && actionState == 8 && (achievements[0] & 3) != 2 && player.attributes[0] != 4 && elapsedMillis < 10000L && frameCounter2 < 20) {
            for(int arrow = 0; arrow < 9; ++arrow) {
               if (arrow != 4) {
                  // Arrows 0..8 form a 3x3 grid, skipping the centre, and map to keys 2..10. Each
                  // is 13 px apart, red while its key is held.
                  int arrowColor = keyStates[arrow + 2] > 0 ? 16711680 : 65280;
                  System.out.println("DRAW ARROWS ");
                  drawArrow((arrow % 3 - 1) * 13, (arrow / 3 - 1) * 13, (player.centerX() >> 8) + viewOffsetX, (player.centerY() >> 8) + viewOffsetY, arrowColor, 22, 22, 11, arrow + 1, false);
               }
            }

            ++frameCounter2;
         }

         if (!paused) {
            drawOverlays();
            drawDebugRects();
         }

         Unit.drawAll();
         processQueue(2);

         for(int i = 0; i < 4; ++i) {
            int duplicate = 0;

            for(int prev = 0; prev < i; ++prev) {
               if (levelScores[prev] == levelScores[i]) {
                  duplicate = 1;
                  break;
               }
            }

            if (duplicate == 0) {
               int ptX = tileToX(levelScores[i]);
               int ptY = tileToY(levelScores[i]);
               drawTileSprites(layerKinds[i], ptX, ptY);
            }
         }

         if (!aiming) {
            if (target != null && (player.flags & 8) != 0) {
               ++hudTimer;
               byte weapon = player.attributes[3];
               if (player.attributes[0] == 4) {
                  weapon = 3;
               }

               if (player.attributes[3] == 5) {
                  target.drawMarker(18, hudTimer);
               } else if (weapon == 0 || frameOffsets[weapon] > 0) {
                  if (gameOver) {
                     hudTimer = Math.min(8, hudTimer);
                     target.drawColoredMarker(16777215, 6, hudTimer);
                     gameOver = false;
                  } else {
                     target.drawColoredMarker(-1, 6, hudTimer);
                  }
               }
            } else {
               hudTimer = 0;
            }

            if (enemyEntity != null && (focus == null || enemyEntity != focus) && (focus != null || (enemyEntity.flags & 2048) == 0)) {
               enemyEntity.drawLabel();
            }
         } else if (offscreenGraphics != null) {
            drawEntityMarkers(false, 0);
            graphics = offscreenGraphics;
            graphics.drawRegion(offscreenImage, 0, 0, zoomWidth, zoomHeight, 0, offsetX / 2, offsetY / 2 + 12, 20);
            graphics.drawImage(markerImage, offsetX / 2, offsetY / 2 + 12, 20);
            drawEntityMarkers(true, 11189247);
            int left = offsetX / 2;
            int top = offsetY / 2 + 12;
            // crosshair
            graphics.setColor(0);
            graphics.drawLine(left + zoomWidth / 4, top + zoomHeight / 2, left + (zoomWidth - 18) / 2, top + zoomHeight / 2);
            graphics.drawLine(left + zoomWidth * 3 / 4, top + zoomHeight / 2, left + (zoomWidth + 18) / 2, top + zoomHeight / 2);
            graphics.drawLine(left + zoomWidth / 2, top + zoomHeight / 4, left + zoomWidth / 2, top + (zoomHeight - 18) / 2);
            graphics.drawLine(left + zoomWidth / 2, top + zoomHeight * 3 / 4, left + zoomWidth / 2, top + (zoomHeight + 18) / 2);
            graphics.setColor(4942708);
            graphics.drawRoundRect(205, 266, 59, 20, 10, 10);
            if (flagA && flagB) {
               graphics.setColor(16711680);
               flagB = false;
            } else {
               graphics.setColor(1792613);
            }

            graphics.fillRoundRect(205, 267, 58, 19, 10, 10);
            graphics.setColor(0);
            graphics.drawLine(222, 268, 222, 274);
            graphics.drawLine(222, 277, 222, 283);
            graphics.drawLine(210, 275, 221, 275);
            graphics.drawLine(223, 275, 234, 275);
         }

         if ((achievements[1] & 3) == 2 && !aiming) {
            long locCurrentTime;
            // Mission 4's value 2 enables stars. They show for the first minute after
            // frameStartMillis. Every 6 minutes they restart when randomRange(0, 5) returns 2. A
            // clock that moves backwards restarts the timing.
            if ((locCurrentTime = System.currentTimeMillis()) < frameStartMillis) {
               frameStartMillis = locCurrentTime;
               sfxTimer = 0;
            }

            if (locCurrentTime - frameStartMillis >= 60000L) {
               sfxTimer = 0;
               if (locCurrentTime - frameStartMillis >= 360000L) {
                  frameStartMillis = locCurrentTime;
                  if (randomRange(0, 5) == 2) {
                     sfxTimer = 1;
                     initStars();
                  }
               }
            }

            drawStars(graphics);
         } else {
            sfxTimer = 0;
         }

         if (inMenu) {
            drawHudFrame();
         } else if (gameOver2) {
            drawTransitionOut();
         } else if (cleared) {
            drawBackground();
         } else if (bonus != 0) {
            drawResultPanel();
            timer2 -= 70;
            // bonus was non-zero on entry, so this only triggers if drawResultPanel set it to 0.
            // It then starts the 10-frame scan-line transition.
            if (confirmPending && bonus == 0) {
               clipTimer = 10;
            }
         } else {
            graphics.setClip(0, 0, 240, 320);
            ++messageTimer;
            if (hintCountdown > 0) {
               // While hints are pending, the oldest is removed after 30 frames.
               if (messageTimer > 30) {
                  removeOldestMessage();
                  messageTimer = 0;
               } else if (hintFlags[0] == 1) {
                  dirtyFlags |= 1;
               }
            }

            if (!aiming) {
               // Flashes the top-left stripes on even frames while difficulty2 > 0 and expTick <
               // 0.
               boolean isHls = difficulty2 > 0 && expTick < 0 && frameCounter3 % 2L == 0L;
               if ((dirtyFlags & 16) == 16 || isHls) {
                  graphics.setClip(0, 0, 96, 18);
                  drawGradientBar(true);
                  drawStripes(12, 8, difficulty2, isHls);
               }

               if ((dirtyFlags & 1) == 1) {
                  if (bonus == 0) {
                     if (hintCountdown > 0) {
                        if (hintFlags[0] == 0) {
                           graphics.setClip(96, 0, 144, 18);
                           drawGradientBar(true);
                           if (menuIndex != -1) {
                              bonusEntity.setStyle((int)frameCounter3 % 2 + 1);
                           } else {
                              bonusEntity.setStyle(1);
                           }

                           bonusEntity.drawString(graphics, hudStrings[0], 168, 3, 17);
                        } else {
                           graphics.setClip(0, 0, 240, 320);
                           bonusEntity.setStyle(1);
                           bonusEntity.drawString(graphics, hudStrings[0], 120, 80, 17);
                        }
                     }

                     if (hintCountdown <= 0 || hintFlags[0] == 1) {
                        graphics.setClip(96, 0, 144, 18);
                        drawGradientBar(true);
                        bonusEntity.drawString(graphics, dollarLabel(coins), 238, 1, 24);
                     }
                  }

                  if (gameOver2 || cleared || canSave && bonus < 0) {
                     graphics.setClip(96, 0, 144, 18);
                     drawGradientBar(true);
                     bonusEntity.drawString(graphics, dollarLabel(coins), 238, 1, 24);
                  }
               }

               if (markerText != "") {
                  graphics.setClip(0, 18, 240, 269);
                  int posX = getPosX(markerX, markerY);
                  int posY = getPosY(markerX, markerY);
                  int frameW = getFrameA(markerX, markerY) << 8;
                  int frameH = getFrameB(markerX, markerY) << 8;
                  int textX = (posX + frameW / 2 >> 8) + viewOffsetX;
                  int textY = (posY + frameH / 2 >> 8) + viewOffsetY;
                  bonusEntity.drawWrappedString(graphics, markerText, textX, textY, 33, 240, 0, 50, false, true);
                  sprites[1].drawAnimFrame(graphics, 10, (int)(frameCounter3 >> 1 & 1L), textX, textY, 0, 0, 0);
               }
            }

            if (canSave) {
               if ((dirtyFlags & 255) == 255) {
                  graphics.setClip(0, 287, 240, 33);
                  drawGradientBar(false);
               } else if ((dirtyFlags & 4) == 4) {
                  graphics.setClip(128, 287, 112, 33);
                  drawGradientBar(false);
                  drawLabeledNumber(212, 311, playerSlot + 1, 11, 4);
               }
            } else {
               if ((dirtyFlags & 255) == 255) {
                  graphics.setClip(0, 287, 240, 33);
                  drawGradientBar(false);
               } else if ((dirtyFlags & 4) != 0) {
                  graphics.setClip(133, 287, 107, 33);
                  drawGradientBar(false);
               }

               if ((dirtyFlags & 4) != 0) {
                  if (aiming) {
                     graphics.setClip(0, 287, 240, 33);
                     sprites[1].drawAnimFrame(graphics, 3, 0, 143, 315, 0, 0, 0);
                     drawLabeledNumber(212, 311, fadeStart, 10, fadeStep);
                  } else {
                     graphics.setClip(133, 287, 107, 33);
                     if (player.attributes[0] != 4 || frameOffsets[3] != 0) {
                        byte weapon;
                        if (player.attributes[0] == 4) {
                           weapon = 3;
                        } else {
                           weapon = player.attributes[3];
                        }

                        if (weapon == 1) {
                           drawCell(180, 317, 212, 308, weapon);
                        } else {
                           drawCell(171, 317, 215, 308, weapon);
                        }
                     }
                  }
               }
            }

            if ((dirtyFlags & 258) != 0) {
               graphics.setClip(60, 287, 68, 33);
               drawGradientBar(false);
               if (active) {
                  drawCounter(86, 305, 115, 300);
               } else {
                  drawPowerMeter();
               }
            }

            if (!aiming && !paused) {
               drawStatusBar();
            }

            if (!canSave && levelIndex2 >= 0 && actionReady && (chargeTimer >= 0 || bonus == 0 && timer2 > 0) && (!aiming || pendingText == "")) {
               int eM = 0;
               if (aiming) {
                  eM = 18;
               }

               graphics.setClip(0, 18 - eM, 240, 12);
               graphics.setColor(0);
               graphics.fillRect(0, 18 - eM, 240, 12);
               if (message2 != null) {
                  bonusEntity.drawString(graphics, message2, 62, 24 - eM, 6);
               }

               graphics.setColor(16777215);
               graphics.fillRect(4, 20 - eM, 56, 8);
               graphics.setColor(16711680);
               // A negative chargeTimer shows the script countdown instead. Below 20% the bar
               // blanks every (30 * chargeTimer / chargeMax + 1)th frame, so it blinks faster as
               // it empties. For example, 10% blanks every 4th frame. chargeMax must not be 0.
               int barWidth;
               if (chargeTimer < 0) {
                  barWidth = 54 * timer2 / chargeMax;
               } else if (chargeTimer * 5 < chargeMax && frameCounter3 % (long)(30 * chargeTimer / chargeMax + 1) == 0L) {
                  barWidth = 0;
               } else {
                  barWidth = 54 * chargeTimer / chargeMax;
               }

               graphics.fillRect(5, 21 - eM, barWidth, 6);
               // A red screen border and dirty bit 512 mark a charge below 20%.
               if (chargeTimer >= 0 && chargeTimer * 5 < chargeMax || chargeTimer == 0) {
                  graphics.setClip(0, 0, 240, 320);
                  graphics.setColor(16711680);
                  graphics.drawRect(0, 0, 239, 319);
                  dirtyFlags |= 512;
               }
            }

            graphics.setClip(0, 0, 240, 320);
            if (!paused) {
               drawBackground2();
            }

            if (enemyEntity != null && (player.flags & 512) != 0 && !alive) {
               drawHealthBar(enemyEntity);
            }

            if (!active && (player.flags & 4) != 0) {
               drawHealthBar(player);
            }

            if (frameDrawn && !inMenu && bonus == 0 && pendingText == "" && !gameOver2 && !cleared && !paused) {
               graphics.setClip(0, 0, 240, 320);
               drawStripesWithHighlight(10, 316, false, 13, 16777215, 16711935);
            }

            // Bit 256 lasts one frame and turns into bit 2, which redraws the meter. Otherwise,
            // all redraw bits from 0 to 9 are used up this frame.
            if ((dirtyFlags & 256) != 0) {
               dirtyFlags &= -257;
               dirtyFlags |= 2;
            } else {
               dirtyFlags &= -1024;
            }

            // With health under 20, bit 256 is set every other frame, so the meter flashes.
            if (active && player.stats[0] < 20 && (frameCounter3 & 1L) == 0L) {
               dirtyFlags |= 256;
            }

            // When blinkTimer falls below 18, it restarts at 320 and the top bar and charge text
            // (bits 1, 16, 32) are redrawn.
            if ((enemyEntity == null || (player.flags & 512) == 0 || alive) && (active || (player.flags & 4) == 0) && blinkTimer < 18) {
               blinkTimer = 320;
               dirtyFlags |= 49;
            }

            graphics.setClip(0, 18, 240, 269);
         }

         if (!aiming && !inMenu && state == 7) {
            updateTriggers();
            if (triggerPending()) {
               fireTrigger(true);
            }

            if (triggerPending()) {
               finishTrigger(true);
            }

            if (levelIndex2 < 0) {
               elapsedMillis += 70L;
            }

            playTimeMillis += 70L;
            if (clipTimer > 0) {
               // scan-line transition
               --clipTimer;
               graphics.setClip(0, 0, 240, 320);
               graphics.setColor(0);
               // The line step is 1..10 and never 0, so the loop always ends. Normally the lines
               // thin out. In the result path, they get denser, with black bars on top and bottom.
               // Reaching 0 there starts the 10 s screen on the next frame.
               int lineStep;
               if (confirmPending && bonus == 0) {
                  lineStep = clipTimer + 1;
                  graphics.fillRect(0, 0, 240, 36);
                  graphics.fillRect(0, 281, 240, 39);
               } else {
                  lineStep = 10 - clipTimer;
               }

               for(int lineY = 0; lineY < 320; lineY += lineStep) {
                  graphics.drawLine(0, lineY, 240, lineY);
               }

               dirtyFlags = 255;
            }
         }

         if (traceEnabled) {
            endFrameTrace();
         }

         if (!aiming && !paused) {
            graphics.translate(-counterA, -counterB);
         }

         // Key 14 pauses only during normal play with no text, result panel or end state showing.
         if (!paused && keyStates[14] < 0 && frameDrawn && !inMenu && bonus == 0 && pendingText == "" && !gameOver2 && !cleared) {
            setState(9);
            paused = true;
            return;
         }

         if (fading) {
            if (fadePhase == 3) {
               paused = false;
               fading = false;
            } else {
               // Each fade phase lasts 2000 ms (about 29 frames). Phase 1 covers from 160 px.
               // Phase 2 opens 8 px per frame from both edges. Phase 3 ends the fade.
               if ((fadeTimer -= 70) <= 0) {
                  ++fadePhase;
                  fadeTimer = 2000;
               }

               switch(fadePhase) {
               case 1:
                  fadeHeight = 160;
                  graphics.setClip(0, 0, 240, 320);
                  drawFadeLayer();
                  break;
               case 2:
                  // Once an edge reaches the HUD bands, the whole HUD is redrawn.
                  if (fadeHeight <= 18 || fadeHeight >= 287) {
                     dirtyFlags = 255;
                  }

                  if ((fadeHeight -= 8) <= 0) {
                     fadeHeight = 0;
                  }

                  graphics.setClip(0, 0, 240, fadeHeight);
                  drawFadeLayer();
                  graphics.setClip(0, 320 - fadeHeight, 240, fadeHeight);
                  drawFadeLayer();
                  break;
               default:
                  break;
               }
            }

            paused = true;
         }
      }
   }

}
