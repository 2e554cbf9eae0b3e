import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   static int volume = 100;
   private static byte[] byteTableC;
   static short[] accelTable;
   static short[] tileFlags;
   static short[] indexTable;
   private static int choiceIndex;
   private static boolean confirmPending = false;
   static boolean soundEnabled = true;
   static boolean vibrationEnabled = true;
   static Graphics graphics = null;
   static int[][] cellGrid;
   static short[][] collisionData;
   private static short[][] frameData;
   static byte[][] animFrames3;
   private static byte[] cursorTable;
   static SpriteSheet[] sprites;
   static int timer;
   static int tickCounter;
   private static int clipTimer;
   private static boolean disposed;
   private static Graphics backBuffer;
   static Actor player;
   static byte levelIndex;
   static byte lastSlot;
   static byte frameIndex;
   static byte ammoType;
   static Actor target2;
   static Actor enemyEntity;
   static int difficulty2;
   private static int cooldown;
   static int coins;
   static boolean allCollected;
   static boolean paused;
   static boolean repaintPending;
   private static boolean menuLocked;
   static int currentLevel;
   static final int[] levelScores;
   static final int[] scoreTableB;
   private static int delayCounter;
   static SpriteSheet bonusEntity;
   public static int dirtyFlags;
   private static boolean firstRun;
   private static short[][] scriptBanks;
   private static short[][] commandBanks;
   static int levelIndex2;
   private static int inputDelay;
   private static int actionState;
   private static int anchorX;
   private static int anchorY;
   private static int boxW;
   private static int boxH;
   private static int shotDir;
   private static short inputFlags;
   private static int prevTargetX;
   private static int prevTargetY;
   private static int prevFrameW;
   private static int prevFrameH;
   static boolean inMenu;
   static boolean canSave;
   static boolean aiming;
   private static int tableIndex;
   private static byte alertLevel;
   private static byte maxThreat;
   private static int timer2;
   private static int chargeTimer;
   private static String message2;
   private static int chargeMax;
   private static boolean actionReady;
   private static int angleIndex;
   private static Actor focus;
   static int activeCount;
   static final Actor[] activeSlots;
   private static byte[] flags;
   static String pendingText;
   private static String lastDialog;
   private static int textScroll;
   private static int markerY;
   private static int markerX;
   private static String hintText;
   private static String dialogLineA;
   private static String dialogLineB;
   private static String dialogLineC;
   private static int pendingLevel;
   private static int waitFrames;
   private static int bonus;
   private static int episode;
   private static final byte[] achievements;
   private static final byte[] packedLookup;
   static int aimX;
   static int aimY;
   private static int screenWidth;
   private static int screenHeight;
   private static int hitCooldown;
   private static int ammo;
   private static int camOriginX;
   private static int camOriginY;
   private static int camWidth;
   private static int camHeight;
   private static byte fadeStart;
   private static byte fadeEnd;
   private static byte fadeStep;
   private static short fadeMin;
   private static short fadeMax;
   private static boolean hasBoss;
   private static Image markerImage;
   static final Actor[] entityLists;
   private static int animSpeed;
   public static int animFrames;
   private static int minRatio;
   static byte[] activeIndices;
   private static Image offscreenImage;
   static Graphics offscreenGraphics;
   private static int cachedTileX;
   private static int cachedTileY;
   static int cameraX;
   static int cameraY;
   static int cameraLeft;
   static int cameraTop;
   private static int animIndex;
   private static int frameOffset;

   private static void advanceScript() {
      if (levelIndex2 >= 0) {
         // Each script record starts with a count of the words that follow it, so this skips the
         // whole current record. For example, with the cursor at 0 and code[0] = 3, the cursor
         // moves to 4, and the next action word is read from index 5.
         inputDelay += scriptBanks[levelIndex2][inputDelay] + 1;
         if (canSave && (maxThreat > alertLevel || maxThreat == 127)) {
            choiceIndex = 0;
            resetScene();
         } else if (inputDelay + 1 > scriptBanks[levelIndex2].length) {
            if (canSave) {
               player.setMode(0);
            }

            runSceneCommands();
         } else {
            short[] code = scriptBanks[levelIndex2];
            int tmpAction = actionState;
            actionState = code[inputDelay + 1];
            if (inputDelay + 2 < scriptBanks[levelIndex2].length) {
               inputFlags = code[inputDelay + 2];
            } else {
               inputFlags = 0;
            }

            // Cases that call advanceScript again run the next record in the same call without
            // waiting for input.
            switch (actionState) {
               case 1:
                  focus = findEntity(2, -1, code[inputDelay + 3]);
                  syncTargetPos();
                  break;
               case 2:
               case 24:
                  focus = null;
                  anchorX = -65535;
                  anchorY = -65535;
                  // Positions are fixed point with 8 fraction bits. 61440 is 240 px and 68864 is
                  // 269 px, the visible area. cameraX is first the pixel midpoint, cameraLeft /
                  // 256 + 120, for updateViewport, and then returns to the left edge.
                  break;
               case 3:
                  focus = findEntity(3, -1, code[inputDelay + 3]);
                  // With no matching actor, this record is skipped.
                  if (focus == null) {
                     advanceScript();
                     break;
                  }

                  focus.flags |= 4;
                  syncTargetPos();
                  break;
               case 4:
                  loadFrameSlot(code[inputDelay + 4], code[inputDelay + 3]);
                  if (focus != null && focus.attributes[0] == 4) {
                     chargeTimer = focus.values[0];
                     chargeMax = focus.values[1];
                  } else {
                     for(Actor actor = entityLists[3]; actor != null; actor = actor.next) {
                        if ((actor.flags & 2048) == 2048 && (actor.flags & 16384) != 0) {
                           focus = actor;
                           break;
                        }
                     }

                     chargeTimer = focus.values[0];
                     chargeMax = focus.values[1];
                  }

                  message2 = getString(78);
                  break;
               case 8:
                  loadFrameSlot(code[inputDelay + 4], code[inputDelay + 3]);
                  focus = null;
                  break;
               case 16:
                  focus = findEntity(0, 2, code[inputDelay + 3]);
                  syncTargetPos();
                  break;
               case 32:
                  focus = findEntity(3, -1, code[inputDelay + 2]);
                  // With no matching actor, the scene ends.
                  if (focus == null) {
                     resetScene();
                     return;
                  }

                  syncTargetPos();
                  break;
               case 40:
                  loadFrameSlot(code[inputDelay + 4], code[inputDelay + 3]);
                  focus = null;
                  break;
               case 48:
                  if (focus == null) {
                     focus = findEntity(3, -1, code[inputDelay + 3]);
                  }

                  chargeTimer = 1500;
                  chargeMax = 3000;
                  message2 = getString(76);
                  break;
               case 56:
                  if (timer2 <= 0) {
                     timer2 = 0;
                     chargeMax = 0;
                  }

                  // Arguments are in seconds. An argument of 3 adds 3000. An expired timer first
                  // restarts the total from zero.
                  timer2 += code[inputDelay + 2] * 1000;
                  if (chargeTimer < 0) {
                     chargeMax += code[inputDelay + 2] * 1000;
                     message2 = getString(code[inputDelay + 3]);
                  }

                  advanceScript();
                  break;
               case 64:
                  timer2 = 0;
                  chargeTimer = -1;
                  advanceScript();
                  break;
               case 72:
                  timer2 = code[inputDelay + 2] * 1000;
                  chargeTimer = -1;
                  message2 = "";
                  chargeMax = 0;
                  actionReady = false;
                  break;
               case 80:
                  tableIndex = code[inputDelay + 3];
                  alertLevel = 0;
                  maxThreat = -1;
                  setTrackStart();
                  // Scripts are numbered 30 per episode. Positions 20 to 29 in each block lock the
                  // menu instead of entering state 6.
                  if (levelIndex2 % 30 >= 20) {
                     menuLocked = true;
                     timer = 0;
                     return;
                  }

                  updateHud();
                  canSave = true;
                  lastSlot = levelIndex;
                  setState(6);
                  return;
               case 88:
                  timer2 = 4000;
                  maxThreat = -1;
                  break;
               case 96:
                  // The timer starts at 8 only when the previous action was also a dialog (96 or
                  // 144).
                  if (tmpAction != 96 && tmpAction != 144) {
                     timer = 0;
                  } else {
                     timer = 8;
                  }

                  pendingText = getString(code[inputDelay + 2]);
                  textScroll = 0;
                  if (aiming) {
                     delayCounter = 1;
                  } else {
                     delayCounter = code[inputDelay + 3];
                  }
                  break;
               case 112:
                  animIndex = code[inputDelay + 2];
                  frameOffset = -1;
                  runScript();
                  inMenu = true;
                  if ((player.flags & 256) == 0) {
                     player.setMode(0);
                  }

                  // -193 is ~192, which clears bits 64 and 128.
                  player.flags &= -193;
                  player.updateState();
                  break;
               case 128:
                  markerX = code[inputDelay + 2];
                  markerY = code[inputDelay + 3];
                  waitFrames = code[inputDelay + 5];
                  if (waitFrames < 10) {
                     hintText = getString(code[inputDelay + 4]) + "\n";
                  } else {
                     hintText = getString(code[inputDelay + 4]) + "\n";
                  }

                  advanceScript();
                  break;
               case 144:
                  if (tmpAction == 96 || tmpAction == 144) {
                     timer = 8;
                  } else {
                     timer = 0;
                  }

                  dialogLineA = getString(code[inputDelay + 2]);
                  dialogLineB = getString(code[inputDelay + 3]);
                  dialogLineC = getString(code[inputDelay + 4]);
                  pendingLevel = code[inputDelay + 5];
                  delayCounter = code[inputDelay + 6];
                  break;
               case 160:
                  player.flags = 2;
                  enemyEntity = null;
                  target2 = null;
                  dirtyFlags = 255;
                  cameraLeft = getPosX(code[inputDelay + 4], code[inputDelay + 3]);
                  cameraTop = getPosY(code[inputDelay + 4], code[inputDelay + 3]);
                  player.x = cameraLeft + 61440;
                  player.y = cameraTop + 68864;
                  cameraX = (cameraLeft + player.x >> 8) / 2;
                  cameraY = (cameraTop + player.y >> 8) / 2;
                  updateViewport();
                  cameraX = cameraLeft >> 8;
                  cameraY = cameraTop >> 8;
                  // The player is placed at the centre of the target slot's box.
                  player.x = getPosX(code[inputDelay + 6], code[inputDelay + 5]) + (getFrameA(code[inputDelay + 6], code[inputDelay + 5]) / 2 << 8);
                  player.y = getPosY(code[inputDelay + 6], code[inputDelay + 5]) + (getFrameB(code[inputDelay + 6], code[inputDelay + 5]) / 2 << 8);
                  aiming = true;
                  setViewport(93, 107, 54, 54, 5, 2, 3000, 500);
                  advanceScript();
                  break;
               case 168:
                  timer2 = code[inputDelay + 2] * 1000;
                  chargeTimer = -1;
                  chargeMax = timer2;
                  message2 = getString(80);
                  break;
               case 176:
                  spawnLevelEntities(code[inputDelay + 2]);
                  advanceScript();
                  break;
               case 184:
                  // The deduction is capped at the current coins.
                  addScore(-Math.min(code[inputDelay + 2] * 1000, coins));
                  persistState(true);
                  advanceScript();
                  break;
               case 192:
                  confirmPending = true;
                  advanceScript();
                  return;
               case 193:
                  disposed = true;
                  advanceScript();
                  return;
               case 194:
                  disposed = false;
                  advanceScript();
                  return;
            }

            dirtyFlags |= 32;
         }
      }
   }

   private static void runSceneCommands() {
      if (bonus == 0) {
         short[] code = commandBanks[levelIndex2];
         // progress is packed two bits per script, four scripts per byte
         if (levelIndex2 == pendingLevel && pendingLevel != 0) {
            int setIndex = 1 + episode * 30;
            achievements[setIndex / 4] &= ~(3 << setIndex % 4 * 2);
            achievements[setIndex / 4] |= 2 << setIndex % 4 * 2;
         }

         int setIndex = levelIndex2 + episode * 30;
         achievements[setIndex / 4] &= ~(3 << setIndex % 4 * 2);
         achievements[setIndex / 4] |= 2 << setIndex % 4 * 2;
         bonus = 1;
         // setIndex / 4 is 0 only for episode 0. The cursor table holds 11 bytes per level.
         if (levelIndex2 == 0 && setIndex / 4 == 0) {
            frameIndex = cursorTable[levelIndex * 11 + 6];
            ammoType = cursorTable[levelIndex * 11 + 5];
         }

         // This clears the script before the command loop runs, so advanceScript does nothing
         // until a new script is chosen. With bonus now nonzero, neither this method nor
         // resetScene can run again until bonus is cleared.
         levelIndex2 = -1;
         lastDialog = "";

         // Command records use the same layout: code[i] is the count, code[i + 1] the opcode, and
         // the arguments follow.
         for(int i = 0; i < code.length; i += 1 + code[i]) {
            switch (code[i + 1]) {
               case 0:
                  applyEffect(6, code[i + 2], false);
                  // A nonzero argument here keeps bonus set and blocks later scene closes.
                  bonus = code[i + 2];
               case 1:
               default:
                  break;
               case 2:
                  applyEffect(code[i + 2], 1, true);
                  break;
               case 3:
                  achievements[code[i + 2] / 4] &= ~(3 << code[i + 2] % 4 * 2);
                  achievements[code[i + 2] / 4] |= 1 << code[i + 2] % 4 * 2;
                  break;
               case 4:
                  achievements[code[i + 2] / 4] &= ~(3 << code[i + 2] % 4 * 2);
                  break;
               case 5:
                  packedLookup[code[i + 2]] = 1;
                  spawnTileEntities(currentLevel, tileIndex(player.x, player.y));
                  break;
               case 6:
                  cooldown = 0;
                  difficulty2 = 0;
                  dirtyFlags |= 16;
                  break;
               case 7:
                  firstRun = code[i + 2] > 0;
                  break;
            }
         }

         timer2 = 5000;
         resetEntities();
      }
   }

   static void resetScene() {
      if (bonus == 0) {
         // A bonus of -1 makes this a one-shot close, just as runSceneCommands is.
         bonus = -1;
         timer2 = 5000;
         pendingText = "";
         hintText = "";
         lastDialog = "";
         textScroll = 0;
         resetEntities();
      }
   }

   private static void resetEntities() {
      for(int i = 0; i < 4; ++i) {
         for(Actor actor = entityLists[i]; actor != null; actor = actor.next) {
            // -2049 clears only bit 2048, the marker that drawEntityMarkers looks for.
            if ((actor.flags & 2048) != 0) {
               actor.flags &= -2049;
               actor.scriptTarget = -1;
            }
         }
      }

      focus = null;
      chargeTimer = -1;
      inMenu = false;
      timer = 0;
      if (!canSave) {
         animSpeed = 6;
         animFrames = 4;
         minRatio = byteTableC[difficulty2];
      }

      if (aiming) {
         aiming = false;
         setViewport(0, 0, 0, 0, 0, 0, 0, 0);
         // 30720 and 34432 are half of 240 px and 269 px, which centres the camera on the player.
         setCamera(player.x - 30720, player.y - 34432);
         collideWith(player);
      }

      dirtyFlags = 255;
   }

   private static void loadFrameSlot(int cell, int slot) {
      // The previous target is kept before it is overwritten.
      prevTargetX = anchorX;
      prevTargetY = anchorY;
      prevFrameW = boxW;
      prevFrameH = boxH;
      angleIndex = 0;
      anchorX = getPosX(cell, slot);
      anchorY = getPosY(cell, slot);
      // Each slot uses four shorts in its frameData row: x, y, size (width in the low byte, height
      // in the high byte) and direction. & 31 limits the row to 0..31.
      boxW = frameData[activeIndices[cell] & 31][(slot << 2) + 2] & 255;
      boxH = frameData[activeIndices[cell] & 31][(slot << 2) + 2] >> 8 & 255;
      shotDir = frameData[activeIndices[cell] & 31][(slot << 2) + 3] & 255;
      // 255 means no direction. Other values are scaled by 4 to match setTrackStart's 0, 4, 8 and
      // 12.
      if (shotDir != 255 && shotDir != -1) {
         shotDir <<= 2;
      }

   }

   private static void setTrackStart() {
      prevTargetX = anchorX;
      prevTargetY = anchorY;
      prevFrameW = boxW;
      prevFrameH = boxH;
      angleIndex = 0;
      boxW = 96;
      boxH = 96;
      byte tmpX = animFrames3[tableIndex][alertLevel + 2];
      byte tmpY = animFrames3[tableIndex][alertLevel + 1];
      // 12288 is 48 px, half of the 96 px box, so the anchor is the box's top-left corner around
      // the track cell.
      anchorX = Actor.cellX(tmpX, tmpY) - 12288;
      anchorY = Actor.cellY(tmpX, tmpY) - 12288;
      shotDir = -1;
      if (alertLevel + 3 < animFrames3[tableIndex].length) {
         // face toward the next point of the track
         tmpX = animFrames3[tableIndex][alertLevel + 3 + 2];
         tmpY = animFrames3[tableIndex][alertLevel + 3 + 1];
         int dx = Actor.cellX(tmpX, tmpY) - 12288 - anchorX > 0
            ? 1
            : (Actor.cellX(tmpX, tmpY) - 12288 - anchorX == 0 ? 0 : -1);
         int dy = Actor.cellY(tmpX, tmpY) - 12288 - anchorY > 0
            ? 1
            : (Actor.cellY(tmpX, tmpY) - 12288 - anchorY == 0 ? 0 : -1);
         // Horizontal movement wins over vertical: 0 is right, 8 is left, 4 is up and 12 is down.
         if (dx == 1) {
            shotDir = 0;
            return;
         }

         if (dx == -1) {
            shotDir = 8;
            return;
         }

         if (dy == -1) {
            shotDir = 4;
            return;
         }

         if (dy == 1) {
            shotDir = 12;
         }
      }

   }

   static int getPosX(int cell, int slot) {
      // The slot offset and the cell origin are both shifted into 8-bit fixed point.
      return (frameData[activeIndices[cell] & 31][slot << 2] << 8) + (tileToX(cell) << 8);
   }

   static int getPosY(int cell, int slot) {
      return (frameData[activeIndices[cell] & 31][(slot << 2) + 1] << 8) + (tileToY(cell) << 8);
   }

   private static int getFrameA(int cell, int slot) {
      return frameData[activeIndices[cell] & 31][(slot << 2) + 2] & 255;
   }

   private static int getFrameB(int cell, int slot) {
      return frameData[activeIndices[cell] & 31][(slot << 2) + 2] >> 8 & 255;
   }

   private static void syncTargetPos() {
      if (focus != null) {
         anchorX = focus.centerX();
         anchorY = focus.centerY();
         boxW = focus.values[4] >> 8;
         boxH = focus.values[5] >> 8;
         // This moves the centre to the top-left corner of the actor's box.
         anchorX -= focus.values[4] / 2;
         anchorY -= focus.values[5] / 2;
      }
   }

   private static void collideWith(Actor actor) {
      Actor other = entityLists[3];

      while(other != null) {
         // The next link is read first because removeUnit may unlink the current actor.
         Actor nextActor = other.next;
         if (actor != other && actor.overlaps(other)) {
            if (other == player) {
               player.applyAction(2, null);
               drawDigits();
            }

            removeUnit(3, other);
         }

         other = nextActor;
      }

   }

   public static void removeEntity(Actor actor) {
      for(int index = 0; index < activeCount; ++index) {
         if (actor == activeSlots[index]) {
            // Later entries shift down so that slots 0..activeCount-1 stay packed and the freed
            // tail slot is null.
            for(int k = index + 1; k < activeCount; ++k) {
               activeSlots[k - 1] = activeSlots[k];
            }

            --activeCount;
            activeSlots[activeCount] = null;
         }
      }

   }

   private static void flushEntities() {
      for(int index = 0; index < activeCount; ++index) {
         if (activeSlots[index] != null) {
            removeUnit(2, activeSlots[index]);
            // This re-reads the same slot. The loop ends only if removeUnit takes the actor out of
            // activeSlots.
            --index;
         }
      }

   }

   private static void updateHud() {
      if (!canSave) {
         for(int index = 0; index < 1; ++index) {
            if (activeSlots[0] != null) {
               flags[0] = (byte)activeSlots[0].values[0];
            } else {
               flags[0] = 0;
            }
         }

      }
   }

   private static void spawnItem(int value) {
      Actor item = obtainUnit(2);
      // Items are laid out in two columns 4 px apart. For example, the fourth item (count 3) sits
      // at +4, +4. activeCount must be below the length of activeSlots.
      item.init((byte)9, (player.x >> 8) + (activeCount / 2 << 2), (player.y >> 8) + (activeCount % 2 << 2), sprites[2], 0, (byte)1, 1, 1536, 32767, 35, -1);
      item.setFrame(0);
      item.values[0] = (short)value;
      item.attributes[3] = 3;
      item.setLink((byte)2, player);
      item.flags |= 8388608;
      activeSlots[activeCount++] = item;
   }

   private static void setViewport(int x, int y, int width, int height, int fadeFrom, int fadeStepValue, int fadeLow, int fadeHigh) {
      aimX = x;
      aimY = y;
      screenWidth = width;
      screenHeight = height;
      camOriginX = x << 8;
      camOriginY = y << 8;
      camWidth = width << 8;
      camHeight = height << 8;
      fadeEnd = fadeStart = (byte)fadeFrom;
      fadeStep = (byte)fadeStepValue;
      fadeMin = (short)fadeLow;
      fadeMax = (short)fadeHigh;
      allCollected = false;
      ammo = 0;
      hitCooldown = 0;
      System.gc();
      if (aiming) {
         // build a circular mask image for the scope view
         int[] pixels = new int[width * height];
         offscreenGraphics.setColor(0);
         offscreenGraphics.fillRect(0, 0, width, height);
         offscreenGraphics.setColor(16776960);
         offscreenGraphics.fillArc(0, 0, width, height, 0, 360);
         // The device may round the fill colour, so pixels are matched against the colour it
         // actually shows.
         int displayColor = offscreenGraphics.getDisplayColor(16776960);
         offscreenImage.getRGB(pixels, 0, width, 0, 0, width, height);

         for(int i = 0; i < width * height; ++i) {
            if ((pixels[i] & 16777215) == displayColor) {
               // 0x00FFFFFF has alpha 0, so the circle turns transparent while the corners stay
               // opaque black. offscreenImage must be at least width by height.
               pixels[i] = 16777215;
            }
         }

         markerImage = Image.createRGBImage(pixels, width, height, true);
         graphics.setClip(0, 0, 240, 287);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
      } else {
         markerImage = null;
         System.gc();
         if (backBuffer != null) {
            graphics = backBuffer;
            backBuffer = null;
         }

         // This leaves the top 18 rows alone, and 18 + 269 = 287 matches the scope clip height.
         graphics.setClip(0, 18, 240, 269);
         clipTimer = 10;
      }

      // -1 matches no tile, so the next draw rebuilds the tile cache.
      cachedTileX = -1;
      cachedTileY = -1;
   }

   private static void drawEntityMarkers(boolean offscreen, int markerColor) {
      int drawn = 0;

      for(int list = 2; list <= 3; ++list) {
         for(Actor actor = entityLists[list]; actor != null; actor = actor.next) {
            if ((actor.flags & 2048) == 2048 && actor != player) {
               int actorX = actor.centerX();
               int actorY = actor.centerY();
               int centerX = cameraLeft + camOriginX + camWidth / 2;
               int centerY = cameraTop + camOriginY + camHeight / 2;
               int offsetX = actorX - centerX >> 8;
               int offsetY = actorY - centerY >> 8;
               int drawX = screenWidth / 2 + offsetX;
               int drawY = screenHeight / 2 + offsetY;
               int radiusX = screenWidth / 2;
               int radiusY = screenHeight / 2;
               // The comparison uses squared distance against radiusX * radiusY, which is the
               // squared radius for the square scope. (flags & 6144) == 2048 means bit 2048 is set
               // and bit 4096 is clear.
               if (offscreen || offsetX * offsetX + offsetY * offsetY > radiusX * radiusY || (actor.flags & 6144) != 2048) {
                  if (offscreen && offsetX * offsetX + offsetY * offsetY > radiusX * radiusY) {
                     // Only actors within two screen widths and heights of the camera corner (480
                     // by 538 px) get an arrow.
                     if (actorX > cameraLeft && actorX < cameraLeft + 122880 && actorY > cameraTop && actorY < cameraTop + 137728) {
                        int color = markerColor;
                        if (hasBoss && (actor.flags & 6144) == 2048) {
                           drawArrow(offsetX, offsetY, aimX / 2 + (0 + radiusX), aimY / 2 + (radiusY + 12), color, radiusX, radiusY, 10, -1, true);
                        }
                     }
                  }
               } else if (hasBoss) {
                  sprites[1].draw(offscreenGraphics, 3, 0, drawX, drawY - 18 + (ammo >> 8), 0, 0, 0);
               }
            }
         }
      }

   }

   /**
    * The offset must not be (0, 0), because its Manhattan length is the divisor. Example: dx 30,
    * dy -10 gives length 40 and norm (75, -25). The curve terms come to (119, -39), the sums to
    * (194, -64), and the step to (97, -32). That is a direction scaled to about 100, so dividing
    * by 100 gives pixels.
    */
   private static void drawArrow(int dx, int dy, int fromX, int fromY, int color, int w, int h, int arrowLen, int pad, boolean solid) {
      int length = Math.abs(dx) + Math.abs(dy);
      int normY = dy * 100 / length;
      int normX;
      int dirX = normX = dx * 100 / length;
      int dirY = normY;
      int dirSum = Math.abs(dirX) + Math.abs(dirY);
      if (dirSum == 0) {
         dirSum = 1;
      }

      // This gives a one-pixel drop-shadow offset. The example above gives shadow (0, 1).
      int shadowX = ((Math.abs(dirY) << 1) - 1) / (dirSum + 1);
      int shadowY = (Math.abs(dirX) << 1) / (dirSum + 1);
      int squareX = normX * Math.abs(normX);
      int squareY = normY * Math.abs(normY);
      int squareSum = Math.abs(squareX) + Math.abs(squareY);
      if (squareSum == 0) {
         squareSum = 1;
      }

      int curveX = dirX * 100 * dirSum / (squareSum + 1);
      int curveY = dirY * 100 * dirSum / (squareSum + 1);
      int sumX = curveX + dirX * 100 / dirSum;
      int sumY = curveY + dirY * 100 / dirSum;
      int stepX = sumX / 2;
      int stepY = sumY / 2;
      if (solid) {
         graphics.setColor(color);

         // Rows run across the direction with a span that shrinks toward both ends, which fills a
         // triangle between distance w + 5 and w + 5 + arrowLen.
         for(int row = -(arrowLen - 1); row < arrowLen; ++row) {
            int span = arrowLen - 1 - Math.abs(row);
            int startX = fromX + (-(stepY * row) / 2 + stepX * (w + 5)) / 100;
            int startY = fromY + (stepX * row / 2 + stepY * (h + 5)) / 100;
            int endX = fromX + (-(stepY * row) / 2 + stepX * (w + 5 + span)) / 100;
            int endY = fromY + (stepX * row / 2 + stepY * (h + 5 + span)) / 100;
            graphics.drawLine(startX + shadowX, startY + shadowY, endX + shadowX, endY + shadowY);
            graphics.drawLine(startX, startY, endX, endY);
         }

         // Masking with 0xFEFEFE before the shift halves each channel without its low bit spilling
         // into the neighbouring channel.
         graphics.setColor((color & 16711422) >> 1);
      } else {
         graphics.setColor(0);
      }

      int leftX = fromX + (-(stepY * -arrowLen) / 2 + stepX * (w + 5)) / 100;
      int leftY = fromY + (stepX * -arrowLen / 2 + stepY * (h + 5)) / 100;
      int rightX = fromX + (-(stepY * arrowLen) / 2 + stepX * (w + 5)) / 100;
      int rightY = fromY + (stepX * arrowLen / 2 + stepY * (h + 5)) / 100;
      int tipX = fromX + stepX * (w + 5 + (arrowLen + 1)) / 100;
      int tipY = fromY + stepY * (h + 5 + (arrowLen + 1)) / 100;
      graphics.drawLine(tipX, tipY, leftX, leftY);
      graphics.drawLine(tipX, tipY, rightX, rightY);
      graphics.drawLine(tipX + shadowX, tipY + shadowY, leftX + shadowX, leftY + shadowY);
      graphics.drawLine(tipX + shadowX, tipY + shadowY, rightX + shadowX, rightY + shadowY);
      // The outline is redrawn one pixel up and to the left in the marker colour, over the black
      // copy.
      if (!solid) {
         graphics.setColor(color);
         --tipX;
         --tipY;
         --leftX;
         --leftY;
         --rightX;
         --rightY;
         graphics.drawLine(tipX, tipY, leftX, leftY);
         graphics.drawLine(tipX, tipY, rightX, rightY);
         graphics.drawLine(tipX + shadowX, tipY + shadowY, leftX + shadowX, leftY + shadowY);
         graphics.drawLine(tipX + shadowX, tipY + shadowY, rightX + shadowX, rightY + shadowY);
      }

   }
}
