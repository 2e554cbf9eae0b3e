import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    static int frameDelay = 100;
    private static byte[] miscData;
    private static int[] cooldownTable;
    private static byte[] byteTableC;
    private static byte[] byteTableF;
    static short[] bonusTable2;
    private static short[] hitThresholds;
    static short[] frameData3;
    static short[] accelTable;
    private static int choiceIndex;
    static boolean running = true;
    private static byte[] keyStates;
    private static int lastKey;
    private static long currentTime;
    static long frameCounter3 = 0L;
    static int[][] cellFlagsP;
    private static short[][] frameTable;
    static short[][] collisionData;
    static byte[][] byteGridB;
    private static byte[] cursorTable;
    static boolean paused3;
    static int timer;
    static int scoreDelta;
    private static int waitTimer;
    static int animPhase;
    static boolean helpActive;
    static int offsetX;
    static int offsetY;
    private static boolean disposed;
    private static boolean[] disabledFlags;
    static Actor player;
    static byte levelIndex;
    static byte frameIndex;
    static byte ammoType;
    static final int[] frameOffsets;
    static short hudHealth;
    static Actor target2;
    static Actor enemyEntity;
    static Actor bossSprite;
    static Actor effectEntity;
    private static Actor cursor2;
    static int dialogState;
    static int menuIndex;
    static int difficulty2;
    private static int cooldown;
    private static int expTick;
    static int aimX;
    static boolean active;
    static boolean gameOver2;
    static boolean allCollected;
    static boolean alive;
    static boolean cleared;
    private static boolean triggerEntered;
    private static boolean exitRequested;
    private static byte controlMode;
    static int currentLevel;
    private static int lastZone;
    private static long lastTime;
    private static int mapOffsetX;
    private static int mapOffsetY;
    private static byte[] keyCodeMap;
    static SpriteSheet bonusEntity;
    public static int dirtyFlags;
    private static int dropCount;
    private static short[] emptyRow;
    private static short[][] layerEj;
    static int levelIndex2;
    private static int scriptLine;
    private static int actionState;
    private static int anchorX;
    private static int anchorY;
    private static int boxW;
    private static int boxH;
    private static int prevTargetX;
    private static int prevTargetY;
    static boolean canSave;
    static boolean aiming;
    private static int timer2;
    private static Actor focus;
    private static int scriptWait;
    private static String dialogLineB;
    private static int markerX;
    private static int markerY;
    private static String dialogLineA;
    private static int bonus;
    private static int layerIndex;
    private static final byte[] achievements;
    static int aimZone;
    private static int minRatio;
    private static int mapPixelW;
    private static int mapHeight;

    private static void updateGame() {
        player.posX = Math.max(1, player.posX);
        // Positions are 8.8 fixed point. The subtraction binds tighter than the shift, so the
        // upper bound is (mapPixelW-1)<<8.
        player.posX = Math.min(player.posX, mapPixelW - 1 << 8);
        player.posY = Math.max(1, player.posY);
        player.posY = Math.min(player.posY, mapHeight - 1 << 8);
        updateViewport();
        if (processStageEvents()) {
            return;
        }
        if (difficulty2 > 0) {
            // expTick is negative only during the grace period after a level rise. If it lies in
            // [-70, -1], this frame's +70 ends the grace, so the HUD is flagged before that
            // happens.
            if (expTick < 0 && 70 >= -expTick) {
                dirtyFlags |= 16;
            }
            if (!paused3) {
                // Each frame adds 70 and each full 400 removes one cooldown point. A grace of
                // -2000 therefore delays the first decay by 35 frames: 2400/70 rounded up.
                expTick += 70;
                while (expTick >= 400) {
                    int step = 1;
                    cooldown--;
                    int previousDifficulty = difficulty2;
                    // A single decay step can drop several levels if cooldown falls below more
                    // than one threshold below the current level.
                    while (difficulty2 >= 1 && cooldown < cooldownTable[difficulty2 - 1]) {
                        difficulty2--;
                    }
                    if (difficulty2 <= 0) {
                        cooldown = 0;
                        difficulty2 = 0;
                    }
                    if (previousDifficulty != difficulty2) {
                        dirtyFlags |= 16;
                        if (difficulty2 != 0) {
                            addMessage(new StringBuffer().append(getString(60)).append(difficulty2).toString(), 0, true);
                        }
                    }
                    // minRatio always follows the current difficulty, including after a drop to 0.
                    minRatio = byteTableC[difficulty2];
                    expTick -= 400;
                }
            }
        }
        if (!gameOver2 && !cleared) {
            if (active) {
                playerUpdate: {
                    if (alive) {
                        byte b2 = player.state[3];
                        if (allCollected && player.actionTimer > hitThresholds[b2]) {
                            reloadWeapon();
                            allCollected = false;
                            dirtyFlags |= 4;
                            player.actionTimer = 0;
                        }
                        if ((player.flags & 8) != 0 && b2 == 5) {
                            int direction;
                            if ((direction = pollKeyIndex()) >= 0) {
                                int vectorIndex = direction << 1;
                                // The step is scaled by 70/frameDelay, so cursor speed follows the
                                // frame delay. Example: with frameDelay 100 a vector component of
                                // 1 gives (2048*70/100)>>8 = 5.
                                int stepX = (Actor.directionVectors[vectorIndex] << 11) * 70 / frameDelay >> 8;
                                int stepY = (Actor.directionVectors[vectorIndex + 1] << 11) * 70 / frameDelay >> 8;
                                cursor2.posX += stepX;
                                cursor2.posY += stepY;
                                // 51968 is 203<<8. A step on either axis that would put the cursor
                                // more than 203 pixels from the player is undone on that axis
                                // only.
                                if (Math.abs(cursor2.posX - player.posX) > 51968) {
                                    cursor2.posX -= stepX;
                                }
                                if (Math.abs(cursor2.posY - player.posY) > 51968) {
                                    cursor2.posY -= stepY;
                                }
                                // 4608 is 18<<8, so the cursor stays 18 pixels inside every map
                                // edge.
                                if (cursor2.posX < 4608) {
                                    cursor2.posX = 4608;
                                }
                                if (cursor2.posX > mapPixelW - 18 << 8) {
                                    cursor2.posX = mapPixelW - 18 << 8;
                                }
                                if (cursor2.posY < 4608) {
                                    cursor2.posY = 4608;
                                }
                                if (cursor2.posY > mapHeight - 18 << 8) {
                                    cursor2.posY = mapHeight - 18 << 8;
                                }
                            }
                            // -25 is ~24. Together with the next line this clears bit 16 and
                            // leaves bit 8 set.
                            player.flags &= -25;
                            player.flags |= 8;
                            if (keyStates[6] == 1) {
                                player.perform(4, target2);
                                target2 = cursor2;
                                scoreDelta = -30;
                            } else {
                                if (keyStates[1] < 0) {
                                    player.flags &= -25;
                                    centerOn(player);
                                    break playerUpdate;
                                }
                                if (keyStates[12] < 0) {
                                    if (!allCollected) {
                                        cycleSlot(1);
                                        target2 = null;
                                        break playerUpdate;
                                    }
                                } else if (keyStates[11] < 0 && !allCollected) {
                                    cycleSlot(5);
                                    target2 = null;
                                    break playerUpdate;
                                }
                            }
                            player.setMoveState(0);
                            player.halt();
                            player.setAnimation(-1);
                            player.update();
                            centerOn(cursor2);
                        } else {
                            if ((dialogState = findTriggerIndex()) != -1) {
                                triggerEntered = true;
                                timer = 0;
                            } else if (menuIndex != -1) {
                                addMessage(getString(61), 0, true);
                            } else if (effectEntity != null) {
                                addMessage(getString(62), 0, true);
                            }
                            // A mission starts only when none is running, that is, while
                            // levelIndex2 is -1.
                            if (levelIndex2 == -1 && (levelIndex2 = findMissionIndex()) != -1) {
                                dialogLineB = "";
                                scriptLine = 0;
                                bonus = 0;
                                timer2 = 0;
                                scriptWait = 0;
                                actionState = layerEj[levelIndex2][1];
                                // Thirty mission slots per layer, packed four to a byte. Example:
                                // slot 7 lands in byte 1 at shift (7%4)<<1 = 6, so it uses bits 6
                                // and 7.
                                int missionSlot = levelIndex2 + (layerIndex * 30);
                                int byteIndex = missionSlot / 4;
                                // Mission slot 1 switches to the vehicle steering scheme used when
                                // not active.
                                if (missionSlot == 1) {
                                    controlMode = 1;
                                }
                                // two bits per mission
                                achievements[byteIndex] &= ~(3 << (missionSlot % 4 << 1));
                                // Clearing the pair first makes the result always 3, whatever the
                                // two bits held before.
                                achievements[byteIndex] |= 3 << (missionSlot % 4 << 1);
                                prevTargetX = -240;
                                prevTargetY = -320;
                                clearLayer(3);
                                clearLayer(2);
                                playSound(4);
                                advanceScript();
                            }
                            if (!disposed) {
                                enemyEntity = findClosestUnit(3, 7776);
                                // An effect entity less than twice as close as the enemy takes
                                // precedence over it.
                                if (effectEntity != null && enemyEntity != null && effectEntity.distanceTo(player) < 2 * enemyEntity.distanceTo(player)) {
                                    enemyEntity = null;
                                }
                                if (enemyEntity != null) {
                                    player.lookAt(enemyEntity.getCenterX(), enemyEntity.getCenterY());
                                }
                                // The cycleSlot calls run only if the key is pressed and
                                // allCollected is false. If one returns true, the whole aiming and
                                // moving block is skipped for this frame.
                                if ((keyStates[12] >= 0 || allCollected || !cycleSlot(1)) && (keyStates[11] >= 0 || allCollected || !cycleSlot(5))) {
                                    if ((player.flags & 8) != 0) {
                                        player.flags &= -25;
                                        player.flags |= 8;
                                        if (b2 == 0) {
                                            target2 = findTarget(player, 0, 1350);
                                            if (!canHit(player, target2, 30, 8)) {
                                                target2 = null;
                                            }
                                        } else {
                                            target2 = findTarget(player, 0, 18150);
                                        }
                                        if (keyStates[6] != 0) {
                                            if (b2 == 0) {
                                                // In slot 0 a target with state 9 that is out of
                                                // reach is not fired at. It is parked in bossSprite
                                                // and the player walks toward it through the !alive
                                                // branch below.
                                                if (target2 != null && target2.state[0] == 9 && !canHit(player, target2, 30, 8)) {
                                                    bossSprite = target2;
                                                    target2 = null;
                                                    alive = false;
                                                    waitTimer = 0;
                                                    player.flags |= 0x2000000;
                                                } else {
                                                    player.perform(4, target2);
                                                }
                                            } else {
                                                player.perform(4, target2);
                                                if (target2 != null) {
                                                    scoreDelta = -30;
                                                }
                                            }
                                        }
                                    } else if (keyStates[6] != 0) {
                                        player.flags &= -25;
                                        player.flags |= 8;
                                        player.resetPose();
                                        scoreDelta = -30;
                                        pushEntities(player.posX, player.posY, 0, 13824, player);
                                        if (player.state[3] == 5) {
                                            addMessage(getString(93), 0, true);
                                            snapTargetToPlayer();
                                            keyStates[6] = 0;
                                            break playerUpdate;
                                        }
                                    }
                                    // Shooting sets scoreDelta to -30. Once it climbs past 30 the
                                    // aim pose and target are dropped.
                                    if ((target2 != null || (player.flags & 8) != 0) && scoreDelta > 30) {
                                        followPlayer();
                                        player.flags &= -25;
                                        target2 = null;
                                        player.resetPose();
                                    }
                                    if (keyStates[1] < 0) {
                                        if (menuIndex >= 0 && bonus == 0) {
                                            dropCount = -1;
                                            exitRequested = true;
                                            timer = 0;
                                            choiceIndex = 1;
                                            // 983295 is 0xF00FF. It replaces dirtyFlags instead of
                                            // adding to it, marking the low eight bits and bits 16
                                            // to 19.
                                            dirtyFlags = 983295;
                                            break playerUpdate;
                                        }
                                        if (enemyEntity != null) {
                                            alive = false;
                                            player.approach(enemyEntity);
                                            target2 = null;
                                        } else if (effectEntity != null) {
                                            menuIndex = 1;
                                            dropCount = -1;
                                            setState(8);
                                            dirtyFlags = 983295;
                                            break playerUpdate;
                                        }
                                    }
                                    menuIndex = -1;
                                    int pollKeyIndex = pollKeyIndex();
                                    if (pollKeyIndex >= 0) {
                                        // lastTime restarts only when the chosen direction
                                        // changes.
                                        if (pollKeyIndex != player.state[1]) {
                                            lastTime = currentTime;
                                        }
                                        if (target2 != null && !isInDirection(player, target2, pollKeyIndex)) {
                                            target2 = null;
                                        }
                                        player.flags &= -25;
                                        player.setDirection(pollKeyIndex);
                                        player.maskFlags(61439);
                                    } else if (player.getMoveState() != 0) {
                                        followPlayer();
                                        player.setMoveState(0);
                                        player.resetPose();
                                        if (scoreDelta < 0) {
                                            player.flags &= -25;
                                            player.flags |= 8;
                                        }
                                    } else {
                                        player.resetPose();
                                    }
                                    if (target2 != null && player.velX == 0 && player.velY == 0) {
                                        centerOn(target2);
                                    }
                                    player.update();
                                    octant(player.state[10], player.state[9]);
                                }
                            }
                        }
                    } else if ((player.flags & 1024) != 0) {
                        player.update();
                        octant(player.state[10], player.state[9]);
                        followPlayer();
                    } else if (bossSprite != null) {
                        if (canHit(player, bossSprite, 30, 8)) {
                            alive = true;
                            player.actionTimer += bonusTable2[0];
                            player.perform(4, bossSprite);
                            scoreDelta = -30;
                            bossSprite = null;
                            // -33554433 is ~0x2000000, which clears the flag set when bossSprite
                            // was chosen.
                            player.flags &= -33554433;
                        } else if (player.distanceTo(bossSprite) > 2500 || waitTimer >= 3000) {
                            alive = true;
                            bossSprite = null;
                            player.flags &= -33554433;
                        }
                        waitTimer += 70;
                        player.update();
                    } else {
                        if (enemyEntity == null) {
                            int dismounted = 0;
                            if (player.checkDismount()) {
                                dismounted = 1;
                            }
                            if (dismounted != 0) {
                                alive = true;
                                player.flags = 2;
                                player.resetPose();
                                break playerUpdate;
                            }
                        }
                        // Any negative state among keys 1 to 10 releases the grabbed enemy.
                        if (enemyEntity != null && (keyStates[1] < 0 || keyStates[2] < 0 || keyStates[3] < 0 || keyStates[4] < 0 || keyStates[5] < 0 || keyStates[6] < 0 || keyStates[7] < 0 || keyStates[8] < 0 || keyStates[9] < 0 || keyStates[10] < 0)) {
                            alive = true;
                            enemyEntity.setBehavior((byte) 0, (Actor) null);
                            player.flags = 2;
                            player.resetPose();
                        } else {
                            player.update();
                            octant(player.state[10], player.state[9]);
                            if (enemyEntity != null) {
                                player.perform(1, enemyEntity);
                                if (!active) {
                                    playSound(1);
                                }
                            }
                        }
                    }
                }
                // Keeps posY at least stats[3]. Example: stats[3] = 512 and posY = 300 give 512.
                player.posY = Math.max(0, player.posY - player.stats[3]) + player.stats[3];
            } else {
                if (alive) {
                    // Script step 40 waits until the player is inside the anchor box, whose size
                    // is given in pixels, and the action is usable.
                    if (actionState == 40 && (player.flags & 2048) != 0 && player.isInside(anchorX, anchorY, anchorX + (boxW << 8), anchorY + (boxH << 8)) && isUsable()) {
                        if (markerX != -1 && markerY != -1 && anchorX == getPosX(markerX, markerY) && anchorY == getPosY(markerX, markerY)) {
                            dialogLineA = "";
                            markerY = -1;
                            markerX = -1;
                        }
                        player.flags |= 4;
                        advanceScript();
                    }
                    if (actionState == 32 && (player.flags & 2048) != 0 && isUsable()) {
                        focus = null;
                        advanceScript();
                    }
                    enemyEntity = null;
                    if (allCollected && player.actionTimer > hitThresholds[3]) {
                        reloadWeapon();
                        allCollected = false;
                        dirtyFlags |= 4;
                        player.actionTimer = 0;
                    }
                    if ((dialogState = findTriggerIndex()) != -1) {
                        triggerEntered = true;
                        timer = 0;
                        Actor.targetDirection = -1;
                        animPhase = 0;
                    }
                    if (!canSave) {
                        playSound(1);
                    }
                    if (!canSave && keyStates[1] < 0) {
                        player.perform(2, (Actor) null);
                        drawDigits();
                    }
                    if (Actor.targetDirection >= 0 && animPhase >= 5) {
                        if (player.state[1] != Actor.targetDirection) {
                            player.turn(false);
                        } else {
                            Actor.targetDirection = -1;
                            player.state[17] = 0;
                        }
                    } else if (controlMode == 1) {
                        Actor.accelerating = false;
                        Actor.reversing = false;
                        Actor.braking = false;
                        Actor.drifting = false;
                        if (keyStates[3] != 0) {
                            Actor.accelerating = true;
                            player.accelerate(1);
                        } else if (keyStates[9] != 0) {
                            Actor.reversing = true;
                            player.accelerate(-1);
                        } else if (keyStates[12] != 0) {
                            Actor.braking = true;
                            player.accelerate(-1);
                            if (player.speed <= 0) {
                                player.state[17] = 0;
                                player.speed = 0;
                            }
                        }
                        if (keyStates[4] > 0 && keyStates[5] == 0 || keyStates[7] > 0 && keyStates[5] == 0 || keyStates[4] > 0 && keyStates[2] == 0
                                || keyStates[7] > 0 && keyStates[2] == 0) {
                            // Drifting needs the same key held last, forward speed and
                            // |velX|+|velY| of at least 512, which is 2 pixels in 8.8. Adding 15
                            // and masking with 15 steps the direction down by one, modulo 16.
                            if (lastKey == 7 && player.speed > 0 && Math.abs(player.velX) + Math.abs(player.velY) >= 512) {
                                Actor.drifting = true;
                                player.state[1] += 15;
                                player.state[1] &= 15;
                                // Heading derives from the 16-step direction. Example: direction 4
                                // gives (256-64)<<8 = 49152, and direction 0 gives 65536.
                                player.heading = (256 - (player.state[1] << 4)) << 8;
                                player.skid = 1;
                            } else {
                                player.steer(1);
                            }
                        } else if (keyStates[5] > 0 && keyStates[4] == 0 || keyStates[5] > 0 && keyStates[7] == 0 || keyStates[2] > 0 && keyStates[4] == 0
                                || keyStates[2] > 0 && keyStates[7] == 0) {
                            if (lastKey == 5 && player.speed > 0 && Math.abs(player.velX) + Math.abs(player.velY) >= 512) {
                                Actor.drifting = true;
                                player.state[1]++;
                                player.state[1] &= 15;
                                player.heading = (256 - (player.state[1] << 4)) << 8;
                                player.skid = 1;
                            } else {
                                player.steer(-1);
                            }
                        } else if (keyStates[5] < 0 || keyStates[7] < 0) {
                            player.steer(0);
                        }
                    } else {
                        int pollKeyIndex2 = pollKeyIndex();
                        if (pollKeyIndex2 >= 0) {
                            int turnDelta = pollKeyIndex2 - player.state[1];
                            // A delta of 7 to 9 steps out of 16 is roughly the opposite direction,
                            // so the vehicle reverses instead of turning.
                            if (Math.abs(turnDelta) >= 7 && Math.abs(turnDelta) <= 9) {
                                Actor.reversing = true;
                                player.accelerate(-1);
                                player.steer(0);
                                if (player.speed < 0 && Actor.targetDirection != pollKeyIndex2) {
                                    player.accelerate(-1);
                                    animPhase = 0;
                                    Actor.targetDirection = (byte) pollKeyIndex2;
                                }
                            } else {
                                // Accelerates only when nearly aligned: exact on even directions,
                                // one step off on odd ones. It also accelerates while state[17] is
                                // at most 2.
                                if (Math.abs(turnDelta) <= (player.state[1] & 1) || player.state[17] <= 2) {
                                    Actor.accelerating = true;
                                    player.accelerate(1);
                                }
                                if (Math.abs(turnDelta) == 0) {
                                    player.steer(0);
                                } else {
                                    // Turns by the shorter way round the 16 directions. A delta of
                                    // 10 to 15 steers with its sign and a delta of 1 to 6 steers
                                    // against it, so a delta of 10 gives 1 and a delta of 3 gives
                                    // -1.
                                    player.steer(Math.abs(turnDelta) > 8 ? turnDelta >= 0 ? 1 : -1 : -(turnDelta >= 0 ? 1 : -1));
                                }
                            }
                        } else if (keyStates[12] != 0) {
                            Actor.braking = true;
                            player.accelerate(-1);
                            if (player.speed <= 0) {
                                player.state[17] = 0;
                                player.speed = 0;
                            }
                        } else {
                            Actor.accelerating = false;
                            Actor.braking = false;
                            Actor.reversing = false;
                            Actor.drifting = false;
                            followPlayer();
                            player.steer(0);
                        }
                    }
                    if (!canSave && keyStates[6] != 0 && (player.flags & 1024) == 0) {
                        target2 = findTarget(player, 0, 18150);
                        player.perform(4, target2);
                        player.flags |= 8;
                        scoreDelta = 0;
                    } else if ((player.flags & 8) != 0) {
                        if (scoreDelta < 30) {
                            target2 = findTarget(player, 0, 18150);
                        } else {
                            player.flags &= -9;
                            player.state[5] = 0;
                        }
                    } else {
                        target2 = null;
                        player.state[5] = 0;
                    }
                }
                menuIndex = -1;
            }
        } else {
            target2 = null;
            enemyEntity = null;
            player.setMoveState(0);
            followPlayer();
            // The end screen waits for more than 80 frames, or for key 6 once at least 2 frames
            // have passed.
            if (timer > 80 || (timer > 1 && keyStates[6] < 0)) {
                if (levelIndex2 == 0) {
                    frameIndex = (byte) 0;
                    ammoType = (byte) 49;
                } else if (gameOver2) {
                    // cursorTable holds 11 bytes per level. Columns 9 and 10 are used after game
                    // over, columns 7 and 8 after clearing.
                    frameIndex = cursorTable[(levelIndex * 11) + 10];
                    ammoType = cursorTable[(levelIndex * 11) + 9];
                } else if (cleared) {
                    frameIndex = cursorTable[(levelIndex * 11) + 8];
                    ammoType = cursorTable[(levelIndex * 11) + 7];
                }
                hudHealth = (short) 100;
                flushEntities();
                updateHud();
                resetLevel(true);
                return;
            }
        }
        // Source 10 can only lift difficulty from 0 to 1. See gainExp.
        if (target2 != null && (target2.flags & 32) == 32 && target2.state[0] != 6) {
            gainExp(10);
        }
        if (target2 == null || player.velX != 0 || player.velY != 0) {
            followPlayer();
        }
        // The zone name is checked only every 32 frames, and a message appears only when the zone
        // changes.
        if ((frameCounter3 & 31) == 0) {
            int tileVariant = tileVariant(player.posX, player.posY);
            if (lastZone != tileVariant) {
                addMessage(getString(tileVariant + 114), 0, false);
                lastZone = tileVariant;
            }
        }
        effectEntity = null;
        // Death is triggered once, while active, as soon as health reaches zero or below.
        if (!gameOver2 && player.stats[0] <= 0 && active) {
            player.perform(8, (Actor) null);
        }
    }

    /**
     * Returns false if either actor is null. Otherwise it needs the two ±8 pixel vertical extents
     * to overlap and the horizontal gap to be within 30 pixels, both inclusive.
     */
    private static boolean canHit(Actor actor, Actor actor2, int rangeX, int rangeY) {
        if (actor == null || actor2 == null) {
            return false;
        }
        int top = (actor.posY >> 8) - 8;
        int bottom = (actor.posY >> 8) + 8;
        int otherTop = (actor2.posY >> 8) - 8;
        int otherBottom = (actor2.posY >> 8) + 8;
        if (bottom < otherTop || top > otherBottom) {
            return false;
        }
        int distanceX = (actor.posX - actor2.posX) >> 8;
        return distanceX >= -30 && distanceX <= 30;
    }

    /**
     * Puts the cursor 92 direction-vector units ahead of the player and makes it the current
     * target.
     */
    public static void snapTargetToPlayer() {
        cursor2.posX = player.posX;
        cursor2.posY = player.posY;
        cursor2.posX += Actor.directionVectors[player.state[1] << 1] * 92;
        cursor2.posY += Actor.directionVectors[(player.state[1] << 1) + 1] * 92;
        target2 = cursor2;
        player.approach(cursor2);
    }

    static void gainExp(int source) {
        if (disabledFlags[3]) {
            return;
        }
        if (!active && (player.flags & 32768) != 0 || aiming) {
            return;
        }
        // Only source 3 counts while paused3 is false. Every other source needs paused3 to be
        // true.
        if (source != 3 && !paused3) {
            return;
        }
        // A new gain discards partial decay progress but keeps a negative grace value.
        if (expTick > 0) {
            expTick = 0;
        }
        if (difficulty2 == 5) {
            return;
        }
        // Source 12 raises the level by one, capped at 4. Sources 9 to 11 raise only from 0 to 1.
        // At any other level they just cancel positive decay progress.
        if (source >= 9) {
            if (source == 12) {
                difficulty2++;
                expTick = -2000;
                difficulty2 = Math.min(difficulty2, 4);
                dirtyFlags |= 16;
                cooldown = cooldownTable[difficulty2];
                minRatio = byteTableC[difficulty2];
                return;
            }
            if (difficulty2 == 0) {
                difficulty2 = 1;
                expTick = -2000;
                dirtyFlags |= 16;
                cooldown = 140;
                addMessage(new StringBuffer().append(getString(60)).append(difficulty2).toString(), 0, true);
                minRatio = byteTableC[difficulty2];
                return;
            }
        } else if ((cooldown += miscData[(source * 5) + difficulty2]) >= cooldownTable[difficulty2]) {
            difficulty2++;
            expTick = -2000;
            dirtyFlags |= 16;
            addMessage(new StringBuffer().append(getString(60)).append(difficulty2).toString(), 0, true);
            minRatio = byteTableC[difficulty2];
        }
    }

    static void useItem(int effect, int amount) {
        applyEffect(effect, amount, true);
    }

    private static void applyEffect(int effect, int amount, boolean withSound) {
        String string = getString(effect + 49);
        if (withSound) {
            playSound(6);
        }
        switch (effect) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                int slot = effect + 1;
                int packed = frameOffsets[slot];
                // A first pickup of the currently held slot flags a reload. updateGame performs it
                // once actionTimer passes the slot's threshold.
                if (packed == 0 && slot == player.state[3]) {
                    allCollected = true;
                }
                // Each slot packs a count in the high bits and a per-slot value from byteTableF in
                // the low 16 bits. A first pickup stores amount-1. Later pickups add amount to the
                // count, capped at 4095. Example: packed (3<<16)|12 plus amount 2 gives
                // (5<<16)|12.
                frameOffsets[slot] = packed == 0 ? ((amount - 1) << 16) | byteTableF[slot] : (packed & 65535) + (Math.min((packed >> 16) + amount, 4095) << 16);
                // Auto-switches to a higher slot only while active, and never above slot 5.
                if (active && player.state[3] < slot && slot <= 5) {
                    player.state[3] = (byte) slot;
                }
                dirtyFlags |= 4;
                break;
            case 6:
                addScore(amount);
                addMessage(new StringBuffer().append(dollarLabel(amount)).append(" ").append(getString(55)).toString(), 0, false);
                // Returns early, so the generic effect message at the end is not shown for score
                // pickups.
                return;
            case 7:
                int randomRange = randomRange(0, 7);
                int randomRange2 = randomRange(1, 16);
                emptyRow[(randomRange << 1) + 1] = (short) (emptyRow[(randomRange << 1) + 1] + randomRange2);
                break;
            case 8:
                difficulty2--;
                dirtyFlags |= 16;
                if (difficulty2 <= 0) {
                    cooldown = 0;
                    difficulty2 = 0;
                } else {
                    cooldown = cooldownTable[difficulty2];
                    addMessage(new StringBuffer().append(getString(60)).append(difficulty2).toString(), 0, true);
                }
                minRatio = byteTableC[difficulty2];
                break;
            case 9:
                player.stats[0] += 30;
                // Healing adds 30 but never exceeds the maximum in stats[1].
                if (player.stats[0] > player.stats[1]) {
                    player.stats[0] = player.stats[1];
                }
                hudHealth = player.stats[0];
                dirtyFlags |= 2;
                break;
            default:
                break;
        }
        addMessage(string, 0, false);
    }

    /**
     * Each zone record has five ints. Entry 4 packs the width in the low 16 bits and the height in
     * the high 16 bits, read unsigned with >>>. Returns the record index or -1; an earlier match
     * wins.
     */
    private static int findTriggerIndex() {
        int[] zones;
        // No triggers fire while canSave is set, or when there is no table for the current level.
        if (canSave || cellFlagsP == null || (zones = cellFlagsP[currentLevel]) == null) {
            return -1;
        }
        for (int offset = 0; offset < zones.length; offset += 5) {
            if (player.isInside(zones[offset] << 8, zones[offset + 1] << 8, (zones[offset] + (zones[offset + 4] & 65535)) << 8, (zones[offset + 1] + (zones[offset + 4] >>> 16)) << 8)) {
                return offset / 5;
            }
        }
        return -1;
    }

    /**
     * With a trigger pending, the player goes to the level's spawn point ({x, y, direction} offset
     * by the map origin). Otherwise the scene resets and the player moves 54 pixels right.
     */
    private static void resetPlayerPosition() {
        if (dialogState != -1) {
            int level = currentLevel;
            short spawnX = frameTable[level][0];
            short spawnY = frameTable[level][1];
            short spawnDirection = frameTable[level][2];
            int tileX = spawnX + mapOffsetX;
            int tileY = spawnY + mapOffsetY;
            player.posX = tileX << 8;
            player.posY = tileY << 8;
            player.setMoveState(0);
            player.state[17] = 0;
            player.setDirection(spawnDirection);
        } else {
            resetScene();
            levelIndex2 = -1;
            bonus = 0;
            timer2 = 0;
            player.posX += 13824;
        }
        // The camera sits 120 pixels left of and 134.5 pixels above the player: 30720 and 34432 in
        // 8.8.
        setCamera(player.posX - 30720, player.posY - 34432);
        dirtyFlags |= 255;
        collideWith(player);
    }

    /**
     * Returns the direction of the first held mapped key, so lower key indices take priority. It
     * also clears flag 1024 as a side effect.
     */
    private static int pollKeyIndex() {
        for (int key = 0; key < keyStates.length; key++) {
            if (keyCodeMap[key] >= 0 && keyStates[key] != 0) {
                player.flags &= -1025;
                return keyCodeMap[key];
            }
        }
        return -1;
    }
}
