import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: shared data tables, the screen state machine and the pause menu.
public final class GameCanvas extends Canvas implements Runnable
{    
    /*
     * Static fields
     */
    static int   frameDelay  = 100;

    /** Tables loaded from the "/e" archive. */
    private static int[] damageTable;
    private static byte[] miscData;
    private static int[] cooldownTable;
    private static byte[] byteTableA;
    private static byte[] byteTableB;
    private static byte[] byteTableC;
    private static byte[] byteTableD;
    private static int[] intTableC;
    static byte[] byteTableE;
    private static byte[] byteTableF;
    static short[] bonusTable2;
    private static short[] hitThresholds;
    static short[] shortTableI;
    static short[] frameData3;
    static short[] accelTable;
    static short[] shortTableI2;
    private static short[] itemValues;
    private static short[] enemySpeeds;
    private static short[] shortTableO;
    private static short[] shortTableP;
    private static byte[] byteTableG;
    private static int[] bonusTable;
    private static byte[] byteTableH;
    private static short[] baseValues;
    private static short[] payRates;
    private static byte[] byteTableI;
    private static byte[] byteTableJ;
    private static short[] defaultItems;

    private static Random random;
    /**
     * 256 ints read once from "/a" during loading.
     */
    private static int[] randomTable;
    private static int optionSound;
    /**
     * Sound index held back while the pause menu is up; -1 when none.
     */
    private static int pendingKey = -1;

    /**
     * -1 releases data and ends, 0 and 1 boot, 2 loads, 3 to 5 are front-end menus, 6 loads a
     * game, 9 is the pause menu and 14 runs InputRecorder.
     */
    private static int gameState;
    /**
     * Written only by setState; setStateQuiet leaves it alone.
     */
    private static int previousState;
    /**
     * Meaning depends on the screen: target of a yes/no dialog (-1 quit, -2 new game, 6 reload),
     * or 2 to reopen the pause settings page.
     */
    private static int nextState;
    private static byte currentIndex;
    private static int choiceIndex;
    private static boolean confirmPending;
    static boolean running = true;

    /** Intro screen/sprite/image assets. */
    private static SpriteSheet introSprite;
    private static Animation introFader;
    private static Image backgroundImage;
    private static SpriteSheet assets;
    private static boolean bonusUnlocked;
    private static Menu controller;
    private static SpriteSheet bonusSprite;
    private static int menuItemCount;
    private static int frameCounter;
    private static int menuTimer;
    private static byte vibrationOn = 1;
    static Graphics graphics;
    /**
     * A negative entry is a press. Entry 3 moves the cursor back, 9 forward, 6 and 14 confirm, and
     * 13 backs out.
     */
    private static byte[] keyStates;
    static long frameCounter3;
    static long elapsedTicks;
    private static boolean soundEnabled2 = true;
    private static boolean showLogo = true;
    static int[][] cellFlagsO;
    static int[][] cellFlagsP;
    static short[][] shortGridA;
    static short[][] blockedTiles;
    static short[][] collisionData;
    static byte[][] animFrames3;
    static byte[][] byteGridB;
    private static byte[] byteTableK;
    private static byte[][] byteGridC;
    private static boolean[] flagArray;
    private static byte[][] byteGridD;
    static int currentLevel2;
    static short[][] mapFlags;
    static byte[] buffer;
    private static int counter;
    static boolean paused3;
    static SpriteSheet[] sprites;
    static int timer;
    /**
     * One-shot redraw request; updateState clears it after a frame in which it was already set,
     * once no banner is active.
     */
    public static boolean paused;
    private static boolean exitRequested;
    static byte lastSlot;
    static byte cursor;
    static final int[] frameOffsets;
    private static SpriteSheet mainSprite;
    static SpriteSheet bonusEntity;
    public static int dirtyFlags;
    private static short[] shortTableT;
    private static int[] gradientTop;
    private static short[] shortTableU;
    private static int[] gradientBottom;
    public static boolean bannerActive;
    static short[] costs;
    private static short[][] columnBounds;
    static int levelIndex2;
    static boolean canSave;
    static boolean aiming;
    private static int timer2;
    static int activeCount;
    static final Actor[] activeSlots;
    private static String lastDialog;
    private static int bonus;
    static final Actor[] entityLists;
    public static int animFrames;
    static int tileHeight;
    private static int[] focusSlots;
    /** Offscreen rendering buffer. */
    private static Image offscreenImage;
    static Graphics offscreenGraphics;
    private static int currentMap;
    private static int[] paletteColors;
    /** Camera offsets. */
    static int cameraLeft;
    static int cameraTop;

    /**
     * Enters a state from scratch: remembers the old one and zeroes sub-state, cursor and frame
     * count. clearCounters needs graphics, so it is skipped before the first paint.
     */
    static void setState(int state)
    {
        previousState = gameState;
        gameState = state;
        currentIndex = 0;
        choiceIndex = 0;
        frameCounter = 0;

        if (graphics != null)
        {
            clearCounters();
        }

        layoutButtons();
    }

    /**
     * Changes state but keeps previousState, sub-state, cursor and frame count; callers reset what
     * they need themselves.
     */
    private static void setStateQuiet(int state)
    {
        gameState = state;

        if (graphics != null)
        {
            clearCounters();
        }

        layoutButtons();
    }

    /**
     * Runs one frame of the screen state machine. currentIndex is the sub-state and choiceIndex
     * the cursor or loading step within the current gameState.
     */
    private static void updateState()
    {
        boolean wasPaused  = paused;
        
        stateSwitch:
        switch (gameState)
        {
            /**
             * Release loaded data before quitting
             */
            case -1:
                // State is persisted before the tables and images are released.
                persistState(true);
                clearQueues();
                focusSlots     = null;
                randomTable    = null;
                random         = null;
                backgroundImage = null;

                break;

            case 0:
                // Painter and listener are registered before the Menu is created.
                ControlWidget.setPainter( GloftGAN2.engine);

                Menu.setListener( GloftGAN2.engine);

                controller = new Menu();
                
                setState(1);
                break;

                /**
                 * LOAD_START
                 */
            case 1:
                // Every path through these sub-steps ends with break stateSwitch, so control never
                // falls into case 2 below.
                switch (currentIndex)
                {
                    case 0:
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        currentIndex++;

                        break stateSwitch;

                    // If loading fails, currentIndex stays at 1 and the load is tried again next
                    // frame. On success this step falls through into default, so currentIndex
                    // advances twice and the first fade frame is drawn in the same tick.
                    case 1:
                        try
                        {
                            openArchive("/t");
                            byte[] buffer = readEntry(1);
                            introSprite = new SpriteSheet();

                            introSprite.load(buffer, 0);
                            introSprite.buildCache(0, 0, -1, -1);
                            introSprite.finishLoading();
                            introFader = new Animation(introSprite, 120, 160);
                        }
                        catch (Exception ignored)
                        {
                            break stateSwitch;
                        }

                        currentIndex++;

                    default:
                        currentIndex++;

                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(0x00F8F8F8);
                        graphics.fillRect(0, 0, 240, 320);
                        introFader.advance();
                        introFader.render(graphics);

                        // setState(2) records 1 as previousState, which the loading screen uses to
                        // pick the first-boot progress scale and completion path. The intro
                        // references are dropped so System.gc can reclaim them.
                        if (introFader.isFinished())
                        {
                            setState(2);
                            introSprite = null;
                            introFader = null;
                            System.gc();
                        }

                        break stateSwitch;
                }

                /**
                 * LOADING
                 */
            case 2:
                // Loading runs one step per frame, picked by choiceIndex 0 to 6, and the bar is
                // redrawn after every step. Step 5 loads nothing and only advances the bar.
                if (choiceIndex == 0)
                {
                    bonusEntity = null;
                    System.gc();

                    // The lookup table and Random are created only once; later loading passes keep
                    // them. The table is exactly 256 ints from entry 0 of "/a".
                    if (randomTable == null)
                    {
                        openArchive("/a");
                        seekEntry(0);

                        if (randomTable != null)
                        {
                            randomTable = null;
                        }

                        randomTable = new int[256];

                        for (int idx = 0; idx < 256; idx++)
                        {
                            randomTable[idx] = readInt();
                        }

                        closeArchive();
                        random = new Random(System.currentTimeMillis());
                        System.gc();
                    }

                    currentMap = 1;
                    buildMiniMap();

                    // The offscreen buffer is cleared only when coming from the boot states; a
                    // reload from the game keeps its contents.
                    if (previousState < 2)
                    {
                        offscreenGraphics.setColor(0);
                        offscreenGraphics.setClip(0, 0, 240, 320);
                        offscreenGraphics.fillRect(0, 0, 240, 320);
                    }

                    counter = 0;
                }
                else if (choiceIndex == 1)
                {
                    // Actor.valueTable marks that all "/e" tables are loaded; the whole block is
                    // skipped while it is non-null.
                    if (Actor.valueTable == null)
                    {
                        openArchive("/e");
                        byte[][]  byteArrays  = readByteTable(0);
                        short[][] shortArrays = readShortTable(1);
                        int[][]   intArrays   = readIntTable(2);
                        closeArchive();
                        Actor.valueTable    = shortArrays[0];
                        Actor.rangeTable    = shortArrays[1];
                        itemValues    = shortArrays[2];
                        accelTable    = shortArrays[3];
                        shortTableI2  = shortArrays[4];
                        enemySpeeds   = shortArrays[5];
                        bonusTable2    = shortArrays[6];
                        hitThresholds   = shortArrays[7];
                        shortTableI   = shortArrays[8];
                        frameData3    = shortArrays[9];
                        shortTableT  = shortArrays[10];
                        shortTableU  = shortArrays[11];
                        // Short arrays 12 to 16 become the five mapFlags rows and 21 to 26 the six
                        // columnBounds rows, so the short table must hold at least 29 arrays; the
                        // int table needs 8 and the byte table 17.
                        mapFlags  = new short[5][];

                        for (int idx = 0; idx < 5; idx++)
                        {
                            mapFlags[idx] = shortArrays[idx + 12];
                        }

                        baseValues  = shortArrays[17];
                        shortTableO = shortArrays[18];
                        shortTableP = shortArrays[19];
                        costs    = shortArrays[20];
                        columnBounds  = new short[6][];

                        for (int idx = 0; idx < 6; idx++)
                        {
                            columnBounds[idx] = shortArrays[idx + 21];
                        }

                        defaultItems   = shortArrays[27];
                        payRates    = shortArrays[28];
                        damageTable   = intArrays[0];
                        cooldownTable   = intArrays[1];
                        intTableC   = intArrays[2];
                        bonusTable   = intArrays[3];
                        paletteColors  = intArrays[4];
                        gradientTop   = intArrays[5];
                        gradientBottom   = intArrays[6];
                        Actor.paramTable   = intArrays[7];
                        byteTableA    = byteArrays[0];
                        byteTableB    = byteArrays[1];
                        byteTableE    = byteArrays[2];
                        byteTableF    = byteArrays[3];
                        byteTableI    = byteArrays[4];
                        byteTableJ    = byteArrays[5];
                        byteTableH    = byteArrays[6];
                        byteTableG    = byteArrays[7];
                        byteTableK  = byteArrays[8];
                        byteGridC    = new byte[2][];
                        byteGridC[0] = byteArrays[9];
                        byteGridC[1] = byteArrays[10];
                        // One flag per entry of byteGridC[0]; the array is sized from that row,
                        // not from a fixed count.
                        flagArray  = new boolean[byteGridC[0].length];
                        byteGridD    = new byte[2][];
                        byteGridD[0] = byteArrays[11];
                        byteGridD[1] = byteArrays[12];
                        Actor.flagTable    = byteArrays[13];
                        miscData    = byteArrays[14];
                        byteTableD    = byteArrays[15];
                        byteTableC    = byteArrays[16];
                        System.gc();
                    }

                    // Strings are reloaded on every pass, even when the tables above were already
                    // in memory.
                    loadStrings(2);
                }
                else if (choiceIndex == 2)
                {
                    openArchive("/c");
                    
                    // The shared table is replaced on every pass; the main sheet itself is loaded
                    // only once.
                    short[] shortArray = readShortArray(3);
                    SpriteSheet.setSharedTable(shortArray);

                    if (mainSprite == null)
                    {
                        byte[] mainBuffer = readEntry(1);
                        mainSprite = new SpriteSheet();

                        mainSprite.load(mainBuffer, 0);
                        System.gc();

                        // A cache is built for every palette of the main sheet; the other sheets
                        // here cache a single palette.
                        for (int idx = 0; idx < mainSprite.paletteCount; idx++)
                        {
                            mainSprite.buildCache(idx, 0, -1, -1);
                        }

                        mainSprite.finishLoading();
                        mainSprite.setMode(4);
                        mainSprite.setOption(1);
                    }

                    closeArchive();
                }
                else if (choiceIndex == 3)
                {
                    // assets is reloaded on every pass because starting a game from the main menu
                    // drops it.
                    openArchive("/d");
                    byte[] assetsBuffer = readEntry(2);
                    assets = new SpriteSheet();
                    assets.load(assetsBuffer, 0);
                    closeArchive();
                    assets.buildCache(0, 0, -1, -1);
                    assets.finishLoading();
                }
                else if (choiceIndex == 6)
                {
                    loadSound(0);
                    closeArchive();
                }
                else if (choiceIndex == 4)
                {
                    // Entry 0 of "/t" is decompressed before Image.createImage sees it.
                    openArchive("/b");
                    byte[] bonusBuffer = readEntry(0);
                    bonusSprite = new SpriteSheet();
                    bonusSprite.load(bonusBuffer, 0);
                    openArchive("/t");
                    int offs = 0;
                    byte[] headerBuffer = readEntry(0);
                    byte[] bodyBuffer = decompress(headerBuffer);
                    backgroundImage = Image.createImage(bodyBuffer, 0, bodyBuffer.length);
                }

                // First boot spreads the steps over the full 240 pixels, e.g. step 3 draws 3 * 240
                // / 6 = 120. Later passes start near full: step 0 draws 30 * 240 / 35 = 205 and
                // step 5 draws 240.
                int fillProgress;

                if (previousState == 1)
                {
                    fillProgress = choiceIndex * 240 / 6;
                }
                else
                {
                    fillProgress = (30 + choiceIndex) * 240 / 35;
                }

                drawProgressBar(fillProgress);
                choiceIndex++;
                System.gc();

                // Seven steps in all; the check follows the increment, so it fires on the frame
                // that ran step 6.
                if (choiceIndex >= 7)
                {
                    if (previousState < 2)
                    {
                        persistState(false);

                        InputRecorder.init( GloftGAN2.instance,  GloftGAN2.engine, 240, 320);

                        // From first boot on, soundEnabled2 is true exactly when InputRecorder is
                        // unavailable; the main menu then skips row 2.
                        soundEnabled2 = !InputRecorder.isAvailable();
                        setState(3);
                        controller.setMenu(3, new Object[]
                                              {
                                                  Menu.TYPE_DOUBLE,
                                                  getString(2), getString(12), getString(13)
                                              });
                        controller.setLayout(120, 160, 200, 140, 10);
                        controller.setSelectedIndex(3);
                        // choiceIndex is set after setState, which would otherwise zero it.
                        choiceIndex = 1;
                    }
                    else
                    {
                        persistState(true);

                        // After a reload from the game, confirmPending sends play to state 13
                        // instead of the main menu; the main menu path also resets bonus and
                        // levelIndex2.
                        if (confirmPending)
                        {
                            setState(13);
                        }
                        else
                        {
                            setState(5);
                            bonus = 0;
                            levelIndex2  = -1;
                        }

                        if (!isPlaying())
                        {
                            playSound(0);
                        }
                    }
                }

                break;

                /**
                 * GMENU
                 */
            case 3:
                graphics.setColor(0);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);

                // A negative keyStates entry counts as a press; entries 6 and 14 both confirm
                // throughout this class.
                if ((keyStates[6] < 0) || (keyStates[14] < 0))
                {
                    System.out.println("MENU.k_enable_yes0");

                    if (choiceIndex != 0)
                    {
                        System.out.println("MASTERVOLUMEN EN 0 2");
                    }

                    persistState(true);
                    playSound(0);
                    setState(4);
                    controller.setMenu(4, new Object[]
                                          {
                                              Menu.TYPE_NONE
                                          });
                }

                break;

                /**
                 * GMENU 2
                 */
            case 4:
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(backgroundImage, 120, 0, 17);
                mainSprite.setPalette(0);

                // Bit 3 of frameCounter3 blinks the prompt: drawn for 8 frames, hidden for the
                // next 8.
                if ((frameCounter3 & 8L) == 0L)
                {
                    mainSprite.drawFrame(graphics, 3, 120, 280, 17);
                }

                if (keyStates[6] < 0)
                {
                    nextState = -1;
                    setState(5);
                }

                playSound(0);

                break;

                /**
                 * GMENU 2_2
                 */
            case 5:

                playSound(0);

                subStateSwitch:
                switch (currentIndex)
                {
                    case 0:
                        dirtyFlags = 1;

                        // The cursor starts on row 1 (continue) when bonusUnlocked, otherwise on
                        // row 0.
                        if (bonusUnlocked)
                        {
                            choiceIndex = 1;
                        }
                        else
                        {
                            choiceIndex = 0;
                        }

                        currentIndex = 1;
                        // menuItemCount stays 7 even when the built menu lists fewer rows; hidden
                        // rows are passed over by the cursor code below rather than left out of
                        // the count.
                        menuItemCount = 7;
                        getString(11);
                        initFlags();

                        String controllerKeyword = getString(6);

                        switch (InputRecorder.getMode())
                        {
                            case 0:

                                controllerKeyword = getString(169);

                                break;

                            case 1:

                                controllerKeyword = getString(168);

                                break;
                        }

                        if (bonusUnlocked)
                        {
                            if (InputRecorder.getMode() != -1)
                            {
                                controller.setMenu(5, new Object[]
                                                      {
                                                          Menu.TYPE_TRIPLE,
                                                          getString(11), getString(4), getString(5),
                                                          new Object[]
                                                          {
                                                              Menu.OPTION_ACTION, controllerKeyword
                                                          }, getString(7), getString(8), getString(9), getString(10)
                                                      });
                            }
                            else
                            {
                                controller.setMenu(5, new Object[]
                                                      {
                                                          Menu.TYPE_TRIPLE,
                                                          getString(11), getString(4), getString(5), getString(7), getString(8), getString(9), getString(10)
                                                      });
                            }
                            
                            controller.setSelectedIndex(3);
                        }
                        else
                        {
                            if (InputRecorder.getMode() != -1)
                            {
                                controller.setMenu(5, new Object[]
                                                      {
                                                          Menu.TYPE_TRIPLE,
                                                          getString(11), getString(4),
                                                          new Object[]
                                                          {
                                                              Menu.OPTION_ACTION, controllerKeyword
                                                          }, getString(7), getString(8), getString(9), getString(10)
                                                      });
                            }
                            else
                            {
                                controller.setMenu(5, new Object[]
                                                      {
                                                          Menu.TYPE_TRIPLE,
                                                          getString(11), getString(4), getString(7), getString(8), getString(9), getString(10)
                                                      });
                            }
                            
                            controller.setSelectedIndex(2);
                        }
                        
                        controller.setLayout(120, 210, 200, 140, 10);
                        break;

                    case 1:
                        if ((keyStates[6] >= 0) && (keyStates[14] >= 0))
                        {
                            break;
                        }

                        switch (choiceIndex)
                        {
                            case 0:

                                /** New game */
                                
                                if (bonusUnlocked)
                                {
                                    // With progress present a new game needs confirmation;
                                    // nextState -2 marks the dialog as the new-game one, so
                                    // substate 6 resets instead of quitting.
                                    nextState = -2;
                                    getString(4);
                                    currentIndex = 6;
                                    dirtyFlags = 1;
                                    choiceIndex = 1;
                                    menuItemCount = 2;
                                    getString(17);
                                    controller.setMenu(6, new Object[]
                                                          {
                                                              Menu.TYPE_DOUBLE, getString(17), getString(12), getString(13)
                                                          });
                                    controller.setLayout(120, 210, 200, 140, 10);
                                    controller.setSelectedIndex(3);
                                }
                                else
                                {
                                    // Without progress the game is reset at once and substate 5
                                    // starts loading next frame.
                                    currentIndex = 5;
                                    resetGame();
                                    controller.setMenu(-1, new Object[]
                                                          {
                                                              Menu.TYPE_NONE
                                                          });
                                }

                                break;

                            case 1:

                                /** Continue */
                                
                                if (bonusUnlocked)
                                {
                                    // Continue does nothing without bonusUnlocked; break
                                    // subStateSwitch lets the cursor code run instead.
                                    currentIndex = 5;
                                    controller.setMenu(-1, new Object[]
                                                          {
                                                              Menu.TYPE_NONE
                                                          });
                                    break;
                                }

                                break subStateSwitch;

                            case 2:

                                drawDigits();
                                InputRecorder.open(getString(0), 0);
                                // showLogo false makes state 14 skip its logo screen and go
                                // straight to InputRecorder.
                                showLogo = false;
                                controller.setMenu(-1, new Object[]
                                                      {
                                                          Menu.TYPE_NONE
                                                      });
                                setState(14);
                                break;

                            case 3:

                                /** Settings */
                                
                                currentIndex = 2;
                                dirtyFlags = 1;

                                getString(7);
                                menuItemCount = 2; /** Amount of menu options */
                                choiceIndex = 0; /** Cursor position */
                                
                                controller.setMenu(2, new Object[]
                                                      {
                                                          Menu.TYPE_DOUBLE, getString(7),
                                                          new Object[]
                                                          {
                                                              Menu.OPTION_SPIN, getString(18), getString(13), getString(12)
                                                          },
                                                          new Object[]
                                                          {
                                                              Menu.OPTION_SPIN, getString(19), getString(13), getString(12)
                                                          },
                                                          new Object[]
                                                          {
                                                              Menu.SOFTKEYS, null, null, Menu.ICON_FIRST
                                                          }
                                                      });
                                // Spin rows 3 and 4 start from the stored settings: sub-index 0 or
                                // 1 for sound, 2 or 3 for vibration.
                                controller.setSubIndex(3, optionSound == 0 ? 0 : 1);
                                controller.setSubIndex(4, vibrationOn == 0 ? 2 : 3);
                                controller.setLayout(120, 200, 200, 100, 10);
                                
                                break subStateSwitch;

                            case 4:
                                setState(12);
                                controller.setMenu(12, new Object[]
                                                      {
                                                          Menu.TYPE_SINGLE, getString(8),
                                                          new Object[]
                                                          {
                                                              Menu.OPTION_LIST, null, getString(146),
                                                              getString(148), getString(150),
                                                              getString(152), getString(154), getString(156)
                                                          },
                                                          new Object[]
                                                          {
                                                              Menu.SOFTKEYS, null, null, Menu.ICON_FIRST
                                                          }
                                                      });
                                controller.setLayout(120, 40, 120, 30, 0);
                                break;

                            case 5:
                                setState(13);
                                controller.setMenu(13, new Object[]
                                                      {
                                                          Menu.TYPE_SINGLE, getString(9),
                                                          new Object[]
                                                          {
                                                              Menu.OPTION_LIST, null, "", "", ""
                                                          },
                                                          new Object[]
                                                          {
                                                              Menu.SOFTKEYS, null, null, Menu.ICON_FIRST
                                                          }
                                                      });
                                controller.setLayout(120, 40, 120, 30, 0);
                                break;

                            case 6:

                                /** Exit game */
                                
                                nextState = -1;

                                getString(10);
                                currentIndex = 6;
                                choiceIndex = 1;
                                dirtyFlags = 1;
                                menuItemCount = 2;
                                getString(16);
                                controller.setMenu(6, new Object[]
                                                      {
                                                          Menu.TYPE_DOUBLE, getString(16), getString(12), getString(13)
                                                      });
                                controller.setLayout(120, 210, 200, 140, 10);
                                controller.setSelectedIndex(3);
                                break;

                            default:
                                break subStateSwitch;
                        }

                        // Once an item has been acted on, the rest of case 5 is skipped this
                        // frame, so the cursor cannot also move. Items that use break
                        // subStateSwitch still reach the cursor code.
                        break stateSwitch;

                    case 2:
                        if ((keyStates[6] >= 0) && (keyStates[14] >= 0))
                        {
                        }
                        else
                        {
                            switch (choiceIndex)
                            {
                                case 0:
                                    toggleVolume();

                                    break;

                                case 1:
                                    // 1 - vibrationOn keeps the value at 0 or 1.
                                    vibrationOn = (byte) (1 - vibrationOn);
                                    System.out.println("Vibration");
                                    vibrate2(4000);
                                    break;
                            }
                        }

                        // Backing out saves the settings and returns to substate 0, which rebuilds
                        // the main menu next frame.
                        if (keyStates[13] < 0)
                        {
                            System.gc();
                            saveGame();
                            nextState = 3;
                            currentIndex = 0;
                            break stateSwitch;
                        }

                        break;

                    case 4:
                        break;

                    case 5:

                        // Rows 0 and 1 both reach this substate: a fresh game after resetGame, or
                        // continue.
                        if ((choiceIndex == 0) || (choiceIndex == 1))
                        {
                            currentLevel2 = 0;
                            lastSlot = -1;
                            cursor = -1;
                            // Menu-only sheets, images and sound are dropped before the character
                            // sheet is loaded, so both are never held at once.
                            mainSprite = null;
                            backgroundImage = null;
                            assets = null;
                            drawDigits();

                            /** Release sound */
                            releaseSound(0);
                            
                            System.gc();
                            // setState(6) zeroes currentIndex and choiceIndex, which
                            // runLoadingStep starts from.
                            setState(6);
                            openArchive("/c");

                            // bonusEntity is kept across repeated passes here; loading step 0 in
                            // state 2 is what releases it.
                            if (bonusEntity == null)
                            {
                                byte[] charBuffer = readEntry(0);
                                bonusEntity = new SpriteSheet();
                                bonusEntity.load(charBuffer, 0);
                                System.gc();

                                bonusEntity.buildCache(1, 0, -1, -1);
                            }

                            bonusEntity.setMode(1);
                            bonusEntity.setOption(0);
                            closeArchive();

                            break stateSwitch;
                        }

                        break;

                        /**
                         * Confirmation dialog
                         */
                    case 6:

                        if ((keyStates[6] >= 0) && (keyStates[14] >= 0))
                        {
                            break;
                        }

                        // choiceIndex 0 is the accepting answer; the dialog opens on 1, the
                        // cancelling one.
                        if (choiceIndex == 0)
                        {
                            if (nextState == -1)
                            {
                                setState(-1);
                            }
                            else
                            {
                                canSave = false;
                                resetGame();
                                currentIndex = 5;
                                choiceIndex = 0;
                                dirtyFlags = 1;
                                controller.setMenu(-1, new Object[]
                                                      {
                                                          Menu.TYPE_NONE
                                                      });
                            }
                        }
                        else
                        {
                            // On cancel, nextState becomes 6 if it was the exit dialog and 0
                            // otherwise, and substate 0 rebuilds the menu next frame.
                            nextState = nextState == -1 ? 6 : 0;
                            currentIndex = 0;
                        }

                        break stateSwitch;

                    default:
                        currentIndex = 1;
                        getString(11);
                        dirtyFlags = 1;
                        break;
                }

                updateMainMenu();
                dirtyFlags = 2;

                // Up wraps from row 0 to the last row. Row 2 is tested before row 1 so one press
                // passes both hidden rows, e.g. 3 to 2 to 1 to 0.
                if (keyStates[3] < 0)
                {
                    if (--choiceIndex < 0)
                    {
                        choiceIndex = menuItemCount - 1;
                    }
                    
                    if (soundEnabled2 && (currentIndex == 1) && (choiceIndex == 2))
                    {
                        choiceIndex--;
                    }

                    if ((currentIndex == 1) && (choiceIndex == 1) && !bonusUnlocked)
                    {
                        choiceIndex--;
                    }

                    dirtyFlags = 4;
                    
                    // The up press ends the frame, so up and down together never both move the
                    // cursor.
                    break;
                }

                // Down wraps from the last row to 0; row 1 is tested before row 2 for the same
                // reason, e.g. 0 to 1 to 2 to 3. Rows are skipped only in substate 1.
                if (keyStates[9] < 0)
                {
                    choiceIndex = ++choiceIndex % menuItemCount;

                    if ((currentIndex == 1) && (choiceIndex == 1) && !bonusUnlocked)
                    {
                        choiceIndex++;
                    }

                    if (soundEnabled2 && (currentIndex == 1) && (choiceIndex == 2))
                    {
                        choiceIndex++;
                    }

                    dirtyFlags = 4;
                }
                
                break;

            case 6:
                System.out.println("s_game_loadingState = " + choiceIndex);
                System.out.println("s_game_subState = " + currentIndex);

                runLoadingStep();

                break;

            case 7:
                updateScreen();
                break;

            case 8:
                updateMenu();
                break;

            case 9:
                updateMenu2();
                break;

            case 10:
                renderBoard();
                break;

            case 11:
                checkLevelEnd();
                break;

            case 12:
            case 13:
                
                updateMenu3();  /** Update menu routine */                
                break;

            case 14:
                
                if (showLogo == true)
                {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    mainSprite.setPalette(0);
                    mainSprite.drawFrame(graphics, 158, 120, 106, 3);
                    mainSprite.drawFrame(graphics, 159, 120, 160, 3);
                    mainSprite.drawFrame(graphics, 29, 1, 319, 36);

                    if ((keyStates[6] < 0) || (keyStates[14] < 0))
                    {
                        InputRecorder.open(getString(0), 0);

                        showLogo = false;

                        setState(14);
                    }
                    
                    setState(14);

                    break;
                }
                
                // InputRecorder runs without the offscreen buffer; it is rebuilt at 270 x 288
                // before the main menu returns.
                offscreenGraphics = null;
                offscreenImage = null;
                System.gc();

                int keyCode = 0;

                // Direction keys map to codes only while no confirm key is pressed; a confirm
                // press always sends 25 and wins over directions.
                if ((keyStates[6] >= 0) && (keyStates[14] >= 0))
                {
                    if (keyStates[3] < 0)
                    {
                        keyCode = 21;
                    }
                    else if (keyStates[9] < 0)
                    {
                        keyCode = 32;
                    }
                    else if (keyStates[5] < 0)
                    {
                        keyCode = 23;
                    }
                    else if (keyStates[7] < 0)
                    {
                        keyCode = 24;
                    }
                    else if (keyStates[13] < 0)
                    {
                        keyCode = 26;
                    }
                }
                else
                {
                    keyCode = 25;
                }

                if (InputRecorder.handleKey(keyCode))
                {
                    offscreenImage = Image.createImage(270, 288);
                    offscreenGraphics = offscreenImage.getGraphics();
                    setState(5);
                }

                InputRecorder.paint(graphics);

                break;

            default:
                // Any unknown state shuts down through state -1.
                setState(-1);

                break;
        }

        /**
         * Switch to state 9 when requested
         */
        
        if (exitRequested)
        {
            // The request is consumed once; setState(9) stores the running state as previousState
            // so the pause menu can resume it.
            exitRequested = false;

            setState(9);
        }

        // Only a pause flag already set when the frame began is cleared, and only once no banner
        // is active; a flag set during this frame survives into the next.
        if (wasPaused && !bannerActive)
        {
            paused = false;
        }
        
        // Counted after any state change, so a state entered this frame sees frameCounter 1 on its
        // first own frame.
        frameCounter++;
        // The menu is painted last, over whatever the state drew.
        controller.paint(graphics);
    }

    /**
     * Pause menu, state 9. currentIndex 0 builds the list, 1 moves the cursor, 2 is the settings
     * page, 5 acts on choiceIndex and 6 is a yes/no dialog whose target is in nextState.
     */
    private static void updateMenu2()
    {
        // Here paused is a one-shot request: the game screen is drawn once more and dimmed with
        // black lines on every other row, clipped above 287 so the bottom bar is untouched.
        if (paused == true)
        {
            updateScreen();
            graphics.setClip(0, 0, 240, 287);
            graphics.setColor(0);

            for (int i = 0; i < 320; i += 2)
            {
                graphics.drawLine(0, i, 240, i);
            }

            paused = false;
        }

        // The bar at rows 287 to 319 is cleared except in the build and action substates.
        if ((currentIndex != 0) && (currentIndex != 5))
        {
            graphics.setColor(0);
            graphics.fillRect(0, 287, 240, 33);
        }

        switch (currentIndex)
        {
            case 0:
                choiceIndex = 0;

                // nextState 2 means the settings page was open, so it is reopened rather than the
                // list.
                if (nextState == 2)
                {
                    currentIndex = 2;
                }
                else
                {
                    currentIndex = 1;

                    if (lastDialog == "")
                    {
                        controller.setMenu(9, new Object[]
                                              {
                                                  Menu.TYPE_TRIPLE,
                                                  getString(45), getString(13), getString(14), getString(15), getString(17), getString(18), getString(19)
                                              });
                        controller.setLayout(120, 160, 200, 140, 10);
                    }
                    else
                    {
                        controller.setMenu(9, new Object[]
                                              {
                                                  Menu.TYPE_TRIPLE,
                                                  getString(45), getString(13), getString(14), getString(15), getString(16), getString(17), getString(18), getString(19)
                                              });
                        controller.setLayout(120, 160, 200, 140, 10);
                    }
                }

                graphics.setClip(0, 0, 240, 287);
                graphics.setColor(0);

                for (int i = 0; i < 320; i += 2)
                {
                    graphics.drawLine(0, i, 240, i);
                }

                drawDigits();

                return;

            case 1:
                if (keyStates[3] < 0)
                {
                    if (--choiceIndex < 0)
                    {
                        choiceIndex = 6;
                    }

                    if ((choiceIndex == 3) && (lastDialog == ""))
                    {
                        choiceIndex--;
                    }
                    else if ((choiceIndex == 1) && (aiming == true))
                    {
                        choiceIndex--;
                    }
                }

                if (keyStates[9] < 0)
                {
                    // Down wraps from row 6 to 0; row 1 is passed over while aiming.
                    choiceIndex = ++choiceIndex % 7;

                    if ((choiceIndex == 3) && (lastDialog == ""))
                    {
                        choiceIndex++;
                    }
                    else if ((choiceIndex == 1) && (aiming == true))
                    {
                        choiceIndex++;
                    }
                }

                // Back selects row 0 and moves to substate 5, which resumes the game.
                if (keyStates[13] < 0)
                {
                    choiceIndex = 0;
                    currentIndex = 5;
                }

                if ((keyStates[6] >= 0) && (keyStates[14] >= 0))
                {
                    return;
                }

                // A confirm press hands the current row to substate 5 for the next frame.
                currentIndex = 5;

                return;

            case 2:
                if (keyStates[3] < 0)
                {
                    if (--choiceIndex < 0)
                    {
                        choiceIndex = 1;
                    }
                }

                if (keyStates[9] < 0)
                {
                    choiceIndex = ++choiceIndex % 2;
                }

                if ((keyStates[6] >= 0) && (keyStates[14] >= 0))
                {
                }
                else
                {
                    switch (choiceIndex)
                    {
                        case 0:
                            toggleVolume();

                            break;

                        case 1:
                            vibrationOn = (byte) (1 - vibrationOn);
                            vibrate2(4000);
                            break;
                    }
                }

                // Backing out of settings returns to the list with nextState -1, so case 0
                // rebuilds it, and requests one redraw of the dimmed game.
                if (keyStates[13] < 0)
                {
                    currentIndex = 0;
                    choiceIndex = 0;
                    nextState = -1;
                    paused = true;
                    drawDigits();
                }

                break;

            case 5:
                switch (choiceIndex)
                {
                    case 0:
                        // All dirty bits are set so the whole game screen redraws once the overlay
                        // is gone.
                        dirtyFlags |= 0xff;
                        setCamera(cameraLeft, cameraTop);
                        // previousState is the state that was running when the pause menu was
                        // entered through setState(9).
                        setState(previousState);
                        bonusEntity.setPalette(1);

                        // Resuming sets paused again only when canSave is set, bonus is 0 and
                        // timer2 lies strictly between 0 and 4000.
                        if (canSave && (bonus == 0) && (timer2 > 0) && (timer2 < 4000))
                        {
                            paused = true;
                        }

                        // A sound held back while paused is played once on resume and then
                        // cleared.
                        if (pendingKey != -1)
                        {
                            playSound(pendingKey);
                            pendingKey = -1;
                        }

                        controller.setMenu(-1, new Object[]
                                              {
                                                  Menu.TYPE_NONE
                                              });

                        return;

                    case 1:
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        drawSkyGradient(152, 168);
                        bonusEntity.drawFrame(graphics, 0, 120, 160, 3);
                        // setStateQuiet keeps previousState pointing at the game state, so the
                        // screen entered here can go back to it.
                        setStateQuiet(10);
                        currentIndex = 0;
                        choiceIndex = 0;
                        controller.setMenu(-1, new Object[]
                                              {
                                                  Menu.TYPE_NONE
                                              });

                        return;

                    case 2:
                        // nextState 2 makes case 0 open the settings page next frame instead of
                        // the list.
                        currentIndex = 0;
                        nextState = 2;
                        paused = true;
                        controller.setMenu(2, new Object[]
                                              {
                                                  Menu.TYPE_DOUBLE, getString(15),
                                                  new Object[]
                                                  {
                                                      Menu.OPTION_SPIN, getString(33), getString(99), getString(98)
                                                  },
                                                  new Object[]
                                                  {
                                                      Menu.OPTION_SPIN, getString(34), getString(99), getString(98)
                                                  },
                                                  new Object[]
                                                  {
                                                      Menu.SOFTKEYS, null, null, Menu.ICON_FIRST
                                                  }
                                              });
                        controller.setSubIndex(3, optionSound == 0 ? 0 : 1);
                        controller.setSubIndex(4, vibrationOn == 0 ? 2 : 3);
                        controller.setLayout(120, 160, 200, 100, 10);

                        return;

                    case 3:
                        setStateQuiet(11);
                        menuTimer = 0;
                        controller.setMenu(11, new Object[]
                                              {
                                                  Menu.TYPE_NONE,
                                                  new Object[]
                                                  {
                                                      Menu.SOFTKEYS, null, null, Menu.ICON_FIRST
                                                  }
                                              });

                        return;

                    case 4:
                        setStateQuiet(12);
                        currentIndex = 0;
                        controller.setMenu(12, new Object[]
                                              {
                                                  Menu.TYPE_SINGLE, getString(17),
                                                  new Object[]
                                                  {
                                                      Menu.OPTION_LIST, null, getString(21), getString(23), getString(25), 
                                                      getString(27), getString(29), getString(31)
                                                  },
                                                  new Object[]
                                                  {
                                                      Menu.SOFTKEYS, null, null, Menu.ICON_FIRST
                                                  }
                                              });
                        controller.setLayout(120, 40, 120, 30, 0);
                        return;

                    case 5:
                        // Restart and quit both go through the dialog in substate 6; nextState 6
                        // reloads and -1 quits, and choiceIndex 1 opens it on the cancelling
                        // answer.
                        currentIndex = 6;
                        nextState = 6;
                        choiceIndex = 1;
                        paused = true;
                        controller.setMenu(6, new Object[]
                                              {
                                                  Menu.TYPE_DOUBLE, new StringBuffer().append(getString(20)).append(" ").append(getString(47)).toString(), getString(98),
                                                  getString(99)
                                              });
                        controller.setLayout(120, 160, 200, 140, 10);
                        controller.setSelectedIndex(3);
                        return;

                    case 6:
                        currentIndex = 6;
                        nextState = -1;
                        choiceIndex = 1;
                        paused = true;
                        controller.setMenu(6, new Object[]
                                              {
                                                  Menu.TYPE_DOUBLE, new StringBuffer().append(getString(19)).append(" ").append(getString(47)).toString(), getString(98),
                                                  getString(99)
                                              });
                        controller.setLayout(120, 160, 200, 140, 10);
                        controller.setSelectedIndex(3);

                        return;
                }

                return;

            case 6:
                if ((keyStates[6] >= 0) && (keyStates[14] >= 0))
                {
                }
                else
                {
                    if (choiceIndex == 0)
                    {
                        // Quitting persists state first; the reload path does not.
                        if (nextState == -1)
                        {
                            persistState(true);
                        }

                        setState(nextState);
                        nextState = 2;
                        // Cleared so no held-back sound plays after leaving the pause menu.
                        pendingKey = -1;
                        controller.setMenu(-1, new Object[]
                                              {
                                                  Menu.TYPE_NONE
                                              });
                    }
                    else
                    {
                        currentIndex = 0;
                        nextState = -1;
                        paused = true;
                    }
                }

                // Back cancels the dialog to the list without requesting a redraw of the game.
                if (keyStates[13] < 0)
                {
                    currentIndex = 0;
                    nextState = -1;
                    return;
                }

                break;
        }
    }
}
