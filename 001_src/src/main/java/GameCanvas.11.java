import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
	static int frameDelay = 100;
	private static int[] damageTable;
	private static int[] cooldownTable;
	static short[] accelTable;
	static short[] shortTableI2;
	
	static boolean running = true;
	
	static boolean copCensor = true;
	
	static Graphics graphics = null;
	static long frameCounter3 = 0L;
	
	static int[][] cellFlagsO;
	
	static byte[][] animFrames3;

	static SpriteSheet[] sprites;
	
	private static boolean disposed;
	
	static Actor player;
	static byte levelIndex, lastSlot;

	static Actor target2;
	
	static int difficulty2;	
	private static int cooldown;
	
	static int coins;
	
	static boolean active, gameOver2, allCollected, alive, cleared;
	
	private static int camX, camY;
	
	public static int dirtyFlags;
	
	private static short[][] levelRules;
	private static short[][] levelSpawns;
	
	static int levelIndex2;
	
	private static int inputDelay;
	
	private static int actionState;
	
	private static int anchorX, anchorY, boxW, boxH;
	
	private static short inputFlags;
	
	static boolean canSave, aiming;
	
	private static byte alertLevel;
	
	private static byte maxThreat;
	
	private static byte playerSlot;
	
	static final byte[] animTable;
	
	static final Actor[] actorList;
	
	private static int chargeTimer;
	
	private static String message2;
	private static int chargeMax;
	
	private static Actor focus;
	
	private static int dropCount;
	
	static int activeCount;

	static final Actor[] activeSlots;
	
	private static String dialogLineA;
	
	private static int bonus;
	
	private static int layerIndex;
	
	private static final byte[] achievements;
	
	private static boolean hasBoss;
	
	static final Actor[] entityLists;
	private static int animSpeed;
	public static int animFrames;
	private static int minRatio;
	
	private static short[] frameIndices;

	private static void drawTargets()
	{
		if (!aiming && bonus == 0 && layerIndex >= 0 && !gameOver2 && !cleared && !disposed)
		{
	    	if (levelIndex2 >= 0)
	    	{
	    		if ((actionState == 40) || (actionState == 4) || (actionState == 8) || (actionState == 88))
	    		{
		    		final boolean newRoll = (inputFlags | 0x1F) == 31;
		    		final boolean newStatus = (inputFlags & 2) == 2 && active;
		    		final boolean newFlash = (inputFlags & 0x10) == 16 && (player.attr[0] != 4 || (player.flags & 0x800) == 0);
		    		
		    		if (!newRoll || (!newStatus && !newFlash))
		    		{
			    		// Magenta (0xFF00FF). The clip is reset to the whole 240x320 screen in
			    		// case an earlier draw narrowed it.
			    		graphics.setColor(16711935); graphics.setClip(0, 0, 240, 320);
			    		drawMarker((anchorX >> 8) - camX + boxW / 2, (anchorY >> 8) - camY + boxH / 2, true);
		    		}
			    	
			    	// Pulsing cursor
			 	    final int clr = (int)((frameCounter3 & 15) * 255 / 15);
			 	    // Brightness runs 0 to 255 over 16 frames. For example, frameCounter3 & 15 of
			 	    // 8 gives 8 * 255 / 15 = 136.
			 	    graphics.setColor(clr, 0, clr);
			 	    // 4608 is 18 << 8, so the indicator sits 18 pixels above the box centre in
			 	    // fixed point.
			 	    drawOffscreenIndicator(anchorX + (boxW / 2 << 8), anchorY + (boxH / 2 << 8) - 4608, true, false, false, true);
			 	    
			 	    // Only state 40 also goes on to mark the focus or flagged actors.
			 	    if (actionState != 40)
			 	    	return;
		    	}
		    	
		    	boolean none = true;
		    	if ((focus != null) && ((focus.flags & 0x800) != 0))
		    	{
		    		// States 1 to 3 use red (0xFF0000) and the rest yellow (0xFFFF00). The pulsing
		    		// colour below keeps the same channels.
		    		if ((actionState == 1) || (actionState == 2) || (actionState == 3))
		    			graphics.setColor(16711680);
		    		else
		    			graphics.setColor(16776960);
		    		
		    		graphics.setClip(0, 0, 240, 320);
			    	int tx = focus.centerX(), ty = focus.centerY();
			    	drawMarker((tx >> 8) - camX, (ty >> 8) - camY, true);

			    	// Pulsing cursor
			 	    final int clr = (int)((frameCounter3 & 15) * 255 / 15);
			 	    if ((actionState == 1) || (actionState == 2) || (actionState == 3))
				 	    graphics.setColor(clr, 0, 0);
			 	    else
			 	    	graphics.setColor(clr, clr, 0);
			 	    drawOffscreenIndicator(tx, ty - 4608, false, false, false, actionState != 40);
		    	}
			    else if ((actionState != 96) && (actionState != 144))
			    {
			    	for (int i = 0; i < 4; i++)
					    for (Actor other = entityLists[i]; other != null; other = other.next)
							if (((other.flags & 0x800) == 0x800) && (other != player))
							{
								if (((actionState == 2) && (other.attr[0] == 9)) ||
									(actionState == 3))
								{
									graphics.setColor(16711680);
								}
								else
									graphics.setColor(16776960);
					    		
					    		graphics.setClip(0, 0, 240, 320);
						    	int tx = other.centerX(), ty = other.centerY();
					 	    	drawMarker((tx >> 8) - camX, (ty >> 8) - camY, true);

						    	// Pulsing cursor
						 	    final int clr = (int)((frameCounter3 & 15) * 255 / 15);
						 	    if (((actionState == 2) && (other.attr[0] == 9)) ||
									(actionState == 3))
							 	    graphics.setColor(clr, 0, 0);
						 	    else
						 	    	graphics.setColor(clr, clr, 0);
						 	    // Only the first marked actor gets an off-screen indicator
						 	    drawOffscreenIndicator(tx, ty - 4608, false, false, false, none && (actionState != 40));

						 	    // Cleared after the first match, so later actors are marked
						 	    // without an indicator.
						 	    none = false;
							}
			    }
	    	}
	    	else
	    	{
	    		// Markers for the flagged entries of this layer, two bits per entry
	    		final int startClick = layerIndex * 30;
	    		for (int i = startClick; i < startClick + 30; i++)
	    		{
	    			// Each byte of achievements packs four entries, two bits each, and only the
	    			// low bit of the pair is tested. For example, entry 37 reads bit 2 of
	    			// achievements[9].
	    			if ((((achievements[i / 4] & 0xFF) >> ((i % 4) << 1)) & 1) != 1)
	    				continue;
	    			short frame = levelRules[i - startClick][3], col = levelRules[i - startClick][2];

	    			final int tx = (getPosX(frame, col) >> 8), ty = (getPosY(frame, col) >> 8);
	    			// Light blue (0x00A0FF).
	    			graphics.setColor(41215); graphics.setClip(0, 0, 240, 320);
	    			drawMarker(tx - camX, ty - camY, true);
	    			
				    // The parentheses make this (tx + 12) << 8, turning the pixel point 12 pixels
				    // right and down back into 8.8 fixed point. Entries 20 to 29 of the layer pass
				    // true for the fifth argument.
				    drawOffscreenIndicator(tx + 12 << 8, ty + 12 << 8, false, true, i - startClick >= 20, false);
		    	}
	    	}
		}
	}
	
	public static void updateThreat(Actor entity)
	{
		// 127 is the largest byte value, so maxThreat saturates and rankSlots cannot raise it
		// further.
		if ((entity.attr[16] >= animFrames3[entity.attr[2]].length) && (entity.attr[16] > alertLevel))
			maxThreat = 127;
		
		rankSlots();
	}
	
	/**
	 * Sorts the four slots by animTable, highest first. actorList is swapped in step so each actor
	 * stays paired with its value.
	 */
	private static void rankSlots()
	{
		for (int i = 0; i < 3; i++)
			for (int j = i + 1; j < 4; j++)
				if (animTable[i] < animTable[j])
				{
					byte tmpByte; Actor tmpEntity;
					tmpByte = animTable[i]; animTable[i] = animTable[j]; animTable[j] = tmpByte;
					tmpEntity = actorList[i]; actorList[i] = actorList[j]; actorList[j] = tmpEntity;
				}
		
		// maxThreat is only ever raised here, never lowered.
		for (int i = 0; i < 4; i++)
			if (actorList[i] != player)
				if (maxThreat < animTable[i])
					maxThreat = animTable[i];
		
		// The player must be in one of the four slots; otherwise the scan runs past the end of the
		// array.
		byte slot = 0;
		while (actorList[slot] != player) slot++;
		
		if (playerSlot != slot)
		{
			playerSlot = slot;
			// Bit 4 is set only when the player's rank actually changes.
			dirtyFlags |= 4;
		}
	}
	
	/**
	 * Active slots are told of the event first, even when levelIndex2 < 0. Each fail check after
	 * that returns, so notifyFail runs at most once per call.
	 */
	public static void notifyEvent(Actor entity, int eventType)
	{
		if (activeCount > 0)
			for (int i = 0; i < activeCount; i++)
			{
				if (eventType == 1)
				{
					activeSlots[i].handleEvent(1, entity);
					// Bits 0x100 and 0x200000 are cleared after the slot has handled the event.
					activeSlots[i].flags &= ~0x200100;
				}
				else if (eventType == 2)
				{
					activeSlots[i].handleEvent(514, entity);
					activeSlots[i].stop();
				}
				else if (eventType == 4)
				{
					if ((target2 != null) && (((target2.flags & 0x800) == 0x800) || (target2.attr[6] == 7) || (target2.attr[6] == 5)))
						activeSlots[i].setBehavior((byte)3, target2);
				}
			}
		
		if (levelIndex2 < 0)
			return;
		
		if ((activeCount > 0) && (entity.stats[0] <= 0))
			for (int i = 0; i < activeCount; i++)
				if ((entity == activeSlots[i]) && ((entity.flags & 0x800) != 0))
				{
					notifyFail();
					return;
				}
		
		if (((entity.flags & 0x1000) == 0x1000) && (entity.stats[0] <= 0))
		{
			notifyFail();
			return;
		}
		
		if (aiming && ((entity.attr[6] == 2) || (entity.attr[6] == 3)) && (entity.stats[0] <= 0))
		{
			notifyFail();
			return;
		}
		
		if (bonus != 0) return;
    	
		final short[] perm = levelRules[levelIndex2];
		// The rule word read below is perm[inputDelay + 2].
		final int limitValid = inputDelay + 1;
		
		if (entity == player)
		{
			if (canSave && (eventType == 8))
			{
				notifyFail();
				return;
			}
			
	    	switch (eventType)
	    	{
		    	case 1:
		    		if ((actionState == 32) && ((entity.flags & 0x800) != 0))
		    		{
		    			focus = null;
		    			dialogLineA = "";
		    			advanceScript();
		    			return;
		    		}
		    		break;
		    		
		    	case 2:
		    		if ((actionState == 4) && ((entity.flags & 0x4000) != 0) &&
		    			entity.isWithin(anchorX, anchorY, anchorX + (boxW << 8), anchorY + (boxH << 8)))
	    			{
						// Timer and maximum are equal, so the charge starts full.
						chargeTimer = 7000;
		    			chargeMax = 7000;
						message2 = getString(72);
	    				entity.flags |= 4;
	    				dirtyFlags |= 0x20;
	    			}
		    		break;
	    	}
		}
		
		if (((entity.flags & 0x800) == 0))
			return;
		
		if (canSave)
		{
			if (eventType == 8)
			{
				for (int i = 0; i < actorList.length; i++)
					if (actorList[i] == entity)
					{
						actorList[i] = null;
						animTable[i] = -1;
						rankSlots();
					}
			}
		}
		else
		{
    		switch (actionState)
    		{
	    		case 1:
	    		case 2:
	    			if (entity.stats[0] <= 0)
		    		{
	    				if (entity == focus)
	    					focus = null;
	    				final short rule = perm[limitValid + 1];
		    			if ((((rule & 2) == 2) && active) ||
		    				(((rule & 1) == 1) && !active) ||
		    				(((rule & 0x10) == 16) && ((player.attr[0] != 4) || ((player.flags & 0x800) == 0))))
		    			{
		    				notifyFail();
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
	    			
	    			if (entity == focus)
	    				focus = null;
	    			
	    			break;    			
	    		case 8:
	    			if ((entity.attr[0] != 6) || (entity.stats[0] > 0) || ((perm[limitValid + 1] & 2) != 2))
	    				return;
	    			break;
	    			
	    		default:
	    			return;
    		}
			
    		notifyFail();
		}
	}
	
	private static void clearLayer(int layer)
	{
		Actor o, oo = entityLists[layer];
		// next is saved before removeUnit, so the walk continues from the saved link whatever
		// removal does to the node.
		while (oo != null) { o = oo.next; removeUnit(layer, oo); oo = o; }
		entityLists[layer] = null;
	}
	
	// Each record holds its length, its type and then the fields of that type
	private static void spawnLevelEntities(int layerIndex2)
	{
		final short[] level = levelSpawns[layerIndex2];
		int head, tail = 0;
		Actor entity = null;
		short length;
		
		for (int i = 0; i < level.length; i += length)
	    {
			length = level[i];
			i++;
	    	switch (level[i])
	    	{
	    		case 0:
	    			head = getPosX(level[i + 3], level[i + 2]) >> 8;
	    			head += getFrameA(level[i + 3], level[i + 2]) / 2;
	    			tail = getPosY(level[i + 3], level[i + 2]) >> 8;
	    			tail += getFrameB(level[i + 3], level[i + 2]) / 2;
	    			
	    			entity = GameCanvas.obtainUnit(3);
	    			final short frame = frameIndices[level[i + 1] * 3], col = frameIndices[level[i + 1] * 3 + 1];
	    			entity.init((byte)6, head, tail, sprites[frame], col, (byte)1, 
	    				2051, 3300, 500, 40, -1);
	    			entity.setDirection(level[i + 4]);

	    			if (level[i + 1] == 0)
	    				entity.flags |= 0x20;

	    			entity.attr[8] = (byte)level[i + 5];

	    			if (level[i + 6] == 1)
	    			{
	    				entity.flags |= 4;
	    				entity.setMode(27);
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
					
	    			entity.attr[14] = (byte)level[i + 1];
	    			entity.flags |= 0x100000;

	    			GameCanvas.collideWith(entity);
	    			break;
	    			
	    		case 1:
	    			final short aFrame = frameIndices[level[i + 1] * 3], aCol = frameIndices[level[i + 1] * 3 + 1];
	    			entity = GameCanvas.obtainUnit(3);
	    			entity.init((byte)7, -1, tail, sprites[aFrame], aCol, (byte)1, 
	    				2051, 3300, 500, 40, level[i + 5]);

	    			if (level[i + 1] == 0)
	    				entity.flags |= 0x20;

	    			entity.attr[6] = (byte)level[i + 6];
	    			final short mode = level[i + 3], pos = level[i + 2];
	    			int tmp2 = -1;
	    			// For example, a stored direction of 9 gives (9 >> 2) ^ 2 = 0, and 4 gives 3.
	    			final int dir = ((level[i + 4] >> 2) ^ 2);

	    			if ((mode < 0) || (pos < 0))
	    			{
	    				entity.setDirection(level[i + 4]);
	    				entity.setTile(mode, pos);
	    			}
	    			else
	    			{
	    				// Each cell has 7 ints. Field 2 holds two bits per direction, and the
	    				// higher bit is tested below; for direction 3 that is 2 << 6 = 0x80.
	    				tmp2 = cellFlagsO[mode][pos * 7 + 2];
	    				entity.setDirection(level[i + 4]);
		    			entity.placeOnTile(mode, pos, dir);
	    			}
	    			
	    			entity.updateHeading();
	    			entity.attr[15] = entity.attr[1];
	    			
	    			entity.setRoute(mode, pos, dir);
	    			
	    			entity.angle = 256 - (entity.attr[1] << 4) << 8;
	    			
	    			if (canSave)
	    			{
	    				// Spread the actors out from the start position, one slot each
	    				final int p_min = Math.min(entity.stats[4], entity.stats[5]), p_max = Math.max(entity.stats[4], entity.stats[5]);
	    				// Each actor goes (dropCount + 2) * p_dist along its heading. Odd slots
	    				// are also pushed sideways by 1.5 * p_min: dy is applied to x and dx to y,
	    				// which gives the perpendicular. For example, dropCount 1 with both stats
	    				// 10 gives 60 forward and 15 sideways.
	    				final int p_dist = p_max << 1;
	    				
	    				final int dx = (Actor.directions[entity.attr[1] << 1] > 0) ? 1 : (Actor.directions[entity.attr[1] << 1] == 0) ? 0 : -1;
	    				final int dy = (Actor.directions[(entity.attr[1] << 1) + 1] > 0) ? 1 : (Actor.directions[(entity.attr[1] << 1) + 1] == 0) ? 0 : -1;
	    				
	    				entity.x += dx * (dropCount + 2) * p_dist;
	    				entity.y += dy * (dropCount + 2) * p_dist;
	    				
	    				if ((dropCount & 1) != 0)
	    				{
		    				entity.x += dy * (p_min * 3) / 2;
		    				entity.y += dx * (p_min * 3) / 2;
	    				}

	    				// Slot 0 gains a tenth of stats[6] and slot 2 loses a tenth; slot 1 is
	    				// unchanged. stats[7] moves the opposite way. Integer division leaves
	    				// values below 10 unchanged.
	    				entity.stats[6] += ((1 - dropCount) * (entity.stats[6] / 10));
	    				entity.stats[7] -= ((dropCount - 1) * (entity.stats[7] / 10));
	    				
	    				// actorList has four entries, so dropCount must stay below 4 on this path.
	    				actorList[dropCount] = entity;
	    			}
	    			else if ((tmp2 != -1) && ((tmp2 & 2 << (dir << 1)) != 0))
			    	{
			    		// Row in the high byte, column in the low byte
			    		final short packed = Actor.neighbourTile(mode, pos, dir);
			    		final byte tileRow = (byte)(packed >>> 8);
			    		final short tileCol = (short)(packed & 0xFF);
			    		
			    		final int dx, dy;
			    		int tr;
			    		if ((tileCol >= 0) && (tileRow >= 0))
			    		{
			    			dx = Actor.tileX(tileRow, tileCol, dir, 0) - entity.x;
			    			dy = Actor.tileY(tileRow, tileCol, dir, 0) - entity.y;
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
				    		entity.x += (dx * tr / 5);
				    		entity.y += (dy * tr / 5);
				    		
				    		r = false;
							for (Actor other = entityLists[3]; other != null; other = other.next)
								if ((other != entity) && other.collidesWith(entity))
								{
									r = true;
									break;
								}
			    		} while ((++tr <= 5) && r);
	    			}

	    			entity.attr[8] = (byte)(level[i + 5]);
	    			entity.attr[14] = (byte)(level[i + 1]);
	    			GameCanvas.collideWith(entity);
	    			break;

	    		case 2:
	    		case 3:
	    			head = getPosX(level[i + 4], level[i + 3]) >> 8;
	    			head += getFrameA(level[i + 4], level[i + 3]) / 2;
	    			tail = getPosY(level[i + 4], level[i + 3]) >> 8;
	    			tail += getFrameB(level[i + 4], level[i + 3]) / 2;
	    			
	    			entity = GameCanvas.obtainUnit(2);
	    			if (level[i] == 2)
	    				entity.init((byte)9, head, tail, sprites[level[i + 1]], level[i + 2], (byte)1, 
			    			2049, damageTable[0], 85, 35, level[i + 7]);
					else
			    		entity.init((byte)9, head, tail, sprites[level[i + 1]], level[i + 2], (byte)1, 
			    			6145, damageTable[0], 85, 35, level[i + 7]);
			    			
	    			entity.attr[3] = (byte)(level[i + 5]);
	    			if (entity.attr[2] >= 0)
	    				entity.startAnimation();
	    			
	    			if (entity.attr[3] > 0)
	    				entity.attr[8] = (byte)(entity.attr[3] - 1);

	    			entity.setBehavior((byte)level[i + 6], player);
	    			if (level[i + 6] == 0)
	    				entity.flags &= ~0x800;
	    			if (level[i + 6] == 2)
	    			{
	    				entity.flags &= ~0x800;
	    				if (!aiming)
	    					entity.stats[7] = 1536;
	    			}
	    			break;
	    			
	    		case 4:
	    			head = getPosX(level[i + 4], level[i + 3]) >> 8;
	    			head += getFrameA(level[i + 4], level[i + 3]) / 2;
	    			tail = getPosY(level[i + 4], level[i + 3]) >> 8;
	    			tail += getFrameB(level[i + 4], level[i + 3]) / 2;
	    			entity = GameCanvas.obtainUnit(0);
	    			entity.initBasic((byte)2, head, tail, sprites[level[i + 1]], level[i + 2], (byte)0, 2048);
	    			entity.stats[9] = level[i + 5];
	    			
	    			// Units of type 6 get 100 once coins already reach their stored value.
	    			if ((entity.attr[12] == 6) && (coins >= entity.stats[9]))
		    			entity.stats[9] = 100;
	    			break;

	    		case 5:
	    			// Focus the actor with the given tag
	    			for (entity = entityLists[2]; entity != null; entity = entity.next)
	    				if (((entity.flags & 0x800) != 0) && (entity.tag == level[i + 1]))
	    				{
	    					focus = entity;
	    					break;
	    				}
	    			if (entity == null)
		    			for (entity = entityLists[3]; entity != null; entity = entity.next)
		    				if (((entity.flags & 0x800) != 0) && (entity.tag == level[i + 1]))
		    				{
		    					focus = entity;
		    					break;
		    				}
	    			if (entity != null)
	    			{
	    				entity.attr[2] = (byte)level[i + 2];
	    				if (entity.attr[0] == 6)
	    					entity.attr[0] = 7;
	    				entity.attr[16] = 0;
	    			}
	    			continue;
	    			
	    		case 6:
	    		case 7:
	    			boolean bo = false;
	    			for (int j = 0; (j < 4) && !bo; j++)
	    			{
		    			entity = entityLists[j];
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
	    			animSpeed = level[i + 1];
	    			break;
	    			
	    		case 9:
	    			animFrames = level[i + 1];
	    			break;
	    			
	    		case 10:
	    			minRatio = level[i + 1];
	    			break;
	    			
	    		case 11:
	    			// Difficulty 0 or below means no cooldown; otherwise cooldownTable is indexed
	    			// from difficulty 1.
	    			if ((difficulty2 = level[i + 1]) > 0)
	    				cooldown = cooldownTable[difficulty2 - 1];
	    			else
	    				cooldown = 0;
	    			dirtyFlags |= 0x10;
	    			break;
	    			
	    		case 12:
	    			hasBoss = (level[i + 1] == 1);
	    			break;
	    	}
	    	
			// Tags follow creation order. They are what case 5, cases 6 and 7, and findEntity
			// match on.
			if ((entity != null) && ((entity.flags & 0x800) != 0))
				entity.tag = dropCount++;
		}
	}

	/**
	 * A negative type matches any type. Returns null when no flagged actor on the layer has the
	 * tag.
	 */
	public static Actor findEntity(int layer, int type, int pid)
	{
		Actor o, oo = entityLists[layer];
		while (oo != null)
		{
			o = oo.next;
			if (((type < 0) || (oo.attr[0] == type)) && ((oo.flags & 0x800) == 0x800) && (oo.tag == pid))
				break;
			oo = o;
		}
		return oo;
	}

}
