import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static int forceScale = 100;
    static short[] accelTable;
    private static short[] damageTable;
    static short[] itemValues;
    static short[] shortTableI2;
    private static short[] enemySpeeds;
    static boolean running = true;
    static boolean copCensor = true;
    static Graphics graphics = null;
    private static byte[] keyStates;
    static int[][] cellFlagsO;
    static int[][] cellFlagsP;
    static short[][] shortGridA;
    private static short[][] spikeData;
    private static short[][] itemData;
    private static short[][] doorData;
    static short[][] blockedTiles;
    static SpriteSheet[] sprites;
    static int scoreDelta;
    static boolean gameOver;
    static int offsetX;
    static int offsetY;
    static Actor player;
    static byte levelIndex;
    static byte stageIndex;
    static Actor target2;
    static Actor enemyEntity;
    static boolean allCollected;
    static boolean alive;
    public static int dirtyFlags;
    static boolean canSave;
    static boolean aiming;
    static final byte[] animTable;
    static final Actor[] actorList;
    static int activeCount;
    private static final byte[] packedLookup;
    private static int screenWidth;
    private static int screenHeight;
    private static int hitCooldown;
    private static int ammo;
    private static int camOriginX;
    private static int camOriginY;
    private static int camWidth;
    private static int camHeight;
    private static byte fadeStart;
    private static short fadeMax;
    private static Actor hoverActor;
    private static int[] pixelBuffer;
    static final Actor[] entityLists;
    private static short[] frameIndices;
    private static final int[] moverState;  // 6 ints per mover: x, y, velocity x, velocity y, weapon, age
    private static final Actor[] moverEntities;  // Owner of each mover
    private static final int[] effectState;  // 4 ints per effect: x, y, type, elapsed time
    private static SpriteSheet cachedSheet;
    private static byte[] collisionBits;
    private static byte[] frameData2;
    private static byte[] imageDataO;
    private static int chunkCols;
    private static int chunkRows;
    private static int chunkCells;
    static int tileWidth;
    static int tileHeight;
    static byte[] activeIndices;
    static int cellsPerRow;
    private static int cellRows;
    private static int[] focusSlots;
    private static int freeHead;
    private static int[] nextLink;
    private static Actor[] entities;
    private static Image offscreenImage;
    static Graphics offscreenGraphics;
    static int cameraX;
    static int cameraY;
    static int cameraLeft;
    static int cameraTop;

    /**
     * Respawns the stored actors of one map cell, skipping entries whose actor still exists. Each
     * section marks live entries in a first pass and clears those marks in the second, so the
     * tables hold no marks between calls.
     */
    private static void spawnTileEntities(int index, int cell) {
        // Base position of the cell
        int baseX = tileToX(cell);
        int baseY = tileToY(cell);

        // Type 6 actors
        if (itemData != null && itemData[index] != null) {
            short[] tileItemData = itemData[index];
            for (Actor actor = entityLists[3]; actor != null; actor = actor.next) {
                // Mark the entries whose actor is still alive in this cell
                if (actor.state[0] == 6 && (actor.flags & 0x800) == 0 && actor.spawnKey != -1 && actor.spawnKey >> 16 == cell) {
                    // The entry number is taken from bits 8-15 of spawnKey.
                    tileItemData[(actor.spawnKey >> 8 & 0xFF) * 3 + 2] |= 0x4000;
                }
            }

            for (int i = 0; i < tileItemData.length; i += 3) {  // 3 shorts per entry
                if ((tileItemData[i + 2] & 0x4000) == 0) {
                    int itemIndex = tileItemData[i + 2] & 0xFF;
                    // An item whose first frameIndices value is -1 is not spawned.
                    if (frameIndices[itemIndex * 3] != -1) {
                        Actor newItemActor = obtainUnit(3);
                        newItemActor.spawn((byte)6, tileItemData[i] + baseX, tileItemData[i + 1] + baseY, sprites[frameIndices[itemIndex * 3]], frameIndices[itemIndex * 3 + 1], (byte)1, 3, 3300, 500, 40, -1);
                        newItemActor.state[14] = (byte)itemIndex;
                        newItemActor.applySpawnData((tileItemData[i + 2]) >> 8);
                        newItemActor.refresh();
                        // Packs list index, entry number and cell
                        newItemActor.spawnKey = index & 0xFF | ((i / 3 & 0xFF) << 8) | ((cell & 0xFF) << 16);
                    }
                } else {
                    tileItemData[i + 2] &= ~0x4000;  // Clear the mark for the next pass
                }
            }
        }

        // Type 11 actors
        if (doorData != null && doorData[index] != null) {
            short[] doors = doorData[index];
            for (Actor actor = entityLists[2]; actor != null; actor = actor.next) {
                if (actor.state[0] == 11 && (actor.flags & 0x800) == 0 && actor.spawnKey != -1 && actor.spawnKey >> 16 == cell) {
                    doors[(actor.spawnKey >> 8 & 255) * 6 + 2] |= 128;  // Still alive
                }
            }

            for (int i = 0; i < doors.length; i += 6) {  // 6 shorts per entry
                if ((doors[i + 2] & 128) == 0) {
                    // A negative field 3 always spawns. Otherwise its high byte must be this cell
                    // and packedLookup at its low 4 bits non-zero.
                    if (doors[i + 3] < 0 || doors[i + 3] >> 8 == cell && packedLookup[doors[i + 3] & 15] != 0) {
                        Actor door = obtainUnit(2);
                        door.spawn((byte)11, doors[i] + baseX, doors[i + 1] + baseY, sprites[2], doors[i + 2], (byte)1, 0, -1, -1, 35, -1);
                        // Index 2, entry 3 and cell 5 pack to 2 | 3 << 8 | 5 << 16 = 328450. Each
                        // part must fit in 0-255, or the cell test in the marking pass no longer
                        // matches.
                        door.spawnKey = index & 0xFF | (((i / 6) & 0xFF) << 8) | ((cell & 0xFF) << 16);
                    }
                } else {
                    doors[i + 2] &= ~128;  // Clear the mark for the next pass
                }
            }
        }

        // Further type 11 actors
        if (!canSave && blockedTiles != null && blockedTiles[index] != null) {
            // Spawned only while canSave is false.
            short[] blocked = blockedTiles[index];
            for (Actor actor = entityLists[2]; actor != null; actor = actor.next) {
                if (actor.state[0] == 11 && (actor.flags & 0x800) == 0 && actor.spawnKey != -1 && actor.spawnKey >> 16 == cell) {
                    blocked[(actor.spawnKey >> 8 & 255) * 6 + 2] |= 128;  // Still alive
                }
            }

            for (int i = 0; i < blocked.length; i += 6) {  // 6 shorts per entry
                if ((blocked[i + 2] & 128) == 0) {
                    if (blocked[i + 3] < 0 || blocked[i + 3] >> 8 == cell && packedLookup[blocked[i + 3] & 15] != 0) {
                        Actor blocker = obtainUnit(2);
                        blocker.spawn((byte)11, blocked[i] + baseX, blocked[i + 1] + baseY, sprites[2], blocked[i + 2], (byte)1, 0, -1, -1, 35, -1);
                        blocker.spawnKey = index & 0xFF | (((i / 6) & 0xFF) << 8) | ((cell & 0xFF) << 16);
                    }
                } else {
                    blocked[i + 2] &= ~128;  // Clear the mark for the next pass
                }
            }
        }

        // Type 1 actors
        if (shortGridA != null && shortGridA[index] != null) {
            short[] traps = shortGridA[index];
            for (int actorType = 0; actorType < 2; actorType++) {  // Lists 0 and 1
                for (Actor actor = entityLists[actorType]; actor != null; actor = actor.next) {
                    if (actor.state[0] == 1 && (actor.flags & 0x800) == 0 && actor.spawnKey != -1 && actor.spawnKey >> 16 == cell) {
                        traps[(actor.spawnKey >> 8 & 255) * 5 + 2] |= 128;  // Still alive
                    }
                }
            }

            for (int i = 0; i < traps.length; i += 5) {  // 5 shorts per entry
                // Bits 3-10 of field 3 name a cell plus one, so 0 means every cell; bits 1 and 2
                // block spawning.
                if ((traps[i + 2] & 128) == 0 && ((traps[i + 3] >> 3 & 255) == 0 || (traps[i + 3] >> 3 & 255) == cell + 1)) {
                    if ((traps[i + 3] & 2) == 0 && (traps[i + 3] & 4) == 0) {
                        Actor trap = obtainUnit(1);
                        trap.spawn((byte)1, traps[i] + baseX, traps[i + 1] + baseY, sprites[16], traps[i + 2], (byte)1, 0);
                        if (traps[i + 4] == 1) {
                            trap.flags |= 8;
                        }
                        trap.spawnKey = index & 0xFF | (((i / 5) & 0xFF) << 8) | ((cell & 0xFF) << 16);
                    }
                } else {
                    traps[i + 2] &= ~128;  // Clear the mark for the next pass
                }
            }
        }

        // Type 2 actors
        if (spikeData != null && spikeData[index] != null) {
            short[] spikes = spikeData[index];
            for (Actor actor = entityLists[0]; actor != null; actor = actor.next) {
                if (actor.state[0] == 2 && (actor.flags & 0x800) == 0 && actor.spawnKey != -1 && actor.spawnKey >> 16 == cell) {
                    spikes[((actor.spawnKey >> 8 & 255) << 2) + 2] |= 128;  // Still alive
                }
            }

            for (int i = 0; i < spikes.length; i += 4) {  // 4 shorts per entry
                if (spikes[i + 3] < 0 || spikes[i + 3] == cell) {
                    if ((spikes[i + 2] & 128) == 0) {
                        Actor spike = obtainUnit(0);
                        spike.spawn((byte)2, spikes[i] + baseX, spikes[i + 1] + baseY, sprites[17], spikes[i + 2], (byte)0, 0);
                        spike.spawnKey = index & 0xFF | (((i / 4) & 0xFF) << 8) | ((cell & 0xFF) << 16);
                    } else {
                        spikes[i + 2] &= ~128;  // Clear the mark for the next pass
                    }
                }
            }
        }
    }

    static void addMover(int startX, int startY, int velX, int velY, Actor entity) {
        short dir;

        // Find an available slot for the new mover
        int moverIndex = 0;
        // A slot is free when its x is -1. With none free, slot 0 is overwritten and its owner
        // replaced.
        while (moverIndex < moverState.length && moverState[moverIndex] != -1) {
            moverIndex += 6;  // Move to the next slot
        }

        // If no slot is found, reuse the first one
        if (moverIndex == moverState.length) {
            moverIndex = 0;
        }

        moverState[moverIndex] = startX;
        moverState[moverIndex + 1] = startY;
        moverState[moverIndex + 2] = velX;
        moverState[moverIndex + 3] = velY;
        moverState[moverIndex + 4] = entity.state[3];
        moverState[moverIndex + 5] = 1;  // Age

        // Spread depends on the weapon and on who fires
        if (entity == player) {
            dir = accelTable[moverState[moverIndex + 4]];
        } else {
            dir = enemySpeeds[moverState[moverIndex + 4]];
        }

        // Apply random spread to the velocity
        moverState[moverIndex + 2] += randomRange(-dir, dir);
        moverState[moverIndex + 3] += randomRange(-dir, dir);

        // Store the entity associated with this mover
        moverEntities[moverIndex / 6] = entity;
    }


    static void spawnEffect(int x, int y, int type) {
        // Type 1 is drawn and expired only while running, so one added now would hold its slot.
        if (!running && type == 1) {
            return;
        }

        // Type 0 also pushes nearby actors.
        if (type == 0) {
            if (aiming) {
                pushEntities(x, y, 0, 36 << 8, player);
            } else {
                pushEntities(x, y, 0, 36 << 8, null);
            }
        }

        // Find an available slot in the effect list to store the new effect.
        int index = 0;
        // Same slot rule as movers: an x of -1 marks a free slot, and slot 0 is overwritten when
        // all are full.
        while (index < effectState.length && effectState[index] != -1) {
            index += 4;  // Move to the next slot (each effect uses 4 integers).
        }

        // If no available slot, reuse the first one.
        if (index == effectState.length) {
            index = 0;
        }

        // Initialize the effect in the found slot.
        effectState[index] = x;       // X position of the effect.
        effectState[index + 1] = y;   // Y position of the effect.
        effectState[index + 2] = type; // Type of the effect.
        effectState[index + 3] = 0;   // Elapsed time.
    }

    private static void updateMovers() {
        // Update active movers
        for (int i = 0; i < moverState.length; i += 6) {
            if (moverState[i] >= 0) {  // Check if the mover is active
                // The target is the velocity times 70, the same tick that advances age and effect
                // time.
                int newX = moverState[i] + moverState[i + 2] * 70;
                int newY = moverState[i + 1] + moverState[i + 3] * 70;
                boolean collision;

                do {
                    collision = false;

                    int dx = newX - moverState[i];
                    int dy = newY - moverState[i + 1];

                    // Each sub-step moves at most 8 << 8 (8 pixels), so a fast mover is tested
                    // along its path instead of jumping over thin targets. For example, dx = 20 <<
                    // 8 goes 8, 8, then 4 pixels.
                    int stepX = (dx > 0 ? 1 : (dx == 0 ? 0 : -1)) * Math.min(Math.abs(dx), 8 << 8);
                    int stepY = (dy > 0 ? 1 : (dy == 0 ? 0 : -1)) * Math.min(Math.abs(dy), 8 << 8);

                    // Movers from the player, or from an actor with state[6] of 3, hit other
                    // actors; all others can only hit the player.
                    if (moverEntities[i / 6] == player || moverEntities[i / 6].state[6] == 3) {
                        // Test lists 3 down to 1, each up to the player or an actor with state 3
                        for (int k = 3; !collision && k >= 1; k--) {
                            for (Actor entity = entityLists[k]; !collision && entity != null && entity != player && entity.state[6] != 3; entity = entity.next) {
                                collision = tryMove(i, entity, stepX, stepY);
                            }
                        }
                    } else {
                        // Only the player can be hit
                        collision = tryMove(i, player, stepX, stepY);
                    }

                    // On a hit, tryMove has already cleared the mover, so the position is not
                    // advanced.
                    if (!collision) {
                        moverState[i] += stepX;
                        moverState[i + 1] += stepY;
                    }
                } while (!collision && (moverState[i] != newX || moverState[i + 1] != newY));

                // Deactivate out-of-bounds movers
                if (moverState[i] >> 8 > cameraX + 240 || moverState[i + 1] >> 8 > cameraY + 269 ||
                        moverState[i] >> 8 < cameraX || moverState[i + 1] >> 8 < cameraY) {
                    // Movers leaving the 240 by 269 pixel area from cameraX, cameraY are freed.
                    moverState[i] = -1;
                    moverState[i + 1] = -1;
                }

                moverState[i + 5] += 70;
            }
        }

        // Update active effects
        for (int i = 0; i < effectState.length; i += 4) {
            if (effectState[i] != -1) {
                effectState[i + 3] += 70;

                // Types 1 and 2 expire here, type 1 only while running. Types 0 and 3 expire in
                // drawEffects once their animation runs out.
                if ((effectState[i + 2] == 2 && effectState[i + 3] > 300) ||
                        (running && effectState[i + 2] == 1 && effectState[i + 3] > 400)) {
                    effectState[i] = -1;
                }
            }
        }
    }


    /**
     * newX and newY are step offsets from the mover's position. Returns true with the mover
     * cleared on any contact, even when the damage rounds to 0.
     */
    private static boolean tryMove(int mover, Actor target, int newX, int newY) {
        if (target.intersects(moverState[mover], moverState[mover + 1],
                moverState[mover] + newX, moverState[mover + 1] + newY)) {

            // Damage falls off with the mover's age.
            int speed = (damageTable[moverState[mover + 4]] / Math.max(moverState[mover + 5], 100));
            // Age below 100 counts as 100. A table value of 500 gives 5 up to age 100, and 500 /
            // 281 = 1 at age 281. A result of 0 skips both the hit and the effect.
            if (speed != 0) {
                int particleType = 0;

                if ((running && target.state[0] == 9) || target.state[0] == 5) {
                    particleType = 1;
                }

                // Spawn the effect and apply damage to the target.
                spawnEffect(target.centerX(), target.centerY(), particleType);
                // Only the low 8 bits of the amount are kept, packed above kind 6.
                target.hit(6 | ((speed & 0xFF) << 8), moverEntities[mover / 6]);
            }

            // If the mover is of a specific type, push nearby entities.
            if (moverState[mover + 4] == 5) {
                // 33750 >> 8 is 131 pixels of radius, with strength 35 and the player credited.
                pushEntities(moverState[mover], moverState[mover + 1], 35, 33750, player);
            }

            // Deactivate the mover.
            moverState[mover] = -1;
            moverState[mover + 1] = -1;
            return true;
        }
        return false;
    }


    private static void drawEffects() {
        int xPos;
        int yPos;
        int frame;
        int rise;
        int spread;
        int dirIndex;
        int constant;

        for(int i = 0; i < effectState.length; i += 4) {
            if (effectState[i] != -1) {
                xPos = (effectState[i] >> 8) + offsetX;
                yPos = (effectState[i + 1] >> 8) + offsetY;

                if (effectState[i + 2] == 0) {
                    // One frame per 70 of time, which is one per update; the slot is freed once
                    // past the last frame.
                    frame = effectState[i + 3] / 70;
                    constant = sprites[21].frameCount(0);

                    if (frame >= constant) {
                        effectState[i] = -1;
                    } else {
                        sprites[21].drawFrame(graphics, 0, frame, xPos, yPos, 0, 0, 0);
                    }
                } else if (running && effectState[i + 2] == 1) {
                    graphics.setColor(16711680);
                    // rise starts at -3 and spread at 0, so the five dots start 3 pixels up in a V
                    // and drift down and apart from the middle one.
                    rise = (effectState[i + 3] - 120) / 40;
                    spread = effectState[i + 3] / 40;

                    for(int ii = 0; ii < 5; ++ii) {
                        graphics.fillRect(xPos + (ii - 2) * 3 + (ii - 2 > 0 ? 1 : ii - 2 == 0 ? 0 : -1) * spread, yPos + rise + -Math.abs(ii - 2) * 3, 2, 2);
                    }
                } else if (effectState[i + 2] == 2) {
                    graphics.setColor(16776960 + randomRange(40, 256));
                    frame = effectState[i + 3] / 80;
                    constant = frame * randomRange(1, 4);

                    for(int j = 0; j < 5; ++j) {
                        // + binds tighter than &, so this is (j * 3 + i) & 15, one of 16 x, y
                        // pairs in directionOffsets.
                        dirIndex = j * 3 + i & 15;
                        graphics.fillRect(xPos + Actor.directionOffsets[dirIndex << 1] * constant, yPos + Actor.directionOffsets[(dirIndex << 1) + 1] * constant, 2, 2);
                    }
                } else if (effectState[i + 2] == 3) {
                    frame = effectState[i + 3] / 100;
                    constant = sprites[20].frameCount(26);

                    if (frame >= constant) {
                        effectState[i] = -1;
                    } else {
                        sprites[20].drawFrame(graphics, 26, frame, xPos, yPos, 0, 0, 0);
                    }
                }
            }
        }

    }

    /**
     * Position and radius are 8.8 fixed point. Strength 0 reaches only the player and list 2 and
     * moves nothing, but still sends each of them a hit of amount 0 and grants experience when the
     * player is the source.
     */
    static void pushEntities(int x, int y, int strength, int radius, Actor source) {
        int lastList = 3;
        if (strength == 0) {
            lastList = 2;
        }

        // The player is visited first, then list 2 and, if strength is non-zero, list 3
        Actor actor = player;
        int list = 2;
        while (list <= lastList) {
            while (actor != null) {
                int dx = actor.x - x >> 8;
                int dy = actor.y - y >> 8;
                // An actor on the same pixel as the centre has no direction and is skipped.
                if (dx == 0 && dy == 0) {
                    actor = actor.next;
                    continue;
                }

                int distSq = dx * dx + dy * dy;
                int radiusSq = (radius >> 8) * (radius >> 8);
                if (distSq < radiusSq) {
                    // The divide by radiusSq * forceScale comes before the multiply by strength,
                    // so the truncation happens there; reordering changes the results. The << 1
                    // and / 3 scale by two thirds.
                    int force = (Actor.typeStats[0][6] * (radiusSq - distSq) / (radiusSq * forceScale) * strength << 1) / 3;
                    // The force is split by the shares of |dx| and |dy|; the + 1 keeps the divisor
                    // above 0.
                    int pushX = force * dx / (Math.abs(dx) + Math.abs(dy) + 1) << 8;
                    int pushY = force * dy / (Math.abs(dx) + Math.abs(dy) + 1) << 8;
                    if (list == 3) {
                        if (pushX != 0 || pushY != 0) {
                            if (actor.state[0] == 7) {
                                actor.changeState((byte)9, source);
                            }

                            // A larger stats[8] divides the push; the + 1 avoids dividing by zero.
                            actor.velX += pushX / ((actor.stats[8] >> 8) + 1) * 12 / 18;
                            actor.velY += pushY / ((actor.stats[8] >> 8) + 1) * 12 / 18;
                            moveEntity(actor, source);
                        }

                        if (source == player) {
                            gainExp(1);
                        }

                        actor.addImpact((radiusSq - distSq) * strength / radiusSq);
                    } else {
                        if (strength > 0 && (pushX != 0 || pushY != 0)) {
                            // -25, -257 and -513 clear flag bits 8 and 16, 256, and 512.
                            actor.flags &= -25;
                            actor.flags &= -257;
                            actor.flags &= -513;
                            if (actor.state[0] != 4) {
                                actor.flags |= 1024;
                            }

                            if (actor.state[0] == 5) {
                                alive = false;
                                enemyEntity = null;
                                target2 = null;
                                scoreDelta = 0;
                            }

                            actor.velX += pushX / 35 * 12 / 18;
                            actor.velY += pushY / 35 * 12 / 18;
                            moveEntity(actor, source);
                            // Face the direction of the push
                            if (actor.state[0] == 9) {
                                if (Math.abs(actor.velX) > Math.abs(actor.velY)) {
                                    if (actor.velX > 0) {
                                        actor.state[1] = 0;
                                    } else {
                                        actor.state[1] = 8;
                                    }
                                } else if (actor.velY > 0) {
                                    actor.state[1] = 12;
                                } else {
                                    actor.state[1] = 4;
                                }
                            }

                            actor.refresh();
                        }

                        if (source == player) {
                            gainExp(1);
                        }

                        // The amount is (radiusSq - 3 * distSq) * strength / radiusSq, clamped at
                        // 0 beyond about 0.58 of the radius. With radius 36 pixels, distance 10
                        // and strength 35: (1296 - 300) * 35 / 1296 = 26.
                        actor.hit(10 | Math.max(0, (radiusSq - distSq * 3) * strength / radiusSq) << 8, source);
                    }
                }

                // After the player the walk jumps to list 2; ++list below then moves on to list 3.
                if (actor == player) {
                    actor = entityLists[2];
                    continue;
                }
                actor = actor.next;
            }
            actor = entityLists[++list];
        }
    }

    /**
     * Runs reset() but keeps position, facing and angle. If the actor is then blocked, it takes
     * action 0 with the motion reset() left; otherwise its velocities and height come back.
     */
    private static void moveEntity(Actor actor, Actor source) {
        int savedX = actor.x;
        int savedY = actor.y;
        int savedVelX = actor.velX;
        int savedVelY = actor.velY;
        int savedPosZ = actor.posZ;
        int savedVelZ = actor.velZ;
        byte savedDirection = actor.state[1];
        int savedAngle = actor.angle;
        actor.reset();
        actor.x = savedX;
        actor.y = savedY;
        actor.state[1] = savedDirection;
        actor.angle = savedAngle;
        if (actor.isBlocked(false)) {
            actor.setAction(0);
        } else {
            actor.velX = savedVelX;
            actor.velY = savedVelY;
            actor.posZ = savedPosZ;
            actor.velZ = savedVelZ;
            if (actor.state[0] == 7) {
                actor.changeState((byte)9, source);
            }

        }
    }

    private static void clearCache() {
        cachedSheet = null;
        collisionBits = null;
    }

    private static void clearBuffers() {
        // collisionBits is dropped here only when frameData2 is set; clearCache drops it
        // regardless.
        if (frameData2 != null) {
            frameData2 = null;
            imageDataO = null;
            collisionBits = null;
        }
    }

    /**
     * Cells are numbered row by row, cellsPerRow to a row. With cellsPerRow 10, cell 23 is column
     * 3, row 2, so x = 3 * tileWidth pixels.
     */
    static int tileToX(int cell) {
        return cell % cellsPerRow * tileWidth;
    }

    static int tileToY(int cell) {
        return cell / cellsPerRow * tileHeight;
    }

    /**
     * Takes 8.8 positions. For non-negative x, x / tileWidth >> 8 equals the pixel column divided
     * by tileWidth.
     */
    static int tileIndex(int x, int y) {
        return (x / tileWidth >> 8) + (y / tileHeight >> 8) * cellsPerRow;
    }

    static int tileType(int x, int y) {
        return activeIndices[tileIndex(x, y)] & 31;
    }

    /**
     * Bits 5-7 of the cell byte, offset by 7 per level; tileType uses the low 5 bits.
     */
    private static int tileVariant(int x, int y) {
        return (activeIndices[tileIndex(x, y)] >> 5 & 7) + levelIndex * 7;
    }

    // Returns the 2-bit collision value at a fixed-point position; 3 outside the map.
    static int collisionAt(int x, int y) {
        // Negative coordinates return 3, as does anything past the map.
        if (x >= 0 && y >= 0) {
            // Positions are 8.8 fixed point. Collision cells are 18 pixels, and each map cell
            // holds chunkCols by chunkRows of them. With chunkCols 4 and x = 100 << 8: col 5,
            // cellX 1, localX 1.
            int col = (x >> 8) / 18;
            int row = (y >> 8) / 18;
            if (col < chunkCols * cellsPerRow && row < chunkRows * cellRows) {
                int cellX = col / chunkCols;
                int cellY = row / chunkRows;
                int localX = col % chunkCols;
                int localY = row % chunkRows;
                int cell = cellX + cellY * cellsPerRow;
                int tile = activeIndices[cell] & 0x1f;
                int local = localX + localY * chunkCols;
                // Each tile type owns chunkCells 2-bit entries, four to a byte, first in the top
                // bits. Entry 5 is in byte 1, shifted by (3 - 1) * 2 = 4.
                int bit = tile * chunkCells + local;
                return collisionBits[bit / 4] >> ((3 - (bit & 3)) << 1) & 3;
            }
            return 3;
        }
        return 3;
    }

    private static void processQueue(int queue) {
        int head;
        if ((head = focusSlots[queue]) == 0) {
            return;
        }

        // Drawing starts at the head, smallest depth first, so later actors overdraw earlier ones.
        int slot = head;
        do {
            Actor actor;
            if ((actor = entities[slot]) == player) {
                if ((player.flags & 256) == 0 && !aiming) {
                    player.draw();
                }
            } else if (aiming && ammo == 0 && queue == 1 && keyStates[6] > 0 && !allCollected && player.charge >= fadeMax) {
                // Draw a red dot at the screen centre, then the actor; if the dot is covered, the actor is targeted
                offscreenGraphics.setColor(16711680);
                offscreenGraphics.drawLine(screenWidth / 2, screenHeight / 2, screenWidth / 2, screenHeight / 2);
                actor.draw();
                Actor candidate = actor;
                // Reads back the single pixel at the screen centre after each actor is drawn. The
                // dot is redrawn before every actor, so each is tested on its own, and the last
                // covering actor in draw order wins.
                offscreenImage.getRGB(pixelBuffer, 0, 1, screenWidth / 2, screenHeight / 2, 1, 1);
                // getDisplayColor gives the colours as the device stores them, so the comparison
                // still works on displays with fewer colours.
                int red = offscreenGraphics.getDisplayColor(16711680);
                int grey = offscreenGraphics.getDisplayColor(6579300);
                int pixel;
                if ((pixel = pixelBuffer[0] & 16777215) != red && pixel != grey) {
                    hoverActor = candidate;
                }
            } else {
                actor.draw();
            }
        } while ((slot = nextLink[slot] & 255) != head);

        // Same condition as the picking branch, so at most one shot is fired per pass over queue
        // 1.
        if (aiming && queue == 1 && ammo == 0 && keyStates[6] > 0 && !allCollected && player.charge >= fadeMax) {
            if (hoverActor != null) {
                // 10246 is 6 | 40 << 8: hit kind 6 with amount 40 in bits 8-15, the same packing
                // tryMove uses.
                hoverActor.hit(10246, player);
            } else {
                spawnEffect(cameraLeft + camOriginX + camWidth / 2, cameraTop + camOriginY + camHeight / 2, 0);
            }

            // Each shot uses up one fadeStart. At 0, allCollected blocks further shots, and charge
            // has to climb back to fadeMax before the next one.
            --fadeStart;
            player.charge = 0;
            if (fadeStart == 0) {
                allCollected = true;
            }

            hitCooldown = 54;
            player.velX = 0;
            player.velY = 0;
            dirtyFlags |= 4;
        }

    }

    private static void clearQueues() {
        nextLink = null;
        entities = null;
    }

    // Each queue is a circular list of slots sorted by depth; nextLink holds the previous slot
    // in bits 8-15 and the next slot in bits 0-7, free slots chain through nextLink. Slot 0 means none.
    static byte enqueue(byte queue, Actor actor) {
        // Returns slot 0 when no free slot is left, and the actor is then not queued; dequeue
        // ignores slot 0, so callers can pass it back as is.
        if (freeHead == 0) {
            return 0;
        } else {
            int slot = freeHead;
            // A free slot's nextLink holds the next free slot as a whole value, not as packed
            // links.
            freeHead = nextLink[slot];
            entities[slot] = actor;
            int head;
            if ((head = focusSlots[queue]) != 0) {
                int depth = actor.centerY();
                int current = head;

                // The new slot goes in before the first entry whose centerY is at least its own.
                // If there is none, the walk wraps back to the head and the slot lands before it,
                // which is the tail of the circle.
                do {
                    if (entities[current].centerY() >= depth) {
                        // Going in before the head means the new slot has the smallest depth, so
                        // it becomes the head and is drawn first.
                        if (current == head) {
                            focusSlots[queue] = slot;
                        }
                        break;
                    }
                } while ((current = nextLink[current] & 255) != head);

                // Splices slot between prev and current. For example, prev 4, current 7 and slot 9
                // give nextLink[4] a low byte of 9, nextLink[7] a high byte of 9, and nextLink[9]
                // = 4 << 8 | 7 = 1031.
                int prev = nextLink[current] >>> 8;
                nextLink[prev] = nextLink[prev] & '\uff00' | slot;
                nextLink[current] = slot << 8 | nextLink[current] & 255;
                nextLink[slot] = prev << 8 | current;
            } else {
                focusSlots[queue] = slot;
                // A lone slot links to itself both ways.
                nextLink[slot] = slot << 8 | slot;
            }

            return (byte)slot;
        }
    }

    // Moves a slot to its place after its actor's y changed.
    private static void reorderQueue(byte queue, byte slot) {
        int link;
        int next = (link = nextLink[slot]) & 255;
        int prev;
        // Equal neighbours mean the queue holds one or two slots, and nothing is moved.
        if ((prev = link >>> 8) == next) {
            return;
        }

        int depth = entities[slot].y;
        int head = focusSlots[queue];
        // At most one walk runs: backwards when the previous slot is deeper, forwards when the
        // next one is shallower.
        if (slot != head && entities[prev].y > depth) {
            // Unlink, then walk backwards
            nextLink[prev] = nextLink[prev] & '\uff00' | next;
            nextLink[next] = prev << 8 | nextLink[next] & 255;
            for (; entities[prev].y > depth; prev = nextLink[prev] >>> 8) {
                // Passing the head means the slot belongs in front of everything. It becomes the
                // head, and prev steps back to the tail so the splice below puts it between the
                // tail and the old head.
                if (prev == head) {
                    focusSlots[queue] = slot;
                    prev = nextLink[prev] >>> 8;
                    break;
                }
            }

            int after = nextLink[prev] & 255;
            nextLink[prev] = nextLink[prev] & '\uff00' | slot;
            nextLink[after] = slot << 8 | nextLink[after] & 255;
            nextLink[slot] = prev << 8 | after;
            return;
        }

        if (next != head && entities[next].y < depth) {
            // Unlink, then walk forwards
            nextLink[prev] = nextLink[prev] & '\uff00' | next;
            nextLink[next] = prev << 8 | nextLink[next] & 255;
            // The head must move off the unlinked slot first. Otherwise the walk below never meets
            // the head and loops forever when every other actor is shallower.
            if (slot == focusSlots[queue]) {
                focusSlots[queue] = next;
                head = next;
            }

            // Stops at the first slot not shallower than the actor, or back at the head, in which
            // case the slot goes in at the tail.
            while (entities[next].y < depth && (next = nextLink[next] & 255) != head) {}

            int before = nextLink[next] >>> 8;
            nextLink[before] = nextLink[before] & '\uff00' | slot;
            nextLink[next] = slot << 8 | nextLink[next] & 255;
            nextLink[slot] = before << 8 | next;
        }
    }

    static void dequeue(byte queue, byte slot) {
        // A negative queue or slot 0, which enqueue returns when full, is ignored.
        if (queue >= 0 && slot != 0) {
            int link;
            int next = (link = nextLink[slot]) & 255;
            int prev;
            // A slot linking to itself was the only entry, so the queue becomes empty.
            if ((prev = link >>> 8) == slot) {
                focusSlots[queue] = 0;
            } else {
                nextLink[prev] = nextLink[prev] & '\uff00' | next;
                nextLink[next] = prev << 8 | nextLink[next] & 255;
                if (slot == focusSlots[queue]) {
                    focusSlots[queue] = next;
                }
            }

            // The freed slot goes to the front of the free chain.
            nextLink[slot] = freeHead;
            freeHead = slot;
        }

    }
}
