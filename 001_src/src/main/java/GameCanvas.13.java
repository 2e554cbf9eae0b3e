import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
	static final int SECOND_IN_TICKS						= 70;
	
	static int frameDelay									= 100;
	private static int[] damageTable;
	private static byte[] byteTableA;
	private static byte[] byteTableB;
	private static byte[] byteTableD;
	private static int[] intTableC;
	static short[] shortValues;
	static short[] shortBuffer;

	static boolean 
			running = true,
			copCensor = true;

	static Graphics graphics = null;
	
	private static byte[] keyStates;
	
	static long
		frameCounter3 = 0L,
		elapsedTicks = 0L;
	
	static int[][] cellFlagsO;
	static int[][] cellFlagsP;

	static short[][] shortGridA;

	static short[][] blockedTiles;
	static short[][] collisionData;
	private static short[][] decorations;
	
	static int currentLevel2;
	
	static short[][] mapFlags;

	static boolean hunterOnScreen;			//a hunting unit is visible on screen

	static SpriteSheet[] sprites;
	
	static int offsetX,	offsetY;

	private static boolean disposed;
	
	static Actor    player;
	static Actor  target2;
	static Actor   enemyEntity;
	static Actor   effectEntity;
	static int difficulty2;				//current difficulty level
	private static byte difficultyIndex;
	static boolean gameOver2;
	static boolean cleared;

	static int	currentLevel;
	static final int[] levelScores;
	private static final int[] scoreTableB;

	public static int blinkTimer;
	public static boolean bannerActive;

	static short[] costs;
	static final short[] constantShorts;

	static int levelIndex2;
	static boolean inMenu;

	static boolean canSave;
	static boolean aiming;
	private static Actor focus;
	private static int camOriginX, camOriginY, camWidth, camHeight;
	private static final Actor[] spawnPool;								//pool of unused actors
	private static int poolCount;
	static final Actor[] entityLists;
	private static int[] listSizes;
	private static int[] killCounts;
	private static int nextCheckTimer;
	private static int spawnTimerA;
	private static int spawnTimerB;
	private static int fireTimer;
	private static int animSpeed;
	public static int animFrames;
	private static int minRatio;
	private static int pathLength;
	private static short[] frameIndices;
	private static int typeCounter;
	private static int spawnCounter;
	
	static int cameraX, cameraY;
	
	static int cameraLeft, cameraTop;

	static Actor cursorUnit;
	
	
	private static void updateUnits() {
		Actor nextNode;
		
		if ( disposed ) return;
		
		hunterOnScreen = false;

		// Distance culling runs only on calls where nextCheckTimer has dropped to zero or below.
		// Starting from 300 at 70 per call, that happens on every fifth call (300 - 5 * 70 = -50).
		nextCheckTimer -= SECOND_IN_TICKS;
		killCounts[ 0 ] = 0;
		killCounts[ 1 ] = 0;
		for ( int i = 0; i < 5; i++ )
		{
			for ( Actor n = entityLists[ i ]; n != null; n = nextNode )
			{
				// The successor is read before update and removeUnit, because removeUnit unlinks n
				// and hands it back to the pool.
				nextNode = n.next;
				
				n.update();
				
				if ( ( n.flags & 0x20 ) != 0 && n.states[ 0 ] != 6 && n.states[ 0 ] != 4 && !gameOver2 && !cleared )
				{
					// Index 0 counts hunting units in state 9 and index 1 counts the others. The
					// spawners compare these counts against minRatio.
					killCounts[ n.states[ 0 ] == 9 ? 0 : 1 ]++;
					if ( isOnScreen( n ) ) hunterOnScreen = true;
				}
				if ( n.states[ 9 ] != 0 ) ascendTable( n.states[ 10 ], n.states[ 9 ] );
				
				if ( nextCheckTimer > 0 ||
						n.states[ 0 ] == 0 ||
						( n.hitPoints[ 1 ] > 0 && n.hitPoints[ 0 ] <= 0 ) ||
						( n.flags & 0x800 ) != 0 ||
					   n.states[ 6 ] == 2 || 
					   n.states[ 6 ] == 3 || 
					   ( n.flags & 0x800000 ) != 0 ) continue;

				if ( n.lockId == -1 ){
				
					int tempDistance;
					
					if ( aiming )
					{
						// In aiming mode the distance is measured in whole units (>> 8) from the
						// point 240, 269 past cameraLeft/cameraTop: 15 * 0x1000 >> 8 = 240 and 269
						// * 0x100 >> 8 = 269. The sum stays squared.
						tempDistance = ( n.x - ( cameraLeft + 15 * 0x1000 ) ) >> 8;
						tempDistance *= tempDistance;
						int tmpStrDist = ( n.y - ( cameraTop + 269 * 0x100 ) ) >> 8;
						tempDistance += tmpStrDist * tmpStrDist;
					}
					else
						tempDistance = player.distanceTo( n );

					if ( tempDistance > intTableC[ i ] ) removeUnit( i, n );

				} else {
				
					// The upper 16 bits of lockId name an area. A locked unit survives only while
					// that id is one of the four in scoreTableB.
					int uniqueId = n.lockId >> 16;
					boolean found = false;
					
					// locked units stay only while their area is one of the active ones
					for ( int counter = 0; !found && counter < 4; counter++ )
						if ( scoreTableB[ counter ] == uniqueId ) found = true;
					
					if ( !found ) removeUnit( i, n );

				}	
			}	
		}		

		if ( nextCheckTimer <= 0 ) nextCheckTimer = 300;
	}

	private static void drawTileSprites( int tile, int baseX, int baseY ) {
		int k, spriteX, spriteY;
		short[] data;
		
		// shortGridA holds records of 5 shorts: x, y, sprite, flags and one more. Only records
		// with flag bit 2 are drawn here.
		if ( shortGridA != null ) if ( shortGridA[ tile ] != null )
			for ( data = shortGridA[ tile ], k = 0; k < data.length; k += 5 )
			{
				spriteX = data[ k ] + baseX;
				spriteY = data[ k + 1 ] + baseY;
				
				if ( isOnScreen( spriteX, spriteY ) ) if ( ( data[ k + 3 ] & 2 ) != 0 )
					sprites[ 16 ].drawFrameAt( graphics, data[ k + 2 ], sprites[ 16 ].frameOf( data[ k + 2 ], frameCounter3 ), spriteX + offsetX, spriteY + offsetY, 0, 0, 0 );
			}
		
		if ( decorations != null ) if ( decorations[ tile ] != null )
			for ( data = decorations[ tile ], k = 0; k < data.length; k += 3 )
			{
				spriteX = data[ k ] + baseX;
				spriteY = data[ k + 1 ] + baseY;
				
				if ( isOnScreen( spriteX, spriteY ) ) {
					
					// The frame is 3 + 2 * kind, plus 1 when the parity of kind matches the
					// facing. Example: kind 2 facing right gives 8, facing left gives 7.
					int frameIndex = ( ( 3 + ( data[ k + 2 ] << 1 ) ) + ( ( ( data[ k + 2 ] & 1 ) == 0 ) == Actor.facingRight ? 1 : 0 ) );
					sprites[ 16 ].drawCellAt( graphics, frameIndex, spriteX + offsetX, spriteY + offsetY, 0, 0, 0 );
				
				}
				
			}
		
	}		
	
	private static void drawVisibleSprites( int tile, int id, int baseX, int baseY ) {
		int k, spriteX, spriteY;
		short[] data;
		
		if ( shortGridA != null ) if ( shortGridA[ tile ] != null )
			for ( data = shortGridA[ tile ], k = 0; k < data.length; k += 5 )
			{
				spriteX = data[ k ] + baseX;
				spriteY = data[ k + 1 ] + baseY;
				
				if ( spriteX - 25 <= cameraX + 240 && spriteY - 140 <= cameraY + 269 + 18 && spriteX + 25 >= cameraX && spriteY + 140 >= cameraY )
					if ( ( data[ k + 3 ] >> 3 & 0xff ) == 0 || ( data[ k + 3 ] >> 3 & 0xff ) == id + 1 ) if ( ( data[ k + 3 ] & 4 ) != 0 )
						if ( data[ k + 2 ] != 9 && data[ k + 2 ] != 12 ) sprites[ 16 ].drawFrameAt( graphics, data[ k + 2 ], sprites[ 16 ].frameOf( data[ k + 2 ], frameCounter3 ), spriteX + offsetX, spriteY + offsetY, 0, 0, 0 );
			}
		
	}

	private static void drawDebugRects() {
		int debugCollisionRect[];
		int semiWidth, semiHeight, zeroX, zeroY;
		
		if ( canSave ) return;
		
		if ( cellFlagsP == null ) return;
		
		debugCollisionRect = cellFlagsP[ currentLevel ];
		if ( debugCollisionRect == null ) return;
		
		for ( int k = 0; k < debugCollisionRect.length; k += 5 )
		{
			debugCollisionRect[ k + 3 ]++;
			
			semiWidth = debugCollisionRect[ k ];
			semiHeight = debugCollisionRect[ k + 1 ];
			// The low 16 bits hold the width and the high 16 bits the height. Example: 0x00200010
			// gives 16 by 32. The counter at k + 3 rises on every call, drawn or not.
			zeroX = debugCollisionRect[ k + 4 ] & 0xffff;
			zeroY = debugCollisionRect[ k + 4 ] >>> 16;
			semiWidth += offsetX;
			semiHeight += offsetY;
			
			if ( semiWidth <= 240 && semiWidth + zeroX >= 0 && semiHeight <= 269 && semiHeight + zeroY >= 18 )
			{
				graphics.setColor( 0xff << 16 | 0 << 8 | 0 );
				graphics.drawRect( semiWidth, semiHeight, zeroX, zeroY );
			}	}	}
	
	
	private static void clearUnits() {
		for ( int i = 0; i < 5; i++ )
		{
			for ( Actor n = entityLists[ i ], nextNode; n != null; n = nextNode )
			{
				nextNode = n.next;
				removeUnit( i, n );
			}
			entityLists[ i ] = null;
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
		
		go.next = entityLists[ list ];
		entityLists[ list ] = go;
		if ( go.next != null ) go.next.prev = go;
		
		return go;	}

	
	/**
	 * go must currently be in list 2. It is unlinked there and pushed at the head of list 0.
	 */
	static void moveToFirstList( int id /*still no use*/, Actor go, int index ) {
		if ( go == entityLists[ 2 ] )
		{
			if ( ( entityLists[ 2 ] = go.next ) != null ) entityLists[ 2 ].prev = null;
		}
		else
		{
			go.prev.next = go.next;
			if ( go.next != null ) go.next.prev = go.prev;
		}
		listSizes[ 2 ]--;
		
		listSizes[ 0 ]++;
		go.next = entityLists[ 0 ];
		go.prev = null;
		entityLists[ 0 ] = go;
		if ( go.next != null ) go.next.prev = go;	}

	
	/**
	 * Every global reference to the actor is cleared first, so none of them keeps pointing at a
	 * pooled actor. cursorUnit falls back to player. go must belong to list, or the head test and
	 * listSizes go wrong.
	 */
	static void removeUnit( int list, Actor go ) {
		if ( go == target2 )
			target2 = null;
		if ( go == enemyEntity )
			enemyEntity = null;
		if ( go == effectEntity )
			effectEntity = null;
		if ( go == focus )
			focus = null;
		if ( go == cursorUnit )
			cursorUnit = player;
		
		if ( go == entityLists[ list ] )
		{
			if ( ( entityLists[ list ] = go.next ) != null ) entityLists[ list ].prev = null;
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
		Actor closestGuy = null, guy = entityLists[ 3 ];
		
		// Only units closer to the player than 7776 qualify, and a distance of 0 is ignored.
		// Returns null when none qualifies.
		closeDistance = 7776;
		
		for ( ; guy != null; guy = guy.next )
			if ( ( guy.flags & 4 ) == 0 && guy.hitPoints[ 0 ] > 0 )
				if ( ( dstance = guy.distanceTo( player ) ) > 0 && dstance < closeDistance )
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
	
		positiveXDelta = testing.x - reference.x;
		positiveYDelta = testing.y - reference.y;
	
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


	
	private static Actor findTarget( Actor main, int unused, int closeDistance ) {
		int dstance, action, corner, scanList, priority, flags;
		Actor go, closestGuy = null;
		
		action = closeDistance;
		priority = 0;
		
		if ( main.states[ 0 ] == 4 )
		{
			if ( keyStates[ 6 ] > 0 ) player.states[ 5 ] = 6;
			// With states[0] equal to 4 the direction comes from states[1] and lies in 0..14;
			// otherwise it is a multiple of 4.
			corner = main.states[ 1 ] % 15;
		}
		else
		{
			corner = ( player.randomState() << 2 );
		}
			
		
		// Lists 2 and 3 are scanned in order. A hit in list 2 returns at once, so list 3 is
		// searched only when list 2 yields nothing.
		for ( scanList = 2; scanList != 4; scanList++ )
		{
			for ( go = entityLists[ scanList ]; go != null; go = go.next )
			{
				if ( go.hitPoints[ 0 ] <= 0 || go.states[ 0 ] == 11 ) continue;
				
				flags = go.flags;
				
				if ( main == player && ( go.states[ 6 ] == 2 || go.states[ 6 ] == 3 || ( go.flags & 0x800000 ) != 0 ) ) continue;
				if ( difficulty2 == 0 && ( flags & 0x20 ) != 0 && closestGuy != null && ( closestGuy.flags & 0x20 ) == 0 ) continue;
				
				// once a higher priority target was found, only units of that kind or better still count
				switch ( priority )
				{
				case 0:
					break;
				case 1:
					if ( go.states[ 6 ] > 4 || ( flags & 0x20 ) != 0 || ( flags & 0x800 ) != 0 ) break;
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
				
				if ( isInDirection( main, go, corner ) && ( dstance = go.distanceTo( player ) ) > 0 && dstance < closeDistance
						&& ( dstance < action || closestGuy != null && ( closestGuy.flags & 0x20 ) != 0 && difficulty2 == 0 || go.states[ 6 ] > 4 && priority < 1 ) )
				{
					if ( difficulty2 != 0 && ( flags & 0x20 ) != 0 )
					{
						if ( priority > 2 || dstance > action ) continue;
						priority = 2;
					}
					else if ( ( flags & 0x800 ) != 0 )
					{
						if ( priority > 3 || dstance > action ) continue;
						priority = 3;
					}
					else if ( go.states[ 6 ] > 4 )
					{
						if ( priority > 1 || dstance > action ) continue;
						priority = 1;
					}

					action = dstance;
					closestGuy = go;
				}

			}	
			if ( closestGuy != null )
			{
				return closestGuy;
			}	}	


		// target2 wins if it is alive, in the chosen direction, and closer to the player than the
		// unit found.
		if ( target2 != null )
			if ( target2.hitPoints[ 0 ] > 0 )
				if ( isInDirection( main, target2, corner ) )
					if ( closestGuy == null ||
							closestGuy.distanceTo( player ) > target2.distanceTo( player ) )
						return target2;


		return closestGuy;
	}



	/**
	 * Sprites get a margin of 25 sideways and 140 vertically. In aiming mode the fixed-point
	 * camera rectangle is scaled with >> 8.
	 */
	private static boolean isOnScreen( int x, int y ) {
			if ( !aiming )
			{
				if ( x + 25 > cameraX
					&& y + 140 > cameraY
					&& x - 25 < cameraX + 240
					&& y - 140 < cameraY + 269 ) return true;
				
				return false;
			}
			
			if ( x + 25 > ( cameraLeft + camOriginX ) >> 8
					&& y + 140 > ( cameraTop + camOriginY ) >> 8
					&& x - 25 < ( cameraLeft + camOriginX + camWidth ) >> 8
					&& y - 140 < ( cameraTop + camOriginY + camHeight ) >> 8 ) return true;
			
			return false;
	}

	
	private static void updateSpawns() {
		
		if ( ( spawnTimerA -= SECOND_IN_TICKS ) <= 0 ) {

			int s = 0;
			
			trySpawnEnemy();
			spawnTimerA = 500 + randomRange( 0, 500 );
			
		}
		
		if ( ( spawnTimerB -= SECOND_IN_TICKS ) <= 0 ) {

			// trySpawnAttacker returns true when it could not place a unit, so this loop retries
			// up to three times and stops after the first unit it does spawn.
			for ( int r = 0; r < 3 && trySpawnAttacker(); r++ )
			{
				
			}
			
			spawnTimerB = 300 + randomRange( 0, 1000 );
			
		}
		
		// fireTimer runs down from +limit to below -limit, then restarts at +limit. It is positive
		// for roughly the first half of each cycle, and only then do forced attackers spawn.
		// Example: byteTableD 2 gives 2000; at 70 per call it stays positive for 28 of the 58
		// calls in a cycle.
		if ( ( fireTimer -= SECOND_IN_TICKS ) < -byteTableD[ difficulty2 ] * 1000 ) {
			fireTimer = byteTableD[ difficulty2 ] * 1000;
		}
		
		
	}

	
	private static boolean trySpawnEnemy() {
		int available;
		
		available = animSpeed - listSizes[ 2 ];
		if ( available > 0 )
		{
			int r, k, z, tries, cell, pathLen, base_x, base_y, levelIdx;
			
			tries = 0;
		
			r = randomRange( 0, 4 );
			levelIdx = levelScores[ r ];
			if ( collisionData[ levelIdx ] == null ){
				levelIdx = currentLevel;
				if ( collisionData[ levelIdx ] == null )
					return false;
			}

			base_x = tileToX( scoreTableB[ r ] ) << 8;
			base_y = tileToY( scoreTableB[ r ] ) << 8;
			
			if ( ( pathLen = collisionData[ levelIdx ].length / 5 ) == 0 ) return false;
			cell = randomRange( 0, pathLen );
			
			// look for a free path point that is out of view but not too far away
			do
			{
				cell++;
				cell %= pathLen;
				
				k = Actor.pathX( levelIdx, cell ) + base_x;
				z = Actor.pathY( levelIdx, cell ) + base_y;
		
				if ( aiming )
				{
					int dx = ( k >> 8 ) - ( cameraLeft + 15 * 0x1000 >> 8 );
					int dy = ( z >> 8 ) - ( cameraTop + 269 * 0x100 >> 8 );
					r = dx * dx + dy * dy;
				}
				else
					r = player.squaredDistanceTo( k, z );
			
			} while ( tries++ < pathLen && 
					( isInsideMap( k - 3072, z - 6144 ) ||
						isInsideMap( k + 3072, z ) ||
						r < 0 || 
						r > intTableC[ 2 ] * 18 ) );
			
			if ( tries >= pathLen ) return false;
		
			k = Actor.pathX( levelIdx, cell ) + base_x;
			z = Actor.pathY( levelIdx, cell ) + base_y;
			
			Actor go;
			// Attack is forced only while fireTimer is positive and the state-9 share of list 2 is
			// at most minRatio percent. Example: 2 of 10 gives 20.
			boolean attack = fireTimer > 0 && listSizes[ 2 ] != 0 && killCounts[ 0 ] * 100 / listSizes[ 2 ] <= minRatio;
			// The spawn point is jittered by about -3 to +4 whole units (-768 >> 8 = -3).
			int spawnX = k + randomRange( -768, 1024 );
			int spawnY = z + randomRange( -768, 1024 );
			initUnit( go = obtainUnit( 2 ), spawnX, spawnY, attack, -1 );
			
			go.setCell( levelIdx, cell );
			
			go.setDirection( randomRange( 0, 4 ) << 2 );
			
			return false;
		}
		
		return false;
	}

	static void initUnit( Actor go, int x, int y, boolean attack, int uid ) {	
		
		int auto, kind, getUp;
		byte temp;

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
	
		go.setup( (byte)9, x >> 8, y >> 8, sprites[ 2 ], kind, (byte)1, 1, damageTable[ kind ], 85, 35, -1 );
		if ( attack )
		{
			go.flags |= 0x20;
			if ( difficulty2 < 3 )
				go.states[ 3 ] = 1;
			else if ( difficulty2 == 3 )
				go.states[ 3 ] = 2;
			else
				go.states[ 3 ] = 4;

			go.states[ 8 ] = (byte)( go.states[ 3 ] - 1 );
			return;
		}
			
		if ( auto != 0 )
		{
			go.states[ 3 ] = 0;

			if ( randomRange( 0, 100 ) < 60 ) go.states[ 8 ] = (byte)randomRange( 6, 8 );
			return;
		}
	
		getUp = randomRange( 0, 100 );
		temp = 0;
		
		// Only units that are neither attack nor auto kinds advance this counter.
		if ( ++spawnCounter >= 20 )
		{
			// every 20th unit gets the top grade
			temp = 3;
			go.flags |= 0x20000;
			spawnCounter = 0;
		}
		else
		{
			// difficultyIndex is scaled onto the table length. Example: length 5 and
			// difficultyIndex 60 give entry 3.
			if ( getUp < byteTableB[ difficultyIndex * byteTableB.length / 100 ] )
			{
				go.setTarget( (byte)7, player );
				getUp = randomRange( byteTableA[ 0 ], 100 );
			}
			
			// pick the grade from the cumulative weights
			while ( getUp >= 0 )
			{
				getUp -= byteTableA[ temp ];
				temp++;
			}
			if ( temp > 0 ) temp--;
		}
		
		go.states[ 3 ] = temp;

		if ( randomRange( 0, 100 ) < 60 )
		{
			if ( randomRange( 0, 100 ) < 50 && temp > 0 )
			{
				go.states[ 8 ] = (byte)( temp - 1 );
				return;
			}
			go.states[ 8 ] = (byte)randomRange( 6, 8 );
		}
		
	}

	private static boolean trySpawnAttacker() {
		int available, base, r, z, d, nextNode, closestWaypoint, minDistance, dir, gw, tries, step, dx, dy;
		boolean blocked;
		Actor go, other;
		
		available = animFrames - listSizes[ 3 ];
		if ( available > 0 )
		{
			base = scoreTableB[ randomRange( 0, 4 ) ];
			
			if ( cellFlagsO != null && cellFlagsO[ base ] != null )
			{
				if ( ( available = cellFlagsO[ base ].length / 7 ) == 0 ) return false;
			
				d = 0;
				minDistance = 0xfffffff;
				closestWaypoint = -1;
				for ( nextNode = 0; nextNode < available; nextNode++ )
				{
					if ( aiming )
					{
						r = ( Actor.waypointX( base, nextNode ) >> 8 ) - ( cameraLeft + 15 * 0x1000 >> 8 );
						r *= r;
						z = ( Actor.waypointY( base, nextNode ) >> 8 ) - ( cameraTop + 269 * 0x100 >> 8 );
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
		
				// Type 0 is forced only while fireTimer is positive and the share of hunting units
				// in list 3 is below minRatio. This is a strict test, unlike the one in
				// trySpawnEnemy.
				if ( fireTimer > 0 && listSizes[ 3 ] != 0 && killCounts[ 1 ] * 100 / listSizes[ 3 ] < minRatio )
					d = 0;
				else
				{
					d = randomRange( 1, pathLength );
					typeCounter++;
					// A type flagged 1 in mapFlags is dropped to the one below until typeCounter
					// reaches 10; then it is allowed once and the counter restarts.
					if ( mapFlags[ currentLevel2 ][ d * 3 + 1 ] == 1 )
					{
						if ( typeCounter < 10 )
							d--;
						else
							typeCounter = 0;
					}
				}
		
				go = obtainUnit( 3 );
		
				go.states[ 14 ] = (byte)d;
		
				go.setup( (byte)7, player.x >> 8, player.y >> 8, sprites[ frameIndices[ d * 3 ] ], frameIndices[ ( d * 3 ) + 1 ], (byte)1, 3, 3300, 500, 40, -1 );
		
				if ( d == 0 )
				{
					go.flags |= 0x20;
					go.states[ 8 ] = 1;
				}
				else if ( randomRange( 0, 100 ) < 5 )
					go.states[ 8 ] = 0;
				else if ( randomRange( 0, 100 ) - 5 < 10 )
					go.states[ 8 ] = (byte)randomRange( 6, 8 );
				
				dir = randomRange( 0, 4 );
				gw = cellFlagsO[ base ][ nextNode * 7 + 2 ];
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
						go.attachTo( base, nextNode, dir );
						go.resetMotion();
		
						anchorLevel = (byte)( ( cellInfo = Actor.frameCell( base, nextNode, dir ) ) >>> 8 );
						if ( ( anchorCell = cellInfo & 0xff ) >= 0 && anchorLevel >= 0 )
						{
							dx = Actor.anchorX( anchorLevel, anchorCell, dir, 0 ) - go.x;
							dy = Actor.anchorY( anchorLevel, anchorCell, dir, 0 ) - go.y;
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
							go.x += dx * step / 5; 
							go.y += dy * step / 5;
							
							blocked = false;
							for ( other = entityLists[ 3 ]; other != null; other = other.next )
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
				
				go.states[ 15 ] = (byte)( ( dir ^ 2 ) << 2 );
				go.placeAt( base, nextNode, dir );
				go.setLimit( frameDelay );
		
				// The overlap test is repeated after placeAt and setLimit, against the placed
				// position.
				for ( other = entityLists[ 3 ]; other != null; other = other.next )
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
}
