import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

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
	private static int[] pedestrianSpeeds;
	static final int scaleLow = 65536 / (frameDelay << 1);
	private static byte[] wantedGains;
	private static int[] wantedThresholds;
	private static byte[] pedestrianWeaponWeights;
	private static byte[] huntChances;
	private static byte[] policeShares;
	private static byte[] policeWaveSeconds;
	private static int[] despawnDistances;
	static byte[] byteTableE;
	private static byte[] clipSizes;
	static short[] shortTableA;
	static short[] shotIntervals;
	static short[] playerShotSpreads;
	static short[] shortTableD;
	private static short[] bulletDamages;
	static short[] shortTableF;
	static short[] shortTableG;
	private static short[] npcShotSpreads;
	private static short[] propertyIncomes;
	private static short[] propertyParams;
	private static byte[] wealthThresholds;
	private static int[] propertyUpgradeCosts;
	private static byte[] demandThresholds;
	private static short[] businessAmountLimits;
	private static short[] businessUnitPrices;
	private static byte[] businessGradeFactors;
	private static byte[] businessWorkerCosts;
	private static short[] shopMenuPrices;
	private static InputStream resourceStream;
	private static String archiveName;
	private static int entryCount;
	private static int[] entryOffsets;
	private static int entryPos;
	private static Random random;
	/** 256 ints read once from "/a" during loading. */
	private static int[] sineTable;
	private static short stringCount;
	private static byte[] stringData;
	private static short[] stringOffsets;
	private static int stringBank = -1;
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
	/** Sound index held back while the pause menu is up; -1 when none. */
	private static int pendingSound = -1;
	/**
	 * -1 releases data and ends, 0 and 1 boot, 2 loads, 3 to 5 are front-end menus, 6 loads a
	 * game, 9 is the pause menu and 14 runs InputRecorder.
	 */
	private static int gameState;
	/** Written only by setState; setStateQuiet leaves it alone. */
	private static int priorState;
	/**
	 * Meaning depends on the screen: target of a yes/no dialog (-1 quit, -2 new game, 6 reload),
	 * or 2 to reopen the pause settings page.
	 */
	private static int targetState;
	private static byte subState;
	private static int selectedOption;
	private static boolean gameFinished = false;
	static boolean bloodEnabled = true;
	static boolean copsEnabled = true;
	private static SpriteSheet logoSprite;
	private static Animation logoAnimation;
	private static Image titleImage;
	private static SpriteSheet menuCursorSprite;
	private static boolean continueAvailable;
	private static Menu dialog = null;
	private static SpriteSheet assets;
	private static int menuRowCount;
	private static int stateFrames;
	private static int textPage;
	private static int mapOriginX;
	private static int mapOriginY;
	private static byte vibrationEnabled = 1;
	private static String errorMessage;
	static Graphics graphics = null;
	/**
	 * A negative entry is a press. Entry 3 moves the cursor back, 9 forward, 6 and 14 confirm, and
	 * 13 backs out.
	 */
	private static byte[] keyStates;
	private static byte[] keyPending;
	private static int pressedKey;
	private static boolean repaintRequested = false;
	private static boolean canvasHidden = false;
	private static boolean painting = false;
	private static long frameStartMillis;
	private boolean started = false;
	static long paintCount = 0L;
	static long elapsedTicks = 0L;
	private static long elapsedMillis = 0L;
	private static long totalTickMillis = 0L;
	private static boolean recorderUnavailable = true;
	private static boolean showRecorderLogo = true;
	static int[][] roadNodes;
	static int[][] triggerZones;
	private static short[][] spawnPoints;
	private static short[][] tileDecorations;
	static short[][] animatedDecorations;
	private static short[][] pickupSpawns;
	private static short[][] parkedCars;
	private static short[][] shopDoors;
	static short[][] buildingDoors;
	static short[][] pedestrianPoints;
	private static short[][] missionLocations;
	private static short[][] twoFrameDecorations;
	static byte[][] trackPoints;
	static byte[][] animData;
	/**
	 * 11 bytes per level. Offset 0 is the grid entry, 1 the chunk entry, 2 the tileset entry, 3
	 * the object data entry, and 4 the layer table index (negative for none).
	 */
	private static byte[] levelInfo;
	private static int[] levelVariants = { 18, 18 };
	/**
	 * The order matches the archives that the -1 separators in spriteEntries step through; index 0 is
	 * opened first.
	 */
	private static String[] resourcePaths = { "/d", "/i", "/j", "/k", "/l", "/m", "/p" };
	private static byte[] spriteEntries;
	private static byte[][] citySpriteFlags;
	private static boolean[] pendingSlots;
	private static byte[][] missionSpriteFlags;
	static int vehicleSet;
	static short[][] vehicleModels;
	private static int spriteArchive;
	static byte[] activeIndices;
	private static int mapHeight;
	/** A hunting unit is visible on screen. */
	static boolean policeVisible;
	static SpriteSheet[] sprites;
	private static int[] fadeRow;
	static int transitionTimer;
	static int aimTimer;
	private static int approachMillis;
	static int animPhase;
	private static int markerTimer;
	static boolean flashMarker;
	static int screenOffsetX;
	static int screenOffsetY;
	private static int shakeTimer;
	private static int scanLineTimer;
	private static int arrowHintFrames;
	private static long endingStartMillis;
	private static boolean holdScreenActive;
	private static boolean levelLoaded;
	/**
	 * One-shot redraw request; updateState clears it after a frame in which it was already set,
	 * once no banner is active.
	 */
	public static boolean gamePaused;
	private static boolean pauseMenuRequested;
	private static boolean cinematic;
	private static Graphics screenGraphics;
	private static boolean gameFrameStarted;
	private static int shakeX;
	private static int shakeY;
	private static int cheatProgress;
	private static boolean[] cheatFlags;
	private static int[] cheatSequence;
	private static int[] cheatKeys;
	static Actor player;
	static Actor playerOnFoot;
	static byte cityIndex;
	static byte previousCity;
	static byte spawnPoint;
	static byte spawnCell;
	static byte travelCarModel;
	static byte travelCarTier;
	static short travelCarHealth;
	static final int[] weaponAmmo;
	static short playerHealth;
	static int barProgress;
	static Actor aimTarget;
	static Actor nearestCar;
	static Actor meleeTarget;
	static Actor shopDoor;
	private static Actor aimPoint;
	static int zoneIndex;
	static int doorMenu;
	static int doorBuilding;
	/** Current wanted level. */
	static int wantedLevel;
	private static int wantedPoints;
	private static int wantedDecayTimer;
	static int playerMoney;
	private static byte wealthTier;
	private static byte progressPercent;
	static boolean onFoot;
	static boolean playerWasted;
	static boolean reloadPending;
	static boolean playerInControl;
	static boolean playerBusted;
	private static boolean confirmPromptOpen;
	private static boolean doorPromptOpen;
	private static byte steeringMode;
	static int playerCellType;
	private static int lastZone;
	private static long directionChangeMillis;
	private static int[] screenCorners;
	static final int[] cornerTileTypes;
	private static int[] prevCornerTiles;
	static final int[] cornerTiles;
	private static int cellOriginX;
	private static int cellOriginY;
	private static byte[] keyDirections;
	private static int messageSpeaker;
	private static int tickerOffset;
	private static Animation weaponIcons;
	private static Animation statusIcons;
	private static Animation markerIcons;
	private static SpriteSheet menuFont;
	private static SpriteSheet bigFont;
	static SpriteSheet gameFont;
	private static String[] hudStrings;
	private static int[] messagePositions;
	private static int hudCount;
	private static int messageAge;
	/**
	 * HUD redraw bits: 1 top-right, 16 top-left, 4 bottom-right, 2 and 256 the middle meter, 32 the
	 * charge text, 512 the red border. 255 redraws the whole bottom bar.
	 */
	public static int redrawBits;
	private static boolean showZones;
	private static short[] shortTableT;
	private static int[] topBarGradient;
	private static short[] shortTableU;
	private static int[] bottomBarGradient;
	public static int entityBarTop;
	public static boolean wipeActive;
	private static int wipeTimer;
	private static int wipePhase;
	private static int wipeBand;
	private static int shopKind;
	/** Текущий выделенный пункт в меню */
	private static int shopRow;
	private static int shopChoice;
	private static int shopAmount;
	private static int shopMode;
	private static int shopListCount;
	private static int shopSlot;
	private static String message;
	private static long messageTime;
	static short[] shopMenus;
	private static short[][] shopColumns;
	private static short[] shopPrices;
	private static short[] shopHoldings;
	private static boolean shopClosing;
	private static short[] businessParams;
	static final short[] businessData;
	private static byte[] stockRanges;
	private static short[][] zoneMarkets;
	private static short[] stockHoldings;
	private static int propertyClockField;
	private static int propertyLevelField;
	private static int propertyDemandField;
	private static int propertyProfitField;
	private static int propertyLastProfitField;
	private static int propertyTotalProfitField;
	private static int propertyRecordSize;
	private static boolean hasPropertyLicence;
	private static boolean buyingProperty;
	private static short[] propertyData;
	private static int rowHeight;
	private static int panelSpacing;
	private static int panelWidth;
	private static int panelLeft;
	private static int panelHeight;
	private static int panelTop;
	private static int panelTextY;
	private static short[][] missionScripts;
	private static short[][] cutsceneScripts;
	private static short[][] missionEndCommands;
	private static short[][] spawnGroups;
	static int currentMission;
	private static int missionScriptPos;
	private static int missionOp;
	private static int targetX;
	private static int targetY;
	private static int targetWidth;
	private static int targetHeight;
	private static int targetArrowDirection;
	private static short missionOpFlags;
	private static int lastTargetX;
	private static int lastTargetY;
	private static int lastTargetWidth;
	private static int lastTargetHeight;
	static boolean cutsceneActive;
	static boolean raceMode;
	static boolean scopeActive;
	private static int raceTrack;
	private static byte raceStep;
	private static byte rivalBestStep;
	private static byte raceRank;
	static final byte[] raceProgress;
	static final Actor[] racers;
	private static int missionTimer;
	private static int meterValue;
	private static String meterLabel;
	private static int meterMax;
	private static boolean meterVisible;
	private static int markerPhase;
	private static Actor missionTarget;
	private static int nextActorTag;
	static int bodyguardCount;
	static final Actor[] bodyguards;
	private static byte[] followerHealth;
	static String dialogText;
	private static String lastDialogText;
	private static int dialogOffset;
	private static int goalCell;
	private static int goalSpot;
	private static String goalLabel;
	private static String choiceQuestion;
	private static String firstAnswer;
	private static String secondAnswer;
	private static int choiceTarget;
	private static boolean choiceToggle;
	private static int hintCountdown;
	private static int missionResult;
	private static int missionLayer;
	/**
	 * Mission progress, 2 bits per mission and 4 missions per byte. Mission m uses byte m / 4, bits
	 * 2 * (m % 4).
	 */
	private static final byte[] missionProgress;
	private static final byte[] unlockedDoors;
	static int aimX;
	static int aimY;
	private static int scopeWidth;
	private static int scopeHeight;
	private static int recoilSpeed;
	private static int recoilOffset;
	private static int aimXFixed;
	private static int aimYFixed;
	private static int scopeWidthFixed;
	private static int scopeHeightFixed;
	private static int aimVelX;
	private static int aimVelY;
	private static byte roundsLeft;
	private static byte clipSize;
	private static byte spareClips;
	private static short reloadTime;
	private static short shotInterval;
	private static boolean markScopeTargets;
	private static Image scopeMask;
	private static Actor scopeTarget;
	private static int[] pixelBuffer;
	/** Pool of unused actors. */
	private static final Actor[] spawnPool;
	private static int poolCount;
	static final Actor[] actorLists;
	private static int[] listSizes;
	private static int[] policeCounts;
	private static int cullTimer;
	private static int pedestrianSpawnTimer;
	private static int carSpawnTimer;
	private static int policeWaveTimer;
	private static int maxPedestrians;
	public static int maxCars;
	private static int policeShare;
	private static int carModelCount;
	private static short[] carModels;
	private static int rareModelCounter;
	private static int armedSpawnCounter;
	/** 6 ints per mover: x, y, velocity x, velocity y, weapon, age. */
	private static final int[] bullets;
	/** Owner of each mover. */
	private static final Actor[] bulletOwners;
	/** 4 ints per effect: x, y, type, elapsed time. */
	private static final int[] effectSlots;
	private static SpriteSheet tilesetSheet;
	private static byte[] terrainBits;
	private static byte[] chunkTiles;
	private static byte[] chunkTileFlips;
	private static int tileCols;
	private static int tileRows;
	private static int tileCount;
	static int cellWidthPx;
	static int cellHeightPx;
	static byte[] mapCells;
	static int cellsPerRow;
	private static int cellRows;
	static int cellCount;
	private static int chunkTypeCount;
	private static int worldWidthPx;
	private static int worldHeightPx;
	private static int[] queueHeads;
	private static int freeSlotHead;
	/** Free list over the entity slots. Slot 0 is the end marker, so it is never handed out. */
	private static int[] queueLinks;
	private static Actor[] queuedActors;
	/** 270x288 px, i.e. 15x16 tiles; shared by the mini map and the wrapping tile buffer. */
	private static Image offscreenImage;
	static Graphics offscreenGraphics;
	private static int cachedTileX;
	private static int cachedTileY;
	private static int lastCameraX;
	private static int lastCameraY;
	private static int bufferMode;
	private static int builtBufferMode;
	private static int[] mapColors;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	private static int mapScaleX;
	private static int mapScaleY;
	private static int[] scratchCoords;
	/** The camera in whole pixels, equal to cameraFineX/H >> 8. */
	static int cameraPixelX;
	static int cameraPixelY;
	/** Camera in 1/256 px. */
	static int cameraFineX;
	static int cameraFineY;
	private static int cameraTargetX;
	private static int cameraTargetY;
	private static int cameraSpeedX;
	private static int cameraSpeedY;
	private static byte cameraMode;
	public static byte scrollFramesLeft;
	private static int scriptIndex;
	private static int scriptOffset;
	private static int scriptTimer;
	static Actor cameraFocus;
	private static int offsetHardMode;
	private static int offsetPlayTime;
	private static int offsetFirstRun;
	private static int saveSize;
	private static byte[] saveBuffer;
	private static int[] rainDropX;
	private static int[] rainDropY;
	private static int[] rainDropSpeed;
	private static int rainActive;
	private static long rainCycleStart;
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
	private static boolean pointerUp;
	private static boolean touchDown;
	private static boolean fireButtonHit;
	private static boolean touchReleased;
	private static boolean swallowNextRelease;
	private static boolean targetChanged;
	private static int lastShopRow;
	private long lastDragTime;
	private static int[] angleTable;
	private static int quarterAngle;
	private static int halfAngle;
	private static int threeQuarterAngle;
	private static int fullAngle;

	static {
		sprites = new SpriteSheet[27];
		scanLineTimer = 0;
		endingStartMillis = 0L;
		holdScreenActive = false;
		levelLoaded = false;
		gamePaused = false;
		pauseMenuRequested = false;
		cinematic = false;
		gameFrameStarted = false;
		cheatSequence = new int[] { 11, 4, 10, 8 };
		cheatKeys = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12 };
		player = null;
		playerOnFoot = null;
		weaponAmmo = new int[6];
		aimPoint = new Actor();
		steeringMode = 1;
		lastZone = -1;
		// Four x, y pairs giving the corners of a 240 by 269 area.
		screenCorners = new int[] { 0, 0, 240, 0, 0, 269, 240, 269 };
		cornerTileTypes = new int[4];
		prevCornerTiles = new int[4];
		cornerTiles = new int[4];
		keyDirections = new byte[15];
		messageSpeaker = -1;
		hudStrings = new String[5];
		messagePositions = new int[5];
		hudCount = 0;
		messageAge = 0;
		entityBarTop = 320;
		wipeActive = false;
		businessData = new short[70];
		zoneMarkets = new short[8][14];
		stockHoldings = new short[14];
		propertyClockField = 0;
		propertyLevelField = 1;
		propertyDemandField = 2;
		propertyProfitField = 3;
		propertyLastProfitField = 4;
		propertyTotalProfitField = 5;
		propertyRecordSize = 6;
		// propertyRecordSize must be set before this line and before the save layout below, since both
		// sizes derive from it; 7 records of 6 shorts give 42 entries.
		propertyData = new short[7 * propertyRecordSize];
		rowHeight = 26;
		panelSpacing = 63;
		panelWidth = 62;
		// 120 - 63 - 1 = 56; panelTextY below works out to 320 - 14 + 4 = 310.
		panelLeft = 120 - panelSpacing - 1;
		panelHeight = 14;
		panelTop = 14 + 4;
		panelTextY = 320 - panelHeight + 4;
		currentMission = -1;
		raceProgress = new byte[4];
		racers = new Actor[4];
		meterVisible = true;
		bodyguards = new Actor[1];
		followerHealth = new byte[1];
		goalCell = -1;
		goalSpot = -1;
		goalLabel = "";
		choiceQuestion = "";
		firstAnswer = "";
		secondAnswer = "";
		choiceToggle = true;
		missionProgress = new byte[15];
		unlockedDoors = new byte[4];
		pixelBuffer = new int[1];
		spawnPool = new Actor[48];
		actorLists = new Actor[5];
		listSizes = new int[5];
		policeCounts = new int[2];
		pedestrianSpawnTimer = 0;
		carSpawnTimer = 0;
		policeWaveTimer = 0;
		rareModelCounter = 0;
		armedSpawnCounter = 0;
		bullets = new int[96];
		bulletOwners = new Actor[16];
		effectSlots = new int[64];
		bufferMode = 1;
		builtBufferMode = 1;
		clipX = 0;
		clipY = 18;
		clipWidth = 240;
		clipHeight = 269;
		scratchCoords = new int[4];
		scrollFramesLeft = -1;
		scriptIndex = -1;
		scriptOffset = -1;
		// Save layout: the records, then hard mode flag, play time, first run flag and slot.
		saveBuffer = new byte[saveSize = (offsetFirstRun = (offsetPlayTime = (offsetHardMode = 225
				+ (7 * propertyRecordSize << 1)) + 1) + 4) + 1];
		rainDropX = new int[18];
		rainDropY = new int[18];
		rainDropSpeed = new int[18];
		decodeProbabilities = new short[8192];
		bitWidth = 8;
		buttons = new Vector<>(10);
		// 100 scaled by 256, which is 25600.
		nearDistance = 100 << 8;
		pointerUp = true;
		swallowNextRelease = true;
		angleTable = null;
		quarterAngle = degreesToFixed(90);
		halfAngle = degreesToFixed(180);
		threeQuarterAngle = degreesToFixed(270);
		fullAngle = degreesToFixed(360);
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
				resourceStream.close();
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
		seekEntry(entry);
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
		// from just past slot i to slot i + 1. Slot stringCount marks the end of the data.
		stringOffsets = new short[stringCount + 2];
		int count = 0;
		// Positions are shorts, so a bank must stay below 32768 bytes.
		for (short pos = 0; pos < stringData.length; pos++) {
			if (stringData[pos] == 0) {
				count++;
				stringOffsets[count] = pos;
			}
		}
		stringOffsets[stringCount] = (short) stringData.length;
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

    /**
     * Enters a state from scratch: remembers the old one and zeroes sub-state, cursor and frame
     * count. resetShakeOffset needs graphics, so it is skipped before the first paint.
     */
    static void setState(int state)
    {
        priorState = gameState;
        gameState = state;
        subState = 0;
        selectedOption = 0;
        stateFrames = 0;

        if (graphics != null)
        {
            resetShakeOffset();
        }

        layoutButtons();
    }

    /**
     * Changes state but keeps priorState, sub-state, cursor and frame count; callers reset what
     * they need themselves.
     */
    private static void setStateQuiet(int state)
    {
        gameState = state;

        if (graphics != null)
        {
            resetShakeOffset();
        }

        layoutButtons();
    }

    /**
     * Runs one frame of the screen state machine. subState is the sub-state and selectedOption
     * the cursor or loading step within the current gameState.
     */
    private static void updateState()
    {
        boolean wasPaused  = gamePaused;
        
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
                queueHeads     = null;
                sineTable    = null;
                random         = null;
                titleImage = null;

                break;

            case 0:
                // Painter and listener are registered before the Menu is created.
                ControlWidget.setPainter( GloftGAN2.engine);

                Menu.setListener( GloftGAN2.engine);

                dialog = new Menu();
                
                setState(1);
                break;

                /**
                 * LOAD_START
                 */
            case 1:
                // Every path through these sub-steps ends with break stateSwitch, so control never
                // falls into case 2 below.
                switch (subState)
                {
                    case 0:
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        subState++;

                        break stateSwitch;

                    // If loading fails, subState stays at 1 and the load is tried again next
                    // frame. On success this step falls through into default, so subState
                    // advances twice and the first fade frame is drawn in the same tick.
                    case 1:
                        try
                        {
                            openArchive("/t");
                            byte[] buffer = readEntry(1);
                            logoSprite = new SpriteSheet();

                            logoSprite.load(buffer, 0);
                            logoSprite.buildCache(0, 0, -1, -1);
                            logoSprite.finishLoading();
                            logoAnimation = new Animation(logoSprite, 120, 160);
                        }
                        catch (Exception ignored)
                        {
                            break stateSwitch;
                        }

                        subState++;

                    default:
                        subState++;

                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(0x00F8F8F8);
                        graphics.fillRect(0, 0, 240, 320);
                        logoAnimation.advance();
                        logoAnimation.render(graphics);

                        // setState(2) records 1 as priorState, which the loading screen uses to
                        // pick the first-boot progress scale and completion path. The intro
                        // references are dropped so System.gc can reclaim them.
                        if (logoAnimation.isFinished())
                        {
                            setState(2);
                            logoSprite = null;
                            logoAnimation = null;
                            System.gc();
                        }

                        break stateSwitch;
                }

                /**
                 * LOADING
                 */
            case 2:
                // Loading runs one step per frame, picked by selectedOption 0 to 6, and the bar is
                // redrawn after every step. Step 5 loads nothing and only advances the bar.
                if (selectedOption == 0)
                {
                    gameFont = null;
                    System.gc();

                    // The lookup table and Random are created only once; later loading passes keep
                    // them. The table is exactly 256 ints from entry 0 of "/a".
                    if (sineTable == null)
                    {
                        openArchive("/a");
                        seekEntry(0);

                        if (sineTable != null)
                        {
                            sineTable = null;
                        }

                        sineTable = new int[256];

                        for (int idx = 0; idx < 256; idx++)
                        {
                            sineTable[idx] = readInt();
                        }

                        closeArchive();
                        random = new Random(System.currentTimeMillis());
                        System.gc();
                    }

                    bufferMode = 1;
                    buildMiniMap();

                    // The offscreen buffer is cleared only when coming from the boot states; a
                    // reload from the game keeps its contents.
                    if (priorState < 2)
                    {
                        offscreenGraphics.setColor(0);
                        offscreenGraphics.setClip(0, 0, 240, 320);
                        offscreenGraphics.fillRect(0, 0, 240, 320);
                    }

                    mapHeight = 0;
                }
                else if (selectedOption == 1)
                {
                    // Actor.pickupAmounts marks that all "/e" tables are loaded; the whole block is
                    // skipped while it is non-null.
                    if (Actor.pickupAmounts == null)
                    {
                        openArchive("/e");
                        byte[][]  byteArrays  = readByteArrays(0);
                        short[][] shortArrays = readShortArrays(1);
                        int[][]   intArrays   = readIntArrays(2);
                        closeArchive();
                        Actor.pickupAmounts    = shortArrays[0];
                        Actor.rangeTable    = shortArrays[1];
                        bulletDamages    = shortArrays[2];
                        shortTableF    = shortArrays[3];
                        shortTableG  = shortArrays[4];
                        npcShotSpreads   = shortArrays[5];
                        shortTableA    = shortArrays[6];
                        shotIntervals   = shortArrays[7];
                        playerShotSpreads   = shortArrays[8];
                        shortTableD    = shortArrays[9];
                        shortTableT  = shortArrays[10];
                        shortTableU  = shortArrays[11];
                        // Short arrays 12 to 16 become the five vehicleModels rows and 21 to 26 the six
                        // shopColumns rows, so the short table must hold at least 29 arrays; the
                        // int table needs 8 and the byte table 17.
                        vehicleModels  = new short[5][];

                        for (int idx = 0; idx < 5; idx++)
                        {
                            vehicleModels[idx] = shortArrays[idx + 12];
                        }

                        businessAmountLimits  = shortArrays[17];
                        propertyIncomes = shortArrays[18];
                        propertyParams = shortArrays[19];
                        shopMenus    = shortArrays[20];
                        shopColumns  = new short[6][];

                        for (int idx = 0; idx < 6; idx++)
                        {
                            shopColumns[idx] = shortArrays[idx + 21];
                        }

                        shopMenuPrices   = shortArrays[27];
                        businessUnitPrices    = shortArrays[28];
                        pedestrianSpeeds   = intArrays[0];
                        wantedThresholds   = intArrays[1];
                        despawnDistances   = intArrays[2];
                        propertyUpgradeCosts   = intArrays[3];
                        mapColors  = intArrays[4];
                        topBarGradient   = intArrays[5];
                        bottomBarGradient   = intArrays[6];
                        Actor.paramTable   = intArrays[7];
                        pedestrianWeaponWeights    = byteArrays[0];
                        huntChances    = byteArrays[1];
                        byteTableE    = byteArrays[2];
                        clipSizes    = byteArrays[3];
                        businessGradeFactors    = byteArrays[4];
                        businessWorkerCosts    = byteArrays[5];
                        demandThresholds    = byteArrays[6];
                        wealthThresholds    = byteArrays[7];
                        spriteEntries  = byteArrays[8];
                        citySpriteFlags    = new byte[2][];
                        citySpriteFlags[0] = byteArrays[9];
                        citySpriteFlags[1] = byteArrays[10];
                        // One flag per entry of citySpriteFlags[0]; the array is sized from that row,
                        // not from a fixed count.
                        pendingSlots  = new boolean[citySpriteFlags[0].length];
                        missionSpriteFlags    = new byte[2][];
                        missionSpriteFlags[0] = byteArrays[11];
                        missionSpriteFlags[1] = byteArrays[12];
                        Actor.flagTable    = byteArrays[13];
                        wantedGains    = byteArrays[14];
                        policeWaveSeconds    = byteArrays[15];
                        policeShares    = byteArrays[16];
                        System.gc();
                    }

                    // Strings are reloaded on every pass, even when the tables above were already
                    // in memory.
                    loadStrings(2);
                }
                else if (selectedOption == 2)
                {
                    openArchive("/c");
                    
                    // The shared table is replaced on every pass; the main sheet itself is loaded
                    // only once.
                    short[] shortArray = readShortArray(3);
                    SpriteSheet.setGlyphTable(shortArray);

                    if (menuFont == null)
                    {
                        byte[] mainBuffer = readEntry(1);
                        menuFont = new SpriteSheet();

                        menuFont.load(mainBuffer, 0);
                        System.gc();

                        // A cache is built for every palette of the main sheet; the other sheets
                        // here cache a single palette.
                        for (int idx = 0; idx < menuFont.paletteCount; idx++)
                        {
                            menuFont.buildCache(idx, 0, -1, -1);
                        }

                        menuFont.finishLoading();
                        menuFont.setLineGap(4);
                        menuFont.setUpperCase(1);
                    }

                    closeArchive();
                }
                else if (selectedOption == 3)
                {
                    // menuCursorSprite is reloaded on every pass because starting a game from the main menu
                    // drops it.
                    openArchive("/d");
                    byte[] assetsBuffer = readEntry(2);
                    menuCursorSprite = new SpriteSheet();
                    menuCursorSprite.load(assetsBuffer, 0);
                    closeArchive();
                    menuCursorSprite.buildCache(0, 0, -1, -1);
                    menuCursorSprite.finishLoading();
                }
                else if (selectedOption == 6)
                {
                    loadSound(0);
                    closeArchive();
                }
                else if (selectedOption == 4)
                {
                    // Entry 0 of "/t" is decompressed before Image.createImage sees it.
                    openArchive("/b");
                    byte[] bonusBuffer = readEntry(0);
                    assets = new SpriteSheet();
                    assets.load(bonusBuffer, 0);
                    openArchive("/t");
                    byte[] headerBuffer = readEntry(0);
                    byte[] bodyBuffer = decompress(headerBuffer);
                    titleImage = Image.createImage(bodyBuffer, 0, bodyBuffer.length);
                }

                // First boot spreads the steps over the full 240 pixels, e.g. step 3 draws 3 * 240
                // / 6 = 120. Later passes start near full: step 0 draws 30 * 240 / 35 = 205 and
                // step 5 draws 240.
                int fillProgress;

                if (priorState == 1)
                {
                    fillProgress = selectedOption * 240 / 6;
                }
                else
                {
                    fillProgress = (30 + selectedOption) * 240 / 35;
                }

                drawProgressBar(fillProgress);
                selectedOption++;
                System.gc();

                // Seven steps in all; the check follows the increment, so it fires on the frame
                // that ran step 6.
                if (selectedOption >= 7)
                {
                    if (priorState < 2)
                    {
                        persistState(false);

                        InputRecorder.init( GloftGAN2.instance,  GloftGAN2.engine, 240, 320);

                        // From first boot on, recorderUnavailable is true exactly when InputRecorder is
                        // unavailable; the main menu then skips row 2.
                        recorderUnavailable = !InputRecorder.isAvailable();
                        setState(3);
                        dialog.setMenu(3, new Object[]
                                              {
                                                  Menu.TYPE_DOUBLE,
                                                  getString(2), getString(12), getString(13)
                                              });
                        dialog.setLayout(120, 160, 200, 140, 10);
                        dialog.setSelectedIndex(3);
                        // selectedOption is set after setState, which would otherwise zero it.
                        selectedOption = 1;
                    }
                    else
                    {
                        persistState(true);

                        // After a reload from the game, gameFinished sends play to state 13
                        // instead of the main menu; the main menu path also resets missionResult and
                        // currentMission.
                        if (gameFinished)
                        {
                            setState(13);
                        }
                        else
                        {
                            setState(5);
                            missionResult = 0;
                            currentMission  = -1;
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

                    if (selectedOption != 0)
                    {
                        System.out.println("MASTERVOLUMEN EN 0 2");
                    }

                    persistState(true);
                    playSound(0);
                    setState(4);
                    dialog.setMenu(4, new Object[]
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
                graphics.drawImage(titleImage, 120, 0, 17);
                menuFont.setPalette(0);

                // Bit 3 of paintCount blinks the prompt: drawn for 8 frames, hidden for the
                // next 8.
                if ((paintCount & 8L) == 0L)
                {
                    menuFont.drawFrame(graphics, 3, 120, 280, 17);
                }

                if (keyStates[6] < 0)
                {
                    targetState = -1;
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
                switch (subState)
                {
                    case 0:
                        redrawBits = 1;

                        // The cursor starts on row 1 (continue) when continueAvailable, otherwise on
                        // row 0.
                        if (continueAvailable)
                        {
                            selectedOption = 1;
                        }
                        else
                        {
                            selectedOption = 0;
                        }

                        subState = 1;
                        // menuRowCount stays 7 even when the built menu lists fewer rows; hidden
                        // rows are passed over by the cursor code below rather than left out of
                        // the count.
                        menuRowCount = 7;
                        getString(11);
                        resetCheats();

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

                        if (continueAvailable)
                        {
                            if (InputRecorder.getMode() != -1)
                            {
                                dialog.setMenu(5, new Object[]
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
                                dialog.setMenu(5, new Object[]
                                                      {
                                                          Menu.TYPE_TRIPLE,
                                                          getString(11), getString(4), getString(5), getString(7), getString(8), getString(9), getString(10)
                                                      });
                            }
                            
                            dialog.setSelectedIndex(3);
                        }
                        else
                        {
                            if (InputRecorder.getMode() != -1)
                            {
                                dialog.setMenu(5, new Object[]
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
                                dialog.setMenu(5, new Object[]
                                                      {
                                                          Menu.TYPE_TRIPLE,
                                                          getString(11), getString(4), getString(7), getString(8), getString(9), getString(10)
                                                      });
                            }
                            
                            dialog.setSelectedIndex(2);
                        }
                        
                        dialog.setLayout(120, 210, 200, 140, 10);
                        break;

                    case 1:
                        if ((keyStates[6] >= 0) && (keyStates[14] >= 0))
                        {
                            break;
                        }

                        switch (selectedOption)
                        {
                            case 0:

                                /** New game */
                                
                                if (continueAvailable)
                                {
                                    // With progress present a new game needs confirmation;
                                    // targetState -2 marks the dialog as the new-game one, so
                                    // substate 6 resets instead of quitting.
                                    targetState = -2;
                                    getString(4);
                                    subState = 6;
                                    redrawBits = 1;
                                    selectedOption = 1;
                                    menuRowCount = 2;
                                    getString(17);
                                    dialog.setMenu(6, new Object[]
                                                          {
                                                              Menu.TYPE_DOUBLE, getString(17), getString(12), getString(13)
                                                          });
                                    dialog.setLayout(120, 210, 200, 140, 10);
                                    dialog.setSelectedIndex(3);
                                }
                                else
                                {
                                    // Without progress the game is reset at once and substate 5
                                    // starts loading next frame.
                                    subState = 5;
                                    resetGame();
                                    dialog.setMenu(-1, new Object[]
                                                          {
                                                              Menu.TYPE_NONE
                                                          });
                                }

                                break;

                            case 1:

                                /** Continue */
                                
                                if (continueAvailable)
                                {
                                    // Continue does nothing without continueAvailable; break
                                    // subStateSwitch lets the cursor code run instead.
                                    subState = 5;
                                    dialog.setMenu(-1, new Object[]
                                                          {
                                                              Menu.TYPE_NONE
                                                          });
                                    break;
                                }

                                break subStateSwitch;

                            case 2:

                                stopPlayer();
                                InputRecorder.open(getString(0), 0);
                                // showRecorderLogo false makes state 14 skip its logo screen and go
                                // straight to InputRecorder.
                                showRecorderLogo = false;
                                dialog.setMenu(-1, new Object[]
                                                      {
                                                          Menu.TYPE_NONE
                                                      });
                                setState(14);
                                break;

                            case 3:

                                /** Settings */
                                
                                subState = 2;
                                redrawBits = 1;

                                getString(7);
                                menuRowCount = 2; /** Amount of menu options */
                                selectedOption = 0; /** Cursor position */
                                
                                dialog.setMenu(2, new Object[]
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
                                                              Menu.SOFTKEYS, null, null, Menu.ICON_BACK
                                                          }
                                                      });
                                // Spin items 2 and 3 start from the stored settings: sub-index 2
                                // (Off) or 3 (On) for sound and for vibration.
                                dialog.setSubIndex(2, optionSound == 0 ? 2 : 3);
                                dialog.setSubIndex(3, vibrationEnabled == 0 ? 2 : 3);
                                dialog.setLayout(120, 200, 200, 100, 10);
                                
                                break subStateSwitch;

                            case 4:
                                setState(12);
                                dialog.setMenu(12, new Object[]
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
                                                              Menu.SOFTKEYS, null, null, Menu.ICON_BACK
                                                          }
                                                      });
                                dialog.setLayout(120, 40, 120, 30, 0);
                                break;

                            case 5:
                                setState(13);
                                dialog.setMenu(13, new Object[]
                                                      {
                                                          Menu.TYPE_SINGLE, getString(9),
                                                          new Object[]
                                                          {
                                                              Menu.OPTION_LIST, null, "", "", ""
                                                          },
                                                          new Object[]
                                                          {
                                                              Menu.SOFTKEYS, null, null, Menu.ICON_BACK
                                                          }
                                                      });
                                dialog.setLayout(120, 40, 120, 30, 0);
                                break;

                            case 6:

                                /** Exit game */
                                
                                targetState = -1;

                                getString(10);
                                subState = 6;
                                selectedOption = 1;
                                redrawBits = 1;
                                menuRowCount = 2;
                                getString(16);
                                dialog.setMenu(6, new Object[]
                                                      {
                                                          Menu.TYPE_DOUBLE, getString(16), getString(12), getString(13)
                                                      });
                                dialog.setLayout(120, 210, 200, 140, 10);
                                dialog.setSelectedIndex(3);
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
                            switch (selectedOption)
                            {
                                case 0:
                                    toggleSound();

                                    break;

                                case 1:
                                    // 1 - vibrationEnabled keeps the value at 0 or 1.
                                    vibrationEnabled = (byte) (1 - vibrationEnabled);
                                    System.out.println("Vibration");
                                    vibrateIfEnabled(4000);
                                    break;
                            }
                        }

                        // Backing out saves the settings and returns to substate 0, which rebuilds
                        // the main menu next frame.
                        if (keyStates[13] < 0)
                        {
                            System.gc();
                            saveSettings();
                            targetState = 3;
                            subState = 0;
                            break stateSwitch;
                        }

                        break;

                    case 4:
                        break;

                    case 5:

                        // Rows 0 and 1 both reach this substate: a fresh game after resetGame, or
                        // continue.
                        if ((selectedOption == 0) || (selectedOption == 1))
                        {
                            vehicleSet = 0;
                            previousCity = -1;
                            travelCarModel = -1;
                            // Menu-only sheets, images and sound are dropped before the character
                            // sheet is loaded, so both are never held at once.
                            menuFont = null;
                            titleImage = null;
                            menuCursorSprite = null;
                            stopPlayer();

                            /** Release sound */
                            unloadSound(0);
                            
                            System.gc();
                            // setState(6) zeroes subState and selectedOption, which
                            // runLoadingStep starts from.
                            setState(6);
                            openArchive("/c");

                            // gameFont is kept across repeated passes here; loading step 0 in
                            // state 2 is what releases it.
                            if (gameFont == null)
                            {
                                byte[] charBuffer = readEntry(0);
                                gameFont = new SpriteSheet();
                                gameFont.load(charBuffer, 0);
                                System.gc();

                                gameFont.buildCache(1, 0, -1, -1);
                            }

                            gameFont.setLineGap(1);
                            gameFont.setUpperCase(0);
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

                        // selectedOption 0 is the accepting answer; the dialog opens on 1, the
                        // cancelling one.
                        if (selectedOption == 0)
                        {
                            if (targetState == -1)
                            {
                                setState(-1);
                            }
                            else
                            {
                                raceMode = false;
                                resetGame();
                                subState = 5;
                                selectedOption = 0;
                                redrawBits = 1;
                                dialog.setMenu(-1, new Object[]
                                                      {
                                                          Menu.TYPE_NONE
                                                      });
                            }
                        }
                        else
                        {
                            // On cancel, targetState becomes 6 if it was the exit dialog and 0
                            // otherwise, and substate 0 rebuilds the menu next frame.
                            targetState = targetState == -1 ? 6 : 0;
                            subState = 0;
                        }

                        break stateSwitch;

                    default:
                        subState = 1;
                        getString(11);
                        redrawBits = 1;
                        break;
                }

                drawMenuBackground();
                redrawBits = 2;

                // Up wraps from row 0 to the last row. Row 2 is tested before row 1 so one press
                // passes both hidden rows, e.g. 3 to 2 to 1 to 0.
                if (keyStates[3] < 0)
                {
                    if (--selectedOption < 0)
                    {
                        selectedOption = menuRowCount - 1;
                    }
                    
                    if (recorderUnavailable && (subState == 1) && (selectedOption == 2))
                    {
                        selectedOption--;
                    }

                    if ((subState == 1) && (selectedOption == 1) && !continueAvailable)
                    {
                        selectedOption--;
                    }

                    redrawBits = 4;
                    
                    // The up press ends the frame, so up and down together never both move the
                    // cursor.
                    break;
                }

                // Down wraps from the last row to 0; row 1 is tested before row 2 for the same
                // reason, e.g. 0 to 1 to 2 to 3. Rows are skipped only in substate 1.
                if (keyStates[9] < 0)
                {
                    selectedOption = ++selectedOption % menuRowCount;

                    if ((subState == 1) && (selectedOption == 1) && !continueAvailable)
                    {
                        selectedOption++;
                    }

                    if (recorderUnavailable && (subState == 1) && (selectedOption == 2))
                    {
                        selectedOption++;
                    }

                    redrawBits = 4;
                }
                
                break;

            case 6:
                System.out.println("s_game_loadingState = " + selectedOption);
                System.out.println("s_game_subState = " + subState);

                runLoadingStep();

                break;

            case 7:
                updateScreen();
                break;

            case 8:
                updateShopMenu();
                break;

            case 9:
                updatePauseMenu();
                break;

            case 10:
                updateMapScreen();
                break;

            case 11:
                updateMessageReview();
                break;

            case 12:
            case 13:
                
                updateInfoPages();  /** Update menu routine */                
                break;

            case 14:
                
                if (showRecorderLogo == true)
                {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    menuFont.setPalette(0);
                    menuFont.drawFrame(graphics, 158, 120, 106, 3);
                    menuFont.drawFrame(graphics, 159, 120, 160, 3);
                    menuFont.drawFrame(graphics, 29, 1, 319, 36);

                    if ((keyStates[6] < 0) || (keyStates[14] < 0))
                    {
                        InputRecorder.open(getString(0), 0);

                        showRecorderLogo = false;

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
        
        if (pauseMenuRequested)
        {
            // The request is consumed once; setState(9) stores the running state as priorState
            // so the pause menu can resume it.
            pauseMenuRequested = false;

            setState(9);
        }

        // Only a pause flag already set when the frame began is cleared, and only once no banner
        // is active; a flag set during this frame survives into the next.
        if (wasPaused && !wipeActive)
        {
            gamePaused = false;
        }
        
        // Counted after any state change, so a state entered this frame sees stateFrames 1 on its
        // first own frame.
        stateFrames++;
        // The menu is painted last, over whatever the state drew.
        dialog.paint(graphics);
    }

    /**
     * Pause menu, state 9. subState 0 builds the list, 1 moves the cursor, 2 is the settings
     * page, 5 acts on selectedOption and 6 is a yes/no dialog whose target is in targetState.
     */
    private static void updatePauseMenu()
    {
        // Here gamePaused is a one-shot request: the game screen is drawn once more and dimmed with
        // black lines on every other row, clipped above 287 so the bottom bar is untouched.
        if (gamePaused == true)
        {
            updateScreen();
            graphics.setClip(0, 0, 240, 287);
            graphics.setColor(0);

            for (int i = 0; i < 320; i += 2)
            {
                graphics.drawLine(0, i, 240, i);
            }

            gamePaused = false;
        }

        // The bar at rows 287 to 319 is cleared except in the build and action substates.
        if ((subState != 0) && (subState != 5))
        {
            graphics.setColor(0);
            graphics.fillRect(0, 287, 240, 33);
        }

        switch (subState)
        {
            case 0:
                selectedOption = 0;

                // targetState 2 means the settings page was open, so it is reopened rather than the
                // list.
                if (targetState == 2)
                {
                    subState = 2;
                }
                else
                {
                    subState = 1;

                    if (lastDialogText == "")
                    {
                        dialog.setMenu(9, new Object[]
                                              {
                                                  Menu.TYPE_TRIPLE,
                                                  getString(45), getString(13), getString(14), getString(15), getString(17), getString(18), getString(19)
                                              });
                        dialog.setLayout(120, 160, 200, 140, 10);
                    }
                    else
                    {
                        dialog.setMenu(9, new Object[]
                                              {
                                                  Menu.TYPE_TRIPLE,
                                                  getString(45), getString(13), getString(14), getString(15), getString(16), getString(17), getString(18), getString(19)
                                              });
                        dialog.setLayout(120, 160, 200, 140, 10);
                    }
                }

                graphics.setClip(0, 0, 240, 287);
                graphics.setColor(0);

                for (int i = 0; i < 320; i += 2)
                {
                    graphics.drawLine(0, i, 240, i);
                }

                stopPlayer();

                return;

            case 1:
                if (keyStates[3] < 0)
                {
                    if (--selectedOption < 0)
                    {
                        selectedOption = 6;
                    }

                    if ((selectedOption == 3) && (lastDialogText == ""))
                    {
                        selectedOption--;
                    }
                    else if ((selectedOption == 1) && (scopeActive == true))
                    {
                        selectedOption--;
                    }
                }

                if (keyStates[9] < 0)
                {
                    // Down wraps from row 6 to 0; row 1 is passed over while aiming.
                    selectedOption = ++selectedOption % 7;

                    if ((selectedOption == 3) && (lastDialogText == ""))
                    {
                        selectedOption++;
                    }
                    else if ((selectedOption == 1) && (scopeActive == true))
                    {
                        selectedOption++;
                    }
                }

                // Back selects row 0 and moves to substate 5, which resumes the game.
                if (keyStates[13] < 0)
                {
                    selectedOption = 0;
                    subState = 5;
                }

                if ((keyStates[6] >= 0) && (keyStates[14] >= 0))
                {
                    return;
                }

                // A confirm press hands the current row to substate 5 for the next frame.
                subState = 5;

                return;

            case 2:
                if (keyStates[3] < 0)
                {
                    if (--selectedOption < 0)
                    {
                        selectedOption = 1;
                    }
                }

                if (keyStates[9] < 0)
                {
                    selectedOption = ++selectedOption % 2;
                }

                if ((keyStates[6] >= 0) && (keyStates[14] >= 0))
                {
                }
                else
                {
                    switch (selectedOption)
                    {
                        case 0:
                            toggleSound();

                            break;

                        case 1:
                            vibrationEnabled = (byte) (1 - vibrationEnabled);
                            vibrateIfEnabled(4000);
                            break;
                    }
                }

                // Backing out of settings returns to the list with targetState -1, so case 0
                // rebuilds it, and requests one redraw of the dimmed game.
                if (keyStates[13] < 0)
                {
                    subState = 0;
                    selectedOption = 0;
                    targetState = -1;
                    gamePaused = true;
                    stopPlayer();
                }

                break;

            case 5:
                switch (selectedOption)
                {
                    case 0:
                        // All dirty bits are set so the whole game screen redraws once the overlay
                        // is gone.
                        redrawBits |= 0xff;
                        setCamera(cameraFineX, cameraFineY);
                        // priorState is the state that was running when the pause menu was
                        // entered through setState(9).
                        setState(priorState);
                        gameFont.setPalette(1);

                        // Resuming sets gamePaused again only when raceMode is set, missionResult is 0 and
                        // missionTimer lies strictly between 0 and 4000.
                        if (raceMode && (missionResult == 0) && (missionTimer > 0) && (missionTimer < 4000))
                        {
                            gamePaused = true;
                        }

                        // A sound held back while the pause menu was up is played once on resume and then
                        // cleared.
                        if (pendingSound != -1)
                        {
                            playSound(pendingSound);
                            pendingSound = -1;
                        }

                        dialog.setMenu(-1, new Object[]
                                              {
                                                  Menu.TYPE_NONE
                                              });

                        return;

                    case 1:
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        drawGradientPanel(152, 168);
                        gameFont.drawFrame(graphics, 0, 120, 160, 3);
                        // setStateQuiet keeps priorState pointing at the game state, so the
                        // screen entered here can go back to it.
                        setStateQuiet(10);
                        subState = 0;
                        selectedOption = 0;
                        dialog.setMenu(-1, new Object[]
                                              {
                                                  Menu.TYPE_NONE
                                              });

                        return;

                    case 2:
                        // targetState 2 makes case 0 open the settings page next frame instead of
                        // the list.
                        subState = 0;
                        targetState = 2;
                        gamePaused = true;
                        dialog.setMenu(2, new Object[]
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
                                                      Menu.SOFTKEYS, null, null, Menu.ICON_BACK
                                                  }
                                              });
                        dialog.setSubIndex(2, optionSound == 0 ? 2 : 3);
                        dialog.setSubIndex(3, vibrationEnabled == 0 ? 2 : 3);
                        dialog.setLayout(120, 160, 200, 100, 10);

                        return;

                    case 3:
                        setStateQuiet(11);
                        textPage = 0;
                        dialog.setMenu(11, new Object[]
                                              {
                                                  Menu.TYPE_NONE,
                                                  new Object[]
                                                  {
                                                      Menu.SOFTKEYS, null, null, Menu.ICON_BACK
                                                  }
                                              });

                        return;

                    case 4:
                        setStateQuiet(12);
                        subState = 0;
                        dialog.setMenu(12, new Object[]
                                              {
                                                  Menu.TYPE_SINGLE, getString(17),
                                                  new Object[]
                                                  {
                                                      Menu.OPTION_LIST, null, getString(21), getString(23), getString(25), 
                                                      getString(27), getString(29), getString(31)
                                                  },
                                                  new Object[]
                                                  {
                                                      Menu.SOFTKEYS, null, null, Menu.ICON_BACK
                                                  }
                                              });
                        dialog.setLayout(120, 40, 120, 30, 0);
                        return;

                    case 5:
                        // Restart and quit both go through the dialog in substate 6; targetState 6
                        // reloads and -1 quits, and selectedOption 1 opens it on the cancelling
                        // answer.
                        subState = 6;
                        targetState = 6;
                        selectedOption = 1;
                        gamePaused = true;
                        dialog.setMenu(6, new Object[]
                                              {
                                                  Menu.TYPE_DOUBLE, new StringBuffer().append(getString(20)).append(" ").append(getString(47)).toString(), getString(98),
                                                  getString(99)
                                              });
                        dialog.setLayout(120, 160, 200, 140, 10);
                        dialog.setSelectedIndex(3);
                        return;

                    case 6:
                        subState = 6;
                        targetState = -1;
                        selectedOption = 1;
                        gamePaused = true;
                        dialog.setMenu(6, new Object[]
                                              {
                                                  Menu.TYPE_DOUBLE, new StringBuffer().append(getString(19)).append(" ").append(getString(47)).toString(), getString(98),
                                                  getString(99)
                                              });
                        dialog.setLayout(120, 160, 200, 140, 10);
                        dialog.setSelectedIndex(3);

                        return;
                }

                return;

            case 6:
                if ((keyStates[6] >= 0) && (keyStates[14] >= 0))
                {
                }
                else
                {
                    if (selectedOption == 0)
                    {
                        // Quitting persists state first; the reload path does not.
                        if (targetState == -1)
                        {
                            persistState(true);
                        }

                        setState(targetState);
                        targetState = 2;
                        // Cleared so no held-back sound plays after leaving the pause menu.
                        pendingSound = -1;
                        dialog.setMenu(-1, new Object[]
                                              {
                                                  Menu.TYPE_NONE
                                              });
                    }
                    else
                    {
                        subState = 0;
                        targetState = -1;
                        gamePaused = true;
                    }
                }

                // Back cancels the dialog to the list without requesting a redraw of the game.
                if (keyStates[13] < 0)
                {
                    subState = 0;
                    targetState = -1;
                    return;
                }

                break;
        }
    }

	private static void updateMessageReview() {

		/** Draw end screen on dark background */
		graphics.setColor(0);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(0, 0, 240, 320);

		gameFont.setPalette(3);
		gameFont.drawString(graphics, getString(16), 120, 10, 3);

		if (currentMission >= 0) {
			gameFont.drawStringId(graphics, 263 + currentMission, 120, 30, 3);
		}

		// Current page of the dialog text, 12 lines per page
		gameFont.setPalette(1);
		gameFont.drawTextBlock(graphics, lastDialogText, 120, 160, 3, 240, textPage * 12, (textPage + 1) * 12, false);

		// Count total dialog lines
		int idx = 50;
		// This scans down from entry 49 to the last non-zero line break. idx ends as that index
		// plus one, the line count.
		for (; SpriteSheet.lineBreaks[idx - 1] == 0; idx--) {
		}

		// Check input
		if (keyStates[13] < 0) {
			// Confirm
			redrawBits |= 0x31;
			gamePaused = true;
			setStateQuiet(9);
			selectedOption = 0;
			subState = 0;
		}
		if (keyStates[6] < 0) {
			// (idx - 1) / 12 is the last page index. For 30 lines the pages are 0 to 2, so fire
			// pages twice before continuing.
			if (textPage < (idx - 1) / 12) {
				// Next page
				textPage++;
				return;
			}
			// Continue
			redrawBits |= 0x31;
			gamePaused = true;
			setStateQuiet(9);
			selectedOption = 0;
			subState = 0;
		}
	}

	private static void updateMapScreen() {
		// subState 0 builds the minimap over several frames, counted by selectedOption.
		// subState 1 shows the finished map.
		if (subState != 1) {
			bufferMode = 22;
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			drawGradientPanel(152, 168);
			gameFont.drawStringId(graphics, 0, 120, 160, 3);

			/** Initialize map rendering when entering map state */
			if (selectedOption == 0) {
				// Scales are 8.8 fixed point, pixels per cell times 256, fitting the map into 240
				// by 268 pixels. 61440 is 240 * 256 and 68608 is 268 * 256. 480 cells across give
				// 128, half a pixel each.
				mapScaleX = 61440 / (cellsPerRow * tileCols);

				mapScaleY = 68608 / (cellRows * tileRows);
				// The cap keeps a cell at one pixel at most.
				if (mapScaleX > 256) mapScaleX = 256;
				if (mapScaleY > 256) mapScaleY = 256;

				cachedTileX = -1;
				cachedTileY = -1;
			}
			/** Progressive chunk rasterization - decode one chunk per frame */
			else if (selectedOption <= chunkTiles.length / tileCount) {
				int chunkIdx = selectedOption - 1;
				// Chunks are packed into the offscreen atlas 270 / tileCols to a row. The display
				// loop below must use the same count to find them.
				int chunksPerRow = 270 / tileCols;
				int baseX = chunkIdx % chunksPerRow * (tileCols * mapScaleX >> 8);
				int baseY = chunkIdx / chunksPerRow * (tileRows * mapScaleY >> 8);

				// Each cell is a 2-bit palette index, four cells per byte
				for (int cx = 0; cx < tileCols; cx++) {
					for (int cy = 0; cy < tileRows; cy++) {
						int idx = chunkIdx * tileCount + cx + cy * tileCols;
						// Shift binds looser than minus, so this is (3 - (idx & 3)) * 2, and the
						// first cell of a byte sits in the top two bits. idx 5 reads byte 1, bits
						// 5 and 4.
						offscreenGraphics.setColor(mapColors[terrainBits[idx / 4] >> (3 - (idx & 3) << 1) & 3]);

						// Below scale 256, several cells can share a pixel and the last one drawn
						// wins.
						offscreenGraphics.fillRect(baseX + cx * mapScaleX / 256, baseY + cy * mapScaleY / 256, 1, 1);

					}
				}
			}
			/** All chunks drawn - switch to the map view */
			else {
				builtBufferMode = bufferMode;
				subState = 1;
				redrawBits = 255;
				dialog.setMenu(10, new Object[]{Menu.TYPE_NONE, new Object[]{Menu.SOFTKEYS, null, null,

				Menu.ICON_BACK}});

			}
			// selectedOption 0 is setup. Values 1 to N each draw chunk selectedOption - 1, where N is
			// the chunk count. N + 1 switches to the map view.
			selectedOption++;
			return;
		}

		/** Render the background and legend */
		if (redrawBits != 0) {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(8701183);
			graphics.fillRect(0, 0, 240, 320);

			// Centre the map horizontally.
			mapOriginX = (240 - (cellsPerRow * tileCols * mapScaleX >> 8)) / 2 + 2;
			mapOriginY = 0;

			graphics.setColor(8701183);
			graphics.fillRect(mapOriginX, 0, 240 - 2 * mapOriginX, 320);

			int atlasCols = 270 / tileCols;
			int tileW = mapScaleX * tileCols >> 8;
			int tileH = mapScaleY * tileRows >> 8;

			for (int col = 0; col < cellsPerRow; col++) {
				for (int row = 0; row < cellRows; row++) {
					// Only the low 5 bits select the atlas chunk, allowing up to 32 chunks.
					int tileIdx = mapCells[col + row * cellsPerRow] & 0x1f;

					int srcX = tileIdx % atlasCols * tileW;
					int srcY = tileIdx / atlasCols * tileH;

					// Anchor 20 is TOP | LEFT.
					graphics.drawRegion(offscreenImage, srcX, srcY, tileW, tileH, 0, mapOriginX + col * tileW, row * tileH + 0, 20);
				}
			}

			drawRadar();
			drawTargets();

			graphics.setClip(0, 0, 240, 320);
			gameFont.setPalette(3);
			gameFont.drawString(graphics, getString(238), 109, 247, 36);
			graphics.setColor(16744448);
			graphics.fillRect(100, 237, 8, 8);
			graphics.setColor(0);
			graphics.drawRect(99, 236, 9, 9);

			gameFont.drawString(graphics, getString(237), 109, 262, 36);
			graphics.setColor(41215);
			graphics.fillRect(100, 252, 8, 8);
			graphics.setColor(0);
			graphics.drawRect(99, 251, 9, 9);

			gameFont.drawString(graphics, getString(236), 109, 278, 36);
			graphics.setColor(16711935);
			graphics.fillRect(100, 283, 8, 8);
			graphics.setColor(0);
			graphics.drawRect(99, 282, 9, 9);

			gameFont.drawString(graphics, getString(240), 109, 292, 36);
			graphics.setColor(16776960);
			graphics.fillRect(100, 300, 8, 8);
			graphics.setColor(0);
			graphics.drawRect(99, 299, 9, 9);
			gameFont.drawString(graphics, getString(239), 109, 307, 36);

			// Only bits 8 to 15 are cleared here.
			redrawBits &= ~0xff00;

		}

		/** Render the blinking player marker */
		graphics.setClip(0, 0, 240, 320);

		// Player coordinates carry 16 fractional bits. px is the 18-unit tile and lx the remainder
		// in 8.8. x = 40 << 16 gives px 2 and lx 4 << 8.
		int px = (player.posX >> 8 >> 8) / 18;
		int lx = (player.posX >> 8) - (px * 18 << 8);
		int py = (player.posY >> 8 >> 8) / 18;
		int ly = (player.posY >> 8) - (py * 18 << 8);

		int cellW = mapScaleX;
		int cellH = mapScaleY;

		int screenX = mapOriginX + px * cellW + (lx * cellW / 18 >> 8) - 2;
		int screenY = 0 + py * cellH + (ly * cellH / 18 >> 8) - 2;

		// Red swings from 126 to 254 as a triangle wave, one cycle about every 43 frames (256 /
		// 6).
		graphics.setColor(Math.abs(((int) paintCount * 6 & 0xff) - 127) + 126, 0, 0);
		graphics.fillRect(screenX, screenY, 5, 5);
		graphics.fillRect(100, 270, 8, 8);
		graphics.setColor(0);
		graphics.drawRect(99, 269, 9, 9);
		gameFont.setPalette(3);
		gameFont.drawString(graphics, getString(14), 10, 275, 3);

		// Leave the map and open the pause menu.
		if (keyStates[13] < 0) {
			bufferMode = 1;
			cachedTileX = -1;
			cachedTileY = -1;
			updateTileBuffer();

			redrawBits = 49;
			gamePaused = true;
			setStateQuiet(9);
			selectedOption = 0;
			subState = 0;
			return;
		}
	}

	public final void drawMessage(Graphics graphics, Object label, int x, int y) {
		// Any failure, including a label that is not a String, silently skips the label.
		try {
			String text = (String) label;
			// State 7 draws labels in the game font. Other menus use menuFont and may add the
			// cursor frame.
			if (priorState == 7) {
				gameFont.setPalette(1);
				gameFont.drawString(graphics, text, x, y - 5, 3);
				return;
			}
			menuFont.setPalette(0);
			menuFont.drawString(graphics, text, x, y - 5, 3);
			if (recorderUnavailable || subState != 1) {
				return;
			}
			int pointer[] = dialog.getActionCenter();
			if (pointer == null)
				return;
			System.out.println((new StringBuffer()).append("X:").append(pointer[0]).append("Y: ").append(pointer[1]).toString());
			graphics.drawImage(menuCursorSprite.frames[0][0], 3, pointer[1] - 5, 0);
		} catch (Exception exception) {
		}
	}

	/**
	 * Touch events become a synthetic press and release of a key code. The pair leaves the slot
	 * negative, so the next paint reports a released key, which is what the logic here tests for.
	 * 53 lands on slot 6, -22 on 13, 50 and 56 on 3 and 9, and 52 and 54 on 5 and 7.
	 */
	public final void onMenuAction(int id, int actionMenuId, int buttonIndex, int touchZone) {
		switch (actionMenuId) {
		case 2:
			if (buttonIndex == 0 && touchZone == 11) {
				optionSound = 0;
				stopPlayer();
				return;
			}
			if (buttonIndex == 0 && touchZone == 22) {
				optionSound = 1;
				playSound(4);
				return;
			}
			if (buttonIndex == 1 && touchZone == 11) {
				vibrationEnabled = 0;
				return;
			}
			if (buttonIndex == 1 && touchZone == 22) {
				vibrationEnabled = 1;
				System.out.println("VIBRATION");
				Display.getDisplay(GloftGAN2.instance).vibrate(3000);
				return;
			}
			if (buttonIndex == 2 && touchZone == 33) {
				keyPressed(-22);
				keyReleased(-22);
				return;
			}
			break;
		case 3:
			if (buttonIndex == 0 && touchZone == 33) {
				System.out.println("ENABLE SOUND");
				selectedOption = 1;
				optionSound = 1;
				keyPressed(KEY_NUM5);
				keyReleased(KEY_NUM5);
				return;
			}
			if (buttonIndex == 1 && touchZone == 33) {
				System.out.println("MASTERVOLUMEN EN 0 1");
				selectedOption = 1;
				optionSound = 0;
				keyPressed(KEY_NUM5);
				keyReleased(KEY_NUM5);
				return;
			}
			break;
		case 4:
			keyPressed(KEY_NUM5);
			keyReleased(KEY_NUM5);
			return;
		case 5:
		case 9:
			if (buttonIndex == 0 && touchZone == 1) {
				keyPressed(KEY_NUM2);
				keyReleased(KEY_NUM2);
				return;
			}
			if (buttonIndex == 2 && touchZone == 3) {
				keyPressed(KEY_NUM8);
				keyReleased(KEY_NUM8);
				return;
			}
			if (buttonIndex == 1 && touchZone == 33) {
				keyPressed(KEY_NUM5);
				keyReleased(KEY_NUM5);
				return;
			}
			break;
		case 6:
			if (buttonIndex == 0 && touchZone == 33) {
				selectedOption = 0;
				keyPressed(KEY_NUM5);
				keyReleased(KEY_NUM5);
				return;
			}
			if (buttonIndex == 1 && touchZone == 33) {
				selectedOption = 1;
				keyPressed(KEY_NUM5);
				keyReleased(KEY_NUM5);
				return;
			}
			break;
		case 10:
			if (buttonIndex == 2 && touchZone == 33) {
				keyPressed(-22);
				keyReleased(-22);
				return;
			}
			break;
		case 11:
			if (buttonIndex == 2 && touchZone == 33) {
				keyPressed(-22);
				keyReleased(-22);
				return;
			}
			if (buttonIndex == 0 && touchZone == 33) {
				keyPressed(KEY_NUM5);
				keyReleased(KEY_NUM5);
			}
			break;
		case 12:
		case 13:
			if (buttonIndex == 0 && touchZone == 25) {
				System.out.println("TS_RIGHT_ARROW");
				keyPressed(KEY_NUM6);
				keyReleased(KEY_NUM6);
				return;
			}
			if (buttonIndex == 0 && touchZone == 5) {
				System.out.println("TS_LEFT_ARROW");
				keyPressed(KEY_NUM4);
				keyReleased(KEY_NUM4);
				return;
			}
			if (buttonIndex == 2 && touchZone == 33) {
				keyPressed(-22);
				keyReleased(-22);
				return;
			}
			break;
		default:
			break;
		}
	}

	private static void vibrateIfEnabled(int duration) {
		if (vibrationEnabled == 1) {
			// There is no vibration once a level in state 7 is over or cleared.
			if (gameState == 7 && (playerWasted || playerBusted))
				return;
			try {
				Display.getDisplay(GloftGAN2.instance).vibrate(4000);
			} catch (Exception exception) {
				errorMessage = "vib error";
			}
		}
	}

	GameCanvas() {
		keyStates = new byte[15];
		keyPending = new byte[15];

		for (int i = 0; i < keyDirections.length; i++)
			keyDirections[i] = -1;

		// The eight direction slots get values two apart around the keypad ring. Slot 7 is 0, slot
		// 3 is 4, slot 5 is 8 and slot 9 is 12, with the corner keys between them.
		keyDirections[7] = 0;
		keyDirections[5] = 8;
		keyDirections[3] = 4;
		keyDirections[9] = 12;
		keyDirections[4] = 2;
		keyDirections[2] = 6;
		keyDirections[8] = 10;
		keyDirections[10] = 14;

		setState(0);
		priorState = -1;
		targetState = -1;
		SpriteSheet.tempBuffer = new int[3000];
		Display.getDisplay(GloftGAN2.instance).setCurrent(this);
		(new Thread(this)).start();
	}

	public final void refresh() {
		// setCurrent is repeated only once per requestRepaint.
		if (repaintRequested) {
			repaintRequested = false;
			Display.getDisplay(GloftGAN2.instance).setCurrent(this);
		}
		repaint();
	}

	public static void requestRepaint() {
		repaintRequested = true;
	}

	public static void clearDisplay() {
		gameState = -1;
		Display.getDisplay(GloftGAN2.instance).setCurrent(null);
	}

	public final void hideNotify() {
			// Keys are cleared so nothing held at hide time stays pressed. canvasHidden stops frames
			// until showNotify.
			clearKeys();
			canvasHidden = true;
			stopPlayer();
			if (gameState == 3 || gameState != 14 && subState == 6) {
				selectedOption = 1;
			} else if (raceMode && missionResult < 0) {
				selectedOption = 0;
			}
			if(!raceMode || missionTimer > 0 || transitionTimer <= 80 || missionResult >= 0) {
				if(raceMode && missionResult == 0 && missionTimer > 0 && missionTimer < 4000) {
					gamePaused = true;
					pauseMenuRequested = true;
				} else if(gameState == 7 && !cutsceneActive && !holdScreenActive && !doorPromptOpen) {
					gamePaused = true;
					if(!confirmPromptOpen && !playerWasted && !playerBusted && missionResult == 0 && (dialogText == "" && choiceQuestion == "" || missionResult != 0 || transitionTimer <= 1)) {
						pauseMenuRequested = true;
					}
				} else if(gameState == 9) {
					gamePaused = true;
				} else if(gameState == 8) {
					redrawBits = 983040;
				} else if(gameState == 10) {
					redrawBits = 65280;
				} else if(gameState == 5 || gameState == 14) {
					redrawBits = 1;
				}
			}
			if(doorPromptOpen) {
				gamePaused = true;
				if(doorMenu == 2 && businessData[doorBuilding * 10 + 5] == -1 || doorMenu == 3 && !hasPropertyLicence) {
					selectedOption = 1;
				}
			}
			// A full redraw is forced so the pause screen is painted whole on return.
			if(gamePaused) {
				redrawBits = 255;
			}

	}

	public final void showNotify() {
		clearKeys();
		canvasHidden = false;
	}

	public final void run() {
		try {
			setCommandListener(null);
			setFullScreenMode(true);
			started = true;

			// The loop ends and the app is destroyed when gameState goes negative or an exception
			// escapes a frame.
			while (gameState >= 0) {
				Thread.yield();
				// While hidden, no frames are drawn but the loop keeps yielding.
				if (!canvasHidden) {
					frameStartMillis = System.currentTimeMillis();
					repaint();
					Thread.yield();
					serviceRepaints();
					// Cap each frame at 66 ms, except in state 2.
					if (gameState != 2) {
						long elapsed;
						// A negative elapsed time, as when the clock is set back, ends the wait
						// instead of stalling.
						do {
							elapsed = System.currentTimeMillis() - frameStartMillis;
							Thread.yield();
						} while (elapsed >= 0L && elapsed < 66L);
					}
				}
			}
		}

		catch (Exception exception) {
		}

		GloftGAN2.instance.destroyApp(true);
	}

	// Prevents re-entrant paint calls from overwriting a frame in flight.
	public final void paint(Graphics graphics) {
		if (painting)
			return;
		painting = true;
		// started is set only by run after full-screen mode is on, so earlier paints draw nothing.
		if (!started) {
			painting = false;
			return;
		}
		if (canvasHidden) {
			painting = false;
			return;
		}
		paintCount++;
		try {
			GameCanvas.graphics = graphics;
			updateState();
			// A queued sound waits while exiting or in states 9 to 12, and plays on a later frame.
			if (pendingSound != -1 && !pauseMenuRequested && gameState != 9 && gameState != 10 && gameState != 11 && gameState != 12) {
				playSound(pendingSound);
				pendingSound = -1;
			}
		} catch (Exception exception) {
		}
		// Errors stored in errorMessage, such as a failed vibration, appear as a black bar at the
		// top of every frame.
		if (errorMessage != null && errorMessage.length() > 0) {
			graphics.setClip(0, 0, getWidth(), getHeight());
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, getWidth(), graphics.getFont().getHeight());
			graphics.setColor(255, 255, 255);
			graphics.drawString(errorMessage, 1, 0, 20);
		}
		// Advance key states: positive counts frames held, negative marks a release.
		pressedKey = -1;
		// Each frame copies keyPending into keyStates, so game code reads a fixed snapshot.
		// Positive values count frames held. A negative value means released since the last frame
		// and is cleared one frame later. The slot whose count was 1 becomes pressedKey.
		for (int i = 0; i < 15; i++) {
			keyStates[i] = keyPending[i];
			if (keyPending[i] != 0) {
				if (keyPending[i] < 0) {
					keyPending[i] = 0;
					continue;
				}
				// Counts stop at 126 so the byte never wraps into the negative release range.
				if (keyPending[i] >= 126)
					continue;
				if (keyPending[i] == 1)
					pressedKey = i;
				keyPending[i]++;
				// Slots 13 and 14 turn negative after one held frame, so they report a release
				// once per press even while still held.
				if (i >= 13)
					keyPending[i] = (byte) -keyPending[i];
			}
		}

		painting = false;
	}

	private static void drawSoftkeyLabels(int rightTextId, int centerTextId, int leftTextId) {
		graphics.setClip(0, 0, 240, 320);
		gameFont.setPalette(1);
		gameFont.setSpacing(1);

		// Texts go at the left edge, centre and right edge of the bottom row, with rightTextId on
		// the right.
		gameFont.drawStringId(graphics, leftTextId, 1, 317, 36);
		gameFont.drawStringId(graphics, centerTextId, 120, 317, 33);
		gameFont.drawStringId(graphics, rightTextId, 239, 317, 40);

	}

	protected final void keyPressed(int keycode) {
		System.out.println((new StringBuffer()).append("KEYCODE P").append(keycode).toString());
		byte s = mapKeyCode(keycode);
		// A press while the slot is still positive is ignored. A release not yet consumed is
		// dropped and replaced by a fresh count of 1.
		if (keyPending[s] > 0)
			return;
		if (keyPending[s] < 0)
			keyPending[s] = 0;
		if (keyPending[s] < 126)
			keyPending[s]++;
	}

	protected final void keyRepeated(int i) {
	}

	protected final void keyReleased(int keycode) {
		System.out.println((new StringBuffer()).append("KEYCODE R").append(keycode).toString());
		byte s = mapKeyCode(keycode);
		// Negating keeps the held count and makes the next paint show the key as released.
		if (keyPending[s] > 0)
			keyPending[s] = (byte) -keyPending[s];
	}

	private byte mapKeyCode(int keycode) {
		try {
			// Game actions are tried first, so the directional pad and fire share slots 3, 5, 7, 9
			// and 6 with keypad 2, 4, 6, 8 and 5.
			switch (getGameAction(keycode)) {
				case UP:
					return 3;
				case LEFT:
					return 5;
				case RIGHT:
					return 7;
				case DOWN:
					return 9;
				case FIRE:
					return 6;
			}
		} catch (Exception exception) {
		}

			// Raw codes are used when getGameAction throws or gives no listed action. Digits 0 to
			// 9 map to slots 1 to 10, '*' to 11, '#' to 12, and -22 and -21 to 13 and 14.
			if (keycode == 1)
				return 3;
			if (keycode == 2)
				return 5;
			if (keycode == 5)
				return 7;
			if (keycode == 6)
				return 9;
			if (keycode == KEY_POUND)
				return 12;
			if (keycode == KEY_STAR)
				return 11;
			if (keycode == KEY_NUM0)
				return 1;
			if (keycode == KEY_NUM1)
				return 2;
			if (keycode == KEY_NUM2)
				return 3;
			if (keycode == KEY_NUM3)
				return 4;
			if (keycode == KEY_NUM4)
				return 5;
			if (keycode == KEY_NUM5)
				return 6;
			if (keycode == KEY_NUM6)
				return 7;
			if (keycode == KEY_NUM7)
				return 8;
			if (keycode == KEY_NUM8)
				return 9;
			if (keycode == KEY_NUM9)
				return 10;
			if (keycode == -22)
				return 13;
			if (keycode == -21)
				return 14;

			// Every unmapped key lands in slot 0.
			return 0;
		}

	private static void clearKeys() {
		for (int i = 0; i < 15; i++) {
			keyStates[i] = 0;
			keyPending[i] = 0;
		}
	}

	private static void drawMenuBackground() {
		// Vertical gradient band; both ends are 0x628EA0.
		for (int i = 0; i < 55; i++) {
			int k = i * 255 / 55;
			graphics.setColor(((k * 98 + 98 * (255 - k)) / 255 & 0xff) << 16
					| ((k * 142 + 142 * (255 - k)) / 255 & 0xff) << 8 | (k * 160 + 160 * (255 - k)) / 255 & 0xff);
			graphics.drawLine(0, i, 240, i);
		}

		// 6459040 is 0x628EA0, the band colour, so this fill continues it below row 55.
		graphics.setColor(6459040);
		graphics.fillRect(0, 55, 240, 265);
		// Anchor 17 is TOP | HCENTER, centring the image on x 120.
		graphics.drawImage(titleImage, 120, 0, 17);
	}

	private static void updateInfoPages() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		switch (subState) {
				case 0:
					selectedOption = 0;
					subState = 1;
					getString(11);
					return;

				case 1: {
						String s = GloftGAN2.instance.getAppProperty("MIDlet-Version");
						if (gameState == 13) {
							// State 13 shows ten text ids per page starting at 30, over pages 0 to
							// 11. The last page covers 140 to 145.
							int first = 30 + selectedOption * 10;
							int last = Math.min(first + 10, 146);
							menuFont.setPalette(0);
							for (int line = first; line < last; line++) {
								menuFont.setPalette(0);
								// Id 32 is drawn together with id 33 and the MIDlet-Version
								// property, so 33 is skipped.
								if (line == 32) {
									// Version line takes two rows
									menuFont.drawString(graphics, (new StringBuffer()).append(getString(33)).append(" ").append(s).toString(), 120,
									(line - first + 2) * 23 + 30, 17);
									line++;
								} else {
									menuFont.drawStringId(graphics, line, 120, (line - first + 2) * 23 + 30, 17);
								}
							}

							menuFont.setPalette(0);
							if (gameFinished) {
								menuFont.drawStringId(graphics, 29, 1, 319, 36);
							}
						} else if (priorState == 7) {
							int toolsFrame = 21 + (selectedOption << 1);
							gameFont.setPalette(1);
							gameFont.drawStringId(graphics, toolsFrame + 1, 120, 180, 3);
						} else {
							int frame = 146 + (selectedOption << 1);
							menuFont.setPalette(0);
							menuFont.drawStringId(graphics, frame + 1, 120, 180, 3);
						}
						// Slot 5 steps back a page, wrapping to 11 in state 13 and to 5 in state
						// 12.
						if (keyStates[5] < 0) {
							if (--selectedOption < 0) {
								if (gameState == 13)
									selectedOption = 11;
								if (gameState == 12) {
									selectedOption = 5;
									return;
								}
							}
							break;
						}
						// Slot 7 advances to page 11 or 5 at most, then wraps to 0.
						if (keyStates[7] < 0) {
							if (gameState == 13 && selectedOption + 1 < 12 || gameState == 12 && selectedOption + 1 < 6) {
								selectedOption++;
								return;
							}
							if (gameState != 13 && gameState != 12) {
								break;
							}
							selectedOption = 0;
							return;
						}
						// While gameFinished is set, only slot 14 leaves. Otherwise slot 13
						// leaves.
						if (gameFinished && keyStates[14] < 0 || !gameFinished && keyStates[13] < 0) {
							subState = 5;
							return;
						}
					break;
				}

				case 5:
					// From state 7 this screen returns to state 9 with a redraw instead of moving
					// to state 5.
					if (priorState == 7) {
						redrawBits |= 0x31;
						gamePaused = true;
						setStateQuiet(9);
						selectedOption = 0;
						subState = 0;
						getString(11);
						return;
					}
					if (gameFinished) {
							stopPlayer();
							System.gc();
							if(!recorderUnavailable) {
								showRecorderLogo = true;
								gameFinished = false;
								setState(14);
								dialog.setMenu(-1, new Object[]{
										Menu.TYPE_NONE
								});
								dialog.setLayout(120, 160, 200, 140, 10);
								return;
							}
						gameFinished = false;
					} else if (gameState == 13) {
						targetState = 5;
					} else {
						targetState = 4;
					}
					setState(5);
					break;

				default:
					break;
			}
	}

   private static void drawProgressBar(int width) {
      graphics.setClip(0, 0, 240, 320);
      graphics.drawImage(offscreenImage, 0, 0, 20);
      graphics.setColor(0);
      graphics.fillRect(0, 280, 240, 10);
      graphics.setColor(16711680);
      // The bar is 240 px wide at y 280. width is drawn as given, so the caller keeps it within
      // 0..240.
      graphics.fillRect(0, 280, width, 10);
      if (gameState == 6) {
         width = selectedOption;
      }

      graphics.setColor(0);
      graphics.fillRect(0, 290, 240, 30);
   }

   private static short findNearestNode(int cellIndex, int slotOffset, int direction) {
      // Each cell is a flat run of 7-int records: x at +0, y at +1, exit flags at +2. Direction d
      // (0..3) is allowed only if bit 2*d of the slot's flags is set. For example, direction 2
      // tests bit 4. If that bit is clear, the search returns -1.
      if ((roadNodes[cellIndex][slotOffset + 2] & 1 << (direction << 1)) == 0) {
         return -1;
      } else {
         int baseX = roadNodes[cellIndex][slotOffset];
         int baseY = roadNodes[cellIndex][slotOffset + 1];
         // Sentinel larger than any squared distance accepted. If no record passes the filter,
         // bestIndex stays -1 and the method returns -1.
         int bestDist = 268435455;
         byte bestIndex = -1;
         int dx2;
         byte cellByte = (byte)cellIndex;

         for(int k = 0; k < roadNodes[cellIndex].length; k += 7) {
            if (k != slotOffset) {
               // Only nodes on the same row or column and on the requested side count: 0 is x >=
               // base, 1 is y <= base, 2 is x <= base, 3 is y >= base. Ties on the base coordinate
               // are kept. Any other direction value applies no filter.
               switch(direction) {
               default:
                  break;
               case 0:
                  if (roadNodes[cellIndex][k + 1] != baseY || roadNodes[cellIndex][k] < baseX) {
                     continue;
                  }
                  break;
               case 1:
                  if (roadNodes[cellIndex][k] != baseX || roadNodes[cellIndex][k + 1] > baseY) {
                     continue;
                  }
                  break;
               case 2:
                  if (roadNodes[cellIndex][k + 1] != baseY || roadNodes[cellIndex][k] > baseX) {
                     continue;
                  }
                  break;
               case 3:
                  if (roadNodes[cellIndex][k] != baseX || roadNodes[cellIndex][k + 1] < baseY) {
                     continue;
                  }
               }

               int dx = roadNodes[cellIndex][k] - baseX;
               dx2 = dx * dx;
               int dy = roadNodes[cellIndex][k + 1] - baseY;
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

   // The scope frame's share of updateGame: the running objective is checked. The scope itself
   // moves through aimXFixed/Y and the camera code below.
   private static void checkObjectiveWhileAiming() {
      checkObjective();
   }

   // The end-of-frame partner of updateMovers: the fade-in after a level start or a respawn goes
   // over the finished frame, and its full-HUD redraw request outlives this frame's bit clearing.
   private static void applyFadeIn() {
      if (!gamePaused) {
         fadeScreen();
      }
   }

   /**
    * Runs one frame. Every countdown here subtracts 70 per call, so each call is treated as 70 ms
    * of game time. Early returns skip the rest of the frame, including the HUD.
    */
   private static void updateScreen() {
      gameFrameStarted = true;
      if (holdScreenActive) {
         // This code acts on a key when its state is negative. In the aiming input, a positive
         // state is read as a held pressure.
         if (keyStates[6] < 0) {
            holdScreenActive = false;
            endingStartMillis = 0L;
         } else {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            gameFont.setLineGap(3);
            gameFont.setPalette(1);
            gameFont.drawStringId(graphics, 235, 120, 160, 3);
            // Bit 3 of the frame counter blinks the prompt: 8 frames on, 8 off.
            if ((paintCount & 8L) == 0L) {
               gameFont.setPalette(0);
               gameFont.drawStringId(graphics, 63, 120, 280, 17);
            }

            return;
         }
      }

      if (gameFinished && missionResult == 0) {
         // scanLineTimer 0 starts a 10 s result screen and moves to -1 so the timestamp is taken once.
         // A clock that moves backwards is clamped so the wait cannot grow.
         if (scanLineTimer == 0) {
            --scanLineTimer;
            endingStartMillis = System.currentTimeMillis();
         } else if (scanLineTimer == -1) {
            if (frameStartMillis < endingStartMillis) {
               endingStartMillis = frameStartMillis;
            }

            if (frameStartMillis - endingStartMillis < 10000L) {
               graphics.setClip(0, 0, 240, 320);
               graphics.setColor(0);
               graphics.fillRect(0, 0, 240, 320);
               sprites[17].drawFrame(graphics, 5, 90, 20, 0, 0, 0);
               sprites[17].drawFrame(graphics, 5, 120, 20, 0, 0, 0);
               sprites[17].drawFrame(graphics, 5, 150, 20, 0, 0, 0);
               gameFont.drawStringId(graphics, 241, 120, 160, 3);
               graphics.drawImage(Actor.shadowImage, 72, 310, 20);
               sprites[2].drawAnimationFrame(graphics, 0, 0, 80, 310, 0, 0, 0);
               // Index of the last 3-entry record. For example, length 12 gives 9.
               int lastEntry = (carModels.length / 3 - 1) * 3;
               short sheetIndex = carModels[lastEntry];
               short frameIndex = carModels[lastEntry + 1];
               sprites[sheetIndex].drawAnimationFrame(graphics, frameIndex << 4, 0, 150, 300, 0, 0, 0);
               return;
            }

            // Zeroing endingStartMillis makes the switch to state 6 happen only once.
            if (endingStartMillis > 0L) {
               gameFinished = true;
               setState(6);
               targetState = 2;
               endingStartMillis = 0L;
            }

            return;
         }
      }

      if (!gamePaused) {
         ++transitionTimer;
         ++animPhase;
         ++aimTimer;
         if (cheatFlags[0]) {
            // mission unlock selector
            graphics.setColor(0);
            graphics.fillRect(0, 80, 240, 160);
            graphics.setColor(16777215);
            graphics.drawString("Mission unlocking", 120, 80, 17);
            graphics.drawString(new StringBuffer().append("Unlock #").append(cheatProgress + cityIndex * 30).toString(), 120, 150, 17);
            graphics.drawString(getString(263 + cheatProgress), 120, 170, 17);
            if (keyStates[5] < 0) {
               if (--cheatProgress < 0) {
                  cheatProgress = 29;
               }
            } else if (keyStates[7] < 0) {
               cheatProgress = ++cheatProgress % 30;
            } else if (keyStates[6] < 0) {
               for(int mission = 0; mission < 60; ++mission) {
                  int v = mission < cheatProgress + cityIndex * 30 ? 2 : (mission == cheatProgress + cityIndex * 30 ? 1 : 0);
                  // Mission progress uses 2 bits per mission, 4 missions per byte. For example,
                  // mission 13 is byte 3, bits 2..3. Missions before the chosen one get 2, the
                  // chosen one gets 1, and later ones get 0.
                  missionProgress[mission / 4] &= (byte)~(3 << (mission % 4 << 1));
                  missionProgress[mission / 4] |= (byte)(v << (mission % 4 << 1));
               }

               cheatFlags[0] = false;
               cheatProgress = 0;
               persistState(true);
            } else if (keyStates[1] < 0) {
               cheatFlags[0] = false;
               cheatProgress = 0;
            }
         } else {
            // cheat key sequence: once the sequence is entered, the next key picks a cheat
            keyLoop:
            for(int key = 0; key < 15; ++key) {
               if (keyStates[key] < 0) {
                  // cheatProgress counts how many keys of cheatSequence have matched in order, and
                  // a wrong key restarts it at 0. Once the whole sequence is in, each further key
                  // is looked up in cheatKeys and cheatProgress stays at the sequence length.
                  if (cheatProgress >= cheatSequence.length) {
                     for(int cheat = 0; cheat < 11; ++cheat) {
                        if (key == cheatKeys[cheat]) {
                           switch(cheat) {
                           case 0:
                              cheatFlags[cheat] = true;
                              cheatProgress = 0;

                              // Preselects the first mission, counting from this level's block of
                              // 30, whose 2-bit value has bit 0 set. If none is found, the
                              // selection stays at 0.
                              for(int mission = cityIndex * 30; mission < 60; ++mission) {
                                 int sv = (missionProgress[mission / 4] & 255) >> (mission % 4 << 1) & 3;
                                 if ((sv & 1) == 1) {
                                    cheatProgress = mission - cityIndex * 30;
                                    break;
                                 }
                              }
                              break keyLoop;
                           case 1:
                           case 2:
                           case 3:
                           case 9:
                              cheatFlags[cheat] = !cheatFlags[cheat];
                              if (cheat == 3) {
                                 wantedPoints = 0;
                                 wantedLevel = 0;
                              }
                              break;
                           case 4:
                              // Each entry keeps a count in its high 16 bits and a value in its
                              // low 16. This step adds 4 to the count and replaces the low half
                              // with clipSizes[idx]. For example, 0x00020007 becomes 0x00060000
                              // plus the table byte. Entry 1 then keeps only its low half.
                              for(int idx = 1; idx < 6; ++idx) {
                                 weaponAmmo[idx] += 262144;
                                 weaponAmmo[idx] &= -65536;
                                 weaponAmmo[idx] += clipSizes[idx];
                              }

                              weaponAmmo[1] &= 65535;
                              if (rainActive == 1) {
                                 rainCycleStart = System.currentTimeMillis();
                                 rainActive = 0;
                              } else {
                                 rainCycleStart = System.currentTimeMillis();
                                 rainActive = 1;
                                 initRain();
                              }
                              break;
                           case 5:
                              addMoney(10000);
                              break;
                           case 6: {
                              Actor entityRef = obtainUnit(3);
                              // Positions are 8.8 fixed point, so >> 8 gives pixels. The new unit
                              // takes its sheet and frame from the last triple of carModels.
                              int ex = (player.posX >> 8) + randomRange(-10, 11);
                              int ey = (player.posY >> 8) + randomRange(10, 20);
                              int idx = carModels.length - 3;
                              entityRef.init((byte)6, ex, ey, sprites[carModels[idx]], carModels[carModels.length - 2], (byte)1, 3, 3300, 500, 40, -1);
                              entityRef.attributes[1] = (byte)(randomRange(0, 4) << 2);
                              entityRef.flags |= 1048576;
                              entityRef.attributes[14] = (byte)((carModels.length - 3) / 3);
                              entityRef.refresh();
                              break;
                           }
                           case 7:
                              if (currentMission >= 0) {
                                 completeMission();
                              }
                              break;
                           case 8:
                              if (currentMission >= 0) {
                                 failMission();
                              }
                              break;
                           default:
                              break;
                           }

                           // Any recognised code resets the sequence, so the next code needs the
                           // full key sequence again.
                           cheatProgress = 0;
                           continue keyLoop;
                        }

                        // Runs once for every table entry the key does not match, forcing a full
                        // bottom-bar redraw.
                        redrawBits = 255;
                     }
                  } else if (key == cheatSequence[cheatProgress]) {
                     ++cheatProgress;
                  } else {
                     cheatProgress = 0;
                  }
               }
            }
         }
      }

      // While gamePaused, the frame is always drawn. Otherwise it is skipped while the unlock selector
      // is open or while drawOverlay returns true.
      if (!cheatFlags[0] && !drawOverlay() || gamePaused) {
         if (levelLoaded) {
            updateMovers();
         }

         saveCompanionHealth();
         if (!gamePaused && shakeTimer >= 0) {
            --shakeTimer;
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            if (shakeTimer > 0 && !playerWasted && !playerBusted) {
               // screen shake
               int tx = shakeTimer / 2 % 7;
               int ty = shakeTimer / 2 % 7;
               // Shake magnitude is (t / 2) % 7, with signs taken from bits 0 and 1 of the timer.
               // For example, t = 9 gives tx = -4, ty = 4. When the timer reaches 0 or a game-over
               // or cleared state is active, the offsets are zeroed.
               if ((shakeTimer & 1) == 1) {
                  tx = -tx;
               }

               if ((shakeTimer & 2) == 2) {
                  ty = -ty;
               }

               shakeX = tx;
               shakeY = ty;
            } else {
               resetShakeOffset();
            }

            redrawBits = 255;
         }

         if (!cutsceneActive && currentMission >= 0 && !raceMode && (meterValue >= 0 || missionResult == 0 && missionTimer > 0)) {
            if (scopeActive) {
               graphics.setClip(0, 12, 240, 275);
            } else {
               graphics.setClip(0, 30, 240, 257);
            }
         }

         // dialogText, and goalLabel below, are tested by identity against the "" literal.
         // Assign that literal to mark them empty.
         if (scopeActive && dialogText != "" && missionResult == 0) {
            graphics.setClip(0, 18, 240, 264 + tickerOffset - SpriteSheet.lineHeight - 4);
         } else {
            graphics.setClip(0, 18, 240, 269);
         }

         screenGraphics = null;
         if (!playerInControl) {
            Actor.cameraLocked = false;
         }

         if (!scopeActive) {
            if (!gamePaused && !Actor.cameraLocked) {
               // Camera values are in 1/256 px. Within 768 (3 px) of the anchor on both axes, the
               // camera snaps and drag velocity is cleared.
               if (Math.abs(cameraFineX - cameraTargetX) < 768 && Math.abs(cameraFineY - cameraTargetY) < 768) {
                  cameraSpeedX = 0;
                  cameraSpeedY = 0;
                  updateTileBuffer();
                  if (cameraMode == 2) {
                     cameraMode = 3;
                  }
               } else if (--scrollFramesLeft >= 0 || cameraMode != 0 || (player.flags & 8) != 0 || player.velX != 0 || player.velY != 0 || cachedTileX == -1 || cachedTileY == -1) {
                  int tmpCameraLeft = cameraFineX;
                  int tmpCameraTop = cameraFineY;
                  cameraFineX += cameraSpeedX * 70;
                  cameraFineY += cameraSpeedY * 70;
                  if (cameraMode == 2) {
                     // Near the anchor, the velocity is reset so the next 70-step covers half the
                     // remaining gap. For example, 1400 left gives velocity 10, which moves 700.
                     if (Math.abs(cameraFineX - cameraTargetX) <= Math.abs(cameraSpeedX * 70)) {
                        cameraSpeedX = (cameraTargetX - cameraFineX) / 140;
                     }

                     if (Math.abs(cameraFineY - cameraTargetY) <= Math.abs(cameraSpeedY * 70)) {
                        cameraSpeedY = (cameraTargetY - cameraFineY) / 140;
                     }
                  } else {
                     // Without a drag, the camera eases 70/900 (about 7.8%) of the remaining
                     // distance toward the anchor per frame.
                     cameraFineX += (cameraTargetX - cameraFineX) * 70 / 900;
                     cameraFineY += (cameraTargetY - cameraFineY) * 70 / 900;
                  }

                  cameraFineX = Math.max(0, cameraFineX);
                  cameraFineY = Math.max(0, cameraFineY);
                  // Shift binds looser than minus, so this is (worldWidthPx - 241) << 8. For example,
                  // a 480 px map caps cameraFineX at 239 * 256 = 61184. The 269 on the next line is
                  // the playfield height.
                  cameraFineX = Math.min(cameraFineX, worldWidthPx - 240 - 1 << 8);
                  cameraFineY = Math.min(cameraFineY, worldHeightPx - 269 - 1 << 8);
                  // Leash check in 1/256 px. 30720 is 120 px, half the view width, and 34432 is
                  // 134.5 px, half of 269. The test is true when the player's centre lies outside
                  // the view rectangle. In that case the camera move is undone, but only while the
                  // player is inside the map.
                  if (cameraMode == 0 && onFoot && (Math.abs(cameraFineX - player.getCenterX() + 30720) > 30720 && player.getCenterX() > 0 && player.getCenterX() < worldWidthPx << 8 || Math.abs(cameraFineY - player.getCenterY() + 34432) > 34432 && player.getCenterY() > 0 && player.getCenterY() < worldHeightPx << 8)) {
                     cameraSpeedX = 0;
                     cameraSpeedY = 0;
                     cameraFineX = tmpCameraLeft;
                     cameraFineY = tmpCameraTop;
                  }

                  cameraPixelX = cameraFineX >> 8;
                  cameraPixelY = cameraFineY >> 8;
                  updateTileBuffer();
               }
            }

            screenOffsetX = -cameraPixelX;
            screenOffsetY = -cameraPixelY + 18;
         } else {
            redrawBits |= 255;
            drawEntityMarkers(true, 0);
            scopeTarget = null;
            if (!gamePaused) {
               aimXFixed += aimVelX * 70;
               aimYFixed += aimVelY * 70;
               if (aimXFixed < 0) {
                  aimXFixed = 0;
               } else if (aimXFixed + (scopeWidthFixed << 1) >= 122880) {
                  aimXFixed = 122880 - (scopeWidthFixed << 1) - 1;
               }

               if (aimYFixed < 0) {
                  aimYFixed = 0;
               } else if (aimYFixed + (scopeHeightFixed << 1) >= 137728) {
                  aimYFixed = 137728 - (scopeHeightFixed << 1) - 1;
               }

               // recoilOffset is an offset driven by recoilSpeed. It moves by recoilSpeed * 70 and loses
               // 5 per frame. Below 6912 (27 px), recoilSpeed also loses 40%. A negative leftover
               // is zeroed once both run out.
               if (recoilSpeed > 0 || recoilOffset > 0) {
                  recoilOffset += recoilSpeed * 70;
                  recoilSpeed -= 5;
                  if (recoilOffset < 6912) {
                     recoilSpeed -= recoilSpeed * 2 / 5;
                  }
               } else if (recoilOffset < 0) {
                  recoilOffset = 0;
                  recoilSpeed = 0;
               }

               // gentle sway of the aiming view
               int swayX = sin((int)(paintCount & 65535L) * 10) / 2;
               int swayY = sin(64 - (int)(paintCount & 65535L) * 15) / 2;
               // The sway is halved while the view is moving. Masking the counter to 16 bits keeps
               // the product passed to sin small.
               if (aimVelX != 0 || aimVelY != 0) {
                  swayX /= 2;
                  swayY /= 2;
               }

               aimXFixed += swayX;
               aimYFixed += swayY;
               aimX = aimXFixed >> 8;
               aimY = aimYFixed - recoilOffset >> 8;
            }

            graphics.setColor(0);
            graphics.fillRect(0, 12, 240, 275);
            screenOffsetX = -(cameraPixelX + aimX);
            screenOffsetY = -(cameraPixelY + aimY);
            updateTileBuffer();
            // While aiming, the world is drawn into the back buffer. The screen Graphics is kept
            // in screenGraphics and swapped back in the branch that draws the zoomed view.
            // screenGraphics is cleared each frame above, so that branch only runs after this
            // swap.
            screenGraphics = graphics;
            graphics = offscreenGraphics;
         }

         if (!gamePaused) {
            updateSpawns();
            Actor.updateAll();
            scriptUpdate: {
               if (currentMission >= 0 && missionResult == 0) {
                  // The script countdown stands still while the aim view shows text. In state 72
                  // running out advances the script, and in any other state it resets the scene.
                  if (missionTimer > 0) {
                     if (!scopeActive || dialogText == "") {
                        missionTimer -= 70;
                     }

                     if (missionOp == 72) {
                        if (missionTimer <= 0) {
                           advanceScript();
                           meterVisible = true;
                        }
                        break scriptUpdate;
                     }

                     if (missionTimer <= 0) {
                        failMission();
                        break scriptUpdate;
                     }
                  }

                  switch(missionOp) {
                  case 1:
                  case 16:
                  case 32:
                     syncTargetPos();
                     break;
                  case 3:
                     // With no missionTarget unit, meterValue -1 hides the charge bar.
                     if (missionTarget == null) {
                        meterValue = -1;
                        break;
                     }

                     syncTargetPos();
                     if (missionTarget.stats[0] <= missionTarget.stats[1]) {
                        meterValue = missionTarget.stats[0];
                        meterMax = missionTarget.stats[1];
                        meterLabel = getString(78);
                        redrawBits |= 32;
                     }
                     break;
                  case 4:
                     if (!onFoot) {
                        meterValue = missionTarget.stats[0];
                        meterMax = missionTarget.stats[1];
                        meterLabel = getString(78);
                        redrawBits |= 32;
                        break;
                     }

                     // When the countdown crosses 0, nearby units are pushed and event 8 goes to
                     // the missionTarget. A dead player resets the scene; otherwise the script advances.
                     if (meterValue > 0 && (meterValue -= 70) <= 0) {
                        pushEntities(missionTarget.posX, missionTarget.posY, 100, 60000, null);
                        if (missionTarget != null) {
                           missionTarget.handleEvent(8, null);
                        }

                        if (player.stats[0] <= 0) {
                           failMission();
                           break;
                        }

                        meterValue = -1;
                        advanceScript();
                     }
                     break;
                  case 48: {
                     int distance = player.distanceSquaredTo(missionTarget);
                     redrawBits |= 32;
                     // Close range drains 70 per frame. Mid range pulls the value 35 per frame
                     // toward half of meterMax. Far away, it refills by 17 up to meterMax,
                     // unless string 76 is showing.
                     if (distance < 5400) {
                        meterValue -= 70;
                        meterLabel = getString(74);
                     } else if (distance < 33750) {
                        if (meterValue - 35 > meterMax / 2) {
                           meterValue -= 35;
                        } else if (meterValue + 35 < meterMax / 2) {
                           meterValue += 35;
                        }

                        meterLabel = getString(73);
                     } else if (meterLabel != null && meterLabel.compareTo(getString(76)) != 0) {
                        meterValue = Math.min(meterValue + 17, meterMax);
                        meterLabel = getString(75);
                     }

                     // The scene resets when the value is empty or full, or when both player and
                     // missionTarget have flag bit 21 (2097152) set.
                     if (meterValue > 0 && meterValue != meterMax && ((player.flags & 2097152) == 0 || (missionTarget.flags & 2097152) == 0)) {
                        break;
                     }

                     failMission();
                     break;
                  }
                  default:
                     break;
                  }
               }
            }

            if (scopeActive) {
               if (reloadPending || player.actionTimer < shotInterval) {
                  player.actionTimer += 70;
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
                  player.velX += Actor.directionVectors[player.attributes[1] << 1] * (player.speed / frameDelay) / 3;
                  player.velY += Actor.directionVectors[(player.attributes[1] << 1) + 1] * (player.speed / frameDelay) / 3;
               }

               // Velocity keeps 3/4 of itself per frame. The camera drift is 1.5 times the
               // whole-pixel velocity.
               player.velX *= 3;
               player.velY *= 3;
               player.velX /= 4;
               player.velY /= 4;
               aimVelX = (player.velX >> 8) * 18 / 12;
               aimVelY = (player.velY >> 8) * 18 / 12;
               // Once the rise passes reloadTime, either the scene resets (no steps left) or a step
               // is used up. Dirty bit 4 redraws the step counter in the bottom-right.
               if (reloadPending && player.actionTimer > reloadTime) {
                  reloadPending = false;
                  if (spareClips == 0) {
                     failMission();
                  } else if (spareClips > 0) {
                     --spareClips;
                     roundsLeft = clipSize;
                  }

                  redrawBits |= 4;
               }

               checkObjectiveWhileAiming();
            } else if (!confirmPromptOpen) {
               updateGame();
               player.update();
               player.collide(actorLists[0], true, false);
            }

            // Updates above may change state. Only state 7 goes on to draw.
            if (gameState != 7) {
               return;
            }

            updateUnits();
         }

         if (!scopeActive) {
            if (!gamePaused) {
               // The shake offset is applied here and removed by translate(-shakeX, -shakeY)
               // further down. Both calls are guarded by !scopeActive && !gamePaused, so they stay balanced
               // only while those guards match.
               graphics.translate(shakeX, shakeY);
            }

            graphics.setClip(0, 18, 240, 269);
            Graphics g = graphics;
            // The background is a 270x288 tile that wraps, drawn as four pieces. For example,
            // cameraPixelX 300 gives modX 30, so the pieces are 240 and 30 px wide.
            int modX = cameraPixelX % 270;
            int modY = cameraPixelY % 288;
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
            drawMissionMarkers();
         }

         // Slots that share a cornerTiles value are drawn only once.
         for(int i = 0; i < 4; ++i) {
            int duplicate = 0;

            for(int prev = 0; prev < i; ++prev) {
               if (cornerTiles[prev] == cornerTiles[i]) {
                  duplicate = 1;
                  break;
               }
            }

            if (duplicate == 0) {
               int ptX = tileToX(cornerTiles[i]);
               int ptY = tileToY(cornerTiles[i]);
               drawTileSpritesBelow(cornerTileTypes[i], cornerTiles[i], ptX, ptY);
            }
         }

         drawDepthQueue(0);
         drawDepthQueue(1);
         if ((player.flags & 256) != 0) {
            player.drawHighlight();
         }

         // Input arrows appear only for the first 20 frames of the first 10 s in action state 8,
         // while mission 0's value is not 2.
         if (playerInControl && !cutsceneActive && !cinematic && missionOp == 8 && (missionProgress[0] & 3) != 2 && player.attributes[0] != 4 && elapsedMillis < 10000L && arrowHintFrames < 20) {
            for(int arrow = 0; arrow < 9; ++arrow) {
               if (arrow != 4) {
                  // Arrows 0..8 form a 3x3 grid, skipping the centre, and map to keys 2..10. Each
                  // is 13 px apart, red while its key is held.
                  int arrowColor = keyStates[arrow + 2] > 0 ? 16711680 : 65280;
                  System.out.println("DRAW ARROWS ");
                  drawArrow((arrow % 3 - 1) * 13, (arrow / 3 - 1) * 13, (player.getCenterX() >> 8) + screenOffsetX, (player.getCenterY() >> 8) + screenOffsetY, arrowColor, 22, 22, 11, arrow + 1, false);
               }
            }

            ++arrowHintFrames;
         }

         if (!gamePaused) {
            drawEffects();
            drawTriggerZones();
         }

         Actor.drawAll();
         drawDepthQueue(2);

         for(int i = 0; i < 4; ++i) {
            int duplicate = 0;

            for(int prev = 0; prev < i; ++prev) {
               if (cornerTiles[prev] == cornerTiles[i]) {
                  duplicate = 1;
                  break;
               }
            }

            if (duplicate == 0) {
               int ptX = tileToX(cornerTiles[i]);
               int ptY = tileToY(cornerTiles[i]);
               drawTileSpritesAbove(cornerTileTypes[i], ptX, ptY);
            }
         }

         if (!scopeActive) {
            if (aimTarget != null && (player.flags & 8) != 0) {
               ++markerTimer;
               byte weapon = player.attributes[3];
               if (player.attributes[0] == 4) {
                  weapon = 3;
               }

               if (player.attributes[3] == 5) {
                  aimTarget.drawMarker(18, markerTimer);
               } else if (weapon == 0 || weaponAmmo[weapon] > 0) {
                  if (flashMarker) {
                     markerTimer = Math.min(8, markerTimer);
                     aimTarget.drawColoredMarker(16777215, 6, markerTimer);
                     flashMarker = false;
                  } else {
                     aimTarget.drawColoredMarker(-1, 6, markerTimer);
                  }
               }
            } else {
               markerTimer = 0;
            }

            if (nearestCar != null && (missionTarget == null || nearestCar != missionTarget) && (missionTarget != null || (nearestCar.flags & 2048) == 0)) {
               nearestCar.drawCarArrow();
            }
         } else if (screenGraphics != null) {
            drawEntityMarkers(false, 0);
            graphics = screenGraphics;
            graphics.drawRegion(offscreenImage, 0, 0, scopeWidth, scopeHeight, 0, aimX / 2, aimY / 2 + 12, 20);
            graphics.drawImage(scopeMask, aimX / 2, aimY / 2 + 12, 20);
            drawEntityMarkers(true, 11189247);
            int left = aimX / 2;
            int top = aimY / 2 + 12;
            // crosshair
            graphics.setColor(0);
            graphics.drawLine(left + scopeWidth / 4, top + scopeHeight / 2, left + (scopeWidth - 18) / 2, top + scopeHeight / 2);
            graphics.drawLine(left + scopeWidth * 3 / 4, top + scopeHeight / 2, left + (scopeWidth + 18) / 2, top + scopeHeight / 2);
            graphics.drawLine(left + scopeWidth / 2, top + scopeHeight / 4, left + scopeWidth / 2, top + (scopeHeight - 18) / 2);
            graphics.drawLine(left + scopeWidth / 2, top + scopeHeight * 3 / 4, left + scopeWidth / 2, top + (scopeHeight + 18) / 2);
            graphics.setColor(4942708);
            graphics.drawRoundRect(205, 266, 59, 20, 10, 10);
            if (touchDown && fireButtonHit) {
               graphics.setColor(16711680);
               fireButtonHit = false;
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

         if ((missionProgress[1] & 3) == 2 && !scopeActive) {
            long locCurrentTime;
            // Mission 4's value 2 enables stars. They show for the first minute after
            // rainCycleStart. Every 6 minutes they restart when randomRange(0, 5) returns 2. A
            // clock that moves backwards restarts the timing.
            if ((locCurrentTime = System.currentTimeMillis()) < rainCycleStart) {
               rainCycleStart = locCurrentTime;
               rainActive = 0;
            }

            if (locCurrentTime - rainCycleStart >= 60000L) {
               rainActive = 0;
               if (locCurrentTime - rainCycleStart >= 360000L) {
                  rainCycleStart = locCurrentTime;
                  if (randomRange(0, 5) == 2) {
                     rainActive = 1;
                     initRain();
                  }
               }
            }

            drawRain(graphics);
         } else {
            rainActive = 0;
         }

         if (cutsceneActive) {
            drawFrameBorders();
         } else if (playerWasted) {
            drawWastedScreen();
         } else if (playerBusted) {
            drawBustedScreen();
         } else if (missionResult != 0) {
            drawResult();
            missionTimer -= 70;
            // missionResult was non-zero on entry, so this only triggers if drawResult set it to 0.
            // It then starts the 10-frame scan-line transition.
            if (gameFinished && missionResult == 0) {
               scanLineTimer = 10;
            }
         } else {
            graphics.setClip(0, 0, 240, 320);
            ++messageAge;
            if (hudCount > 0) {
               // While hints are pending, the oldest is removed after 30 frames.
               if (messageAge > 30) {
                  dropMessage();
                  messageAge = 0;
               } else if (messagePositions[0] == 1) {
                  redrawBits |= 1;
               }
            }

            if (!scopeActive) {
               // Flashes the top-left stripes on even frames while wantedLevel > 0 and wantedDecayTimer <
               // 0.
               boolean isHls = wantedLevel > 0 && wantedDecayTimer < 0 && paintCount % 2L == 0L;
               if ((redrawBits & 16) == 16 || isHls) {
                  graphics.setClip(0, 0, 96, 18);
                  drawGradientBar(true);
                  drawFiveRatingIcons(12, 8, wantedLevel, isHls);
               }

               if ((redrawBits & 1) == 1) {
                  if (missionResult == 0) {
                     if (hudCount > 0) {
                        if (messagePositions[0] == 0) {
                           graphics.setClip(96, 0, 144, 18);
                           drawGradientBar(true);
                           if (doorMenu != -1) {
                              gameFont.setPalette((int)paintCount % 2 + 1);
                           } else {
                              gameFont.setPalette(1);
                           }

                           gameFont.drawString(graphics, hudStrings[0], 168, 3, 17);
                        } else {
                           graphics.setClip(0, 0, 240, 320);
                           gameFont.setPalette(1);
                           gameFont.drawString(graphics, hudStrings[0], 120, 80, 17);
                        }
                     }

                     if (hudCount <= 0 || messagePositions[0] == 1) {
                        graphics.setClip(96, 0, 144, 18);
                        drawGradientBar(true);
                        gameFont.drawString(graphics, moneyString(playerMoney), 238, 1, 24);
                     }
                  }

                  if (playerWasted || playerBusted || raceMode && missionResult < 0) {
                     graphics.setClip(96, 0, 144, 18);
                     drawGradientBar(true);
                     gameFont.drawString(graphics, moneyString(playerMoney), 238, 1, 24);
                  }
               }

               if (goalLabel != "") {
                  graphics.setClip(0, 18, 240, 269);
                  int posX = getPosX(goalCell, goalSpot);
                  int posY = getPosY(goalCell, goalSpot);
                  int frameW = getSlotWidth(goalCell, goalSpot) << 8;
                  int frameH = getSlotHeight(goalCell, goalSpot) << 8;
                  int textX = (posX + frameW / 2 >> 8) + screenOffsetX;
                  int textY = (posY + frameH / 2 >> 8) + screenOffsetY;
                  gameFont.drawWrappedString(graphics, goalLabel, textX, textY, 33, 240, 0, 50, false, true);
                  sprites[1].drawAnimationFrame(graphics, 10, (int)(paintCount >> 1 & 1L), textX, textY, 0, 0, 0);
               }
            }

            if (raceMode) {
               if ((redrawBits & 255) == 255) {
                  graphics.setClip(0, 287, 240, 33);
                  drawGradientBar(false);
               } else if ((redrawBits & 4) == 4) {
                  graphics.setClip(128, 287, 112, 33);
                  drawGradientBar(false);
                  drawNumberText(212, 311, raceRank + 1, 11, 4);
               }
            } else {
               if ((redrawBits & 255) == 255) {
                  graphics.setClip(0, 287, 240, 33);
                  drawGradientBar(false);
               } else if ((redrawBits & 4) != 0) {
                  graphics.setClip(133, 287, 107, 33);
                  drawGradientBar(false);
               }

               if ((redrawBits & 4) != 0) {
                  if (scopeActive) {
                     graphics.setClip(0, 287, 240, 33);
                     sprites[1].drawAnimationFrame(graphics, 3, 0, 143, 315, 0, 0, 0);
                     drawNumberText(212, 311, roundsLeft, 10, spareClips);
                  } else {
                     graphics.setClip(133, 287, 107, 33);
                     if (player.attributes[0] != 4 || weaponAmmo[3] != 0) {
                        byte weapon;
                        if (player.attributes[0] == 4) {
                           weapon = 3;
                        } else {
                           weapon = player.attributes[3];
                        }

                        if (weapon == 1) {
                           drawWeaponAmmo(180, 317, 212, 308, weapon);
                        } else {
                           drawWeaponAmmo(171, 317, 215, 308, weapon);
                        }
                     }
                  }
               }
            }

            if ((redrawBits & 258) != 0) {
               graphics.setClip(60, 287, 68, 33);
               drawGradientBar(false);
               if (onFoot) {
                  drawHealth(86, 305, 115, 300);
               } else {
                  drawSpeedometer();
               }
            }

            if (!scopeActive && !gamePaused) {
               drawRadar();
            }

            if (!raceMode && currentMission >= 0 && meterVisible && (meterValue >= 0 || missionResult == 0 && missionTimer > 0) && (!scopeActive || dialogText == "")) {
               int eM = 0;
               if (scopeActive) {
                  eM = 18;
               }

               graphics.setClip(0, 18 - eM, 240, 12);
               graphics.setColor(0);
               graphics.fillRect(0, 18 - eM, 240, 12);
               if (meterLabel != null) {
                  gameFont.drawString(graphics, meterLabel, 62, 24 - eM, 6);
               }

               graphics.setColor(16777215);
               graphics.fillRect(4, 20 - eM, 56, 8);
               graphics.setColor(16711680);
               // A negative meterValue shows the script countdown instead. Below 20% the bar
               // blanks every (30 * meterValue / meterMax + 1)th frame, so it blinks faster as
               // it empties. For example, 10% blanks every 4th frame. meterMax must not be 0.
               int barWidth;
               if (meterValue < 0) {
                  barWidth = 54 * missionTimer / meterMax;
               } else if (meterValue * 5 < meterMax && paintCount % (long)(30 * meterValue / meterMax + 1) == 0L) {
                  barWidth = 0;
               } else {
                  barWidth = 54 * meterValue / meterMax;
               }

               graphics.fillRect(5, 21 - eM, barWidth, 6);
               // A red screen border and dirty bit 512 mark a charge below 20%.
               if (meterValue >= 0 && meterValue * 5 < meterMax || meterValue == 0) {
                  graphics.setClip(0, 0, 240, 320);
                  graphics.setColor(16711680);
                  graphics.drawRect(0, 0, 239, 319);
                  redrawBits |= 512;
               }
            }

            graphics.setClip(0, 0, 240, 320);
            if (nearestCar != null && (player.flags & 512) != 0 && !playerInControl) {
               drawEntityBar(nearestCar);
            }

            if (!onFoot && (player.flags & 4) != 0) {
               drawEntityBar(player);
            }

            if (gameFrameStarted && !cutsceneActive && missionResult == 0 && dialogText == "" && !playerWasted && !playerBusted && !gamePaused) {
               graphics.setClip(0, 0, 240, 320);
               drawArrowIcon(10, 316, false, 13, 16777215, 16711935);
            }

            // Bit 256 lasts one frame and turns into bit 2, which redraws the meter. Otherwise,
            // all redraw bits from 0 to 9 are used up this frame.
            if ((redrawBits & 256) != 0) {
               redrawBits &= -257;
               redrawBits |= 2;
            } else {
               redrawBits &= -1024;
            }

            // With health under 20, bit 256 is set every other frame, so the meter flashes.
            if (onFoot && player.stats[0] < 20 && (paintCount & 1L) == 0L) {
               redrawBits |= 256;
            }

            // When entityBarTop falls below 18, it restarts at 320 and the top bar and charge text
            // (bits 1, 16, 32) are redrawn.
            if ((nearestCar == null || (player.flags & 512) == 0 || playerInControl) && (onFoot || (player.flags & 4) == 0) && entityBarTop < 18) {
               entityBarTop = 320;
               redrawBits |= 49;
            }

            graphics.setClip(0, 18, 240, 269);
         }

         if (!scopeActive && !cutsceneActive && gameState == 7) {
            rerollMarketPrices();
            if (isTickDue()) {
               settleAccounts(true);
            }

            if (isTickDue()) {
               settlePropertyIncome(true);
            }

            if (currentMission < 0) {
               elapsedMillis += 70L;
            }

            totalTickMillis += 70L;
            if (scanLineTimer > 0) {
               // scan-line transition
               --scanLineTimer;
               graphics.setClip(0, 0, 240, 320);
               graphics.setColor(0);
               // The line step is 1..10 and never 0, so the loop always ends. Normally the lines
               // thin out. In the result path, they get denser, with black bars on top and bottom.
               // Reaching 0 there starts the 10 s screen on the next frame.
               int lineStep;
               if (gameFinished && missionResult == 0) {
                  lineStep = scanLineTimer + 1;
                  graphics.fillRect(0, 0, 240, 36);
                  graphics.fillRect(0, 281, 240, 39);
               } else {
                  lineStep = 10 - scanLineTimer;
               }

               for(int lineY = 0; lineY < 320; lineY += lineStep) {
                  graphics.drawLine(0, lineY, 240, lineY);
               }

               redrawBits = 255;
            }
         }

         if (levelLoaded) {
            applyFadeIn();
         }

         if (!scopeActive && !gamePaused) {
            graphics.translate(-shakeX, -shakeY);
         }

         // Key 14 pauses only during normal play with no text, result panel or end state showing.
         if (!gamePaused && keyStates[14] < 0 && gameFrameStarted && !cutsceneActive && missionResult == 0 && dialogText == "" && !playerWasted && !playerBusted) {
            setState(9);
            gamePaused = true;
            return;
         }

         if (wipeActive) {
            if (wipePhase == 3) {
               gamePaused = false;
               wipeActive = false;
            } else {
               // Each fade phase lasts 2000 ms (about 29 frames). Phase 1 covers from 160 px.
               // Phase 2 opens 8 px per frame from both edges. Phase 3 ends the fade.
               if ((wipeTimer -= 70) <= 0) {
                  ++wipePhase;
                  wipeTimer = 2000;
               }

               switch(wipePhase) {
               case 1:
                  wipeBand = 160;
                  graphics.setClip(0, 0, 240, 320);
                  drawMissionTitleCard();
                  break;
               case 2:
                  // Once an edge reaches the HUD bands, the whole HUD is redrawn.
                  if (wipeBand <= 18 || wipeBand >= 287) {
                     redrawBits = 255;
                  }

                  if ((wipeBand -= 8) <= 0) {
                     wipeBand = 0;
                  }

                  graphics.setClip(0, 0, 240, wipeBand);
                  drawMissionTitleCard();
                  graphics.setClip(0, 320 - wipeBand, 240, wipeBand);
                  drawMissionTitleCard();
                  break;
               default:
                  break;
               }
            }

            gamePaused = true;
         }
      }
   }
    
    static void shakeScreen() {
        GameCanvas.shakeTimer = 14;
        vibrateIfEnabled(4000);
    }
    
    private static void resetShakeOffset() {
        GameCanvas.shakeX = 0;
        GameCanvas.shakeY = 0;
    }
    
    // Covers the screen with a black overlay whose opacity drops as the timer advances
    private static void fadeScreen() {
        if (GameCanvas.raceMode) {
            GameCanvas.holdScreenActive = false;
            return;
        }
        // The overlay alpha falls by 20 per timer tick, from 255 at timer 0 to 15 at timer 12; at
        // timer 13 it goes negative and fading stops.
        final int n = 255 - GameCanvas.transitionTimer * 20;
        if (n > 0) {
            for (int i = 0; i < 240; ++i) {
                // Only the alpha byte is set and RGB stays zero, so each pixel is black at the
                // current opacity.
                GameCanvas.fadeRow[i] = n << 24;
            }
            GameCanvas.graphics.setClip(0, 0, 240, 320);
            for (int j = 0; j < 320; j += 2) {
                // A scanlength of 0 makes both rows of each 2-row strip read the same 120 pixels,
                // so the first half of fadeRow is enough for the whole screen.
                GameCanvas.graphics.drawRGB(GameCanvas.fadeRow, 0, 120, 0, j, 120, 2, true);
                GameCanvas.graphics.drawRGB(GameCanvas.fadeRow, 0, 120, 120, j, 120, 2, true);
            }
            // Sets all eight low dirty bits after the overlay covers everything.
            GameCanvas.redrawBits = 255;
            return;
        }
        GameCanvas.holdScreenActive = false;
    }
    
    private static void resetCheats() {
        GameCanvas.cheatFlags = new boolean[11];
        for (int i = 0; i < 11; ++i) {
            GameCanvas.cheatFlags[i] = false;
        }
        GameCanvas.cheatProgress = 0;
    }
    
    /**
     * Valid only after resetCheats, for n from 0 to 10.
     */
    public static boolean isCheatOn(final int cheatIndex) {
        return GameCanvas.cheatFlags[cheatIndex];
    }
    
    private static void resetLevel(final boolean fullReset) {
        GameCanvas.onFoot = true;
        GameCanvas.playerWasted = false;
        GameCanvas.reloadPending = false;
        GameCanvas.playerInControl = true;
        GameCanvas.cinematic = false;
        GameCanvas.playerBusted = false;
        GameCanvas.aimTimer = 0;
        GameCanvas.playerOnFoot = null;
        GameCanvas.cutsceneActive = false;
        if (fullReset) {
            wantedLevel = 0;
            GameCanvas.wantedPoints = 0;
            GameCanvas.wantedDecayTimer = 0;
        }
        if (currentMission >= 0 && !raceMode) {
            failMission();
        }
        GameCanvas.transitionTimer = 0;
        GameCanvas.doorMenu = -1;
        // The low 5 bits pick the spawnPoints row; that row holds x, y and direction triples, one
        // per spawnPoint.
        int startTileType = GameCanvas.mapCells[spawnCell] & 0x1F;
        short startOffsetX = spawnPoints[startTileType][spawnPoint * 3];
        short startOffsetY = spawnPoints[startTileType][spawnPoint * 3 + 1];
        short startDirection = spawnPoints[startTileType][spawnPoint * 3 + 2];
        // The spawn point comes from spawnPoint and spawnCell as they were before the levelInfo
        // check below replaces them.
        int spawnPointX = startOffsetX + tileToX(spawnCell);
        int spawnPointY = startOffsetY + tileToY(spawnCell);
        boolean startChanged = false;
        // levelInfo has 11 bytes per level; bytes 5 and 6 give that level's start spawnCell and
        // spawnPoint, and a change there is persisted further down.
        if (spawnPoint != GameCanvas.levelInfo[cityIndex * 11 + 6] || spawnCell != GameCanvas.levelInfo[cityIndex * 11 + 5]) {
            spawnPoint = GameCanvas.levelInfo[cityIndex * 11 + 6];
            spawnCell = GameCanvas.levelInfo[cityIndex * 11 + 5];
            startChanged = true;
        }
        if (raceMode) {
            advanceScript();
            // Place the player beside the flagged actor with the highest order in list 3
            Actor actor = actorLists[3];
            int bestTag = -1;
            Actor anchorActor = null;
            while (actor != null) {
                if ((actor.flags & 0x800) != 0x0 && actor.tag > bestTag) {
                    anchorActor = actor;
                    bestTag = actor.tag;
                }
                actor = actor.next;
            }
            GameCanvas.player = obtainUnit(3);
            final byte anchorDirection = anchorActor.attributes[1];
            final int min = Math.min(anchorActor.stats[4], anchorActor.stats[5]);
            // Multiplying by 8 and dividing by 4 doubles the larger size; it is added to the 8.8
            // position before the shift. For example, 512 gives 1024, which moves the spawn 4
            // pixels.
            final int forwardOffset = (Math.max(anchorActor.stats[4], anchorActor.stats[5]) << 3) / 4;
            final int stepSignX = (Actor.directionVectors[anchorDirection << 1] > 0) ? 1 : ((Actor.directionVectors[anchorDirection << 1] == 0) ? 0 : -1);
            final int stepSignY = (Actor.directionVectors[(anchorDirection << 1) + 1] > 0) ? 1 : ((Actor.directionVectors[(anchorDirection << 1) + 1] == 0) ? 0 : -1);
            int placeX = anchorActor.posX + stepSignX * forwardOffset >> 8;
            int placeY = anchorActor.posY + stepSignY * forwardOffset >> 8;
            // An even spawn order adds a further offset of min * 3 / 2 in pixels along the swapped
            // direction signs. For example, min 512 gives 3 pixels.
            if ((bestTag + 1 & 0x1) != 0x0) {
                placeX += stepSignY * (min * 3) / 2 >> 8;
                placeY += stepSignX * (min * 3) / 2 >> 8;
            }
            GameCanvas.player.init((byte)4, placeX, placeY, GameCanvas.sprites[14], 1, (byte)1, 3, -1, -1, 40, -1);
            GameCanvas.player.setDirection(anchorDirection);
            // attributes[14] must name the carModels triple for sprite 14, frame 1, which matches
            // the init call above; if no triple matches, attributes[14] is left unchanged.
            for (int tripleIndex = 0; tripleIndex < GameCanvas.carModels.length / 3; ++tripleIndex) {
                if (GameCanvas.carModels[tripleIndex * 3] == 14 && GameCanvas.carModels[tripleIndex * 3 + 1] == 1) {
                    GameCanvas.player.attributes[14] = (byte)tripleIndex;
                    break;
                }
            }
            GameCanvas.onFoot = false;
            for (int racerSlot = 0; racerSlot < 4; ++racerSlot) {
                GameCanvas.raceProgress[racerSlot] = 0;
            }
            GameCanvas.raceRank = 3;
            GameCanvas.racers[GameCanvas.raceRank] = GameCanvas.player;
            Actor.rivalCatchUpPercent = 5;
        }
        else {
            if (GameCanvas.player == null) {
                GameCanvas.player = new Actor();
            }
            else {
                GameCanvas.player.reset();
            }
            GameCanvas.player.init((byte)5, spawnPointX, spawnPointY, GameCanvas.sprites[2], 0, (byte)1, 2, 1536, 32767, 100, -1);
            GameCanvas.player.setDirection(startDirection);
            GameCanvas.player.stats[0] = GameCanvas.playerHealth;
            final Actor player2 = GameCanvas.player;
            // Clears bits 0x08 and 0x10.
            player2.flags &= 0xFFFFFFE7;
            GameCanvas.player.attributes[3] = 0;
            refillAmmo();
            for (int companionSlot = 0; companionSlot < 1; ++companionSlot) {
                if (GameCanvas.followerHealth[companionSlot] > 0) {
                    spawnCompanion(GameCanvas.followerHealth[companionSlot]);
                }
            }
            // A non-negative travelCarModel swaps control: the unit just built becomes playerOnFoot and a pooled
            // unit becomes player. Resetting travelCarModel to -1 makes this happen once.
            if (GameCanvas.travelCarModel >= 0) {
                GameCanvas.playerOnFoot = GameCanvas.player;
                randomRange(GameCanvas.playerOnFoot.attributes[10], GameCanvas.playerOnFoot.attributes[9]);
                GameCanvas.player = obtainUnit(3);
                GameCanvas.player.init((byte)4, spawnPointX, spawnPointY, GameCanvas.sprites[GameCanvas.carModels[GameCanvas.travelCarModel * 3]], GameCanvas.carModels[GameCanvas.travelCarModel * 3 + 1], (byte)1, 3, -1, -1, 40, -1);
                GameCanvas.player.carTier = GameCanvas.travelCarTier;
                GameCanvas.player.setDirection(startDirection);
                GameCanvas.player.attributes[14] = GameCanvas.travelCarModel;
                GameCanvas.player.stats[0] = GameCanvas.travelCarHealth;
                GameCanvas.player.setMoveState(0);
                if (GameCanvas.travelCarModel == 0) {
                    final Actor player3 = GameCanvas.player;
                    player3.flags |= 0x20;
                }
                GameCanvas.onFoot = false;
                notifyEvent(GameCanvas.player, 1);
            }
            GameCanvas.travelCarModel = -1;
        }
        saveCompanionHealth();
        if (startChanged) {
            persistState(true);
        }
        GameCanvas.cameraFocus = GameCanvas.player;
        // 30720 and 34432 are 120 and 134.5 pixels in 8.8 form, so the player is centred
        // horizontally on the 240-pixel screen. updateVisibleCells reads cameraPixelX and cameraPixelY, so the
        // camera has to be set first.
        setCamera(GameCanvas.player.posX - 30720, GameCanvas.player.posY - 34432);
        // Marking every slot -1 makes updateVisibleCells treat all four tiles as new, so each one
        // spawns its entities.
        for (startTileType = 0; startTileType < 4; ++startTileType) {
            GameCanvas.cornerTiles[startTileType] = -1;
            GameCanvas.prevCornerTiles[startTileType] = -1;
        }
        updateVisibleCells();
        setCamera(GameCanvas.player.posX - 30720, GameCanvas.player.posY - 34432);
        GameCanvas.maxPedestrians = 6;
        GameCanvas.maxCars = 4;
        GameCanvas.policeShare = GameCanvas.policeShares[0];
        if (GameCanvas.raceMode) {
            GameCanvas.maxPedestrians = (GameCanvas.maxCars = (GameCanvas.policeShare = 0));
        }
        else {
            trySpawnPedestrian();
            trySpawnCar();
        }
        GameCanvas.redrawBits = 255;
        if (fullReset) {
            if (GameCanvas.missionResult == 0) {
                GameCanvas.currentMission = -1;
                GameCanvas.meterValue = -1;
                GameCanvas.dialogText = (GameCanvas.lastDialogText = (GameCanvas.goalLabel = (GameCanvas.choiceQuestion = "")));
                GameCanvas.dialogOffset = 0;
            }
            clearMessages();
        }
    }
    
    private static void addMoney(final int coins) {
        GameCanvas.playerMoney += coins;
        GameCanvas.wealthTier = 0;
        // wealthThresholds thresholds are in units of 10000 coins. The loop counts the thresholds the
        // balance exceeds, and the decrement makes that a zero-based tier. A balance at or below
        // the first threshold gives -1.
        while (GameCanvas.wealthTier < GameCanvas.wealthThresholds.length && GameCanvas.playerMoney > GameCanvas.wealthThresholds[GameCanvas.wealthTier] * 10000) {
            ++GameCanvas.wealthTier;
        }
        --GameCanvas.wealthTier;
        if (GameCanvas.playerMoney > 999999999) {
            GameCanvas.playerMoney = 999999999;
        }
        else if (GameCanvas.playerMoney < 0) {
            // Sell owned items until the balance is no longer negative
            int soldSomething = 0;
            for (int i = 0; i < 7; ++i) {
                if (GameCanvas.businessData[i * 10 + 5] >= 0) {
                    // Each sale refunds 90% of 100 * cost * price / 2. For example, cost 3 and
                    // price 40 give 6000, so 5400 is refunded.
                    final int refundAmount = 100 * GameCanvas.businessData[i * 10] * GameCanvas.businessParams[i * 5 + 2] / 2;
                    GameCanvas.businessData[i * 10 + 5] = -1;
                    GameCanvas.businessData[i * 10 + 6] = 0;
                    GameCanvas.businessData[i * 10 + 7] = 0;
                    // This recursive call recomputes wealthTier and runs the negative-balance
                    // handling again if the refund is not enough.
                    addMoney(refundAmount * 90 / 100);
                    soldSomething = 1;
                    if (GameCanvas.playerMoney > 0) {
                        break;
                    }
                }
            }
            if (GameCanvas.hasPropertyLicence) {
                resetProperties();
                addMoney(25000);
                GameCanvas.hasPropertyLicence = false;
                soldSomething = 1;
            }
            if (soldSomething == 1) {
                GameCanvas.dialogText = getString(200);
                GameCanvas.messageSpeaker = -1;
                GameCanvas.dialogOffset = 0;
            }
        }
        // Any balance still negative after the sales is clamped to zero.
        if (GameCanvas.playerMoney < 0) {
            GameCanvas.playerMoney = 0;
        }
    }
    
    private static void updateVisibleCells() {
        playerCellType = tileType(GameCanvas.player.posX, GameCanvas.player.posY);
        // Converts the 8.8 position to pixels and rounds down to the tile grid. For example, 90 px
        // with cellWidthPx 64 gives 64.
        GameCanvas.cellOriginX = (GameCanvas.player.posX >> 8) / GameCanvas.cellWidthPx * GameCanvas.cellWidthPx;
        GameCanvas.cellOriginY = (GameCanvas.player.posY >> 8) / GameCanvas.cellHeightPx * GameCanvas.cellHeightPx;
        for (int i = 0; i < 4; ++i) {
            // Each slot samples a camera-relative point from screenCorners, shifted back into 8.8
            // form.
            GameCanvas.cornerTileTypes[i] = tileType(GameCanvas.cameraPixelX + GameCanvas.screenCorners[i << 1] << 8, GameCanvas.cameraPixelY + GameCanvas.screenCorners[(i << 1) + 1] << 8);
            GameCanvas.prevCornerTiles[i] = GameCanvas.cornerTiles[i];
            GameCanvas.cornerTiles[i] = tileIndex(GameCanvas.cameraPixelX + GameCanvas.screenCorners[i << 1] << 8, GameCanvas.cameraPixelY + GameCanvas.screenCorners[(i << 1) + 1] << 8);
            // Only spawn for a tile that was not already loaded in another slot
            if (GameCanvas.prevCornerTiles[i] != GameCanvas.cornerTiles[i]) {
                boolean b = false;
                // Slots after i still hold their values from the previous call when they are
                // compared here.
                for (int j = 0; !b && j < 4; ++j) {
                    if (GameCanvas.prevCornerTiles[j] == GameCanvas.cornerTiles[i] || (j != i && GameCanvas.cornerTiles[j] == GameCanvas.cornerTiles[i])) {
                        b = true;
                    }
                }
                if (!b) {
                    spawnTileEntities(GameCanvas.cornerTileTypes[i], GameCanvas.cornerTiles[i]);
                }
            }
        }
    }

    private static void updateGame() {
        player.posX = Math.max(1, player.posX);
        // Positions are 8.8 fixed point. The subtraction binds tighter than the shift, so the
        // upper bound is (worldWidthPx-1)<<8.
        player.posX = Math.min(player.posX, worldWidthPx - 1 << 8);
        player.posY = Math.max(1, player.posY);
        player.posY = Math.min(player.posY, worldHeightPx - 1 << 8);
        updateVisibleCells();
        if (checkObjective()) {
            return;
        }
        if (wantedLevel > 0) {
            // wantedDecayTimer is negative only during the grace period after a level rise. If it lies in
            // [-70, -1], this frame's +70 ends the grace, so the HUD is flagged before that
            // happens.
            if (wantedDecayTimer < 0 && 70 >= -wantedDecayTimer) {
                redrawBits |= 16;
            }
            if (!policeVisible) {
                // Each frame adds 70 and each full 400 removes one cooldown point. A grace of
                // -2000 therefore delays the first decay by 35 frames: 2400/70 rounded up.
                wantedDecayTimer += 70;
                while (wantedDecayTimer >= 400) {
                    wantedPoints--;
                    int previousDifficulty = wantedLevel;
                    // A single decay step can drop several levels if cooldown falls below more
                    // than one threshold below the current level.
                    while (wantedLevel >= 1 && wantedPoints < wantedThresholds[wantedLevel - 1]) {
                        wantedLevel--;
                    }
                    if (wantedLevel <= 0) {
                        wantedPoints = 0;
                        wantedLevel = 0;
                    }
                    if (previousDifficulty != wantedLevel) {
                        redrawBits |= 16;
                        if (wantedLevel != 0) {
                            showMessage(new StringBuffer().append(getString(60)).append(wantedLevel).toString(), 0, true);
                        }
                    }
                    // policeShare always follows the current wantedLevel, including after a drop to 0.
                    policeShare = policeShares[wantedLevel];
                    wantedDecayTimer -= 400;
                }
            }
        }
        if (!playerWasted && !playerBusted) {
            if (onFoot) {
                playerUpdate: {
                    if (playerInControl) {
                        byte heldWeapon = player.attributes[3];
                        if (reloadPending && player.actionTimer > shotIntervals[heldWeapon]) {
                            refillAmmo();
                            reloadPending = false;
                            redrawBits |= 4;
                            player.actionTimer = 0;
                        }
                        if ((player.flags & 8) != 0 && heldWeapon == 5) {
                            int direction;
                            if ((direction = pollDirectionKey()) >= 0) {
                                int vectorIndex = direction << 1;
                                // The step is scaled by 70/frameDelay, so cursor speed follows the
                                // frame delay. Example: with frameDelay 100 a vector component of
                                // 1 gives (2048*70/100)>>8 = 5.
                                int stepX = (Actor.directionVectors[vectorIndex] << 11) * 70 / frameDelay >> 8;
                                int stepY = (Actor.directionVectors[vectorIndex + 1] << 11) * 70 / frameDelay >> 8;
                                aimPoint.posX += stepX;
                                aimPoint.posY += stepY;
                                // 51968 is 203<<8. A step on either axis that would put the cursor
                                // more than 203 pixels from the player is undone on that axis
                                // only.
                                if (Math.abs(aimPoint.posX - player.posX) > 51968) {
                                    aimPoint.posX -= stepX;
                                }
                                if (Math.abs(aimPoint.posY - player.posY) > 51968) {
                                    aimPoint.posY -= stepY;
                                }
                                // 4608 is 18<<8, so the cursor stays 18 pixels inside every map
                                // edge.
                                if (aimPoint.posX < 4608) {
                                    aimPoint.posX = 4608;
                                }
                                if (aimPoint.posX > worldWidthPx - 18 << 8) {
                                    aimPoint.posX = worldWidthPx - 18 << 8;
                                }
                                if (aimPoint.posY < 4608) {
                                    aimPoint.posY = 4608;
                                }
                                if (aimPoint.posY > worldHeightPx - 18 << 8) {
                                    aimPoint.posY = worldHeightPx - 18 << 8;
                                }
                            }
                            // -25 is ~24. Together with the next line this clears bit 16 and
                            // leaves bit 8 set.
                            player.flags &= -25;
                            player.flags |= 8;
                            if (keyStates[6] == 1) {
                                player.handleEvent(4, aimTarget);
                                aimTarget = aimPoint;
                                aimTimer = -30;
                            } else {
                                if (keyStates[1] < 0) {
                                    player.flags &= -25;
                                    centerOn(player);
                                    break playerUpdate;
                                }
                                if (keyStates[12] < 0) {
                                    if (!reloadPending) {
                                        cycleWeapon(1);
                                        aimTarget = null;
                                        break playerUpdate;
                                    }
                                } else if (keyStates[11] < 0 && !reloadPending) {
                                    cycleWeapon(5);
                                    aimTarget = null;
                                    break playerUpdate;
                                }
                            }
                            player.setMoveState(0);
                            player.stopMoving();
                            player.setAnimMode(-1);
                            player.update();
                            centerOn(aimPoint);
                        } else {
                            if ((zoneIndex = findTriggerIndex()) != -1) {
                                confirmPromptOpen = true;
                                transitionTimer = 0;
                            } else if (doorMenu != -1) {
                                showMessage(getString(61), 0, true);
                            } else if (shopDoor != null) {
                                showMessage(getString(62), 0, true);
                            }
                            // A mission starts only when none is running, that is, while
                            // currentMission is -1.
                            if (currentMission == -1 && (currentMission = findMissionAtPlayer()) != -1) {
                                lastDialogText = "";
                                missionScriptPos = 0;
                                missionResult = 0;
                                missionTimer = 0;
                                nextActorTag = 0;
                                missionOp = missionScripts[currentMission][1];
                                // Thirty mission slots per layer, packed four to a byte. Example:
                                // slot 7 lands in byte 1 at shift (7%4)<<1 = 6, so it uses bits 6
                                // and 7.
                                int missionSlot = currentMission + (missionLayer * 30);
                                int byteIndex = missionSlot / 4;
                                // Mission slot 1 switches to the vehicle steering scheme used when
                                // not active.
                                if (missionSlot == 1) {
                                    steeringMode = 1;
                                }
                                // two bits per mission
                                missionProgress[byteIndex] &= ~(3 << (missionSlot % 4 << 1));
                                // Clearing the pair first makes the result always 3, whatever the
                                // two bits held before.
                                missionProgress[byteIndex] |= 3 << (missionSlot % 4 << 1);
                                lastTargetX = -240;
                                lastTargetY = -320;
                                clearLayer(3);
                                clearLayer(2);
                                playSound(4);
                                advanceScript();
                            }
                            if (!cinematic) {
                                nearestCar = findClosestUnit(3, 7776);
                                // An effect entity less than twice as close as the enemy takes
                                // precedence over it.
                                if (shopDoor != null && nearestCar != null && shopDoor.distanceSquaredTo(player) < 2 * nearestCar.distanceSquaredTo(player)) {
                                    nearestCar = null;
                                }
                                if (nearestCar != null) {
                                    player.lookAt(nearestCar.getCenterX(), nearestCar.getCenterY());
                                }
                                // The cycleWeapon calls run only if the key is pressed and
                                // reloadPending is false. If one returns true, the whole aiming and
                                // moving block is skipped for this frame.
                                if ((keyStates[12] >= 0 || reloadPending || !cycleWeapon(1)) && (keyStates[11] >= 0 || reloadPending || !cycleWeapon(5))) {
                                    if ((player.flags & 8) != 0) {
                                        player.flags &= -25;
                                        player.flags |= 8;
                                        if (heldWeapon == 0) {
                                            aimTarget = findAimTarget(player, 0, 1350);
                                            if (!canHit(player, aimTarget, 30, 8)) {
                                                aimTarget = null;
                                            }
                                        } else {
                                            aimTarget = findAimTarget(player, 0, 18150);
                                        }
                                        if (keyStates[6] != 0) {
                                            if (heldWeapon == 0) {
                                                // In slot 0 a target with state 9 that is out of
                                                // reach is not fired at. It is parked in meleeTarget
                                                // and the player walks toward it through the !alive
                                                // branch below.
                                                if (aimTarget != null && aimTarget.attributes[0] == 9 && !canHit(player, aimTarget, 30, 8)) {
                                                    meleeTarget = aimTarget;
                                                    aimTarget = null;
                                                    playerInControl = false;
                                                    approachMillis = 0;
                                                    player.flags |= 0x2000000;
                                                } else {
                                                    player.handleEvent(4, aimTarget);
                                                }
                                            } else {
                                                player.handleEvent(4, aimTarget);
                                                if (aimTarget != null) {
                                                    aimTimer = -30;
                                                }
                                            }
                                        }
                                    } else if (keyStates[6] != 0) {
                                        player.flags &= -25;
                                        player.flags |= 8;
                                        player.resetPose();
                                        aimTimer = -30;
                                        pushEntities(player.posX, player.posY, 0, 13824, player);
                                        if (player.attributes[3] == 5) {
                                            showMessage(getString(93), 0, true);
                                            snapTargetToPlayer();
                                            keyStates[6] = 0;
                                            break playerUpdate;
                                        }
                                    }
                                    // Shooting sets aimTimer to -30. Once it climbs past 30 the
                                    // aim pose and target are dropped.
                                    if ((aimTarget != null || (player.flags & 8) != 0) && aimTimer > 30) {
                                        followCameraFocus();
                                        player.flags &= -25;
                                        aimTarget = null;
                                        player.resetPose();
                                    }
                                    if (keyStates[1] < 0) {
                                        if (doorMenu >= 0 && missionResult == 0) {
                                            shopMode = -1;
                                            doorPromptOpen = true;
                                            transitionTimer = 0;
                                            selectedOption = 1;
                                            // 983295 is 0xF00FF. It replaces redrawBits instead of
                                            // adding to it, marking the low eight bits and bits 16
                                            // to 19.
                                            redrawBits = 983295;
                                            break playerUpdate;
                                        }
                                        if (nearestCar != null) {
                                            playerInControl = false;
                                            player.approach(nearestCar);
                                            aimTarget = null;
                                        } else if (shopDoor != null) {
                                            doorMenu = 1;
                                            shopMode = -1;
                                            setState(8);
                                            redrawBits = 983295;
                                            break playerUpdate;
                                        }
                                    }
                                    doorMenu = -1;
                                    int aimDirection = pollDirectionKey();
                                    if (aimDirection >= 0) {
                                        // directionChangeMillis restarts only when the chosen direction
                                        // changes.
                                        if (aimDirection != player.attributes[1]) {
                                            directionChangeMillis = frameStartMillis;
                                        }
                                        if (aimTarget != null && !isInDirection(player, aimTarget, aimDirection)) {
                                            aimTarget = null;
                                        }
                                        player.flags &= -25;
                                        player.setDirection(aimDirection);
                                        player.maskFlags(61439);
                                    } else if (player.getMoveState() != 0) {
                                        followCameraFocus();
                                        player.setMoveState(0);
                                        player.resetPose();
                                        if (aimTimer < 0) {
                                            player.flags &= -25;
                                            player.flags |= 8;
                                        }
                                    } else {
                                        player.resetPose();
                                    }
                                    if (aimTarget != null && player.velX == 0 && player.velY == 0) {
                                        centerOn(aimTarget);
                                    }
                                    player.update();
                                    reorderQueue(player.attributes[10], player.attributes[9]);
                                }
                            }
                        }
                    } else if ((player.flags & 1024) != 0) {
                        player.update();
                        reorderQueue(player.attributes[10], player.attributes[9]);
                        followCameraFocus();
                    } else if (meleeTarget != null) {
                        if (canHit(player, meleeTarget, 30, 8)) {
                            playerInControl = true;
                            player.actionTimer += shortTableA[0];
                            player.handleEvent(4, meleeTarget);
                            aimTimer = -30;
                            meleeTarget = null;
                            // -33554433 is ~0x2000000, which clears the flag set when meleeTarget
                            // was chosen.
                            player.flags &= -33554433;
                        } else if (player.distanceSquaredTo(meleeTarget) > 2500 || approachMillis >= 3000) {
                            playerInControl = true;
                            meleeTarget = null;
                            player.flags &= -33554433;
                        }
                        approachMillis += 70;
                        player.update();
                    } else {
                        if (nearestCar == null) {
                            int dismounted = 0;
                            if (player.checkDismount()) {
                                dismounted = 1;
                            }
                            if (dismounted != 0) {
                                playerInControl = true;
                                player.flags = 2;
                                player.resetPose();
                                break playerUpdate;
                            }
                        }
                        // Any negative state among keys 1 to 10 releases the grabbed enemy.
                        if (nearestCar != null && (keyStates[1] < 0 || keyStates[2] < 0 || keyStates[3] < 0 || keyStates[4] < 0 || keyStates[5] < 0 || keyStates[6] < 0 || keyStates[7] < 0 || keyStates[8] < 0 || keyStates[9] < 0 || keyStates[10] < 0)) {
                            playerInControl = true;
                            nearestCar.setBehavior((byte) 0, (Actor) null);
                            player.flags = 2;
                            player.resetPose();
                        } else {
                            player.update();
                            reorderQueue(player.attributes[10], player.attributes[9]);
                            if (nearestCar != null) {
                                player.handleEvent(1, nearestCar);
                                if (!onFoot) {
                                    playSound(1);
                                }
                            }
                        }
                    }
                }
                // Keeps posY at least stats[3]. Example: stats[3] = 512 and posY = 300 give 512.
                player.posY = Math.max(0, player.posY - player.stats[3]) + player.stats[3];
            } else {
                if (playerInControl) {
                    // Script step 40 waits until the player is inside the anchor box, whose size
                    // is given in pixels, and the action is usable.
                    if (missionOp == 40 && (player.flags & 2048) != 0 && player.intersects(targetX, targetY, targetX + (targetWidth << 8), targetY + (targetHeight << 8)) && isUsable()) {
                        if (goalCell != -1 && goalSpot != -1 && targetX == getPosX(goalCell, goalSpot) && targetY == getPosY(goalCell, goalSpot)) {
                            goalLabel = "";
                            goalSpot = -1;
                            goalCell = -1;
                        }
                        player.flags |= 4;
                        advanceScript();
                    }
                    if (missionOp == 32 && (player.flags & 2048) != 0 && isUsable()) {
                        missionTarget = null;
                        advanceScript();
                    }
                    nearestCar = null;
                    if (reloadPending && player.actionTimer > shotIntervals[3]) {
                        refillAmmo();
                        reloadPending = false;
                        redrawBits |= 4;
                        player.actionTimer = 0;
                    }
                    if ((zoneIndex = findTriggerIndex()) != -1) {
                        confirmPromptOpen = true;
                        transitionTimer = 0;
                        Actor.targetDirection = -1;
                        animPhase = 0;
                    }
                    if (!raceMode) {
                        playSound(1);
                    }
                    if (!raceMode && keyStates[1] < 0) {
                        player.handleEvent(2, (Actor) null);
                        stopPlayer();
                    }
                    if (Actor.targetDirection >= 0 && animPhase >= 5) {
                        if (player.attributes[1] != Actor.targetDirection) {
                            player.turn(false);
                        } else {
                            Actor.targetDirection = -1;
                            player.attributes[17] = 0;
                        }
                    } else if (steeringMode == 1) {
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
                                player.attributes[17] = 0;
                                player.speed = 0;
                            }
                        }
                        if (keyStates[4] > 0 && keyStates[5] == 0 || keyStates[7] > 0 && keyStates[5] == 0 || keyStates[4] > 0 && keyStates[2] == 0
                                || keyStates[7] > 0 && keyStates[2] == 0) {
                            // Drifting needs the same key held last, forward speed and
                            // |velX|+|velY| of at least 512, which is 2 pixels in 8.8. Adding 15
                            // and masking with 15 steps the direction down by one, modulo 16.
                            if (pressedKey == 7 && player.speed > 0 && Math.abs(player.velX) + Math.abs(player.velY) >= 512) {
                                Actor.drifting = true;
                                player.attributes[1] += 15;
                                player.attributes[1] &= 15;
                                // Heading derives from the 16-step direction. Example: direction 4
                                // gives (256-64)<<8 = 49152, and direction 0 gives 65536.
                                player.heading = (256 - (player.attributes[1] << 4)) << 8;
                                player.skid = 1;
                            } else {
                                player.steer(1);
                            }
                        } else if (keyStates[5] > 0 && keyStates[4] == 0 || keyStates[5] > 0 && keyStates[7] == 0 || keyStates[2] > 0 && keyStates[4] == 0
                                || keyStates[2] > 0 && keyStates[7] == 0) {
                            if (pressedKey == 5 && player.speed > 0 && Math.abs(player.velX) + Math.abs(player.velY) >= 512) {
                                Actor.drifting = true;
                                player.attributes[1]++;
                                player.attributes[1] &= 15;
                                player.heading = (256 - (player.attributes[1] << 4)) << 8;
                                player.skid = 1;
                            } else {
                                player.steer(-1);
                            }
                        } else if (keyStates[5] < 0 || keyStates[7] < 0) {
                            player.steer(0);
                        }
                    } else {
                        int steerDirection = pollDirectionKey();
                        if (steerDirection >= 0) {
                            int turnDelta = steerDirection - player.attributes[1];
                            // A delta of 7 to 9 steps out of 16 is roughly the opposite direction,
                            // so the vehicle reverses instead of turning.
                            if (Math.abs(turnDelta) >= 7 && Math.abs(turnDelta) <= 9) {
                                Actor.reversing = true;
                                player.accelerate(-1);
                                player.steer(0);
                                if (player.speed < 0 && Actor.targetDirection != steerDirection) {
                                    player.accelerate(-1);
                                    animPhase = 0;
                                    Actor.targetDirection = (byte) steerDirection;
                                }
                            } else {
                                // Accelerates only when nearly aligned: exact on even directions,
                                // one step off on odd ones. It also accelerates while state[17] is
                                // at most 2.
                                if (Math.abs(turnDelta) <= (player.attributes[1] & 1) || player.attributes[17] <= 2) {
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
                                player.attributes[17] = 0;
                                player.speed = 0;
                            }
                        } else {
                            Actor.accelerating = false;
                            Actor.braking = false;
                            Actor.reversing = false;
                            Actor.drifting = false;
                            followCameraFocus();
                            player.steer(0);
                        }
                    }
                    if (!raceMode && keyStates[6] != 0 && (player.flags & 1024) == 0) {
                        aimTarget = findAimTarget(player, 0, 18150);
                        player.handleEvent(4, aimTarget);
                        player.flags |= 8;
                        aimTimer = 0;
                    } else if ((player.flags & 8) != 0) {
                        if (aimTimer < 30) {
                            aimTarget = findAimTarget(player, 0, 18150);
                        } else {
                            player.flags &= -9;
                            player.attributes[5] = 0;
                        }
                    } else {
                        aimTarget = null;
                        player.attributes[5] = 0;
                    }
                }
                doorMenu = -1;
            }
        } else {
            aimTarget = null;
            nearestCar = null;
            player.setMoveState(0);
            followCameraFocus();
            // The end screen waits for more than 80 frames, or for key 6 once at least 2 frames
            // have passed.
            if (transitionTimer > 80 || (transitionTimer > 1 && keyStates[6] < 0)) {
                if (currentMission == 0) {
                    spawnPoint = (byte) 0;
                    spawnCell = (byte) 49;
                } else if (playerWasted) {
                    // levelInfo holds 11 bytes per level. Columns 9 and 10 are used after game
                    // over, columns 7 and 8 after clearing.
                    spawnPoint = levelInfo[(cityIndex * 11) + 10];
                    spawnCell = levelInfo[(cityIndex * 11) + 9];
                } else if (playerBusted) {
                    spawnPoint = levelInfo[(cityIndex * 11) + 8];
                    spawnCell = levelInfo[(cityIndex * 11) + 7];
                }
                playerHealth = (short) 100;
                removeAllCompanions();
                saveCompanionHealth();
                resetLevel(true);
                return;
            }
        }
        // Source 10 can only lift wantedLevel from 0 to 1. See addWantedHeat.
        if (aimTarget != null && (aimTarget.flags & 32) == 32 && aimTarget.attributes[0] != 6) {
            addWantedHeat(10);
        }
        if (aimTarget == null || player.velX != 0 || player.velY != 0) {
            followCameraFocus();
        }
        // The zone name is checked only every 32 frames, and a message appears only when the zone
        // changes.
        if ((paintCount & 31) == 0) {
            int tileVariant = tileVariant(player.posX, player.posY);
            if (lastZone != tileVariant) {
                showMessage(getString(tileVariant + 114), 0, false);
                lastZone = tileVariant;
            }
        }
        shopDoor = null;
        // Death is triggered once, while onFoot, as soon as health reaches zero or below.
        if (!playerWasted && player.stats[0] <= 0 && onFoot) {
            player.handleEvent(8, (Actor) null);
        }
    }

    /**
     * Returns false if either actor is null. Otherwise it needs the two ±8 pixel vertical extents
     * to overlap and the horizontal gap to be within 30 pixels, both inclusive.
     */
    private static boolean canHit(Actor actor, Actor otherActor, int rangeX, int rangeY) {
        if (actor == null || otherActor == null) {
            return false;
        }
        int top = (actor.posY >> 8) - 8;
        int bottom = (actor.posY >> 8) + 8;
        int otherTop = (otherActor.posY >> 8) - 8;
        int otherBottom = (otherActor.posY >> 8) + 8;
        if (bottom < otherTop || top > otherBottom) {
            return false;
        }
        int distanceX = (actor.posX - otherActor.posX) >> 8;
        return distanceX >= -30 && distanceX <= 30;
    }

    /**
     * Puts the cursor 92 direction-vector units ahead of the player and makes it the current
     * target.
     */
    public static void snapTargetToPlayer() {
        aimPoint.posX = player.posX;
        aimPoint.posY = player.posY;
        aimPoint.posX += Actor.directionVectors[player.attributes[1] << 1] * 92;
        aimPoint.posY += Actor.directionVectors[(player.attributes[1] << 1) + 1] * 92;
        aimTarget = aimPoint;
        player.approach(aimPoint);
    }

    static void addWantedHeat(int source) {
        if (cheatFlags[3]) {
            return;
        }
        if (!onFoot && (player.flags & 32768) != 0 || scopeActive) {
            return;
        }
        // Only source 3 counts while policeVisible is false. Every other source needs policeVisible to be
        // true.
        if (source != 3 && !policeVisible) {
            return;
        }
        // A new gain discards partial decay progress but keeps a negative grace value.
        if (wantedDecayTimer > 0) {
            wantedDecayTimer = 0;
        }
        if (wantedLevel == 5) {
            return;
        }
        // Source 12 raises the level by one, capped at 4. Sources 9 to 11 raise only from 0 to 1.
        // At any other level they just cancel positive decay progress.
        if (source >= 9) {
            if (source == 12) {
                wantedLevel++;
                wantedDecayTimer = -2000;
                wantedLevel = Math.min(wantedLevel, 4);
                redrawBits |= 16;
                wantedPoints = wantedThresholds[wantedLevel];
                policeShare = policeShares[wantedLevel];
                return;
            }
            if (wantedLevel == 0) {
                wantedLevel = 1;
                wantedDecayTimer = -2000;
                redrawBits |= 16;
                wantedPoints = 140;
                showMessage(new StringBuffer().append(getString(60)).append(wantedLevel).toString(), 0, true);
                policeShare = policeShares[wantedLevel];
                return;
            }
        } else if ((wantedPoints += wantedGains[(source * 5) + wantedLevel]) >= wantedThresholds[wantedLevel]) {
            wantedLevel++;
            wantedDecayTimer = -2000;
            redrawBits |= 16;
            showMessage(new StringBuffer().append(getString(60)).append(wantedLevel).toString(), 0, true);
            policeShare = policeShares[wantedLevel];
        }
    }

    static void useItem(int effect, int amount) {
        applyEffect(effect, amount, true);
    }

    private static void applyEffect(int effect, int amount, boolean withSound) {
        String effectText = getString(effect + 49);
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
                int packed = weaponAmmo[slot];
                // A first pickup of the currently held slot flags a reload. updateGame performs it
                // once actionTimer passes the slot's threshold.
                if (packed == 0 && slot == player.attributes[3]) {
                    reloadPending = true;
                }
                // Each slot packs a count in the high bits and a per-slot value from clipSizes in
                // the low 16 bits. A first pickup stores amount-1. Later pickups add amount to the
                // count, capped at 4095. Example: packed (3<<16)|12 plus amount 2 gives
                // (5<<16)|12.
                weaponAmmo[slot] = packed == 0 ? ((amount - 1) << 16) | clipSizes[slot] : (packed & 65535) + (Math.min((packed >> 16) + amount, 4095) << 16);
                // Auto-switches to a higher slot only while onFoot, and never above slot 5.
                if (onFoot && player.attributes[3] < slot && slot <= 5) {
                    player.attributes[3] = (byte) slot;
                }
                redrawBits |= 4;
                break;
            case 6:
                addMoney(amount);
                showMessage(new StringBuffer().append(moneyString(amount)).append(" ").append(getString(55)).toString(), 0, false);
                // Returns early, so the generic effect message at the end is not shown for score
                // pickups.
                return;
            case 7:
                int goodsIndex = randomRange(0, 7);
                int goodsAmount = randomRange(1, 16);
                stockHoldings[(goodsIndex << 1) + 1] = (short) (stockHoldings[(goodsIndex << 1) + 1] + goodsAmount);
                break;
            case 8:
                wantedLevel--;
                redrawBits |= 16;
                if (wantedLevel <= 0) {
                    wantedPoints = 0;
                    wantedLevel = 0;
                } else {
                    wantedPoints = wantedThresholds[wantedLevel];
                    showMessage(new StringBuffer().append(getString(60)).append(wantedLevel).toString(), 0, true);
                }
                policeShare = policeShares[wantedLevel];
                break;
            case 9:
                player.stats[0] += 30;
                // Healing adds 30 but never exceeds the maximum in stats[1].
                if (player.stats[0] > player.stats[1]) {
                    player.stats[0] = player.stats[1];
                }
                playerHealth = player.stats[0];
                redrawBits |= 2;
                break;
            default:
                break;
        }
        showMessage(effectText, 0, false);
    }

    /**
     * Each zone record has five ints. Entry 4 packs the width in the low 16 bits and the height in
     * the high 16 bits, read unsigned with >>>. Returns the record index or -1; an earlier match
     * wins.
     */
    private static int findTriggerIndex() {
        int[] zones;
        // No triggers fire while raceMode is set, or when there is no table for the current level.
        if (raceMode || triggerZones == null || (zones = triggerZones[playerCellType]) == null) {
            return -1;
        }
        for (int offset = 0; offset < zones.length; offset += 5) {
            if (player.intersects(zones[offset] << 8, zones[offset + 1] << 8, (zones[offset] + (zones[offset + 4] & 65535)) << 8, (zones[offset + 1] + (zones[offset + 4] >>> 16)) << 8)) {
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
        if (zoneIndex != -1) {
            int level = playerCellType;
            short spawnX = spawnPoints[level][0];
            short spawnY = spawnPoints[level][1];
            short spawnDirection = spawnPoints[level][2];
            int tileX = spawnX + cellOriginX;
            int tileY = spawnY + cellOriginY;
            player.posX = tileX << 8;
            player.posY = tileY << 8;
            player.setMoveState(0);
            player.attributes[17] = 0;
            player.setDirection(spawnDirection);
        } else {
            failMission();
            currentMission = -1;
            missionResult = 0;
            missionTimer = 0;
            player.posX += 13824;
        }
        // The camera sits 120 pixels left of and 134.5 pixels above the player: 30720 and 34432 in
        // 8.8.
        setCamera(player.posX - 30720, player.posY - 34432);
        redrawBits |= 255;
        removeOverlappingVehicles(player);
    }

    /**
     * Returns the direction of the first held mapped key, so lower key indices take priority. It
     * also clears flag 1024 as a side effect.
     */
    private static int pollDirectionKey() {
        for (int key = 0; key < keyStates.length; key++) {
            if (keyDirections[key] >= 0 && keyStates[key] != 0) {
                player.flags &= -1025;
                return keyDirections[key];
            }
        }
        return -1;
    }

    // Tests whether the goal of the current script step is met and moves the script on if so.
    private static boolean checkObjective() {
        if (currentMission >= 0) {
            if (missionResult == 0) {
                int met;
                evaluate: {
                    // Each case sets met to 1 when its goal holds. break check falls through to
                    // met = 0.
                    check: switch (missionOp) {
                        case 1:
                        case 3:
                        case 4:
                        case 16:
                        case 32:
                            met = isUsable() && missionTarget == null ? 1 : 0;
                            break evaluate;
                        case 2:
                            if (isUsable()) {
                                for (Actor actor = actorLists[2]; actor != null; actor = actor.next) {
                                    // Unmet while any actor in list 2 still has flag 0x800.
                                    if ((actor.flags & 0x800) != 0) {
                                        break check;
                                    }
                                }
                                met = 1;
                                break evaluate;
                            }
                            break;
                        case 8:
                            // Area sizes are in pixels while positions are in 8-bit fixed point,
                            // so width and height are shifted to match: targetWidth 16 becomes 4096.
                            met = isUsable() && player.intersects(targetX, targetY, targetX + (targetWidth << 8), targetY + (targetHeight << 8)) ? 1 : 0;
                            break evaluate;
                        case 24:
                            if (isUsable()) {
                                Actor actor = actorLists[0];
                                while (true) {
                                    if (actor == null) {
                                        met = 1;
                                        break evaluate;
                                    }
                                    // Unmet while list 0 holds an actor with attributes[0] equal to 2
                                    // and flag 0x800. Without isUsable() it stays unmet.
                                    if (actor.attributes[0] == 2 && (actor.flags & 0x800) != 0) {
                                        break;
                                    }
                                    actor = actor.next;
                                }
                            }
                            break;
                        case 48:
                            // Met when missionTarget's position reaches the length of its data and
                            // isUsable() holds. The pending choice is cleared then.
                            if (missionTarget.attributes[16] >= trackPoints[missionTarget.attributes[2]].length && isUsable()) {
                                meterValue = -1;
                                meterLabel = "";
                                met = 1;
                                break evaluate;
                            }
                            met = 0;
                            break evaluate;
                        case 88:
                            if (player.intersects(targetX, targetY, targetX + (targetWidth << 8), targetY + (targetHeight << 8))) {
                                // Route records are length-prefixed: the byte at raceStep holds
                                // the record's length, so adding it plus one lands on the next
                                // record. A record of length 2 at step 0 moves raceStep to 3.
                                raceStep += trackPoints[raceTrack][raceStep] + 1;
                                int slot;
                                // The scan has no upper bound, so the player must already be in
                                // racers before a route step is checked.
                                for (slot = 0; racers[slot] != player; slot++) {}
                                raceProgress[slot] = raceStep;
                                if (raceStep >= trackPoints[raceTrack].length) {
                                    met = 1;
                                    break evaluate;
                                }
                                rankRacers();
                                showMessage(getString(104), 1, true);
                                lastTargetX = targetX;
                                lastTargetY = targetY;
                                lastTargetWidth = targetWidth;
                                lastTargetHeight = targetHeight;
                                targetTrackPoint();
                            }
                            met = 0;
                            break evaluate;
                        case 112:
                            {
                                if ((player.flags & 0x100) == 0) {
                                    player.setAnimMode(0);
                                }
                                player.stopMoving();
                                // Cutscenes hold the player still. With aimTimer negative, bit
                                // 8 is forced on and 0x10 off.
                                if (aimTimer < 0) {
                                    player.flags &= ~0x18;
                                    player.flags |= 8;
                                }
                                short[] steps = cutsceneScripts[scriptIndex];
                                boolean finished;
                                if (keyStates[14] < 0) {
                                    cameraMode = 0;
                                    // Skipping centres the camera on the player in 8-bit fixed
                                    // point. 30720 is 120 × 256, half the 240-pixel width, and
                                    // 34432 is 134.5 × 256, half the 269-pixel play field.
                                    cameraTargetX = (cameraFocus = player).getCenterX() - 30720;
                                    cameraTargetY = cameraFocus.getCenterY() - 34432;
                                    cameraSpeedX = 0;
                                    cameraSpeedY = 0;
                                    setCamera(cameraTargetX, cameraTargetY);
                                    scriptOffset = steps.length;
                                    finished = true;
                                } else if (scriptOffset >= steps.length) {
                                    cameraMode = 0;
                                    cameraFocus = player;
                                    finished = true;
                                } else if (cameraMode == 2) {
                                    finished = false;
                                } else {
                                    switch (steps[scriptOffset + 1]) {
                                        case 0:
                                        case 1:
                                        case 2:
                                            setCamera(cameraTargetX, cameraTargetY);
                                            cameraMode = 3;
                                            finished = advanceCutscene();
                                            break;
                                        case 6:
                                            if (cameraFocus == null) {
                                                finished = true;
                                                break;
                                            }
                                            followCameraFocus();
                                            // A parameter of zero or less waits for the followed
                                            // actor's attributes[2] to become -1 instead of running a
                                            // timer.
                                            if (steps[scriptOffset + 2] <= 0) {
                                                if (cameraFocus.attributes[2] != -1) {
                                                    finished = false;
                                                    break;
                                                }
                                                finished = advanceCutscene();
                                                break;
                                            }
                                            // Timers run down by 70 per frame, the same step used
                                            // for missionTimer.
                                            if ((scriptTimer -= 70) > 0) {
                                                finished = false;
                                                break;
                                            }
                                            finished = advanceCutscene();
                                            break;
                                        case 7:
                                            if ((scriptTimer -= 70) > 0) {
                                                finished = false;
                                                break;
                                            }
                                            finished = advanceCutscene();
                                            break;
                                        case 8:
                                            // Shrinks the visible area towards the centre of the play field.
                                            if (++scriptTimer * 3 < 80) {
                                                // The iris closes over about 27 frames. At
                                                // scriptTimer 10 the window is 150 × 160, centred
                                                // in the 240 × 256 field that starts at row 32.
                                                int width = 240 - 240 * scriptTimer * 3 / 80;
                                                int height = 256 - 256 * scriptTimer * 3 / 80;
                                                int left = 0 + (240 - width) / 2;
                                                int top = 32 + (256 - height) / 2;
                                                graphics.setClip(0, 32, 240, 256);
                                                graphics.setColor(0);
                                                graphics.fillRect(0, 32, 240, 256);
                                                graphics.setClip(left, top, width, height);
                                                finished = false;
                                                break;
                                            }
                                            finished = advanceCutscene();
                                            break;
                                        // Op 9 never ends by itself; only the skip key ends it.
                                        case 9:
                                            finished = false;
                                            break;
                                        default:
                                            finished = advanceCutscene();
                                            break;
                                    }
                                }
                                // Ending the cutscene releases the wait and the lock, and forces a
                                // full redraw.
                                if (finished) {
                                    cutsceneActive = false;
                                    cinematic = false;
                                    redrawBits = 255;
                                    met = 1;
                                    break evaluate;
                                }
                                met = 0;
                                break evaluate;
                            }
                        case 168:
                            for (Actor actor = actorLists[2]; actor != null; actor = actor.next) {
                                // Unmet while list 2 holds an actor with 0x800 set and 0x1000
                                // clear.
                                if ((actor.flags & 0x800) != 0 && (actor.flags & 0x1000) == 0) {
                                    break check;
                                }
                            }
                            met = 1;
                            break evaluate;
                        default:
                            break;
                    }
                    met = 0;
                }
                if (met != 0) {
                    if (missionOp == 8) {
                        showMessage(getString(104), 1, true);
                    }
                    advanceScript();
                }
            }
            // Returns true while a script is waiting, even when a pending reward skipped the
            // check.
            if (cutsceneActive) {
                return true;
            }
        }
        return false;
    }

    // Slots whose low 16 bits ran out give up one unit of the upper part and get their refill amount.
    public static void refillAmmo() {
        for (int slot = 1; slot < 6; slot++) {
            int value;
            if (((value = weaponAmmo[slot]) & 0xffff) == 0 && (value & ~0xffff) != 0) {
                // Takes one unit from the upper part and replaces the empty low part with the
                // slot's refill. 0x00030000 with a refill of 12 becomes 0x0002000C.
                int refilled = ((value - 65536) & ~0xffff) + clipSizes[slot];
                weaponAmmo[slot] = refilled;
            }
        }
    }

    private static boolean cycleWeapon(int step) {
        if ((player.flags & 8) == 8) {
            player.flags &= ~8;
        }
        byte previous = player.attributes[3];
        do {
            player.attributes[3] += step;
            player.attributes[3] %= 6;
        } while (player.attributes[3] != 0 && weaponAmmo[player.attributes[3]] <= 0 && previous != player.attributes[3]);
        redrawBits |= 4;
        if (player.attributes[3] == previous) {
            player.attributes[3] = 0;
        }
        // Choosing slot 5 also snaps the target to the player, and the true result reports that.
        if (player.attributes[3] == 5) {
            snapTargetToPlayer();
            return true;
        }
        return false;
    }

    /**
     * Draws whichever overlay is active, in order: mission countdown, message, yes/no prompt,
     * result keys, confirm dialog, shop. A true result means a panel took the frame; ticker text
     * and result key handling return false.
     */
    private static boolean drawOverlay() {
        if (wipeActive) {
            return false;
        }
        if (raceMode && missionResult == 0 && missionTimer > 0) {
            if (missionTimer < 4000) {
                // Mission countdown: shows digit missionTimer / 1000 (3 down to 0), dropping 70 per
                // frame. Key 13 leaves through state 9.
                sprites[23].drawFrame(graphics, missionTimer / 1000, 120, 160, 0, 0, 0);
                missionTimer -= 70;
                if (keyStates[13] < 0) {
                    setState(9);
                }
                return true;
            }
            missionTimer -= 70;
        }
        graphics.setClip(0, 0, 240, 320);
        // dialogText is compared by reference with the "" literal, so clearing it must assign that
        // literal. An empty string built at runtime would still count as a message.
        if (dialogText != "" && missionResult == 0) {
            if (scopeActive) {
                tickerOffset = 0;
                if (messageSpeaker < 20) {
                    // Slide-in: the offset drops by 3 per frame from 60, so the text rises into
                    // view over 20 frames.
                    tickerOffset = 60 - 3 * messageSpeaker;
                } else if (messageSpeaker > 100) {
                    // After frame 100, a peek that finds another page shows it and restarts from
                    // frame 20. Only when no page is left does the text slide out, and at frame
                    // 120 it is cleared.
                    if (advanceMessage(false, true)) {
                        tickerOffset = (messageSpeaker - 100) * 3;
                    } else {
                        messageSpeaker = 20;
                    }
                }
                if (messageSpeaker > 120) {
                    dialogText = "";
                    dialogOffset = 0;
                    messageSpeaker = 0;
                }
                graphics.setClip(0, 0, 240, 287);
                gameFont.drawTextBlock(graphics, dialogText, 2, 282 + tickerOffset, 36, 236, dialogOffset, dialogOffset + 4, true);
                // The ticker does not hold the script back; the script advances as soon as the
                // text first appears.
                if (messageSpeaker == 0) {
                    advanceScript();
                }
                messageSpeaker++;
                return false;
            }
            if (transitionTimer > 1) {
                // A negative key state means pressed, and writing 0 consumes it. Before the panel
                // is fully open (transition 8 or less), a press only jumps the animation to its
                // end.
                if (keyStates[6] < 0) {
                    keyStates[6] = 0;
                    if (transitionTimer > 8) {
                        if (advanceMessage(false, false)) {
                            return true;
                        }
                    } else {
                        transitionTimer = 8;
                    }
                }
                if (keyStates[14] < 0) {
                    if (transitionTimer > 8) {
                        // Skips every remaining page and any directly following messages of the
                        // same kind.
                        while (!advanceMessage(true, false)) {}
                        return true;
                    }
                    transitionTimer = 8;
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 36);
                graphics.fillRect(0, 281, 240, 39);
                if (currentMission >= 0) {
                    gameFont.setPalette(1);
                    gameFont.drawStringId(graphics, 263 + currentMission, 2, 3, 20);
                }
                drawSoftkeyLabels(-1, 43, 44);
                graphics.setClip(0, 18, 240, 269);
                if (transitionTimer < 8) {
                    int half;
                    if (transitionTimer < 4) {
                        half = 2;
                    } else {
                        // Opening animation: below 4 the panel is a thin line pair. From 4 to 8
                        // its half-height grows by 10 per step, e.g. transition 6 gives 20,
                        // reaching the full 40 (rows 120 to 200) at 8.
                        half = 40 * (transitionTimer - 4) / 4;
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 160 - half - 1, 240, half * 2 + 3);
                    graphics.setColor(16711904);
                    graphics.drawLine(0, 160 - half, 240, 160 - half);
                    graphics.setColor(11796732);
                    graphics.drawLine(0, half + 160, 240, half + 160);
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(0, 119, 240, 83);
                    graphics.setColor(16711904);
                    graphics.drawLine(0, 120, 240, 120);
                    graphics.setColor(11796732);
                    graphics.drawLine(0, 200, 240, 200);
                    if (messageSpeaker >= 0) {
                        graphics.setClip(0, 0, 240, 320);
                        // While a message box is shown, messageSpeaker holds the speaker index. It
                        // picks the name text, and below 8 it also picks a portrait with a
                        // narrower text column. Index 20 skips the name frame.
                        String speakerName = getString(242 + messageSpeaker);
                        if (messageSpeaker != 20) {
                            graphics.setColor(16711904);
                            graphics.fillRect(3, 117, 120, 15);
                            graphics.setColor(0);
                            graphics.fillRect(4, 118, 118, 13);
                        }
                        int textWidth;
                        int textX;
                        if (messageSpeaker < 8) {
                            textWidth = 192;
                            textX = 46;
                            graphics.setColor(255);
                            graphics.fillRect(1, 134, 42, 50);
                            sprites[3 + messageSpeaker].drawFrame(graphics, 0, 2, 183, 0, 0, 0);
                        } else {
                            textWidth = 236;
                            textX = 2;
                        }
                        gameFont.drawTextBlock(graphics, dialogText, textX, 135, 20, textWidth, dialogOffset, dialogOffset + 4, false);
                        gameFont.drawString(graphics, speakerName, 63, 124, 3);
                    }
                }
                return true;
            }
        }
        if (choiceQuestion != "" && transitionTimer > 1) {
            if (keyStates[3] < 0 || keyStates[9] < 0) {
                // Either key flips the choice. The chosen option is drawn with palette sheet 0 and
                // the other with sheet 1.
                choiceToggle = !choiceToggle;
            }
            if (keyStates[14] < 0) {
                choiceQuestion = "";
                firstAnswer = "";
                secondAnswer = "";
                if (transitionTimer > 8) {
                    if (!choiceToggle) {
                        advanceScript();
                        return true;
                    }
                    // When choiceToggle is true, the script jumps to choiceTarget from its start
                    // instead of moving on.
                    currentMission = choiceTarget;
                    missionScriptPos = 0;
                    advanceScript();
                    steeringMode = 0;
                } else {
                    transitionTimer = 8;
                }
            }
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 36);
            graphics.fillRect(0, 281, 240, 39);
            gameFont.drawStringId(graphics, 263 + currentMission, 2, 3, 20);
            drawSoftkeyLabels(-1, -1, 46);
            graphics.setClip(0, 18, 240, 269);
            if (transitionTimer < 8) {
                int half;
                if (transitionTimer < 4) {
                    half = 2;
                } else {
                    half = 40 * (transitionTimer - 4) / 4;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 160 - half - 1, 240, half * 2 + 3);
                graphics.setColor(16711904);
                graphics.drawLine(0, 160 - half, 240, 160 - half);
                graphics.setColor(11796732);
                graphics.drawLine(0, half + 160, 240, half + 160);
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 119, 240, 83);
                graphics.setColor(16711904);
                graphics.drawLine(0, 120, 240, 120);
                graphics.setColor(11796732);
                graphics.drawLine(0, 200, 240, 200);
                gameFont.setPalette(1);
                gameFont.drawStringBox(graphics, choiceQuestion, 2, 21, 20, 236, false);
                if (choiceToggle) {
                    gameFont.setPalette(0);
                } else {
                    gameFont.setPalette(1);
                }
                gameFont.drawStringBox(graphics, firstAnswer, 2, 176, 36, 236, false);
                if (!choiceToggle) {
                    gameFont.setPalette(0);
                } else {
                    gameFont.setPalette(1);
                }
                gameFont.drawStringBox(graphics, secondAnswer, 2, 192, 36, 236, false);
                gameFont.setPalette(1);
                if (messageSpeaker >= 0) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(255);
                    graphics.fillRect(1, -34, 42, 50);
                    sprites[3 + messageSpeaker].drawFrame(graphics, 0, 2, 15, 0, 0, 0);
                }
            }
            return true;
        }
        if (missionResult != 0) {
            // 5000 marks a result that has not started counting. drawResult clears its sound flag
            // while the timer holds that value.
            if (missionTimer != 5000) {
                missionTimer -= 70;
                if (keyStates[14] < 0) {
                    if (missionResult > 0 && transitionTimer < 50) {
                        transitionTimer = 50;
                    } else {
                        // Setting missionTimer to -1 and transition to 81 meets drawResult's exit
                        // test (missionTimer <= 0 and transition above 80) at once, so the rest of
                        // the countdown is skipped.
                        missionTimer = -1;
                        transitionTimer = 81;
                    }
                    keyStates[14] = 0;
                }
            }
            return false;
        }
        if (confirmPromptOpen) {
            drawGradientPanel(132, 214);
            gameFont.setPalette(1);
            if (zoneIndex != -1) {
                gameFont.drawStringId(graphics, 69 + cityIndex, 120, 137, 17);
            } else {
                gameFont.drawStringId(graphics, 71, 120, 137, 17);
            }
            // selectedOption 0 draws texts 100 and 99, and selectedOption 1 draws 98 and 101, so each
            // option row swaps between its two text variants.
            gameFont.drawStringId(graphics, 100 - (selectedOption << 1), 120, 183, 3);
            gameFont.drawStringId(graphics, 99 + (selectedOption << 1), 120, 201, 3);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 36);
            graphics.fillRect(0, 281, 240, 39);
            drawSoftkeyLabels(42, -1, 46);
            if (keyStates[9] >= 0 && keyStates[3] >= 0) {
                if (keyStates[6] >= 0 && keyStates[14] >= 0) {
                    if (keyStates[13] < 0) {
                        keyStates[13] = 0;
                        confirmPromptOpen = false;
                        resetPlayerPosition();
                    }
                } else {
                    keyStates[6] = 0;
                    confirmPromptOpen = false;
                    // Choice 0 starts the stage. With no selected level it enters mission mode and
                    // goes to state 6 for the same stage.
                    if (selectedOption == 0) {
                        saveCompanionHealth();
                        if (zoneIndex != -1) {
                            player.handleEvent(9, null);
                        } else {
                            raceMode = true;
                            previousCity = cityIndex;
                            setState(6);
                        }
                    } else {
                        resetPlayerPosition();
                    }
                }
            } else {
                selectedOption ^= 1;
                keyStates[9] = 0;
                keyStates[3] = 0;
            }
            if (transitionTimer > 1) {
                return true;
            }
            return false;
        }
        if (doorPromptOpen) {
            int handled;
            // The dialog applies only to an item whose entry 5 is still -1 (unsold) or an upgrade
            // not yet bought; otherwise it closes the shop. businessData holds 10 shorts per item and
            // businessParams 5.
            if (doorMenu == 2 && businessData[doorBuilding * 10 + 5] == -1 || doorMenu == 3 && !hasPropertyLicence) {
                drawGradientPanel(113, 263);
                gameFont.setPalette(1);
                int price;
                int confirmText;
                if (doorMenu == 2) {
                    // Prices are stored in hundreds: a stored 12 costs 1200.
                    price = businessParams[doorBuilding * 5] * 100;
                    drawFiveRatingIcons(110, 169, businessData[doorBuilding * 10 + 1], false);
                    confirmText = 198;
                    gameFont.drawStringId(graphics, 191 + doorBuilding, 120, 151, 17);
                    gameFont.drawString(graphics, moneyString(price), 100, 164, 24);
                } else {
                    price = 25000;
                    confirmText = 215;
                    gameFont.drawStringId(graphics, 216 + doorBuilding, 120, 151, 17);
                    gameFont.drawString(graphics, moneyString(25000), 115, 163, 17);
                }
                if (playerMoney < price) {
                    gameFont.drawStringId(graphics, 170, 120, 121, 17);
                    gameFont.drawStringId(graphics, 63, 120, 225, 17);
                    if (keyStates[6] < 0 || keyStates[14] < 0 || keyStates[1] < 0) {
                        doorPromptOpen = false;
                    }
                } else {
                    gameFont.drawStringId(graphics, confirmText, 120, 121, 17);
                    gameFont.drawStringId(graphics, 100 - (selectedOption << 1), 120, 185, 3);
                    gameFont.drawStringId(graphics, 99 + (selectedOption << 1), 120, 208, 3);
                    if (keyStates[9] >= 0 && keyStates[3] >= 0) {
                        if (keyStates[6] < 0 || keyStates[14] < 0) {
                            if (selectedOption == 0) {
                                addMoney(-price);
                                if (doorMenu == 2) {
                                    // The stamp is masked to 0..255, so a bought item never
                                    // matches the -1 that marks it unsold and opens this dialog.
                                    businessData[doorBuilding * 10 + 5] = (short) (elapsedMillis / 1000L & 0xffL);
                                } else {
                                    hasPropertyLicence = true;
                                }
                            } else {
                                doorPromptOpen = false;
                            }
                        }
                    } else {
                        selectedOption ^= 1;
                    }
                }
                // After a purchase the dialog flag stays set. On the next frame the item no longer
                // tests as unsold, so the else branch closes the shop.
                handled = 0;
            } else {
                doorPromptOpen = false;
                buyingProperty = false;
                setState(8);
                redrawBits = 983040;
                handled = 1;
            }
            // Returns false only while the dialog stays open and transition is 1 or less.
            if (handled == 0 && transitionTimer <= 1) {
                return false;
            }
            return true;
        }
        return false;
    }

    private static void drawWastedScreen() {
        if (transitionTimer < 0) {
            transitionTimer = 0;
        }
        // The window shrinks by 3/80 of its size per transition step. At step 26 it is 6 pixels
        // wide, and from 27 on it is gone; Math.max keeps the sizes from going negative.
        int width = Math.max(0, 240 - 240 * transitionTimer * 3 / 80);
        int height = Math.max(0, 269 - 269 * transitionTimer * 3 / 80);
        int left = 0 + (240 - width) / 2;
        int top = 18 + (269 - height) / 2;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        // These rectangles blacken everything between rows 18 and 287 outside the window.
        graphics.fillRect(0, 18, 240, top - 18);
        graphics.fillRect(0, top, left, height);
        graphics.fillRect(left + width, top, 240 - left - width, height);
        graphics.fillRect(0, top + height, 240, 287 - top - height);
        graphics.fillRect(0, 0, 240, 18);
        graphics.fillRect(287, 0, 240, 33);
        for (int x = 0; x < 240; x += 3) {
            graphics.setColor(x * 150 / 240, x * 150 / 240, x * 150 / 240);
            graphics.fillRect(x, 90, 3, 43);
        }
        graphics.setColor(200, 200, 200);
        graphics.drawLine(0, 90, 240, 90);
        graphics.setColor(0, 0, 0);
        graphics.drawLine(0, 133, 240, 133);
        if (bloodEnabled && player != null) {
            sprites[19].drawFrame(graphics, 0, (player.posX >> 8) + screenOffsetX, (player.posY >> 8) + screenOffsetY + 2, 0, 0, 0);
            player.draw();
        }
        gameFont.drawStringId(graphics, 64, 120, 112, 3);
        int frame;
        // Frames start two steps late and are clamped to the last one. With 10 frames, transition
        // 20 gives 20 × 10 × 2 / 80 − 2 = 3.
        if ((frame = (transitionTimer * sprites[17].getFrameCount(11) << 1) / 80 - 2) >= 0) {
            int lastFrame = Math.min(frame, sprites[17].getFrameCount(11) - 1);
            sprites[17].drawAnimationFrame(graphics, 11, lastFrame, 60, 106, 0, 0, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 36);
        graphics.fillRect(0, 281, 240, 39);
        drawSoftkeyLabels(-1, 43, -1);
    }

    private static void drawBustedScreen() {
        for (int x = 0; x < 240; x += 3) {
            graphics.setColor(255 - (109 + x * 146 / 240), 10 + x * 30 / 240, 10 + x * 30 / 240);
            graphics.fillRect(x, 90, 3, 43);
        }
        graphics.setColor(255, 100, 100);
        graphics.drawLine(0, 90, 240, 90);
        graphics.setColor(35, 0, 0);
        graphics.drawLine(0, 133, 240, 133);
        // Advances 3 frames every 4 ticks, wrapping with the animation length.
        int frame = ((int) paintCount >> 2) * 3 % sprites[22].getFrameCount(4);
        int lift = 7;
        // The icons and text sit 7 pixels higher unless a script runs without a positive reward.
        if (currentMission != -1 && missionResult <= 0) {
            lift = 0;
        }
        sprites[22].drawAnimationFrame(graphics, 4, frame, 45, 124 - lift, 0, 0, 0);
        sprites[22].drawAnimationFrame(graphics, 4, frame, 195, 124 - lift, 0, 0, 0);
        gameFont.drawStringId(graphics, 65, 120, 119 - lift, 3);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 36);
        graphics.fillRect(0, 281, 240, 39);
        drawSoftkeyLabels(-1, 43, -1);
    }

    /**
     * Reveals the result in steps as transition rises: title above 15, markers above 30, formatted
     * score above 40.
     */
    private static void drawResult() {
        if (missionResult > 0) {
            if (transitionTimer > 15) {
                gameFont.setPalette(1);
                gameFont.drawStringId(graphics, 94, 120, 90, 3);
            }
            if (transitionTimer > 40) {
                bigFont.drawString(graphics, new StringBuffer().append("+").append(intToString(missionResult)).toString(), 120, 105, 3);
            } else {
                bigFont.layoutText(new StringBuffer().append("+").append(missionResult).toString(), 240, 0, 1);
            }
            if (transitionTimer > 30) {
                // Markers flank the score: with SpriteSheet.lastWidth at 60 they land at x 75 and
                // 165, 15 pixels beyond each end of text centred on 120.
                sprites[17].drawFrame(graphics, 5, (240 - SpriteSheet.lastWidth - 30) / 2, 112, 0, 0, 0);
                sprites[17].drawFrame(graphics, 5, (240 + SpriteSheet.lastWidth + 30) / 2, 112, 0, 0, 0);
            }
        } else {
            gameFont.drawStringId(graphics, 95, 120, 98, 3);
        }
        // Plays the result sound once per result. The flag is cleared while the timer still holds
        // 5000 and set on the first frame after, which also saves state and clears messages.
        if (missionTimer == 5000) {
            continueAvailable = false;
        } else if (!continueAvailable) {
            if (missionResult > 0) {
                playSound(2);
            } else {
                playSound(3);
            }
            persistState(true);
            clearMessages();
            continueAvailable = true;
        }
        if (missionTimer < 3000) {
            drawGradientPanel(232, 248);
            gameFont.drawStringId(graphics, 96, 120, 240, 3);
        }
        // Wrap-up runs once the countdown and the reveal (transition above 80) are both done. A
        // failed mission offers retry or quit; otherwise the result, script and text are cleared.
        if (missionTimer <= 0 && transitionTimer > 80) {
            redrawBits = 255;
            if (raceMode) {
                if (missionResult <= 0) {
                    playerWasted = false;
                    player.speed = 0;
                    drawGradientPanel(132, 214);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 281, 240, 39);
                    drawSoftkeyLabels(-1, -1, 46);
                    gameFont.drawStringId(graphics, 97, 120, 137, 17);
                    gameFont.drawStringId(graphics, 100 - (selectedOption << 1), 120, 183, 3);
                    gameFont.drawStringId(graphics, 99 + (selectedOption << 1), 120, 201, 3);
                    if (keyStates[9] >= 0 && keyStates[3] >= 0) {
                        if (keyStates[6] < 0 || keyStates[14] != 0) {
                            missionResult = 0;
                            if (selectedOption == 0) {
                                // Retry rewinds the current script rather than reloading it, then
                                // resets the stage and the route.
                                missionScriptPos = 0;
                                nextActorTag = 0;
                                // Rewinds to the record whose opcode is 80 by stepping over
                                // length-prefixed records. The script must contain such a record,
                                // or the scan runs off its end.
                                while (missionScripts[currentMission][missionScriptPos + 1] != 80) {
                                    missionScriptPos += missionScripts[currentMission][missionScriptPos] + 1;
                                }
                                clearUnits();
                                raceStep = 0;
                                rivalBestStep = -1;
                                targetTrackPoint();
                                resetLevel(false);
                                gamePaused = true;
                                return;
                            }
                            currentMission = -1;
                            previousCity = -1;
                            setState(6);
                        }
                        return;
                    }
                    selectedOption ^= 1;
                    return;
                }
                previousCity = -1;
                setState(6);
            }
            missionResult = 0;
            currentMission = -1;
            dialogText = "";
            goalLabel = "";
            dialogOffset = 0;
        }
        drawFrameBorders();
    }

    /**
     * Returns false when another page of the same message was brought up, and true when the
     * message ended and the script moved on. With peekOnly it only pages, and returns true without
     * ending the message once nothing is left. With skipAll it returns false when the next step is
     * another message of the same kind (op 112 while waiting, 96 otherwise), so the caller's loop
     * skips that one too.
     */
    private static boolean advanceMessage(boolean skipAll, boolean peekOnly) {
        int hasMore = 0;
        if (!skipAll) {
            int textWidth;
            if (messageSpeaker < 8) {
                textWidth = 192;
            } else {
                textWidth = 236;
            }
            gameFont.layoutText(dialogText, textWidth, -1, -1);
            // Pages are four lines, and any line from dialogOffset + 4 onward with text means
            // another page exists. The layout widths (192 with a portrait, 236 without) must match
            // the ones the message box draws with, or paging and drawing disagree.
            for (int line = dialogOffset + 4; line < 50; line++) {
                if (SpriteSheet.lineLengths[line] > 0) {
                    hasMore = 1;
                    break;
                }
            }
        }
        if (!skipAll && hasMore != 0) {
            dialogOffset += 4;
        } else {
            if (peekOnly) {
                return true;
            }
            lastDialogText = dialogText;
            dialogText = "";
            dialogOffset = 0;
            if (cutsceneActive) {
                if (advanceCutscene()) {
                    cutsceneActive = false;
                    cinematic = false;
                    redrawBits = 255;
                    advanceScript();
                    if (!skipAll || currentMission < 0 || missionScriptPos + 1 >= missionScripts[currentMission].length || missionOp != 112) {
                        return true;
                    }
                }
            } else {
                redrawBits = 255;
                advanceScript();
                if (!skipAll || currentMission < 0 || missionScriptPos + 1 >= missionScripts[currentMission].length || missionOp != 96) {
                    return true;
                }
            }
        }
        return false;
    }
  
  private static void drawWeaponAmmo(int x, int y, int textX, int textY, int weaponSlot)
  {
    if (weaponSlot < 1) {
      return;
    }
    weaponIcons.setFrame(weaponSlot - 1);
    weaponIcons.originX = x;
    weaponIcons.originY = y;
    weaponIcons.render(graphics);
    // The low 16 bits are printed before text 10 and the high 16 after it; a high half of 0xFFFF
    // shifts to -1, which drops the suffix.
    int packed = weaponAmmo[weaponSlot];
    drawNumberText(textX, textY - 1, packed & 0xFFFF, 10, packed >> 16);
  }
  
  private static void drawHealth(int x, int y, int textX, int textY)
  {
    if (((redrawBits & 0x100) == 0) || (gameState == 8))
    {
      statusIcons.setFrame(9);
      statusIcons.originX = x;
      statusIcons.originY = y;
      statusIcons.render(graphics);
    }
    drawNumberText(textX, textY, -1, -1, playerHealth);
  }
  
  private static void drawFiveRatingIcons(int x, int y, int litCount, boolean blink)
  {
    drawRatingIcons(x, y, litCount, blink, 5);
  }
  
  private static void drawRatingIcons(int x, int y, int litCount, boolean blink, int totalCells)
  {
    statusIcons.setFrame(8);
    statusIcons.originY = y;
    weaponIcons.setFrame(7);
    weaponIcons.originY = y;
    // Cells are 18 pixels apart; zoneIndex counts from 1, and its blink toggles every 2 frames.
    boolean flag = true;
    for (int i = 0; i < totalCells; i++)
    {
      // once the cursor (or the blinking active cell) is reached, the rest use the highlighted icon
      if ((i == litCount) || ((i == zoneIndex - 1) && (blink) && (paintCount / 2L % 2L == 0L))) {
        flag = false;
      }
      if (flag)
      {
        statusIcons.originX = x;
        statusIcons.render(graphics);
      }
      else
      {
        weaponIcons.originX = x;
        weaponIcons.render(graphics);
      }
      x += 18;
    }
  }
  
  private static void drawSpeedometer()
  {
    graphics.setColor(16777215);
    graphics.drawLine(98, 304, 98, 310);
    int absSpeed = Math.abs(player.speed);
    short maxSpeed = Actor.typeStats[Actor.statIndex][6];
    for (int p = 0; p < 5; p++)
    {
      // Segment p covers the speed range from maxhealth*p/5 to maxhealth*(p+1)/5. It is full once
      // passed, partly filled when inside the range, and black otherwise.
      int segmentLow = maxSpeed * p / 5;
      int segmentHigh = maxSpeed * (p + 1) / 5;
      graphics.setColor(16777215);
      graphics.drawRect(99 + p * 6, 304 - p - 1, 6, p + 6 + 1);
      if (segmentHigh <= absSpeed)
      {
        if (p > 2) {
          // The shift binds after the subtraction. Segments 3 and 4 get green 102 and 0, while
          // segments 0 to 2 get red 153, 204 and 255 with full green, so the meter runs from green
          // to red.
          graphics.setColor(255, 255 * (5 - p - 1 << 1) / 5, 0);
        } else {
          graphics.setColor(255 - 255 * (2 - p) / 5, 255, 0);
        }
        graphics.fillRect(99 + p * 6, 304 - p, 6, p + 6);
      }
      else if ((segmentLow < absSpeed) && (segmentHigh > absSpeed))
      {
        if (p > 2) {
          graphics.setColor(255, 255 * (5 - p - 1 << 1) / 5, 0);
        } else {
          graphics.setColor(255 - 255 * (2 - p) / 5, 255, 0);
        }
        // i2 > segmentLow holds in this branch, so there is no division by zero; e.g. maxhealth 500 and
        // speed 150 fill 3 of the 6 pixels of segment 1.
        int fillWidth = (absSpeed - segmentLow) * 6 / (segmentHigh - segmentLow);
        graphics.fillRect(99 + p * 6, 304 - p, fillWidth, p + 6);
        graphics.setColor(0);
        graphics.fillRect(99 + p * 6 + fillWidth, 304 - p, 6 - fillWidth, p + 6);
      }
      else
      {
        graphics.setColor(0);
        graphics.fillRect(99 + p * 6, 304 - p, 6, p + 6);
      }
    }
    
    int i;
    // The value is clamped to maxhealth, divided by 27 and squared, so the sign of speed drops
    // out; e.g. speed 270 with frameDelay 100 shows 1. frameDelay must be non-zero.
    if (Math.abs(player.speed) > Math.abs(maxSpeed)) {
      i = maxSpeed / 27;
    } else {
      i = player.speed / 27;
    }
    int shownSpeed = i * i;
    drawNumberText(82, 301, -1, -1, shownSpeed / frameDelay);
  }
  
  private static void drawGradientBar(boolean topBar)
  {
    int[] i = new int[3];
    int[] gradientEnds;
    if (topBar) {
      gradientEnds = topBarGradient;
    } else {
      gradientEnds = bottomBarGradient;
    }
    for (int c = 0; c < i.length; c++)
    {
      // Per-channel step: the colour delta in 8.8 fixed point spread over 8 stripes. Index 0 is
      // blue and index 2 is red.
      i[c] = ((gradientEnds[1] >> (c << 3) & 0xFF) - (gradientEnds[0] >> (c << 3) & 0xFF));
      i[c] = (i[c] << 8) / 8;
    }
    int r = gradientEnds[0] >> 16 & 0xFF;
    int g = gradientEnds[0] >> 8 & 0xFF;
    int b = gradientEnds[0] & 0xFF;
    if (topBar) {
      for (int c = 0; c < 8; c++)
      {
        // Each step truncates back to a whole value, and the first stripe is already one step past
        // gradient[0]; e.g. a delta of 80 gives +10 per stripe and ends exactly on gradient[1].
        r = (r << 8) + i[2] >> 8 & 0xFF;
        g = (g << 8) + i[1] >> 8 & 0xFF;
        b = (b << 8) + i[0] >> 8 & 0xFF;
        graphics.setColor(r << 16 & 0xFF0000 | g << 8 & 0xFF00 | b & 0xFF);
        graphics.fillRect(c * 30, 0, 30, 18);
      }
    } else {
      for (int c = 0; c < 8; c++)
      {
        r = (r << 8) + i[2] >> 8 & 0xFF;
        g = (g << 8) + i[1] >> 8 & 0xFF;
        b = (b << 8) + i[0] >> 8 & 0xFF;
        graphics.setColor(r << 16 & 0xFF0000 | g << 8 & 0xFF00 | b & 0xFF);
        graphics.fillRect(c * 30, 287, 30, 33);
      }
    }
    if (topBar)
    {
      graphics.setColor(8559870);
      graphics.drawLine(0, 17, 240, 17);
    }
    else
    {
      graphics.setColor(16614905);
      graphics.drawLine(0, 287, 240, 287);
      graphics.setColor(7154035);
      graphics.drawLine(0, 319, 240, 319);
    }
  }
  
  static void drawGradientPanel(int top, int bottom)
  {
    // The fill lies strictly between the two lines; with bottom <= top + 1, fillRect gets no
    // height and draws nothing.
    int i = bottom - (top + 1);
    for (int c = 0; c < 240; c += 3)
    {
      graphics.setColor(c + 15, 41 + 80 * c / 240, 115 + 30 * c / 240);
      graphics.fillRect(c, top + 1, 3, i);
    }
    graphics.setColor(237, 155, 178);
    graphics.drawLine(0, top, 240, top);
    graphics.setColor(54, 20, 57);
    graphics.drawLine(0, bottom, 240, bottom);
  }
  
  /**
   * A value of -1 in prefixNumber or suffixNumber means omit it, so -1 itself cannot be printed. When both are
   * omitted, text numberTextId is drawn in bigFont instead.
   */
  private static void drawNumberText(int x, int y, int prefixNumber, int numberTextId, int suffixNumber)
  {
    if (prefixNumber != -1) 
    {
        if (suffixNumber != -1)
        {
            String strA = prefixNumber + getString(numberTextId);
            strA += suffixNumber;
            gameFont.drawString(graphics, strA, x, y - 1, 17);
        }
        else
        {
            gameFont.drawString(graphics, prefixNumber + getString(numberTextId), x, y - 1, 17);
        }
    }
    else 
    {
        if (suffixNumber != -1) 
        {
            gameFont.drawString(graphics, getString(numberTextId) + suffixNumber, x, y - 1, 17);
        } 
        else 
        {
            bigFont.drawStringId(graphics, numberTextId, x, y - 1, 17);
        }
    }
  }
  
  private static void drawRadar()
  {
    if ((gameState == 7) || (gamePaused))
    {
      // The clip limits the bottom gradient to the 60 pixels behind the radar, and the full clip
      // is restored before the circle is drawn.
      graphics.setClip(0, 287, 60, 33);
      drawGradientBar(false);
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(11665597);
      graphics.fillArc(19, 280, 40, 40, 0, 360);
      graphics.setColor(723209);
      graphics.fillArc(20, 281, 38, 38, 0, 360);
      graphics.setColor(7154035);
      graphics.drawLine(39, 282, 39, 318);
      graphics.drawLine(21, 300, 57, 300);
    }
    if (buildingDoors != null) {
      for (int p = 0; p < mapCells.length; p++)
      {
        int i = mapCells[p] & 0x1F;
        if (buildingDoors[i] != null)
        {
          short[] objects = buildingDoors[i];
          for (int objectOffset = 0; objectOffset < objects.length; objectOffset += 6) {
            // Six shorts per object. At index 3, a set sign bit hides the object, the low 4 bits
            // index unlockedDoors, and the bits from 8 up must equal the layer position p.
            if ((objects[objectOffset + 3] >= 0) && (unlockedDoors[(objects[(objectOffset + 3)] & 0xF)] != 0) && (objects[(objectOffset + 3)] >> 8 == p))
            {
              int i2 = objects[objectOffset] + tileToX(p);
              int i3 = objects[(objectOffset + 1)] + tileToY(p);
              graphics.setColor(16744448);
              graphics.setClip(0, 0, 240, 320);
              drawRadarDot(i2 - cellOriginX, i3 - cellOriginY, false);
            }
          }
        }
      }
    }
    if ((showZones) && (triggerZones != null)) {
      for (int p = 0; p < triggerZones.length; p++) {
        if (triggerZones[p] != null)
        {
          int[] i = triggerZones[p];
          // Five ints per marker; index 4 packs width in the low 16 bits and height in the high
          // 16, so adding half of each moves the dot to the marker centre.
          for (int objectOffset = 0; objectOffset < i.length; objectOffset += 5)
          {
            // Colour pulses from cyan to red over 16 frames.
            int i2 = (int)((paintCount & 0xFL) * 255L / 15L);
            graphics.setColor(i2, 255 - i2, 255 - i2);
            graphics.setClip(0, 0, 240, 320);
            int i3 = i[objectOffset] + tileToX(objectOffset) + (i[(objectOffset + 4)] & 0xFFFF) / 2;
            int i4 = i[(objectOffset + 1)] + tileToY(objectOffset) + (i[(objectOffset + 4)] >>> 16) / 2;
            drawRadarDot(i3 - cellOriginX, i4 - cellOriginY, true);
            // drawPointer takes 8.8 fixed-point coordinates.
            drawPointer(i3 << 8, i4 << 8, false, false, false, false);
          }
        }
      }
    }
  }
  
  private static void drawRadarDot(int x, int y, boolean clampToEdge)
  {
    if (cutsceneActive) {
      return;
    }
    int dotX;
    int dotY;
    int dotW;
    int dotH;
    if (gameState == 10)
    {
      int worldX = x + cellOriginX;
      int worldY = y + cellOriginY;
      // Map view: split the position into cells of 18 << 8 units plus a remainder, then scale each
      // cell to mapScaleX by mapScaleY. E.g. worldX 16128 with width 10 gives cell 3 and
      // remainder 2304, which is 5 pixels into the cell.
      int cellX = worldX / 18 >> 8;
      int restX = worldX - (cellX * 18 << 8);
      int cellY = worldY / 18 >> 8;
      int restY = worldY - (cellY * 18 << 8);
      dotX = mapOriginX + cellX * mapScaleX + (restX * mapScaleX / 18 >> 8) - 2;
      dotY = 0 + cellY * mapScaleY + (restY * mapScaleY / 18 >> 8) - 2;
      dotW = 5;
      dotH = 5;
    }
    else
    {
      // Radar view: offset from the player in pixels, scaled by 17 / cellWidthPx (cellHeightPx for y).
      int deltaX = x + cellOriginX - (player.posX >> 8);
      int deltaY = y + cellOriginY - (player.posY >> 8);
      dotX = deltaX * 17 / cellWidthPx;
      dotY = deltaY * 17 / cellHeightPx;
      int distanceSq;
      // dots outside the radar circle are dropped or pushed to its rim
      if ((distanceSq = dotX * dotX + dotY * dotY) >= 324)
      {
        if (!clampToEdge) {
          return;
        }
        // 324 is 18 squared; kept dots are pulled to radius 19, and isqrt always gets at least 324
        // here.
        dotX = dotX * 19 / sqrt(distanceSq);
        dotY = dotY * 19 / sqrt(distanceSq);
      }
      // The shifts add 38 and 299 in all, centring the 3x3 dot on the radar circle drawn around
      // (39, 300).
      dotX += 10;
      dotY += 10;
      dotX += 28;
      dotY += 289;
      dotW = 3;
      dotH = 3;
    }
    graphics.fillRect(dotX, dotY, dotW, dotH);
  }
  
  private static void drawPointer(int x, int y, boolean areaMarker, boolean hideOnScreen, boolean noArrow, boolean withLabel)
  {
    if (cinematic) {
      return;
    }
    if (gameState == 10) {
      return;
    }
    // True only when missionOpFlags lies in 0..31: OR-ing 0x1F gives 31 only if no higher bit, the
    // sign bit included, is set.
    boolean knownFlagsOnly = (missionOpFlags | 0x1F) == 31;
    boolean activeBlocks = ((missionOpFlags & 0x2) == 2) && (onFoot);
    boolean stateBlocks = ((missionOpFlags & 0x10) == 16) && ((player.attributes[0] != 4) || ((player.flags & 0x800) == 0));
    if ((withLabel) && (knownFlagsOnly) && ((activeBlocks) || (stateBlocks))) {
      return;
    }
    int viewClipTop = 18;
    int height = 269;
    // Viewport height in 8.8 fixed point: 68864 is 269 << 8, and 65792 below is 257 << 8, the
    // shorter view used while a dialog shows.
    int viewHeightFixed = 68864;
    if ((meterValue >= 0) || ((missionTimer > 0) && (missionResult == 0)))
    {
      viewClipTop = 30;
      height = 257;
      viewHeightFixed = 65792;
    }
    // Centre of the view in 8.8 units; 30720 is 120 << 8, half the 240-pixel width, so the test
    // below is a half-extent box check.
    int x2 = cameraFineX + 30720;
    int y2 = cameraFineY + viewHeightFixed / 2;
    int pointerDx = x - x2;
    int pointerDy = y - y2;
    if ((Math.abs(pointerDx) < 30720) && (Math.abs(pointerDy) < viewHeightFixed / 2))
    {
      graphics.setClip(0, viewClipTop, 240, height);
      // The bob offset is subtracted in 8.8 units before the shift, so the marker floats with
      // markerPhase.
      int bobOffset = 12 * sin(markerPhase << 2 & 0xFF) / 3;
      int markerX = (x >> 8) + screenOffsetX;
      int markerY = (y - bobOffset >> 8) + screenOffsetY - 24;
      if (areaMarker)
      {
        if (((missionOp != 8) || ((missionOpFlags & 0x2) == 0) || ((missionOpFlags & 0x4) != 0)) && (missionOp != 88)) {
          for (int h = 0; h < 12; h++)
          {
            graphics.setColor(10027161);
            graphics.drawLine(markerX - (12 - h) / 3, markerY + h, markerX, markerY + h);
            graphics.setColor(13369565);
            graphics.drawLine(markerX + 1, markerY + h, markerX + 1 + (12 - h) / 3, markerY + h);
            graphics.setColor(14483660);
            graphics.drawLine(markerX - (12 - h) / 3, markerY - h, markerX, markerY - h);
            graphics.setColor(16738047);
            graphics.drawLine(markerX + 1, markerY - h, markerX + 1 + (12 - h) / 3, markerY - h);
          }
        }
      }
      else if (!hideOnScreen)
      {
        markerY -= 9;
        // Triangle pointing down in the current colour, 6 pixels each side on the top row,
        // narrowing to 0 at row 17.
        for (int h = 0; h < 18; h++) {
          graphics.drawLine(markerX - (18 - h) / 3, markerY + h, markerX + (18 - h) / 3, markerY + h);
        }
      }
    }
    else if ((!scopeActive) && (!noArrow))
    {
      // off-screen target: draw an arrow at the screen edge pointing towards it
      if (Math.abs(pointerDx / 269) < Math.abs(pointerDy / 240))
      {
        // This branch needs |pointerDy| of at least 240, so the divisor is non-zero, and the offset
        // from 120 stays under 110, keeping the 10-pixel arrow half-width on screen.
        int h = (int)(120L + 110L * pointerDx * 240L / Math.abs(pointerDy * 269));
        int bobOffset;
        int edgeSign;
        if (pointerDy > 0)
        {
          bobOffset = viewClipTop + height - 10 - 1;
          edgeSign = 1;
        }
        else
        {
          bobOffset = viewClipTop + 10;
          edgeSign = -1;
        }
        // Filled in the caller's current colour, then outlined in white.
        for (int arrowRow = 0; arrowRow < 10; arrowRow++) {
          graphics.drawLine(h - (10 - arrowRow), bobOffset + arrowRow * edgeSign, h + (10 - arrowRow), bobOffset + arrowRow * edgeSign);
        }
        graphics.setColor(16777215);
        graphics.drawLine(h - 10, bobOffset, h, bobOffset + edgeSign * 10);
        graphics.drawLine(h + 10, bobOffset, h, bobOffset + edgeSign * 10);
        graphics.drawLine(h - 10, bobOffset, h + 10, bobOffset);
        if (withLabel)
        {
          gameFont.setPalette(1);
          if (((aimTarget == null) || ((player.flags & 0x200) == 0) || (playerWasted)) && ((onFoot) || ((player.flags & 0x4) == 0)))
          {
            // Anchors 33 and 17 are BOTTOM|HCENTER and TOP|HCENTER in Graphics terms, so the label
            // sits inward of the arrow; 10 and 6 below are RIGHT|VCENTER and LEFT|VCENTER.
            if (edgeSign == 1) {
              gameFont.drawStringId(graphics, 48, h, bobOffset - 1, 33);
            } else {
              gameFont.drawStringId(graphics, 48, h, bobOffset + 1, 17);
            }
          }
        }
      }
      else
      {
        // Here |pointerDx| is at least 269, otherwise the target would have been on screen, so the
        // divisor is non-zero.
        int h = (int)(height / 2 + viewClipTop + (long)((height - 20) / 2) * pointerDy * height / Math.abs(pointerDx * 240));
        int bobOffset;
        int edgeSign;
        if (pointerDx > 0)
        {
          bobOffset = 229;
          edgeSign = 1;
        }
        else
        {
          bobOffset = 10;
          edgeSign = -1;
        }
        for (int arrowRow = 0; arrowRow < 10; arrowRow++) {
          graphics.drawLine(bobOffset + arrowRow * edgeSign, h - (10 - arrowRow), bobOffset + arrowRow * edgeSign, h + (10 - arrowRow));
        }
        graphics.setColor(16777215);
        graphics.drawLine(bobOffset, h - 10, bobOffset + edgeSign * 10, h);
        graphics.drawLine(bobOffset, h + 10, bobOffset + edgeSign * 10, h);
        graphics.drawLine(bobOffset, h - 10, bobOffset, h + 10);
        if (withLabel)
        {
          gameFont.setPalette(1);
          if (((aimTarget == null) || ((player.flags & 0x200) == 0) || (playerWasted)) && ((onFoot) || ((player.flags & 0x4) == 0)))
          {
            if (edgeSign == 1) {
              gameFont.drawStringId(graphics, 48, bobOffset - 1, h, 10);
            } else {
              gameFont.drawStringId(graphics, 48, bobOffset + 1, h, 6);
            }
          }
        }
      }
    }
  }
  
  private static void drawEntityBar(Actor entity)
  {
    int x = (entity.posX >> 8) + screenOffsetX;
    int top = entity.posY - entity.hitBox[9];
    int y = Math.max((top >> 8) + screenOffsetY, 16);
    int chargeValue = barProgress;
    int labelTextId;
    int barColor;
    if (entity.attributes[0] == 4)
    {
      labelTextId = 65;
      barColor = 255;
    }
    else
    {
      if (entity.attributes[0] == 6)
      {
        chargeValue <<= 1;
        labelTextId = 68;
      }
      else
      {
        labelTextId = 67;
      }
      barColor = 16746029;
    }
    int width;
    // The bar reaches its full 54 pixels at a charge of 1500, or at 750 for kind 6, which doubles
    // the charge.
    if ((width = chargeValue * 18 / 500) > 54) {
      width = 54;
    }
    graphics.setColor(16777215);
    graphics.fillRect(x - 27 - 1, y - 3, 56, 6);
    graphics.setColor(barColor);
    graphics.fillRect(x - 27, y - 2, width, 4);
    entityBarTop = y - 11;
    gameFont.drawStringId(graphics, labelTextId, x, y - 4, 33);
  }
  
  static void showMessage(String messageText, int placement, boolean replaceCurrent)
  {
    // Replacing overwrites the head and restarts its timer; the count only ever changes here from
    // 0 to 1.
    if (replaceCurrent)
    {
      messageAge = 0;
      hudStrings[0] = messageText;
      messagePositions[0] = placement;
      if (hudCount == 0) {
        hudCount = 1;
      }
      redrawBits |= 0x1;
    }
    else
    {
      // The queue holds five messages; when it is full the oldest is dropped first, so the new one
      // lands in the last used slot.
      hudCount += 1;
      while (hudCount > 5) {
        dropMessage();
      }
      hudStrings[(hudCount - 1)] = messageText;
      messagePositions[(hudCount - 1)] = placement;
      // The timer restarts only when this is the sole message; otherwise the message waits its
      // turn.
      if (hudCount == 1)
      {
        messageAge = 0;
        redrawBits |= 0x1;
      }
    }
  }
  
  private static void dropMessage()
  {
    if (hudCount > 0)
    {
      hudCount -= 1;
      // All slots shift left; the last one keeps a stale copy, which hudCount excludes.
      for (int j = 1; j < 5; j++)
      {
        hudStrings[(j - 1)] = hudStrings[j];
        messagePositions[(j - 1)] = messagePositions[j];
      }
      redrawBits |= 0x1;
    }
  }
  
  private static void clearMessages()
  {
    while (hudCount > 0) {
      dropMessage();
    }
  }
   
  private static void drawArrowIcon(int x, int y, boolean selected, int state, int fillColor, int lineColor)
  {
    graphics.setColor(lineColor);
    graphics.drawLine(4, 309, 16, 309);
    graphics.drawLine(3, 309, 10, 316);
    graphics.drawLine(17, 309, 10, 316);
    graphics.setColor(fillColor);
    for (int p = 0; p != 11; p++)
    {
      int x2 = p + 10 - 5;
      graphics.drawLine(x2, 310, x2, 315 - Math.abs(p - 5));
    }
  }
  
  private static void drawFrameBorders()
  {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 36);
    graphics.fillRect(0, 281, 240, 39);
    if ((!raceMode) || (missionResult != -1)) {
      drawSoftkeyLabels(-1, -1, 44);
    }
    // The clip is left on the play area between the bars, so later drawing stays inside it.
    graphics.setClip(0, 18, 240, 269);
  }
  
  private static void drawMissionTitleCard()
  {
    int red = 0;
    int green = 0;
    int blue = 0;
    for (int rowY = 0; rowY < 320; rowY += 2)
    {
      red = (byte)((255 * (320 - rowY) + rowY * 250) / 320);
      green = (byte)((127 * (320 - rowY) + rowY * 255) / 320);
      blue = (byte)((0 * (320 - rowY) + rowY * 152) / 320);
      graphics.setColor((red << 16) + (green << 8) + blue);
      graphics.fillRect(0, rowY, 240, 2);
    }
    sprites[24].drawFrame(graphics, 1, 120, 140, 0, 0, 0);
    gameFont.setPalette(0);
    gameFont.drawString(graphics, getString(2), 120, 140, 17);
    gameFont.drawStringId(graphics, 263 + currentMission, 120, 250, 17);
  }

	private static void updateShopMenu() {
        // Each menu owns 8 shorts in costs: 0 mode kind, 1 row count, 2 list prompt, 3 detail
        // prompt, 4 row label base, 5 row help base, 6 sprite, 7 frame.
        int menuBase = doorMenu << 3;
        int rowCount = shopMenus[menuBase + 1];
        if (shopMode == -1) {
            shopClosing = false;
            shopMode = 6;
            switch (doorMenu) {
            case 0:
                // The tile variant minus cityIndex * 7 must be a valid zoneMarkets index.
                shopPrices = zoneMarkets[tileVariant(player.posX, player.posY) - cityIndex * 7];
                shopHoldings = stockHoldings;
                break;
            case 1:
                shopPrices = shopMenuPrices;
                shopHoldings = stockHoldings;
                break;
            case 2: {
                int count = 0;
                for(int slot = 0; slot < 7; ++slot)
                    if(businessData[slot * 10 + 5] >= 0)
                        ++count;
                shopMode = 5;
                settleAccounts(false);
                shopListCount = count;
                break;
                }
            case 3: {
                int count = 0;
                for(int slot = 0; slot < 7; slot++)
                    if(propertyData[slot * propertyRecordSize] >= 0)
                        count++;
                // The extra row is the entry drawn after the slots, which sets shopSlot to -1
                // when highlighted.
                if(hasPropertyForSale())
                    shopListCount = count + 1;
                else
                    shopListCount = count;
                shopMode = 5;
                settlePropertyIncome(false);
                break;
                }
            default:
                break;
            }
            // nothing to list: leave the menu
            if(shopListCount == 0 && doorMenu >= 2) {
                redrawBits = 0xFF;
                drawGradientPanel(232, 248);
                // 96 - 240 + 240 is 96.
                gameFont.drawStringId(graphics, 96 - 240 + 240, 120, 240, 3);
                shopClosing = true;
                return;
            }
            shopRow = 0;
            shopChoice = 0;
            shopAmount = 1;
            shopKind = shopMenus[menuBase];
            message = "";
            messageTime = frameStartMillis;
            shopSlot = doorBuilding;
            // Requests a full redraw of title, prompt, table and footer.
            redrawBits = 0xF0000;
        }

        else if(shopClosing) {
            persistState(true);
            setState(7);
            requestRepaint();
            return;
        }

        // In list modes, the cursor wraps over the rows actually listed, not over the menu's fixed
        // row count.
        if(shopMode <= 5) {
            if(buyingProperty) {
                int count = 0;
                for(int slot = 0; slot < 7; slot++)
                    if(propertyData[slot * propertyRecordSize] <= 0 && propertyParams[slot * 3 + 2] <= wealthTier)
                        count++;
                rowCount = count;
            } else {
                rowCount = shopListCount;
            }
        }
        // The test compares references, not contents. It works because every "" literal in the
        // class is the same interned String. A string built at runtime that happens to be empty
        // would still count as a shown message.
        if(message != "") { // a message is shown until dismissed or timed out
            drawShopMessage();
            if(GameCanvas.keyStates[6] < 0 ||
                    frameStartMillis - messageTime >= 2500L) {
                message = "";
                redrawBits |= 0xF0000;
            }
            // While a message is up, no other input is handled and nothing else is drawn.
            return;
        } else if(shopMode == 7) {
            if(GameCanvas.keyStates[5] < 0)
                shopChoice = 0;
            else if(GameCanvas.keyStates[7] < 0)
                shopChoice = 1;
            else if(GameCanvas.keyStates[6] < 0 || GameCanvas.keyStates[14] < 0)
                if(shopKind == 2) {
                    shopMode = 9;
                    shopRow = 0;
                } else {
                    shopMode++;
                    shopAmount = 0;
                    redrawBits |= 0x20000;
                }
        } else if(shopMode == 2) {
            int slotBase = shopSlot * propertyRecordSize;
            if(GameCanvas.keyStates[5] < 0)
                shopAmount = Math.max(shopAmount - 1, propertyData[slotBase + propertyLevelField]);
            else if(GameCanvas.keyStates[7] < 0) {
                shopAmount = Math.min(shopAmount + 1, 4);
            } else if(GameCanvas.keyStates[6] < 0 || GameCanvas.keyStates[14] < 0) {
                int price = upgradeCost(slotBase);
                // Confirming an unchanged level just re-enters the menu.
                if(propertyData[slotBase + propertyLevelField] == shopAmount)
                    shopMode = -1;
                else if(price > playerMoney)
                    showShopMessage(175);
                else
                    shopMode = 3;
            }
        } else if(shopMode < 5) {
            int slotBase = shopSlot * propertyRecordSize;
            if(GameCanvas.keyStates[5] < 0)
                shopChoice = 0;
            else if(GameCanvas.keyStates[7] < 0)
                shopChoice = 1;
            else if(GameCanvas.keyStates[6] < 0 || GameCanvas.keyStates[14] < 0) {
                if(shopMode == 4) {
                    if(shopChoice == 0 && buyingProperty) {
                        // Marks the slot as owned. (elapsedMillis / 1000) & 0xff is always 0..255,
                        // so the flag is never negative and the slot moves to the owned list.
                        propertyData[slotBase] = (short) (elapsedMillis / 1000L & 0xff);
                        // Deducts level times unit price. For example, level 2 at 150 costs 300.
                        GameCanvas.addMoney(-(propertyData[slotBase + propertyLevelField] * propertyParams[shopSlot * 3 + 1]));
                        buyingProperty = false;
                        shopRow = 0;
                    }
                    shopMode = -1;
                } else if(shopMode == 0) {
                    if(shopChoice == 0) {
                        if(propertyData[slotBase + propertyLevelField] == 4) {
                            showShopMessage(176);
                        } else {
                            // amount is briefly set to the next level so upgradeCost prices
                            // that level. After the check it is put back to the current level,
                            // which is the lower bound for mode 2.
                            shopAmount = propertyData[slotBase + propertyLevelField] + 1;
                            int price = upgradeCost(slotBase);
                            if(price > playerMoney) {
                                showShopMessage(175);
                            } else {
                                shopAmount = propertyData[slotBase + propertyLevelField];
                                shopMode = 2;
                            }
                        }
                    } else {
                        shopMode = 1;
                    }
                } else if(shopMode == 1) {
                    if(shopChoice == 0) {
                        // A flag of -1 removes the slot from the owned list. The stored value is
                        // paid back before the fields are cleared.
                        propertyData[slotBase] = -1;
                        GameCanvas.addMoney(propertyData[slotBase + propertyProfitField]);
                        propertyData[slotBase + propertyProfitField] = 0;
                        propertyData[slotBase + propertyTotalProfitField] = 0;
                        propertyData[slotBase + propertyLastProfitField] = 0;
                    }
                    shopMode = -1;
                } else if(shopMode == 3) {
                    if(shopChoice == 0) {
                        // The price is taken before the new level is written. This is the same
                        // value the mode 3 confirm box shows.
                        int price = upgradeCost(slotBase);
                        propertyData[slotBase + propertyLevelField] = (short) shopAmount;
                        GameCanvas.addMoney(-price);
                    }
                    shopMode = -1;
                }
                redrawBits |= 0xF0000;
            }
        } else if(shopMode <= 6) {
            if(GameCanvas.keyStates[9] < 0) {
                // Zeroing messageTime ends the 2.5 s window tested when drawing the prompt. The
                // box then switches from the menu prompt to the per-row help text.
                messageTime = 0L;
                shopRow++;
                // Wraps to row 0 after the last row. rowCount must be positive.
                shopRow %= rowCount;
                redrawBits |= 0xF0000;
            } else if(GameCanvas.keyStates[3] >= 0) {
                if(GameCanvas.keyStates[6] < 0 || GameCanvas.keyStates[14] < 0) {
                    if(shopKind == 3) {
                        int slotBase = shopSlot * propertyRecordSize;
                        // Row -1 is the extra entry. Choosing it switches the list to the buying
                        // view.
                        if(shopSlot == -1) {
                            shopRow = 0;
                            buyingProperty = true;
                        } else if(buyingProperty) {
                            if(playerMoney >= propertyData[slotBase + propertyLevelField] * propertyParams[shopSlot * 3 + 1]) {
                                shopMode = 4;
                            }
                        } else {
                            shopMode = 0;
                            // At level 4 there is no upgrade, so the second choice is preselected.
                            if(propertyData[slotBase + propertyLevelField] == 4)
                                shopChoice = 1;
                            else shopChoice = 0;
                        }
                    } else if(shopKind != 0 && shopKind < 2) {
                        if(shopKind == 1) {
                            shopChoice = 1;
                            // For example, a row value of 3 and an amount of 2 give 600.
                            int price = shopPrices[shopRow << 1] * shopAmount * 100;
                            if(shopRow == 0 && playerHealth == 100) {
                                showShopMessage(173);
                            } else if(shopRow == 1 && wantedLevel == 0) {
                                showShopMessage(172);
                            } else if(price > playerMoney) {
                                showShopMessage(170);
                            } else if(shopRow == 5 && bodyguardCount >= 1) {
                                showShopMessage(177);
                            } else {
                                shopMode = 11;
                            }
                        }
                    } else {
                        shopChoice = 1;
                        shopMode++;
                        // Row 4 of shopKind 2 opens the sale confirmation instead of parameter
                        // editing.
                        if(shopKind == 2 && shopMode == 7 && shopRow == 4)
                            shopMode = 10;
                        else if(shopKind >= 2 && shopMode == 7) {
                            shopMode = 9;
                            shopChoice = 0;
                        } else if((shopKind == 2 || shopKind == 3) && shopMode == 6) {
                            shopRow = 0;
                        }
                    }
                    redrawBits |= 0xF0000;
                }
            } else {
                messageTime = 0L;
                // Adding rowCount - 1 instead of subtracting 1 keeps the result non-negative. For
                // example, with 5 rows, row 0 wraps to 4. rowCount must be positive here, because
                // % by zero throws ArithmeticException.
                shopRow += rowCount - 1;
                shopRow %= rowCount;
                redrawBits |= 0xF0000;
            }
        } else if(shopMode == 11) { // confirm
            if(GameCanvas.keyStates[5] < 0) {
                shopChoice = 0;
            } else if(GameCanvas.keyStates[7] < 0) {
                shopChoice = 1;
            } else if(GameCanvas.keyStates[6] < 0 || GameCanvas.keyStates[14] < 0) {
                if(shopChoice == 0) {
                    // Only the first choice commits. Either choice returns to the list, and the
                    // method returns without drawing this frame.
                    commitShopChoice();
                }
                shopMode = 6;
                redrawBits |= 0xF0000;
                return;
            }
        } else if(shopMode == 8) {
            if(GameCanvas.keyStates[5] < 0) {
                if(shopAmount < 40)
                    shopAmount--;
                else if(shopAmount < 200) {
                    shopAmount -= 10;
                    // In the 40..199 band, the value drops by 10 and is then rounded up to a
                    // multiple of 10. For example, 47 becomes 37, then 40.
                    if(shopAmount % 10 != 0)
                        shopAmount += 10 - shopAmount % 10;
                } else {
                    // At 200 and above, the step is 100 with rounding up to a multiple of 100. For
                    // example, 250 becomes 150, then 200.
                    shopAmount -= 100;
                    if(shopAmount % 100 != 0) {
                        shopAmount += 100 - shopAmount % 100;
                    }
                }
                redrawBits |= 0x20000;
            } else if(GameCanvas.keyStates[7] < 0) {
                short stock = shopChoice == 0 ? shopHoldings[(shopRow << 1) + 1] : shopPrices[(shopRow << 1) + 1];
                int previousAmount = shopAmount;
                if(shopAmount < 30)
                    shopAmount++;
                else if(shopAmount < 100)
                    shopAmount += 10;
                else
                    shopAmount += 100;
                // keep the stock within the range of a short
                if(stock + shopAmount > 32767) {
                    shopAmount = 32767 - stock;
                    if(stock + previousAmount == 32767) {
                        showShopMessage(shopChoice == 0 ? 171 : 174);
                    }
                }
                // A purchase the coins cannot cover keeps the previous amount.
                if(shopChoice == 0 && playerMoney < shopPrices[shopRow << 1] * shopAmount)
                    shopAmount = previousAmount;
                redrawBits |= 0x20000;
            } else if(GameCanvas.keyStates[6] < 0 || GameCanvas.keyStates[14] < 0) {
                // Menu 1 asks for confirmation with the first choice preselected. Other menus
                // commit at once.
                if(doorMenu == 1) {
                    shopChoice = 0;
                    shopMode = 11;
                } else {
                    commitShopChoice();
                }
                redrawBits |= 0xf0000;
                return;
            }
            // Applies after every press that did not confirm, so amount stays within 0..limit even
            // after a decrement.
            shopAmount = Math.max(0, shopAmount);
            short limit;
            if(shopChoice == 0)
                limit = shopPrices[(shopRow << 1) + 1];
            else
                limit = shopHoldings[(shopRow << 1) + 1];
            shopAmount = Math.min(shopAmount, limit);
        } else if(shopMode == 9) {
            if(GameCanvas.keyStates[5] < 0) {
                // businessAmountLimits holds pairs per row: [row*2] is the maximum and [row*2+1] is both the
                // step and the minimum.
                shopAmount -= businessAmountLimits[(shopRow << 1) + 1];
                redrawBits |= 0x20000;
            } else if(GameCanvas.keyStates[7] < 0) {
                shopAmount += businessAmountLimits[(shopRow << 1) + 1];
                redrawBits |= 0x20000;
            } else if(GameCanvas.keyStates[6] < 0 || GameCanvas.keyStates[14] < 0) {
                commitShopChoice();
                redrawBits |= 0xf0000;
                return;
            }
            if(shopRow == 0) {
                short level = businessData[shopSlot * 10 + 1];
                // Integer division runs left to right, and the result is floored to a multiple of
                // businessAmountLimits[1]. For example, 1000 * 5 / 3 = 1666, then / 50 * 50 = 1650. level
                // must be at least 1, and businessGradeFactors[0] and businessAmountLimits[1] must be nonzero.
                int maxAmount = businessAmountLimits[0] * businessGradeFactors[level - 1] / businessGradeFactors[0] / businessAmountLimits[1] * businessAmountLimits[1];
                shopAmount = Math.min(maxAmount, shopAmount);
                shopAmount = Math.max(businessAmountLimits[(shopRow << 1) + 1], shopAmount);
            } else {
                shopAmount = Math.min(businessAmountLimits[shopRow << 1], shopAmount);
                shopAmount = Math.max(businessAmountLimits[(shopRow << 1) + 1], shopAmount);
            }
        } else if(shopMode == 10) {
            // Slot records in businessData are 10 shorts long, unlike the propertyRecordSize stride of
            // propertyData.
            int slotBase = shopSlot * 10;
            if(GameCanvas.keyStates[5] < 0) {
                shopChoice = 0;
                redrawBits |= 0x20000;
            } else if(GameCanvas.keyStates[7] < 0) {
                shopChoice = 1;
                redrawBits |= 0x20000;
            } else if(GameCanvas.keyStates[6] < 0 || GameCanvas.keyStates[14] < 0) {
                if(shopChoice == 0) {
                    GameCanvas.addMoney(slotValue(slotBase));
                    initSlot(slotBase);
                    shopMode = -1;
                } else {
                    shopMode = 6;
                    shopRow = 0;
                }
                redrawBits |= 0xF0000;
            }
        }
        // With shopKind 0, the second choice is not allowed while the row's owned count is 0.
        if(shopMode >= 7 && shopKind == 0 && shopHoldings[(shopRow << 1) + 1] == 0 && shopChoice == 1)
            shopChoice = 0;
        gameFont.setPalette(0);
        // These dialog modes repaint their prompt box on every frame, even when nothing else
        // changed.
        if(redrawBits == 0 && (shopMode == 4 || shopMode == 1 || shopMode == 3 || shopMode == 11 || shopMode == 10 || shopMode == 2 || shopMode == 8))
            redrawBits |= 0x20000;
        graphics.setClip(0, 0, 240, 320);
        // 983040 is 0xF0000. The whole screen is cleared only when all four redraw bits are set.
        if((redrawBits & 0xf0000) == 983040) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(15725567);
            graphics.fillRect(0, 301, 240, 19);
        }
        if((redrawBits & 0x20000) != 0) {
            graphics.setColor(16777215);
            graphics.fillRect(4, 22, 240 - 48, 44);
            graphics.setColor(14605278);
            graphics.drawRect(4, 22, 240 - 48, 44);
        }
        if((redrawBits & 0x80000) != 0) {
            gameFont.setPalette(0);
            gameFont.drawStringId(graphics, 30 + 80, 70, 240 + 65, 20);
            gameFont.drawString(graphics, moneyString(playerMoney), 175, 240 + 65, 24);
        }
        int columnSet = doorMenu;
        // Selects the column layout. Menus 2 and 3 add 2 when showing the buying list in list
        // modes, or when not buying in the detail modes above 5. For example, doorMenu 3 with the
        // buying list uses set 5.
        if(shopKind > 1 && (!buyingProperty ^ shopMode <= 5)) {
            columnSet += 2;
        }
        if((redrawBits & 0x10000) != 0) {
            graphics.setColor(187);
            graphics.fillRect(5, 6, 240 - 49, 15);
            graphics.setColor(14605278);
            graphics.drawRect(4, 5, 240 - 48, 16);
            if(columnSet <= 3 || columnSet == 5)
                gameFont.drawStringId(graphics, 178 + doorMenu, 100, 14, 3);
        }
        int menuOffset = doorMenu << 3;
        short visibleRows = shopMenus[menuOffset + 1];
        if(shopMode <= 5)
            visibleRows = 7;
        if(doorMenu == 3)
            rowHeight = 23;
        else
            rowHeight = 26;
        // For example, with rowHeight 26 and 7 rows, the bottom is 73 + 26 + 182 = 281.
        int tableBottom = 73 + rowHeight + visibleRows * rowHeight;
        if((redrawBits & 0x40000) != 0) {
            graphics.setColor(14605278);
            graphics.drawLine(shopColumns[columnSet][0], 73 + rowHeight, shopColumns[columnSet][shopColumns[columnSet].length - 1], 73 + rowHeight);
            graphics.setColor(7829367);
            graphics.drawRect(shopColumns[columnSet][0], 73, shopColumns[columnSet][shopColumns[columnSet].length - 1] - shopColumns[columnSet][0], tableBottom - 73);
            // A negative sprite index draws nothing. Index 1 draws a framed animation frame, and
            // any other index draws a whole image.
            if(shopMenus[menuOffset + 6] >= 0)
                if(shopMenus[menuOffset + 6] == 1) {
                    graphics.setColor(15725567);
                    graphics.fillRect(204, 19, 25, 39);
                    graphics.setColor(3242445);
                    graphics.drawRect(203, 18, 26, 40);
                    sprites[shopMenus[menuOffset + 6]].drawAnimationFrame(graphics, shopMenus[menuOffset + 7], 0, 228 - 48 + 36, 96 - 49, 0, 0, 0);
                } else
                    sprites[shopMenus[menuOffset + 6]].drawFrame(graphics, 0, 203, 66, 0, 0, 0);
        }
        if(shopMode <= 5) {
            if((redrawBits & 0x20000) != 0) {
                graphics.setClip(4, 22, 240 - 48, 44);
                gameFont.setPalette(1);
                if(shopMode == 4) {
                    gameFont.drawTextBox(graphics, 224, 8, 26, 20, 188, false);
                    drawYesNoLabels();
                } else if(shopMode == 1) {
                    short refund = propertyData[shopSlot * propertyRecordSize + propertyProfitField];
                    gameFont.drawStringBox(graphics, getString(226) + moneyString(refund) + "?", 100, 48 - 22, 17, 188, false);
                    drawYesNoLabels();
                } else if(shopMode == 3) {
                    int price = upgradeCost(shopSlot * propertyRecordSize);
                    gameFont.drawStringBox(graphics, getString(227) + moneyString(price) + "?", 100, 48 - 22, 17, 188, false);
                    drawYesNoLabels();
                } else if(shopMode == 2) {
                    drawRatingIcons(71, 80 - 23, shopAmount, false, 4);
                    gameFont.drawStringId(graphics, 10, 61, 103 - 44, 10);
                    gameFont.drawStringId(graphics, 12, 138, 103 - 44, 6);
                    int price = upgradeCost(shopSlot * propertyRecordSize);
                    gameFont.drawStringBox(graphics, getString(109) + " " + moneyString(price), 100, 48 - 22, 17, 188, false);
                } else if(buyingProperty)
                    gameFont.drawTextBox(graphics, 221, 8, 26, 20, 188, false);
                else
                    gameFont.drawTextBox(graphics, shopMenus[menuOffset + 2], 8, 26, 20, 188, false);
                gameFont.setPalette(0);
            }
            graphics.setClip(0, 0, 240, 320);
            if(shopMode == 0)
                drawChoiceBoxes(186 + 36, 187 + 36, shopChoice, shopMode == 7, true, true);
            if((redrawBits & 0x40000) != 0) {
                // Each shopColumns row is laid out as [left x, header text, x, header text, x,
                // ...], so its length is 2 * columns + 1. Even indices are x boundaries and odd
                // indices are header text ids.
                int columns = (shopColumns[columnSet].length - 1) / 2;
                int stride = 10;
                short[] table = businessData;
                int flagIndex = 5;
                if(doorMenu == 3) {
                    stride = propertyRecordSize;
                    table = propertyData;
                    flagIndex = 0;
                }
                int row = 0;
                for(int slot = 0; slot < 7; slot++)
                    if(!(table[slot * stride + flagIndex] < 0 ^ buyingProperty) && (propertyParams[slot * 3 + 2] <= wealthTier || !buyingProperty)) {
                        if(row != shopRow)
                            gameFont.setPalette(0);
                        else {
                            graphics.setColor(4295133);
                            graphics.fillRect(shopColumns[columnSet][0] + 1, 73 + (row + 1) * rowHeight, shopColumns[columnSet][columns << 1] - shopColumns[columnSet][0] - 1, rowHeight);
                            // Drawing is the only place where a list row is mapped back to a slot.
                            // The mode handlers read shopSlot on the next call, so it is only
                            // current after a frame in which 0x40000 was set. Every cursor move
                            // sets that bit.
                            shopSlot = slot;
                            gameFont.setPalette(1);
                        }
                        if(doorMenu == 3) {
                            int nameX = (shopColumns[columnSet][0] + shopColumns[columnSet][2]) / 2;
                            gameFont.drawStringId(graphics, slot + 228, nameX, 80 + (row + 1) * rowHeight - 1, 17);
                            int levelX = (shopColumns[columnSet][2] + shopColumns[columnSet][4]) / 2;
                            drawRatingIcons(levelX - 16 - 12, 80 + (row + 1) * rowHeight + 4, propertyData[slot * propertyRecordSize + propertyLevelField], false, 4);
                            int valueX = (shopColumns[columnSet][4] + shopColumns[columnSet][6]) / 2;
                            int value;
                            if(buyingProperty)
                                value = propertyParams[slot * 3 + 1] * (propertyData[slot * propertyRecordSize + propertyLevelField] + 1);
                            else
                                if(propertyData[slot * propertyRecordSize + propertyDemandField] % 20 != 0)
                                    value = propertyData[slot * propertyRecordSize + propertyLastProfitField];
                                else
                                    value = propertyData[slot * propertyRecordSize + propertyProfitField];
                            gameFont.drawString(graphics, moneyString(value), valueX, 80 + (row + 1) * rowHeight - 1, 17);
                        } else {
                            int slotBase = slot * 10;
                            int nameX = (shopColumns[columnSet][0] + shopColumns[columnSet][2]) / 2;
                            gameFont.drawStringId(graphics, slot + 191, nameX, 80 + (row + 1) * rowHeight, 17);
                            int gainX = (shopColumns[columnSet][2] + shopColumns[columnSet][4]) / 2;
                            int gain = businessData[slotBase + 6] - businessData[slotBase + 7];
                            gameFont.drawString(graphics, moneyString(gain), gainX, 80 + (row + 1) * rowHeight, 17);
                            int valueX = shopColumns[columnSet][6] - 2;
                            short value = businessData[slotBase + 9];
                            gameFont.drawString(graphics, moneyString(value), valueX, 80 + (row + 1) * rowHeight, 24);
                        }
                        row++;
                    }
                // The extra entry appears only in menu 3 outside the buying view.
                if(hasPropertyForSale() && doorMenu == 3 && !buyingProperty) {
                    if(row != shopRow)
                        gameFont.setPalette(0);
                    else {
                        graphics.setColor(4295133);
                        graphics.fillRect(shopColumns[columnSet][0] + 1, 73 + (row + 1) * rowHeight, shopColumns[columnSet][columns << 1] - shopColumns[columnSet][0] - 1, rowHeight);
                        shopSlot = -1;
                        gameFont.setPalette(1);
                    }
                    int nameX = (shopColumns[columnSet][0] + shopColumns[columnSet][2]) / 2;
                    gameFont.drawStringId(graphics, 220, nameX, 80 + (row + 1) * rowHeight - 1, 17);
                }
                // When the extra entry is highlighted, its own prompt replaces the box drawn
                // earlier.
                if((redrawBits & 0x20000) != 0 && shopSlot == -1) {
                    graphics.setClip(4, 22, 240 - 48, 44);
                    graphics.setColor(16777215);
                    graphics.fillRect(4, 22, 240 - 48, 44);
                    graphics.setColor(14605278);
                    graphics.drawRect(4, 22, 240 - 48, 44);
                    gameFont.setPalette(1);
                    gameFont.drawTextBox(graphics, 189, 6, 25, 20, 188, false);
                    graphics.setClip(0, 0, 240, 320);
                }
                gameFont.setPalette(0);
                graphics.setColor(14605278);
                for(int column = 0; column < columns; column++) {
                    if(column != columns - 1)
                        graphics.drawLine(shopColumns[columnSet][column * 2 + 2], 74, shopColumns[columnSet][column * 2 + 2], tableBottom - 1);
                    int headerX = (shopColumns[columnSet][column * 2] + shopColumns[columnSet][column * 2 + 2]) / 2;
                    gameFont.drawStringId(graphics, shopColumns[columnSet][column * 2 + 1], headerX + 1, 80, 17);
                }
            }
        } else {
            graphics.setClip(0, 0, 240, 320);
            if((redrawBits & 0x10000) != 0)
                if(shopKind == 2)
                    gameFont.drawStringId(graphics, 191 + shopSlot, 100, 14, 3);
            if((redrawBits & 0x20000) != 0) {
                gameFont.setPalette(1);
                graphics.setClip(4, 22, 240 - 48, 44);
                // The detail prompt shows for 2.5 s after entry unless a cursor move zeroed
                // messageTime.
                if(shopMode == 6 && frameStartMillis - messageTime < 2500L && message == "")
                    gameFont.drawTextBox(graphics, shopMenus[menuOffset + 3], 8, 26, 20, 188, false);
                else if(shopMode == 8) {
                    gameFont.drawTextBox(graphics, 131, 8, 26, 20, 188, false);
                } else if(shopMode == 9) {
                    gameFont.drawTextBox(graphics, 190, 8, 26, 20, 188, false);
                } else if(shopMode == 11) {
                    int price = shopPrices[shopRow << 1] * shopAmount;
                    price *= 100;
                    gameFont.drawStringBox(graphics, getString(149) + moneyString(price) + "?", 100, 48 - 22, 17, 188, false);
                    drawYesNoLabels();
                } else if(shopMenus[menuOffset + 5] >= 0 && shopMode != 10)
                    gameFont.drawTextBox(graphics, shopMenus[menuOffset + 5] + shopRow, 8, 26, 20, 188, false);
                if(shopMode == 8 || shopMode == 9) {
                    int shownAmount = shopAmount;
                    int strID = -1;
                    if(shopMode == 9 && shopRow == 3) {
                        shownAmount = 0;
                        // Row 3 shows a text instead of a number. amount is 1-based, so 1 selects
                        // text 212.
                        strID = 212 + shopAmount - 1;
                    }
                    if(shopMode == 9 && shopRow == 1) {
                        drawFiveRatingIcons(62, 80 - 23, shownAmount, false);
                        gameFont.drawStringId(graphics, 10, 52, 103 - 44, 10);
                        gameFont.drawStringId(graphics, 12, 147, 103 - 44, 6);
                    } else {
                        graphics.setColor(highlightColor());
                        graphics.fillRect(60, 53, 81, 12);
                        gameFont.drawStringId(graphics, 10, 56, 103 - 44, 10);
                        gameFont.drawStringId(graphics, 12, 144, 103 - 44, 6);
                        gameFont.setPalette(1);
                        if(strID != -1)
                            gameFont.drawString(graphics, getString(strID), 100, 103 - 44, 3);
                        else
                            gameFont.drawString(graphics, "" + shownAmount, 100, 103 - 44, 3);
                    }
                } else if(shopMode == 10) {
                    if(shopKind == 2)
                        gameFont.drawStringBox(graphics, getString(199) + moneyString(slotValue(shopSlot * 10)) + "?", 8, 26, 20, 188, false);
                    drawYesNoLabels();
                }
                gameFont.setPalette(0);
            }
            if(shopMode >= 7 && shopKind == 0)
                if(shopHoldings[(shopRow << 1) + 1] == 0)
                    drawChoiceBoxes(111, 112, shopChoice, shopMode == 7, true, false);
                else
                    drawChoiceBoxes(111, 112, shopChoice, shopMode == 7, true, true);
            graphics.setClip(0, 0, 240, 320);
            int columns = (shopColumns[columnSet].length - 1) / 2;
            if((redrawBits & 0x40000) != 0) {
                graphics.setColor(14605278);
                gameFont.setPalette(0);
                for(int column = 0; column < columns; column++) {
                    if(column != columns - 1)
                        graphics.drawLine(shopColumns[columnSet][column * 2 + 2], 74, shopColumns[columnSet][column * 2 + 2], tableBottom - 1);
                    int headerX = (shopColumns[columnSet][column * 2] + shopColumns[columnSet][column * 2 + 2]) / 2;
                    gameFont.drawStringId(graphics, shopColumns[columnSet][column * 2 + 1], headerX + 1, 80, 17);
                }
            }
            // Detail rows follow the menu's fixed row count, not rowCount.
            for (int row = 0; row < shopMenus[menuOffset + 1]; row++) {
                if(row == shopRow) {
                    if(shopMode <= 6) {
                        graphics.setColor(highlightColor());
                        graphics.fillRect(shopColumns[columnSet][0] + 1, 73 + (row + 1) * rowHeight, shopColumns[columnSet][columns << 1] - shopColumns[columnSet][0] - 1, rowHeight);
                    }
                    gameFont.setPalette(1);
                } else
                    gameFont.setPalette(0);
                int labelX = shopColumns[columnSet][0] + 2;
                if(shopKind == 0) {
                    weaponIcons.setFrame(8 + row);
                    weaponIcons.originY = 80 + ((row + 1) * rowHeight + 8 - 1);
                    weaponIcons.originX = labelX + 15 + 4;
                    weaponIcons.render(graphics);
                    // Bars are repainted for every row each frame. The other columns are redrawn
                    // only for the cursor row or on a full table redraw.
                    if(row != shopRow && (redrawBits & 0x40000) == 0)
                        continue;
                } else if(row == shopRow || (redrawBits & 0x40000) != 0)
                    gameFont.drawStringId(graphics, shopMenus[menuOffset + 4] + row, labelX, 80 + (row + 1) * rowHeight, 20);
                if(shopKind == 0) {
                    int priceX = shopColumns[columnSet][4] - 2;
                    gameFont.drawString(graphics, moneyString(shopPrices[row << 1]), priceX, 80 + (row + 1) * rowHeight, 24);
                    int stockX = (shopColumns[columnSet][4] + shopColumns[columnSet][6]) / 2;
                    gameFont.drawString(graphics, "" + shopPrices[(row << 1) + 1], stockX, 80 + (row + 1) * rowHeight, 17);
                    int ownedX = (shopColumns[columnSet][6] + shopColumns[columnSet][8]) / 2;
                    gameFont.drawString(graphics, "" + shopHoldings[(row << 1) + 1], ownedX, 80 + (row + 1) * rowHeight, 17);
                    int sellX = shopColumns[columnSet][10] - 2;
                    // The sell column uses colour 3 when above the buy price and colour 2 when
                    // below. It shows "--" when none are owned.
                    if(shopHoldings[(row << 1) + 1] > 0) {
                        if(shopHoldings[row << 1] > shopPrices[row << 1])
                            gameFont.setPalette(3);
                        else if(shopHoldings[row << 1] < shopPrices[row << 1])
                            gameFont.setPalette(2);
                        gameFont.drawString(graphics, moneyString(shopHoldings[row << 1]), sellX, 80 + (row + 1) * rowHeight, 24);
                    } else {
                        gameFont.drawString(graphics, "--", sellX, 80 + (row + 1) * rowHeight, 24);
                    }
                } else if(shopKind == 1) {
                    if(row == shopRow || (redrawBits & 0x40000) != 0) {
                        int priceX = shopColumns[columnSet][4] - 2;
                        gameFont.drawString(graphics, moneyString(shopPrices[row << 1] * 100), priceX, 80 + (row + 1) * rowHeight, 24);
                    }
                    int iconX = shopColumns[columnSet][4] + 30;
                    int iconY = 73 + (row + 1) * rowHeight + 6 + 1;
                    switch(row) {
                        case 0:
                            drawHealth(iconX - 8 + 8, iconY + 1 + 5, iconX + 4 + 15 + 8, iconY + 1);
                            break;
                        case 2:
                            drawWeaponAmmo(iconX, iconY + 19, iconX + 44, iconY + 2, 2);
                            break;
                        case 3:
                            drawWeaponAmmo(iconX, iconY + 7 + 14, iconX + 44, iconY + 2, 3);
                            break;
                        case 4:
                            drawWeaponAmmo(iconX - 1, iconY + 18, iconX + 44, iconY + 2, 5);
                            break;
                        case 1:
                            drawFiveRatingIcons(iconX - 20 + 5 - 2 - 2, iconY + 6, wantedLevel, false);
                            break;
                        default:
                            break;
                    }
                } else {
                    if(row != shopRow && (redrawBits & 0x40000) == 0)
                        continue;
                    int valueX = (shopColumns[columnSet][2] + shopColumns[columnSet][4]) / 2;
                    int valueY = 73 + (row + 1) * rowHeight + 5;
                    short level = businessData[shopSlot * 10 + 1];
                    // Same cap as in mode 9. It decides which limit marker is drawn next to row 0.
                    int maxAmount = businessAmountLimits[0] * businessGradeFactors[level - 1] / businessGradeFactors[0] / businessAmountLimits[1] * businessAmountLimits[1];
                    // Outside mode 9, drawing reloads amount from the stored field of the
                    // highlighted row. That is why mode 9 starts from the stored value, and why
                    // leaving mode 9 with the back key discards the edit.
                    if(row == shopRow && shopMode != 9)
                        shopAmount = businessData[shopSlot * 10 + row];
                    switch(row) {
                        case 1:
                            drawFiveRatingIcons(valueX - 22 - 15, valueY + 1 + 6, level, false);
                            break;
                        case 2:
                            gameFont.drawString(graphics, "" + businessData[shopSlot * 10 + 2], valueX, valueY, 17);
                            break;
                        case 3:
                            gameFont.drawStringId(graphics, 212 + businessData[shopSlot * 10 + 3] - 1, valueX, valueY, 17);
                            break;
                        case 0:
                            gameFont.drawString(graphics, "" + businessData[shopSlot * 10], valueX, valueY, 17);
                            if(businessData[shopSlot * 10] >= maxAmount) {
                                gameFont.setPalette(3);
                                gameFont.drawStringId(graphics, 133, shopColumns[columnSet][columns << 1] - 1, valueY, 24);
                            } else if(businessData[shopSlot * 10] <= businessAmountLimits[1]) {
                                gameFont.setPalette(3);
                                gameFont.drawStringId(graphics, 132, shopColumns[columnSet][2] + 1, valueY, 20);
                            }
                            break;
                        case 4:
                            gameFont.drawString(graphics, moneyString(slotValue(shopSlot * 10)), valueX, valueY, 17);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        gameFont.setPalette(1);
        drawSoftkeyLabels(113, -1, 46);
        drawShopMessage();
        // Clears only the four redraw bits, 0x10000 title, 0x20000 prompt box, 0x40000 table and
        // 0x80000 footer, once they are drawn. Any other bits are left as they are.
        redrawBits &= 0xFFF0FFFF;
        // back key
        if(GameCanvas.keyStates[13] < 0) {
            redrawBits |= 0xF0000;
            if(shopMode < 5) {
                shopMode = -1;
            } else if(shopMode == 5 && buyingProperty) {
                shopMode = -1;
                buyingProperty = false;
            } else if(shopMode == 9) {
                shopMode = 6;
            } else if(shopKind <= 1 || shopListCount <= 1 || shopMode != 6) {
                if(shopMode > 6) {
                    shopMode = 6;
                } else {
                    redrawBits = 0xff;
                    drawGradientPanel(232, 248);
                    gameFont.drawStringId(graphics, 96 - 240 + 240, 120, 240, 3);
                    shopClosing = true;
                }
            } else {
                // Returns to the list with the cursor on the slot that was being viewed.
                shopMode = 5;
                if(shopKind == 2 || shopKind == 3) {
                    int stride = 10;
                    short[] table = businessData;
                    int flagIndex = 5;
                    if(doorMenu == 3) {
                        stride = propertyRecordSize;
                        table = propertyData;
                        flagIndex = 0;
                    }
                    int row = 0;
                    for(int slot = 0; slot < 7; slot++)
                        if(!(table[slot * stride + flagIndex] < 0 ^ buyingProperty) && (propertyParams[slot * 3 + 2] <= wealthTier || !buyingProperty)) {
                            if(slot == shopSlot) {
                                shopRow = row;
                                return;
                            }
                            row++;
                        }
                }
            }
        }
    }

   private static void commitShopChoice() {
      int sign = 1;
      int row = shopRow << 1;
      if (shopKind == 0 && shopChoice == 1) {
         sign = -1;
      }

      shopMode = 6;
      if (shopKind == 0) {
         // average purchase price over the old and the newly bought amount
         if (sign > 0 && shopAmount > 0) {
            // This must run before the amount on the next lines changes. Holding 10 at 50 and
            // buying 5 at 80 gives (5*80 + 10*50) / 15 = 60.
            shopHoldings[row] = (short)((shopAmount * shopPrices[row] + shopHoldings[row + 1] * shopHoldings[row]) / (shopAmount + shopHoldings[row + 1]));
         }

         shopHoldings[row + 1] += sign * shopAmount;
         shopPrices[row + 1] -= sign * shopAmount;
         // Selling the whole amount clears the average so the next purchase starts fresh.
         if (shopHoldings[row + 1] == 0) {
            shopHoldings[row] = 0;
         }

         // Buying deducts price times amount; a sale adds it because sign is -1.
         addMoney(-(sign * (shopPrices[row] * shopAmount)));
      } else if (shopKind == 1) {
         // The cost is charged in any screen mode, even when no item is granted.
         int cost = sign * (shopPrices[row] * shopAmount) * 100;
         if (doorMenu == 1) {
            int weapon = 0;
            switch(shopRow) {
               case 0:
                  playerHealth += 30;
                  if (playerHealth > 100) {
                     playerHealth = 100;
                  }
                  player.stats[0] = playerHealth;
                  break;
               case 1:
                  wantedLevel = 0;
                  wantedPoints = 0;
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
                  spawnCompanion(35);
                  break;
               default:
                  break;
            }

            // Only rows 2 to 4 pick a weapon. Rows 0, 1 and 5 leave it at 0 and skip the ammo
            // refill.
            if (shopRow > 1 && shopRow < 5) {
               // raises the upper count by four and resets the lower bits to the base value
               int ammo = weaponAmmo[weapon] + 262144;
               // Worked number: an entry of 0x00020007 becomes 0x00060000 plus clipSizes[weapon],
               // so the upper half grows from 2 to 6 and the lower half is replaced, not added to.
               weaponAmmo[weapon] = (ammo & -65536) + clipSizes[weapon];
               // The attribute is only raised, never lowered.
               if (onFoot && player.attributes[3] < weapon && weapon <= 5) {
                  player.attributes[3] = (byte)weapon;
               }
            }
         }

         addMoney(-cost);
      } else if (shopRow == 1) {
         short amount = businessData[shopSlot * 10];
         businessData[shopSlot * 10 + 1] = (short)shopAmount;
         // This reads the grade just written one line above. With businessAmountLimits {1000, 100} and
         // businessGradeFactors 3 for the new grade and 2 for grade 1, the limit is 1000*3/2 = 1500,
         // rounded down to a multiple of 100.
         int limit = businessAmountLimits[0] * businessGradeFactors[businessData[shopSlot * 10 + 1] - 1] / businessGradeFactors[0] / businessAmountLimits[1] * businessAmountLimits[1];
         if (amount > limit) {
            businessData[shopSlot * 10] = (short)limit;
         } else if (amount < businessAmountLimits[1]) {
            businessData[shopSlot * 10] = businessAmountLimits[1];
         } else {
            businessData[shopSlot * 10] = amount;
         }
      } else {
         businessData[shopSlot * 10 + shopRow] = (short)shopAmount;
      }

   }

   /**
    * This is due only when the 70 ms step crosses a multiple of 256 seconds. At 255950 ms the
    * current second is 255 and the next is 256 & 255 = 0, so next < current.
    */
   private static boolean isTickDue() {
      int current = (int)(elapsedMillis / 1000L & 255L);
      int next = (int)((elapsedMillis + 70L) / 1000L & 255L);
      // due when the next step wraps the seconds counter or the clock was not started
      return next < current || totalTickMillis == 0L;
   }

   private static void initSlot(int offset) {
      int slot = offset / 10;
      // Integer division shifts the preferred grade by at most one either way.
      int grade = businessParams[slot * 5 + 2] + randomRange(-3, 4) / 3;
      int clamped = Math.max(1, Math.min(grade, 5));
      businessData[offset + 1] = (short)clamped;
      // The amount starts within about 5 percent of half of businessAmountLimits[0]: 1000 gives 450 to
      // 549.
      businessData[offset] = (short)(businessAmountLimits[0] / 2 + randomRange(0, businessAmountLimits[0] / 10) - businessAmountLimits[0] / 20);
      businessData[offset] = (short)(businessData[offset] * businessGradeFactors[clamped - 1] / businessGradeFactors[0] / businessAmountLimits[1] * businessAmountLimits[1]);
      // At least one worker is always set.
      businessData[offset + 2] = (short)Math.max(businessData[offset] / businessParams[slot * 5 + 1] + randomRange(0, 9) - 4, 1);
      businessData[offset + 3] = (short)1;
      businessData[offset + 4] = (short)0;
      businessData[offset + 5] = (short)-1;
      businessData[offset + 6] = (short)0;
      businessData[offset + 7] = (short)0;
      businessData[offset + 9] = (short)0;
   }

   private static int slotProfit(int offset) {
      int grade = businessData[offset + 1] - 1;
      short price = businessUnitPrices[grade];
      int amount = businessData[offset] * businessGradeFactors[grade] / businessGradeFactors[0];
      short workers = businessData[offset + 2];
      int paramBase = offset / 10 * 5;
      int mismatch = Math.abs(grade - (businessParams[paramBase + 2] - 1)) * 15;
      // Each grade away from the slot's preferred grade costs 15 percent, divided by the extra
      // field, which initSlot sets to 1 and must stay nonzero. Grade 3 with preferred 1 gives 30,
      // so 70 percent of output.
      int output = Math.min(amount, workers * businessParams[paramBase + 1]) * (100 - mismatch / businessData[offset + 3]);
      return output <= 0 ? 0 : output * price / 100;
   }

   private static int slotCost(int offset) {
      int grade = businessData[offset + 1] - 1;
      int amount = businessData[offset] * businessGradeFactors[grade] / businessGradeFactors[0];
      short workers = businessData[offset + 2];
      int extra = businessData[offset + 3] - 1;
      // The extra term grows with the square: extra 3 gives 2*2*200 = 800.
      return workers * businessWorkerCosts[grade] + amount * (grade + 1) * 3 + ((businessAmountLimits[0] << 1) + extra * 200 * extra);
   }

   private static void settleAccounts(boolean closing) {
      int now = (int)(elapsedMillis / 1000L & 255L);
      int total = 0;

      // Each slot is ten shorts: 0 amount, 1 grade (1-based), 2 workers, 3 extra, 5 last settled
      // second (negative means idle), 6 profit, 7 cost, 8 rating, 9 net.
      for(int index = 0; index < 7; ++index) {
         int offset = index * 10;
         if (businessData[offset + 5] >= 0 && (now != businessData[offset + 5] || closing)) {
            int elapsed;
            if (closing) {
               elapsed = 255 - businessData[offset + 5];
               businessData[offset + 5] = (short)0;
               int paramBase = offset / 10 * 5;
               int grade = businessParams[paramBase + 2] - 1;
               int margin = businessUnitPrices[grade] - (grade + 1) * 3;
               int amount = businessData[offset] * businessGradeFactors[grade] / businessGradeFactors[0];
               int revenue = amount * margin;
               int extra = businessData[offset + 3] - 1;
               // reference result of the ideal setup, compared with the actual one
               int expected = revenue - amount / businessParams[paramBase + 1] * businessWorkerCosts[grade] - (businessAmountLimits[0] << 1) - extra * 200 * extra;
               // A zero reference would divide by zero on the next lines.
               if (expected == 0) {
                  expected = 1;
               }

               int actual = slotProfit(offset) - slotCost(offset);
               if (actual > expected) {
                  // This uses the rates before the accrual below. The rating is the percentage gap
                  // to the reference, capped at +50 and -50.
                  businessData[offset + 8] = (short)Math.min(100 * Math.abs(actual - expected) / Math.abs(expected), 50);
               } else {
                  businessData[offset + 8] = (short)Math.max(-(100 * Math.abs(actual - expected) / Math.abs(expected)), -50);
               }
            } else {
               elapsed = now - businessData[offset + 5];
               businessData[offset + 5] = (short)now;
            }

            // A full cycle of 255 seconds adds exactly one rate; shorter gaps add a share of it.
            businessData[offset + 6] += slotProfit(offset) * elapsed / 255;
            businessData[offset + 7] += slotCost(offset) * elapsed / 255;
            businessData[offset + 9] += (short)(slotProfit(offset) * elapsed / 255 - slotCost(offset) * elapsed / 255);
            if (closing) {
               // Closing moves the net into the score total and clears it, and marks bit 0 dirty.
               total += businessData[offset + 9];
               businessData[offset + 9] = (short)0;
               redrawBits |= 1;
            }
         }
      }

      addMoney(total);
   }

   private static int slotValue(int offset) {
      short rating = businessData[offset + 8];
      int base = businessParams[offset / 10 * 5] * 100;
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

   private static void rerollMarketPrices() {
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
               zoneMarkets[column][(row << 1) + 1] = (byte)Math.max(stockRanges[(cell << 2) + 2] + stockRanges[(cell << 2) + 3] * mirrored / 100, 0);
               zoneMarkets[column][row << 1] = (byte)Math.max(0, stockRanges[cell << 2] + stockRanges[(cell << 2) + 1] * roll / 100);
            }
         }
      }

   }

   private static int rollIncomeBlock() {
      int roll = randomRange(0, 100);

      int index;
      for(index = 0; index < demandThresholds.length && roll >= demandThresholds[index]; ++index) {
      }

      // The result is always a multiple of 20. settlePropertyIncome counts demand up and rerolls at the
      // next multiple of 20, so propertyIncomes needs 20 entries past the last threshold.
      return index * 20;
   }

   private static int upgradeCost(int offset) {
      int total = 0;
      if (shopAmount > propertyData[offset + propertyLevelField]) {
         // Level 2 with shopAmount 4 sums propertyUpgradeCosts[3] + propertyUpgradeCosts[4]. The sum is 0 when
         // shopAmount is not above the current level.
         for(int level = propertyData[offset + propertyLevelField] + 1; level <= shopAmount; ++level) {
            total += propertyUpgradeCosts[level];
         }
      }

      return total;
   }

   private static void settlePropertyIncome(boolean closing) {
      int now = (int)(elapsedMillis / 1000L & 255L);

      for(int index = 0; index < 7; ++index) {
         int offset = index * propertyRecordSize;
         // A negative first field means idle; resetProperties sets it to -1. Closing sets it to 0,
         // which hasPropertyForSale also counts as free.
         if (propertyData[offset] >= 0 && (now != propertyData[offset] || closing)) {
            int elapsed;
            if (closing) {
               elapsed = 255 - propertyData[offset];
               propertyData[offset] = 0;
            } else {
               elapsed = now - propertyData[offset];
               propertyData[offset] = (short)now;
            }

            int income = propertyIncomes[propertyData[offset + propertyDemandField]] * propertyData[offset + propertyLevelField];
            // Upkeep uses level + 1, so a level 0 property still costs money.
            int upkeep = propertyParams[offset / propertyRecordSize * 3 + 1] * (propertyData[offset + propertyLevelField] + 1);
            propertyData[offset + propertyProfitField] = (short)(propertyData[offset + propertyProfitField] + (income - upkeep) * elapsed / 255);
            if (closing) {
               // Closing banks the profit into the score, last and total fields, then zeroes it.
               addMoney(propertyData[offset + propertyProfitField]);
               propertyData[offset + propertyLastProfitField] = propertyData[offset + propertyProfitField];
               propertyData[offset + propertyTotalProfitField] += propertyData[offset + propertyProfitField];
               propertyData[offset + propertyProfitField] = 0;
               ++propertyData[offset + propertyDemandField];
               // Demand moves through a block of 20 entries and then jumps to a newly rolled
               // block.
               if (propertyData[offset + propertyDemandField] % 20 == 0) {
                  propertyData[offset + propertyDemandField] = (short)rollIncomeBlock();
               }
            }
         }
      }

   }

   private static void resetProperties() {
      for(int index = 0; index < 7; ++index) {
         int offset = index * propertyRecordSize;
         propertyData[offset] = -1;
         propertyData[offset + propertyLevelField] = propertyParams[index * 3];
         propertyData[offset + propertyDemandField] = (short)rollIncomeBlock();
         propertyData[offset + propertyProfitField] = 0;
         propertyData[offset + propertyLastProfitField] = 0;
         propertyData[offset + propertyTotalProfitField] = 0;
      }

   }

   private static void drawYesNoLabels() {
      if (shopChoice == 0) {
         gameFont.setPalette(2);
      } else {
         gameFont.setPalette(1);
      }

      // Direction 0 draws 100 and 99, direction 1 draws 98 and 101. The chosen side gets style 2.
      gameFont.drawStringId(graphics, 100 - (shopChoice << 1), 52, 59, 3);
      if (shopChoice == 0) {
         gameFont.setPalette(1);
      } else {
         gameFont.setPalette(2);
      }

      gameFont.drawStringId(graphics, 99 + (shopChoice << 1), 148, 59, 3);
      gameFont.setPalette(1);
   }

   private static int highlightColor() {
      // pulses the red and green parts up and down over 16 frames
      if ((paintCount & 15L) > 7L) {
         return 4286975 + ((128 - (int)(128L * (paintCount & 7L)) / 7 << 16) + ((96 - (int)(96L * (paintCount & 7L)) / 7 << 8)));
      } else {
         return 4286975 + (((int)(128L * (paintCount & 7L)) / 7 << 16) + ((int)(96L * (paintCount & 7L)) / 7 << 8));
      }
   }

   private static void drawShopMessage() {
      if (message != "") {
         graphics.setColor(16777215);
         graphics.fillRect(10, 144, 220, 32);
         graphics.setColor(0);
         graphics.drawRect(10, 144, 220, 32);
         gameFont.setPalette(0);
         gameFont.drawStringBox(graphics, message, 120, 160, 3, 220, false);
      }

   }

   private static void showShopMessage(int textId) {
      messageTime = frameStartMillis;
      message = getString(textId);
   }

   private static void drawChoiceBoxes(int leftLabelId, int rightLabelId, int selected, boolean highlight, boolean unused, boolean rightEnabled) {
      if (doorMenu == 3) {
         panelTop = 56;
         panelTextY = 272;
         panelHeight = 14;
         panelWidth = 70;
         panelLeft = 38;
         panelSpacing = 85;
      } else {
         panelTop = 18;
         // This reads panelHeight before the assignment below sets it in this branch.
         panelTextY = 320 - panelHeight + 4;
         panelWidth = 62;
         panelHeight = 14;
         panelSpacing = 63;
         panelLeft = 120 - panelSpacing - 1;
      }

      int left = panelLeft;
      if (selected == 0) {
         if (highlight) {
            graphics.setColor(highlightColor());
         } else {
            graphics.setColor(5347813);
         }
      } else {
         graphics.setColor(3172795);
      }

      graphics.fillRect(left, 320 - panelTop, panelWidth, panelHeight);
      if (selected == 1) {
         if (highlight) {
            graphics.setColor(highlightColor());
         } else {
            graphics.setColor(5347813);
         }
      } else if (rightEnabled) {
         graphics.setColor(3172795);
      } else {
         graphics.setColor(4473924);
      }

      // The right box sits 6 pixels past the spacing from the left box.
      graphics.fillRect(left + panelSpacing + 6, 320 - panelTop, panelWidth, panelHeight);
      graphics.setColor(0);
      graphics.drawRect(left, 320 - panelTop, panelWidth, panelHeight);
      graphics.drawRect(left + panelSpacing + 6, 320 - panelTop, panelWidth, panelHeight);
      graphics.setColor(3242445);
      graphics.drawLine(left + 1, 320 - panelTop + panelHeight + 1, left + panelWidth + 1, 320 - panelTop + panelHeight + 1);
      graphics.drawLine(left + panelWidth + 1, 320 - panelTop + 1, left + panelWidth + 1, 320 - panelTop + panelHeight);
      graphics.drawLine(left + panelSpacing + 1 + 6, 320 - panelTop + panelHeight + 1, left + panelSpacing + panelWidth + 1 + 6, 320 - panelTop + panelHeight + 1);
      graphics.drawLine(left + panelSpacing + panelWidth + 1 + 6, 320 - panelTop + 1, left + panelSpacing + panelWidth + 1 + 6, 320 - panelTop + panelHeight);
      gameFont.setPalette(1);
      gameFont.drawStringId(graphics, leftLabelId, left + panelWidth / 2, panelTextY, 3);
      gameFont.drawStringId(graphics, rightLabelId, left + panelSpacing + 6 + panelWidth / 2, panelTextY, 3);
   }

   private static boolean hasPropertyForSale() {
      int count = 0;

      for(int index = 0; index < 7; ++index) {
         if (propertyData[index * propertyRecordSize] <= 0 && propertyParams[index * 3 + 2] <= wealthTier) {
            ++count;
         }
      }

      if (count > 0) {
         return true;
      } else {
         return false;
      }
   }

   private static int findMissionAtPlayer() {
      // No marker can be picked while a target is set, markers are locked, or no page is loaded.
      if (currentMission >= 0 || missionResult != 0) {
         return -1;
      } else if (missionLayer < 0) {
         return -1;
      } else {
         int first = missionLayer * 30;
         int end = first + 30;

         for(int marker = first; marker < end; ++marker) {
            // two bits per marker, the low one tells whether it is shown
            int bits = (missionProgress[marker / 4] & 255) >> (marker % 4 << 1) & 3;
            if ((bits & 1) == 1) {
               int x = getPosX(missionScripts[marker - first][3], missionScripts[marker - first][2]);
               int y = getPosY(missionScripts[marker - first][3], missionScripts[marker - first][2]);
               // Positions carry 8 fraction bits, as the shifts by 8 when drawing show, so 6144 is
               // a 24-pixel square.
               if (player.intersects(x, y, x + 6144, y + 6144)) {
                  // Marker 0 is returned but starts no event.
                  if (marker != 0) {
                     wipeActive = true;
                     wipeTimer = 2000;
                     wipePhase = 1;
                     wipeBand = 0;
                  }

                  pointerUp = true;
                  return marker - first;
               }
            }
         }

         return -1;
      }
   }

   private static boolean isUsable() {
      // Bit 1 blocks when not onFoot, 2 when onFoot, 4 while the player acts, 8 while wantedLevel
      // is positive, and 16 unless attribute 0 is 4 with flag 2048 set.
      if ((missionOpFlags & 2) == 2 && onFoot || (missionOpFlags & 1) == 1 && !onFoot || (missionOpFlags & 4) == 4 && player.getMoveState() != 0 || (missionOpFlags & 8) == 8 && wantedLevel > 0 || (missionOpFlags & 16) == 16 && (player.attributes[0] != 4 || (player.flags & 2048) == 0)) {
         return false;
      } else {
         return true;
      }
   }

   private static void drawMissionMarkers() {
      ++markerPhase;
      if (!cutsceneActive && missionResult == 0 && missionLayer >= 0) {
         if (currentMission >= 0) {
            if (missionOp == 40 || missionOp == 4 || missionOp == 8 || missionOp == 88) {
               // These checks apply only when the mask has no bits above 16.
               boolean onlyKnownBits = (missionOpFlags | 31) == 31;
               boolean blockedByActive = (missionOpFlags & 2) == 2 && onFoot;
               boolean blockedByState = (missionOpFlags & 16) == 16 && (player.attributes[0] != 4 || (player.flags & 2048) == 0);
               if (onlyKnownBits && (blockedByActive || blockedByState)) {
                  return;
               }

               int screenX = (targetX >> 8) + screenOffsetX;
               int screenY = (targetY >> 8) + screenOffsetY;
               // The box is drawn only if it overlaps x 0 to 240 and y 18 to 269.
               if (screenX < 240 && screenX + targetWidth >= 0 && screenY < 269 && screenY + targetHeight >= 18) {
                  if (targetArrowDirection != 255 && targetArrowDirection != -1) {
                     // Skipping every tenth tick makes the edge icons blink.
                     if (markerPhase % 10 != 0) {
                        markerIcons.setFrame(6 + (targetArrowDirection >> 2));

                        for(int step = 0; step < 4; ++step) {
                           if (targetArrowDirection == 0) {
                              markerIcons.originX = screenX + targetWidth;
                              // The four icons sit at 1/8, 3/8, 5/8 and 7/8 along the edge.
                              markerIcons.originY = screenY + (step * 2 + 1) * targetHeight / 8;
                           } else if (targetArrowDirection == 8) {
                              markerIcons.originX = screenX;
                              markerIcons.originY = screenY + (step * 2 + 1) * targetHeight / 8;
                           } else if (targetArrowDirection == 4) {
                              markerIcons.originX = screenX + (step * 2 + 1) * targetWidth / 8;
                              markerIcons.originY = screenY;
                           } else {
                              markerIcons.originX = screenX + (step * 2 + 1) * targetWidth / 8;
                              markerIcons.originY = screenY + targetHeight;
                           }

                           markerIcons.render(graphics);
                        }
                     }
                  } else {
                     if (missionTarget != null && (missionTarget.flags & 2048) != 0 && missionTarget != player) {
                        graphics.setColor(16776960);
                     } else {
                        int wave = sin(markerPhase * 6 & 255) * 255 / 256;
                        graphics.setColor(255, 127 + wave / 3, 255);
                     }

                     for(int ring = 0; ring < 3; ++ring) {
                        graphics.drawArc(screenX - 1 + ring, screenY - 1 + targetHeight / 4 + ring, targetWidth + 2 - (ring << 1), targetHeight / 2 + 2 - (ring << 1), 0, 360);
                     }
                  }
               }

               int flashScreenX = (lastTargetX >> 8) + screenOffsetX;
               int flashScreenY = (lastTargetY >> 8) + screenOffsetY;
               if (flashScreenX < 240 && flashScreenX + lastTargetWidth >= 0 && flashScreenY < 269 && flashScreenY + lastTargetHeight >= 18) {
                  // The flash is filled on ticks 1 and 3 only. From tick 3 on, other ticks clear
                  // it.
                  if (markerPhase != 1 && markerPhase != 3) {
                     if (markerPhase > 2) {
                        lastTargetX = -1;
                        lastTargetY = -1;
                        return;
                     }
                  } else {
                     graphics.setColor(16777215);
                     if ((missionOp != 8 || (missionOpFlags & 2) == 0 || (missionOpFlags & 4) != 0) && missionOp != 88) {
                        graphics.fillArc(flashScreenX - 1, flashScreenY - 1 + lastTargetHeight / 4, lastTargetWidth + 2, lastTargetHeight / 2 + 2, 0, 360);
                        return;
                     }
                  }
               }
            }
         } else {
            int first = missionLayer * 30;
            int end = first + 30;

            for(int marker = first; marker < end; ++marker) {
               if (((missionProgress[marker / 4] & 255) >> (marker % 4 << 1) & 1) == 1) {
                  short column = missionScripts[marker - first][3];
                  short row = missionScripts[marker - first][2];
                  int worldX = getPosX(column, row) >> 8;
                  int worldY = getPosY(column, row) >> 8;
                  int screenX = worldX + screenOffsetX;
                  int screenY = worldY + screenOffsetY;
                  if (screenX <= 240 && screenX + 26 + 2 >= 0 && screenY <= 269 && screenY + 14 + 2 >= 18) {
                     int wave = sin(markerPhase * 6 & 255) * 255 / 256;
                     graphics.setColor(127 + wave / 2, 191 + wave / 4, 255);
                     if (gameState == 10) {
                        graphics.fillRect(screenX, screenY, 26, 14);
                     } else {
                        for(int ring = 0; ring < 3; ++ring) {
                           graphics.drawArc(screenX + ring, screenY + ring + 6, 26 - (ring << 1), 14 - (ring << 1), 0, 360);
                        }

                        int icon = missionScripts[marker - first][4];
                        if (icon >= 0) {
                           // icon bobs above the marker
                           int iconY = screenY - ((12 * sin(markerPhase * 10 & 255) / 3 >> 8) + 24);
                           icon += 2;
                           markerIcons.setFrame(icon);
                           markerIcons.originX = screenX + 13;
                           markerIcons.originY = iconY + 14 + 9;
                           markerIcons.render(graphics);
                        }
                     }
                  }
               }
            }
         }
      }
   }

	private static void drawTargets()
	{
		if (!scopeActive && missionResult == 0 && missionLayer >= 0 && !playerWasted && !playerBusted && !cinematic)
		{
	    	if (currentMission >= 0)
	    	{
	    		if ((missionOp == 40) || (missionOp == 4) || (missionOp == 8) || (missionOp == 88))
	    		{
		    		final boolean newRoll = (missionOpFlags | 0x1F) == 31;
		    		final boolean newStatus = (missionOpFlags & 2) == 2 && onFoot;
		    		final boolean newFlash = (missionOpFlags & 0x10) == 16 && (player.attributes[0] != 4 || (player.flags & 0x800) == 0);
		    		
		    		if (!newRoll || (!newStatus && !newFlash))
		    		{
			    		// Magenta (0xFF00FF). The clip is reset to the whole 240x320 screen in
			    		// case an earlier draw narrowed it.
			    		graphics.setColor(16711935); graphics.setClip(0, 0, 240, 320);
			    		drawRadarDot((targetX >> 8) - cellOriginX + targetWidth / 2, (targetY >> 8) - cellOriginY + targetHeight / 2, true);
		    		}
			    	
			    	// Pulsing cursor
			 	    final int clr = (int)((paintCount & 15) * 255 / 15);
			 	    // Brightness runs 0 to 255 over 16 frames. For example, paintCount & 15 of
			 	    // 8 gives 8 * 255 / 15 = 136.
			 	    graphics.setColor(clr, 0, clr);
			 	    // 4608 is 18 << 8, so the indicator sits 18 pixels above the box centre in
			 	    // fixed point.
			 	    drawPointer(targetX + (targetWidth / 2 << 8), targetY + (targetHeight / 2 << 8) - 4608, true, false, false, true);
			 	    
			 	    // Only state 40 also goes on to mark the missionTarget or flagged actors.
			 	    if (missionOp != 40)
			 	    	return;
		    	}
		    	
		    	boolean none = true;
		    	if ((missionTarget != null) && ((missionTarget.flags & 0x800) != 0))
		    	{
		    		// States 1 to 3 use red (0xFF0000) and the rest yellow (0xFFFF00). The pulsing
		    		// colour below keeps the same channels.
		    		if ((missionOp == 1) || (missionOp == 2) || (missionOp == 3))
		    			graphics.setColor(16711680);
		    		else
		    			graphics.setColor(16776960);
		    		
		    		graphics.setClip(0, 0, 240, 320);
			    	int tx = missionTarget.getCenterX(), ty = missionTarget.getCenterY();
			    	drawRadarDot((tx >> 8) - cellOriginX, (ty >> 8) - cellOriginY, true);

			    	// Pulsing cursor
			 	    final int clr = (int)((paintCount & 15) * 255 / 15);
			 	    if ((missionOp == 1) || (missionOp == 2) || (missionOp == 3))
				 	    graphics.setColor(clr, 0, 0);
			 	    else
			 	    	graphics.setColor(clr, clr, 0);
			 	    drawPointer(tx, ty - 4608, false, false, false, missionOp != 40);
		    	}
			    else if ((missionOp != 96) && (missionOp != 144))
			    {
			    	for (int i = 0; i < 4; i++)
					    for (Actor other = actorLists[i]; other != null; other = other.next)
							if (((other.flags & 0x800) == 0x800) && (other != player))
							{
								if (((missionOp == 2) && (other.attributes[0] == 9)) ||
									(missionOp == 3))
								{
									graphics.setColor(16711680);
								}
								else
									graphics.setColor(16776960);
					    		
					    		graphics.setClip(0, 0, 240, 320);
						    	int tx = other.getCenterX(), ty = other.getCenterY();
					 	    	drawRadarDot((tx >> 8) - cellOriginX, (ty >> 8) - cellOriginY, true);

						    	// Pulsing cursor
						 	    final int clr = (int)((paintCount & 15) * 255 / 15);
						 	    if (((missionOp == 2) && (other.attributes[0] == 9)) ||
									(missionOp == 3))
							 	    graphics.setColor(clr, 0, 0);
						 	    else
						 	    	graphics.setColor(clr, clr, 0);
						 	    // Only the first marked actor gets an off-screen indicator
						 	    drawPointer(tx, ty - 4608, false, false, false, none && (missionOp != 40));

						 	    // Cleared after the first match, so later actors are marked
						 	    // without an indicator.
						 	    none = false;
							}
			    }
	    	}
	    	else
	    	{
	    		// Markers for the flagged entries of this layer, two bits per entry
	    		final int startClick = missionLayer * 30;
	    		for (int i = startClick; i < startClick + 30; i++)
	    		{
	    			// Each byte of achievements packs four entries, two bits each, and only the
	    			// low bit of the pair is tested. For example, entry 37 reads bit 2 of
	    			// achievements[9].
	    			if ((((missionProgress[i / 4] & 0xFF) >> ((i % 4) << 1)) & 1) != 1)
	    				continue;
	    			short frame = missionScripts[i - startClick][3], col = missionScripts[i - startClick][2];

	    			final int tx = (getPosX(frame, col) >> 8), ty = (getPosY(frame, col) >> 8);
	    			// Light blue (0x00A0FF).
	    			graphics.setColor(41215); graphics.setClip(0, 0, 240, 320);
	    			drawRadarDot(tx - cellOriginX, ty - cellOriginY, true);
	    			
				    // The parentheses make this (tx + 12) << 8, turning the pixel point 12 pixels
				    // right and down back into 8.8 fixed point. Entries 20 to 29 of the layer pass
				    // true for the fifth argument.
				    drawPointer(tx + 12 << 8, ty + 12 << 8, false, true, i - startClick >= 20, false);
		    	}
	    	}
		}
	}
	
	public static void updateRaceRanking(Actor entity)
	{
		// 127 is the largest byte value, so rivalBestStep saturates and rankRacers cannot raise it
		// further.
		if ((entity.attributes[16] >= trackPoints[entity.attributes[2]].length) && (entity.attributes[16] > raceStep))
			rivalBestStep = 127;
		
		rankRacers();
	}
	
	/**
	 * Sorts the four slots by raceProgress, highest first. racers is swapped in step so each actor
	 * stays paired with its value.
	 */
	private static void rankRacers()
	{
		for (int i = 0; i < 3; i++)
			for (int j = i + 1; j < 4; j++)
				if (raceProgress[i] < raceProgress[j])
				{
					byte tmpByte; Actor tmpEntity;
					tmpByte = raceProgress[i]; raceProgress[i] = raceProgress[j]; raceProgress[j] = tmpByte;
					tmpEntity = racers[i]; racers[i] = racers[j]; racers[j] = tmpEntity;
				}
		
		// rivalBestStep is only ever raised here, never lowered.
		for (int i = 0; i < 4; i++)
			if (racers[i] != player)
				if (rivalBestStep < raceProgress[i])
					rivalBestStep = raceProgress[i];
		
		// The player must be in one of the four slots; otherwise the scan runs past the end of the
		// array.
		byte slot = 0;
		while (racers[slot] != player) slot++;
		
		if (raceRank != slot)
		{
			raceRank = slot;
			// Bit 4 is set only when the player's rank actually changes.
			redrawBits |= 4;
		}
	}
	
	/**
	 * Active slots are told of the event first, even when currentMission < 0. Each fail check after
	 * that returns, so failMission runs at most once per call.
	 */
	public static void notifyEvent(Actor entity, int eventType)
	{
		if (bodyguardCount > 0)
			for (int i = 0; i < bodyguardCount; i++)
			{
				if (eventType == 1)
				{
					bodyguards[i].handleEvent(1, entity);
					// Bits 0x100 and 0x200000 are cleared after the slot has handled the event.
					bodyguards[i].flags &= ~0x200100;
				}
				else if (eventType == 2)
				{
					bodyguards[i].handleEvent(514, entity);
					bodyguards[i].stopMoving();
				}
				else if (eventType == 4)
				{
					if ((aimTarget != null) && (((aimTarget.flags & 0x800) == 0x800) || (aimTarget.attributes[6] == 7) || (aimTarget.attributes[6] == 5)))
						bodyguards[i].setBehavior((byte)3, aimTarget);
				}
			}
		
		if (currentMission < 0)
			return;
		
		if ((bodyguardCount > 0) && (entity.stats[0] <= 0))
			for (int i = 0; i < bodyguardCount; i++)
				if ((entity == bodyguards[i]) && ((entity.flags & 0x800) != 0))
				{
					failMission();
					return;
				}
		
		if (((entity.flags & 0x1000) == 0x1000) && (entity.stats[0] <= 0))
		{
			failMission();
			return;
		}
		
		if (scopeActive && ((entity.attributes[6] == 2) || (entity.attributes[6] == 3)) && (entity.stats[0] <= 0))
		{
			failMission();
			return;
		}
		
		if (missionResult != 0) return;
    	
		final short[] perm = missionScripts[currentMission];
		// The rule word read below is perm[missionScriptPos + 2].
		final int limitValid = missionScriptPos + 1;
		
		if (entity == player)
		{
			if (raceMode && (eventType == 8))
			{
				failMission();
				return;
			}
			
	    	switch (eventType)
	    	{
		    	case 1:
		    		if ((missionOp == 32) && ((entity.flags & 0x800) != 0))
		    		{
		    			missionTarget = null;
		    			goalLabel = "";
		    			advanceScript();
		    			return;
		    		}
		    		break;
		    		
		    	case 2:
		    		if ((missionOp == 4) && ((entity.flags & 0x4000) != 0) &&
		    			entity.intersects(targetX, targetY, targetX + (targetWidth << 8), targetY + (targetHeight << 8)))
	    			{
						// Timer and maximum are equal, so the charge starts full.
						meterValue = 7000;
		    			meterMax = 7000;
						meterLabel = getString(72);
	    				entity.flags |= 4;
	    				redrawBits |= 0x20;
	    			}
		    		break;
	    	}
		}
		
		if (((entity.flags & 0x800) == 0))
			return;
		
		if (raceMode)
		{
			if (eventType == 8)
			{
				for (int i = 0; i < racers.length; i++)
					if (racers[i] == entity)
					{
						racers[i] = null;
						raceProgress[i] = -1;
						rankRacers();
					}
			}
		}
		else
		{
    		switch (missionOp)
    		{
	    		case 1:
	    		case 2:
	    			if (entity.stats[0] <= 0)
		    		{
	    				if (entity == missionTarget)
	    					missionTarget = null;
	    				final short rule = perm[limitValid + 1];
		    			if ((((rule & 2) == 2) && onFoot) ||
		    				(((rule & 1) == 1) && !onFoot) ||
		    				(((rule & 0x10) == 16) && ((player.attributes[0] != 4) || ((player.flags & 0x800) == 0))))
		    			{
		    				failMission();
		    				return;
		    			}
		    		}
	    			return;
	    			
	    		case 4:
	    		case 32:
	    		case 40:
	    		case 48:
	    			// Both bit 0 and bit 1 must be set, and health must be exhausted, for this to
	    			// count as a fail.
	    			if (((entity.flags & 3) != 3) || (entity.stats[0] > 0))
	    				return;
	    			
	    			if (entity == missionTarget)
	    				missionTarget = null;
	    			
	    			break;    			
	    		case 8:
	    			if ((entity.attributes[0] != 6) || (entity.stats[0] > 0) || ((perm[limitValid + 1] & 2) != 2))
	    				return;
	    			break;
	    			
	    		default:
	    			return;
    		}
			
    		failMission();
		}
	}
	
	private static void clearLayer(int layer)
	{
		Actor o, oo = actorLists[layer];
		// next is saved before removeUnit, so the walk continues from the saved link whatever
		// removal does to the node.
		while (oo != null) { o = oo.next; removeUnit(layer, oo); oo = o; }
		actorLists[layer] = null;
	}
	
	// Each record holds its length, its type and then the fields of that type
	private static void spawnLevelEntities(int groupIndex)
	{
		final short[] level = spawnGroups[groupIndex];
		int entityX, entityY = 0;
		Actor entity = null;
		short length;
		
		for (int i = 0; i < level.length; i += length)
	    {
			length = level[i];
			i++;
	    	switch (level[i])
	    	{
	    		case 0:
	    			entityX = getPosX(level[i + 3], level[i + 2]) >> 8;
	    			entityX += getSlotWidth(level[i + 3], level[i + 2]) / 2;
	    			entityY = getPosY(level[i + 3], level[i + 2]) >> 8;
	    			entityY += getSlotHeight(level[i + 3], level[i + 2]) / 2;
	    			
	    			entity = GameCanvas.obtainUnit(3);
	    			final short frame = carModels[level[i + 1] * 3], col = carModels[level[i + 1] * 3 + 1];
	    			entity.init((byte)6, entityX, entityY, sprites[frame], col, (byte)1, 
	    				2051, 3300, 500, 40, -1);
	    			entity.setDirection(level[i + 4]);

	    			if (level[i + 1] == 0)
	    				entity.flags |= 0x20;

	    			entity.attributes[8] = (byte)level[i + 5];

	    			if (level[i + 6] == 1)
	    			{
	    				entity.flags |= 4;
	    				entity.setMoveState(27);
	    			}
	    			else if (level[i + 6] == 2)
	    			{
	    				entity.flags |= 0x4000;
	    				entity.stats[1] = entity.stats[0] = 35;
	    			}
					else if (level[i + 6] == 3)
					{
						entity.stats[1] = entity.stats[0] = 400;
	    				entity.flags |= 0x10000;
					}
					else if (level[i + 6] == 4)
					{
	    				entity.flags |= 0x8000;
					}
					else if (level[i + 6] == 5)
					{
						entity.stats[1] = entity.stats[0] = 32000;
	    				entity.flags |= 4;
					}
					
	    			entity.attributes[14] = (byte)level[i + 1];
	    			entity.flags |= 0x100000;

	    			GameCanvas.removeOverlappingVehicles(entity);
	    			break;
	    			
	    		case 1:
	    			final short aFrame = carModels[level[i + 1] * 3], aCol = carModels[level[i + 1] * 3 + 1];
	    			entity = GameCanvas.obtainUnit(3);
	    			entity.init((byte)7, -1, entityY, sprites[aFrame], aCol, (byte)1, 
	    				2051, 3300, 500, 40, level[i + 5]);

	    			if (level[i + 1] == 0)
	    				entity.flags |= 0x20;

	    			entity.attributes[6] = (byte)level[i + 6];
	    			final short mode = level[i + 3], pos = level[i + 2];
	    			int exitFlags = -1;
	    			// For example, a stored direction of 9 gives (9 >> 2) ^ 2 = 0, and 4 gives 3.
	    			final int dir = ((level[i + 4] >> 2) ^ 2);

	    			if ((mode < 0) || (pos < 0))
	    			{
	    				entity.setDirection(level[i + 4]);
	    				entity.setPath(mode, pos);
	    			}
	    			else
	    			{
	    				// Each cell has 7 ints. Field 2 holds two bits per direction, and the
	    				// higher bit is tested below; for direction 3 that is 2 << 6 = 0x80.
	    				exitFlags = roadNodes[mode][pos * 7 + 2];
	    				entity.setDirection(level[i + 4]);
		    			entity.placeOnTile(mode, pos, dir);
	    			}
	    			
	    			entity.stopMoving();
	    			entity.attributes[15] = entity.attributes[1];
	    			
	    			entity.setRoute(mode, pos, dir);
	    			
	    			entity.heading = 256 - (entity.attributes[1] << 4) << 8;
	    			
	    			if (raceMode)
	    			{
	    				// Spread the actors out from the start position, one slot each
	    				final int p_min = Math.min(entity.stats[4], entity.stats[5]), p_max = Math.max(entity.stats[4], entity.stats[5]);
	    				// Each actor goes (nextActorTag + 2) * p_dist along its heading. Odd slots
	    				// are also pushed sideways by 1.5 * p_min: dy is applied to x and dx to y,
	    				// which gives the perpendicular. For example, nextActorTag 1 with both stats
	    				// 10 gives 60 forward and 15 sideways.
	    				final int p_dist = p_max << 1;
	    				
	    				final int dx = (Actor.directionVectors[entity.attributes[1] << 1] > 0) ? 1 : (Actor.directionVectors[entity.attributes[1] << 1] == 0) ? 0 : -1;
	    				final int dy = (Actor.directionVectors[(entity.attributes[1] << 1) + 1] > 0) ? 1 : (Actor.directionVectors[(entity.attributes[1] << 1) + 1] == 0) ? 0 : -1;
	    				
	    				entity.posX += dx * (nextActorTag + 2) * p_dist;
	    				entity.posY += dy * (nextActorTag + 2) * p_dist;
	    				
	    				if ((nextActorTag & 1) != 0)
	    				{
		    				entity.posX += dy * (p_min * 3) / 2;
		    				entity.posY += dx * (p_min * 3) / 2;
	    				}

	    				// Slot 0 gains a tenth of stats[6] and slot 2 loses a tenth; slot 1 is
	    				// unchanged. stats[7] moves the opposite way. Integer division leaves
	    				// values below 10 unchanged.
	    				entity.stats[6] += ((1 - nextActorTag) * (entity.stats[6] / 10));
	    				entity.stats[7] -= ((nextActorTag - 1) * (entity.stats[7] / 10));
	    				
	    				// racers has four entries, so nextActorTag must stay below 4 on this path.
	    				racers[nextActorTag] = entity;
	    			}
	    			else if ((exitFlags != -1) && ((exitFlags & 2 << (dir << 1)) != 0))
			    	{
			    		// Row in the high byte, column in the low byte
			    		final short packed = Actor.neighbourTile(mode, pos, dir);
			    		final byte tileRow = (byte)(packed >>> 8);
			    		final short tileCol = (short)(packed & 0xFF);
			    		
			    		final int dx, dy;
			    		int tr;
			    		if ((tileCol >= 0) && (tileRow >= 0))
			    		{
			    			dx = Actor.lanePointX(tileRow, tileCol, dir, 0) - entity.posX;
			    			dy = Actor.lanePointY(tileRow, tileCol, dir, 0) - entity.posY;
			    			tr = 0;
			    		}
			    		else
			    		{
			    			dx = 0;
			    			dy = 0;
			    			// With no neighbour tile, tr starts at 5 and the offset is zero, so
			    			// the loop below runs once and only checks overlap.
			    			tr = 5;
			    		}

			    		// Step towards the next tile while overlapping another actor
			    		boolean r;
                		// Each pass adds tr/5 of the offset, for at most six passes, and stops at
                		// the first pass that leaves no overlap.
                		do
			    		{
				    		entity.posX += (dx * tr / 5);
				    		entity.posY += (dy * tr / 5);
				    		
				    		r = false;
							for (Actor other = actorLists[3]; other != null; other = other.next)
								if ((other != entity) && other.overlaps(entity))
								{
									r = true;
									break;
								}
			    		} while ((++tr <= 5) && r);
	    			}

	    			entity.attributes[8] = (byte)(level[i + 5]);
	    			entity.attributes[14] = (byte)(level[i + 1]);
	    			GameCanvas.removeOverlappingVehicles(entity);
	    			break;

	    		case 2:
	    		case 3:
	    			entityX = getPosX(level[i + 4], level[i + 3]) >> 8;
	    			entityX += getSlotWidth(level[i + 4], level[i + 3]) / 2;
	    			entityY = getPosY(level[i + 4], level[i + 3]) >> 8;
	    			entityY += getSlotHeight(level[i + 4], level[i + 3]) / 2;
	    			
	    			entity = GameCanvas.obtainUnit(2);
	    			if (level[i] == 2)
	    				entity.init((byte)9, entityX, entityY, sprites[level[i + 1]], level[i + 2], (byte)1, 
			    			2049, pedestrianSpeeds[0], 85, 35, level[i + 7]);
					else
			    		entity.init((byte)9, entityX, entityY, sprites[level[i + 1]], level[i + 2], (byte)1, 
			    			6145, pedestrianSpeeds[0], 85, 35, level[i + 7]);
			    			
	    			entity.attributes[3] = (byte)(level[i + 5]);
	    			if (entity.attributes[2] >= 0)
	    				entity.startTrack();
	    			
	    			if (entity.attributes[3] > 0)
	    				entity.attributes[8] = (byte)(entity.attributes[3] - 1);

	    			entity.setBehavior((byte)level[i + 6], player);
	    			if (level[i + 6] == 0)
	    				entity.flags &= ~0x800;
	    			if (level[i + 6] == 2)
	    			{
	    				entity.flags &= ~0x800;
	    				if (!scopeActive)
	    					entity.stats[7] = 1536;
	    			}
	    			break;
	    			
	    		case 4:
	    			entityX = getPosX(level[i + 4], level[i + 3]) >> 8;
	    			entityX += getSlotWidth(level[i + 4], level[i + 3]) / 2;
	    			entityY = getPosY(level[i + 4], level[i + 3]) >> 8;
	    			entityY += getSlotHeight(level[i + 4], level[i + 3]) / 2;
	    			entity = GameCanvas.obtainUnit(0);
	    			entity.init((byte)2, entityX, entityY, sprites[level[i + 1]], level[i + 2], (byte)0, 2048);
	    			entity.stats[9] = level[i + 5];
	    			
	    			// Units of type 6 get 100 once coins already reach their stored value.
	    			if ((entity.attributes[12] == 6) && (playerMoney >= entity.stats[9]))
		    			entity.stats[9] = 100;
	    			break;

	    		case 5:
	    			// Focus the actor with the given tag
	    			for (entity = actorLists[2]; entity != null; entity = entity.next)
	    				if (((entity.flags & 0x800) != 0) && (entity.tag == level[i + 1]))
	    				{
	    					missionTarget = entity;
	    					break;
	    				}
	    			if (entity == null)
		    			for (entity = actorLists[3]; entity != null; entity = entity.next)
		    				if (((entity.flags & 0x800) != 0) && (entity.tag == level[i + 1]))
		    				{
		    					missionTarget = entity;
		    					break;
		    				}
	    			if (entity != null)
	    			{
	    				entity.attributes[2] = (byte)level[i + 2];
	    				if (entity.attributes[0] == 6)
	    					entity.attributes[0] = 7;
	    				entity.attributes[16] = 0;
	    			}
	    			continue;
	    			
	    		case 6:
	    		case 7:
	    			boolean bo = false;
	    			for (int j = 0; (j < 4) && !bo; j++)
	    			{
		    			entity = actorLists[j];
		    			while (entity != null)
		    				if (((entity.flags & 0x800) != 0) && (entity.tag == level[i + 1]))
		    				{
		    					if (level[i] == 7)
		    						entity.flags &= ~0x1000;
		    					else
		    						entity.flags &= ~0x1800;
		    					bo = true;
		    					break;
		    				}
		    				else
		    					entity = entity.next;
	    			}
	    			continue;
	    			
	    		case 8:
	    			maxPedestrians = level[i + 1];
	    			break;
	    			
	    		case 9:
	    			maxCars = level[i + 1];
	    			break;
	    			
	    		case 10:
	    			policeShare = level[i + 1];
	    			break;
	    			
	    		case 11:
	    			// wantedLevel 0 or below means no cooldown; otherwise wantedThresholds is indexed
	    			// from wantedLevel 1.
	    			if ((wantedLevel = level[i + 1]) > 0)
	    				wantedPoints = wantedThresholds[wantedLevel - 1];
	    			else
	    				wantedPoints = 0;
	    			redrawBits |= 0x10;
	    			break;
	    			
	    		case 12:
	    			markScopeTargets = (level[i + 1] == 1);
	    			break;
	    	}
	    	
			// Tags follow creation order. They are what case 5, cases 6 and 7, and findEntity
			// match on.
			if ((entity != null) && ((entity.flags & 0x800) != 0))
				entity.tag = nextActorTag++;
		}
	}

	/**
	 * A negative type matches any type. Returns null when no flagged actor on the layer has the
	 * tag.
	 */
	public static Actor findEntity(int layer, int type, int wantedTag)
	{
		Actor o, oo = actorLists[layer];
		while (oo != null)
		{
			o = oo.next;
			if (((type < 0) || (oo.attributes[0] == type)) && ((oo.flags & 0x800) == 0x800) && (oo.tag == wantedTag))
				break;
			oo = o;
		}
		return oo;
	}

   private static void advanceScript() {
      if (currentMission >= 0) {
         // Each script record starts with a count of the words that follow it, so this skips the
         // whole current record. For example, with the cursor at 0 and code[0] = 3, the cursor
         // moves to 4, and the next action word is read from index 5.
         missionScriptPos += missionScripts[currentMission][missionScriptPos] + 1;
         if (raceMode && (rivalBestStep > raceStep || rivalBestStep == 127)) {
            selectedOption = 0;
            failMission();
         } else if (missionScriptPos + 1 > missionScripts[currentMission].length) {
            if (raceMode) {
               player.setMoveState(0);
            }

            completeMission();
         } else {
            short[] code = missionScripts[currentMission];
            int tmpAction = missionOp;
            missionOp = code[missionScriptPos + 1];
            if (missionScriptPos + 2 < missionScripts[currentMission].length) {
               missionOpFlags = code[missionScriptPos + 2];
            } else {
               missionOpFlags = 0;
            }

            // Cases that call advanceScript again run the next record in the same call without
            // waiting for input.
            switch (missionOp) {
               case 1:
                  missionTarget = findEntity(2, -1, code[missionScriptPos + 3]);
                  syncTargetPos();
                  break;
               case 2:
               case 24:
                  missionTarget = null;
                  targetX = -65535;
                  targetY = -65535;
                  // Positions are fixed point with 8 fraction bits. 61440 is 240 px and 68864 is
                  // 269 px, the visible area. cameraPixelX is first the pixel midpoint, cameraFineX /
                  // 256 + 120, for updateVisibleCells, and then returns to the left edge.
                  break;
               case 3:
                  missionTarget = findEntity(3, -1, code[missionScriptPos + 3]);
                  // With no matching actor, this record is skipped.
                  if (missionTarget == null) {
                     advanceScript();
                     break;
                  }

                  missionTarget.flags |= 4;
                  syncTargetPos();
                  break;
               case 4:
                  targetMapSlot(code[missionScriptPos + 4], code[missionScriptPos + 3]);
                  if (missionTarget != null && missionTarget.attributes[0] == 4) {
                     meterValue = missionTarget.stats[0];
                     meterMax = missionTarget.stats[1];
                  } else {
                     for(Actor actor = actorLists[3]; actor != null; actor = actor.next) {
                        if ((actor.flags & 2048) == 2048 && (actor.flags & 16384) != 0) {
                           missionTarget = actor;
                           break;
                        }
                     }

                     meterValue = missionTarget.stats[0];
                     meterMax = missionTarget.stats[1];
                  }

                  meterLabel = getString(78);
                  break;
               case 8:
                  targetMapSlot(code[missionScriptPos + 4], code[missionScriptPos + 3]);
                  missionTarget = null;
                  break;
               case 16:
                  missionTarget = findEntity(0, 2, code[missionScriptPos + 3]);
                  syncTargetPos();
                  break;
               case 32:
                  missionTarget = findEntity(3, -1, code[missionScriptPos + 2]);
                  // With no matching actor, the scene ends.
                  if (missionTarget == null) {
                     failMission();
                     return;
                  }

                  syncTargetPos();
                  break;
               case 40:
                  targetMapSlot(code[missionScriptPos + 4], code[missionScriptPos + 3]);
                  missionTarget = null;
                  break;
               case 48:
                  if (missionTarget == null) {
                     missionTarget = findEntity(3, -1, code[missionScriptPos + 3]);
                  }

                  meterValue = 1500;
                  meterMax = 3000;
                  meterLabel = getString(76);
                  break;
               case 56:
                  if (missionTimer <= 0) {
                     missionTimer = 0;
                     meterMax = 0;
                  }

                  // Arguments are in seconds. An argument of 3 adds 3000. An expired timer first
                  // restarts the total from zero.
                  missionTimer += code[missionScriptPos + 2] * 1000;
                  if (meterValue < 0) {
                     meterMax += code[missionScriptPos + 2] * 1000;
                     meterLabel = getString(code[missionScriptPos + 3]);
                  }

                  advanceScript();
                  break;
               case 64:
                  missionTimer = 0;
                  meterValue = -1;
                  advanceScript();
                  break;
               case 72:
                  missionTimer = code[missionScriptPos + 2] * 1000;
                  meterValue = -1;
                  meterLabel = "";
                  meterMax = 0;
                  meterVisible = false;
                  break;
               case 80:
                  raceTrack = code[missionScriptPos + 3];
                  raceStep = 0;
                  rivalBestStep = -1;
                  targetTrackPoint();
                  // Scripts are numbered 30 per episode. Positions 20 to 29 in each block lock the
                  // menu instead of entering state 6.
                  if (currentMission % 30 >= 20) {
                     confirmPromptOpen = true;
                     transitionTimer = 0;
                     return;
                  }

                  saveCompanionHealth();
                  raceMode = true;
                  previousCity = cityIndex;
                  setState(6);
                  return;
               case 88:
                  missionTimer = 4000;
                  rivalBestStep = -1;
                  break;
               case 96:
                  // The timer starts at 8 only when the previous action was also a dialog (96 or
                  // 144).
                  if (tmpAction != 96 && tmpAction != 144) {
                     transitionTimer = 0;
                  } else {
                     transitionTimer = 8;
                  }

                  dialogText = getString(code[missionScriptPos + 2]);
                  dialogOffset = 0;
                  if (scopeActive) {
                     messageSpeaker = 1;
                  } else {
                     messageSpeaker = code[missionScriptPos + 3];
                  }
                  break;
               case 112:
                  scriptIndex = code[missionScriptPos + 2];
                  scriptOffset = -1;
                  advanceCutscene();
                  cutsceneActive = true;
                  if ((player.flags & 256) == 0) {
                     player.setMoveState(0);
                  }

                  // -193 is ~192, which clears bits 64 and 128.
                  player.flags &= -193;
                  player.refresh();
                  break;
               case 128:
                  goalSpot = code[missionScriptPos + 2];
                  goalCell = code[missionScriptPos + 3];
                  hintCountdown = code[missionScriptPos + 5];
                  if (hintCountdown < 10) {
                     goalLabel = getString(code[missionScriptPos + 4]) + "\n";
                  } else {
                     goalLabel = getString(code[missionScriptPos + 4]) + "\n";
                  }

                  advanceScript();
                  break;
               case 144:
                  if (tmpAction == 96 || tmpAction == 144) {
                     transitionTimer = 8;
                  } else {
                     transitionTimer = 0;
                  }

                  choiceQuestion = getString(code[missionScriptPos + 2]);
                  firstAnswer = getString(code[missionScriptPos + 3]);
                  secondAnswer = getString(code[missionScriptPos + 4]);
                  choiceTarget = code[missionScriptPos + 5];
                  messageSpeaker = code[missionScriptPos + 6];
                  break;
               case 160:
                  player.flags = 2;
                  nearestCar = null;
                  aimTarget = null;
                  redrawBits = 255;
                  cameraFineX = getPosX(code[missionScriptPos + 4], code[missionScriptPos + 3]);
                  cameraFineY = getPosY(code[missionScriptPos + 4], code[missionScriptPos + 3]);
                  player.posX = cameraFineX + 61440;
                  player.posY = cameraFineY + 68864;
                  cameraPixelX = (cameraFineX + player.posX >> 8) / 2;
                  cameraPixelY = (cameraFineY + player.posY >> 8) / 2;
                  updateVisibleCells();
                  cameraPixelX = cameraFineX >> 8;
                  cameraPixelY = cameraFineY >> 8;
                  // The player is placed at the centre of the target slot's box.
                  player.posX = getPosX(code[missionScriptPos + 6], code[missionScriptPos + 5]) + (getSlotWidth(code[missionScriptPos + 6], code[missionScriptPos + 5]) / 2 << 8);
                  player.posY = getPosY(code[missionScriptPos + 6], code[missionScriptPos + 5]) + (getSlotHeight(code[missionScriptPos + 6], code[missionScriptPos + 5]) / 2 << 8);
                  scopeActive = true;
                  setScopeView(93, 107, 54, 54, 5, 2, 3000, 500);
                  advanceScript();
                  break;
               case 168:
                  missionTimer = code[missionScriptPos + 2] * 1000;
                  meterValue = -1;
                  meterMax = missionTimer;
                  meterLabel = getString(80);
                  break;
               case 176:
                  spawnLevelEntities(code[missionScriptPos + 2]);
                  advanceScript();
                  break;
               case 184:
                  // The deduction is capped at the current coins.
                  addMoney(-Math.min(code[missionScriptPos + 2] * 1000, playerMoney));
                  persistState(true);
                  advanceScript();
                  break;
               case 192:
                  gameFinished = true;
                  advanceScript();
                  return;
               case 193:
                  cinematic = true;
                  advanceScript();
                  return;
               case 194:
                  cinematic = false;
                  advanceScript();
                  return;
            }

            redrawBits |= 32;
         }
      }
   }

   private static void completeMission() {
      if (missionResult == 0) {
         short[] code = missionEndCommands[currentMission];
         // progress is packed two bits per script, four scripts per byte
         if (currentMission == choiceTarget && choiceTarget != 0) {
            int setIndex = 1 + missionLayer * 30;
            missionProgress[setIndex / 4] &= ~(3 << setIndex % 4 * 2);
            missionProgress[setIndex / 4] |= 2 << setIndex % 4 * 2;
         }

         int setIndex = currentMission + missionLayer * 30;
         missionProgress[setIndex / 4] &= ~(3 << setIndex % 4 * 2);
         missionProgress[setIndex / 4] |= 2 << setIndex % 4 * 2;
         missionResult = 1;
         // setIndex / 4 is 0 only for episode 0. The levelInfo holds 11 bytes per level.
         if (currentMission == 0 && setIndex / 4 == 0) {
            spawnPoint = levelInfo[cityIndex * 11 + 6];
            spawnCell = levelInfo[cityIndex * 11 + 5];
         }

         // This clears the script before the command loop runs, so advanceScript does nothing
         // until a new script is chosen. With missionResult now nonzero, neither this method nor
         // failMission can run again until missionResult is cleared.
         currentMission = -1;
         lastDialogText = "";

         // Command records use the same layout: code[i] is the count, code[i + 1] the opcode, and
         // the arguments follow.
         for(int i = 0; i < code.length; i += 1 + code[i]) {
            switch (code[i + 1]) {
               case 0:
                  applyEffect(6, code[i + 2], false);
                  // A nonzero argument here keeps missionResult set and blocks later scene closes.
                  missionResult = code[i + 2];
               case 1:
               default:
                  break;
               case 2:
                  applyEffect(code[i + 2], 1, true);
                  break;
               case 3:
                  missionProgress[code[i + 2] / 4] &= ~(3 << code[i + 2] % 4 * 2);
                  missionProgress[code[i + 2] / 4] |= 1 << code[i + 2] % 4 * 2;
                  break;
               case 4:
                  missionProgress[code[i + 2] / 4] &= ~(3 << code[i + 2] % 4 * 2);
                  break;
               case 5:
                  unlockedDoors[code[i + 2]] = 1;
                  spawnTileEntities(playerCellType, tileIndex(player.posX, player.posY));
                  break;
               case 6:
                  wantedPoints = 0;
                  wantedLevel = 0;
                  redrawBits |= 16;
                  break;
               case 7:
                  showZones = code[i + 2] > 0;
                  break;
            }
         }

         missionTimer = 5000;
         resetEntities();
      }
   }

   static void failMission() {
      if (missionResult == 0) {
         // A missionResult of -1 makes this a one-shot close, just as completeMission is.
         missionResult = -1;
         missionTimer = 5000;
         dialogText = "";
         goalLabel = "";
         lastDialogText = "";
         dialogOffset = 0;
         resetEntities();
      }
   }

   private static void resetEntities() {
      for(int i = 0; i < 4; ++i) {
         for(Actor actor = actorLists[i]; actor != null; actor = actor.next) {
            // -2049 clears only bit 2048, the marker that drawEntityMarkers looks for.
            if ((actor.flags & 2048) != 0) {
               actor.flags &= -2049;
               actor.tag = -1;
            }
         }
      }

      missionTarget = null;
      meterValue = -1;
      cutsceneActive = false;
      transitionTimer = 0;
      if (!raceMode) {
         maxPedestrians = 6;
         maxCars = 4;
         policeShare = policeShares[wantedLevel];
      }

      if (scopeActive) {
         scopeActive = false;
         setScopeView(0, 0, 0, 0, 0, 0, 0, 0);
         // 30720 and 34432 are half of 240 px and 269 px, which centres the camera on the player.
         setCamera(player.posX - 30720, player.posY - 34432);
         removeOverlappingVehicles(player);
      }

      redrawBits = 255;
   }

   private static void targetMapSlot(int cell, int slot) {
      // The previous target is kept before it is overwritten.
      lastTargetX = targetX;
      lastTargetY = targetY;
      lastTargetWidth = targetWidth;
      lastTargetHeight = targetHeight;
      markerPhase = 0;
      targetX = getPosX(cell, slot);
      targetY = getPosY(cell, slot);
      // Each slot uses four shorts in its missionLocations row: x, y, size (width in the low byte, height
      // in the high byte) and direction. & 31 limits the row to 0..31.
      targetWidth = missionLocations[mapCells[cell] & 31][(slot << 2) + 2] & 255;
      targetHeight = missionLocations[mapCells[cell] & 31][(slot << 2) + 2] >> 8 & 255;
      targetArrowDirection = missionLocations[mapCells[cell] & 31][(slot << 2) + 3] & 255;
      // 255 means no direction. Other values are scaled by 4 to match targetTrackPoint's 0, 4, 8 and
      // 12.
      if (targetArrowDirection != 255 && targetArrowDirection != -1) {
         targetArrowDirection <<= 2;
      }

   }

   private static void targetTrackPoint() {
      lastTargetX = targetX;
      lastTargetY = targetY;
      lastTargetWidth = targetWidth;
      lastTargetHeight = targetHeight;
      markerPhase = 0;
      targetWidth = 96;
      targetHeight = 96;
      byte tmpX = trackPoints[raceTrack][raceStep + 2];
      byte tmpY = trackPoints[raceTrack][raceStep + 1];
      // 12288 is 48 px, half of the 96 px box, so the anchor is the box's top-left corner around
      // the track cell.
      targetX = Actor.waypointX(tmpX, tmpY) - 12288;
      targetY = Actor.waypointY(tmpX, tmpY) - 12288;
      targetArrowDirection = -1;
      if (raceStep + 3 < trackPoints[raceTrack].length) {
         // face toward the next point of the track
         tmpX = trackPoints[raceTrack][raceStep + 3 + 2];
         tmpY = trackPoints[raceTrack][raceStep + 3 + 1];
         int dx = Actor.waypointX(tmpX, tmpY) - 12288 - targetX > 0
            ? 1
            : (Actor.waypointX(tmpX, tmpY) - 12288 - targetX == 0 ? 0 : -1);
         int dy = Actor.waypointY(tmpX, tmpY) - 12288 - targetY > 0
            ? 1
            : (Actor.waypointY(tmpX, tmpY) - 12288 - targetY == 0 ? 0 : -1);
         // Horizontal movement wins over vertical: 0 is right, 8 is left, 4 is up and 12 is down.
         if (dx == 1) {
            targetArrowDirection = 0;
            return;
         }

         if (dx == -1) {
            targetArrowDirection = 8;
            return;
         }

         if (dy == -1) {
            targetArrowDirection = 4;
            return;
         }

         if (dy == 1) {
            targetArrowDirection = 12;
         }
      }

   }

   static int getPosX(int cell, int slot) {
      // The slot offset and the cell origin are both shifted into 8-bit fixed point.
      return (missionLocations[mapCells[cell] & 31][slot << 2] << 8) + (tileToX(cell) << 8);
   }

   static int getPosY(int cell, int slot) {
      return (missionLocations[mapCells[cell] & 31][(slot << 2) + 1] << 8) + (tileToY(cell) << 8);
   }

   private static int getSlotWidth(int cell, int slot) {
      return missionLocations[mapCells[cell] & 31][(slot << 2) + 2] & 255;
   }

   private static int getSlotHeight(int cell, int slot) {
      return missionLocations[mapCells[cell] & 31][(slot << 2) + 2] >> 8 & 255;
   }

   private static void syncTargetPos() {
      if (missionTarget != null) {
         targetX = missionTarget.getCenterX();
         targetY = missionTarget.getCenterY();
         targetWidth = missionTarget.stats[4] >> 8;
         targetHeight = missionTarget.stats[5] >> 8;
         // This moves the centre to the top-left corner of the actor's box.
         targetX -= missionTarget.stats[4] / 2;
         targetY -= missionTarget.stats[5] / 2;
      }
   }

   private static void removeOverlappingVehicles(Actor actor) {
      Actor other = actorLists[3];

      while(other != null) {
         // The next link is read first because removeUnit may unlink the current actor.
         Actor nextActor = other.next;
         if (actor != other && actor.overlaps(other)) {
            if (other == player) {
               player.handleEvent(2, null);
               stopPlayer();
            }

            removeUnit(3, other);
         }

         other = nextActor;
      }

   }

   public static void removeCompanion(Actor actor) {
      for(int index = 0; index < bodyguardCount; ++index) {
         if (actor == bodyguards[index]) {
            // Later entries shift down so that slots 0..bodyguardCount-1 stay packed and the freed
            // tail slot is null.
            for(int k = index + 1; k < bodyguardCount; ++k) {
               bodyguards[k - 1] = bodyguards[k];
            }

            --bodyguardCount;
            bodyguards[bodyguardCount] = null;
         }
      }

   }

   private static void removeAllCompanions() {
      for(int index = 0; index < bodyguardCount; ++index) {
         if (bodyguards[index] != null) {
            removeUnit(2, bodyguards[index]);
            // This re-reads the same slot. The loop ends only if removeUnit takes the actor out of
            // bodyguards.
            --index;
         }
      }

   }

   private static void saveCompanionHealth() {
      if (!raceMode) {
         for(int index = 0; index < 1; ++index) {
            if (bodyguards[0] != null) {
               followerHealth[0] = (byte)bodyguards[0].stats[0];
            } else {
               followerHealth[0] = 0;
            }
         }

      }
   }

   private static void spawnCompanion(int companionHealth) {
      Actor item = obtainUnit(2);
      // Items are laid out in two columns 4 px apart. For example, the fourth item (count 3) sits
      // at +4, +4. bodyguardCount must be below the length of bodyguards.
      item.init((byte)9, (player.posX >> 8) + (bodyguardCount / 2 << 2), (player.posY >> 8) + (bodyguardCount % 2 << 2), sprites[2], 0, (byte)1, 1, 1536, 32767, 35, -1);
      item.setAnimMode(0);
      item.stats[0] = (short)companionHealth;
      item.attributes[3] = 3;
      item.setBehavior((byte)2, player);
      item.flags |= 8388608;
      bodyguards[bodyguardCount++] = item;
   }

   private static void setScopeView(int x, int y, int width, int height, int fadeFrom, int fadeStepValue, int fadeLow, int fadeHigh) {
      aimX = x;
      aimY = y;
      scopeWidth = width;
      scopeHeight = height;
      aimXFixed = x << 8;
      aimYFixed = y << 8;
      scopeWidthFixed = width << 8;
      scopeHeightFixed = height << 8;
      clipSize = roundsLeft = (byte)fadeFrom;
      spareClips = (byte)fadeStepValue;
      reloadTime = (short)fadeLow;
      shotInterval = (short)fadeHigh;
      reloadPending = false;
      recoilOffset = 0;
      recoilSpeed = 0;
      System.gc();
      if (scopeActive) {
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

         scopeMask = Image.createRGBImage(pixels, width, height, true);
         graphics.setClip(0, 0, 240, 287);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
      } else {
         scopeMask = null;
         System.gc();
         if (screenGraphics != null) {
            graphics = screenGraphics;
            screenGraphics = null;
         }

         // This leaves the top 18 rows alone, and 18 + 269 = 287 matches the scope clip height.
         graphics.setClip(0, 18, 240, 269);
         scanLineTimer = 10;
      }

      // -1 matches no tile, so the next draw rebuilds the tile cache.
      cachedTileX = -1;
      cachedTileY = -1;
   }

   private static void drawEntityMarkers(boolean offscreen, int markerColor) {

      for(int list = 2; list <= 3; ++list) {
         for(Actor actor = actorLists[list]; actor != null; actor = actor.next) {
            if ((actor.flags & 2048) == 2048 && actor != player) {
               int actorX = actor.getCenterX();
               int actorY = actor.getCenterY();
               int centerX = cameraFineX + aimXFixed + scopeWidthFixed / 2;
               int centerY = cameraFineY + aimYFixed + scopeHeightFixed / 2;
               int offsetX = actorX - centerX >> 8;
               int offsetY = actorY - centerY >> 8;
               int drawX = scopeWidth / 2 + offsetX;
               int drawY = scopeHeight / 2 + offsetY;
               int radiusX = scopeWidth / 2;
               int radiusY = scopeHeight / 2;
               // The comparison uses squared distance against radiusX * radiusY, which is the
               // squared radius for the square scope. (flags & 6144) == 2048 means bit 2048 is set
               // and bit 4096 is clear.
               if (offscreen || offsetX * offsetX + offsetY * offsetY > radiusX * radiusY || (actor.flags & 6144) != 2048) {
                  if (offscreen && offsetX * offsetX + offsetY * offsetY > radiusX * radiusY) {
                     // Only actors within two screen widths and heights of the camera corner (480
                     // by 538 px) get an arrow.
                     if (actorX > cameraFineX && actorX < cameraFineX + 122880 && actorY > cameraFineY && actorY < cameraFineY + 137728) {
                        int color = markerColor;
                        if (markScopeTargets && (actor.flags & 6144) == 2048) {
                           drawArrow(offsetX, offsetY, aimX / 2 + (0 + radiusX), aimY / 2 + (radiusY + 12), color, radiusX, radiusY, 10, -1, true);
                        }
                     }
                  }
               } else if (markScopeTargets) {
                  sprites[1].drawAnimationFrame(offscreenGraphics, 3, 0, drawX, drawY - 18 + (recoilOffset >> 8), 0, 0, 0);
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
	static final int SECOND_IN_TICKS						= 70;
	
	
	private static void updateUnits() {
		Actor nextNode;
		
		if ( cinematic ) return;
		
		policeVisible = false;

		// Distance culling runs only on calls where cullTimer has dropped to zero or below.
		// Starting from 300 at 70 per call, that happens on every fifth call (300 - 5 * 70 = -50).
		cullTimer -= SECOND_IN_TICKS;
		policeCounts[ 0 ] = 0;
		policeCounts[ 1 ] = 0;
		for ( int i = 0; i < 5; i++ )
		{
			for ( Actor n = actorLists[ i ]; n != null; n = nextNode )
			{
				// The successor is read before update and removeUnit, because removeUnit unlinks n
				// and hands it back to the pool.
				nextNode = n.next;
				
				n.update();
				
				if ( ( n.flags & 0x20 ) != 0 && n.attributes[ 0 ] != 6 && n.attributes[ 0 ] != 4 && !playerWasted && !playerBusted )
				{
					// Index 0 counts hunting units in state 9 and index 1 counts the others. The
					// spawners compare these counts against policeShare.
					policeCounts[ n.attributes[ 0 ] == 9 ? 0 : 1 ]++;
					if ( isOnScreen( n ) ) policeVisible = true;
				}
				if ( n.attributes[ 9 ] != 0 ) reorderQueue( n.attributes[ 10 ], n.attributes[ 9 ] );
				
				if ( cullTimer > 0 ||
						n.attributes[ 0 ] == 0 ||
						( n.stats[ 1 ] > 0 && n.stats[ 0 ] <= 0 ) ||
						( n.flags & 0x800 ) != 0 ||
					   n.attributes[ 6 ] == 2 || 
					   n.attributes[ 6 ] == 3 || 
					   ( n.flags & 0x800000 ) != 0 ) continue;

				if ( n.spawnKey == -1 ){
				
					int tempDistance;
					
					if ( scopeActive )
					{
						// In aiming mode the distance is measured in whole units (>> 8) from the
						// point 240, 269 past cameraFineX/cameraFineY: 15 * 0x1000 >> 8 = 240 and 269
						// * 0x100 >> 8 = 269. The sum stays squared.
						tempDistance = ( n.posX - ( cameraFineX + 15 * 0x1000 ) ) >> 8;
						tempDistance *= tempDistance;
						int tmpStrDist = ( n.posY - ( cameraFineY + 269 * 0x100 ) ) >> 8;
						tempDistance += tmpStrDist * tmpStrDist;
					}
					else
						tempDistance = player.distanceSquaredTo( n );

					if ( tempDistance > despawnDistances[ i ] ) removeUnit( i, n );

				} else {
				
					// The upper 16 bits of spawnKey name an area. A locked unit survives only while
					// that id is one of the four in cornerTiles.
					int uniqueId = n.spawnKey >> 16;
					boolean found = false;
					
					// locked units stay only while their area is one of the active ones
					for ( int counter = 0; !found && counter < 4; counter++ )
						if ( cornerTiles[ counter ] == uniqueId ) found = true;
					
					if ( !found ) removeUnit( i, n );

				}	
			}	
		}		

		if ( cullTimer <= 0 ) cullTimer = 300;
	}

	private static void drawTileSpritesAbove( int tile, int baseX, int baseY ) {
		int k, spriteX, spriteY;
		short[] data;
		
		// animatedDecorations holds records of 5 shorts: x, y, sprite, flags and one more. Only records
		// with flag bit 2 are drawn here.
		if ( animatedDecorations != null ) if ( animatedDecorations[ tile ] != null )
			for ( data = animatedDecorations[ tile ], k = 0; k < data.length; k += 5 )
			{
				spriteX = data[ k ] + baseX;
				spriteY = data[ k + 1 ] + baseY;
				
				if ( isOnScreen( spriteX, spriteY ) ) if ( ( data[ k + 3 ] & 2 ) != 0 )
					sprites[ 16 ].drawAnimationFrame( graphics, data[ k + 2 ], sprites[ 16 ].frameOf( data[ k + 2 ], paintCount ), spriteX + screenOffsetX, spriteY + screenOffsetY, 0, 0, 0 );
			}
		
		if ( twoFrameDecorations != null ) if ( twoFrameDecorations[ tile ] != null )
			for ( data = twoFrameDecorations[ tile ], k = 0; k < data.length; k += 3 )
			{
				spriteX = data[ k ] + baseX;
				spriteY = data[ k + 1 ] + baseY;
				
				if ( isOnScreen( spriteX, spriteY ) ) {
					
					// The frame is 3 + 2 * kind, plus 1 when the parity of kind matches the
					// phase. Example: kind 2 in phase gives 8, out of phase 7.
					int frameIndex = ( ( 3 + ( data[ k + 2 ] << 1 ) ) + ( ( ( data[ k + 2 ] & 1 ) == 0 ) == Actor.decorationPhase ? 1 : 0 ) );
					sprites[ 16 ].drawFrame( graphics, frameIndex, spriteX + screenOffsetX, spriteY + screenOffsetY, 0, 0, 0 );
				
				}
				
			}
		
	}		
	
	private static void drawTileSpritesBelow( int tile, int visibleCell, int baseX, int baseY ) {
		int k, spriteX, spriteY;
		short[] data;
		
		if ( animatedDecorations != null ) if ( animatedDecorations[ tile ] != null )
			for ( data = animatedDecorations[ tile ], k = 0; k < data.length; k += 5 )
			{
				spriteX = data[ k ] + baseX;
				spriteY = data[ k + 1 ] + baseY;
				
				if ( spriteX - 25 <= cameraPixelX + 240 && spriteY - 140 <= cameraPixelY + 269 + 18 && spriteX + 25 >= cameraPixelX && spriteY + 140 >= cameraPixelY )
					if ( ( data[ k + 3 ] >> 3 & 0xff ) == 0 || ( data[ k + 3 ] >> 3 & 0xff ) == visibleCell + 1 ) if ( ( data[ k + 3 ] & 4 ) != 0 )
						if ( data[ k + 2 ] != 9 && data[ k + 2 ] != 12 ) sprites[ 16 ].drawAnimationFrame( graphics, data[ k + 2 ], sprites[ 16 ].frameOf( data[ k + 2 ], paintCount ), spriteX + screenOffsetX, spriteY + screenOffsetY, 0, 0, 0 );
			}
		
	}

	private static void drawTriggerZones() {
		int debugCollisionRect[];
		int zoneLeft, zoneTop, zoneWidth, zoneHeight;
		
		if ( raceMode ) return;
		
		if ( triggerZones == null ) return;
		
		debugCollisionRect = triggerZones[ playerCellType ];
		if ( debugCollisionRect == null ) return;
		
		for ( int k = 0; k < debugCollisionRect.length; k += 5 )
		{
			debugCollisionRect[ k + 3 ]++;
			
			zoneLeft = debugCollisionRect[ k ];
			zoneTop = debugCollisionRect[ k + 1 ];
			// The low 16 bits hold the width and the high 16 bits the height. Example: 0x00200010
			// gives 16 by 32. The counter at k + 3 rises on every call, drawn or not.
			zoneWidth = debugCollisionRect[ k + 4 ] & 0xffff;
			zoneHeight = debugCollisionRect[ k + 4 ] >>> 16;
			zoneLeft += screenOffsetX;
			zoneTop += screenOffsetY;
			
			if ( zoneLeft <= 240 && zoneLeft + zoneWidth >= 0 && zoneTop <= 269 && zoneTop + zoneHeight >= 18 )
			{
				graphics.setColor( 0xff << 16 | 0 << 8 | 0 );
				graphics.drawRect( zoneLeft, zoneTop, zoneWidth, zoneHeight );
			}	}	}
	
	
	private static void clearUnits() {
		for ( int i = 0; i < 5; i++ )
		{
			for ( Actor n = actorLists[ i ], nextNode; n != null; n = nextNode )
			{
				nextNode = n.next;
				removeUnit( i, n );
			}
			actorLists[ i ] = null;
		}
	}

	/**
	 * Each actor is either in spawnPool[0 .. poolCount-1] or in exactly one list. This pops the
	 * pool top, pushes it at the list head, and returns null when the pool is empty.
	 */
	static Actor obtainUnit( int list ) {
		Actor go;
		
		if ( poolCount <= 0 ) return null;
		
		poolCount--;
		listSizes[ list ]++;
		go = spawnPool[ poolCount ];
		spawnPool[ poolCount ] = null;
		
		go.next = actorLists[ list ];
		actorLists[ list ] = go;
		if ( go.next != null ) go.next.prev = go;
		
		return go;	}

	
	/**
	 * go must currently be in list 2. It is unlinked there and pushed at the head of list 0.
	 */
	static void moveToFirstList( int id /*still no use*/, Actor go, int index ) {
		if ( go == actorLists[ 2 ] )
		{
			if ( ( actorLists[ 2 ] = go.next ) != null ) actorLists[ 2 ].prev = null;
		}
		else
		{
			go.prev.next = go.next;
			if ( go.next != null ) go.next.prev = go.prev;
		}
		listSizes[ 2 ]--;
		
		listSizes[ 0 ]++;
		go.next = actorLists[ 0 ];
		go.prev = null;
		actorLists[ 0 ] = go;
		if ( go.next != null ) go.next.prev = go;	}

	
	/**
	 * Every global reference to the actor is cleared first, so none of them keeps pointing at a
	 * pooled actor. cameraFocus falls back to player. go must belong to list, or the head test and
	 * listSizes go wrong.
	 */
	static void removeUnit( int list, Actor go ) {
		if ( go == aimTarget )
			aimTarget = null;
		if ( go == nearestCar )
			nearestCar = null;
		if ( go == shopDoor )
			shopDoor = null;
		if ( go == missionTarget )
			missionTarget = null;
		if ( go == cameraFocus )
			cameraFocus = player;
		
		if ( go == actorLists[ list ] )
		{
			if ( ( actorLists[ list ] = go.next ) != null ) actorLists[ list ].prev = null;
		}
		else
		{
			go.prev.next = go.next;
			if ( go.next != null ) go.next.prev = go.prev;
		}
		go.reset();
		
		listSizes[ list ]--;
		
		spawnPool[ poolCount ] = go;
		poolCount++;
	}


	private static Actor findClosestUnit( int fromX, int fromY ) {
		int closeDistance, dstance;
		Actor closestGuy = null, guy = actorLists[ 3 ];
		
		// Only units closer to the player than 7776 qualify, and a distance of 0 is ignored.
		// Returns null when none qualifies.
		closeDistance = 7776;
		
		for ( ; guy != null; guy = guy.next )
			if ( ( guy.flags & 4 ) == 0 && guy.stats[ 0 ] > 0 )
				if ( ( dstance = guy.distanceSquaredTo( player ) ) > 0 && dstance < closeDistance )
				{
					closeDistance = dstance;
					closestGuy = guy;
				}
		
		return closestGuy;
	}


	/**
	 * Each case is a half-plane test on the offset from reference to testing. The boundary lines
	 * are vertical or horizontal, or have slope ±1/2, ±1 or ±2. Values outside 0..15 give false.
	 */
	private static boolean isInDirection( Actor reference, Actor testing, int direction ) {
		int positiveXDelta, positiveYDelta;
	
		positiveXDelta = testing.posX - reference.posX;
		positiveYDelta = testing.posY - reference.posY;
	
		switch ( direction )
		{
		case 0: if ( positiveXDelta >  0 ) return true;
			break;
		case 1: if ( positiveYDelta <  positiveXDelta << 1 ) return true;
			break;
		case 2: if ( positiveYDelta <  positiveXDelta ) return true;
			break;
		case 3: if ( positiveYDelta << 1 <  positiveXDelta ) return true;
			break;
		case 4: if ( positiveYDelta <  0 ) return true;
		
		case 5: if ( positiveYDelta << 1 <  -positiveXDelta ) return true;
			break;
		case 6: if ( positiveYDelta <  -positiveXDelta ) return true;
			break;
		case 7: if ( positiveYDelta <  -positiveXDelta << 1 ) return true;
			break;
		case 8: if ( positiveXDelta < 0 ) return true;
			break;
		case 9: if ( positiveYDelta >  positiveXDelta << 1 ) return true;
			break;
		case 10: if ( positiveYDelta >  positiveXDelta ) return true;
			break;
		case 11: if ( positiveYDelta << 1 >  positiveXDelta ) return true;
			break;
		case 12: if ( positiveYDelta > 0 ) return true;
			break;
		case 13: if ( positiveYDelta << 1 >  -positiveXDelta ) return true;
			break;
		case 14: if ( positiveYDelta >  -positiveXDelta ) return true;
			break;
		case 15: if ( positiveYDelta > -positiveXDelta << 1 ) return true;
			break;
		default:
			break;
		}
		
		return false;
	}


	
	private static Actor findAimTarget( Actor aimingActor, int unused, int closeDistance ) {
		int dstance, bestDistance, scanDirection, scanList, priority, flags;
		Actor go, closestGuy = null;
		
		bestDistance = closeDistance;
		priority = 0;
		
		if ( aimingActor.attributes[ 0 ] == 4 )
		{
			if ( keyStates[ 6 ] > 0 ) player.attributes[ 5 ] = 6;
			// With states[0] equal to 4 the direction comes from states[1] and lies in 0..14;
			// otherwise it is a multiple of 4.
			scanDirection = aimingActor.attributes[ 1 ] % 15;
		}
		else
		{
			scanDirection = ( player.facingQuarter() << 2 );
		}
			
		
		// Lists 2 and 3 are scanned in order. A hit in list 2 returns at once, so list 3 is
		// searched only when list 2 yields nothing.
		for ( scanList = 2; scanList != 4; scanList++ )
		{
			for ( go = actorLists[ scanList ]; go != null; go = go.next )
			{
				if ( go.stats[ 0 ] <= 0 || go.attributes[ 0 ] == 11 ) continue;
				
				flags = go.flags;
				
				if ( aimingActor == player && ( go.attributes[ 6 ] == 2 || go.attributes[ 6 ] == 3 || ( go.flags & 0x800000 ) != 0 ) ) continue;
				if ( wantedLevel == 0 && ( flags & 0x20 ) != 0 && closestGuy != null && ( closestGuy.flags & 0x20 ) == 0 ) continue;
				
				// once a higher priority target was found, only units of that kind or better still count
				switch ( priority )
				{
				case 0:
					break;
				case 1:
					if ( go.attributes[ 6 ] > 4 || ( flags & 0x20 ) != 0 || ( flags & 0x800 ) != 0 ) break;
					continue;
				case 2:
					if ( ( flags & 0x20 ) != 0 || ( flags & 0x800 ) != 0 ) break;
					continue;
				case 3:
					if ( ( flags & 0x800 ) != 0 ) break;
					continue;
				default:
					continue;
				}
				
				if ( isInDirection( aimingActor, go, scanDirection ) && ( dstance = go.distanceSquaredTo( player ) ) > 0 && dstance < closeDistance
						&& ( dstance < bestDistance || closestGuy != null && ( closestGuy.flags & 0x20 ) != 0 && wantedLevel == 0 || go.attributes[ 6 ] > 4 && priority < 1 ) )
				{
					if ( wantedLevel != 0 && ( flags & 0x20 ) != 0 )
					{
						if ( priority > 2 || dstance > bestDistance ) continue;
						priority = 2;
					}
					else if ( ( flags & 0x800 ) != 0 )
					{
						if ( priority > 3 || dstance > bestDistance ) continue;
						priority = 3;
					}
					else if ( go.attributes[ 6 ] > 4 )
					{
						if ( priority > 1 || dstance > bestDistance ) continue;
						priority = 1;
					}

					bestDistance = dstance;
					closestGuy = go;
				}

			}	
			if ( closestGuy != null )
			{
				return closestGuy;
			}	}	


		// aimTarget wins if it is alive, in the chosen direction, and closer to the player than the
		// unit found.
		if ( aimTarget != null )
			if ( aimTarget.stats[ 0 ] > 0 )
				if ( isInDirection( aimingActor, aimTarget, scanDirection ) )
					if ( closestGuy == null ||
							closestGuy.distanceSquaredTo( player ) > aimTarget.distanceSquaredTo( player ) )
						return aimTarget;


		return closestGuy;
	}



	/**
	 * Sprites get a margin of 25 sideways and 140 vertically. In aiming mode the fixed-point
	 * camera rectangle is scaled with >> 8.
	 */
	private static boolean isOnScreen( int x, int y ) {
			if ( !scopeActive )
			{
				if ( x + 25 > cameraPixelX
					&& y + 140 > cameraPixelY
					&& x - 25 < cameraPixelX + 240
					&& y - 140 < cameraPixelY + 269 ) return true;
				
				return false;
			}
			
			if ( x + 25 > ( cameraFineX + aimXFixed ) >> 8
					&& y + 140 > ( cameraFineY + aimYFixed ) >> 8
					&& x - 25 < ( cameraFineX + aimXFixed + scopeWidthFixed ) >> 8
					&& y - 140 < ( cameraFineY + aimYFixed + scopeHeightFixed ) >> 8 ) return true;
			
			return false;
	}

	
	private static void updateSpawns() {
		
		if ( ( pedestrianSpawnTimer -= SECOND_IN_TICKS ) <= 0 ) {

			trySpawnPedestrian();
			pedestrianSpawnTimer = 500 + randomRange( 0, 500 );
			
		}
		
		if ( ( carSpawnTimer -= SECOND_IN_TICKS ) <= 0 ) {

			// trySpawnCar returns true when it could not place a unit, so this loop retries
			// up to three times and stops after the first unit it does spawn.
			for ( int r = 0; r < 3 && trySpawnCar(); r++ )
			{
				
			}
			
			carSpawnTimer = 300 + randomRange( 0, 1000 );
			
		}
		
		// policeWaveTimer runs down from +limit to below -limit, then restarts at +limit. It is positive
		// for roughly the first half of each cycle, and only then do forced attackers spawn.
		// Example: policeWaveSeconds 2 gives 2000; at 70 per call it stays positive for 28 of the 58
		// calls in a cycle.
		if ( ( policeWaveTimer -= SECOND_IN_TICKS ) < -policeWaveSeconds[ wantedLevel ] * 1000 ) {
			policeWaveTimer = policeWaveSeconds[ wantedLevel ] * 1000;
		}
		
		
	}

	
	private static boolean trySpawnPedestrian() {
		int available;
		
		available = maxPedestrians - listSizes[ 2 ];
		if ( available > 0 )
		{
			int r, k, z, tries, cell, pathLen, base_x, base_y, levelIdx;
			
			tries = 0;
		
			r = randomRange( 0, 4 );
			levelIdx = cornerTileTypes[ r ];
			if ( pedestrianPoints[ levelIdx ] == null ){
				levelIdx = playerCellType;
				if ( pedestrianPoints[ levelIdx ] == null )
					return false;
			}

			base_x = tileToX( cornerTiles[ r ] ) << 8;
			base_y = tileToY( cornerTiles[ r ] ) << 8;
			
			if ( ( pathLen = pedestrianPoints[ levelIdx ].length / 5 ) == 0 ) return false;
			cell = randomRange( 0, pathLen );
			
			// look for a free path point that is out of view but not too far away
			do
			{
				cell++;
				cell %= pathLen;
				
				k = Actor.pathX( levelIdx, cell ) + base_x;
				z = Actor.pathY( levelIdx, cell ) + base_y;
		
				if ( scopeActive )
				{
					int dx = ( k >> 8 ) - ( cameraFineX + 15 * 0x1000 >> 8 );
					int dy = ( z >> 8 ) - ( cameraFineY + 269 * 0x100 >> 8 );
					r = dx * dx + dy * dy;
				}
				else
					r = player.squaredDistanceTo( k, z );
			
			} while ( tries++ < pathLen && 
					( isInView( k - 3072, z - 6144 ) ||
						isInView( k + 3072, z ) ||
						r < 0 || 
						r > despawnDistances[ 2 ] * 18 ) );
			
			if ( tries >= pathLen ) return false;
		
			k = Actor.pathX( levelIdx, cell ) + base_x;
			z = Actor.pathY( levelIdx, cell ) + base_y;
			
			Actor go;
			// Attack is forced only while policeWaveTimer is positive and the state-9 share of list 2 is
			// at most policeShare percent. Example: 2 of 10 gives 20.
			boolean attack = policeWaveTimer > 0 && listSizes[ 2 ] != 0 && policeCounts[ 0 ] * 100 / listSizes[ 2 ] <= policeShare;
			// The spawn point is jittered by about -3 to +4 whole units (-768 >> 8 = -3).
			int spawnX = k + randomRange( -768, 1024 );
			int spawnY = z + randomRange( -768, 1024 );
			initUnit( go = obtainUnit( 2 ), spawnX, spawnY, attack, -1 );
			
			go.setPath( levelIdx, cell );
			
			go.setDirection( randomRange( 0, 4 ) << 2 );
			
			return false;
		}
		
		return false;
	}

	static void initUnit( Actor go, int x, int y, boolean attack, int uid ) {	
		
		int auto, kind, gradeRoll;
		byte unitGrade;

		auto = 0;
		
		if ( attack )
			kind = 1;
		else if ( randomRange( 0, 100 ) > 40 )
			kind = 0;
		else
		{
			kind = 2;
			auto = 1;
		}
	
		go.init( (byte)9, x >> 8, y >> 8, sprites[ 2 ], kind, (byte)1, 1, pedestrianSpeeds[ kind ], 85, 35, -1 );
		if ( attack )
		{
			go.flags |= 0x20;
			if ( wantedLevel < 3 )
				go.attributes[ 3 ] = 1;
			else if ( wantedLevel == 3 )
				go.attributes[ 3 ] = 2;
			else
				go.attributes[ 3 ] = 4;

			go.attributes[ 8 ] = (byte)( go.attributes[ 3 ] - 1 );
			return;
		}
			
		if ( auto != 0 )
		{
			go.attributes[ 3 ] = 0;

			if ( randomRange( 0, 100 ) < 60 ) go.attributes[ 8 ] = (byte)randomRange( 6, 8 );
			return;
		}
	
		gradeRoll = randomRange( 0, 100 );
		unitGrade = 0;
		
		// Only units that are neither attack nor auto kinds advance this counter.
		if ( ++armedSpawnCounter >= 20 )
		{
			// every 20th unit gets the top grade
			unitGrade = 3;
			go.flags |= 0x20000;
			armedSpawnCounter = 0;
		}
		else
		{
			// progressPercent is scaled onto the table length. Example: length 5 and
			// progressPercent 60 give entry 3; 100 gives the last entry.
			if ( gradeRoll < huntChances[ Math.min( progressPercent * huntChances.length / 100, huntChances.length - 1 ) ] )
			{
				go.setBehavior( (byte)7, player );
				gradeRoll = randomRange( pedestrianWeaponWeights[ 0 ], 100 );
			}
			
			// pick the grade from the cumulative weights
			while ( gradeRoll >= 0 )
			{
				gradeRoll -= pedestrianWeaponWeights[ unitGrade ];
				unitGrade++;
			}
			if ( unitGrade > 0 ) unitGrade--;
		}
		
		go.attributes[ 3 ] = unitGrade;

		if ( randomRange( 0, 100 ) < 60 )
		{
			if ( randomRange( 0, 100 ) < 50 && unitGrade > 0 )
			{
				go.attributes[ 8 ] = (byte)( unitGrade - 1 );
				return;
			}
			go.attributes[ 8 ] = (byte)randomRange( 6, 8 );
		}
		
	}

	private static boolean trySpawnCar() {
		int available, base, r, z, d, nextNode, closestWaypoint, minDistance, dir, gw, tries, step, dx, dy;
		boolean blocked;
		Actor go, other;
		
		available = maxCars - listSizes[ 3 ];
		if ( available > 0 )
		{
			base = cornerTiles[ randomRange( 0, 4 ) ];
			
			if ( roadNodes != null && roadNodes[ base ] != null )
			{
				if ( ( available = roadNodes[ base ].length / 7 ) == 0 ) return false;
			
				d = 0;
				minDistance = 0xfffffff;
				closestWaypoint = -1;
				for ( nextNode = 0; nextNode < available; nextNode++ )
				{
					if ( scopeActive )
					{
						r = ( Actor.waypointX( base, nextNode ) >> 8 ) - ( cameraFineX + 15 * 0x1000 >> 8 );
						r *= r;
						z = ( Actor.waypointY( base, nextNode ) >> 8 ) - ( cameraFineY + 269 * 0x100 >> 8 );
						r += z * z;
					}
					else
						r = player.squaredDistanceTo( Actor.waypointX( base, nextNode ), Actor.waypointY( base, nextNode ) );
					if ( r < minDistance && r > 0 )
					{
						minDistance = r;
						closestWaypoint = nextNode;
					}	}
				
				if ( ( nextNode = closestWaypoint ) == -1 ) return true;
		
				// Type 0 is forced only while policeWaveTimer is positive and the share of hunting units
				// in list 3 is below policeShare. This is a strict test, unlike the one in
				// trySpawnPedestrian.
				if ( policeWaveTimer > 0 && listSizes[ 3 ] != 0 && policeCounts[ 1 ] * 100 / listSizes[ 3 ] < policeShare )
					d = 0;
				else
				{
					d = randomRange( 1, carModelCount );
					rareModelCounter++;
					// A type flagged 1 in vehicleModels is dropped to the one below until rareModelCounter
					// reaches 10; then it is allowed once and the counter restarts.
					if ( vehicleModels[ vehicleSet ][ d * 3 + 1 ] == 1 )
					{
						if ( rareModelCounter < 10 )
							d--;
						else
							rareModelCounter = 0;
					}
				}
		
				go = obtainUnit( 3 );
		
				go.attributes[ 14 ] = (byte)d;
		
				go.init( (byte)7, player.posX >> 8, player.posY >> 8, sprites[ carModels[ d * 3 ] ], carModels[ ( d * 3 ) + 1 ], (byte)1, 3, 3300, 500, 40, -1 );
		
				if ( d == 0 )
				{
					go.flags |= 0x20;
					go.attributes[ 8 ] = 1;
				}
				else if ( randomRange( 0, 100 ) < 5 )
					go.attributes[ 8 ] = 0;
				else if ( randomRange( 0, 100 ) - 5 < 10 )
					go.attributes[ 8 ] = (byte)randomRange( 6, 8 );
				
				dir = randomRange( 0, 4 );
				gw = roadNodes[ base ][ nextNode * 7 + 2 ];
				tries = 0;
				step = 5;
				
				// try the open directions of the waypoint until the unit can be placed unseen and without overlapping
				do
				{
					dir++;
					dir %= 4;
		
					// Bit 2 << (dir * 2) of the waypoint's third value marks direction dir as
					// open. dir ^ 2 is the opposite direction, and << 2 maps it onto the 16
					// direction steps.
					if ( ( gw & 2 << ( dir << 1 ) ) != 0 )
					{
						short cellInfo;
						byte anchorLevel;
						int anchorCell;
						
						go.setDirection( ( dir ^ 2 ) << 2 );
						go.placeOnTile( base, nextNode, dir );
						go.stopMoving();
		
						anchorLevel = (byte)( ( cellInfo = Actor.neighbourTile( base, nextNode, dir ) ) >>> 8 );
						if ( ( anchorCell = cellInfo & 0xff ) >= 0 && anchorLevel >= 0 )
						{
							dx = Actor.lanePointX( anchorLevel, anchorCell, dir, 0 ) - go.posX;
							dy = Actor.lanePointY( anchorLevel, anchorCell, dir, 0 ) - go.posY;
							step = 0;
						}
						else
						{
							dx = 0;
							dy = 0;
							step = 5;
						}
		
						// Each pass moves the unit by dx * step / 5, with step rising to 5, until
						// it neither overlaps another attacker nor is on screen.
						do
						{
							go.posX += dx * step / 5; 
							go.posY += dy * step / 5;
							
							blocked = false;
							for ( other = actorLists[ 3 ]; other != null; other = other.next )
								if ( other != go && other.overlaps( go ) ) {
									blocked = true;
									break;
								}
						} while ( ++step <= 5 && ( blocked || isOnScreen( go ) ) );
					}
				} while ( tries++ < 4 && step >= 5 );
		
				if ( tries >= 4 )
				{
					removeUnit( 3, go );
					return true;
				}
				
				go.attributes[ 15 ] = (byte)( ( dir ^ 2 ) << 2 );
				go.setRoute( base, nextNode, dir );
				go.setLimit( frameDelay );
		
				// The overlap test is repeated after setRoute and setLimit, against the placed
				// position.
				for ( other = actorLists[ 3 ]; other != null; other = other.next )
					if ( other != go && other.overlaps( go ) ) {
						removeUnit( 3, go );
						return true;
					}
		
				return false;
			}
			
			return false;
		}
		
		return false;
	}

    /**
     * Respawns the stored actors of one map cell, skipping entries whose actor still exists. Each
     * section marks live entries in a first pass and clears those marks in the second, so the
     * tables hold no marks between calls.
     */
    private static void spawnTileEntities(int cellType, int cell) {
        // Base position of the cell
        int baseX = tileToX(cell);
        int baseY = tileToY(cell);

        // Type 6 actors
        if (parkedCars != null && parkedCars[cellType] != null) {
            short[] tileItemData = parkedCars[cellType];
            for (Actor actor = actorLists[3]; actor != null; actor = actor.next) {
                // Mark the entries whose actor is still alive in this cell
                if (actor.attributes[0] == 6 && (actor.flags & 0x800) == 0 && actor.spawnKey != -1 && actor.spawnKey >> 16 == cell) {
                    // The entry number is taken from bits 8-15 of spawnKey.
                    tileItemData[(actor.spawnKey >> 8 & 0xFF) * 3 + 2] |= 0x4000;
                }
            }

            for (int i = 0; i < tileItemData.length; i += 3) {  // 3 shorts per entry
                if ((tileItemData[i + 2] & 0x4000) == 0) {
                    int itemIndex = tileItemData[i + 2] & 0xFF;
                    // An item whose first carModels value is -1 is not spawned.
                    if (carModels[itemIndex * 3] != -1) {
                        Actor newItemActor = obtainUnit(3);
                        newItemActor.init((byte)6, tileItemData[i] + baseX, tileItemData[i + 1] + baseY, sprites[carModels[itemIndex * 3]], carModels[itemIndex * 3 + 1], (byte)1, 3, 3300, 500, 40, -1);
                        newItemActor.attributes[14] = (byte)itemIndex;
                        newItemActor.setDropPickup((tileItemData[i + 2]) >> 8);
                        newItemActor.refresh();
                        // Packs list index, entry number and cell
                        newItemActor.spawnKey = cellType & 0xFF | ((i / 3 & 0xFF) << 8) | ((cell & 0xFF) << 16);
                    }
                } else {
                    tileItemData[i + 2] &= ~0x4000;  // Clear the mark for the next pass
                }
            }
        }

        // Type 11 actors
        if (shopDoors != null && shopDoors[cellType] != null) {
            short[] doors = shopDoors[cellType];
            for (Actor actor = actorLists[2]; actor != null; actor = actor.next) {
                if (actor.attributes[0] == 11 && (actor.flags & 0x800) == 0 && actor.spawnKey != -1 && actor.spawnKey >> 16 == cell) {
                    doors[(actor.spawnKey >> 8 & 255) * 6 + 2] |= 128;  // Still alive
                }
            }

            for (int i = 0; i < doors.length; i += 6) {  // 6 shorts per entry
                if ((doors[i + 2] & 128) == 0) {
                    // A negative field 3 always spawns. Otherwise its high byte must be this cell
                    // and unlockedDoors at its low 4 bits non-zero.
                    if (doors[i + 3] < 0 || doors[i + 3] >> 8 == cell && unlockedDoors[doors[i + 3] & 15] != 0) {
                        Actor door = obtainUnit(2);
                        door.init((byte)11, doors[i] + baseX, doors[i + 1] + baseY, sprites[2], doors[i + 2], (byte)1, 0, -1, -1, 35, -1);
                        // Index 2, entry 3 and cell 5 pack to 2 | 3 << 8 | 5 << 16 = 328450. Each
                        // part must fit in 0-255, or the cell test in the marking pass no longer
                        // matches.
                        door.spawnKey = cellType & 0xFF | (((i / 6) & 0xFF) << 8) | ((cell & 0xFF) << 16);
                    }
                } else {
                    doors[i + 2] &= ~128;  // Clear the mark for the next pass
                }
            }
        }

        // Further type 11 actors
        if (!raceMode && buildingDoors != null && buildingDoors[cellType] != null) {
            // Spawned only while raceMode is false.
            short[] blocked = buildingDoors[cellType];
            for (Actor actor = actorLists[2]; actor != null; actor = actor.next) {
                if (actor.attributes[0] == 11 && (actor.flags & 0x800) == 0 && actor.spawnKey != -1 && actor.spawnKey >> 16 == cell) {
                    blocked[(actor.spawnKey >> 8 & 255) * 6 + 2] |= 128;  // Still alive
                }
            }

            for (int i = 0; i < blocked.length; i += 6) {  // 6 shorts per entry
                if ((blocked[i + 2] & 128) == 0) {
                    if (blocked[i + 3] < 0 || blocked[i + 3] >> 8 == cell && unlockedDoors[blocked[i + 3] & 15] != 0) {
                        Actor blocker = obtainUnit(2);
                        blocker.init((byte)11, blocked[i] + baseX, blocked[i + 1] + baseY, sprites[2], blocked[i + 2], (byte)1, 0, -1, -1, 35, -1);
                        blocker.spawnKey = cellType & 0xFF | (((i / 6) & 0xFF) << 8) | ((cell & 0xFF) << 16);
                    }
                } else {
                    blocked[i + 2] &= ~128;  // Clear the mark for the next pass
                }
            }
        }

        // Type 1 actors
        if (animatedDecorations != null && animatedDecorations[cellType] != null) {
            short[] traps = animatedDecorations[cellType];
            for (int actorType = 0; actorType < 2; actorType++) {  // Lists 0 and 1
                for (Actor actor = actorLists[actorType]; actor != null; actor = actor.next) {
                    if (actor.attributes[0] == 1 && (actor.flags & 0x800) == 0 && actor.spawnKey != -1 && actor.spawnKey >> 16 == cell) {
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
                        trap.init((byte)1, traps[i] + baseX, traps[i + 1] + baseY, sprites[16], traps[i + 2], (byte)1, 0);
                        if (traps[i + 4] == 1) {
                            trap.flags |= 8;
                        }
                        trap.spawnKey = cellType & 0xFF | (((i / 5) & 0xFF) << 8) | ((cell & 0xFF) << 16);
                    }
                } else {
                    traps[i + 2] &= ~128;  // Clear the mark for the next pass
                }
            }
        }

        // Type 2 actors
        if (pickupSpawns != null && pickupSpawns[cellType] != null) {
            short[] spikes = pickupSpawns[cellType];
            for (Actor actor = actorLists[0]; actor != null; actor = actor.next) {
                if (actor.attributes[0] == 2 && (actor.flags & 0x800) == 0 && actor.spawnKey != -1 && actor.spawnKey >> 16 == cell) {
                    spikes[((actor.spawnKey >> 8 & 255) << 2) + 2] |= 128;  // Still alive
                }
            }

            for (int i = 0; i < spikes.length; i += 4) {  // 4 shorts per entry
                if (spikes[i + 3] < 0 || spikes[i + 3] == cell) {
                    if ((spikes[i + 2] & 128) == 0) {
                        Actor spike = obtainUnit(0);
                        spike.init((byte)2, spikes[i] + baseX, spikes[i + 1] + baseY, sprites[17], spikes[i + 2], (byte)0, 0);
                        spike.spawnKey = cellType & 0xFF | (((i / 4) & 0xFF) << 8) | ((cell & 0xFF) << 16);
                    } else {
                        spikes[i + 2] &= ~128;  // Clear the mark for the next pass
                    }
                }
            }
        }
    }

    static void addBullet(int startX, int startY, int velX, int velY, Actor entity) {
        short spreadRange;

        // Find an available slot for the new mover
        int moverIndex = 0;
        // A slot is free when its x is -1. With none free, slot 0 is overwritten and its owner
        // replaced.
        while (moverIndex < bullets.length && bullets[moverIndex] != -1) {
            moverIndex += 6;  // Move to the next slot
        }

        // If no slot is found, reuse the first one
        if (moverIndex == bullets.length) {
            moverIndex = 0;
        }

        bullets[moverIndex] = startX;
        bullets[moverIndex + 1] = startY;
        bullets[moverIndex + 2] = velX;
        bullets[moverIndex + 3] = velY;
        bullets[moverIndex + 4] = entity.attributes[3];
        bullets[moverIndex + 5] = 1;  // Age

        // Spread depends on the weapon and on who fires
        if (entity == player) {
            spreadRange = playerShotSpreads[bullets[moverIndex + 4]];
        } else {
            spreadRange = npcShotSpreads[bullets[moverIndex + 4]];
        }

        // Apply random spread to the velocity
        bullets[moverIndex + 2] += randomRange(-spreadRange, spreadRange);
        bullets[moverIndex + 3] += randomRange(-spreadRange, spreadRange);

        // Store the entity associated with this mover
        bulletOwners[moverIndex / 6] = entity;
    }


    static void spawnEffect(int x, int y, int type) {
        // Type 1 is drawn and expired only while bloodEnabled, so one added now would hold its slot.
        if (!bloodEnabled && type == 1) {
            return;
        }

        // Type 0 also pushes nearby actors.
        if (type == 0) {
            if (scopeActive) {
                pushEntities(x, y, 0, 36 << 8, player);
            } else {
                pushEntities(x, y, 0, 36 << 8, null);
            }
        }

        // Find an available slot in the effect list to store the new effect.
        int index = 0;
        // Same slot rule as movers: an x of -1 marks a free slot, and slot 0 is overwritten when
        // all are full.
        while (index < effectSlots.length && effectSlots[index] != -1) {
            index += 4;  // Move to the next slot (each effect uses 4 integers).
        }

        // If no available slot, reuse the first one.
        if (index == effectSlots.length) {
            index = 0;
        }

        // Initialize the effect in the found slot.
        effectSlots[index] = x;       // X position of the effect.
        effectSlots[index + 1] = y;   // Y position of the effect.
        effectSlots[index + 2] = type; // Type of the effect.
        effectSlots[index + 3] = 0;   // Elapsed time.
    }

    private static void updateMovers() {
        // Update active movers
        for (int i = 0; i < bullets.length; i += 6) {
            if (bullets[i] >= 0) {  // Check if the mover is active
                // The target is the velocity times 70, the same tick that advances age and effect
                // time.
                int newX = bullets[i] + bullets[i + 2] * 70;
                int newY = bullets[i + 1] + bullets[i + 3] * 70;
                boolean collision;

                do {
                    collision = false;

                    int dx = newX - bullets[i];
                    int dy = newY - bullets[i + 1];

                    // Each sub-step moves at most 8 << 8 (8 pixels), so a fast mover is tested
                    // along its path instead of jumping over thin targets. For example, dx = 20 <<
                    // 8 goes 8, 8, then 4 pixels.
                    int stepX = (dx > 0 ? 1 : (dx == 0 ? 0 : -1)) * Math.min(Math.abs(dx), 8 << 8);
                    int stepY = (dy > 0 ? 1 : (dy == 0 ? 0 : -1)) * Math.min(Math.abs(dy), 8 << 8);

                    // Movers from the player, or from an actor with state[6] of 3, hit other
                    // actors; all others can only hit the player.
                    if (bulletOwners[i / 6] == player || bulletOwners[i / 6].attributes[6] == 3) {
                        // Test lists 3 down to 1, each up to the player or an actor with state 3
                        for (int k = 3; !collision && k >= 1; k--) {
                            for (Actor entity = actorLists[k]; !collision && entity != null && entity != player && entity.attributes[6] != 3; entity = entity.next) {
                                collision = tryHit(i, entity, stepX, stepY);
                            }
                        }
                    } else {
                        // Only the player can be hit
                        collision = tryHit(i, player, stepX, stepY);
                    }

                    // On a hit, tryHit has already cleared the mover, so the position is not
                    // advanced.
                    if (!collision) {
                        bullets[i] += stepX;
                        bullets[i + 1] += stepY;
                    }
                } while (!collision && (bullets[i] != newX || bullets[i + 1] != newY));

                // Deactivate out-of-bounds movers
                if (bullets[i] >> 8 > cameraPixelX + 240 || bullets[i + 1] >> 8 > cameraPixelY + 269 ||
                        bullets[i] >> 8 < cameraPixelX || bullets[i + 1] >> 8 < cameraPixelY) {
                    // Movers leaving the 240 by 269 pixel area from cameraPixelX, cameraPixelY are freed.
                    bullets[i] = -1;
                    bullets[i + 1] = -1;
                }

                bullets[i + 5] += 70;
            }
        }

        // Update active effects
        for (int i = 0; i < effectSlots.length; i += 4) {
            if (effectSlots[i] != -1) {
                effectSlots[i + 3] += 70;

                // Types 1 and 2 expire here, type 1 only while bloodEnabled. Types 0 and 3 expire in
                // drawEffects once their animation runs out.
                if ((effectSlots[i + 2] == 2 && effectSlots[i + 3] > 300) ||
                        (bloodEnabled && effectSlots[i + 2] == 1 && effectSlots[i + 3] > 400)) {
                    effectSlots[i] = -1;
                }
            }
        }
    }


    /**
     * newX and newY are step offsets from the mover's position. Returns true with the mover
     * cleared on any contact, even when the damage rounds to 0.
     */
    private static boolean tryHit(int mover, Actor target, int stepOffsetX, int stepOffsetY) {
        if (target.intersects(bullets[mover], bullets[mover + 1],
                bullets[mover] + stepOffsetX, bullets[mover + 1] + stepOffsetY)) {

            // Damage falls off with the mover's age.
            int hitDamage = (bulletDamages[bullets[mover + 4]] / Math.max(bullets[mover + 5], 100));
            // Age below 100 counts as 100. A table value of 500 gives 5 up to age 100, and 500 /
            // 281 = 1 at age 281. A result of 0 skips both the hit and the effect.
            if (hitDamage != 0) {
                int particleType = 0;

                if ((bloodEnabled && target.attributes[0] == 9) || target.attributes[0] == 5) {
                    particleType = 1;
                }

                // Spawn the effect and apply damage to the target.
                spawnEffect(target.getCenterX(), target.getCenterY(), particleType);
                // Only the low 8 bits of the amount are kept, packed above kind 6.
                target.handleEvent(6 | ((hitDamage & 0xFF) << 8), bulletOwners[mover / 6]);
            }

            // If the mover is of a specific type, push nearby entities.
            if (bullets[mover + 4] == 5) {
                // 33750 >> 8 is 131 pixels of radius, with strength 35 and the player credited.
                pushEntities(bullets[mover], bullets[mover + 1], 35, 33750, player);
            }

            // Deactivate the mover.
            bullets[mover] = -1;
            bullets[mover + 1] = -1;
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

        for(int i = 0; i < effectSlots.length; i += 4) {
            if (effectSlots[i] != -1) {
                xPos = (effectSlots[i] >> 8) + screenOffsetX;
                yPos = (effectSlots[i + 1] >> 8) + screenOffsetY;

                if (effectSlots[i + 2] == 0) {
                    // One frame per 70 of time, which is one per update; the slot is freed once
                    // past the last frame.
                    frame = effectSlots[i + 3] / 70;
                    constant = sprites[21].getFrameCount(0);

                    if (frame >= constant) {
                        effectSlots[i] = -1;
                    } else {
                        sprites[21].drawAnimationFrame(graphics, 0, frame, xPos, yPos, 0, 0, 0);
                    }
                } else if (bloodEnabled && effectSlots[i + 2] == 1) {
                    graphics.setColor(16711680);
                    // rise starts at -3 and spread at 0, so the five dots start 3 pixels up in a V
                    // and drift down and apart from the middle one.
                    rise = (effectSlots[i + 3] - 120) / 40;
                    spread = effectSlots[i + 3] / 40;

                    for(int ii = 0; ii < 5; ++ii) {
                        graphics.fillRect(xPos + (ii - 2) * 3 + (ii - 2 > 0 ? 1 : ii - 2 == 0 ? 0 : -1) * spread, yPos + rise + -Math.abs(ii - 2) * 3, 2, 2);
                    }
                } else if (effectSlots[i + 2] == 2) {
                    graphics.setColor(16776960 + randomRange(40, 256));
                    frame = effectSlots[i + 3] / 80;
                    constant = frame * randomRange(1, 4);

                    for(int j = 0; j < 5; ++j) {
                        // + binds tighter than &, so this is (j * 3 + i) & 15, one of 16 x, y
                        // pairs in Actor.directionVectors.
                        dirIndex = j * 3 + i & 15;
                        graphics.fillRect(xPos + Actor.directionVectors[dirIndex << 1] * constant, yPos + Actor.directionVectors[(dirIndex << 1) + 1] * constant, 2, 2);
                    }
                } else if (effectSlots[i + 2] == 3) {
                    frame = effectSlots[i + 3] / 100;
                    constant = sprites[20].getFrameCount(26);

                    if (frame >= constant) {
                        effectSlots[i] = -1;
                    } else {
                        sprites[20].drawAnimationFrame(graphics, 26, frame, xPos, yPos, 0, 0, 0);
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
                int dx = actor.posX - x >> 8;
                int dy = actor.posY - y >> 8;
                // An actor on the same pixel as the centre has no direction and is skipped.
                if (dx == 0 && dy == 0) {
                    actor = actor.next;
                    continue;
                }

                int distSq = dx * dx + dy * dy;
                int radiusSq = (radius >> 8) * (radius >> 8);
                if (distSq < radiusSq) {
                    // The divide by radiusSq * frameDelay comes before the multiply by strength,
                    // so the truncation happens there; reordering changes the results. The << 1
                    // and / 3 scale by two thirds.
                    int force = (Actor.typeStats[0][6] * (radiusSq - distSq) / (radiusSq * frameDelay) * strength << 1) / 3;
                    // The force is split by the shares of |dx| and |dy|; the + 1 keeps the divisor
                    // above 0.
                    int pushX = force * dx / (Math.abs(dx) + Math.abs(dy) + 1) << 8;
                    int pushY = force * dy / (Math.abs(dx) + Math.abs(dy) + 1) << 8;
                    if (list == 3) {
                        if (pushX != 0 || pushY != 0) {
                            if (actor.attributes[0] == 7) {
                                actor.setBehavior((byte)9, source);
                            }

                            // A larger stats[8] divides the push; the + 1 avoids dividing by zero.
                            actor.velX += pushX / ((actor.stats[8] >> 8) + 1) * 12 / 18;
                            actor.velY += pushY / ((actor.stats[8] >> 8) + 1) * 12 / 18;
                            applyKnockback(actor, source);
                        }

                        if (source == player) {
                            addWantedHeat(1);
                        }

                        actor.addImpact((radiusSq - distSq) * strength / radiusSq);
                    } else {
                        if (strength > 0 && (pushX != 0 || pushY != 0)) {
                            // -25, -257 and -513 clear flag bits 8 and 16, 256, and 512.
                            actor.flags &= -25;
                            actor.flags &= -257;
                            actor.flags &= -513;
                            if (actor.attributes[0] != 4) {
                                actor.flags |= 1024;
                            }

                            if (actor.attributes[0] == 5) {
                                playerInControl = false;
                                nearestCar = null;
                                aimTarget = null;
                                aimTimer = 0;
                            }

                            actor.velX += pushX / 35 * 12 / 18;
                            actor.velY += pushY / 35 * 12 / 18;
                            applyKnockback(actor, source);
                            // Face the direction of the push
                            if (actor.attributes[0] == 9) {
                                if (Math.abs(actor.velX) > Math.abs(actor.velY)) {
                                    if (actor.velX > 0) {
                                        actor.attributes[1] = 0;
                                    } else {
                                        actor.attributes[1] = 8;
                                    }
                                } else if (actor.velY > 0) {
                                    actor.attributes[1] = 12;
                                } else {
                                    actor.attributes[1] = 4;
                                }
                            }

                            actor.refresh();
                        }

                        if (source == player) {
                            addWantedHeat(1);
                        }

                        // The amount is (radiusSq - 3 * distSq) * strength / radiusSq, clamped at
                        // 0 beyond about 0.58 of the radius. With radius 36 pixels, distance 10
                        // and strength 35: (1296 - 300) * 35 / 1296 = 26.
                        actor.handleEvent(10 | Math.max(0, (radiusSq - distSq * 3) * strength / radiusSq) << 8, source);
                    }
                }

                // After the player the walk jumps to list 2; ++list below then moves on to list 3.
                if (actor == player) {
                    actor = actorLists[2];
                    continue;
                }
                actor = actor.next;
            }
            actor = actorLists[++list];
        }
    }

    /**
     * Runs reset() but keeps position, facing and angle. If the actor is then blocked, it takes
     * action 0 with the motion reset() left; otherwise its velocities and height come back.
     */
    private static void applyKnockback(Actor actor, Actor source) {
        int savedX = actor.posX;
        int savedY = actor.posY;
        int savedVelX = actor.velX;
        int savedVelY = actor.velY;
        int savedPosZ = actor.posZ;
        int savedVelZ = actor.velZ;
        byte savedDirection = actor.attributes[1];
        int savedAngle = actor.heading;
        actor.reset();
        actor.posX = savedX;
        actor.posY = savedY;
        actor.attributes[1] = savedDirection;
        actor.heading = savedAngle;
        if (actor.isBlocked(false)) {
            actor.setMoveState(0);
        } else {
            actor.velX = savedVelX;
            actor.velY = savedVelY;
            actor.posZ = savedPosZ;
            actor.velZ = savedVelZ;
            if (actor.attributes[0] == 7) {
                actor.setBehavior((byte)9, source);
            }

        }
    }

    private static void clearCache() {
        tilesetSheet = null;
        terrainBits = null;
    }

    private static void clearBuffers() {
        // terrainBits is dropped here only when chunkTiles is set; clearCache drops it
        // regardless.
        if (chunkTiles != null) {
            chunkTiles = null;
            chunkTileFlips = null;
            terrainBits = null;
        }
    }

    /**
     * Cells are numbered row by row, cellsPerRow to a row. With cellsPerRow 10, cell 23 is column
     * 3, row 2, so x = 3 * cellWidthPx pixels.
     */
    static int tileToX(int cell) {
        return cell % cellsPerRow * cellWidthPx;
    }

    static int tileToY(int cell) {
        return cell / cellsPerRow * cellHeightPx;
    }

    /**
     * Takes 8.8 positions. For non-negative x, x / cellWidthPx >> 8 equals the pixel column divided
     * by cellWidthPx.
     */
    static int tileIndex(int x, int y) {
        return (x / cellWidthPx >> 8) + (y / cellHeightPx >> 8) * cellsPerRow;
    }

    static int tileType(int x, int y) {
        return mapCells[tileIndex(x, y)] & 31;
    }

    /**
     * Bits 5-7 of the cell byte, offset by 7 per level; tileType uses the low 5 bits.
     */
    private static int tileVariant(int x, int y) {
        return (mapCells[tileIndex(x, y)] >> 5 & 7) + cityIndex * 7;
    }

    // Returns the 2-bit collision value at a fixed-point position; 3 outside the map.
    static int collisionAt(int x, int y) {
        // Negative coordinates return 3, as does anything past the map.
        if (x >= 0 && y >= 0) {
            // Positions are 8.8 fixed point. Collision cells are 18 pixels, and each map cell
            // holds tileCols by tileRows of them. With tileCols 4 and x = 100 << 8: col 5,
            // cellX 1, localX 1.
            int col = (x >> 8) / 18;
            int row = (y >> 8) / 18;
            if (col < tileCols * cellsPerRow && row < tileRows * cellRows) {
                int cellX = col / tileCols;
                int cellY = row / tileRows;
                int localX = col % tileCols;
                int localY = row % tileRows;
                int cell = cellX + cellY * cellsPerRow;
                int tile = mapCells[cell] & 0x1f;
                int local = localX + localY * tileCols;
                // Each tile type owns tileCount 2-bit entries, four to a byte, first in the top
                // bits. Entry 5 is in byte 1, shifted by (3 - 1) * 2 = 4.
                int bit = tile * tileCount + local;
                return terrainBits[bit / 4] >> ((3 - (bit & 3)) << 1) & 3;
            }
            return 3;
        }
        return 3;
    }

    private static void drawDepthQueue(int queue) {
        int head;
        if ((head = queueHeads[queue]) == 0) {
            return;
        }

        // Drawing starts at the head, smallest depth first, so later actors overdraw earlier ones.
        int slot = head;
        do {
            Actor actor;
            if ((actor = queuedActors[slot]) == player) {
                if ((player.flags & 256) == 0 && !scopeActive) {
                    player.draw();
                }
            } else if (scopeActive && recoilOffset == 0 && queue == 1 && keyStates[6] > 0 && !reloadPending && player.actionTimer >= shotInterval) {
                // Draw a red dot at the screen centre, then the actor; if the dot is covered, the actor is targeted
                offscreenGraphics.setColor(16711680);
                offscreenGraphics.drawLine(scopeWidth / 2, scopeHeight / 2, scopeWidth / 2, scopeHeight / 2);
                actor.draw();
                // Reads back the single pixel at the screen centre after each actor is drawn. The
                // dot is redrawn before every actor, so each is tested on its own, and the last
                // covering actor in draw order wins.
                offscreenImage.getRGB(pixelBuffer, 0, 1, scopeWidth / 2, scopeHeight / 2, 1, 1);
                // getDisplayColor gives the colours as the device stores them, so the comparison
                // still works on displays with fewer colours.
                int red = offscreenGraphics.getDisplayColor(16711680);
                int grey = offscreenGraphics.getDisplayColor(6579300);
                int pixel;
                if ((pixel = pixelBuffer[0] & 16777215) != red && pixel != grey) {
                    scopeTarget = actor;
                }
            } else {
                actor.draw();
            }
        } while ((slot = queueLinks[slot] & 255) != head);

        // Same condition as the picking branch, so at most one shot is fired per pass over queue
        // 1.
        if (scopeActive && queue == 1 && recoilOffset == 0 && keyStates[6] > 0 && !reloadPending && player.actionTimer >= shotInterval) {
            if (scopeTarget != null) {
                // 10246 is 6 | 40 << 8: hit kind 6 with amount 40 in bits 8-15, the same packing
                // tryHit uses.
                scopeTarget.handleEvent(10246, player);
            } else {
                spawnEffect(cameraFineX + aimXFixed + scopeWidthFixed / 2, cameraFineY + aimYFixed + scopeHeightFixed / 2, 0);
            }

            // Each shot uses up one roundsLeft. At 0, reloadPending blocks further shots, and charge
            // has to climb back to shotInterval before the next one.
            --roundsLeft;
            player.actionTimer = 0;
            if (roundsLeft == 0) {
                reloadPending = true;
            }

            recoilSpeed = 54;
            player.velX = 0;
            player.velY = 0;
            redrawBits |= 4;
        }

    }

    private static void clearQueues() {
        queueLinks = null;
        queuedActors = null;
    }

    // Each queue is a circular list of slots sorted by depth; queueLinks holds the previous slot
    // in bits 8-15 and the next slot in bits 0-7, free slots chain through queueLinks. Slot 0 means none.
    static byte enqueue(byte queue, Actor actor) {
        // Returns slot 0 when no free slot is left, and the actor is then not queued; dequeue
        // ignores slot 0, so callers can pass it back as is.
        if (freeSlotHead == 0) {
            return 0;
        } else {
            int slot = freeSlotHead;
            // A free slot's queueLinks holds the next free slot as a whole value, not as packed
            // links.
            freeSlotHead = queueLinks[slot];
            queuedActors[slot] = actor;
            int head;
            if ((head = queueHeads[queue]) != 0) {
                int depth = actor.getCenterY();
                int current = head;

                // The new slot goes in before the first entry whose centerY is at least its own.
                // If there is none, the walk wraps back to the head and the slot lands before it,
                // which is the tail of the circle.
                do {
                    if (queuedActors[current].getCenterY() >= depth) {
                        // Going in before the head means the new slot has the smallest depth, so
                        // it becomes the head and is drawn first.
                        if (current == head) {
                            queueHeads[queue] = slot;
                        }
                        break;
                    }
                } while ((current = queueLinks[current] & 255) != head);

                // Splices slot between prev and current. For example, prev 4, current 7 and slot 9
                // give queueLinks[4] a low byte of 9, queueLinks[7] a high byte of 9, and queueLinks[9]
                // = 4 << 8 | 7 = 1031.
                int prev = queueLinks[current] >>> 8;
                queueLinks[prev] = queueLinks[prev] & '\uff00' | slot;
                queueLinks[current] = slot << 8 | queueLinks[current] & 255;
                queueLinks[slot] = prev << 8 | current;
            } else {
                queueHeads[queue] = slot;
                // A lone slot links to itself both ways.
                queueLinks[slot] = slot << 8 | slot;
            }

            return (byte)slot;
        }
    }

    // Moves a slot to its place after its actor's y changed.
    private static void reorderQueue(byte queue, byte slot) {
        int link;
        int next = (link = queueLinks[slot]) & 255;
        int prev;
        // Equal neighbours mean the queue holds one or two slots, and nothing is moved.
        if ((prev = link >>> 8) == next) {
            return;
        }

        int depth = queuedActors[slot].posY;
        int head = queueHeads[queue];
        // At most one walk runs: backwards when the previous slot is deeper, forwards when the
        // next one is shallower.
        if (slot != head && queuedActors[prev].posY > depth) {
            // Unlink, then walk backwards
            queueLinks[prev] = queueLinks[prev] & '\uff00' | next;
            queueLinks[next] = prev << 8 | queueLinks[next] & 255;
            for (; queuedActors[prev].posY > depth; prev = queueLinks[prev] >>> 8) {
                // Passing the head means the slot belongs in front of everything. It becomes the
                // head, and prev steps back to the tail so the splice below puts it between the
                // tail and the old head.
                if (prev == head) {
                    queueHeads[queue] = slot;
                    prev = queueLinks[prev] >>> 8;
                    break;
                }
            }

            int after = queueLinks[prev] & 255;
            queueLinks[prev] = queueLinks[prev] & '\uff00' | slot;
            queueLinks[after] = slot << 8 | queueLinks[after] & 255;
            queueLinks[slot] = prev << 8 | after;
            return;
        }

        if (next != head && queuedActors[next].posY < depth) {
            // Unlink, then walk forwards
            queueLinks[prev] = queueLinks[prev] & '\uff00' | next;
            queueLinks[next] = prev << 8 | queueLinks[next] & 255;
            // The head must move off the unlinked slot first. Otherwise the walk below never meets
            // the head and loops forever when every other actor is shallower.
            if (slot == queueHeads[queue]) {
                queueHeads[queue] = next;
                head = next;
            }

            // Stops at the first slot not shallower than the actor, or back at the head, in which
            // case the slot goes in at the tail.
            while (queuedActors[next].posY < depth && (next = queueLinks[next] & 255) != head) {}

            int before = queueLinks[next] >>> 8;
            queueLinks[before] = queueLinks[before] & '\uff00' | slot;
            queueLinks[next] = slot << 8 | queueLinks[next] & 255;
            queueLinks[slot] = before << 8 | next;
        }
    }

    static void dequeue(byte queue, byte slot) {
        // A negative queue or slot 0, which enqueue returns when full, is ignored.
        if (queue >= 0 && slot != 0) {
            int link;
            int next = (link = queueLinks[slot]) & 255;
            int prev;
            // A slot linking to itself was the only entry, so the queue becomes empty.
            if ((prev = link >>> 8) == slot) {
                queueHeads[queue] = 0;
            } else {
                queueLinks[prev] = queueLinks[prev] & '\uff00' | next;
                queueLinks[next] = prev << 8 | queueLinks[next] & 255;
                if (slot == queueHeads[queue]) {
                    queueHeads[queue] = next;
                }
            }

            // The freed slot goes to the front of the free chain.
            queueLinks[slot] = freeSlotHead;
            freeSlotHead = slot;
        }

    }

    private static void buildMiniMap() {
        if (offscreenImage == null) {
            offscreenImage = Image.createImage(270, 288);
            offscreenGraphics = offscreenImage.getGraphics();
            System.gc();
        }

        // Map 1 gets no mini map, only the reset below.
        if (bufferMode != 1) {
            // Scale is in 1/256 pixel per tile, fitting the map width into 240 px (61440 = 240 <<
            // 8) and the height into 268 px (68608 = 268 << 8). It is capped at 256, so a tile
            // never covers more than one pixel. Example: 480 tiles across gives 128, two tiles per
            // pixel.
            mapScaleX = 61440 / (cellsPerRow * tileCols);
            mapScaleY = 68608 / (cellRows * tileRows);
            if (mapScaleX > 256) mapScaleX = 256;
            if (mapScaleY > 256) mapScaleY = 256;
            // Chunk types are laid out left to right, wrapping after as many as fit in the 270 px
            // width.
            int chunksPerLine = 270 / tileCols;

            for(int chunk = 0; chunk < chunkTiles.length / tileCount; ++chunk) {
                int baseX = (chunk % chunksPerLine) * tileCols;
                int baseY = (chunk / chunksPerLine) * tileRows;

                for(int col = 0; col < tileCols; ++col) {
                    for(int row = 0; row < tileRows; ++row) {
                        int tile = chunkTiles[chunk * tileCount + col + row * tileCols] & 0xff;
                        // Each tile has a 2-bit palette index, four to a byte.
                        offscreenGraphics.setColor(mapColors[terrainBits[tile / 4] >> ((3 - (tile & 3)) << 1) & 3]);
                        offscreenGraphics.fillRect(baseX + col * mapScaleX / 256, baseY + row * mapScaleY / 256, 1, 1);
                    }
                }
            }
        }

        // The buffer now holds the mini map, so the next viewport update must redraw every tile.
        cachedTileX = -1;
        cachedTileY = -1;
    }

    /**
     * Ends are exclusive and clamped to the map's size in tiles; an empty range returns before the
     * clip is touched.
     */
    private static void redrawRegion(int startX, int startY, int endX, int endY) {
        if (endX > cellsPerRow * tileCols) {
            endX = cellsPerRow * tileCols;
        }

        if (endY > cellRows * tileRows) {
            endY = cellRows * tileRows;
        }

        if (startX == endX || startY == endY) return;

        offscreenGraphics.setClip(0, 0, 270, 288);

        for(int x = startX; x < endX; ++x) {
            for(int y = startY; y < endY; ++y) {
                drawTile(x, y);
            }
        }

    }

    private static void updateTileBuffer() {
        if (scopeActive) {
            int firstCol = (aimX + cameraPixelX) / 18;
            int firstRow = (aimY + cameraPixelY) / 18;
            // This covers the visible tiles plus one partial tile at each edge. Example: scopeWidth
            // 100 gives 99/18 + 2 = 7 tiles, 126 px.
            int span = (scopeWidth - 1) / 18 + 2;

            for(int col = firstCol; col < firstCol + span; ++col) {
                for(int row = firstRow; row < firstRow + span; ++row) {
                    // Negative indices are skipped; indices past the far map edge still reach
                    // drawTile, which fills them with the out-of-map colour.
                    if (col >= 0 && row >= 0) {
                        drawTile(col, row);
                    }
                }
            }

        } else {
            if (bufferMode != builtBufferMode) {
                cachedTileX = -1;
                cachedTileY = -1;
                buildMiniMap();
                builtBufferMode = bufferMode;
            }

            // Map 22 keeps whatever the buffer holds and skips tile scrolling.
            if (bufferMode != 22) {
                int scrollX = cameraPixelX;
                int scrollY = cameraPixelY;
                int tileX = scrollX / 18;
                int tileY = scrollY / 18;
                int prevTileX = lastCameraX / 18;
                int prevTileY = lastCameraY / 18;
                if (tileX != cachedTileX || tileY != cachedTileY) {
                    // A reset to -1, or a jump of at least a buffer width (15 tiles) or height (16
                    // tiles), leaves nothing reusable, so the whole 15x16 buffer is redrawn.
                    if (cachedTileX == -1 && cachedTileY == -1 || Math.abs(tileX - prevTileX) >= 270 / 18 || Math.abs(tileY - prevTileY) >= 288 / 18) {
                        redrawRegion(tileX, tileY, tileX + 270 / 18, tileY + 288 / 18);
                    } else {
                        // Draw the edge strips only — the previous redraw left the interior tiles valid.
                        int lowX = scrollX >= lastCameraX ? prevTileX : tileX;
                        int lowY = scrollY >= lastCameraY ? prevTileY : tileY;
                        // Scrolling right or down makes the previous tile the low edge and the
                        // current tile the high edge; scrolling left or up swaps them, so lowX is
                        // never above highX.
                        int highX = tileX + prevTileX - lowX;
                        int highY = tileY + prevTileY - lowY;
                        // The column strip covers the columns that just came into view. Example:
                        // moving from tile column 10 to 12 redraws columns 25 and 26; moving from
                        // 12 to 10 redraws columns 10 and 11.
                        int stripStartX = lastCameraX < scrollX ? lowX + 270 / 18 : lowX;
                        int stripEndX = stripStartX - lowX + highX;
                        // If the camera moved within the same tile column, the strip would be
                        // empty, so it is widened to the single edge column on the side being
                        // scrolled toward.
                        if (stripStartX == stripEndX) {
                            if (scrollX > lastCameraX) {
                                --stripStartX;
                            } else if (scrollX < lastCameraX) {
                                ++stripEndX;
                            }
                        }

                        // This always works out to tileY, so the column strip spans exactly the 16
                        // rows now visible.
                        int stripTop = lastCameraY <= scrollY ? highY : lowY;
                        int stripStartY = lastCameraY < scrollY ? lowY + 288 / 18 : lowY;
                        int stripEndY = lastCameraY < scrollY ? highY + 288 / 18 : highY;
                        if (stripStartY == stripEndY) {
                            if (scrollY > lastCameraY) {
                                --stripStartY;
                            } else if (scrollY < lastCameraY) {
                                ++stripEndY;
                            }
                        }

                        redrawRegion(stripStartX, stripTop, stripEndX, stripTop + 288 / 18);
                        // The row strip covers only the visible columns outside the column strip,
                        // so the corner where both strips meet is drawn once. With no vertical
                        // movement its range is empty and redrawRegion returns at once.
                        redrawRegion(highX, stripStartY, lowX + 270 / 18, stripEndY);
                    }

                    cachedTileX = tileX;
                    cachedTileY = tileY;
                }

                lastCameraX = scrollX;
                lastCameraY = scrollY;
            }
        }
    }

    private static void drawTile(int tileX, int tileY) {
        int tileData;
        if (tileX < cellsPerRow * tileCols && tileX >= 0 && tileY < cellRows * tileRows && tileY >= 0) {
            int chunkX = tileX / tileCols;
            int chunkY = tileY / tileRows;
            int localX = tileX % tileCols;
            int localY = tileY % tileRows;
            int chunk = chunkX + chunkY * cellsPerRow;
            int chunkType = mapCells[chunk] & 0x1f;
            int local = localX + localY * tileCols;
            // Flags are 2 bits per tile, four to a byte, with the first tile in the high bits, and
            // tileCount/4 bytes per chunk type. Example: local 5 reads byte flagBase + 1, shifted
            // right by 4.
            int flagBase = chunkType * (tileCount / 4);
            int tile = chunkTiles[chunkType * tileCount + local] & 0xff;
            // Low 16 bits: tile frame; bits 16-17: flip flags.
            tileData = tile | (chunkTileFlips[flagBase + local / 4] >>> ((3 - local % 4) << 1) & 3) << 16;
        } else {
            // Out-of-map tiles get -1, which is drawn as a flat colour and never as a frame.
            tileData = -1;
        }

        int frame = tileData & 0xffff;
        int flags = tileData >> 16;
        int worldX = tileX * 18;
        int worldY = tileY * 18;
        int drawX;
        int drawY;
        if (!scopeActive) {
            // The buffer wraps: tile column x lands at x mod 15 and row y at y mod 16, matching
            // 270x288 px = 15x16 tiles of 18 px. Example: tile (20, 33) is drawn at (90, 18).
            drawX = tileX % 15 * 18;
            drawY = tileY % 16 * 18;
        } else {
            drawX = worldX - (aimX + cameraPixelX);
            drawY = worldY - (aimY + cameraPixelY);
        }

        // These are computed before the flip offsets below, so the decoration clip stays on this
        // tile's cell.
        int shiftX = worldX - drawX;
        int shiftY = worldY - drawY;
        if (tileData == -1) {
            offscreenGraphics.setColor(12303325);
            offscreenGraphics.fillRect(drawX, drawY, 18, 18);
        } else {
            // Each flip bit moves the origin by a full tile; both bits are also passed on to
            // drawFrame.
            if ((flags & 1) != 0) {
                drawX += 18;
            }

            if ((flags & 2) != 0) {
                drawY += 18;
            }

            tilesetSheet.drawFrame(offscreenGraphics, frame, drawX, drawY, flags, 0, 0);
        }

        if (tileDecorations == null) return;
        short[][] decorations = tileDecorations;
        // Coordinates are passed in 8.8 fixed point, as elsewhere in this class.
        int decorChunk = tileIndex(worldX << 8, worldY << 8);
        int decorType = mapCells[decorChunk] & 0x1f;
        if (decorations[decorType] == null) return;

        SpriteSheet decorSheet = sprites[18];
        int originX = tileToX(decorChunk);
        int originY = tileToY(decorChunk);
        // The clip limits decorations to this tile's cell, so a decoration spanning several tiles
        // is drawn piece by piece as each tile is redrawn.
        offscreenGraphics.setClip(worldX - shiftX, worldY - shiftY, 18, 18);

        // Entries are five shorts: x and y relative to the chunk origin, frame, transform, owner.
        // A negative owner draws on every chunk of this type; otherwise it draws only on the chunk
        // with that index.
        for(int entry = 0; entry < decorations[decorType].length; entry += 5) {
            short owner;
            if ((owner = decorations[decorType][entry + 4]) < 0 || owner == decorChunk) {
                int objX = decorations[decorType][entry] + originX;
                int objY = decorations[decorType][entry + 1] + originY;
                short frameIndex = decorations[decorType][entry + 2];
                short transform = decorations[decorType][entry + 3];
                byte width = decorSheet.frameWidths[frameIndex];
                byte height = decorSheet.frameHeights[frameIndex];
                if (objX < worldX + 18 && objX + width > worldX && objY < worldY + 18 && objY + height > worldY) {
                    decorSheet.drawFrame(offscreenGraphics, frameIndex, objX - shiftX, objY - shiftY, transform, 0, 0);
                }
            }
        }

        offscreenGraphics.setClip(0, 0, 270, 288);
    }

    /**
     * Clamps the region to the viewport and draws nothing if it ends up empty. Anchor 20 is TOP |
     * LEFT.
     */
    private static void drawImageClipped(int clipX, int clipY, int regionWidth, int regionHeight, int destX, int destY) {
        if (clipX < 0) {
            regionWidth += clipX;
            clipX = 0;
        }

        if (clipY < GameCanvas.clipY) {
            regionHeight -= GameCanvas.clipY - clipY;
            clipY = GameCanvas.clipY;
        }

        if (clipX + regionWidth > 0 + clipWidth) {
            regionWidth = 0 + clipWidth - clipX;
        }

        if (clipY + regionHeight > GameCanvas.clipY + clipHeight) {
            regionHeight = GameCanvas.clipY + clipHeight - clipY;
        }

        if (regionWidth <= 0 || regionHeight <= 0) return;

        graphics.setClip(clipX, clipY, regionWidth, regionHeight);
        graphics.drawImage(offscreenImage, destX, destY, 20);
    }

    static void drawWrappedSprite(SpriteSheet sheet, int frameIndex, int flipFlags, int posX, int posY, int depth) {
        // The buffer origin is the camera position rounded down to a tile, and wrapX/wrapY is
        // where that tile sits in the wrapping buffer. A sprite crossing the right or bottom seam
        // is drawn again, shifted by 270 or 288, with each copy clipped to its quadrant. Example:
        // cameraPixelX 300 gives originX 288, wrapX 18, restX 252.
        sheet.getCorners(scratchCoords, frameIndex, 0, posX, posY, 0, 0, 0);
        int originX = cameraPixelX / 18 * 18;
        int originY = cameraPixelY / 18 * 18;
        int left = (scratchCoords[0] >> 8) - originX;
        int top = (scratchCoords[1] >> 8) - originY;
        int relX = (posX >> 8) - originX;
        int relY = (posY >> 8) - originY;
        int wrapX = originX % 270;
        int wrapY = originY % 288;
        int drawX = relX + wrapX;
        int drawY = relY + wrapY;
        int right = left + (scratchCoords[2] - scratchCoords[0] >> 8);
        int bottom = top + (scratchCoords[3] - scratchCoords[1] >> 8);
        int restX = 270 - wrapX;
        int restY = 288 - wrapY;
        if (left < restX && top < restY) {
            offscreenGraphics.setClip(wrapX, wrapY, restX, restY);
            sheet.drawAnimationFrame(offscreenGraphics, frameIndex, 0, drawX, drawY, 0, 0, 0);
        }

        if (right > restX && top < restY) {
            offscreenGraphics.setClip(0, wrapY, wrapX, restY);
            sheet.drawAnimationFrame(offscreenGraphics, frameIndex, 0, drawX - 270, drawY, 0, 0, 0);
        }

        if (right > restX && bottom > restY) {
            offscreenGraphics.setClip(0, 0, wrapX, wrapY);
            sheet.drawAnimationFrame(offscreenGraphics, frameIndex, 0, drawX - 270, drawY - 288, 0, 0, 0);
        }

        if (left < restX && bottom > restY) {
            offscreenGraphics.setClip(wrapX, 0, restX, wrapY);
            sheet.drawAnimationFrame(offscreenGraphics, frameIndex, 0, drawX, drawY - 288, 0, 0, 0);
        }

        offscreenGraphics.setClip(0, 0, 270, 288);
    }

    /**
     * Draws `steps` parallel lines, each one pixel right and half a pixel down from the one
     * before, with the same seam copies as drawWrappedSprite. Example: steps 3 gives offsets
     * (0,0), (1,0), (2,1).
     */
    static void drawWrappedLine(int x1, int y1, int x2, int y2, int steps, int color) {
        int originX = cameraPixelX / 18 * 18;
        int originY = cameraPixelY / 18 * 18;
        int relX = (x1 >> 8) - originX;
        int relY = (y1 >> 8) - originY;
        int wrapX = originX % 270;
        int wrapY = originY % 288;
        int startX = relX + wrapX;
        int startY = relY + wrapY;
        int endX = startX + (x2 - x1 >> 8);
        int endY = startY + (y2 - y1 >> 8);
        offscreenGraphics.setColor(color);
        offscreenGraphics.setClip(wrapX, wrapY, 270 - wrapX, 288 - wrapY);

        for(int step = 0; step < steps; ++step) {
            offscreenGraphics.drawLine(startX + step, startY + step / 2, endX + step, endY + step / 2);
        }

        // The copy beyond both seams is tried only when the line also crosses the right seam.
        if (startX > 270 - wrapX || endX > 270 - wrapX) {
            offscreenGraphics.setClip(0, wrapY, wrapX, 288 - wrapY);

            for(int step = 0; step < steps; ++step) {
                offscreenGraphics.drawLine(startX + step - 270, startY + step / 2, endX + step - 270, endY + step / 2);
            }

            if (startY > 288 - wrapY || endY > 288 - wrapY) {
                offscreenGraphics.setClip(0, 0, wrapX, wrapY);

                for(int step = 0; step < steps; ++step) {
                    offscreenGraphics.drawLine(startX + step - 270, startY + step / 2 - 288, endX + step - 270, endY + step / 2 - 288);
                }
            }
        }

        if (startY > 288 - wrapY || endY > 288 - wrapY) {
            offscreenGraphics.setClip(wrapX, 0, 270 - wrapX, wrapY);

            for(int step = 0; step < steps; ++step) {
                offscreenGraphics.drawLine(startX + step, startY + step / 2 - 288, endX + step, endY + step / 2 - 288);
            }
        }

        offscreenGraphics.setClip(0, 0, 270, 288);
    }

    /**
     * This is a fixed-point test against the 240x269 px view (61440 = 240 << 8, 68864 = 269 << 8);
     * points on the edges count as outside.
     */
    private static boolean isInView(int posX, int posY) { return posX < cameraFineX + 61440 && posY < cameraFineY + 68864 && posX > cameraFineX && posY > cameraFineY; }

    /**
     * hitBox[2] and [3] are subtracted from the position to give the box's left and top, and [4]
     * and [5] are added for its right and bottom. Returns true when the box overlaps the view at
     * all; free mode tests the sub-rectangle at aimXFixed/aimYFixed instead.
     */
    public static boolean isOnScreen(Actor actor) {
        if (!scopeActive) {
            return actor.posX - actor.hitBox[2] + actor.hitBox[4] > cameraFineX && actor.posY - actor.hitBox[3] + actor.hitBox[5] > cameraFineY && actor.posX - actor.hitBox[2] < cameraFineX + 61440 && actor.posY - actor.hitBox[3] < cameraFineY + 68864;

        } else {
            return actor.posX - actor.hitBox[2] + actor.hitBox[4] > cameraFineX + aimXFixed && actor.posY - actor.hitBox[3] + actor.hitBox[5] > cameraFineY + aimYFixed && actor.posX - actor.hitBox[2] < cameraFineX + aimXFixed + scopeWidthFixed && actor.posY - actor.hitBox[3] < cameraFineY + aimYFixed + scopeHeightFixed;
        }
    }

    private static void setCamera(int posX, int posY) {
        cameraFineX = posX;
        cameraFineY = posY;
        cameraFineX = Math.max(0, cameraFineX);
        cameraFineY = Math.max(0, cameraFineY);
        // Shift binds looser than minus, so the limit is (worldWidthPx - 241) << 8. Example: a
        // 540 px wide map gives 299 << 8 = 76544.
        cameraFineX = Math.min(cameraFineX, worldWidthPx - 240 - 1 << 8);
        cameraFineY = Math.min(cameraFineY, worldHeightPx - 269 - 1 << 8);
        cameraPixelX = cameraFineX >> 8;
        cameraPixelY = cameraFineY >> 8;
        // The target equals the position and speed is zero, so following starts at rest.
        cameraTargetX = cameraFineX;
        cameraTargetY = cameraFineY;
        cameraSpeedX = 0;
        cameraSpeedY = 0;
        // This forces a full buffer redraw on the next viewport update.
        cachedTileX = -1;
        cachedTileY = -1;
        if (gameState != 6) {
            updateTileBuffer();
        }

    }

    private static void followCameraFocus() {
        // Modes 2 and 3 are script-driven and left alone here. Mode 0 with an idle player (flag 8
        // clear, no velocity) stops scrolling.
        if (cameraMode != 3 && cameraMode != 2) {
            if (cameraMode == 0 && (player.flags & 8) == 0 && player.velX == 0 && player.velY == 0) {
                cameraSpeedX = 0;
                cameraSpeedY = 0;
            } else {
                int lead;
                if ((cameraFocus.flags & 3) == 3) {
                    lead = cameraFocus.speed * 12 / 18 * 10 / Actor.typeStats[0][6];
                } else {
                    lead = 10;
                }

                // The integer part of the focus velocity is scaled by 18/12, i.e. 1.5.
                cameraSpeedX = (cameraFocus.velX >> 8) * 18 / 12;
                cameraSpeedY = (cameraFocus.velY >> 8) * 18 / 12;
                // For 200 ms after directionChangeMillis the camera does not lead the player.
                if (cameraFocus == player && frameStartMillis - directionChangeMillis >= 0L && frameStartMillis - directionChangeMillis < 200L) {
                    lead = 0;
                    cameraSpeedX = 0;
                    cameraSpeedY = 0;
                }

                // Angles are in 256ths of a turn: facing[1] << 4 spreads 16 facings over them, and
                // sin(64 - a) gives the cosine.
                int sinValue = sin(256 - (cameraFocus.attributes[1] << 4));
                int cosValue = sin(64 - (256 - (cameraFocus.attributes[1] << 4)));
                int offsetX = 0;
                int offsetY = 0;
                if (sinValue != 0) {
                    offsetX = (sinValue >= 0 ? 1 : -1) * 18 * 256;
                }

                if (cosValue != 0) {
                    offsetY = (sinValue >= 0 ? 1 : -1) * 18 * 256;
                }

                // Subtracting 30720 (120 << 8) and 34432 (134.5 << 8) puts the focus at the centre
                // of the 240x269 view.
                cameraTargetX = offsetX + cameraFocus.getCenterX() - 30720 + lead * 18 / 12 * 240 * sinValue / 50;
                cameraTargetY = offsetY + cameraFocus.getCenterY() - 34432 + lead * 18 / 12 * 269 * cosValue / 50;
            }

        }
    }

    private static void centerOn(Actor actor) {
        int actorX = actor.getCenterX();
        int actorY = actor.getCenterY();
        int playerX = player.posX;
        int playerY = player.posY;
        // The camera aims at the midpoint between actor and player. The clamps below keep its left
        // and top edges within 222 and 251 px of the player on either side (view size minus one
        // tile).
        cameraTargetX = (actorX + playerX) / 2 - 30720;
        cameraTargetY = (actorY + playerY) / 2 - 34432;
        cameraTargetX = Math.min(cameraTargetX, playerX + 61440 - 18 * 256);
        cameraTargetY = Math.min(cameraTargetY, playerY + 68864 - 18 * 256);
        cameraTargetX = Math.max(cameraTargetX, playerX - 61440 + 18 * 256);
        cameraTargetY = Math.max(cameraTargetY, playerY - 68864 + 18 * 256);
        cameraSpeedX = 0;
        cameraSpeedY = 0;
    }

    /**
     * Advances to the next record and applies it. Each record is [length, opcode, args...], with
     * length counting the shorts after it; scriptOffset < 0 means start at record 0. Returns true
     * once the script has run out, after handing the camera back to the player.
     */
    private static boolean advanceCutscene() {
        short[] script = cutsceneScripts[scriptIndex];
        if (scriptOffset < 0) {
            scriptOffset = 0;
        } else {
            scriptOffset += script[scriptOffset] + 1;
        }

        if (scriptOffset >= script.length) {
            cameraMode = 0;
            cameraFocus = player;
            return true;
        }

        // Opcodes 3, 5 and 4 switch to smooth scrolling (mode 2) and fall through to 0, 2 and 1
        // respectively.
        switch(script[scriptOffset + 1]) {
            case 3:
            case 5:
                cameraMode = 2;
            case 0:
            case 2:
                // Opcodes 2 and 5 focus the player. Opcodes 0 and 3 search the list chosen by the
                // argument (0 gives list 2, 1 gives list 3, 2 gives list 0) for an actor with flag
                // 0x800 and a matching tag.
                if (script[scriptOffset + 1] != 5 && script[scriptOffset + 1] != 2) {
                    int listIndex = -1;
                    if (script[scriptOffset + 2] == 0) {
                        listIndex = 2;
                    } else if (script[scriptOffset + 2] == 1) {
                        listIndex = 3;
                    } else if (script[scriptOffset + 2] == 2) {
                        listIndex = 0;
                    }

                    Actor actor;
                    for(actor = actorLists[listIndex]; actor != null && ((actor.flags & 0x800) == 0 || actor.tag != script[scriptOffset + 3]); actor = actor.next) {
                        ;
                    }

                    cameraFocus = actor;
                } else {
                    cameraFocus = player;
                }

                cameraTargetX = cameraFocus.getCenterX() - 30720;
                cameraTargetY = cameraFocus.getCenterY() - 34432;
                break;
            case 4:
                cameraMode = 2;
            case 1:
                // Kind 3 centres on an object's box; kind 4 uses a sprite offset within a chunk.
                if (script[scriptOffset + 2] == 3) {
                    cameraTargetX = getPosX(script[scriptOffset + 4], script[scriptOffset + 3]) + (getSlotWidth(script[scriptOffset + 4], script[scriptOffset + 3]) / 2 << 8);
                    cameraTargetY = getPosY(script[scriptOffset + 4], script[scriptOffset + 3]) + (getSlotHeight(script[scriptOffset + 4], script[scriptOffset + 3]) / 2 << 8);
                } else if (script[scriptOffset + 2] == 4) {
                    short chunk = script[scriptOffset + 4];
                    int chunkType = mapCells[chunk] & 0x1f;
                    cameraTargetX = Actor.pathX(chunkType, script[scriptOffset + 3]) + (tileToX(chunk) << 8);
                    cameraTargetY = Actor.pathY(chunkType, script[scriptOffset + 3]) + (tileToY(chunk) << 8);
                }

                cameraTargetX -= 30720;
                cameraTargetY -= 34432;
                break;
            case 6:
                if (script[scriptOffset + 2] > 0) {
                    // Seconds are converted to milliseconds; a non-positive count gives -1.
                    scriptTimer = script[scriptOffset + 2] * 1000;
                } else {
                    scriptTimer = -1;
                }

                cameraMode = 1;
                break;
            case 7:
                scriptTimer = script[scriptOffset + 2] * 1000;
                break;
            case 8:
                scriptTimer = 0;
                break;
            case 9:
                transitionTimer = 0;
                dialogText = getString(script[scriptOffset + 2]);
                dialogOffset = 0;
                messageSpeaker = script[scriptOffset + 3];
                break;
            default:
                break;
        }

        cameraTargetX = Math.max(0, cameraTargetX);
        cameraTargetY = Math.max(0, cameraTargetY);
        cameraTargetX = Math.min(cameraTargetX, worldWidthPx - 240 - 1 << 8);
        cameraTargetY = Math.min(cameraTargetY, worldHeightPx - 269 - 1 << 8);
        // Opcodes 7, 8 and 9 leave the scroll speed unchanged.
        if (script[scriptOffset + 1] != 7 && script[scriptOffset + 1] != 8 && script[scriptOffset + 1] != 9) {
            if (cameraMode == 2) {
                int signX = cameraTargetX - cameraFineX > 0 ? 1 : -1;
                int signY = cameraTargetY - cameraFineY > 0 ? 1 : -1;
                // Speed spreads the distance over 7000 units and is raised to ±65 when 70 steps
                // would cover less than one tile (4608). Example: a distance of 140000 gives 20;
                // 20 * 70 = 1400 < 4608, so 65 is used.
                cameraSpeedX = (cameraTargetX - cameraFineX) / 7000;
                cameraSpeedY = (cameraTargetY - cameraFineY) / 7000;
                if (Math.abs(cameraSpeedX * 70) < 18 * 256) {
                    if (signX < 0) {
                        cameraSpeedX = -65;
                    } else {
                        cameraSpeedX = 65;
                    }
                }

                if (Math.abs(cameraSpeedY * 70) < 18 * 256) {
                    if (signY < 0) {
                        cameraSpeedY = -65;
                    } else {
                        cameraSpeedY = 65;
                    }
                }
            } else {
                cameraSpeedX = 0;
                cameraSpeedY = 0;
            }
        }

        return false;
    }

    /**
     * Keeps a single record: overwrites the first existing one, otherwise adds one. Byte 0 holds
     * optionSound truncated to a byte. Returns false on any failure, and the store is still
     * closed in finally.
     */
    private static boolean saveSettings() {
        RecordStore store = null;
        RecordEnumeration records = null;

        try {
            store = RecordStore.openRecordStore("Gangstar2", true);
            records = store.enumerateRecords(null, null, false);
            saveBuffer[0] = (byte) optionSound;
            saveBuffer[1] = vibrationEnabled;
            saveBuffer[2] = steeringMode;
            if (records.hasNextElement()) {
                store.setRecord(records.nextRecordId(), saveBuffer, 0, saveBuffer.length);
            } else {
                store.addRecord(saveBuffer, 0, saveBuffer.length);
            }
        } catch (Exception ex) {
            return false;
        } finally {
            if (records != null) {
                records.reset();
                records.destroy();
            }

            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException ex) {
                }
            }

            System.gc();
        }

        return true;
    }

	private void handleTouchButton(){
		System.out.println(gameState);
		switch(gameState){
			case 7:{
				if(playerWasted || playerBusted){
					if(activeButton.id == -33 && playerWasted){
						keyPressed(KEY_NUM5);
						keyReleased(KEY_NUM5);
					}
					break;
				}
				if(activeButton.id == -12){
					if(cutsceneActive || !dialogText.equals("")){
                        keyPressed(-21);
					}else if(touchDown){
						setState( 9 );
						gamePaused = true;
					}
				}else if(activeButton.id == -33 && (!dialogText.equals("") || playerWasted)){
					keyPressed(KEY_NUM5);
					keyReleased(KEY_NUM5);
				}else if(activeButton.id == -13){
					keyPressed(KEY_STAR);
					keyReleased(KEY_STAR);
				}else if(activeButton.id == -31 && (doorMenu != -1 || shopDoor != null)){
					if(!doorPromptOpen){
						System.out.println("KEY_NUM0");
						keyPressed(KEY_NUM0);
						keyReleased(KEY_NUM0);
                    }else{
						doorPromptOpen = false;
					}
				}else if(activeButton.id == -45 && scopeActive){
					fireButtonHit = true;
					keyPressed(KEY_NUM5);
					keyPressed(KEY_NUM5);
				}else if(doorPromptOpen && activeButton.id == -48 && canAffordPurchase()){
					if(activeButton.id == -48){
						keyPressed(KEY_NUM5);
						keyReleased(KEY_NUM5);
					}
				}else if(confirmPromptOpen || doorPromptOpen){
					if(activeButton.id == -46){
						if(selectedOption == 1){
							keyPressed(KEY_NUM8);
							keyReleased(KEY_NUM8);
						}else if(selectedOption == 0){
							keyPressed(KEY_NUM5);
							keyReleased( KEY_NUM5 );
						}
					}else if(activeButton.id == -47){
						if(selectedOption == 0){
							keyPressed(KEY_NUM8);
							keyReleased(KEY_NUM8);
						}else if(selectedOption == 1){
							keyPressed(KEY_NUM5);
							keyReleased(KEY_NUM5);
						}
					}
				}else if(activeButton.id == -11){
					System.out.println();
					if(holdScreenActive){
						keyPressed(KEY_NUM5);
						keyReleased(KEY_NUM5);
					}else{
						System.out.println("INGAME");
						if(scopeActive){
							if(pointerUp){
								System.out.println("S_isGameSnipe BOOOM!");
							}else{
								chooseAimKey();
							}
						}else{
							touchReleased = true;
							Actor focus = null;
							// find the actor under the pointer
							SW:for(int i = 0; i < queuedActors.length; i++){
								if((focus = queuedActors[i]) == null){
									continue;
								}
								int gl, gt, gr, gb;
								switch(focus.attributes[0]){
									case 9:
									case 11:{
										if(focus.attributes[6] == 1 || (focus.flags & 0x800000) == 0x800000){
											focus = null;
											continue SW;
										}
										// The box for this kind spans 30 units wide from 15 left
										// of x, and 55 units tall from 45 above y. Positions are
										// in 8.8 fixed point.
										int bleft = 15 << 8;
										int boxWidth = 30;
										int bbottom = 45 << 8;
										int boxHeight = 55;
										gl = (focus.posX - bleft);
										gt = (focus.posY - bbottom);
										gr = gl + (boxWidth << 8);
										gb = gt + (boxHeight << 8);
									}
									break;
									// This falls through into the bounds box of cases 5 to 7, but
									// only while Actor.playerDriving is set.
									case 4:{
										if(Actor.playerDriving == 0){
											focus = null;
											continue SW;
										}
									}
									case 5:
									case 6:
									case 7:{
										int m = 16 << 8;
										gl = focus.posX - focus.hitBox[2];
										gt = focus.posY - focus.hitBox[3];
										gr = gl + focus.hitBox[4];
										gb = gt + focus.hitBox[5];
										// Depending on state[1], 16 units are trimmed from the
										// right edge or from the bottom edge.
										if(focus.attributes[1] == 4 || focus.attributes[1] == 12){
											gr -= m;
										}else if(focus.attributes[1] == 0 || focus.attributes[1] == 8){
											gb -= m;
										}
									}
									break;
									default:{
										focus = null;
										continue SW;
									}
								}
								int left = fixedToPixel(gl) - cameraPixelX;
								int top = fixedToPixel(gt) - cameraPixelY;
								int right = fixedToPixel(gr) - cameraPixelX;
								int bottom = fixedToPixel(gb) - cameraPixelY;
								if(pointerX < left || pointerX > right || pointerY < top || pointerY > bottom){
									focus = null;
									continue SW;
								}
								break;
							}
							Actor target = focus;
							if(target != null){
								int dist = 0;
								if((dist = player.distanceSquaredTo(target)) == 0 && Actor.playerDriving != 0){
									Actor.playerDriving = 0;
									keyPressed(KEY_NUM0);
									keyReleased(KEY_NUM0);
									return;
								}

								if(target.attributes[0] == 7 || target.attributes[0] == 6){
									if(Actor.playerDriving != 0){
										if(player.equals(target)){
											if(pointerUp){
												clearKeys();
												keyPressed(KEY_NUM0);
												return;
											}
										}else{
											player.focus = target;
											if(pointerUp){
												clearKeys();
												return;
											}
											clearKeys();
											return;
										}
									}else{
										System.out.println("STEALING");
										player.attributes[3] = 0;
										addButton(player.posX, player.posY, 20, 20, -52);
										keyPressed(KEY_NUM0);
										keyReleased(KEY_NUM0);
										return;
									}
								}else if(target.attributes[0] == 9){
									if(Actor.playerDriving == 0){
										if((dist > nearDistance || fixedToPixel(Math.abs(player.posX - target.posX)) > 65) && player.attributes[3] == 0){
											chooseAimKey();
											return;
										}
									}
									if(target.equals(player.focus)){
										targetChanged = false;
										if(touchDown){
											keyPressed(KEY_NUM5);
											return;
										}
										clearKeys();
										return;
									}else{
										targetChanged = true;
										player.focus = target;
										if(player.attributes[3] == 0){
											keyPressed(KEY_NUM5);
											return;
										}
									}
								}else if(touchDown){
									chooseAimKey();
									return;
								}
							}else{
								player.focus = null;
								if(touchDown){
									chooseAimKey();
								}
							}
						}
					}
				}
			}
			break;
			case 4:{
                keyPressed(KEY_NUM5);
                keyReleased(KEY_NUM5);
			}
			break;
			case 8:{
				// costs uses 8 shorts per menu entry, and the second short is the slot count.
				// Valid rows are 0..count-1.
				int row = doorMenu << 3;
				lastShopRow = shopMenus[row + 1] - 1;
				if(shopMode == 8 || shopMode == 9 || shopKind == 2 || shopMode == 11){

					if(activeButton.id == -37){
						keyPressed(KEY_NUM4);
						keyReleased(KEY_NUM4);
						return;
					}else if(activeButton.id == -36){
						keyPressed(KEY_NUM6);
						keyReleased(KEY_NUM6);
						return;
					}
				}

				if(shopMode >= 7 && shopKind == 0){
					if(activeButton.id == -34){
						// The first tap on the other direction only switches shopChoice. A tap
						// on the direction already chosen sends -21.
						if(shopChoice == 1){
							shopChoice = 0;
						}else{
							keyPressed(-21);
							keyReleased(-21);
							return;
						}
					}else if(activeButton.id == -35){
						if(shopChoice == 0){
							shopChoice = 1;
						}else{
							keyPressed(-21);
							keyReleased(-21);
							return;
						}
					}
				}else if(activeButton.id <= -38 && activeButton.id >= -44){
					// This maps ids -38..-44 to rows 0..6; for example, -40 gives 2. A row past
					// lastShopRow is ignored.
					int tmpRow = -(activeButton.id - -38);
					if(lastShopRow >= tmpRow){
						shopRow = tmpRow;
						redrawBits |= 0xF0000;
					}
				}

				if(activeButton.id == -18){
					keyPressed(-21);
					keyReleased(-21);
					return;
				}else if(activeButton.id == -19){
					keyPressed(-22);
					keyReleased(-22);
					return;
				}
			}
			break;
			case 5:
			case 9:{
				if(activeButton.id == -18){
					keyPressed(-21);
					keyReleased(-21);
					return;
				}
				if(!(gameState == 9 || gameState == 14 || (subState == 2 || subState == 6)) || activeButton.id != -19){
					break;
				}
				keyPressed(-22);
				keyReleased(-22);
				return;
			}
			case 12:
			case 13:{
				if(activeButton.id == -19){
					keyPressed(-22);
					return;
				}
			}
			break;
		}
	}

	protected final void pointerReleased(int x, int y){
		InputRecorder.onPointerReleased(x, y);
		dialog.dispatchPointer(x, y);
		if(gameState == 7){
			pointerUp = true;
			touchDown = false;
			// A tap in the 40 by 40 box under the player clears Actor.playerDriving and sends KEY_NUM0
			// before any button handling.
			if(playerOnFoot != null && !doorPromptOpen && !scopeActive && new HitArea(fixedToPixel(player.posX) - cameraPixelX - 20, fixedToPixel(player.posY) - cameraPixelY, 40, 40, 8000).contains(x, y)){
				Actor.playerDriving = 0;
				keyPressed(KEY_NUM0);
				keyReleased(KEY_NUM0);
				return;
			}
			if(activeButton != null && (Actor.playerDriving != 0 || gameState != 7 || (activeButton.id == -12 || targetChanged || activeButton.id == -13 || activeButton.id == -15 || scopeActive))){
				pointerX = x;
				pointerY = y;
				int i = 0;
                // The search runs from the last button added, so later buttons win where they
                // overlap. The release must land on the same id as the press, or the tap is
                // dropped.
                for(i = buttons.size() - 1; i >= 0; i--) {
					if((hitButton = (HitArea) buttons.elementAt(i)).contains(x, y)){
						if(hitButton.id != activeButton.id){
							activeButton = null;
							clearKeys();
							return;
						}
						activeButton = hitButton;
						break;
					}
				}
				if(i < 0){
					activeButton = null;
					clearKeys();
					return;
				}
				if(Actor.playerDriving != 0){
					// While Actor.playerDriving is set, one release is swallowed after swallowNextRelease
					// is raised.
					if(swallowNextRelease){
						swallowNextRelease = false;
					}else{
						handleTouchButton();
					}
				}else{
					handleTouchButton();
				}
			}
			if(touchReleased){
				touchReleased = false;
			}
			clearKeys();
		}
	}

	protected final void pointerPressed(int x, int y){
		if(gameState == 5 || gameState == 9 || gameState == 12 || gameState == 13 || gameState == 10 || gameState == 4){
			dialog.pointerPressed(x, y);
		}
		if(gameState == 7 || gameState == 8 || gameState == 14){
			touchDown = true;
			pointerUp = false;
			pointerX = x;
			pointerY = y;
			activeButton = null;

			// The search runs from the newest button backward, matching pointerMoved. If
			// nothing is hit, activeButton stays null and, as on release, no button acts.
			for(int i = buttons.size() - 1; i >= 0; i--){
				if((hitButton = (HitArea) buttons.elementAt(i)).contains(x, y)){
					activeButton = hitButton;
					break;
				}
			}
			if(activeButton != null){
				handleTouchButton();
			}
			System.currentTimeMillis();
		}
		if(gameState == 14){
			InputRecorder.onPointerPressed(x, y);
		}
	}

	protected final void pointerDragged(int x, int y){
		dialog.pointerMoved(x, y);
		if(gameState == 7){
			// Drags repeat the press logic at most once every 40 ms. Events arriving sooner only
			// yield.
			if((System.currentTimeMillis() - lastDragTime) < 40){
				if((System.currentTimeMillis() - lastDragTime) < 40){
					Thread.yield();
					return;
				}
				pointerPressed(x, y);
				lastDragTime = System.currentTimeMillis();
			}
			pointerPressed(x, y);
			lastDragTime = System.currentTimeMillis();
		}
	}

	private static void addButton(int x, int y, int width, int height, int id){
		buttons.addElement(new HitArea(x, y, width, height, id));
	}

	private static boolean canAffordPurchase(){
		try{
			// Each shopRow uses two entries, and the cost is scaled by amount and then by 100.
			// For example, entry 5 with amount 2 needs 1000 coins. Any exception, such as a row
			// out of range, answers false.
			int cost = shopPrices[shopRow << 1] * shopAmount * 100;
			if(playerMoney >= cost){
				return true;
			}
			return false;
		}catch(Exception er){
			er.printStackTrace();
		}
		return false;
	}

	// Translates the pointer position into a direction key press
	private void chooseAimKey(){
		int key = 0;
		if(Actor.playerDriving != 0 && playerOnFoot != null && !scopeActive){
			int tx = fixedToPixel(player.posX) - cameraPixelX;
			int ty = fixedToPixel(player.posY) - cameraPixelY - 20;
			int angle = angleOf(pointerX - tx, pointerY - ty) % 256;
			int playerah = player.heading >> 8;
			// The difference is folded to the shorter arc, 0..128. For example, heading 250 and
			// angle 5 give |5 - 250| = 245, which folds to 11, so the key is KEY_NUM2.
			int delta = angle - playerah;
			int diff = Math.abs(delta);
			if(diff > 128){
				diff = 256 - diff;
			}
			if(diff <= 16){
				key = KEY_NUM2;
			}else if(diff >= 112){
				key = KEY_NUM8;
			}else{
				// With a negative player.speed the reference heading is reversed and the left and
				// right keys swap.
				if(player.speed < 0){
					playerah = (playerah + 128) % 256;
				}
				if((angle > playerah && (Math.abs(angle - playerah)) < 128) || (playerah - angle) > 128){
					if(player.speed < 0){
						key = KEY_NUM4;
					}else{
						key = KEY_NUM6;
					}
				}else{
					if(player.speed >= 0){
						key = KEY_NUM4;
					}else{
						key = KEY_NUM6;
					}
				}
			}
			if(key == KEY_NUM2 || key == KEY_NUM8){
				// This is overwritten just below, but it forces clearKeys on every forward or back
				// press, even when the key repeats.
				aimSector = -1;
			}
		}else{
			int ax = 0;
			int ay = 0;
			// The anchor is the scope's aim point, then the explosive's aimPoint, then the player;
			// the last two are taken 20 pixels above their position.
			if(scopeActive){
				ax = aimX;
				ay = aimY;
			}else if(player.attributes[3] == 5){
				ax = fixedToPixel(aimPoint.posX) - cameraPixelX;
				ay = fixedToPixel(aimPoint.posY) - cameraPixelY - 20;
			}else{
				ax = fixedToPixel(player.posX) - cameraPixelX;
				ay = fixedToPixel(player.posY) - cameraPixelY - 20;
			}
			int angle = angleOf(pointerX - ax, pointerY - ay);
			// The sectors are 32 wide and centred on multiples of 32, which assumes a 256-step
			// circle. Screen y grows downward, so the pointer below the anchor maps to KEY_NUM8
			// and above it to KEY_NUM2.
			if(angle > 240 || (angle >= 0 && angle <= 16)){
				key = KEY_NUM6;
			}else{
				if(angle > 16 && angle <= 48){
					key = KEY_NUM9;
				}else if(angle > 48 && angle <= 80){
					key = KEY_NUM8;
				}else if(angle > 80 && angle <= 112){
					key = KEY_NUM7;
				}else if(angle > 112 && angle <= 144){
					key = KEY_NUM4;
				}else if(angle > 144 && angle <= 176){
					key = KEY_NUM1;
				}else if(angle > 176 && angle <= 208){
					key = KEY_NUM2;
				}else if(angle > 208 && angle <= 240){
					key = KEY_NUM3;
				}
			}
		}
		// Held keys are released only when the direction changes, so the old direction never stays
		// pressed alongside the new one.
		if(aimSector != key){
			clearKeys();
			aimSector = key;
		}
		keyPressed(key);
	}

	// 8.8 fixed point to whole units, rounded
	private static int fixedToPixel(int value){
		// Addition binds tighter than the shift, so this is (value + 128) >> 8. For example, 384
		// (1.5) gives 2 and 383 gives 1. Negative inputs round toward minus infinity because the
		// shift is arithmetic.
		return value + 128 >> 8;
	}

	// Angle of the vector (dx, dy), using a lazily built arctangent table
	private static int angleOf(int dx, int dy){
		int x, y, pos = 0;
		x = dx;
		y = dy;
		// The table is built once, on the first call, from quarterAngle, threeQuarterAngle and
		// fullAngle. Those fields must already hold their final values by then, because later
		// changes are never picked up. It has 257 entries because pos reaches 256 when both legs
		// are equal; for example, (10, 10) gives (10 << 8) / 10 = 256.
		if(angleTable == null){
			angleTable = new int[257];
			for(int j = 0; j < 257; j++){
				angleTable[j] = (j > 0 ? findAngleIndex(0, quarterAngle, (j << 8) / 256) : (j == 0 ? 0 : findAngleIndex(threeQuarterAngle, fullAngle, (j << 8) / 256)));
			}
		}
		// A vertical vector is answered directly. Every later branch divides by the larger of the
		// two legs, and that is never zero.
		if(x == 0){
			if(y > 0){
				return quarterAngle;
			}else if(y == 0){
				return 0;
			}else{
				return (threeQuarterAngle);
			}
		}
		if(x > 0){
			if(y >= 0){
				if(x >= y){
					pos = (y << 8) / x;
					return (angleTable[pos]);
				}else{
					pos = (x << 8) / y;
					return (quarterAngle - (angleTable[pos]));
				}
			}else{
				// This negates y so that each octant can reuse the single first-octant table.
				y -= 2 * y;
				if(x >= y){
					pos = (y << 8) / x;
					return (fullAngle - (angleTable[pos]));
				}else{
					pos = (x << 8) / y;
					return (threeQuarterAngle + (angleTable[pos]));
				}
			}
		}else{
			x -= 2 * x;
			if(y >= 0){
				if(x >= y){
					pos = (y << 8) / x;
					return (halfAngle - (angleTable[pos]));
				}else{
					pos = (x << 8) / y;
					return (quarterAngle + (angleTable[pos]));
				}
			}else{
				y -= 2 * y;
				if(x >= y){
					pos = (y << 8) / x;
					return (halfAngle + (angleTable[pos]));
				}else{
					pos = (x << 8) / y;
					return(threeQuarterAngle - (angleTable[pos]));
				}
			}
		}
	}

	private static int findAngleIndex(int lo, int hi, int target){
		for(int i = lo; i < hi; i++){
			if(cotangentOf(i) <= target && target < cotangentOf(i + 1)){
				return i;
			}
		}
		// When no step brackets the target, the function falls back to the quadrant boundary that
		// this range touches.
		if(lo == quarterAngle || hi == quarterAngle){
			return quarterAngle;
		}
		if(lo == threeQuarterAngle || hi == threeQuarterAngle){
			return (threeQuarterAngle);
		}
		return 0;
	}

	private static int cotangentOf(int x){
		int ans;
		// A zero sine would make the division fail, so Integer.MAX_VALUE stands in for the ratio.
		if((ans = sineLookup(x)) == 0){
			return Integer.MAX_VALUE;
		}
		return ((sineLookup(quarterAngle - x) << 8) / ans);
	}

	private static int degreesToFixed(int x){
		// Converts degrees to 256 steps per turn; 90 gives 64 and 360 gives 256.
		return (x << 8) / 360;
	}

	private static int sineLookup(int x){
		x = (x < 0 ? -x : x);
		// Subtraction binds first, so this masks with fullAngle - 1. That acts as a modulo only
		// when fullAngle is a power of two. sineTable holds just the first quadrant, indices
		// 0..quarterAngle, and the other three quadrants are mirrored or negated from it.
		int mh = x & fullAngle - 1;
		if(mh <= quarterAngle){
			return (sineTable[mh]);
		}else if(mh < halfAngle){
			return -(sineTable[halfAngle - mh]);
		}else if(mh <= threeQuarterAngle){
			return -(sineTable[mh - halfAngle]);
		}
		return (sineTable[fullAngle - mh]);
	}
    private static final int STATE_MAIN_MENU = 2;
    private static final int STATE_RETRY = 7;

    // Runs one step of unloading and loading a level; selectedOption is the current step.
    private static void runLoadingStep() {
        if (selectedOption == 0) {
            offscreenGraphics.setColor(0);
            offscreenGraphics.setClip(0, 0, 240, 320);
            offscreenGraphics.fillRect(0, 0, 240, 320);

            mapHeight = 0;

            if (gameFont != null) {
                gameFont.setPalette(1);
                gameFont.drawFrame(offscreenGraphics, 0, 237, 279, 40);
            }

            if (raceMode) {
                vehicleSet = 0;
            } else if (previousCity != -1) {
                showZones = false;
            }

            // holdScreenActive is on only when there is no save, no chosen slot and no continueAvailable unlock.
            holdScreenActive = (raceMode || previousCity != -1 || continueAvailable) ? false : true;

            // Step 0 picks the route. A fresh load with no save and no slot jumps to step 30. That
            // step then runs later in this same call, because the branch chain below tests
            // selectedOption again. Every other route unloads through steps 1 to 29 first.
            if (targetState != STATE_MAIN_MENU && !raceMode && previousCity == -1) {
                selectedOption = 30;
            } else {
                if (raceMode && previousCity == -1) {
                    raceMode = false;

                    // Starting a save with no slot clears raceMode and every stored actor.
                    for (int idx = 0; idx < racers.length; ++idx) {
                        racers[idx] = null;
                    }
                }

                for (int idx = 0; idx < pendingSlots.length; ++idx) {
                    pendingSlots[idx] = sprites[idx] != null;
                }

                stopPlayer();
                selectedOption = 0;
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
        if (targetState == STATE_MAIN_MENU) {
            progress = selectedOption * 240 / 35;
        } else if (!raceMode && previousCity == -1) {
            // The bar spans only the steps this route runs: 35 for unloading only, 65 for steps 30
            // to 95, and 95 for both. For example, step 14 on the unload route gives 14 * 240 / 35
            // = 96 pixels.
            progress = (selectedOption - 30) * 240 / 65;
        } else {
            progress = selectedOption * 240 / 95;
        }

        drawProgressBar(progress);

        if (sprites[26] != null) {
            int frames = sprites[26].getFrameCount(0);
            // Sequence 0 of the loading animation must have at least one frame, or the remainder
            // throws.
            int frameIdx = (int)paintCount % frames;
            offscreenGraphics.setClip(0, 0, 240, 320);
            offscreenGraphics.setColor(0);
            offscreenGraphics.fillRect(0, 0, 240, 320);
            sprites[26].drawAnimationFrame(offscreenGraphics, 0, frameIdx, 120, 160, 0, 0, 0);

            if (gameFont != null) {
                gameFont.setPalette(1);
                gameFont.drawFrame(offscreenGraphics, 0, 237, 279, 40);
            }
        }

        if (selectedOption == 0) {
            clearUnits();
            resetEntities();
            player = null;
            playerOnFoot = null;
            aimTarget = null;
            nearestCar = null;
            shopDoor = null;
            cameraFocus = null;
        } else if (selectedOption == 1) {
            clearQueues();

            for (int i = 0; i < 48; ++i) {
                spawnPool[i] = null;
            }

            for (int i = 0; i < 5; ++i) {
                actorLists[i] = null;
            }

            queueHeads = null;
            carModels = null;
            stockRanges = null;
            businessParams = null;
            mapCells = null;
            clearBuffers();
            clearCache();
            Actor.releaseAll();
            clearMessages();
        } else if (selectedOption >= 2 && selectedOption < 29) {
            subState = (byte)(selectedOption - 2);

            // Slot 26 holds the loading animation drawn every step, so it is kept until step 95.
            // With no slot chosen, every other sprite is dropped; otherwise only the flagged ones
            // are.
            if ((previousCity == -1 || pendingSlots[subState]) && subState != 26) {
                sprites[subState] = null;
            }
        } else if (selectedOption == 29) {
            weaponIcons = null;
            statusIcons = null;
            markerIcons = null;
            bigFont = null;
            Actor.shadowImage = null;
            trackPoints = null;
            animData = null;
            roadNodes = null;
            triggerZones = null;
            spawnPoints = null;
            tileDecorations = null;
            animatedDecorations = null;
            pickupSpawns = null;
            parkedCars = null;
            shopDoors = null;
            buildingDoors = null;
            pedestrianPoints = null;
            missionLocations = null;
            twoFrameDecorations = null;
            missionScripts = null;
            cutsceneScripts = null;
            missionEndCommands = null;
            spawnGroups = null;
            Actor.typeStats = null;
            Actor.handlingTable = null;
            System.gc();
            levelInfo = null;
            stopPlayer();

            for (int i = 1; i < 7; ++i) {
                unloadSound(i);
            }

            if (targetState == STATE_MAIN_MENU) {
                System.gc();
                selectedOption = 0;
                previousCity = -1;
                setState(targetState);
                targetState = -1;
                // Returning here skips the increment at the end. selectedOption stays 0, so the next
                // load starts from step 0 again.
                return;
            }
        } else if (selectedOption == 30) {
            if (cityIndex == 0) {
                loadStrings(0);
            } else {
                loadStrings(1);
            }

            if (gameFont != null) {
                gameFont.setPalette(1);
                gameFont.drawFrame(offscreenGraphics, 0, 237, 279, 40);
            }

            System.gc();
            cachedTileX = -1;
            cachedTileY = -1;

            if (queueHeads == null) {
                queueHeads = new int[3];
            }

            for (int i = 0; i < 3; ++i) {
                queueHeads[i] = 0;
            }

            if (queueLinks == null) {
                queueLinks = new int[255];
                queuedActors = new Actor[255];
            }

            freeSlotHead = 1;

            // Each free slot points to the next one, and slot 254 ends the chain with 0.
            for (int i = 1; i < 254; ++i) {
                queueLinks[i] = i + 1;
            }

            queueLinks[254] = 0;

            // Each mover uses 6 ints. The values -1 at offsets 0, 1 and 4 mark it empty, and its
            // Actor is dropped.
            for (int i = 0; i < bullets.length; i += 6) {
                bullets[i] = -1;
                bullets[i + 1] = -1;
                bullets[i + 2] = 0;
                bullets[i + 3] = 0;
                bullets[i + 4] = -1;
                bullets[i + 5] = 0;
                bulletOwners[i / 6] = null;
            }

            // Each effect uses 4 ints, and only the first is reset, to -1.
            for (int i = 0; i < effectSlots.length; i += 4) {
                effectSlots[i] = -1;
            }

            Actor.levelTicks = 0;
            Actor.explosiveInAir = false;
            fadeRow = new int[240];

            String appProperty;
            // A "Blood-Censor" property of exactly "1" turns bloodEnabled off; any other value, or
            // none, turns it on. "Cop-Censor" sets copsEnabled the same way.
            if ((appProperty = GloftGAN2.instance.getAppProperty("Blood-Censor")) != null && appProperty.compareTo("1") == 0) {
                bloodEnabled = false;
            } else {
                bloodEnabled = true;
            }

            String copCensorValue;
            if ((copCensorValue = GloftGAN2.instance.getAppProperty("Cop-Censor")) != null && copCensorValue.compareTo("1") == 0) {
                copsEnabled = false;
            } else {
                copsEnabled = true;
            }
        } else if (selectedOption == 31) {
            openArchive("/e");
            levelInfo = readByteBlock(10);

            closeArchive();
        } else if (selectedOption == 32) {
            if (cityIndex == 0) {
                openArchive("/g");
            } else {
                openArchive("/r");
            }

            byte slot = levelInfo[cityIndex * 11 + 2];

            if (tilesetSheet == null) {
                try {
                    byte[] bytes = readEntry(slot);
                    (tilesetSheet = new SpriteSheet()).load(bytes, 0);
                    // The collision bits come from the entry after the tileset, and any failure
                    // drops both through clearCache. A sheet already cached is kept, and neither
                    // entry is reread.
                    terrainBits = readEntry(slot + 1);
                } catch (Exception ex) {
                    clearCache();
                }
            }

            closeArchive();
        } else if (selectedOption == 33) {
            if (cityIndex == 0) {
                openArchive("/h");
            } else {
                openArchive("/s");
            }

            // The grid archive opened in this step stays open. Step 34 reads its chunk entry from
            // the same archive and then closes it.
            byte slot = levelInfo[cityIndex * 11];

            if (mapCells == null) {
                try {
                    seekEntry(slot);
                    // The grid header is columns, rows, one unused byte, then the group count.
                    // cellCount is the cell count; for example, 10 by 8 gives 80 bytes of cell
                    // indices.
                    cellsPerRow = readByte() & 0xFF;
                    cellRows = readByte() & 0xFF;
                    int unusedByte = readByte() & 0xFF;
                    cellCount = cellsPerRow * cellRows;
                    chunkTypeCount = readByte() & 0xFF;
                    byte[] bytes = new byte[cellCount];
                    mapCells = bytes;
                    readFully(bytes, 0, cellCount);
                } catch (Exception ex) {
                    mapCells = null;
                }
            }
        } else if (selectedOption == 34) {
            byte slot = levelInfo[cityIndex * 11 + 1];

            if (chunkTiles == null) {
                try {
                    seekEntry(slot);
                    int variants = levelVariants[cityIndex];
                    tileCols = readByte() & 0xFF;
                    tileRows = readByte() & 0xFF;
                    // Sizes are per chunk. For example, 4 chunk columns give a cellWidthPx of 72,
                    // and with 10 grid columns worldWidthPx becomes 720.
                    cellWidthPx = tileCols * 18;
                    cellHeightPx = tileRows * 18;
                    tileCount = tileCols * tileRows;
                    chunkTiles = new byte[variants * tileCount];
                    // Ceiling division: 15 cells need (15 + 3) / 4 = 4 bytes, and so do 16.
                    int pad = (tileCount + 3) / 4;
                    chunkTileFlips = new byte[variants * pad];
                    readFully(chunkTiles, 0, variants * tileCount);
                    readFully(chunkTileFlips, 0, variants * pad);
                } catch (Exception ex) {
                    clearBuffers();
                }

                worldWidthPx = cellWidthPx * cellsPerRow;
                worldHeightPx = cellHeightPx * cellRows;
            }

            closeArchive();
        } else if (selectedOption == 35) {
            openArchive("/e");
            stockRanges = readByteBlock(15 + cityIndex);
            businessParams = readShortArray(17);

            closeArchive();
            spriteArchive = 0;

            if (raceMode) {
                vehicleSet = 4;
            } else if (travelCarModel == -1) {
                vehicleSet = randomRange(cityIndex, vehicleModels.length - 1);
            } else {
                int prevVariant = vehicleSet;
                int found = 0;

                // Find the next map whose entry point matches the exit taken from the previous one.
                while (found == 0) {
                    // The search wraps modulo length - 1, so the last row of vehicleModels is never
                    // chosen here. It can come back round to prevVariant itself. The loop ends
                    // only on a match, so some row must fit.
                    vehicleSet = ++vehicleSet % (vehicleModels.length - 1);

                    for (int idx = 0; idx < vehicleModels[vehicleSet].length; idx += 3) {
                        // The first two values of a triple must equal those of the exit taken.
                        // Triple 0 pairs only with exit 0, and later triples only with later
                        // exits. The matched triple becomes the new travelCarModel.
                        if (vehicleModels[vehicleSet][idx] == vehicleModels[prevVariant][travelCarModel * 3] && vehicleModels[vehicleSet][idx + 1] == vehicleModels[prevVariant][travelCarModel * 3 + 1] && (travelCarModel != 0 || idx == 0) && (travelCarModel == 0 || idx != 0)) {
                            found = 1;
                            travelCarModel = (byte)(idx / 3);
                            break;
                        }
                    }
                }
            }

            // Each triple of the chosen row is one entry, and carModelCount counts them.
            carModelCount = vehicleModels[vehicleSet].length / 3;
            carModels = vehicleModels[vehicleSet];
            int skipped = 0;

            if (raceMode) {
                // spriteEntries lists one archive entry per sprite slot, with -1 separating archives.
                // skipped counts the separators passed, so tile - skipped is the sprite slot and
                // resourcePaths[skipped] is its archive.
                scanA: for (int tile = 0; tile < spriteEntries.length; ++tile) {
                    if (spriteEntries[tile] == -1) {
                        ++skipped;
                    } else {
                        int slot = tile - skipped;

                        // Comparing with == works because both strings are literals, which Java
                        // interns. Sprites from "/k" are flagged only when some triple in this
                        // map's row names their slot first, and only if they are not already
                        // loaded.
                        if (resourcePaths[skipped] == "/k") {
                            pendingSlots[slot] = false;

                            int f = 0;
                            while (true) {
                                if (f >= carModelCount * 3) {
                                    continue scanA;
                                }

                                if (carModels[f] == slot) {
                                    pendingSlots[slot] = sprites[slot] == null;
                                    continue scanA;
                                }

                                f += 3;
                            }
                        }

                        // Other sprites follow the per-level table and skip ones already in
                        // memory. missionSpriteFlags applies when saving, citySpriteFlags otherwise.
                        pendingSlots[slot] = missionSpriteFlags[cityIndex][slot] == 1 && sprites[slot] == null;
                    }
                }
            } else {
                scanB: for (int tile = 0; tile < spriteEntries.length; ++tile) {
                    if (spriteEntries[tile] == -1) {
                        ++skipped;
                    } else {
                        int slot = tile - skipped;

                        if (resourcePaths[skipped] == "/k") {
                            pendingSlots[slot] = false;

                            int f = 0;
                            while (true) {
                                if (f >= carModelCount * 3) {
                                    continue scanB;
                                }

                                if (carModels[f] == slot) {
                                    pendingSlots[slot] = sprites[slot] == null;
                                    continue scanB;
                                }

                                f += 3;
                            }
                        }

                        pendingSlots[slot] = citySpriteFlags[cityIndex][slot] == 1 && sprites[slot] == null;
                    }
                }
            }
        } else if (selectedOption >= 36 && selectedOption < 63) {
            // spriteArchive counts the separators already passed, so subState -
            // spriteArchive stays the sprite slot while subState walks spriteEntries. Only one
            // -1 is skipped per step, so two separators must never be adjacent.
            subState = (byte)(selectedOption + spriteArchive - 36);
            int advance = 0;

            if (subState == 0) {
                // Step 36 opens the first archive. The last archive opened stays open until step
                // 90 closes it.
                advance = 1;
            }

            // A -1 entry marks the switch to the next archive.
            if (spriteEntries[subState] == -1) {
                ++subState;
                ++spriteArchive;
                advance = 1;
            }

            if (advance != 0) {
                closeArchive();
                openArchive(resourcePaths[spriteArchive]);
            }

            if (pendingSlots[subState - spriteArchive]) {
                byte[] bytes = readEntry(spriteEntries[subState]);
                sprites[subState - spriteArchive] = new SpriteSheet();
                sprites[subState - spriteArchive].load(bytes, 0);
            }
        } else if (selectedOption >= 63 && selectedOption < 90) {
            subState = (byte)(selectedOption - 63);

            if (pendingSlots[subState]) {
                SpriteSheet sc = sprites[subState];

                if (subState >= 3 && subState <= 10) {
                    // Bumping selectedOption and returning moves forward exactly one step, the same
                    // as falling through to the final increment.
                    ++selectedOption;
                    System.gc();
                    return;
                }

                if (sc.usesModules) {
                    int len = sc.frameModules.length;
                    activeIndices = new byte[sc.moduleCount];

                    for (int i = 0; i < len; i += 5) {
                        if ((sc.frameModules[i + 4] & 16) == 0) {
                            int entry = sc.frameModules[i] & 0xFF;
                            byte bit = sc.frameModules[i + 3];
                            activeIndices[entry] |= (byte)(1 << bit);
                        }
                    }

                    activeIndices = null;
                }

                System.gc();
            }
        } else if (selectedOption == 90) {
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
        } else if (selectedOption == 91) {
            cachedTileX = -1;
            cachedTileY = -1;
            openArchive("/c");
            byte[] bytes = readEntry(2);
            (bigFont = new SpriteSheet()).load(bytes, 0);
            gameFont.setPalette(1);
            weaponIcons = new Animation(sprites[0], 0, 0);
            statusIcons = new Animation(sprites[17], 0, 0);
            (markerIcons = new Animation(sprites[1], 0, 0)).setFrame(1);
        } else if (selectedOption == 92) {
            openArchive("/e");

            // A negative layer index leaves the three layer tables null, as step 29 left them.
            if ((missionLayer = levelInfo[cityIndex * 11 + 4]) >= 0) {
                missionScripts = readShortArrays(3 + missionLayer);
                cutsceneScripts = readShortArrays(5 + missionLayer);
                missionEndCommands = readShortArrays(7 + missionLayer);
            }

            spawnGroups = readShortArrays(9);
            trackPoints = readByteArrays(11);
            animData = readByteArrays(12);
            Actor.typeStats = readShortArrays(13);
            Actor.handlingTable = readShortArrays(14);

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

            byte slot = levelInfo[cityIndex * 11 + 3];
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
                    if (cityIndex == 0) {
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
                            if (roadNodes == null) {
                                // roadNodes has one entry per grid cell; the other tables have one
                                // row per group.
                                roadNodes = new int[cellCount][];
                            }
                        } else if (kind == 1) {
                            if (triggerZones == null) {
                                triggerZones = new int[chunkTypeCount][];
                            }

                            triggerZones[row] = new int[rows * 5];
                        } else {
                            if (tables[kind] == null) {
                                tables[kind] = new short[chunkTypeCount][];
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
                                for (int tile = 0; tile < cellCount; ++tile) {
                                    // The low 5 bits of a cell's index select its group of path
                                    // nodes. Every cell in that group gets its own copy, placed
                                    // relative to its tile origin.
                                    if ((mapCells[tile] & 31) == row) {
                                        if (roadNodes[tile] == null) {
                                            roadNodes[tile] = new int[rows * 7];
                                        }

                                        // An x of 0 marks an unfilled node. A node is 7 ints: x,
                                        // y, direction flags, two words of four biased bytes, and
                                        // two link words that start at -1.
                                        if (roadNodes[tile][r * 7] == 0) {
                                            roadNodes[tile][r * 7] = cells[0] + tileToX(tile);
                                            roadNodes[tile][r * 7 + 1] = cells[1] + tileToY(tile);
                                            // Each byte holds the signed value plus 128, so -1 is
                                            // stored as 127 and 0 as 128.
                                            roadNodes[tile][r * 7 + 3] = ((cells[3] + 128 & 255) << 24) | ((cells[2] + 128 & 255) << 16) | ((cells[5] + 128 & 255) << 8) | (cells[4] + 128 & 255);
                                            roadNodes[tile][r * 7 + 4] = ((cells[6] + 128 & 255) << 24) | ((cells[7] + 128 & 255) << 16) | ((cells[8] + 128 & 255) << 8) | (cells[9] + 128 & 255);
                                            roadNodes[tile][r * 7 + 2] = cells[10] & 255;
                                            roadNodes[tile][r * 7 + 5] = -1;
                                            roadNodes[tile][r * 7 + 6] = -1;
                                        }
                                    }
                                }
                            } else if (kind == 1) {
                                triggerZones[row][r * 5] = cells[0] + tileToX(cells[5]);
                                triggerZones[row][r * 5 + 1] = cells[1] + tileToY(cells[5]);
                                triggerZones[row][r * 5 + 2] = cells[2] & 255 | cells[3] << 8 | cells[4] << 16;
                                triggerZones[row][r * 5 + 3] = 0;
                                triggerZones[row][r * 5 + 4] = cells[6] & 65535 | cells[7] << 16;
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

                spawnPoints = tables[2];
                tileDecorations = tables[3];
                animatedDecorations = tables[4];
                pickupSpawns = tables[5];
                parkedCars = tables[6];
                shopDoors = tables[7];
                buildingDoors = tables[8];
                pedestrianPoints = tables[9];
                missionLocations = tables[10];
                twoFrameDecorations = tables[11];
                System.gc();
            }

            aimPoint.init((byte)1, -1, -1, null, -1, (byte)-1, 0);
        } else if (selectedOption == 93) {
            if (roadNodes != null) {
                for (int tile = 0; tile < roadNodes.length; ++tile) {
                    if (roadNodes[tile] != null) {
                        for (int entry = 0; entry < roadNodes[tile].length; entry += 7) {
                            // Link word 5 holds the right link in its high half and the up link in
                            // its low half; word 6 holds left and down. A half below zero means no
                            // link yet.
                            short rightLink = findNearestNode(tile, entry, 0);
                            short upLink = findNearestNode(tile, entry, 1);
                            roadNodes[tile][entry + 5] = ((rightLink & 65535) << 16) | (upLink & 65535);
                            short leftLink = findNearestNode(tile, entry, 2);
                            short downLink = findNearestNode(tile, entry, 3);
                            roadNodes[tile][entry + 6] = ((leftLink & 65535) << 16) | (downLink & 65535);
                        }
                    }
                }

                // Link still unlinked nodes to a matching node in the neighbouring tile.
                for (int tile = 0; tile < roadNodes.length; ++tile) {
                    if (roadNodes[tile] != null) {
                        for (int entry = 0; entry < roadNodes[tile].length; entry += 7) {
                            int entryBase = entry;
                            int tileIdx = tile;

                            if (roadNodes[tileIdx] != null) {
                                // Direction 0 is right, 1 up, 2 left and 3 down, matching these
                                // grid steps.
                                int[] steps = new int[]{1, -cellsPerRow, -1, cellsPerRow};

                                for (int dir = 0; dir < 4; ++dir) {
                                    // Each direction owns two flag bits at 2 * dir. The lower bit
                                    // means the node has an exit that way, and the higher bit that
                                    // it accepts a link from that side. For dir 1 these are the
                                    // values 4 and 8.
                                    if ((roadNodes[tileIdx][entryBase + 2] & (1 << (dir << 1))) != 0) {
                                        switch (dir) {
                                            case 0:
                                                if (roadNodes[tileIdx][entryBase + 5] >> 16 >= 0) continue;
                                                break;
                                            case 1:
                                                if ((short)roadNodes[tileIdx][entryBase + 5] >= 0) continue;
                                                break;
                                            case 2:
                                                if (roadNodes[tileIdx][entryBase + 6] >> 16 >= 0) continue;
                                                break;
                                            case 3:
                                                if ((short)roadNodes[tileIdx][entryBase + 6] < 0) break;
                                                continue;
                                        }

                                        int nb;
                                        // Moving right from the last column, or left from column
                                        // 0, would land on another row. Those cases count as
                                        // having no neighbour, and the direction's flags are
                                        // cleared.
                                        if ((nb = tileIdx + steps[dir]) < 0 || nb >= cellCount || roadNodes[nb] == null || ((dir == 0 && tileIdx % cellsPerRow == cellsPerRow - 1) || (dir == 2 && tileIdx % cellsPerRow == 0))) {
                                            roadNodes[tileIdx][entryBase + 2] &= ~(3 << (dir << 1));
                                        } else {
                                            int baseX = roadNodes[tileIdx][entryBase];
                                            int baseY = roadNodes[tileIdx][entryBase + 1];
                                            // A node reference packs the node number in the low
                                            // byte and the tile index, modulo 256, in the high
                                            // byte. For example, node 2 of tile 5 gives 0x0502.
                                            short ref = (short)(((entryBase / 7) & 255) | ((tileIdx & 255) << 8));
                                            int linked = 0;

                                            for (int cand = 0; linked == 0 && cand < roadNodes[nb].length; cand += 7) {
                                                switch (dir) {
                                                    case 0:
                                                        // A candidate must lie on the same row or column and
                                                        // on the far side in that direction. The first one
                                                        // that accepts a link wins.
                                                        if (roadNodes[nb][cand + 1] == baseY && roadNodes[nb][cand] >= baseX) break;
                                                        continue;
                                                    case 1:
                                                        if (roadNodes[nb][cand] == baseX && roadNodes[nb][cand + 1] <= baseY) break;
                                                        continue;
                                                    case 2:
                                                        if (roadNodes[nb][cand + 1] == baseY && roadNodes[nb][cand] <= baseX) break;
                                                        continue;
                                                    case 3:
                                                        if (roadNodes[nb][cand] == baseX && roadNodes[nb][cand + 1] >= baseY) break;
                                                        continue;
                                                }

                                                // dir ^ 2 gives the opposite direction (0 with 2, 1
                                                // with 3), and the neighbour must accept a link from
                                                // that side.
                                                if ((roadNodes[nb][cand + 2] & (2 << ((dir ^ 2) << 1))) != 0) {
                                                    short candRef = (short)(((cand / 7) & 255) | ((nb & 255) << 8));

                                                    switch (dir) {
                                                        case 0:
                                                            roadNodes[tileIdx][entryBase + 5] = (candRef << 16) | (roadNodes[tileIdx][entryBase + 5] & 65535);
                                                            roadNodes[nb][cand + 6] = (ref << 16) | (roadNodes[nb][cand + 6] & 65535);
                                                            break;
                                                        case 1:
                                                            roadNodes[tileIdx][entryBase + 5] = (roadNodes[tileIdx][entryBase + 5] & ~65535) | candRef;
                                                            roadNodes[nb][cand + 6] &= (roadNodes[nb][cand + 6] & ~65535) | ref;
                                                            break;
                                                        case 2:
                                                            roadNodes[tileIdx][entryBase + 6] = (candRef << 16) | (roadNodes[tileIdx][entryBase + 6] & 65535);
                                                            roadNodes[nb][cand + 5] = (ref << 16) | (roadNodes[nb][cand + 5] & 65535);
                                                            break;
                                                        case 3:
                                                            roadNodes[tileIdx][entryBase + 6] = (roadNodes[tileIdx][entryBase + 6] & ~65535) | candRef;
                                                            roadNodes[nb][cand + 5] = (roadNodes[nb][cand + 5] & ~65535) | ref;
                                                            break;
                                                    }

                                                    linked = 1;
                                                }
                                            }

                                            // With no partner found, both bits of the direction
                                            // are cleared, so it is treated as closed.
                                            if (linked == 0) {
                                                roadNodes[tileIdx][entryBase + 2] &= ~(3 << (dir << 1));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (selectedOption == 94) {
            Actor.prepareAll();
        } else if (selectedOption == 95) {
            resetLevel(!raceMode && previousCity == -1);
            // The loading animation is no longer drawn after this step, so its sheet is dropped.
            sprites[26] = null;

            // A zero first cost means the costs were never set up. The 7 slots start every 10
            // entries: 0, 10 and so on up to 60.
            if (businessData[0] == 0) {
                for (int i = 0; i < 7; ++i) {
                    int slotIdx;
                    initSlot(slotIdx = i * 10);
                }
            }

            if (propertyData[0] == 0) {
                resetProperties();
            }

            resetShakeOffset();
            shakeTimer = 0;
            clearKeys();
            setState(STATE_RETRY);
            // All eight dirty bits are set so everything is redrawn on the first frame.
            redrawBits = 255;
            levelLoaded = true;
            rainCycleStart = System.currentTimeMillis();

            if (targetState != STATE_MAIN_MENU) {
                endingStartMillis = System.currentTimeMillis();
            }

            stopPlayer();
        }

        ++selectedOption;
        System.gc();
    }

    // Writes the progress record when save is true, otherwise reads it back.
    private static boolean persistState(boolean save) {
        byte[] record;
        RecordEnumeration enumeration = null;
        RecordStore store = null;
        try {
            // The store keeps a single record: a save overwrites the first enumerated record, and
            // a load reads only that one.
            store = RecordStore.openRecordStore("Gangstar 2", true);
            enumeration = store.enumerateRecords(null, null, false);

            if (save) {
                saveBuffer[0] = (byte)optionSound;
                saveBuffer[1] = vibrationEnabled;
                saveBuffer[2] = steeringMode;
                if (playerMoney > 999999999) playerMoney = 999999999;
                saveBuffer[3] = (byte)(playerMoney >> 24);
                saveBuffer[4] = (byte)(playerMoney >>> 16);
                saveBuffer[5] = (byte)(playerMoney >>> 8);
                saveBuffer[6] = (byte)playerMoney;
                saveBuffer[7] = wealthTier;
                saveBuffer[8] = (byte)playerHealth;

                System.arraycopy(followerHealth, 0, saveBuffer, 9, 1);
                System.arraycopy(missionProgress, 0, saveBuffer, 10, 15);

                // Coin part of the derived index, in steps of 100000 coins and capped at 25; for
                // example 1234567 coins gives 12.
                final int coinPart = Math.min(0x19, playerMoney / 100000);
                int ct = 0;
                // Each achievement byte packs four 2-bit states
                for (int i = 0; i < 60; i++) {
                    // Achievement i sits in byte i / 4 at bits (i % 4) * 2, so 60 entries fill
                    // exactly the 15 bytes copied above; only state 2 is counted.
                    if (((missionProgress[i / 4] & 0xFF) >> (i % 4 << 1) & 0x3) == 2) {
                        ct++;
                    }
                }
                // Adds up to 75 for all 60 achievements at state 2, so the index stays within
                // 0..100; for example 3000000 coins and 30 counted achievements give 25 + 2250 /
                // 60 = 62.
                progressPercent = (byte)(coinPart + ((0x3 * 0x19) * ct) / 60);
                saveBuffer[0x19] = progressPercent;
                // Cleared first because the loop below only ORs bits in.
                saveBuffer[0x1A] = 0;

                for (int i = 0; i < 4; i++) {
                    // Packs the four entries into bits 0..3. The load side masks each bit with 1,
                    // so only values 0 and 1 survive a round trip.
                    saveBuffer[0x1A] |= unlockedDoors[i] << i;
                }

                for (int i = 0; i < 6; i++) {
                    // Six big-endian ints fill bytes 30..53.
                    saveBuffer[0x1E + (i << 2)] = (byte)(weaponAmmo[i] >> 24);
                    saveBuffer[0x1E + (i << 2) + 0x1] = (byte)(weaponAmmo[i] >>> 16);
                    saveBuffer[0x1E + (i << 2) + 0x2] = (byte)(weaponAmmo[i] >>> 8);
                    saveBuffer[0x1E + (i << 2) + 0x3] = (byte)weaponAmmo[i];
                }
                saveBuffer[0x36] = cityIndex;
                saveBuffer[0x37] = spawnPoint;
                saveBuffer[0x38] = spawnCell;

                for (int i = 0; i < 14; i++) {
                    // Fourteen big-endian shorts fill bytes 57..84, directly before the cost
                    // table.
                    saveBuffer[0x39 + (i << 1)] = (byte)(stockHoldings[i] >>> 8);
                    saveBuffer[0x39 + (i << 1) + 0x1] = (byte)stockHoldings[i];
                }

                for (int i = 0; i < 70; i++) {
                    // Seventy shorts fill bytes 85..224, so the flag table starts at 225.
                    saveBuffer[0x55 + (i << 1)] = (byte)(businessData[i] >>> 8);
                    saveBuffer[0x55 + (i << 1) + 0x1] = (byte)businessData[i];
                }

                for (int i = 0; i < 7 * propertyRecordSize; i++) {
                    // The flag table is 7 * propertyRecordSize shorts. The three offsets used below must
                    // point past its end and inside saveBuffer.
                    saveBuffer[0xE1 + (i << 1)] = (byte)(propertyData[i] >>> 8);
                    saveBuffer[0xE1 + (i << 1) + 0x1] = (byte)propertyData[i];
                }
                saveBuffer[offsetHardMode] = (byte)(hasPropertyLicence ? 1 : 0);
                // Play time is stored in whole seconds, so the sub-second part is lost on reload.
                saveBuffer[offsetPlayTime] = (byte)((int)(elapsedMillis / 1000L) >> 24);
                saveBuffer[offsetPlayTime + 1] = (byte)((int)(elapsedMillis / 1000L) >>> 16);
                saveBuffer[offsetPlayTime + 2] = (byte)((int)(elapsedMillis / 1000L) >>> 8);
                saveBuffer[offsetPlayTime + 3] = (byte)((int)(elapsedMillis / 1000L) & 0xFF);
                saveBuffer[offsetFirstRun] = (byte)(showZones ? 1 : 0);

                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), saveBuffer, 0, saveBuffer.length);
                } else {
                    store.addRecord(saveBuffer, 0, saveBuffer.length);
                }

                return true;
            }

            try {
                // On an empty store nextRecordId throws InvalidRecordIDException, so a first load
                // returns false.
                record = store.getRecord(enumeration.nextRecordId());

                // A record of any other length is ignored, nothing is loaded, and the method
                // returns false.
                if (record.length == saveSize) {
                    optionSound = (record[0] & 0xFF);
                    vibrationEnabled = record[1];
                    steeringMode = record[2];
                    playerMoney = (record[3] & 0xFF) << 24 | (record[4] & 0xFF) << 16 | (record[5] & 0xFF) << 8 | record[6] & 0xFF;
                    wealthTier = record[7];
                    // Energy was saved as one byte, so only values -128..127 come back unchanged.
                    playerHealth = (short)record[8];

                    System.arraycopy(record, 9, followerHealth, 0, 1);
                    System.arraycopy(record, 10, missionProgress, 0, 15);
                    progressPercent = record[25];

                    for (int i = 0; i < 4; i++) {
                        unlockedDoors[i] = (byte)(record[26] >> i & 0x1);
                    }

                    for (int i = 0; i < 6; i++) {
                        weaponAmmo[i] = (record[0x1E + (i << 2)] & 0xFF) << 24 | (record[0x1E + (i << 2) + 0x1] & 0xFF) << 16 | (record[0x1E + (i << 2) + 0x2] & 0xFF) << 8 | record[0x1E + (i << 2) + 0x3] & 0xFF;
                    }
                    cityIndex = record[0x36];
                    spawnPoint = record[0x37];
                    spawnCell = record[0x38];

                    for (int i = 0; i < 14; i++) {
                        stockHoldings[i] = (short)((record[0x39 + (i << 1)] & 0xFF) << 8 | record[0x39 + (i << 1) + 0x1] & 0xFF);
                    }

                    for (int i = 0; i < 70; i++) {
                        businessData[i] = (short)((record[0x55 + (i << 1)] & 0xFF) << 8 | record[0x55 + (i << 1) + 0x1] & 0xFF);
                    }

                    for (int i = 0; i < 7 * propertyRecordSize; i++) {
                        propertyData[i] = (short)((record[0xE1 + (i << 1)] & 0xFF) << 8 | record[0xE1 + (i << 1) + 0x1] & 0xFF);
                    }

                    hasPropertyLicence = record[offsetHardMode] > 0;
                    elapsedMillis = ((record[offsetPlayTime] & 0xFF) << 24 | (record[offsetPlayTime + 1] & 0xFF) << 16 | (record[offsetPlayTime + 2] & 0xFF) << 8 | record[offsetPlayTime + 3] & 0xFF) * 1000;
                    showZones = record[offsetFirstRun] != 0;

                    // This only ever sets the flag. A record with a different first achievement
                    // state leaves continueAvailable as it was.
                    if ((missionProgress[0] & 0x3) == 0x2) {
                        continueAvailable = true;
                    }

                    return true;
                }

            } catch (InvalidRecordIDException re) {
                enumeration.reset();
                return false;
            }
        } catch (RecordStoreException rse) {
            return false;
        } finally {
            if (enumeration != null) {
                enumeration.reset();
                enumeration.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException rse) {
                }
            }
            System.gc();
        }
        return false;
    }

    private static void resetGame() {
        elapsedMillis = 0L;
        hasPropertyLicence = false;
        arrowHintFrames = 0;
        playerMoney = 20;
        wealthTier = 0;
        playerHealth = 100;

        for (int i = 0; i < missionProgress.length; i++) {
            missionProgress[i] = 0;
        }

        // Starts the first achievement at state 1 and every other one at 0.
        missionProgress[0] = 1;

        for (int i = 0; i < 14; i++) {
            stockHoldings[i] = 0;
        }

        for (int i = 0; i < 4; i++) {
            unlockedDoors[i] = 0;
        }

        for (int i = 0; i < 6; i++) {
            weaponAmmo[i] = 0;
        }

        for (int i = 0; i < 70; i++) {
            businessData[i] = 0;
        }

        for (int i = 0; i < 7 * propertyRecordSize; i++) {
            propertyData[i] = 0;
        }

        removeAllCompanions();
        saveCompanionHealth();

        weaponAmmo[0] = -1;
        cityIndex = 0;
        spawnCell = 49;
        spawnPoint = 0;
        currentMission = -1;
        lastDialogText = "";
        showZones = false;
        continueAvailable = false;

        // Writes the reset values straight to the store, replacing any earlier progress.
        persistState(true);
    }

    private static void initRain() {
        if (rainActive == 1) {
            // Stars are placed only when rainActive is 1, the same condition under which drawRain
            // runs.
            for (int i = 0; i < 18; i++) {
                rainDropX[i] = randomRange(0x0, 0xF0);
                rainDropY[i] = randomRange(18, 287);
                rainDropSpeed[i] = randomRange(0x5, 0x12);
            }
        }
    }

    private static void drawRain(Graphics graphics) {
        if (rainActive == 1) {
            graphics.setColor(8361628);
            for (int i = 0; i < 18; i++) {
                // A star below y 287 restarts one step above y 18, so its streak ends at the top
                // edge.
                if (rainDropY[i] > 287) {
                    rainDropX[i] = randomRange(0x0, 0xF0);
                    rainDropY[i] = 18 - rainDropSpeed[i];
                } else {
                    rainDropY[i] += rainDropSpeed[i];
                    rainDropX[i] += 0;
                }
                // Keeps x inside 0..240 by wrapping to the opposite edge.
                if (rainDropX[i] > 0xF0) {
                    rainDropX[i] = 0;
                } else if (rainDropX[i] < 0) {
                    rainDropX[i] = 0xF0;
                }
                graphics.drawLine(rainDropX[i], rainDropY[i], rainDropX[i], rainDropY[i] + rainDropSpeed[i]);
            }
        }
    }

    // Range decoder: decodes one bit with the adaptive probability at ctx.
    private static int decodeBit(int ctx) {
        // Probabilities use an 11-bit scale, where 0x800 means certain. Each decoded bit moves the
        // probability 1/32 of the way toward that bit; for example 1024 becomes 1056 after a 0.
        final int prob = decodeProbabilities[ctx] & 0xFFFF;
        final long bound = (rangeRange >> 0xB) * prob;
        int bit = 0;
        int newProb;
        if (rangeCode < bound) {
            rangeRange = bound;
            newProb = prob + (0x800 - prob >> 5);
        } else {
            rangeRange -= bound;
            rangeCode -= bound;
            newProb = prob - (prob >> 5);
            bit = 1;
        }
        // Renormalises by shifting in one input byte whenever the range drops below 2^24.
        if (rangeRange < 16777216L) {
            rangeCode = rangeCode << 8 | (inputData[inputPos++] & 0xFF);
            rangeRange <<= 8;
        }
        decodeProbabilities[ctx] = (short)newProb;
        return bit;
    }

    /**
     * Reads a bit tree most significant bit first. The leading 1 marker is removed at the end, so
     * 3 bits give 0..7.
     */
    private static int decodeBitTree(int ctx, int bits) {
        int result = 1;
        for (int n = bits; n > 0; n--) {
            result += result + decodeBit(ctx + result);
        }
        return result - (1 << bits);
    }

    /**
     * Reads a bit tree least significant bit first, as distance low bits are coded.
     */
    private static int decodeReverseBitTree(int base, int bits) {
        int m = 1;
        int result = 0;
        for (int b = 0; b < bits; ++b) {
            final int bit = decodeBit(base + m);
            m += m + bit;
            result |= bit << b;
        }
        return result;
    }

    /**
     * Lengths fall in 0..7, 8..15 or 16..271. The caller adds 2, giving match lengths 2..273.
     */
    private static int decodeLength(int base, int posState) {
        if (decodeBit(base) == 0) {
            return decodeBitTree(base + 2 + (posState << 3), 3);
        }
        if (decodeBit(base + 1) == 0) {
            return 8 + decodeBitTree(base + 130 + (posState << 3), 3);
        }
        return 16 + decodeBitTree(base + 258, 8);
    }

    // Unpacks an LZMA stream: 13-byte header (properties byte, dictionary size, unpacked size) then range-coded data.
    static byte[] decompress(byte[] data) {
        inputData = data;
        int size = 0;
        for (int k = 0; k < 4; k++) {
            // The unpacked size is the little-endian low 32 bits at bytes 5..8. Bytes 1..4 and
            // 9..12 are not read.
            size += (inputData[k + 0x5] & 0xFF) << (k << 3);
        }
        int prop = inputData[0] & 0xFF;
        int pbBits = 0;
        // The properties byte is (pb * 5 + lp) * 9 + lc. For example 0x5D splits into pb 2, lp 0,
        // lc 3.
        while (prop >= 0x2D) {
            pbBits++;
            prop -= 0x2D;
        }
        int lpBits = 0;
        while (prop >= 0x9) {
            lpBits++;
            prop -= 0x9;
        }
        final int lc = prop;
        final byte[] out = new byte[size];
        // The decodeProbabilities array must hold 1846 + 768 << (lc + lp) entries. With lc 3 and lp 0
        // that is 7990.
        final int probCount = 0x736 + (0x300 << lc + lpBits);
        int spare = 0;
        int state = 0;
        boolean prevMatch = false;
        int prevByte = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int unpackSize = 0;
        final int posMask = (1 << pbBits) - 1;
        final int literalMask = (1 << lpBits) - 1;
        int extraSize = 0;
        for (int k = 0; k < probCount; k++) {
            decodeProbabilities[k] = (short)0x400;
        }
        // The range coder starts after the 13-byte header with five bytes of code loaded.
        inputPos = 13;
        rangeCode = 0L;
        rangeRange = 4294967295L;
        for (int l = 0; l < 5; l++) {
            rangeCode = rangeCode << 8 | (inputData[inputPos++] & 0xFF);
        }
        while (unpackSize < size) {
            final int posState = unpackSize & posMask;
            // Table offsets are 0 is-match, 192/204/216/228 rep selectors, 240 rep0-long, 432
            // slots, 688 special distances, 802 align, 818 and 1332 lengths, and 1846 literals.
            if (decodeBit(0 + (state << 4) + posState) == 0) {
                // The literal context takes lp low bits of the position and the top lc bits of the
                // previous byte.
                final int probBase = 0x736 + 0x300 * (((unpackSize & literalMask) << lc) + ((prevByte & 0xFF) >> 8 - lc));
                if (state < 4) {
                    state = 0;
                } else if (state < 10) {
                    state -= 3;
                } else {
                    state -= 6;
                }
                // After a match, the literal is coded against the byte at distance rep0 until the
                // first bit that differs.
                if (prevMatch) {
                    int matchByte = out[unpackSize - rep0] & 0xFF;
                    spare = 1;
                    do {
                        final int matchBit = matchByte >> 7 & 0x1;
                        matchByte <<= 1;
                        final int bit = decodeBit(probBase + (matchBit + 1 << 8) + spare);
                        spare = spare << 1 | bit;
                        if (matchBit != bit) {
                            while (spare < 256) {
                                spare += spare + decodeBit(probBase + spare);
                            }
                            break;
                        }
                    } while (spare < 256);
                    prevByte = spare;
                    prevMatch = false;
                } else {
                    spare = 1;
                    while (spare < 256) {
                        spare += spare + decodeBit(probBase + spare);
                    }
                    prevByte = spare;
                }
                out[unpackSize++] = (byte)prevByte;
            } else {
                prevMatch = true;
                if (decodeBit(state + 192) == 1) {
                    if (decodeBit(state + 204) == 0) {
                        // A short rep copies one byte from distance rep0 and reads no length.
                        if (decodeBit(240 + (state << 4) + posState) == 0) {
                            state = ((state < 7) ? 9 : 11);
                            prevByte = out[unpackSize - rep0];
                            out[unpackSize++] = (byte)prevByte;
                            continue;
                        }
                    } else {
                        if (decodeBit(state + 216) == 0) {
                            spare = rep1;
                        } else {
                            if (decodeBit(state + 228) == 0) {
                                spare = rep2;
                            } else {
                                spare = rep3;
                                rep3 = rep2;
                            }
                            rep2 = rep1;
                        }
                        rep1 = rep0;
                        rep0 = spare;
                    }
                    extraSize = decodeLength(1332, posState);
                    state = ((state < 7) ? 8 : 11);
                } else {
                    rep3 = rep2;
                    rep2 = rep1;
                    rep1 = rep0;
                    state = ((state < 7) ? 7 : 10);
                    extraSize = decodeLength(818, posState);
                    spare = extraSize;
                    if (spare > 3) {
                        spare = 3;
                    }
                    spare = decodeBitTree(432 + (spare << 6), 6);
                    if (spare >= 4) {
                        // For slot 4 and up the distance is base plus extra bits; for example slot
                        // 9 gives posBits 3, base 24 and range 24..31.
                        final int posBits = (spare >> 1) - 1;
                        final int base = (2 | (spare & 0x1)) << posBits;
                        if (spare < 14) {
                            rep0 = base + decodeReverseBitTree(base + 688 - spare - 1, posBits);
                        } else {
                            long rb = base;
                            spare = posBits - 4;
                            long r = 0L;
                            // Direct bits, decoded without probabilities
                            for (int n = spare; n > 0; n--) {
                                rangeRange >>= 1;
                                r <<= 1;
                                if (rangeCode >= rangeRange) {
                                    rangeCode -= rangeRange;
                                    r |= 1L;
                                }
                                if (rangeRange < 16777216L) {
                                    rangeRange <<= 8;
                                    rangeCode = rangeCode << 8 | (inputData[inputPos++] & 0xFF);
                                }
                            }
                            // Large distances take their upper bits without probabilities and
                            // their low four bits from the align tree.
                            rep0 = (int)(rb + (r << 4)) + decodeReverseBitTree(802, 4);
                        }
                    } else {
                        rep0 = spare;
                    }
                    // Stored distances are one less than the real one. The end marker, all ones,
                    // wraps to 0 here.
                    rep0++;
                }
                // End-of-stream marker
                if (rep0 == 0) {
                    break;
                }
                extraSize += 2;
                do {
                    prevByte = out[unpackSize - rep0];
                    out[unpackSize++] = (byte)prevByte;
                    --extraSize;
                } while (extraSize > 0 && unpackSize < size);
            }
        }
        inputData = null;
        return out;
    }

    private static void layoutButtons() {
        // Old hit areas are dropped first, so each state starts with only its own set.
        buttons.removeAllElements();
        System.gc();

        // States 4 and 7 and unlisted states return without soft keys. States 5, 8, 9, 12 and 13
        // fall through to add them.
        switch (gameState) {
            case 4:
                addButton(0, 0, 240, 320, -10);
                return;
            case 5:
            case 9:
            case 12:
            case 13:
                break;
            case 7:
                addButton(120, 0, 100, 20, -31);
                addButton(0, 25, 240, 320, -11);
                addButton(0, 262, 54, 49, -15);
                addButton(151, 286, 59, 34, -13);
                addButton(205, 266, 59, 34, -45);
                addButton(0, 300, 40, 20, -12);
                addButton(109, 176, 20, 20, -46);
                addButton(109, 197, 20, 20, -47);
                addButton(26, 226, 200, 10, -48);
                addButton(100, 300, 50, 20, -33);
                return;
            default:
                return;
            case 8:
                addButton(56, 302, 60, 14, -34);
                addButton(125, 302, 60, 14, -35);
                addButton(143, 53, 12, 14, -36);
                addButton(48, 53, 12, 12, -37);
                addButton(5, 100, 240, 22, -38);
                addButton(5, 126, 240, 22, -39);
                addButton(5, 153, 240, 22, -40);
                addButton(5, 177, 240, 22, -41);
                addButton(5, 203, 240, 22, -42);
                addButton(5, 228, 240, 22, -43);
                addButton(5, 253, 240, 22, -44);
                break;
        }
        // Soft key areas
        addButton(0, 302, 65, 28, -18);
        addButton(170, 302, 70, 28, -19);
    }
}
