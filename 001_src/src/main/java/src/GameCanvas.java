import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that also runs as a Runnable. All game state is static, so only one set of level data
 * exists at a time.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static final int STATE_MAIN_MENU = 2;
    private static final int STATE_RETRY = 7;
    static int frameDelay = 100;
    static short[] accelTable;
    static short[] auxTable;
    private static int nextState;
    private static byte currentIndex;
    private static int choiceIndex;
    static boolean running = true;
    static boolean copCensor = true;
    private static boolean bonusUnlocked;
    static Graphics graphics = null;
    static long frameCounter3 = 0L;
    static long elapsedTicks = 0L;
    static int[][] pathNodes;
    static int[][] pointData;
    private static short[][] spikeData;
    private static short[][] itemData;
    static short[][] shortGridA;
    private static short[][] doorData;
    private static short[][] packedData;
    private static short[][] frameData;
    static short[][] blockedTiles;
    static short[][] collisionData;
    private static short[][] decorations;
    private static short[][] frameTable;
    static byte[][] animFrames3;
    static byte[][] byteGridB;
    /**
     * 11 bytes per level. Offset 0 is the grid entry, 1 the chunk entry, 2 the tileset entry, 3
     * the object data entry, and 4 the layer table index (negative for none).
     */
    private static byte[] cursorTable;
    private static int[] levelVariants = {18, 18};
    /**
     * The order matches the archives that the -1 separators in byteTableK step through; index 0 is
     * opened first.
     */
    private static String[] resourcePaths = {"/d", "/i", "/j", "/k", "/l", "/m", "/p"};
    private static byte[] byteTableK;
    private static byte[][] byteGridC;
    private static boolean[] flagArray;
    private static byte[][] byteGridD;
    static int currentLevel2;
    static short[][] mapFlags;
    private static int resourceCursor;
    static byte[] buffer;
    private static int counter;
    static SpriteSheet[] sprites;
    private static int[] rowBuffer;
    static int modeValue;
    static boolean toggleFlag;
    static int tickValue;
    private static int countdown;
    private static long deathStartMillis;
    private static boolean fade;
    private static boolean levelLoaded;
    public static boolean paused;
    static Actor player;
    static Actor target;
    static byte levelIndex;
    static byte lastSlot;
    static byte cursor;
    static Actor target2;
    static Actor enemyEntity;
    static Actor bossSprite;
    static Actor effectEntity;
    private static Actor cursor2;
    static int currentLevel;
    private static Animation barDark;
    private static Animation barLight;
    private static Animation sprite;
    private static SpriteSheet frameBackdrop;
    static SpriteSheet bonusEntity;
    public static int dirtyFlags;
    private static boolean firstRun;
    static short[] costs;
    private static short[] priceTable;
    static final short[] costTable;
    private static byte[] portraitData;
    private static short[] timerValues;
    private static short[][] primaryLayer;
    private static short[][] secondaryLayer;
    private static short[][] commandBanks;
    private static short[][] animFrames2;
    static boolean canSave;
    static final byte[] animTable;
    static final Actor[] actorList;
    static int activeCount;
    private static int layerIndex;
    private static final Actor[] spawnPool;
    private static int poolCount;
    static final Actor[] entityLists;
    private static int[] listSizes;
    private static int pathLength;
    private static short[] frameIndices;
    private static final int[] moverState;
    private static final Actor[] moverEntities;
    private static final int[] effectState;
    private static SpriteSheet cachedSheet;
    private static byte[] collisionBits;
    private static byte[] tileCells;
    private static byte[] tileCellBits;
    private static int chunkCols;
    private static int chunkRows;
    private static int chunkCells;
    static int tileWidth;
    static int tileHeight;
    static byte[] activeIndices;
    static int cellsPerRow;
    private static int cellRows;
    static int fireRate;
    private static int gridCount;
    private static int mapPixelW;
    private static int mapHeight;
    private static int[] focusSlots;
    private static int freeHead;
    /**
     * Free list over the entity slots. Slot 0 is the end marker, so it is never handed out.
     */
    private static int[] nextLink;
    private static Actor[] entities;
    static Graphics offscreenGraphics;
    private static int cachedTileX;
    private static int cachedTileY;
    static Actor cursorUnit;
    private static long frameStartMillis;

    // Runs one step of unloading and loading a level; choiceIndex is the current step.
    private static void runLoadingStep() {
        if (choiceIndex == 0) {
            offscreenGraphics.setColor(0);
            offscreenGraphics.setClip(0, 0, 240, 320);
            offscreenGraphics.fillRect(0, 0, 240, 320);

            counter = 0;

            if (bonusEntity != null) {
                bonusEntity.setPalette(1);
                bonusEntity.drawFrame(offscreenGraphics, 0, 237, 279, 40);
            }

            if (canSave) {
                currentLevel2 = 0;
            } else if (lastSlot != -1) {
                firstRun = false;
            }

            // fade is on only when there is no save, no chosen slot and no bonus unlock.
            fade = (canSave || lastSlot != -1 || bonusUnlocked) ? false : true;

            // Step 0 picks the route. A fresh load with no save and no slot jumps to step 30. That
            // step then runs later in this same call, because the branch chain below tests
            // choiceIndex again. Every other route unloads through steps 1 to 29 first.
            if (nextState != STATE_MAIN_MENU && !canSave && lastSlot == -1) {
                choiceIndex = 30;
            } else {
                if (canSave && lastSlot == -1) {
                    canSave = false;

                    // Starting a save with no slot clears canSave and every stored actor.
                    for (int idx = 0; idx < actorList.length; ++idx) {
                        actorList[idx] = null;
                    }
                }

                for (int idx = 0; idx < flagArray.length; ++idx) {
                    flagArray[idx] = sprites[idx] != null;
                }

                refreshState();
                choiceIndex = 0;
            }

            // The loading animation is loaded into slot 26 whenever step 0 runs, including when it
            // jumps to step 30.
            openArchive("/p");
            byte[] bytes = readEntry(1);
            sprites[26] = new SpriteSheet();
            sprites[26].load(bytes, 0);
            closeArchive();
        }

        int progress;
        if (nextState == STATE_MAIN_MENU) {
            progress = choiceIndex * 240 / 35;
        } else if (!canSave && lastSlot == -1) {
            // The bar spans only the steps this route runs: 35 for unloading only, 65 for steps 30
            // to 95, and 95 for both. For example, step 14 on the unload route gives 14 * 240 / 35
            // = 96 pixels.
            progress = (choiceIndex - 30) * 240 / 65;
        } else {
            progress = choiceIndex * 240 / 95;
        }

        drawProgressBar(progress);

        if (sprites[26] != null) {
            int frames = sprites[26].getFrameCount(0);
            // Sequence 0 of the loading animation must have at least one frame, or the remainder
            // throws.
            int frameIdx = (int)frameCounter3 % frames;
            offscreenGraphics.setClip(0, 0, 240, 320);
            offscreenGraphics.setColor(0);
            offscreenGraphics.fillRect(0, 0, 240, 320);
            sprites[26].paint(offscreenGraphics, 0, frameIdx, 120, 160, 0, 0, 0);

            if (bonusEntity != null) {
                bonusEntity.setPalette(1);
                bonusEntity.drawFrame(offscreenGraphics, 0, 237, 279, 40);
            }
        }

        if (choiceIndex == 0) {
            clearUnits();
            resetEntities();
            player = null;
            target = null;
            target2 = null;
            enemyEntity = null;
            effectEntity = null;
            cursorUnit = null;
        } else if (choiceIndex == 1) {
            clearQueues();

            for (int i = 0; i < 48; ++i) {
                spawnPool[i] = null;
            }

            for (int i = 0; i < 5; ++i) {
                entityLists[i] = null;
            }

            focusSlots = null;
            frameIndices = null;
            portraitData = null;
            priceTable = null;
            activeIndices = null;
            clearBuffers();
            clearCache();
            Actor.releaseAll();
            clearMessages();
        } else if (choiceIndex >= 2 && choiceIndex < 29) {
            currentIndex = (byte)(choiceIndex - 2);

            // Slot 26 holds the loading animation drawn every step, so it is kept until step 95.
            // With no slot chosen, every other sprite is dropped; otherwise only the flagged ones
            // are.
            if ((lastSlot == -1 || flagArray[currentIndex]) && currentIndex != 26) {
                sprites[currentIndex] = null;
            }
        } else if (choiceIndex == 29) {
            barDark = null;
            barLight = null;
            sprite = null;
            frameBackdrop = null;
            Actor.shadowImage = null;
            animFrames3 = null;
            byteGridB = null;
            pathNodes = null;
            pointData = null;
            spikeData = null;
            itemData = null;
            shortGridA = null;
            doorData = null;
            packedData = null;
            frameData = null;
            blockedTiles = null;
            collisionData = null;
            decorations = null;
            frameTable = null;
            primaryLayer = null;
            secondaryLayer = null;
            commandBanks = null;
            animFrames2 = null;
            Actor.primaryTable = null;
            Actor.secondaryTable = null;
            System.gc();
            cursorTable = null;
            refreshState();

            for (int i = 1; i < 7; ++i) {
                releaseSound(i);
            }

            if (nextState == STATE_MAIN_MENU) {
                System.gc();
                choiceIndex = 0;
                lastSlot = -1;
                setState(nextState);
                nextState = -1;
                // Returning here skips the increment at the end. choiceIndex stays 0, so the next
                // load starts from step 0 again.
                return;
            }
        } else if (choiceIndex == 30) {
            if (levelIndex == 0) {
                loadStrings(0);
            } else {
                loadStrings(1);
            }

            if (bonusEntity != null) {
                bonusEntity.setPalette(1);
                bonusEntity.drawFrame(offscreenGraphics, 0, 237, 279, 40);
            }

            System.gc();
            cachedTileX = -1;
            cachedTileY = -1;

            if (focusSlots == null) {
                focusSlots = new int[3];
            }

            for (int i = 0; i < 3; ++i) {
                focusSlots[i] = 0;
            }

            if (nextLink == null) {
                nextLink = new int[255];
                entities = new Actor[255];
            }

            freeHead = 1;

            // Each free slot points to the next one, and slot 254 ends the chain with 0.
            for (int i = 1; i < 254; ++i) {
                nextLink[i] = i + 1;
            }

            nextLink[254] = 0;

            // Each mover uses 6 ints. The values -1 at offsets 0, 1 and 4 mark it empty, and its
            // Actor is dropped.
            for (int i = 0; i < moverState.length; i += 6) {
                moverState[i] = -1;
                moverState[i + 1] = -1;
                moverState[i + 2] = 0;
                moverState[i + 3] = 0;
                moverState[i + 4] = -1;
                moverState[i + 5] = 0;
                moverEntities[i / 6] = null;
            }

            // Each effect uses 4 ints, and only the first is reset, to -1.
            for (int i = 0; i < effectState.length; i += 4) {
                effectState[i] = -1;
            }

            Actor.globalCount = 0;
            Actor.globalFlag = false;
            rowBuffer = new int[240];

            String appProperty;
            // A "Blood-Censor" property of exactly "1" turns running off; any other value, or
            // none, turns it on. "Cop-Censor" sets copCensor the same way.
            if ((appProperty = ((MIDlet)GloftGAN2.instance).getAppProperty("Blood-Censor")) != null && appProperty.compareTo("1") == 0) {
                running = false;
            } else {
                running = true;
            }

            String appProperty1;
            if ((appProperty1 = ((MIDlet)GloftGAN2.instance).getAppProperty("Cop-Censor")) != null && appProperty1.compareTo("1") == 0) {
                copCensor = false;
            } else {
                copCensor = true;
            }
        } else if (choiceIndex == 31) {
            openArchive("/e");
            cursorTable = readByteBlock(10);

            closeArchive();
        } else if (choiceIndex == 32) {
            if (levelIndex == 0) {
                openArchive("/g");
            } else {
                openArchive("/r");
            }

            byte slot = cursorTable[levelIndex * 11 + 2];

            if (cachedSheet == null) {
                try {
                    byte[] bytes = readEntry(slot);
                    (cachedSheet = new SpriteSheet()).load(bytes, 0);
                    // The collision bits come from the entry after the tileset, and any failure
                    // drops both through clearCache. A sheet already cached is kept, and neither
                    // entry is reread.
                    collisionBits = readEntry(slot + 1);
                } catch (Exception ex) {
                    clearCache();
                }
            }

            closeArchive();
        } else if (choiceIndex == 33) {
            if (levelIndex == 0) {
                openArchive("/h");
            } else {
                openArchive("/s");
            }

            // The grid archive opened in this step stays open. Step 34 reads its chunk entry from
            // the same archive and then closes it.
            byte slot = cursorTable[levelIndex * 11];

            if (activeIndices == null) {
                try {
                    seekEntry(slot);
                    // The grid header is columns, rows, one unused byte, then the group count.
                    // fireRate is the cell count; for example, 10 by 8 gives 80 bytes of cell
                    // indices.
                    cellsPerRow = readByte() & 0xFF;
                    cellRows = readByte() & 0xFF;
                    int unusedByte = readByte() & 0xFF;
                    fireRate = cellsPerRow * cellRows;
                    gridCount = readByte() & 0xFF;
                    byte[] bytes = new byte[fireRate];
                    activeIndices = bytes;
                    int fireRateCopy = fireRate;
                    int pad = 0;
                    byte[] bytes2 = bytes;
                    readFully(bytes, 0, fireRateCopy);
                } catch (Exception ex) {
                    activeIndices = null;
                }
            }
        } else if (choiceIndex == 34) {
            byte slot = cursorTable[levelIndex * 11 + 1];

            if (tileCells == null) {
                try {
                    seekEntry(slot);
                    int variants = levelVariants[levelIndex];
                    chunkCols = readByte() & 0xFF;
                    chunkRows = readByte() & 0xFF;
                    // Sizes are per chunk. For example, 4 chunk columns give a tileWidth of 72,
                    // and with 10 grid columns mapPixelW becomes 720.
                    tileWidth = chunkCols * 18;
                    tileHeight = chunkRows * 18;
                    chunkCells = chunkCols * chunkRows;
                    tileCells = new byte[variants * chunkCells];
                    // Ceiling division: 15 cells need (15 + 3) / 4 = 4 bytes, and so do 16.
                    int pad = (chunkCells + 3) / 4;
                    tileCellBits = new byte[variants * pad];
                    byte[] planeA = tileCells;
                    int sizeA = variants * chunkCells;
                    int offA = 0;
                    byte[] bytes = planeA;
                    readFully(planeA, 0, sizeA);
                    byte[] planeB = tileCellBits;
                    int sizeB = variants * pad;
                    int offB = 0;
                    byte[] bytes2 = planeB;
                    readFully(planeB, 0, sizeB);
                } catch (Exception ex) {
                    clearBuffers();
                }

                mapPixelW = tileWidth * cellsPerRow;
                mapHeight = tileHeight * cellRows;
            }

            closeArchive();
        } else if (choiceIndex == 35) {
            openArchive("/e");
            portraitData = readByteBlock(15 + levelIndex);
            priceTable = readShortArray(17);

            closeArchive();
            resourceCursor = 0;

            if (canSave) {
                currentLevel2 = 4;
            } else if (cursor == -1) {
                currentLevel2 = randomRange(levelIndex, mapFlags.length - 1);
            } else {
                int prevVariant = currentLevel2;
                int found = 0;

                // Find the next map whose entry point matches the exit taken from the previous one.
                while (found == 0) {
                    // The search wraps modulo length - 1, so the last row of mapFlags is never
                    // chosen here. It can come back round to prevVariant itself. The loop ends
                    // only on a match, so some row must fit.
                    currentLevel2 = ++currentLevel2 % (mapFlags.length - 1);

                    for (int idx = 0; idx < mapFlags[currentLevel2].length; idx += 3) {
                        // The first two values of a triple must equal those of the exit taken.
                        // Triple 0 pairs only with exit 0, and later triples only with later
                        // exits. The matched triple becomes the new cursor.
                        if (mapFlags[currentLevel2][idx] == mapFlags[prevVariant][cursor * 3] && mapFlags[currentLevel2][idx + 1] == mapFlags[prevVariant][cursor * 3 + 1] && (cursor != 0 || idx == 0) && (cursor == 0 || idx != 0)) {
                            found = 1;
                            cursor = (byte)(idx / 3);
                            break;
                        }
                    }
                }
            }

            // Each triple of the chosen row is one entry, and pathLength counts them.
            pathLength = mapFlags[currentLevel2].length / 3;
            frameIndices = mapFlags[currentLevel2];
            int skipped = 0;

            if (canSave) {
                // byteTableK lists one archive entry per sprite slot, with -1 separating archives.
                // skipped counts the separators passed, so tile - skipped is the sprite slot and
                // resourcePaths[skipped] is its archive.
                scanA: for (int tile = 0; tile < byteTableK.length; ++tile) {
                    if (byteTableK[tile] == -1) {
                        ++skipped;
                    } else {
                        int slot = tile - skipped;

                        // Comparing with == works because both strings are literals, which Java
                        // interns. Sprites from "/k" are flagged only when some triple in this
                        // map's row names their slot first, and only if they are not already
                        // loaded.
                        if (resourcePaths[skipped] == "/k") {
                            flagArray[slot] = false;

                            int f = 0;
                            while (true) {
                                if (f >= pathLength * 3) {
                                    continue scanA;
                                }

                                if (frameIndices[f] == slot) {
                                    flagArray[slot] = sprites[slot] == null;
                                    continue scanA;
                                }

                                f += 3;
                            }
                        }

                        // Other sprites follow the per-level table and skip ones already in
                        // memory. byteGridD applies when saving, byteGridC otherwise.
                        flagArray[slot] = byteGridD[levelIndex][slot] == 1 && sprites[slot] == null;
                    }
                }
            } else {
                scanB: for (int tile = 0; tile < byteTableK.length; ++tile) {
                    if (byteTableK[tile] == -1) {
                        ++skipped;
                    } else {
                        int slot = tile - skipped;

                        if (resourcePaths[skipped] == "/k") {
                            flagArray[slot] = false;

                            int f = 0;
                            while (true) {
                                if (f >= pathLength * 3) {
                                    continue scanB;
                                }

                                if (frameIndices[f] == slot) {
                                    flagArray[slot] = sprites[slot] == null;
                                    continue scanB;
                                }

                                f += 3;
                            }
                        }

                        flagArray[slot] = byteGridC[levelIndex][slot] == 1 && sprites[slot] == null;
                    }
                }
            }
        } else if (choiceIndex >= 36 && choiceIndex < 63) {
            // resourceCursor counts the separators already passed, so currentIndex -
            // resourceCursor stays the sprite slot while currentIndex walks byteTableK. Only one
            // -1 is skipped per step, so two separators must never be adjacent.
            currentIndex = (byte)(choiceIndex + resourceCursor - 36);
            int advance = 0;

            if (currentIndex == 0) {
                // Step 36 opens the first archive. The last archive opened stays open until step
                // 90 closes it.
                advance = 1;
            }

            // A -1 entry marks the switch to the next archive.
            if (byteTableK[currentIndex] == -1) {
                ++currentIndex;
                ++resourceCursor;
                advance = 1;
            }

            if (advance != 0) {
                closeArchive();
                openArchive(resourcePaths[resourceCursor]);
            }

            if (flagArray[currentIndex - resourceCursor]) {
                byte[] bytes = readEntry(byteTableK[currentIndex]);
                sprites[currentIndex - resourceCursor] = new SpriteSheet();
                sprites[currentIndex - resourceCursor].load(bytes, 0);
            }
        } else if (choiceIndex >= 63 && choiceIndex < 90) {
            currentIndex = (byte)(choiceIndex - 63);

            if (flagArray[currentIndex]) {
                SpriteSheet sc = sprites[currentIndex];

                if (currentIndex >= 3 && currentIndex <= 10) {
                    // Bumping choiceIndex and returning moves forward exactly one step, the same
                    // as falling through to the final increment.
                    ++choiceIndex;
                    System.gc();
                    return;
                }

                if (sc.usesModules) {
                    int len = sc.frameModules.length;
                    buffer = new byte[sc.moduleCount];

                    for (int i = 0; i < len; i += 5) {
                        if ((sc.frameModules[i + 4] & 16) == 0) {
                            int entry = sc.frameModules[i] & 0xFF;
                            byte bit = sc.frameModules[i + 3];
                            buffer[entry] |= (byte)(1 << bit);
                        }
                    }

                    buffer = null;
                }

                System.gc();
            }
        } else if (choiceIndex == 90) {
            // Draw the small shadow ellipse and make its white background transparent.
            Graphics g;
            (g = (Actor.shadowImage = Image.createImage(16, 5)).getGraphics()).setColor(16777215);
            g.fillRect(0, 0, 16, 5);
            g.setColor(7500402);
            g.drawLine(6, 0, 10, 0);
            g.drawLine(2, 1, 13, 1);
            g.drawLine(0, 2, 15, 2);
            g.drawLine(2, 3, 13, 3);
            g.drawLine(6, 4, 10, 4);
            int[] pixels = new int[80];
            Actor.shadowImage.getRGB(pixels, 0, 16, 0, 0, 16, 5);

            for (int p = 0; p < pixels.length; ++p) {
                // The comparison goes through getDisplayColor because a device with fewer colour
                // bits may store white as a nearby value. Matching pixels get alpha 0.
                if ((pixels[p] & 16777215) == g.getDisplayColor(16777215)) {
                    pixels[p] = 0;
                }
            }

            Actor.shadowImage = Image.createRGBImage(pixels, 16, 5, true);
            System.gc();

            for (int i = 1; i < 7; ++i) {
                loadSound(i);
            }

            closeArchive();
        } else if (choiceIndex == 91) {
            cachedTileX = -1;
            cachedTileY = -1;
            openArchive("/c");
            byte[] bytes = readEntry(2);
            (frameBackdrop = new SpriteSheet()).load(bytes, 0);
            bonusEntity.setPalette(1);
            barDark = new Animation(sprites[0], 0, 0);
            barLight = new Animation(sprites[17], 0, 0);
            (sprite = new Animation(sprites[1], 0, 0)).setAnimation(1);
        } else if (choiceIndex == 92) {
            openArchive("/e");

            // A negative layer index leaves the three layer tables null, as step 29 left them.
            if ((layerIndex = cursorTable[levelIndex * 11 + 4]) >= 0) {
                primaryLayer = readShortTable(3 + layerIndex);
                secondaryLayer = readShortTable(5 + layerIndex);
                commandBanks = readShortTable(7 + layerIndex);
            }

            animFrames2 = readShortTable(9);
            animFrames3 = readByteTable(11);
            byteGridB = readByteTable(12);
            Actor.primaryTable = readShortTable(13);
            Actor.secondaryTable = readShortTable(14);

            closeArchive();

            // The pool starts full with 48 fresh actors.
            for (int i = 0; i < 48; ++i) {
                spawnPool[i] = new Actor();
            }

            for (int i = 0; i < 5; ++i) {
                listSizes[i] = 0;
            }

            poolCount = 48;
            System.gc();

            byte slot = cursorTable[levelIndex * 11 + 3];
            short[][][] tables = new short[12][][];
            // These are the values per record for kinds 2 to 11. Kinds 0 and 1 go into their own
            // int tables, so their -1 is never read.
            int[] strides = new int[]{-1, -1, 3, 5, 5, 4, 3, 6, 6, 5, 4, 3};
            short[] cells = new short[11];
            short[] activeTable = null;

            // Parse the level object data; each record kind goes into its own table.
            parse: {
                byte[] bytes;
                int i;
                int row;

                try {
                    if (levelIndex == 0) {
                        openArchive("/f");
                    } else {
                        openArchive("/u");
                    }

                    bytes = readEntry(slot);
                    closeArchive();
                    i = 0;
                    row = 0;
                } catch (Exception ex) {
                    // If the object data cannot be read, all ten tables stay null.
                    break parse;
                }

                // The data is a run of groups, one per row index. Each group is a count byte, then
                // records made of kind, rows and width bytes, each followed by rows * width
                // little-endian 16-bit values. count is the total number of rows across the
                // group's records.
                while (i < bytes.length) {
                    byte count = bytes[i++];
                    short rows, width;

                    for (int n = 0; n < count; n += rows) {
                        short kind = (short)(bytes[i++] & 0xFF);
                        rows = (short)(bytes[i++] & 0xFF);
                        width = (short)(bytes[i++] & 0xFF);

                        if (kind == 0) {
                            if (pathNodes == null) {
                                // pathNodes has one entry per grid cell; the other tables have one
                                // row per group.
                                pathNodes = new int[fireRate][];
                            }
                        } else if (kind == 1) {
                            if (pointData == null) {
                                pointData = new int[gridCount][];
                            }

                            pointData[row] = new int[rows * 5];
                        } else {
                            if (tables[kind] == null) {
                                tables[kind] = new short[gridCount][];
                            }

                            tables[kind][row] = new short[rows * strides[kind]];
                            activeTable = tables[kind][row];
                        }

                        for (short r = 0; r < rows; ++r) {
                            for (short c = 0; c < width; ++c) {
                                // Little-endian, so bytes 0x34 then 0x12 give 0x1234. cells has
                                // room for 11 values, so width must not exceed 11.
                                cells[c] = (short)((bytes[i++] & 0xFF) | ((bytes[i++] & 0xFF) << 8));
                            }

                            if (kind == 0) {
                                for (int tile = 0; tile < fireRate; ++tile) {
                                    // The low 5 bits of a cell's index select its group of path
                                    // nodes. Every cell in that group gets its own copy, placed
                                    // relative to its tile origin.
                                    if ((activeIndices[tile] & 31) == row) {
                                        if (pathNodes[tile] == null) {
                                            pathNodes[tile] = new int[rows * 7];
                                        }

                                        // An x of 0 marks an unfilled node. A node is 7 ints: x,
                                        // y, direction flags, two words of four biased bytes, and
                                        // two link words that start at -1.
                                        if (pathNodes[tile][r * 7] == 0) {
                                            pathNodes[tile][r * 7] = cells[0] + tileToX(tile);
                                            pathNodes[tile][r * 7 + 1] = cells[1] + tileToY(tile);
                                            // Each byte holds the signed value plus 128, so -1 is
                                            // stored as 127 and 0 as 128.
                                            pathNodes[tile][r * 7 + 3] = ((cells[3] + 128 & 255) << 24) | ((cells[2] + 128 & 255) << 16) | ((cells[5] + 128 & 255) << 8) | (cells[4] + 128 & 255);
                                            pathNodes[tile][r * 7 + 4] = ((cells[6] + 128 & 255) << 24) | ((cells[7] + 128 & 255) << 16) | ((cells[8] + 128 & 255) << 8) | (cells[9] + 128 & 255);
                                            pathNodes[tile][r * 7 + 2] = cells[10] & 255;
                                            pathNodes[tile][r * 7 + 5] = -1;
                                            pathNodes[tile][r * 7 + 6] = -1;
                                        }
                                    }
                                }
                            } else if (kind == 1) {
                                pointData[row][r * 5] = cells[0] + tileToX(cells[5]);
                                pointData[row][r * 5 + 1] = cells[1] + tileToY(cells[5]);
                                pointData[row][r * 5 + 2] = cells[2] & 255 | cells[3] << 8 | cells[4] << 16;
                                pointData[row][r * 5 + 3] = 0;
                                pointData[row][r * 5 + 4] = cells[6] & 65535 | cells[7] << 16;
                            } else {
                                activeTable[r * strides[kind]] = cells[0];
                                activeTable[r * strides[kind] + 1] = cells[1];

                                switch (kind) {
                                    case 2:
                                    case 3:
                                    case 5:
                                    case 9:
                                    case 11:
                                        for (short c = 2; c < width; ++c) {
                                            activeTable[r * strides[kind] + c] = cells[c];
                                        }
                                        break;
                                    case 4:
                                        activeTable[r * 5 + 2] = cells[2];
                                        activeTable[r * 5 + 3] = cells[3];
                                        activeTable[r * 5 + 4] = cells[4];
                                        break;
                                    case 6:
                                        activeTable[r * 3 + 2] = (short)((cells[2] & 255) | (cells[3] << 8));
                                        break;
                                    case 7:
                                        activeTable[r * 6 + 2] = cells[2];
                                        activeTable[r * 6 + 3] = -1;
                                        break;
                                    case 8:
                                        activeTable[r * 6 + 2] = cells[2];
                                        activeTable[r * 6 + 3] = (short)(cells[3] | (cells[4] << 8));
                                        activeTable[r * 6 + 4] = (short)((cells[5] & 255) | (cells[6] << 8));
                                        activeTable[r * 6 + 5] = (short)(cells[7] | (cells[8] << 8));
                                        break;
                                    case 10:
                                        activeTable[(r << 2) + 2] = (short)(cells[2] | (cells[3] << 8));
                                        activeTable[(r << 2) + 3] = cells[4];
                                        break;
                                }
                            }
                        }
                    }

                    ++row;
                }

                spikeData = tables[2];
                itemData = tables[3];
                shortGridA = tables[4];
                doorData = tables[5];
                packedData = tables[6];
                frameData = tables[7];
                blockedTiles = tables[8];
                collisionData = tables[9];
                decorations = tables[10];
                frameTable = tables[11];
                System.gc();
            }

            cursor2.init((byte)1, -1, -1, null, -1, (byte)-1, 0);
        } else if (choiceIndex == 93) {
            if (pathNodes != null) {
                for (int tile = 0; tile < pathNodes.length; ++tile) {
                    if (pathNodes[tile] != null) {
                        for (int entry = 0; entry < pathNodes[tile].length; entry += 7) {
                            // Link word 5 holds the right link in its high half and the up link in
                            // its low half; word 6 holds left and down. A half below zero means no
                            // link yet.
                            short tileX1 = findNearestNode(tile, entry, 0);
                            short tileY1 = findNearestNode(tile, entry, 1);
                            pathNodes[tile][entry + 5] = ((tileX1 & 65535) << 16) | (tileY1 & 65535);
                            short tileX2 = findNearestNode(tile, entry, 2);
                            short tileY2 = findNearestNode(tile, entry, 3);
                            pathNodes[tile][entry + 6] = ((tileX2 & 65535) << 16) | (tileY2 & 65535);
                        }
                    }
                }

                // Link still unlinked nodes to a matching node in the neighbouring tile.
                for (int tile = 0; tile < pathNodes.length; ++tile) {
                    if (pathNodes[tile] != null) {
                        for (int entry = 0; entry < pathNodes[tile].length; entry += 7) {
                            int entryBase = entry;
                            int tileIdx = tile;

                            if (pathNodes[tileIdx] != null) {
                                // Direction 0 is right, 1 up, 2 left and 3 down, matching these
                                // grid steps.
                                int[] steps = new int[]{1, -cellsPerRow, -1, cellsPerRow};

                                for (int dir = 0; dir < 4; ++dir) {
                                    // Each direction owns two flag bits at 2 * dir. The lower bit
                                    // means the node has an exit that way, and the higher bit that
                                    // it accepts a link from that side. For dir 1 these are the
                                    // values 4 and 8.
                                    if ((pathNodes[tileIdx][entryBase + 2] & (1 << (dir << 1))) != 0) {
                                        switch (dir) {
                                            case 0:
                                                if (pathNodes[tileIdx][entryBase + 5] >> 16 >= 0) continue;
                                                break;
                                            case 1:
                                                if ((short)pathNodes[tileIdx][entryBase + 5] >= 0) continue;
                                                break;
                                            case 2:
                                                if (pathNodes[tileIdx][entryBase + 6] >> 16 >= 0) continue;
                                                break;
                                            case 3:
                                                if ((short)pathNodes[tileIdx][entryBase + 6] < 0) break;
                                                continue;
                                        }

                                        int nb;
                                        // Moving right from the last column, or left from column
                                        // 0, would land on another row. Those cases count as
                                        // having no neighbour, and the direction's flags are
                                        // cleared.
                                        if ((nb = tileIdx + steps[dir]) < 0 || nb >= fireRate || pathNodes[nb] == null || ((dir == 0 && tileIdx % cellsPerRow == cellsPerRow - 1) || (dir == 2 && tileIdx % cellsPerRow == 0))) {
                                            pathNodes[tileIdx][entryBase + 2] &= ~(3 << (dir << 1));
                                        } else {
                                            int baseX = pathNodes[tileIdx][entryBase];
                                            int baseY = pathNodes[tileIdx][entryBase + 1];
                                            // A node reference packs the node number in the low
                                            // byte and the tile index, modulo 256, in the high
                                            // byte. For example, node 2 of tile 5 gives 0x0502.
                                            short ref = (short)(((entryBase / 7) & 255) | ((tileIdx & 255) << 8));
                                            int linked = 0;

                                            for (int cand = 0; linked == 0 && cand < pathNodes[nb].length; cand += 7) {
                                                switch (dir) {
                                                    case 0:
                                                        // A candidate must lie on the same row or column and
                                                        // on the far side in that direction. The first one
                                                        // that accepts a link wins.
                                                        if (pathNodes[nb][cand + 1] == baseY && pathNodes[nb][cand] >= baseX) break;
                                                        continue;
                                                    case 1:
                                                        if (pathNodes[nb][cand] == baseX && pathNodes[nb][cand + 1] <= baseY) break;
                                                        continue;
                                                    case 2:
                                                        if (pathNodes[nb][cand + 1] == baseY && pathNodes[nb][cand] <= baseX) break;
                                                        continue;
                                                    case 3:
                                                        if (pathNodes[nb][cand] == baseX && pathNodes[nb][cand + 1] >= baseY) break;
                                                        continue;
                                                }

                                                // dir ^ 2 gives the opposite direction (0 with 2, 1
                                                // with 3), and the neighbour must accept a link from
                                                // that side.
                                                if ((pathNodes[nb][cand + 2] & (2 << ((dir ^ 2) << 1))) != 0) {
                                                    short candRef = (short)(((cand / 7) & 255) | ((nb & 255) << 8));

                                                    switch (dir) {
                                                        case 0:
                                                            pathNodes[tileIdx][entryBase + 5] = (candRef << 16) | (pathNodes[tileIdx][entryBase + 5] & 65535);
                                                            pathNodes[nb][cand + 6] = (ref << 16) | (pathNodes[nb][cand + 6] & 65535);
                                                            break;
                                                        case 1:
                                                            pathNodes[tileIdx][entryBase + 5] = (pathNodes[tileIdx][entryBase + 5] & ~65535) | candRef;
                                                            pathNodes[nb][cand + 6] &= (pathNodes[nb][cand + 6] & ~65535) | ref;
                                                            break;
                                                        case 2:
                                                            pathNodes[tileIdx][entryBase + 6] = (candRef << 16) | (pathNodes[tileIdx][entryBase + 6] & 65535);
                                                            pathNodes[nb][cand + 5] = (ref << 16) | (pathNodes[nb][cand + 5] & 65535);
                                                            break;
                                                        case 3:
                                                            pathNodes[tileIdx][entryBase + 6] = (pathNodes[tileIdx][entryBase + 6] & ~65535) | candRef;
                                                            pathNodes[nb][cand + 5] = (pathNodes[nb][cand + 5] & ~65535) | ref;
                                                            break;
                                                    }

                                                    linked = 1;
                                                }
                                            }

                                            // With no partner found, both bits of the direction
                                            // are cleared, so it is treated as closed.
                                            if (linked == 0) {
                                                pathNodes[tileIdx][entryBase + 2] &= ~(3 << (dir << 1));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (choiceIndex == 94) {
            Actor.prepareAll();
        } else if (choiceIndex == 95) {
            resetLevel(!canSave && lastSlot == -1);
            // The loading animation is no longer drawn after this step, so its sheet is dropped.
            sprites[26] = null;

            // A zero first cost means the costs were never set up. The 7 slots start every 10
            // entries: 0, 10 and so on up to 60.
            if (costTable[0] == 0) {
                for (int i = 0; i < 7; ++i) {
                    int slotIdx;
                    initSlot(slotIdx = i * 10);
                }
            }

            if (timerValues[0] == 0) {
                resetTimers();
            }

            clearCounters();
            countdown = 0;
            clearKeys();
            setState(STATE_RETRY);
            // All eight dirty bits are set so everything is redrawn on the first frame.
            dirtyFlags = 255;
            levelLoaded = true;
            frameStartMillis = System.currentTimeMillis();

            if (nextState != STATE_MAIN_MENU) {
                deathStartMillis = System.currentTimeMillis();
            }

            refreshState();
        }

        ++choiceIndex;
        System.gc();
    }
}
