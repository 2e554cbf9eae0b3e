import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Holds the game state in static fields. The helpers here read packed resource archives, decode
 * string banks, do table-based trigonometry and play sound clips.
 */
public final class GameCanvas extends Canvas implements Runnable {
	static int frameDelay = 100;
	/**
	 * Both scales are derived once at class load from the initial frameDelay of 100: 196608 / 200
	 * = 983 and 65536 / 200 = 327. Later changes to frameDelay do not update them.
	 */
	static final int scaleHigh = 196608 / (frameDelay << 1);
	private static int[] paletteColors;
	static final int scaleLow = 65536 / (frameDelay << 1);
	private static byte[] miscData;
	private static int[] cooldownTable;
	private static byte[] byteTableA;
	private static byte[] byteTableB;
	private static byte[] byteTableC;
	private static byte[] byteTableD;
	private static int[] bonusTable;
	static byte[] byteTableE;
	private static byte[] byteTableF;
	static short[] shortTableA;
	private static short[] shortTableB;
	static short[] shortTableC;
	static short[] shortTableD;
	private static short[] shortTableE;
	static short[] shortTableF;
	static short[] shortTableG;
	private static short[] shortTableH;
	private static short[] shortTableI;
	private static short[] shortTableJ;
	private static byte[] byteTableG;
	private static int[] randomTable;
	private static byte[] byteTableH;
	private static short[] shortTableO;
	private static short[] shortTableP;
	private static byte[] byteTableI;
	private static byte[] byteTableJ;
	private static short[] shortTableK;
	private static InputStream resourceStream;
	private static String archiveName;
	private static int entryCount;
	private static int[] entryOffsets;
	private static int entryPos;
	private static Random random;
	private static int[] sineTable;
	private static short stringCount;
	private static byte[] stringData;
	private static short[] stringOffsets;
	private static int stringBank;
	private static boolean soundEnabled = true;
	private static int currentSound = -1;
	private static Player soundPlayer;
	private static ByteArrayInputStream[] soundClips;
	private static String[] mimeTypes = { "audio/x-tone-seq", "audio/x-wav", "audio/midi", "audio/amr" };
	private static int optionSound;
	/**
	 * One priority per clip slot, matching the seven slots in soundClips.
	 */
	private static byte[] soundPriorities = { 0, 0, 0, 2, 1, 2, 1 };
	private static int pendingKey = -1;
	private static int gameState;
	private static int nextState;
	private static int previousState;
	private static byte levelIndex;
	private static int selectedOption;
	private static boolean pendingExit = false;
	static boolean showLogo = true;
	static boolean running = true;
	private static SpriteSheet mainSprite;
	private static Picture picture;
	private static Image markerImage;
	private static SpriteSheet introSprite;
	private static boolean introShown;
	private static Dialog dialog = null;
	private static SpriteSheet assets;
	private static int camOriginX;
	private static int camOriginY;
	private static int camWidth;
	private static int camHeight;
	private static int inputDelay;
	private static byte controlMode = 1;
	private static String pendingText;
	static Graphics graphics = null;
	private static byte[] keyStates;
	private static byte[] keyPending;
	private static int lastKey;
	private static boolean repaintRequested = false;
	private static boolean paused2 = false;
	private static boolean paused3 = false;
	private static long frameStartMillis;
	private boolean started = false;
	static long frameCounter3 = 0L;
	static long elapsedTicks = 0L;
	private static long elapsedMillis = 0L;
	private static long lastTickMs = 0L;
	private static boolean skipNextRelease = true;
	private static boolean released = true;
	static int[][] miscValues;
	static int[][] hitFlags;
	private static short[][] columnBounds;
	private static short[][] layerData;
	static short[][] tileLayer;
	private static short[][] spawnData;
	private static short[][] commandBanks;
	private static short[][] itemTable;
	static short[][] decorations;
	static short[][] enemySpawns;
	private static short[][] blockedTiles;
	private static short[][] collisionData;
	static byte[][] frameData;
	static byte[][] animData;
	private static byte[] cursorTable;
	private static int[] levelVariants = { 18, 18 };
	private static String[] resourcePaths = { "/d", "/i", "/j", "/k", "/l", "/m", "/p" };
	private static byte[] activeItems;
	private static byte[][] moveTable;
	private static boolean[] flagArray;
	private static byte[][] byteGrid;
	static int currentLevel;
	static short[][] mapFlags;
	private static int mapWidth;
	static byte[] activeIndices;
	private static int mapHeight;
	static boolean gameOver;
	static SpriteSheet[] sprites;
	private static int[] spriteIds;
	static int offsetX;
	static int offsetY;
	private static int countdown;
	static int animPhase;
	private static int levelIndex2;
	static boolean inMenu;
	static int touchX;
	static int touchY;
	private static int scrollX;
	private static int scrollY;
	private static int scrollSpeed;
	private static long deathStartMillis;
	private static boolean hudDirty;
	private static boolean hudVisible;
	public static boolean paintPending;
	private static boolean menuDirty;
	private static boolean wasInGame;
	private static Graphics bufferGraphics;
	private static boolean fading;
	private static int fadeLevel;
	private static int fadeTarget;
	private static int fadeSpeed;
	private static boolean[] disabledFlags;
	private static int[] keyActions;
	private static int[] menuKeys;
	static Actor player;
	static Actor target;
	static byte cursor;
	static byte lastSlot;
	static byte frameIndex2;
	static byte difficulty;
	static byte weather;
	static byte shootType;
	static short inputFlags;
	static final int[] frameOffsets;
	static short tempShort;
	static int scoreDelta;
	static Actor target2;
	static Actor cursorUnit;
	static Actor focus;
	static Actor focus2;
	private static Actor tempActor;
	static int cameraX;
	static int cameraY;
	static int cameraLeft;
	static int cameraTop;
	private static int cameraVelX;
	private static int cameraVelY;
	static int cursorIndex;
	private static byte fadeStart;
	private static byte fadeEnd;
	static boolean paused;
	static boolean active;
	static boolean targetVisible;
	static boolean targetDead;
	static boolean bestAchieved;
	private static boolean menuLocked;
	private static boolean bonusUnlocked;
	private static byte difficultyIndex;
	static int bonus;
	private static int lastZone;
	private static long messageStart;
	private static int[] screenCorners;
	static final int[] viewBounds;
	private static int[] prevBounds;
	static final int[] drawBounds;
	private static int dragStartX;
	private static int dragStartY;
	private static byte[] achievementFlags;
	private static int selectedAchievement;
	private static int achievementTimer;
	private static Picture titlePicture;
	private static Picture backgroundPicture;
	private static Picture framePicture;
	private static SpriteSheet hudSprite;
	private static SpriteSheet iconSprite;
	static SpriteSheet bonusSprite;
	private static String[] hudStrings;
	private static int[] hudValues;
	private static int hudCount;
	private static int hudIndex;
	public static int selectedItem;
	private static boolean dialogOpen;
	private static short[] shortTableT;
	private static int[] comboPattern;
	private static short[] shortTableU;
	private static int[] moveOrder;
	public static int screenHeight;
	public static boolean fullScreen;
	private static int textX;
	private static int textY;
	private static int textWidth;
	private static int textHeight;
	private static int textLine;
	private static int textLineCount;
	private static int textScroll;
	private static int textSpeed;
	private static int textColor;
	private static int textTimer;
	private static String message;
	private static long messageTime;
	static short[] itemPrices;
	private static short[][] shopItems;
	private static short[] shopPrices;
	private static short[] shopStock;
	private static boolean shopOpen;
	private static short[] probabilities;
	static final short[] statsTable;
	private static byte[] saveFlags;
	private static short[][] recordTable;
	private static short[] currentRecord;
	private static int recordLevel;
	private static int recordScore;
	private static int recordTime;
	private static int recordKills;
	private static int recordItems;
	private static int recordStars;
	private static int recordSize;
	private static boolean recordsLoaded;
	private static boolean recordsDirty;
	private static short[] recordData;
	private static int rowHeight;
	private static int panelX;
	private static int panelWidth;
	private static int panelLeft;
	private static int panelHeight;
	private static int panelTop;
	private static int panelTextY;
	private static short[][] floorLayer;
	private static short[][] wallLayer;
	private static short[][] objectLayer;
	private static short[][] overlayLayer;
	static int selectedSlot;
	private static int slotX;
	private static int slotY;
	private static int slotWidth;
	private static int slotHeight;
	private static int slotCount;
	private static int slotOffset;
	private static int slotTimer;
	private static short slotFlags;
	private static int dragX;
	private static int dragY;
	private static int dragDeltaX;
	private static int dragDeltaY;
	static boolean dragging;
	static boolean dropped;
	static boolean selecting;
	private static int comboCount;
	private static byte comboLevel;
	private static byte comboTimer;
	private static byte comboMax;
	static final byte[] packedLookup;
	static final Actor[] actorList;
	private static int menuX;
	private static int menuY;
	private static String menuTitle;
	private static int menuCost;
	private static boolean firstRun;
	private static int menuTimer;
	private static Actor fighter;
	private static int fighterState;
	static int chBonus;
	static final Actor[] actorList2;
	private static byte[] keyCodeMap;
	static String clan;
	private static String title;
	private static int dialogOffset;
	private static int dialogState;
	private static int dialogChoice;
	private static String dialogLineA;
	private static String dialogLineB;
	private static String dialogLineC;
	private static String dialogLineD;
	private static int choiceIndex;
	private static boolean choiceToggle;
	private static int hintCountdown;
	private static int hintTimer;
	private static int hintIndex;
	private static final byte[] unlockedItems;
	private static final byte[] collisionBits;
	static int aimX;
	static int aimY;
	private static int boxX;
	private static int boxY;
	private static int boxW;
	private static int boxH;
	private static int velocityX;
	private static int velocityY;
	private static int anchorX;
	private static int anchorY;
	private static int anchorX2;
	private static int anchorY2;
	private static byte fadeStep;
	private static byte shiftState;
	private static byte jumpState;
	private static short fadeMin;
	private static short fadeMax;
	private static boolean pauseRequested;
	private static Image backgroundImage;
	private static Actor cursor2;
	private static int[] ticketCount;
	private static final Actor[] spawnPool;
	private static int poolCount;
	static final Actor[] enemyList;
	private static int[] listSizes;
	private static int[] itemXY;
	private static int spawnTimerA;
	private static int spawnTimerB;
	private static int fireTimer;
	private static int animSpeed;
	private static int pathLength;
	public static int animFrames;
	private static int dropCount;
	private static int maxDrops;
	private static short[] dropTable;
	private static int activeCount;
	private static int fireCooldown;
	private static final int[] enemyState;
	private static final Actor[] bulletPool;
	private static final int[] bulletState;
	private static SpriteSheet effectSprite;
	private static byte[] tileBytes;
	private static byte[] tileAttributes;
	private static byte[] tileCollision;
	private static int tileCols;
	private static int tileRows;
	private static int tileCount;
	static int mapWidthPx;
	static int mapHeightPx;
	static byte[] mapCells;
	static int cellsPerRow;
	private static int cellRows;
	static int fireRate;
	private static int cellWidth;
	private static int cellHeight;
	private static int gridCount;
	private static int[] minimap;
	private static int minimapWidth;
	private static int[] worldMap;
	private static Actor[] decorActors;
	private static Image offscreenImage;
	static Graphics offscreenGraphics;
	private static int cachedTileX;
	private static int cachedTileY;
	private static int lastCameraX;
	private static int lastCameraY;
	private static int zoomX;
	private static int zoomY;
	private static int[] tileCache;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	private static int viewportX;
	private static int viewportY;
	private static int[] scratchCoords;
	static int prevTargetX;
	static int prevTargetY;
	static int prevFrameW;
	static int prevFrameH;
	private static int actionState;
	private static int moveDir;
	private static int dialogFrame;
	private static int scriptDelay;
	private static byte dragState;
	public static byte pendingCommand;
	private static int lastCommand;
	private static int lastCommandArg;
	private static int commandTimer;
	static Actor selectedActor;
	private static int offsetHardMode;
	private static int offsetPlayTime;
	private static int offsetFirstRun;
	private static int offsetSlot;
	private static byte[] saveBuffer;
	private static int[] levelBestScores;
	private static int[] levelBestTimes;
	private static int[] levelStars;
	private static int decodeSymbol;
	private static long rangeLow;
	private static short[] decodeProbabilities;
	private static byte[] inputData;
	private static int inputPos;
	private static long rangeCode;
	private static long rangeRange;
	private static int bitWidth;
	private static Vector buttons;
	private static HitArea activeButton;
	private static HitArea hitButton;
	private static int nearDistance;
	private static int pointerX;
	private static int pointerY;
	private int aimSector = 0;
	private static boolean touchEnabled;
	private static boolean touchDown;
	private static boolean touchMoved;
	private static boolean touchReleased;
	private static boolean acceptInput;
	private static boolean targetChanged;
	private static int touchTimer;
	private long lastDragTime;
	private static int[] angleTable;
	private static int quarterAngle;
	private static int halfAngle;
	private static int threeQuarterAngle;
	private static int fullAngle;

	static {
		boolean[] initialFlags = { false, false, true, false, false, false, false, false, true, true, true, true, true,
				true, false, true, true, true, false, false, false, false, false, false, false };
		sprites = new SpriteSheet[27];
		scrollY = 0;
		deathStartMillis = 0L;
		hudDirty = false;
		hudVisible = false;
		paintPending = false;
		menuDirty = false;
		wasInGame = false;
		fading = false;
		int[] overlayColors = { 1342177480, 1644167368, 1560281288, 2130706632 };
		keyActions = new int[] { 11, 4, 10, 8 };
		menuKeys = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12 };
		player = null;
		target = null;
		frameOffsets = new int[6];
		tempActor = new Actor();
		difficultyIndex = 1;
		lastZone = -1;
		// Four x, y pairs giving the corners of a 240 by 269 area.
		screenCorners = new int[] { 0, 0, 240, 0, 0, 269, 240, 269 };
		viewBounds = new int[4];
		prevBounds = new int[4];
		drawBounds = new int[4];
		achievementFlags = new byte[15];
		selectedAchievement = -1;
		hudStrings = new String[5];
		hudValues = new int[5];
		hudCount = 0;
		hudIndex = 0;
		screenHeight = 320;
		fullScreen = false;
		statsTable = new short[70];
		recordTable = new short[8][14];
		currentRecord = new short[14];
		recordLevel = 0;
		recordScore = 1;
		recordTime = 2;
		recordKills = 3;
		recordItems = 4;
		recordStars = 5;
		recordSize = 6;
		// recordSize must be set before this line and before the save layout below, since both
		// sizes derive from it; 7 records of 6 shorts give 42 entries.
		recordData = new short[7 * recordSize];
		rowHeight = 26;
		panelX = 63;
		panelWidth = 62;
		// 120 - 63 - 1 = 56; panelTextY below works out to 320 - 14 + 4 = 310.
		panelLeft = 120 - panelX - 1;
		panelHeight = 14;
		panelTop = 14 + 4;
		panelTextY = 320 - panelHeight + 4;
		selectedSlot = -1;
		packedLookup = new byte[4];
		actorList = new Actor[4];
		firstRun = true;
		actorList2 = new Actor[1];
		keyCodeMap = new byte[1];
		dialogState = -1;
		dialogChoice = -1;
		dialogLineA = "";
		dialogLineB = "";
		dialogLineC = "";
		dialogLineD = "";
		choiceToggle = true;
		unlockedItems = new byte[15];
		collisionBits = new byte[4];
		ticketCount = new int[1];
		spawnPool = new Actor[48];
		enemyList = new Actor[5];
		listSizes = new int[5];
		itemXY = new int[2];
		spawnTimerB = 0;
		fireTimer = 0;
		animSpeed = 0;
		activeCount = 0;
		fireCooldown = 0;
		enemyState = new int[96];
		bulletPool = new Actor[16];
		bulletState = new int[64];
		zoomX = 1;
		zoomY = 1;
		clipX = 0;
		clipY = 18;
		clipWidth = 240;
		clipHeight = 269;
		scratchCoords = new int[4];
		pendingCommand = -1;
		lastCommand = -1;
		lastCommandArg = -1;
		// Save layout: the records, then hard mode flag, play time, first run flag and slot.
		saveBuffer = new byte[offsetSlot = (offsetFirstRun = (offsetPlayTime = (offsetHardMode = 225
				+ (7 * recordSize << 1)) + 1) + 4) + 1];
		levelBestScores = new int[18];
		levelBestTimes = new int[18];
		levelStars = new int[18];
		decodeProbabilities = new short[8192];
		bitWidth = 8;
		buttons = new Vector<>(10);
		int distance = 100;
		// 100 scaled by 256, which is 25600.
		nearDistance = 100 << 8;
		touchEnabled = true;
		acceptInput = true;
		angleTable = null;
		quarterAngle = degreesToAngle(90);
		halfAngle = degreesToAngle(180);
		threeQuarterAngle = degreesToAngle(270);
		fullAngle = degreesToAngle(360);
	}

	// Opens a packed resource file and reads its table of entry offsets.
	private static boolean openArchive(String name) {
		try {
			// Compares references, so only the same String object skips the reopen; an equal but
			// distinct string reopens the file.
			if (name == archiveName) {
				return true;
			}
			if (resourceStream != null) {
				resourceStream.close();
				resourceStream = null;
				System.gc();
			}
			System.gc();
			archiveName = name;
			resourceStream = name.getClass().getResourceAsStream(name);
			// The stream now sits just past the header, which seekEntry treats as the start of
			// entry 0.
			entryPos = 0;
			entryCount = readShort();
			if (entryOffsets != null) {
				entryOffsets = null;
			}
			entryOffsets = new int[entryCount];
			for (int index = 0; index < entryCount; index++) {
				// Stored offsets count from the end of the header (a 2-byte count plus 4 bytes per
				// entry), so they are shifted to absolute stream positions; with 3 entries a
				// stored 0 becomes 14.
				entryOffsets[index] = readInt() + 2 + 4 * entryCount;
			}
		} catch (Exception exception) {
		}
		// Returns true even when opening or reading the header failed, because exceptions are
		// swallowed above.
		return true;
	}

	// Moves the stream to the start of an entry, reopening it when seeking backwards.
	private static void seekEntry(int entry) {
		try {
			if (entryPos == entry) {
				// The stream already sits at this entry, so no skipping is needed.
				entryPos = entry + 1;
				return;
			}
			if (entryPos > entry) {
				resourceStream = archiveName.getClass().getResourceAsStream(archiveName);
				entryPos = 0;
				// A fresh stream starts at byte 0, so the header is skipped again to reach entry
				// 0.
				resourceStream.skip(entryOffsets[0]);
			}
			int gap;
			if ((gap = entryOffsets[entry] - entryOffsets[entryPos]) > 0) {
				resourceStream.skip(gap);
			}
			// Assumes the caller reads the entry to its end; a partial read leaves the stream
			// short of the next entry, and every later forward skip lands early.
			entryPos = entry + 1;
			return;
		} catch (Exception exception) {
			return;
		}
	}

	private static void closeArchive() {
		try {
			if (archiveName != null) {
				if (resourceStream != null) {
					resourceStream.close();
					resourceStream = null;
				}
				entryOffsets = null;
				archiveName = null;
			}
		} catch (Exception exception) {
		}
		System.gc();
	}

	private static int readByte() {
		try {
			// Yields -1 at end of stream and 0 when reading throws.
			return resourceStream.read();
		} catch (Exception exception) {
			return 0;
		}
	}

	private static int readFully(byte[] buffer, int offset, int length) {
		int pos = offset;
		int remaining = length;
		try {
			while (remaining > 0) {
				int read = resourceStream.read(buffer, pos, remaining);
				remaining -= read;
				pos += read;
			}
		} catch (Exception exception) {
		}
		// Reports the requested length even when an exception cut the read short.
		return length;
	}

	private static byte[] readEntry(int entry) {
		if (entry >= 0 && entry < entryCount) {
			seekEntry(entry);
			// An entry's length is the distance to the next offset in the table.
			byte[] data = new byte[entryOffsets[entry + 1] - entryOffsets[entry]];
			readFully(data, 0, data.length);
			return data;
		}
		return null;
	}

	// Little-endian 16-bit value.
	private static int readShort() {
		// Bytes 0x34, 0x12 give 0x1234; an end-of-stream -1 becomes 0xff after masking.
		return readByte() & 0xff | (readByte() & 0xff) << 8;
	}

	// Little-endian 32-bit value.
	private static int readInt() {
		return readByte() & 0xff | (readByte() & 0xff) << 8 | ((readByte() & 0xff) << 16 | (readByte() & 0xff) << 24);
	}

	private static byte[] readByteBlock(int entry) {
		seekEntry(entry);
		int length;
		// The length prefix is 16 bits, so a block holds at most 65535 bytes.
		byte[] data = new byte[length = readShort() & 0xffff];
		readFully(data, 0, length);
		return data;
	}

	private static short[] readShortArray(int entry) {
		seekEntry(entry);
		int length;
		short[] values = new short[length = readShort() & 0xffff];
		for (int index = 0; index < length; index++) {
			// Values above 32767 wrap to negative shorts.
			values[index] = (short) readShort();
		}
		return values;
	}

	private static byte[][] readByteArrays(int entry) {
		seekEntry(entry);
		int rows;
		// The row count is one byte (0 to 255); each row then has its own 16-bit length.
		byte[][] values = new byte[rows = readByte() & 0xff][];
		for (int row = 0; row < rows; row++) {
			int length = readShort() & 0xffff;
			if (values[row] != null) {
				values[row] = null;
			}
			values[row] = new byte[length];
			for (int col = 0; col < length; col++) {
				values[row][col] = (byte) readByte();
			}
		}
		return values;
	}

	private static short[][] readShortArrays(int entry) {
		seekEntry(entry);
		int rows;
		short[][] values = new short[rows = readByte() & 0xff][];
		for (int row = 0; row < rows; row++) {
			int length = readShort() & 0xffff;
			if (values[row] != null) {
				values[row] = null;
			}
			values[row] = new short[length];
			for (int col = 0; col < length; col++) {
				values[row][col] = (short) readShort();
			}
		}
		return values;
	}

	/**
	 * Reads a byte row count, then per row a 16-bit length and that many 32-bit little-endian
	 * values.
	 */
	private static int[][] readIntArrays(int entry) {
		seekEntry(2);
		int rows;
		int[][] values = new int[rows = readByte() & 0xff][];
		for (int row = 0; row < rows; row++) {
			int length = readShort() & 0xffff;
			if (values[row] != null) {
				values[row] = null;
			}
			values[row] = new int[length];
			for (int col = 0; col < length; col++) {
				values[row][col] = readInt();
			}
		}
		return values;
	}

	/**
	 * Returns a value from min up to but not including max; equal bounds return max without using
	 * the generator.
	 */
	static int randomRange(int min, int max) {
		if (max != min) {
			int nextInt;
			if ((nextInt = random.nextInt()) < 0) {
				nextInt = -nextInt;
			}
			return min + nextInt % (max - min);
		}
		return max;
	}

	static int cos(int angle) {
		// 64 is a quarter of the 256-step turn, so cos(0) reads sin(64).
		return sin(64 - angle);
	}

	// Angles run from 0 to 255 for a full turn.
	static int sin(int angle) {
		// Masking wraps any angle into the table: -1 reads index 255 and 300 reads 44, so the
		// table needs 256 entries.
		return sineTable[angle & 0xff];
	}

	// Maps a vector to one of twelve direction sectors.
	static int directionOf(int dx, int dy) {
		// A 25:7 ratio (about 74 degrees) bounds the axis sectors, so 0, 3, 6 and 9 each cover
		// roughly 15.6 degrees either side of an axis; (10, 2) gives 0 because 70 > 50.
		if (Math.abs(dx) * 7 > Math.abs(dy) * 25) {
			if (dx > 0) {
				return 0;
			}
			return 6;
		}
		if (Math.abs(dy) * 7 > Math.abs(dx) * 25) {
			if (dy > 0) {
				return 9;
			}
			return 3;
		}
		// Off-axis vectors split at the diagonal into the shallow sectors 1, 5, 7 and 11 or the
		// steep ones 2, 4, 8 and 10. Numbers run counterclockwise on a y-down screen starting from
		// +x; (10, 5) gives 11.
		if (Math.abs(dx) > Math.abs(dy)) {
			if (dx > 0) {
				if (dy > 0) {
					return 11;
				}
				return 1;
			}
			if (dy > 0) {
				return 7;
			}
			return 5;
		}
		if (dx > 0) {
			if (dy > 0) {
				return 10;
			}
			return 2;
		}
		if (dy > 0) {
			return 8;
		}
		// A zero vector falls through to 4.
		return 4;
	}

	// Integer square root, one bit at a time.
	static int sqrt(int value) {
		long root = 0L;
		long bit = 32768L;
		long shift = 15L;
		do {
			long current = shift;
			shift = current - 1L;
			// trial is (2 * root + bit) * bit, written as a shift because bit is 2 to the power
			// current. The result is the floor root, so sqrt(10) = 3, and an int input never
			// yields more than 46340.
			long trial = (root << 1) + bit << (int) current;
			// A negative value never reaches a positive trial, so it yields 0.
			if (value >= trial) {
				root += bit;
				value = (int) (value - trial);
			}
		} while ((bit >>= 1) > 0L);
		return (int) root;
	}

	// Loads a bank of zero-separated strings and indexes their start offsets.
	private static void loadStrings(int bank) {
		// Cached by bank number; the archive is reopened only when the bank changes.
		if (bank == stringBank) {
			return;
		}
		stringCount = 0;
		stringOffsets = null;
		stringData = null;
		openArchive("/o");
		stringData = readEntry(bank);
		stringBank = bank;
		stringCount = 1;
		for (int index = 0; index < stringData.length; index++) {
			if (stringData[index] == 0) {
				stringCount++;
			}
		}
		if (stringOffsets != null) {
			stringOffsets = null;
		}
		// Slot k holds the position of the k-th zero byte and slot 0 stays 0, so string i runs
		// from just past slot i to slot i + 1. The extra last slot marks the end of the data.
		stringOffsets = new short[stringCount + 2];
		int count = 0;
		// Positions are shorts, so a bank must stay below 32768 bytes.
		for (short pos = 0; pos < stringData.length; pos++) {
			if (stringData[pos] == 0) {
				count++;
				stringOffsets[count] = pos;
			}
		}
		stringOffsets[stringCount + 1] = (short) stringData.length;
		// The shared archive stream is released, so the next openArchive starts fresh.
		closeArchive();
	}

	// Decodes the UTF-8 text of one string of the loaded bank.
	static String getString(int index) {
		if (stringData == null) {
			return "";
		}
		if (index >= 0 && index < stringOffsets.length) {
			int start;
			// String 0 begins at byte 0; every other string starts one byte past its zero
			// separator.
			if ((start = stringOffsets[index] & 0xffff) != 0) {
				start++;
			}
			int length;
			if ((length = (stringOffsets[index + 1] & 0xffff) - start) == 0) {
				return "";
			}
			byte[] data = stringData;
			char[] chars = new char[length];
			int count = 0;
			int pos = start;
			while (pos < start + length) {
				if ((data[pos] & 0x80) == 0) {
					chars[count++] = (char) data[pos++];
					continue;
				}
				// In the two-byte form, C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
				if ((data[pos] & 0xc0) == 192 && pos + 1 < start + length && (data[pos + 1] & 0xc0) == 128) {
					chars[count++] = (char) ((data[pos] & 0x1f) << 6 | data[pos + 1] & 0x3f);
					pos += 2;
					continue;
				}
				// Four-byte sequences and malformed bytes make the whole string empty rather than
				// partly decoded.
				if ((data[pos] & 0xe0) != 224 || pos + 2 >= start + length || (data[pos + 1] & 0xc0) != 128
						|| (data[pos + 2] & 0xc0) != 128) {
					return "";
				}
				chars[count++] = (char) ((data[pos] & 0xf) << 12 | (data[pos + 1] & 0x3f) << 6 | data[pos + 2] & 0x3f);
				pos += 3;
			}
			return new String(chars, 0, count);
		}
		return "";
	}

	private static String intToString(int value) {
		return new String(new StringBuffer().append("").append(value).toString());
	}

	private static String moneyString(int value) {
		// 25 becomes "$25".
		return new String(new StringBuffer().append("$").append(intToString(value)).toString());
	}

	/**
	 * Each call reads the clip again from the /n archive and replaces any other open archive, so
	 * it must not run between seeking and reading another archive.
	 */
	private static void loadSound(int index) {
		if (index < 0) {
			return;
		}
		if (soundClips == null) {
			// Seven slots for indexes 0 to 6; playSound rejects 7 or more.
			soundClips = new ByteArrayInputStream[7];
		}
		openArchive("/n");
		byte[] data = readEntry(index);
		soundClips[index] = new ByteArrayInputStream(data);
	}

	private static void unloadSound(int index) {
		if (index < 0) {
			return;
		}
		soundClips[index] = null;
		System.gc();
	}

	static void playSound(int index) {
		if (optionSound == 0) {
			System.out.println("VOLUMEN NADA!");
			return;
		}
		if (soundEnabled && index >= 0 && soundClips != null && index < 7) {
			// Lower priority values win: a request is dropped while a clip with a smaller value
			// plays, or while the same clip is already playing. For example, clip 4 (priority 1)
			// may cut off clip 3 (priority 2), but not the reverse.
			if (isPlaying() && soundPriorities[currentSound] < soundPriorities[index]
					|| isPlaying() && currentSound == index) {
				System.out.println("SE ESTA EJECUTANDO!");
				return;
			}
			// Only one Player exists at a time, so the old one is released before the new one is
			// built.
			stopPlayer();
			try {
				loadSound(index);
				soundClips[index].reset();
				(soundPlayer = Manager.createPlayer(soundClips[index], mimeTypes[2])).realize();
				soundPlayer.prefetch();
				soundPlayer.setLoopCount(1);
				((VolumeControl) soundPlayer.getControl("VolumeControl")).setLevel(optionSound * 100);
				soundPlayer.start();
				currentSound = index;
				return;
			} catch (Exception exception) {
				System.out.println("Exception");
				currentSound = -1;
				return;
			}
		}
	}

	private static boolean isPlaying() {
		if (soundPlayer != null) {
			try {
				// 400 is Player.STARTED; a player that is only realized or prefetched counts as
				// not playing.
				if (soundPlayer.getState() != 400) {
					return false;
				}
				return true;
			} catch (Exception exception) {
				return false;
			}
		}
		return false;
	}

	public static void stopPlayer() {
		if (soundPlayer != null) {
			// Errors on stop, deallocate or close are ignored, so the reference is still cleared.
			try {
				soundPlayer.stop();
				soundPlayer.deallocate();
				soundPlayer.close();
			} catch (Exception exception) {
			}
			soundPlayer = null;
			System.gc();
		}
	}

	private static void toggleSound() {
		// Flips between 0 and 1. Stopping first makes switching off silent at once; switching on
		// restarts clip 5 only in states 5 and 9.
		optionSound = ++optionSound % 2;
		stopPlayer();
		if (optionSound != 0 && gameState == 5) {
			playSound(5);
		}
		if (optionSound != 0 && gameState == 9) {
			playSound(5);
		}
	}
}
