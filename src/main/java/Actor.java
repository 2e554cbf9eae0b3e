import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One object of the city: the player on foot, cars (the player's, parked, traffic, race rivals),
 * pedestrians, police, the bodyguard, pickups, doors and decorations. Actors live in a pool of 48
 * that GameCanvas.obtainUnit/removeUnit move in and out of the five doubly linked lists
 * (next/prev); the player on foot is an actor of its own outside the lists.
 *
 * Units: positions, velocities, heights and box sizes are 8.8 fixed point (value >> 8 is pixels);
 * a game tick is 70 ms. A speed of s moves s * 70 / frameDelay in 8.8 per tick, so 3300 is
 * about 9 pixels a tick. Directions run 0..15 counterclockwise from east (4 north, 8 west, 12
 * south); heading is (256 - direction * 16) << 8.
 *
 * attributes[] (bytes): 0 type (1 decoration, 2 pickup, 4 player-driven car, 5 player on foot,
 * 6 parked car or cell item, 7 AI car, 9 pedestrian or follower, 11 door), 1 direction, 2 track
 * (row of GameCanvas.trackPoints, -1 none), 3 weapon 0..5, 5 aim pose (6 while firing), 6 AI mode,
 * 8 pickup left behind on death (an applyEffect kind, -1 none), 9 draw slot, 10 draw queue
 * (-1 not drawn), 12 pickup kind, 14 vehicle model (triple of GameCanvas.vehicleModels, row of
 * typeStats), 15 starting direction, 16 byte position on the track, 17 driving step counter.
 *
 * stats[] (shorts): 0 health, 1 maximum health (0: cannot be hurt), 3 top of the box above the
 * position, 4 and 5 box width and height, 6 acceleration, 7 top speed, 8 mass, 9 pickup amount.
 *
 * flags: 1 and 2 class bits (1 pedestrian, 2 on foot player, 3 vehicle), 4 reached or locked
 * (also: an arrest is under way on the player's car), 8 and 16 aiming pose (on a decoration, 8
 * animates it), 0x20 police, 0x100 player hidden, 0x200 player breaking into a car, 0x400 knocked
 * back, 0x800 scripted, 0x1000 mission critical, 0x4000..0x10000 mission roles, 0x100000 spawned
 * from level data, 0x800000 follower, 0x2000000 player walking to a melee target.
 *
 * Tables handed over by the loader from the /e archive, and what Actor reads of them (a missing
 * table, a short row or a 0 entry means the built-in default in brackets):
 * <ul>
 * <li>pickupAmounts (/e #1 row 0): [k] amount a pickup of kind k gives when its level data gives
 * none [1]. Non-null also marks the /e tables as loaded.</li>
 * <li>rangeTable (/e #1 row 1): [w] distance in pixels at which an AI unit opens fire with weapon
 * w [weapon 0: 24, others: 120].</li>
 * <li>paramTable (/e #2 row 7): [0] bullet speed in 8.8 pixels per ms [160], [1] fist damage
 * [10], [2] milliseconds a body or wreck stays [6000].</li>
 * <li>flagTable (/e #0 row 13): [type] bit 0 set: no shadow under this type [all have one].</li>
 * <li>typeStats (/e #13, per level): one row per vehicle model (attributes[14]): [6] top speed
 * [3300], [7] acceleration per tick [500], [8] mass [2560]. Row 0 (the police car) is also the
 * reference speed of GameCanvas' camera lead and blast force.</li>
 * <li>handlingTable (/e #14, per level): one row per vehicle model: [0] ticks per 1/16 turn
 * [2], [1] braking per tick [1000].</li>
 * </ul>
 * From GameCanvas: shotIntervals (/e #1 row 7), the milliseconds between two shots of weapon w,
 * and the roadNodes, pedestrianPoints, trackPoints and vehicleModels.
 */
final class Actor {

	/** (dx, dy) of the 16 directions, 256 long: direction d at [d << 1], [(d << 1) + 1]. */
	static final int[] directionVectors = { 256, 0, 237, -98, 181, -181, 98, -237, 0, -256, -98, -237, -181, -181,
			-237, -98, -256, 0, -237, 98, -181, 181, -98, 237, 0, 256, 98, 237, 181, 181, 237, 98 };

	static short[] pickupAmounts;
	static short[] rangeTable;
	static int[] paramTable;
	static byte[] flagTable;
	static short[][] typeStats;
	static short[][] handlingTable;

	/** 16x5 ellipse drawn under actors, built at load step 90. */
	static Image shadowImage;

	/** Driving inputs GameCanvas sets for the player's car each tick. */
	static boolean accelerating, braking, reversing, drifting;
	/** Direction the player's car U-turns to, -1 none. */
	static byte targetDirection = -1;
	/** Non-zero while the player drives a car he got into (touch steering follows the heading). */
	static int playerDriving;
	/** Race rivals behind the player drive up to this many percent faster (set 5 for races). */
	static int rivalCatchUpPercent;
	/** Flips every 8 ticks; map decorations swap frames on it. */
	static boolean decorationPhase;
	/** Ticks since the level was loaded; each actor updates once per tick. */
	static int levelTicks;
	/** A thrown explosive is in the air. */
	static boolean explosiveInAir;
	/** The camera stays put while set: from the player's death or arrest to his respawn. */
	static boolean cameraLocked;
	/** typeStats row of the car the player drives (the speedometer's scale). */
	static int statIndex;

	// Move states (getMoveState).
	private static final int MOVE_NONE = 0, MOVE_WALK = 1, MOVE_APPROACH = 2, MOVE_FLEE = 3, MOVE_DEAD = 4;
	/** Level data's "fixed" parked car: never moves and cannot be entered. */
	private static final int MOVE_FIXED = 27;

	// AI modes (attributes[6]).
	private static final int AI_IDLE = 0, AI_PASSIVE = 1, AI_FOLLOW = 2, AI_ALLY = 3, AI_GUARD = 5, AI_HUNT = 7,
			AI_ANGRY = 9;

	/** Bar value GameCanvas.drawEntityBar shows full: the carjack and the arrest end there. */
	private static final int BAR_FULL = 1500;

	private static final Random random = new Random();
	private static final int[] CORNERS = new int[4];

	// The thrown explosive.
	private static int throwX, throwY, throwFromX, throwFromY, throwTime, throwLength;

	byte[] attributes = new byte[18];
	short[] stats = new short[10];
	/**
	 * [2], [3] left and top of the box back from the position, [4], [5] its width and height,
	 * [9] height of the sprite above the position (where bars are drawn); [0], [1], [6] to [8]
	 * are unused.
	 */
	int[] hitBox = new int[10];
	int flags;
	int posX, posY, posZ;
	int velX, velY, velZ;
	/** Signed speed along the direction, negative backwards. */
	int speed;
	int heading;
	/** Creation order of a scripted (0x800) actor, matched by the scripts; -1 none. */
	int tag = -1;
	/** list | entry << 8 | cell << 16 of the level table entry that spawned it, -1 none. */
	int spawnKey = -1;
	/** The actor the player tapped. */
	Actor focus;
	/** Milliseconds since the last shot (or reload). */
	int actionTimer;
	/** 1 for the tick the car slid a direction step. */
	int skid;
	/** Engine tier of a car: its top speed is (8 + tier) / 8 of the model's; kept when it travels. */
	int carTier;
	Actor next, prev;

	private SpriteSheet sheet;
	private int skin;
	private int moveState;
	/** setAnimMode: 0 normal, -1 hold the current step. */
	private int animMode;
	private int animStep, animTick;
	private Actor aiTarget;
	private Actor approachTarget;
	/** Road route: the node driven to and the side it is entered from. */
	private int routeTile = -1, routeNode, routeSide;
	private int limitPercent = 100;
	/** Pedestrian path: chunk type, point, and the map cell origin (8.8). */
	private int pathType = -1, pathPoint, pathOriginX, pathOriginY;
	/** Follower riding in this car. */
	private Actor vehicle;
	private int moodTime, deadTime, exitTime, steerTime, steerWant;
	private boolean arresting;
	private int lastTick = -1;

	Actor() {
		attributes[10] = -1;
	}

	// ---------------------------------------------------------------- life cycle

	void init(byte type, int x, int y, SpriteSheet sheet, int skin, byte queue, int flags) {
		init(type, x, y, sheet, skin, queue, flags, 0, 0, 0, -1);
	}

	/**
	 * x and y are pixels. topSpeed and acceleration go to stats[7] and [6]; -1 takes them from the
	 * model's typeStats row. hp 0 makes an actor that cannot be hurt. track is attributes[2].
	 */
	void init(byte type, int x, int y, SpriteSheet sheet, int skin, byte queue, int flags, int topSpeed,
			int acceleration, int hp, int track) {
		leaveQueue();
		for (int i = 0; i < attributes.length; i++) {
			attributes[i] = 0;
		}
		for (int i = 0; i < stats.length; i++) {
			stats[i] = 0;
		}
		attributes[0] = type;
		attributes[2] = (byte) track;
		attributes[8] = -1;
		attributes[10] = queue;
		if (type == 2) {
			attributes[12] = (byte) skin;
		}
		this.sheet = sheet;
		this.skin = skin;
		this.flags = flags;
		posX = x << 8;
		posY = y << 8;
		posZ = velX = velY = velZ = speed = skid = 0;
		heading = 256 << 8;
		tag = spawnKey = -1;
		focus = aiTarget = approachTarget = null;
		vehicle = null;
		actionTimer = carTier = 0;
		moveState = animMode = animStep = animTick = 0;
		moodTime = deadTime = exitTime = steerTime = steerWant = 0;
		arresting = false;
		routeTile = pathType = -1;
		limitPercent = 100;
		stats[0] = stats[1] = (short) hp;
		stats[6] = (short) acceleration;
		stats[7] = (short) topSpeed;
		stats[8] = (short) (isVehicle() ? 2560 : 256);
		if (isVehicle() && topSpeed < 0) {
			stats[7] = (short) model(6, 3300);
			stats[6] = (short) model(7, 500);
			stats[8] = (short) model(8, 2560);
		} else if (topSpeed == 0 && (type == 9 || type == 5)) {
			// No speed in the data: walk at a plain pace.
			stats[7] = 900;
		}
		if (stats[6] <= 0) {
			stats[6] = 32767;
		}
		if ((type == 4 || type == 5) && this == GameCanvas.player) {
			cameraLocked = false;
		}
		refresh();
		enterQueue();
		if (type == 4 && this == GameCanvas.player && GameCanvas.playerOnFoot != null) {
			// The level starts with the player at the wheel (a car he came with): the walker waits
			// hidden in GameCanvas.playerOnFoot.
			GameCanvas.playerOnFoot.leaveQueue();
			attributes[3] = 3;
			playerDriving = 1;
		}
	}

	/**
	 * Back to rest: no motion, move state 0, standard pose. An actor that is in no list (handed
	 * back to the pool, or the player being rebuilt) also leaves its draw queue and the follower
	 * slots, and a pooled one loses its type.
	 */
	void reset() {
		velX = velY = velZ = posZ = speed = skid = 0;
		if (moveState != MOVE_DEAD && moveState != MOVE_FIXED) {
			moveState = MOVE_NONE;
		}
		animMode = 0;
		approachTarget = null;
		attributes[5] = 0;
		if (!isLinked() && this != GameCanvas.player) {
			leaveQueue();
			GameCanvas.removeCompanion(this);
			attributes[0] = 0;
			moveState = MOVE_NONE;
			vehicle = null;
			aiTarget = null;
			focus = null;
			next = prev = null;
		}
	}

	/** Load step 94: per-level state, once the road network is linked. */
	static void prepareAll() {
		accelerating = braking = reversing = drifting = false;
		targetDirection = -1;
		playerDriving = 0;
		cameraLocked = false;
		statIndex = 0;
		explosiveInAir = false;
	}

	/** Unload: drops what Actor holds of the level. */
	static void releaseAll() {
		prepareAll();
		levelTicks = 0;
	}

	/** Once per game tick, before any actor updates: advances the tick and the thrown explosive. */
	static void updateAll() {
		levelTicks++;
		if ((levelTicks & 7) == 0) {
			decorationPhase = !decorationPhase;
		}
		if (explosiveInAir && (throwTime += 70) >= throwLength) {
			explosiveInAir = false;
			GameCanvas.spawnEffect(throwX, throwY, 0);
			GameCanvas.pushEntities(throwX, throwY, 35, 33750, GameCanvas.player);
		}
	}

	/** Draws the thrown explosive on its arc (after the effects, before queue 2). */
	static void drawAll() {
		if (!explosiveInAir || GameCanvas.graphics == null) {
			return;
		}
		int t = Math.min(throwTime, throwLength);
		int x = throwFromX + (throwX - throwFromX) / Math.max(1, throwLength) * t;
		int y = throwFromY + (throwY - throwFromY) / Math.max(1, throwLength) * t;
		// A parabola 24 pixels high at half way.
		int lift = 96 * t / Math.max(1, throwLength) * (throwLength - t) / Math.max(1, throwLength);
		GameCanvas.graphics.setColor(0x202020);
		GameCanvas.graphics.fillRect((x >> 8) + GameCanvas.screenOffsetX - 2, (y >> 8) + GameCanvas.screenOffsetY - lift - 2, 4, 4);
	}

	// ---------------------------------------------------------------- geometry

	int getCenterX() {
		return posX - hitBox[2] + hitBox[4] / 2;
	}

	int getCenterY() {
		return posY - hitBox[3] + hitBox[5] / 2;
	}

	/** Squared distance in pixels between the two positions. */
	int distanceSquaredTo(Actor other) {
		return squaredDistanceTo(other.posX, other.posY);
	}

	int squaredDistanceTo(int x, int y) {
		int dx = (posX - x) >> 8;
		int dy = (posY - y) >> 8;
		return dx * dx + dy * dy;
	}

	boolean overlaps(Actor other) {
		int left = posX - hitBox[2];
		int top = posY - hitBox[3];
		int oLeft = other.posX - other.hitBox[2];
		int oTop = other.posY - other.hitBox[3];
		return left < oLeft + other.hitBox[4] && oLeft < left + hitBox[4] && top < oTop + other.hitBox[5]
				&& oTop < top + hitBox[5];
	}

	/** True when the box meets the rectangle between the two corners (in either order), edges included. */
	boolean intersects(int x1, int y1, int x2, int y2) {
		int left = posX - hitBox[2];
		int top = posY - hitBox[3];
		return left <= Math.max(x1, x2) && Math.min(x1, x2) <= left + hitBox[4] && top <= Math.max(y1, y2)
				&& Math.min(y1, y2) <= top + hitBox[5];
	}

	/**
	 * True when the footprint stands on a collision value 3 (walls, off the map). A vehicle's
	 * footprint is its box, a walker's the 8x6 pixels at its feet. withActors adds the solid
	 * actors: other vehicles for a vehicle.
	 */
	boolean isBlocked(boolean withActors) {
		int left, top, right, bottom;
		if (isVehicle()) {
			left = posX - hitBox[2];
			top = posY - hitBox[3];
			right = left + hitBox[4] - 1;
			bottom = top + hitBox[5] - 1;
		} else {
			left = posX - (4 << 8);
			right = posX + (4 << 8);
			top = posY - (6 << 8);
			bottom = posY;
		}
		if (wall(left, top) || wall(right, top) || wall(left, bottom) || wall(right, bottom)
				|| wall((left + right) / 2, (top + bottom) / 2)) {
			return true;
		}
		if (withActors && isVehicle()) {
			for (Actor a = GameCanvas.actorLists[3]; a != null; a = a.next) {
				if (a != this && a.isVehicle() && overlaps(a)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean wall(int x, int y) {
		return GameCanvas.collisionAt(x, y) == 3;
	}

	/** Link of a road node: (tile & 255) << 8 | node of its neighbour in direction 0..3, -1 none. */
	static short neighbourTile(int tile, int node, int dir) {
		int word = GameCanvas.roadNodes[tile][node * 7 + 5 + (dir >> 1)];
		return (dir & 1) == 0 ? (short) (word >> 16) : (short) word;
	}

	static int waypointX(int tile, int node) {
		return GameCanvas.roadNodes[tile][node * 7] << 8;
	}

	static int waypointY(int tile, int node) {
		return GameCanvas.roadNodes[tile][node * 7 + 1] << 8;
	}

	/**
	 * The lane point of a road node for a car entering it from side dir (0 right, 1 up, 2 left,
	 * 3 down), 8.8, moved ahead pixels on along that side. The node's eight lane bytes are
	 * (x, y) pairs for sides 0..3, stored plus 128.
	 */
	static int lanePointX(int tile, int node, int dir, int ahead) {
		return waypointX(tile, node) + (lane(tile, node, dir, true) << 8) + directionVectors[(dir & 3) << 3] * ahead;
	}

	static int lanePointY(int tile, int node, int dir, int ahead) {
		return waypointY(tile, node) + (lane(tile, node, dir, false) << 8)
				+ directionVectors[((dir & 3) << 3) + 1] * ahead;
	}

	private static int lane(int tile, int node, int dir, boolean x) {
		int[] n = GameCanvas.roadNodes[tile];
		int w3 = n[node * 7 + 3];
		int w4 = n[node * 7 + 4];
		int b;
		switch (dir & 3) {
		case 0:
			b = x ? w3 >> 16 : w3 >>> 24;
			break;
		case 1:
			b = x ? w3 : w3 >> 8;
			break;
		case 2:
			b = x ? w4 >>> 24 : w4 >> 16;
			break;
		default:
			b = x ? w4 >> 8 : w4;
			break;
		}
		return (b & 255) - 128;
	}

	/** A pedestrian point of a chunk type, relative to the chunk's map cell, 8.8. */
	static int pathX(int chunkType, int point) {
		return GameCanvas.pedestrianPoints[chunkType][point * 5] << 8;
	}

	static int pathY(int chunkType, int point) {
		return GameCanvas.pedestrianPoints[chunkType][point * 5 + 1] << 8;
	}

	// ---------------------------------------------------------------- setters GameCanvas uses

	void setDirection(int direction) {
		attributes[1] = (byte) (direction & 15);
		heading = (256 - (attributes[1] << 4)) << 8;
		if (attributes[0] == 5 && moveState != MOVE_DEAD) {
			// The controls set the player's direction each tick he walks.
			moveState = MOVE_WALK;
			approachTarget = null;
		}
		refresh();
	}

	/** Faces the point without starting to walk. */
	void lookAt(int x, int y) {
		attributes[1] = (byte) dir16(x - getCenterX(), y - getCenterY());
		heading = (256 - (attributes[1] << 4)) << 8;
		refresh();
	}

	void approach(Actor target) {
		approachTarget = target;
		moveState = MOVE_APPROACH;
	}

	int getMoveState() {
		return moveState;
	}

	/** 0 stops walking or approaching; 27 fixes a parked car in place. */
	void setMoveState(int state) {
		if (moveState == MOVE_DEAD) {
			return;
		}
		moveState = state;
		if (state == MOVE_NONE) {
			approachTarget = null;
		}
	}

	/** 0 animates normally, -1 holds the current step. */
	void setAnimMode(int mode) {
		animMode = mode;
	}

	/** Back to the standing pose after firing. */
	void resetPose() {
		attributes[5] = 0;
		animMode = 0;
	}

	/** Stops: no speed or velocity, the heading follows the direction. */
	void stopMoving() {
		speed = velX = velY = 0;
		heading = (256 - (attributes[1] << 4)) << 8;
		if (moveState != MOVE_DEAD && moveState != MOVE_FIXED) {
			moveState = MOVE_NONE;
		}
		approachTarget = null;
	}

	void maskFlags(int mask) {
		flags &= mask;
	}

	/** Recomputes the box and the animation after a change of direction, skin or pose. */
	void refresh() {
		int width = 8 << 8, height = 8 << 8, left = 4 << 8, top = 8 << 8;
		if (frames(animation()) > 0) {
			int[] corners = CORNERS;
			sheet.getCorners(corners, animation(), 0, 0, 0, 0, 0, 0);
			left = -corners[0] << 8;
			top = -corners[1] << 8;
			width = Math.max(1, corners[2] - corners[0]) << 8;
			height = Math.max(1, corners[3] - corners[1]) << 8;
		}
		hitBox[2] = left;
		hitBox[3] = top;
		hitBox[4] = width;
		hitBox[5] = height;
		hitBox[9] = top;
		stats[3] = (short) Math.max(0, Math.min(32767, top));
		stats[4] = (short) Math.min(32767, width);
		stats[5] = (short) Math.min(32767, height);
	}

	/** The parked car's level data byte: the pickup it leaves when destroyed (255 none). */
	void setDropPickup(int data) {
		attributes[8] = (byte) data;
	}

	/** The AI mode and the actor it is about. */
	void setBehavior(byte mode, Actor target) {
		attributes[6] = mode;
		aiTarget = target;
		moodTime = 0;
	}

	/** 0..3: the quarter of the compass the actor faces. */
	int facingQuarter() {
		return ((attributes[1] + 2) & 15) >> 2;
	}

	// ---------------------------------------------------------------- routes

	/** Puts a car on the lane of a road node, as entered from side dir. */
	void placeOnTile(int tile, int node, int dir) {
		posX = lanePointX(tile, node, dir, 0);
		posY = lanePointY(tile, node, dir, 0);
	}

	/** Makes a car drive to a road node, entering it from side dir (so it heads dir ^ 2). */
	void setRoute(int tile, int node, int dir) {
		int[][] nodes = GameCanvas.roadNodes;
		boolean known = nodes != null && tile >= 0 && tile < nodes.length && nodes[tile] != null && node >= 0
				&& node * 7 < nodes[tile].length;
		routeTile = known ? tile : -1;
		routeNode = node;
		routeSide = dir & 3;
	}

	/** A car cruises at this percent of its top speed. */
	void setLimit(int percent) {
		limitPercent = percent;
	}

	/** Puts a pedestrian on the path points of its chunk type (negative: no path, it stands). */
	void setPath(int chunkType, int point) {
		pathType = chunkType;
		pathPoint = point;
		if (chunkType >= 0 && point >= 0) {
			int cell = GameCanvas.tileIndex(posX, posY);
			pathOriginX = GameCanvas.tileToX(cell) << 8;
			pathOriginY = GameCanvas.tileToY(cell) << 8;
		}
	}

	/** Starts following track attributes[2] from its first point. */
	void startTrack() {
		attributes[16] = 0;
	}

	// ---------------------------------------------------------------- driving

	/** +1 speeds up; -1 brakes, then reverses (only brakes while the braking input is on). */
	void accelerate(int direction) {
		int top = topSpeed();
		if (direction > 0) {
			if (speed < 0) {
				speed = Math.min(0, speed + brake());
			} else {
				speed = Math.min(top, speed + stats[6]);
			}
			if (attributes[17] < 127) {
				attributes[17]++;
			}
		} else if (speed > 0) {
			speed = Math.max(0, speed - brake());
		} else if (!braking) {
			speed = Math.max(-top / 3, speed - stats[6] / 2);
		}
	}

	/** Turns while the car moves: +1 right (clockwise), -1 left, 0 straight. */
	void steer(int direction) {
		steerWant = direction;
	}

	/** One step towards targetDirection the shorter way; fast turns every tick. */
	void turn(boolean fast) {
		if (targetDirection < 0) {
			return;
		}
		if (!fast && ++steerTime < turnDelay()) {
			return;
		}
		steerTime = 0;
		int delta = (targetDirection - attributes[1]) & 15;
		if (delta != 0) {
			setDirection(attributes[1] + (delta <= 8 ? 1 : -1));
		}
	}

	/** True once the player on foot is out of the car and free to move. */
	boolean checkDismount() {
		if (exitTime > 0) {
			exitTime -= 70;
			return false;
		}
		return true;
	}

	private int topSpeed() {
		if (attributes[0] == 4) {
			return model(6, 3300) * (8 + carTier) / 8;
		}
		return stats[7];
	}

	private int brake() {
		return attributes[0] == 4 ? handling(1, 1000) : stats[6] * 2;
	}

	private int turnDelay() {
		return handling(0, 2);
	}

	private int model(int column, int fallback) {
		short[][] t = typeStats;
		int m = attributes[14];
		if (t == null || m < 0 || m >= t.length || t[m] == null || column >= t[m].length || t[m][column] == 0) {
			return fallback;
		}
		return t[m][column];
	}

	private int handling(int column, int fallback) {
		short[][] t = handlingTable;
		int m = attributes[14];
		if (t == null || m < 0 || m >= t.length || t[m] == null || column >= t[m].length || t[m][column] == 0) {
			return fallback;
		}
		return t[m][column];
	}

	private static int param(int index, int fallback) {
		if (paramTable == null || index >= paramTable.length || paramTable[index] == 0) {
			return fallback;
		}
		return paramTable[index];
	}

	// ---------------------------------------------------------------- events

	/**
	 * The one event entry: code & 0xFF is the kind, code >> 8 the amount. Kinds: 1 grab (the
	 * player breaks into a car; a follower boards it), 2 leave the car, 4 fire at other, 6 hit
	 * by a bullet or a fist, 8 die or explode, 9 enter the zone GameCanvas.zoneIndex (travel to
	 * the other city), 10 blast.
	 */
	void handleEvent(int code, Actor other) {
		int amount = code >> 8;
		switch (code & 0xFF) {
		case 1:
			grab(other);
			break;
		case 2:
			leaveVehicle();
			break;
		case 4:
			fire(other);
			break;
		case 6:
		case 10:
			damage(amount, other);
			break;
		case 8:
			die(other);
			break;
		case 9:
			travel();
			break;
		default:
			break;
		}
	}

	/** Blast damage to a vehicle (pushEntities). */
	void addImpact(int amount) {
		damage(amount, null);
	}

	private void damage(int amount, Actor source) {
		if (stats[1] <= 0 || stats[0] <= 0 || amount <= 0 || source == this) {
			return;
		}
		boolean isPlayer = this == GameCanvas.player || this == GameCanvas.playerOnFoot;
		if (isPlayer && GameCanvas.isCheatOn(1)) {
			return;
		}
		if (source == GameCanvas.player && GameCanvas.isCheatOn(9)) {
			amount = stats[0];
		}
		if (isVehicle()) {
			amount = amount * 8 / (8 + carTier);
		}
		stats[0] = (short) Math.max(0, stats[0] - amount);
		if (this == GameCanvas.player) {
			GameCanvas.redrawBits |= 2;
			if (attributes[0] == 5) {
				GameCanvas.playerHealth = stats[0];
			}
			GameCanvas.shakeScreen();
		}
		if (source == GameCanvas.player && source != null && !isPlayer) {
			GameCanvas.addWantedHeat((flags & 0x20) != 0 ? 3 : 0);
		}
		react(source);
		if (stats[0] <= 0 && attributes[0] != 5) {
			die(source);
		}
	}

	/** What an AI actor does when hurt by source: cars get angry, the armed fight, the rest flee. */
	private void react(Actor source) {
		if (source == null || this == GameCanvas.player || source.stats[0] <= 0) {
			return;
		}
		int type = attributes[0];
		int mode = attributes[6];
		if (type == 7) {
			setBehavior((byte) AI_ANGRY, source);
		} else if (type == 9 && mode != AI_FOLLOW && mode != AI_ALLY && mode != AI_PASSIVE) {
			if ((flags & 0x20) != 0 || mode == AI_HUNT || mode == AI_GUARD || attributes[3] > 0) {
				setBehavior((byte) AI_HUNT, source);
			} else {
				aiTarget = source;
				moveState = MOVE_FLEE;
				moodTime = 0;
			}
		}
	}

	private void die(Actor killer) {
		if (moveState == MOVE_DEAD) {
			return;
		}
		stats[0] = 0;
		moveState = MOVE_DEAD;
		deadTime = 0;
		speed = 0;
		int type = attributes[0];
		if (type == 5) {
			// The player on foot: the wasted banner and respawn follow (GameCanvas.playerWasted).
			velX = velY = 0;
			if (this == GameCanvas.player) {
				GameCanvas.playerWasted = true;
				cameraLocked = true;
				// The banner's clock (80 frames to the respawn) starts now.
				GameCanvas.transitionTimer = 0;
			}
		} else if (isVehicle()) {
			GameCanvas.spawnEffect(getCenterX(), getCenterY(), 0);
			if (this == GameCanvas.player) {
				Actor driver = GameCanvas.playerOnFoot;
				if (driver != null) {
					leaveVehicle();
					driver.stats[0] = 0;
					driver.exitTime = 0;
				}
			}
			GameCanvas.pushEntities(getCenterX(), getCenterY(), 20, 16384, killer);
			attributes[0] = 6;
		} else if (type == 9) {
			GameCanvas.spawnEffect(getCenterX(), getCenterY(), 1);
			if (killer == GameCanvas.player && killer != null) {
				GameCanvas.addWantedHeat((flags & 0x20) != 0 ? 3 : 2);
			}
		}
		dropPickup();
		if ((flags & 0x800000) != 0) {
			GameCanvas.removeCompanion(this);
		}
	}

	private void dropPickup() {
		int kind = attributes[8];
		if (kind < 0 || kind > 9 || GameCanvas.sprites == null) {
			return;
		}
		Actor item = GameCanvas.obtainUnit(0);
		if (item != null) {
			item.init((byte) 2, posX >> 8, posY >> 8, GameCanvas.sprites[17], kind, (byte) 0, 0);
		}
		attributes[8] = -1;
	}

	/** The player on foot breaks into car, or a follower boards the player's car. */
	private void grab(Actor car) {
		if (car == null) {
			return;
		}
		if (attributes[0] == 9) {
			// A follower rides along: hidden inside until the player gets out.
			vehicle = car;
			leaveQueue();
			return;
		}
		if (attributes[0] != 5 || !car.isVehicle() || car.stats[0] <= 0 && car.stats[1] > 0) {
			return;
		}
		if (!overlaps(car) && distanceSquaredTo(car) > 24 * 24) {
			// Not there yet: he walks up to the car (any key calls the approach off).
			flags &= ~0x200;
			GameCanvas.barProgress = 0;
			lookAt(car.getCenterX(), car.getCenterY());
			walk(stats[7]);
			return;
		}
		// Touching: the car stops and the break-in bar fills (twice as fast on a parked car).
		car.speed = car.velX = car.velY = 0;
		stopMoving();
		if ((flags & 0x200) == 0) {
			flags |= 0x200;
			GameCanvas.barProgress = 0;
		}
		GameCanvas.barProgress += 70;
		if (GameCanvas.barProgress * (car.attributes[0] == 6 ? 2 : 1) < BAR_FULL) {
			return;
		}
		GameCanvas.barProgress = 0;
		flags &= ~0x200;
		if (car.attributes[0] == 7) {
			GameCanvas.addWantedHeat(4);
		}
		enterVehicle(car);
	}

	private void enterVehicle(Actor car) {
		car.attributes[0] = 4;
		car.attributes[3] = 3;
		car.attributes[6] = AI_IDLE;
		car.aiTarget = null;
		car.moveState = MOVE_NONE;
		car.flags |= 3;
		car.speed = 0;
		// The player's car no longer belongs to the level cell it was parked in (the culling keeps it).
		car.spawnKey = -1;
		statIndex = car.attributes[14];
		leaveQueue();
		moveState = MOVE_NONE;
		approachTarget = null;
		GameCanvas.playerOnFoot = this;
		GameCanvas.player = car;
		GameCanvas.cameraFocus = car;
		GameCanvas.onFoot = false;
		GameCanvas.playerInControl = true;
		playerDriving = 1;
		GameCanvas.notifyEvent(car, 1);
	}

	/** The player's car lets the driver out beside it; a follower gets out with him. */
	private void leaveVehicle() {
		if (attributes[0] == 9) {
			if (vehicle != null) {
				posX = vehicle.posX + (12 << 8);
				posY = vehicle.posY;
				vehicle = null;
				enterQueue();
			}
			return;
		}
		Actor driver = GameCanvas.playerOnFoot;
		if (this != GameCanvas.player || driver == null) {
			return;
		}
		GameCanvas.notifyEvent(this, 2);
		// The driver steps out on the left of the car, or the right when that side is a wall.
		int side = (attributes[1] + 4) & 15;
		int out = Math.max(hitBox[4], hitBox[5]) / 2 + (8 << 8);
		driver.posX = getCenterX() + directionVectors[side << 1] * (out >> 8);
		driver.posY = getCenterY() + directionVectors[(side << 1) + 1] * (out >> 8) + driver.hitBox[5] / 2;
		if (driver.isBlocked(false)) {
			side = (side + 8) & 15;
			driver.posX = getCenterX() + directionVectors[side << 1] * (out >> 8);
			driver.posY = getCenterY() + directionVectors[(side << 1) + 1] * (out >> 8) + driver.hitBox[5] / 2;
		}
		driver.setDirection(attributes[1]);
		driver.moveState = MOVE_NONE;
		driver.exitTime = 140;
		driver.velX = driver.velY = 0;
		driver.enterQueue();
		attributes[0] = 6;
		speed = velX = velY = 0;
		flags &= ~4;
		arresting = false;
		playerDriving = 0;
		accelerating = braking = reversing = drifting = false;
		targetDirection = -1;
		GameCanvas.player = driver;
		GameCanvas.cameraFocus = driver;
		GameCanvas.playerOnFoot = null;
		GameCanvas.onFoot = true;
		GameCanvas.playerInControl = false;
		// Health takes the speedometer's place again.
		GameCanvas.redrawBits |= 2;
	}

	/**
	 * Travel through the trigger zone GameCanvas.zoneIndex to the other city: the zone's word 2
	 * holds the spawn cell (low byte) and spawn point (next byte) there. A car the player drives
	 * comes along (GameCanvas.travelCarModel/travelCarTier/travelCarHealth).
	 */
	private void travel() {
		int[][] zones = GameCanvas.triggerZones;
		if (zones == null || zones[GameCanvas.playerCellType] == null || GameCanvas.zoneIndex < 0) {
			return;
		}
		int word = zones[GameCanvas.playerCellType][GameCanvas.zoneIndex * 5 + 2];
		if (attributes[0] == 4 && GameCanvas.playerOnFoot != null) {
			GameCanvas.travelCarModel = attributes[14];
			GameCanvas.travelCarTier = (byte) carTier;
			GameCanvas.travelCarHealth = stats[0];
		}
		GameCanvas.previousCity = GameCanvas.cityIndex;
		GameCanvas.cityIndex = (byte) (GameCanvas.cityIndex ^ 1);
		GameCanvas.spawnCell = (byte) word;
		GameCanvas.spawnPoint = (byte) (word >> 8);
		GameCanvas.setState(6);
	}

	// ---------------------------------------------------------------- combat

	/** Fires the current weapon at target (null: straight ahead); false when not ready. */
	private boolean fire(Actor target) {
		if (moveState == MOVE_DEAD) {
			return false;
		}
		boolean isPlayer = this == GameCanvas.player;
		int weapon = attributes[0] == 4 ? 3 : attributes[3];
		if (weapon < 0 || weapon > 5) {
			weapon = 0;
		}
		if (target == null && isPlayer && focus != null && focus.stats[0] > 0 && weapon != 5) {
			target = focus;
		}
		short[] thresholds = GameCanvas.shotIntervals;
		int wait = thresholds != null && weapon < thresholds.length ? thresholds[weapon] : 0;
		if (actionTimer < (isPlayer ? wait : Math.max(wait, 350))) {
			return false;
		}
		if (weapon == 5 && explosiveInAir) {
			// One explosive in the air at a time.
			return false;
		}
		if (isPlayer && weapon > 0 && !GameCanvas.isCheatOn(2)) {
			int ammo = GameCanvas.weaponAmmo[weapon];
			if ((ammo & 0xFFFF) == 0) {
				if ((ammo >> 16) > 0) {
					GameCanvas.reloadPending = true;
				}
				return false;
			}
			GameCanvas.weaponAmmo[weapon] = ammo - 1;
			GameCanvas.redrawBits |= 4;
			if (((ammo - 1) & 0xFFFF) == 0 && (ammo >> 16) > 0) {
				GameCanvas.reloadPending = true;
			}
		}
		actionTimer = 0;
		attributes[5] = 6;
		if (target != null && attributes[0] != 4 && attributes[0] != 7) {
			lookAt(target.getCenterX(), target.getCenterY());
		}
		if (weapon == 0) {
			if (target != null && target.stats[0] > 0 && Math.abs((target.posX - posX) >> 8) <= 30
					&& Math.abs((target.posY - posY) >> 8) <= 16) {
				target.handleEvent(6 | param(1, 10) << 8, this);
			}
		} else if (weapon == 5) {
			int tx = target != null ? target.posX : posX + directionVectors[attributes[1] << 1] * 92;
			int ty = target != null ? target.posY : posY + directionVectors[(attributes[1] << 1) + 1] * 92;
			explosiveInAir = true;
			throwFromX = posX;
			throwFromY = posY - (16 << 8);
			throwX = tx;
			throwY = ty;
			throwTime = 0;
			// 6 ms a pixel: a 100-pixel throw lands in 600 ms.
			throwLength = Math.max(140, GameCanvas.sqrt(squaredDistanceTo(tx, ty)) * 6);
		} else {
			int dx, dy;
			if (target != null) {
				dx = target.getCenterX() - getCenterX();
				dy = target.getCenterY() - getCenterY();
			} else {
				dx = directionVectors[attributes[1] << 1] << 8;
				dy = directionVectors[(attributes[1] << 1) + 1] << 8;
			}
			int length = Math.max(1, GameCanvas.sqrt((dx >> 8) * (dx >> 8) + (dy >> 8) * (dy >> 8)));
			int bullet = param(0, 160);
			int wasWeapon = attributes[3];
			attributes[3] = (byte) weapon;
			GameCanvas.addBullet(getCenterX(), getCenterY(), (dx >> 8) * bullet / length, (dy >> 8) * bullet / length,
					this);
			attributes[3] = (byte) wasWeapon;
		}
		if (isPlayer) {
			GameCanvas.notifyEvent(this, 4);
		}
		return true;
	}

	/** Touches the actors of the list from head: collect picks up pickups, block bumps off the rest. */
	void collide(Actor head, boolean collect, boolean block) {
		for (Actor a = head, after; a != null; a = after) {
			after = a.next;
			if (a == this || !overlaps(a)) {
				continue;
			}
			if (a.attributes[0] == 2) {
				if (collect) {
					int kind = a.attributes[12];
					int amount = a.stats[9];
					if (amount <= 0) {
						amount = pickupAmounts != null && kind >= 0 && kind < pickupAmounts.length && pickupAmounts[kind] > 0
								? pickupAmounts[kind] : 1;
					}
					int list = a.listIndex();
					if (list >= 0) {
						GameCanvas.removeUnit(list, a);
					}
					GameCanvas.useItem(kind, amount);
				}
			} else if (block) {
				int dx = posX - a.posX;
				int dy = posY - a.posY;
				posX += dx > 0 ? 256 : -256;
				posY += dy > 0 ? 256 : -256;
			}
		}
	}

	// ---------------------------------------------------------------- per tick

	/** Once per tick: motion, AI, driving, animation for this actor's type. */
	void update() {
		if (lastTick == levelTicks) {
			return;
		}
		lastTick = levelTicks;
		if (actionTimer < 30000) {
			actionTimer += 70;
		}
		if (vehicle != null) {
			// A follower riding in the player's car.
			posX = vehicle.posX;
			posY = vehicle.posY;
			return;
		}
		if (attributes[9] == 0 && attributes[10] >= 0) {
			enterQueue();
		}
		if (moveState == MOVE_DEAD) {
			updateDead();
			return;
		}
		int type = attributes[0];
		boolean moved;
		if ((flags & 0x400) != 0 && (type == 5 || type == 9)) {
			moved = knockBack();
		} else if (type == 5) {
			velX = velY = 0;
			moved = updatePlayerOnFoot();
		} else if (type == 4) {
			moved = updateDriving();
		} else if (type == 7) {
			moved = updateTraffic();
		} else if (type == 9) {
			velX = velY = 0;
			moved = updatePedestrian();
		} else if (type == 6) {
			moved = coast();
		} else if (type == 11) {
			moved = false;
			updateDoor();
		} else {
			moved = false;
		}
		animate(moved);
	}

	/**
	 * A door the player on foot stands at. One of the level's kind-8 objects (GameCanvas.buildingDoors)
	 * offers menu row[4] & 255 (0 market, 2 business, 3 property) of building row[4] >> 8; any
	 * other door is a shopkeeper and offers the shop.
	 */
	private void updateDoor() {
		Actor p = GameCanvas.player;
		if (p.attributes[0] != 5 || !overlaps(p) && distanceSquaredTo(p) > 20 * 20) {
			return;
		}
		int cell = spawnKey >> 16 & 255;
		short[] row = spawnKey == -1 || GameCanvas.buildingDoors == null ? null : GameCanvas.buildingDoors[spawnKey & 255];
		int e = (spawnKey >> 8 & 255) * 6;
		if (row != null && e + 4 < row.length && row[e] + GameCanvas.tileToX(cell) == posX >> 8
				&& row[e + 1] + GameCanvas.tileToY(cell) == posY >> 8) {
			GameCanvas.doorMenu = row[e + 4] & 255;
			GameCanvas.doorBuilding = row[e + 4] >> 8;
		} else {
			GameCanvas.shopDoor = this;
		}
	}

	private void updateDead() {
		// A death reaches the mission on the tick after it, so a car the script itself blows up
		// has already been passed by the script.
		if (deadTime == 0) {
			GameCanvas.notifyEvent(this, 8);
		}
		deadTime += 70;
		if (this == GameCanvas.player || this == GameCanvas.playerOnFoot || deadTime < param(2, 6000)) {
			return;
		}
		int list = listIndex();
		if (list >= 0) {
			GameCanvas.removeUnit(list, this);
		}
	}

	/** Thrown by a blast: slides on its velocity, which loses a quarter each tick. */
	private boolean knockBack() {
		boolean moved = moveBy(velX, velY);
		velX = velX * 3 / 4;
		velY = velY * 3 / 4;
		if (Math.abs(velX) < 64 && Math.abs(velY) < 64) {
			velX = velY = 0;
			flags &= ~0x400;
		}
		return moved;
	}

	private boolean updatePlayerOnFoot() {
		arrestCheck();
		Actor goal = null;
		if ((flags & 0x2000000) != 0 && GameCanvas.meleeTarget != null) {
			goal = GameCanvas.meleeTarget;
		} else if (moveState == MOVE_APPROACH) {
			goal = approachTarget;
		}
		if (goal != null) {
			if (overlaps(goal) || distanceSquaredTo(goal) <= 12 * 12) {
				return false;
			}
			lookAt(goal.getCenterX(), goal.getCenterY());
			return walk(stats[7]);
		}
		if (moveState == MOVE_WALK) {
			return walk(stats[7]);
		}
		return false;
	}

	/** Police catch the player on foot while the wanted level is 1 or 2. */
	private void arrestCheck() {
		if (this != GameCanvas.player || GameCanvas.wantedLevel <= 0 || GameCanvas.wantedLevel > 2 || GameCanvas.playerWasted
				|| GameCanvas.playerBusted) {
			return;
		}
		for (Actor a = GameCanvas.actorLists[2]; a != null; a = a.next) {
			if ((a.flags & 0x20) != 0 && a.stats[0] > 0 && a.distanceSquaredTo(this) <= 18 * 18) {
				GameCanvas.playerBusted = true;
				cameraLocked = true;
				GameCanvas.transitionTimer = 0;
				stopMoving();
				return;
			}
		}
	}

	/** The player's car: GameCanvas has set speed and steering for this tick. */
	private boolean updateDriving() {
		if (this == GameCanvas.player) {
			statIndex = typeStats != null && attributes[14] >= 0 && attributes[14] < typeStats.length ? attributes[14] : 0;
			// The speedometer follows the speed: its HUD cell is redrawn every tick.
			GameCanvas.redrawBits |= 2;
		}
		if (!accelerating && !reversing && !braking) {
			// Rolling: loses a sixteenth of its speed a tick.
			speed -= speed / 16 + (speed > 0 ? 1 : speed < 0 ? -1 : 0);
		}
		// The controls steer again every tick the key is held; the back-round turn keeps its count.
		int want = steerWant;
		steerWant = 0;
		if (want == 0 && targetDirection < 0) {
			steerTime = 0;
		} else if (want != 0 && speed != 0 && ++steerTime >= turnDelay()) {
			steerTime = 0;
			setDirection(attributes[1] - want * (speed > 0 ? 1 : -1));
			attributes[17] = 0;
		}
		int dx = directionVectors[attributes[1] << 1] * speed / 256 * 70 / GameCanvas.frameDelay;
		int dy = directionVectors[(attributes[1] << 1) + 1] * speed / 256 * 70 / GameCanvas.frameDelay;
		if (skid != 0 || drifting) {
			// Drifting: the car keeps three quarters of its old course.
			dx = (velX * 3 + dx) / 4;
			dy = (velY * 3 + dy) / 4;
			skid = 0;
		}
		velX = dx;
		velY = dy;
		boolean moved = drive(dx, dy);
		carArrestCheck();
		return moved;
	}

	/** Police cars and officers next to the player's stopped car fill the arrest bar. */
	private void carArrestCheck() {
		if (this != GameCanvas.player) {
			return;
		}
		boolean held = false;
		if (GameCanvas.wantedLevel > 0 && Math.abs(speed) < 256 && !GameCanvas.playerWasted) {
			for (int list = 2; list <= 3 && !held; list++) {
				for (Actor a = GameCanvas.actorLists[list]; a != null; a = a.next) {
					if (a != this && (a.flags & 0x20) != 0 && a.stats[0] > 0 && a.distanceSquaredTo(this) <= 40 * 40) {
						held = true;
						break;
					}
				}
			}
		}
		if (held) {
			if (!arresting) {
				arresting = true;
				flags |= 4;
				GameCanvas.barProgress = 0;
			}
			GameCanvas.barProgress += 70;
			if (GameCanvas.barProgress >= BAR_FULL) {
				// Busted: the driver is taken out of the car, where the respawn expects him.
				speed = velX = velY = 0;
				arresting = false;
				flags &= ~4;
				GameCanvas.barProgress = 0;
				leaveVehicle();
				GameCanvas.playerBusted = true;
				cameraLocked = true;
				GameCanvas.transitionTimer = 0;
			}
		} else if (arresting) {
			arresting = false;
			flags &= ~4;
			GameCanvas.barProgress = 0;
		}
	}

	/** Moves a car; walls and cars stop it (a hard crash hurts), pedestrians are run over. */
	private boolean drive(int dx, int dy) {
		if (dx == 0 && dy == 0) {
			return false;
		}
		int oldX = posX, oldY = posY;
		posX += dx;
		posY += dy;
		Actor hitCar = null;
		if (!isBlocked(false)) {
			for (Actor a = GameCanvas.actorLists[3]; a != null && hitCar == null; a = a.next) {
				// Traffic cars coming the other way get past each other.
				if (a != this && a.isVehicle() && overlaps(a) && !(attributes[0] == 7 && oncoming(a))) {
					// A car it already touched before this move does not stop it: they drive apart.
					posX = oldX;
					posY = oldY;
					boolean before = overlaps(a);
					posX = oldX + dx;
					posY = oldY + dy;
					if (!before) {
						hitCar = a;
					}
				}
			}
			if (hitCar == null) {
				runOver();
				return true;
			}
		}
		posX = oldX;
		posY = oldY;
		int impact = Math.abs(speed);
		if (impact > topSpeed() / 2) {
			int hurt = impact / 256 + 1;
			damage(hurt, null);
			if (hitCar != null) {
				hitCar.damage(hurt, this);
				if (this == GameCanvas.player) {
					GameCanvas.addWantedHeat(5);
				}
			}
			if (this == GameCanvas.player) {
				GameCanvas.shakeScreen();
			}
		}
		if (hitCar != null && hitCar.attributes[0] != 4) {
			hitCar.velX += dx / 2;
			hitCar.velY += dy / 2;
		}
		speed = -speed / 4;
		velX = velY = 0;
		return false;
	}

	/** A car faster than a walk knocks the pedestrians it touches and hurts them. */
	private void runOver() {
		int impact = Math.abs(speed);
		if (impact < 1024) {
			return;
		}
		for (Actor a = GameCanvas.actorLists[2], after; a != null; a = after) {
			after = a.next;
			if (a.attributes[0] == 9 && a.stats[0] > 0 && a.vehicle == null && overlaps(a)) {
				a.velX = velX * 2;
				a.velY = velY * 2;
				a.flags |= 0x400;
				a.handleEvent(6 | (impact / 128) << 8, this);
				if (this == GameCanvas.player) {
					GameCanvas.addWantedHeat(5);
				}
			}
		}
		Actor walker = GameCanvas.player;
		if (walker != this && walker != null && walker.attributes[0] == 5 && walker.stats[0] > 0 && overlaps(walker)) {
			walker.velX = velX * 2;
			walker.velY = velY * 2;
			walker.flags |= 0x400;
			walker.handleEvent(6 | (impact / 128) << 8, this);
		}
	}

	/** A parked car pushed by a blast or a crash rolls to a stop. */
	private boolean coast() {
		if (velX == 0 && velY == 0 || moveState == MOVE_FIXED) {
			velX = velY = 0;
			return false;
		}
		boolean moved = moveBy(velX, velY);
		velX = velX * 3 / 4;
		velY = velY * 3 / 4;
		if (Math.abs(velX) < 64 && Math.abs(velY) < 64) {
			velX = velY = 0;
		}
		return moved;
	}

	/** AI cars: chase when angry or hunting, follow a track, or drive the road network. */
	private boolean updateTraffic() {
		int mode = attributes[6];
		boolean police = (flags & 0x20) != 0 && GameCanvas.wantedLevel > 0 && !GameCanvas.raceMode;
		Actor chase = null;
		if (mode == AI_ANGRY && aiTarget != null) {
			if ((moodTime += 70) > 8000 || aiTarget.stats[0] <= 0 || distanceSquaredTo(aiTarget) > 300 * 300) {
				setBehavior((byte) AI_IDLE, null);
			} else {
				chase = aiTarget;
			}
		} else if (police || mode == AI_HUNT && aiTarget != null) {
			chase = aiTarget != null && mode == AI_HUNT ? aiTarget : GameCanvas.player;
		}
		int goalX, goalY, cruise;
		if (chase != null) {
			goalX = chase.posX;
			goalY = chase.posY;
			cruise = stats[7];
			if (distanceSquaredTo(chase) < 30 * 30) {
				cruise = 0;
			}
		} else if (attributes[2] >= 0 && GameCanvas.trackPoints != null && attributes[2] < GameCanvas.trackPoints.length) {
			byte[] track = GameCanvas.trackPoints[attributes[2]];
			int at = attributes[16] & 255;
			boolean over = at + 2 >= track.length;
			if (over) {
				at = track.length - 3;
			}
			int tile = track[at + 2] & 255, node = track[at + 1] & 255;
			// It drives in the lane of the side it comes from.
			int side = (dir16(posX - waypointX(tile, node), posY - waypointY(tile, node)) + 2 & 15) >> 2;
			goalX = lanePointX(tile, node, side, 0);
			goalY = lanePointY(tile, node, side, 0);
			if (over) {
				// Over the finish it drives straight on, out of the way of the cars behind, and
				// stops 200 px on.
				if (squaredDistanceTo(goalX, goalY) > 200 * 200) {
					stopMoving();
					return false;
				}
				goalX = posX + directionVectors[attributes[1] << 1];
				goalY = posY + directionVectors[(attributes[1] << 1) + 1];
			}
			cruise = stats[7] * limitPercent / 100;
			if (GameCanvas.raceMode && rank() >= 0) {
				cruise = cruise * (100 + catchUp()) / 100;
			}
			// Racers keep behind the car ahead, further than traffic at their speed.
			if (carAhead(56)) {
				cruise = 0;
			}
			if (!over && squaredDistanceTo(goalX, goalY) <= 24 * 24) {
				nextTrackPoint(track);
				return false;
			}
			if (!over) {
				int back = laneBack(goalX, goalY, side);
				goalX = lanePointX(tile, node, side, back);
				goalY = lanePointY(tile, node, side, back);
			}
		} else if (routeTile >= 0 && GameCanvas.roadNodes != null) {
			goalX = lanePointX(routeTile, routeNode, routeSide, 0);
			goalY = lanePointY(routeTile, routeNode, routeSide, 0);
			if (squaredDistanceTo(goalX, goalY) <= 10 * 10) {
				nextRouteNode();
				goalX = lanePointX(routeTile, routeNode, routeSide, 0);
				goalY = lanePointY(routeTile, routeNode, routeSide, 0);
			}
			int back = laneBack(goalX, goalY, routeSide);
			goalX = lanePointX(routeTile, routeNode, routeSide, back);
			goalY = lanePointY(routeTile, routeNode, routeSide, back);
			cruise = stats[7] * limitPercent / 100;
			if (carAhead(28)) {
				cruise = 0;
			}
		} else {
			// No route: the car stands like a parked one.
			speed = 0;
			return coast();
		}
		// AI drivers turn a step a tick, and slow down for sharp turns.
		int want = dir16(goalX - posX, goalY - posY);
		int delta = (want - attributes[1]) & 15;
		if (delta != 0) {
			setDirection(attributes[1] + (delta <= 8 ? 1 : -1));
		}
		if (delta > 4 && delta < 12) {
			cruise = cruise / 4;
		} else if (delta > 1 && delta < 15) {
			cruise = cruise / 2;
		}
		if (speed < cruise) {
			speed = Math.min(cruise, speed + stats[6]);
		} else {
			speed = Math.max(cruise, speed - stats[6] * 2);
		}
		velX = directionVectors[attributes[1] << 1] * speed / 256 * 70 / GameCanvas.frameDelay;
		velY = directionVectors[(attributes[1] << 1) + 1] * speed / 256 * 70 / GameCanvas.frameDelay;
		return drive(velX, velY);
	}

	/**
	 * How far before a node's lane point (laneX, laneY), for a car entering from side, the car aims:
	 * 12 px on from its place along the lane, so that it keeps to its lane; 0 (the lane point) nearer.
	 */
	private int laneBack(int laneX, int laneY, int side) {
		return Math.max(0, ((posX - laneX >> 8) * directionVectors[side << 3]
				+ (posY - laneY >> 8) * directionVectors[(side << 3) + 1] >> 8) - 12);
	}

	/** Next point of the track; the race ranking learns of it through updateRaceRanking. */
	private void nextTrackPoint(byte[] track) {
		int at = (attributes[16] & 255) + track[attributes[16] & 255] + 1;
		attributes[16] = (byte) Math.min(at, 127);
		int slot = rank();
		if (slot >= 0) {
			GameCanvas.raceProgress[slot] = attributes[16];
			GameCanvas.updateRaceRanking(this);
		}
		if (at >= track.length) {
			// A cutscene waits for the actor its camera follows to end its track (-1); others keep
			// the track, whose length the race and the missions compare attributes[16] with.
			if (this == GameCanvas.cameraFocus) {
				attributes[2] = -1;
			}
			stopMoving();
		}
	}

	/** Slot in the race ranking, -1 when not racing. */
	private int rank() {
		for (int i = 0; i < GameCanvas.racers.length; i++) {
			if (GameCanvas.racers[i] == this) {
				return i;
			}
		}
		return -1;
	}

	/** Percent a rival behind the player drives faster. */
	private int catchUp() {
		int slot = rank();
		for (int i = 0; i < GameCanvas.racers.length; i++) {
			if (GameCanvas.racers[i] == GameCanvas.player) {
				return GameCanvas.raceProgress[slot] < GameCanvas.raceProgress[i] ? rivalCatchUpPercent : 0;
			}
		}
		return 0;
	}

	/** At a road node: go on through a random open exit other than back, else turn round. */
	private void nextRouteNode() {
		int bits = GameCanvas.roadNodes[routeTile][routeNode * 7 + 2];
		int start = randomInt(4);
		int exit = -1;
		for (int i = 0; i < 4 && exit < 0; i++) {
			int d = (start + i) & 3;
			if (d != routeSide && (bits & 1 << (d << 1)) != 0 && link(d) >= 0) {
				exit = d;
			}
		}
		if (exit < 0) {
			exit = link(routeSide) >= 0 ? routeSide : -1;
		}
		if (exit < 0) {
			routeTile = -1;
			return;
		}
		int ref = link(exit);
		routeTile = ref >> 8 & 255;
		routeNode = ref & 255;
		routeSide = exit ^ 2;
	}

	private int link(int dir) {
		short ref = neighbourTile(routeTile, routeNode, dir);
		if (ref < 0 || (ref >> 8 & 255) >= GameCanvas.roadNodes.length
				|| GameCanvas.roadNodes[ref >> 8 & 255] == null) {
			return -1;
		}
		return ref;
	}

	/**
	 * Another car within 24 pixels of the point reach pixels ahead, or the player within 16. A
	 * traffic car coming the other way is passed, not waited for.
	 */
	private boolean carAhead(int reach) {
		int aheadX = posX + directionVectors[attributes[1] << 1] * reach;
		int aheadY = posY + directionVectors[(attributes[1] << 1) + 1] * reach;
		for (Actor a = GameCanvas.actorLists[3]; a != null; a = a.next) {
			if (a != this && !oncoming(a) && a.squaredDistanceTo(aheadX, aheadY) < 24 * 24) {
				return true;
			}
		}
		Actor p = GameCanvas.player;
		return p != null && p != this && p.squaredDistanceTo(aheadX, aheadY) < 16 * 16;
	}

	/** A traffic car facing more than a quarter turn away from this one: coming the other way. */
	private boolean oncoming(Actor car) {
		int turned = (car.attributes[1] - attributes[1]) & 15;
		return car.attributes[0] == 7 && turned > 4 && turned < 12;
	}

	/** Pedestrians, police, guards and the bodyguard by their AI mode. */
	private boolean updatePedestrian() {
		int mode = attributes[6];
		Actor player = GameCanvas.player;
		if (moveState == MOVE_FLEE) {
			if ((moodTime += 70) > 3000 || aiTarget == null) {
				moveState = MOVE_NONE;
			} else {
				attributes[1] = (byte) dir16(posX - aiTarget.posX, posY - aiTarget.posY);
				return walk(stats[7] * 3 / 2);
			}
		}
		Actor enemy = null;
		if (mode == AI_ALLY) {
			if (aiTarget == null || aiTarget.stats[0] <= 0 || aiTarget.moveState == MOVE_DEAD) {
				setBehavior((byte) ((flags & 0x800000) != 0 ? AI_FOLLOW : AI_IDLE), (flags & 0x800000) != 0 ? player : null);
			} else {
				enemy = aiTarget;
			}
		} else if (mode == AI_HUNT && aiTarget != null) {
			enemy = aiTarget.stats[0] > 0 ? aiTarget : null;
		} else if (mode == AI_GUARD && player != null && distanceSquaredTo(player) < 80 * 80) {
			enemy = player;
		} else if ((flags & 0x20) != 0 && GameCanvas.wantedLevel > 0 && player != null && mode != AI_FOLLOW) {
			enemy = player;
		}
		if (enemy != null) {
			if (enemy == GameCanvas.player && (GameCanvas.playerWasted || GameCanvas.playerBusted)) {
				return false;
			}
			return attack(enemy);
		}
		if (mode == AI_FOLLOW) {
			Actor leader = aiTarget != null && aiTarget != GameCanvas.playerOnFoot ? aiTarget : player;
			if (leader == null || distanceSquaredTo(leader) <= 32 * 32) {
				return false;
			}
			attributes[1] = (byte) dir16(leader.posX - posX, leader.posY - posY);
			return walk(stats[7]);
		}
		if (attributes[2] >= 0 && GameCanvas.trackPoints != null && attributes[2] < GameCanvas.trackPoints.length) {
			byte[] track = GameCanvas.trackPoints[attributes[2]];
			int at = attributes[16] & 255;
			if (at + 2 >= track.length) {
				return false;
			}
			int gx = waypointX(track[at + 2] & 255, track[at + 1] & 255);
			int gy = waypointY(track[at + 2] & 255, track[at + 1] & 255);
			if (squaredDistanceTo(gx, gy) <= 6 * 6) {
				nextTrackPoint(track);
				return false;
			}
			attributes[1] = (byte) dir16(gx - posX, gy - posY);
			return walk(stats[7]);
		}
		if (mode == AI_PASSIVE) {
			return false;
		}
		return followPath();
	}

	/** Walks up to enemy and fires once in range; police at wanted level 1-2 close in to arrest. */
	private boolean attack(Actor enemy) {
		int weapon = attributes[3];
		int range = weapon == 0 ? 24 : 120;
		if (rangeTable != null && weapon >= 0 && weapon < rangeTable.length && rangeTable[weapon] > 0) {
			range = rangeTable[weapon];
		}
		if (distanceSquaredTo(enemy) <= range * range && ((flags & 0x20) == 0 || GameCanvas.wantedLevel > 2)) {
			lookAt(enemy.getCenterX(), enemy.getCenterY());
			fire(enemy);
			return false;
		}
		attributes[5] = 0;
		attributes[1] = (byte) dir16(enemy.posX - posX, enemy.posY - posY);
		return walk(stats[7]);
	}

	/** Walks between the linked pedestrian points of its chunk (fields 2..4 of a point). */
	private boolean followPath() {
		short[][] points = GameCanvas.pedestrianPoints;
		if (pathType < 0 || points == null || pathType >= points.length || points[pathType] == null) {
			return false;
		}
		short[] p = points[pathType];
		int count = p.length / 5;
		if (count == 0) {
			return false;
		}
		if (pathPoint >= count) {
			pathPoint = 0;
		}
		int gx = pathOriginX + pathX(pathType, pathPoint);
		int gy = pathOriginY + pathY(pathType, pathPoint);
		if (squaredDistanceTo(gx, gy) <= 4 * 4) {
			int start = randomInt(3);
			int nextPoint = -1;
			for (int i = 0; i < 3 && nextPoint < 0; i++) {
				int candidate = p[pathPoint * 5 + 2 + (start + i) % 3];
				if (candidate >= 0 && candidate < count && candidate != pathPoint) {
					nextPoint = candidate;
				}
			}
			pathPoint = nextPoint >= 0 ? nextPoint : randomInt(count);
			return false;
		}
		attributes[1] = (byte) dir16(gx - posX, gy - posY);
		boolean moved = walk(stats[7] / 2);
		if (!moved) {
			pathPoint = randomInt(count);
		}
		return moved;
	}

	/** One step along the direction at the given speed; slides along walls. */
	private boolean walk(int pace) {
		heading = (256 - (attributes[1] << 4)) << 8;
		int dx = directionVectors[attributes[1] << 1] * pace / 256 * 70 / GameCanvas.frameDelay;
		int dy = directionVectors[(attributes[1] << 1) + 1] * pace / 256 * 70 / GameCanvas.frameDelay;
		boolean moved = moveBy(dx, dy);
		// The camera follows a walker by its velocity.
		velX = moved ? dx : 0;
		velY = moved ? dy : 0;
		return moved;
	}

	private boolean moveBy(int dx, int dy) {
		boolean moved = false;
		if (dx != 0) {
			posX += dx;
			if (isBlocked(false)) {
				posX -= dx;
			} else {
				moved = true;
			}
		}
		if (dy != 0) {
			posY += dy;
			if (isBlocked(false)) {
				posY -= dy;
			} else {
				moved = true;
			}
		}
		return moved;
	}

	private void animate(boolean moved) {
		if (sheet == null || animMode < 0) {
			return;
		}
		if (!moved) {
			animStep = 0;
			animTick = 0;
			return;
		}
		int anim = animation();
		int count = frames(anim);
		if (count <= 0) {
			return;
		}
		int delay = Math.max(1, sheet.getFrameDelay(anim, Math.min(animStep, count - 1)));
		if (++animTick >= delay) {
			animTick = 0;
			animStep = (animStep + 1) % count;
		}
	}

	// ---------------------------------------------------------------- drawing

	private int animation() {
		int type = attributes[0];
		if (type == 1 || type == 2) {
			return skin;
		}
		return (skin << 4) + (attributes[1] & 15);
	}

	/** Draws the actor from its draw queue: shadow, then the sheet's animation for skin and direction. */
	void draw() {
		Graphics g = GameCanvas.graphics;
		if (sheet == null || g == null || vehicle != null) {
			return;
		}
		int x = (posX >> 8) + GameCanvas.screenOffsetX;
		int y = (posY >> 8) + GameCanvas.screenOffsetY;
		int type = attributes[0];
		if (shadowImage != null && type != 1 && type != 11
				&& (flagTable == null || type >= flagTable.length || (flagTable[type] & 1) == 0)) {
			g.drawImage(shadowImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
		}
		int anim = animation();
		int count = frames(anim);
		if (count <= 0) {
			return;
		}
		int step;
		if (type == 1 && (flags & 8) == 0) {
			step = 0;
		} else if (type == 1 || type == 2) {
			step = sheet.frameOf(anim, GameCanvas.paintCount);
		} else if (moveState == MOVE_DEAD) {
			step = count - 1;
		} else {
			step = Math.min(animStep, count - 1);
		}
		sheet.drawAnimationFrame(g, anim, step, x, y - (posZ >> 8), 0, 0, 0);
	}

	/** A pulsing square of the given size round the target (the thrown explosive's aim). */
	void drawMarker(int size, int time) {
		Graphics g = GameCanvas.graphics;
		if (g == null) {
			return;
		}
		int x = (posX >> 8) + GameCanvas.screenOffsetX;
		int y = (posY >> 8) + GameCanvas.screenOffsetY;
		int r = size / 2 + (time & 3);
		g.setColor(0xFF0000);
		g.drawRect(x - r, y - r, r * 2, r * 2);
		g.drawLine(x - 2, y, x + 2, y);
		g.drawLine(x, y - 2, x, y + 2);
	}

	/** Corner marks round the target's box; rgb -1 is red. time shrinks them onto the box. */
	void drawColoredMarker(int rgb, int size, int time) {
		Graphics g = GameCanvas.graphics;
		if (g == null) {
			return;
		}
		int gap = Math.max(0, 8 - time);
		int left = ((posX - hitBox[2]) >> 8) + GameCanvas.screenOffsetX - gap;
		int top = ((posY - hitBox[3]) >> 8) + GameCanvas.screenOffsetY - gap;
		int right = left + (hitBox[4] >> 8) + gap * 2;
		int bottom = top + (hitBox[5] >> 8) + gap * 2;
		g.setColor(rgb == -1 ? 0xFF0000 : rgb);
		g.drawLine(left, top, left + size, top);
		g.drawLine(left, top, left, top + size);
		g.drawLine(right, top, right - size, top);
		g.drawLine(right, top, right, top + size);
		g.drawLine(left, bottom, left + size, bottom);
		g.drawLine(left, bottom, left, bottom - size);
		g.drawLine(right, bottom, right - size, bottom);
		g.drawLine(right, bottom, right, bottom - size);
	}

	/** Where the hidden player is: a blinking ring. */
	void drawHighlight() {
		Graphics g = GameCanvas.graphics;
		if (g == null || (GameCanvas.paintCount & 4) != 0) {
			return;
		}
		g.setColor(0xFFFF00);
		g.drawArc((posX >> 8) + GameCanvas.screenOffsetX - 8, (posY >> 8) + GameCanvas.screenOffsetY - 4, 16, 8, 0, 360);
	}

	/** A small arrow over the car the player can get into. */
	void drawCarArrow() {
		Graphics g = GameCanvas.graphics;
		if (g == null) {
			return;
		}
		int x = (posX >> 8) + GameCanvas.screenOffsetX;
		int y = ((posY - hitBox[9]) >> 8) + GameCanvas.screenOffsetY - 4 - (int) (GameCanvas.paintCount >> 1 & 3);
		g.setColor(0x00FF00);
		g.fillTriangle(x - 4, y - 5, x + 4, y - 5, x, y);
	}

	// ---------------------------------------------------------------- helpers

	/** Steps of an animation of the sheet; 0 when there is no sheet or the sheet lacks it. */
	private int frames(int anim) {
		if (sheet == null || anim < 0) {
			return 0;
		}
		try {
			return sheet.getFrameCount(anim);
		} catch (ArrayIndexOutOfBoundsException e) {
			return 0;
		}
	}

	private boolean isVehicle() {
		int type = attributes[0];
		return type == 4 || type == 6 || type == 7;
	}

	/** Joins its draw queue (attributes[10]) when it has a sheet and is not in one yet. */
	private void enterQueue() {
		if (attributes[10] >= 0 && attributes[9] == 0 && sheet != null && vehicle == null) {
			attributes[9] = GameCanvas.enqueue(attributes[10], this);
		}
	}

	private void leaveQueue() {
		if (attributes[9] != 0) {
			GameCanvas.dequeue(attributes[10], attributes[9]);
			attributes[9] = 0;
		}
	}

	/** In a list: the head of one, or linked from its prev. */
	private boolean isLinked() {
		if (prev != null) {
			return prev.next == this;
		}
		return listIndex() >= 0;
	}

	/** The list this actor is in, -1 none. */
	private int listIndex() {
		Actor head = this;
		while (head.prev != null && head.prev.next == head) {
			head = head.prev;
		}
		for (int i = 0; i < GameCanvas.actorLists.length; i++) {
			if (GameCanvas.actorLists[i] == head) {
				return i;
			}
		}
		return -1;
	}

	/** The direction 0..15 closest to (dx, dy). */
	static int dir16(int dx, int dy) {
		int best = 0;
		long bestDot = Long.MIN_VALUE;
		for (int d = 0; d < 16; d++) {
			long dot = (long) dx * directionVectors[d << 1] + (long) dy * directionVectors[(d << 1) + 1];
			if (dot > bestDot) {
				bestDot = dot;
				best = d;
			}
		}
		return best;
	}

	private static int randomInt(int bound) {
		return bound <= 1 ? 0 : (random.nextInt() >>> 1) % bound;
	}
}
