import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All game state lives in static fields, so every instance of this canvas shares one set of it.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static int frameDelay = 100;
    static short[] frameData3;
    static short[] accelTable;
    static short[] shortTableI2;
    static boolean running = true;
    static boolean enabled = true;
    static Graphics graphics = null;
    static int[][] cellFlagsO;
    static short[][] blockedTiles;
    static short[][] collisionData;
    static byte[] buffer;
    static boolean loading;
    static SpriteSheet[] sprites;
    static int timer;
    static int scoreDelta;
    static boolean gameOver;
    static Actor player;
    static Actor target;
    static byte levelIndex;
    static byte frameIndex;
    static byte ammoType;
    static byte cursor;
    static byte difficulty;
    static short aimAngle;
    static short shotSpeed;
    static Actor bossSprite;
    static int menuIndex;
    static int difficulty2;
    static int coins;
    static boolean active;
    static boolean gameOver2;
    static boolean allCollected;
    static boolean alive;
    static boolean cleared;
    static int currentLevel;
    static final int[] levelScores;
    static final int[] scoreTableB;
    public static int dirtyFlags;
    static int levelIndex2;
    static boolean inMenu;
    static boolean canSave;
    static final byte[] animTable;
    static final Actor[] actorList;
    static String pendingText;
    static final Actor[] entityLists;
    public static int animFrames;
    static int tileWidth;
    static int tileHeight;
    static byte[] activeIndices;
    static int cameraX;
    static int cameraY;
    static Actor cursorUnit;
    private static byte[] byteTableC;
    private static byte[] byteTableG;
    private static short[][] frameTable;
    private static byte[] cursorTable;
    private static int[] rowBuffer;
    private static int countdown;
    private static boolean fading;
    private static boolean disposed;
    private static int counterA;
    private static int counterB;
    private static int counterC;
    private static boolean[] disabledFlags;
    private static int cooldown;
    private static int expTick;
    private static byte difficultyLevel;
    private static int[] offsetTable;
    private static int[] prevTiles;
    private static int camX;
    private static int camY;
    private static int delayCounter;
    private static int lastBonusSlot;
    private static short[] priceTable;
    static final short[] costTable;
    private static boolean bought;
    private static byte playerSlot;
    private static int chargeTimer;
    private static byte[] flags;
    private static String lastDialog;
    private static int textScroll;
    private static String dialogLineA;
    private static String dialogLineB;
    private static int bonus;
    private static int animSpeed;
    private static int minRatio;
    private static short[] frameIndices;
    
    static void resetCountdown() {
        GameCanvas.countdown = 14;
        vibrate2(4000);
    }
    
    private static void clearCounters() {
        GameCanvas.counterA = 0;
        GameCanvas.counterB = 0;
    }
    
    // Covers the screen with a black overlay whose opacity drops as the timer advances
    private static void fadeScreen() {
        if (GameCanvas.canSave) {
            GameCanvas.fading = false;
            return;
        }
        // The overlay alpha falls by 20 per timer tick, from 255 at timer 0 to 15 at timer 12; at
        // timer 13 it goes negative and fading stops.
        final int n = 255 - GameCanvas.timer * 20;
        if (n > 0) {
            for (int i = 0; i < 240; ++i) {
                // Only the alpha byte is set and RGB stays zero, so each pixel is black at the
                // current opacity.
                GameCanvas.rowBuffer[i] = n << 24;
            }
            GameCanvas.graphics.setClip(0, 0, 240, 320);
            for (int j = 0; j < 320; j += 2) {
                // A scanlength of 0 makes both rows of each 2-row strip read the same 120 pixels,
                // so the first half of rowBuffer is enough for the whole screen.
                GameCanvas.graphics.drawRGB(GameCanvas.rowBuffer, 0, 120, 0, j, 120, 2, true);
                GameCanvas.graphics.drawRGB(GameCanvas.rowBuffer, 0, 120, 120, j, 120, 2, true);
            }
            // Sets all eight low dirty bits after the overlay covers everything.
            GameCanvas.dirtyFlags = 255;
            return;
        }
        GameCanvas.fading = false;
    }
    
    private static void initFlags() {
        GameCanvas.disabledFlags = new boolean[11];
        for (int i = 0; i < 11; ++i) {
            GameCanvas.disabledFlags[i] = false;
        }
        GameCanvas.counterC = 0;
    }
    
    /**
     * Valid only after initFlags, for n from 0 to 10.
     */
    public static boolean isFlagSet(final int n) {
        return GameCanvas.disabledFlags[n];
    }
    
    private static void resetLevel(final boolean b) {
        GameCanvas.active = true;
        GameCanvas.gameOver2 = false;
        GameCanvas.allCollected = false;
        GameCanvas.alive = true;
        GameCanvas.disposed = false;
        GameCanvas.cleared = false;
        GameCanvas.scoreDelta = 0;
        GameCanvas.target = null;
        GameCanvas.inMenu = false;
        if (b) {
            difficulty2 = 0;
            GameCanvas.cooldown = 0;
            GameCanvas.expTick = 0;
        }
        if (levelIndex2 >= 0 && !canSave) {
            resetScene();
        }
        GameCanvas.timer = 0;
        GameCanvas.menuIndex = -1;
        // The low 5 bits pick the frameTable row; that row holds x, y and direction triples, one
        // per frameIndex.
        int n = GameCanvas.activeIndices[ammoType] & 0x1F;
        short n2 = frameTable[n][frameIndex * 3];
        short n3 = frameTable[n][frameIndex * 3 + 1];
        short n4 = frameTable[n][frameIndex * 3 + 2];
        // The spawn point comes from frameIndex and ammoType as they were before the cursorTable
        // check below replaces them.
        int n5 = n2 + tileToX(ammoType);
        int n6 = n3 + tileToY(ammoType);
        boolean b2 = false;
        // cursorTable has 11 bytes per level; bytes 5 and 6 give that level's start ammoType and
        // frameIndex, and a change there is persisted further down.
        if (frameIndex != GameCanvas.cursorTable[levelIndex * 11 + 6] || ammoType != GameCanvas.cursorTable[levelIndex * 11 + 5]) {
            frameIndex = GameCanvas.cursorTable[levelIndex * 11 + 6];
            ammoType = GameCanvas.cursorTable[levelIndex * 11 + 5];
            b2 = true;
        }
        if (canSave) {
            advanceScript();
            // Place the player beside the flagged actor with the highest order in list 3
            Actor actor = entityLists[3];
            int n7 = -1;
            Actor player = null;
            while (actor != null) {
                if ((actor.flags & 0x800) != 0x0 && actor.spawnOrder > n7) {
                    player = actor;
                    n7 = actor.spawnOrder;
                }
                actor = actor.next;
            }
            GameCanvas.player = obtainUnit(3);
            final byte b3 = player.attrs[1];
            final int min = Math.min(player.stats[4], player.stats[5]);
            int max;
            // Multiplying by 8 and dividing by 4 doubles the larger size; it is added to the 8.8
            // position before the shift. For example, 512 gives 1024, which moves the spawn 4
            // pixels.
            final int n8 = ((max = Math.max(player.stats[4], player.stats[5])) << 3) / 4;
            final int n9 = (Actor.directions[b3 << 1] > 0) ? 1 : ((Actor.directions[b3 << 1] == 0) ? 0 : -1);
            final int n10 = (Actor.directions[(b3 << 1) + 1] > 0) ? 1 : ((Actor.directions[(b3 << 1) + 1] == 0) ? 0 : -1);
            int n11 = player.posX + n9 * n8 >> 8;
            int n12 = player.posY + n10 * n8 >> 8;
            // An even spawn order adds a further offset of min * 3 / 2 in pixels along the swapped
            // direction signs. For example, min 512 gives 3 pixels.
            if ((n7 + 1 & 0x1) != 0x0) {
                n11 += n10 * (min * 3) / 2 >> 8;
                n12 += n9 * (min * 3) / 2 >> 8;
            }
            GameCanvas.player.init((byte)4, n11, n12, GameCanvas.sprites[14], 1, (byte)1, 3, -1, -1, 40, -1);
            GameCanvas.player.setDirection(b3);
            // attrs[14] must name the frameIndices triple for sprite 14, frame 1, which matches
            // the init call above; if no triple matches, attrs[14] is left unchanged.
            for (int n13 = 0; n13 < GameCanvas.frameIndices.length / 3; ++n13) {
                if (GameCanvas.frameIndices[n13 * 3] == 14 && GameCanvas.frameIndices[n13 * 3 + 1] == 1) {
                    GameCanvas.player.attrs[14] = (byte)n13;
                    break;
                }
            }
            GameCanvas.active = false;
            for (int n14 = 0; n14 < 4; ++n14) {
                GameCanvas.animTable[n14] = 0;
            }
            GameCanvas.playerSlot = 3;
            GameCanvas.actorList[GameCanvas.playerSlot] = GameCanvas.player;
            Actor.controlMode = 5;
        }
        else {
            if (GameCanvas.player == null) {
                GameCanvas.player = new Actor();
            }
            else {
                GameCanvas.player.reset();
            }
            GameCanvas.player.init((byte)5, n5, n6, GameCanvas.sprites[2], 0, (byte)1, 2, 1536, 32767, 100, -1);
            GameCanvas.player.setDirection(n4);
            GameCanvas.player.stats[0] = GameCanvas.shotSpeed;
            final Actor player2 = GameCanvas.player;
            // Clears bits 0x08 and 0x10.
            player2.flags &= 0xFFFFFFE7;
            GameCanvas.player.attrs[3] = 0;
            tickSlotTimers();
            for (int n15 = 0; n15 < 1; ++n15) {
                if (GameCanvas.flags[n15] > 0) {
                    spawnItem(GameCanvas.flags[n15]);
                }
            }
            // A non-negative cursor swaps control: the unit just built becomes target and a pooled
            // unit becomes player. Resetting cursor to -1 makes this happen once.
            if (GameCanvas.cursor >= 0) {
                GameCanvas.target = GameCanvas.player;
                randomRange(GameCanvas.target.attrs[10], GameCanvas.target.attrs[9]);
                GameCanvas.player = obtainUnit(3);
                GameCanvas.player.init((byte)4, n5, n6, GameCanvas.sprites[GameCanvas.frameIndices[GameCanvas.cursor * 3]], GameCanvas.frameIndices[GameCanvas.cursor * 3 + 1], (byte)1, 3, -1, -1, 40, -1);
                GameCanvas.player.difficulty = GameCanvas.difficulty;
                GameCanvas.player.setDirection(n4);
                GameCanvas.player.attrs[14] = GameCanvas.cursor;
                GameCanvas.player.stats[0] = GameCanvas.aimAngle;
                GameCanvas.player.setState(0);
                if (GameCanvas.cursor == 0) {
                    final Actor player3 = GameCanvas.player;
                    player3.flags |= 0x20;
                }
                GameCanvas.active = false;
                notifyEvent(GameCanvas.player, 1);
            }
            GameCanvas.cursor = -1;
        }
        updateHud();
        if (b2) {
            persistState(true);
        }
        GameCanvas.cursorUnit = GameCanvas.player;
        // 30720 and 34432 are 120 and 134.5 pixels in 8.8 form, so the player is centred
        // horizontally on the 240-pixel screen. updateViewport reads cameraX and cameraY, so the
        // camera has to be set first.
        setCamera(GameCanvas.player.posX - 30720, GameCanvas.player.posY - 34432);
        // Marking every slot -1 makes updateViewport treat all four tiles as new, so each one
        // spawns its entities.
        for (n = 0; n < 4; ++n) {
            GameCanvas.scoreTableB[n] = -1;
            GameCanvas.prevTiles[n] = -1;
        }
        updateViewport();
        setCamera(GameCanvas.player.posX - 30720, GameCanvas.player.posY - 34432);
        GameCanvas.animSpeed = 6;
        GameCanvas.animFrames = 4;
        GameCanvas.minRatio = GameCanvas.byteTableC[0];
        if (GameCanvas.canSave) {
            GameCanvas.animSpeed = (GameCanvas.animFrames = (GameCanvas.minRatio = 0));
        }
        else {
            trySpawnEnemy();
            trySpawnAttacker();
        }
        GameCanvas.dirtyFlags = 255;
        if (b) {
            if (GameCanvas.bonus == 0) {
                GameCanvas.levelIndex2 = -1;
                GameCanvas.chargeTimer = -1;
                GameCanvas.pendingText = (GameCanvas.lastDialog = (GameCanvas.dialogLineA = (GameCanvas.dialogLineB = "")));
                GameCanvas.textScroll = 0;
            }
            clearMessages();
        }
    }
    
    private static void addScore(final int coins) {
        GameCanvas.coins += coins;
        GameCanvas.difficultyLevel = 0;
        // byteTableG thresholds are in units of 10000 coins. The loop counts the thresholds the
        // balance exceeds, and the decrement makes that a zero-based tier. A balance at or below
        // the first threshold gives -1.
        while (GameCanvas.difficultyLevel < GameCanvas.byteTableG.length && GameCanvas.coins > GameCanvas.byteTableG[GameCanvas.difficultyLevel] * 10000) {
            ++GameCanvas.difficultyLevel;
        }
        --GameCanvas.difficultyLevel;
        if (GameCanvas.coins > 999999999) {
            GameCanvas.coins = 999999999;
        }
        else if (GameCanvas.coins < 0) {
            // Sell owned items until the balance is no longer negative
            int n = 0;
            for (int i = 0; i < 7; ++i) {
                if (GameCanvas.costTable[i * 10 + 5] >= 0) {
                    // Each sale refunds 90% of 100 * cost * price / 2. For example, cost 3 and
                    // price 40 give 6000, so 5400 is refunded.
                    final int n2 = 100 * GameCanvas.costTable[i * 10] * GameCanvas.priceTable[i * 5 + 2] / 2;
                    // This recursive call recomputes difficultyLevel and runs the negative-balance
                    // handling again if the refund is not enough.
                    addScore(n2 * 90 / 100);
                    GameCanvas.costTable[GameCanvas.lastBonusSlot * 10 + 5] = -1;
                    GameCanvas.costTable[GameCanvas.lastBonusSlot * 10 + 6] = 0;
                    GameCanvas.costTable[GameCanvas.lastBonusSlot * 10 + 7] = 0;
                    n = 1;
                    if (GameCanvas.coins > 0) {
                        break;
                    }
                }
            }
            if (GameCanvas.bought) {
                resetTimers();
                addScore(25000);
                GameCanvas.bought = false;
                n = 1;
            }
            if (n == 1) {
                GameCanvas.pendingText = getString(200);
                GameCanvas.delayCounter = -1;
                GameCanvas.textScroll = 0;
            }
        }
        // Any balance still negative after the sales is clamped to zero.
        if (GameCanvas.coins < 0) {
            GameCanvas.coins = 0;
        }
    }
    
    private static void updateViewport() {
        currentLevel = tileType(GameCanvas.player.posX, GameCanvas.player.posY);
        // Converts the 8.8 position to pixels and rounds down to the tile grid. For example, 90 px
        // with tileWidth 64 gives 64.
        GameCanvas.camX = (GameCanvas.player.posX >> 8) / GameCanvas.tileWidth * GameCanvas.tileWidth;
        GameCanvas.camY = (GameCanvas.player.posY >> 8) / GameCanvas.tileHeight * GameCanvas.tileHeight;
        for (int i = 0; i < 4; ++i) {
            // Each slot samples a camera-relative point from offsetTable, shifted back into 8.8
            // form.
            GameCanvas.levelScores[i] = tileType(GameCanvas.cameraX + GameCanvas.offsetTable[i << 1] << 8, GameCanvas.cameraY + GameCanvas.offsetTable[(i << 1) + 1] << 8);
            GameCanvas.prevTiles[i] = GameCanvas.scoreTableB[i];
            GameCanvas.scoreTableB[i] = tileIndex(GameCanvas.cameraX + GameCanvas.offsetTable[i << 1] << 8, GameCanvas.cameraY + GameCanvas.offsetTable[(i << 1) + 1] << 8);
            // Only spawn for a tile that was not already loaded in another slot
            if (GameCanvas.prevTiles[i] != GameCanvas.scoreTableB[i]) {
                boolean b = false;
                // Slots after i still hold their values from the previous call when they are
                // compared here.
                for (int j = 0; !b && j < 4; ++j) {
                    if (GameCanvas.prevTiles[j] == GameCanvas.scoreTableB[i] || (j != i && GameCanvas.scoreTableB[j] == GameCanvas.scoreTableB[i])) {
                        b = true;
                    }
                }
                if (!b) {
                    spawnTileEntities(GameCanvas.levelScores[i], GameCanvas.scoreTableB[i]);
                }
            }
        }
    }
}
