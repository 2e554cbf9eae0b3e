import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable{

	static int frameDelay = 100;
	static short[] frameData3;
	static short[] shortTableI2;

	private static int[] randomTable;

	private static int gameState;
	private static byte currentIndex;
	private static int choiceIndex;

	static boolean running = true;
	private static Menu controller = null;

	static long frameCounter3 = 0;

	static long gamectr = 0;

	static int[][] cellFlagsO;
	static short[][] blockedTiles;
	static short[][] collisionData;
	static short[][] mapFlags;

    private static boolean pauseRequested;
	public static boolean paused;
	static Actor player;
	static Actor target;
	static byte difficulty;
	static short aimAngle;
	static final int[] frameOffsets;

	static short spareShort;

	static Actor effectEntity;
    private static Actor cursor2;

    static int menuIndex;

	static int coins;

	static boolean gameOver2;
	static boolean cleared;

	private static boolean menuLocked;

	private static boolean overlayActive;

	public static int dirtyFlags;

	private static int betMode;

	/** Текущий выделенный пункт в меню */
	private static int cursorRow;

	private static int betDirection;

	private static int amount;

	private static int mode;

	static short[] costs;

	private static short[] costTable2;

	static boolean inMenu;

	static boolean aiming;

    static String pendingText;
    static int aimX;
	static int aimY;

	static byte[] activeIndices;
	static int cellsPerRow;
	private int aimSector = 0;
	static int fireRate;

    private static Actor[] entities;

	static int cameraX;
	static int cameraY;

	private static Vector buttons;
	private static HitArea activeButton;
    private static HitArea hitButton;

	private static int nearDistance;

	private static int pointerX;
	private static int pointerY;

	private static boolean released;

	private static boolean flagA;

	private static boolean flagB;

	private static boolean wasInGame;

	private static boolean skipNextRelease;

	private static boolean targetChanged;

	private static int maxSlot;

	private long lastDragTime;

	private void handleGameKeys(){
		System.out.println(gameState);
		switch(gameState){
			case 7:{
				if(gameOver2 || cleared){
					if(activeButton.id == -33 && gameOver2){
						keyPressed(KEY_NUM5);
						keyReleased(KEY_NUM5);
					}
					break;
				}
				if(activeButton.id == -12){
					if(inMenu || !pendingText.equals("")){
                        keyPressed(-21);
					}else if(flagA){
						setState( 9 );
						paused = true;
					}
				}else if(activeButton.id == -33 && (!pendingText.equals("") || gameOver2)){
					keyPressed(KEY_NUM5);
					keyReleased(KEY_NUM5);
				}else if(activeButton.id == -13){
					keyPressed(KEY_STAR);
					keyReleased(KEY_STAR);
				}else if(activeButton.id == -31 && (menuIndex != -1 || effectEntity != null)){
					if(!overlayActive){
						System.out.println("KEY_NUM0");
						keyPressed(KEY_NUM0);
						keyReleased(KEY_NUM0);
                    }else{
						overlayActive = false;
					}
				}else if(activeButton.id == -45 && aiming){
					flagB = true;
					keyPressed(KEY_NUM5);
					keyPressed(KEY_NUM5);
				}else if(overlayActive && canAffordUpgrade()){
					if(activeButton.id == -48){
						keyPressed(KEY_NUM5);
						keyReleased(KEY_NUM5);
					}
				}else if(menuLocked || overlayActive){
					if(activeButton.id == -46){
						if(choiceIndex == 1){
							keyPressed(KEY_NUM8);
							keyReleased(KEY_NUM8);
						}else if(choiceIndex == 0){
							keyPressed(KEY_NUM5);
							keyReleased( KEY_NUM5 );
						}
					}else if(activeButton.id == -47){
						if(choiceIndex == 0){
							keyPressed(KEY_NUM8);
							keyReleased(KEY_NUM8);
						}else if(choiceIndex == 1){
							keyPressed(KEY_NUM5);
							keyReleased(KEY_NUM5);
						}
					}
				}else if(activeButton.id == -11){
					System.out.println();
					if(pauseRequested){
						keyPressed(KEY_NUM5);
						keyReleased(KEY_NUM5);
					}else{
						System.out.println("INGAME");
						if(aiming){
							if(released){
								System.out.println("S_isGameSnipe BOOOM!");
							}else{
								chooseAimKey();
							}
						}else{
							wasInGame = true;
							Actor focus = null;
							// find the actor under the pointer
							SW:for(int i = 0; i < entities.length; i++){
								if((focus = entities[i]) == null){
									continue;
								}
								int gl, gt, gr, gb;
								switch(focus.state[0]){
									case 9:
									case 11:{
										if(focus.state[6] == 1 || (focus.flags & 0x800000) == 0x800000){
											focus = focus.link;
											continue SW;
										}
										// The box for this kind spans 30 units wide from 15 left
										// of x, and 55 units tall from 45 above y. Positions are
										// in 8.8 fixed point.
										int bleft = 15 << 8;
										int tleft = 30;
										int bbottom = 45 << 8;
										int tbottom = 55;
										gl = (focus.x - bleft);
										gt = (focus.y - bbottom);
										gr = gl + (tleft << 8);
										gb = gt + (tbottom << 8);
									}
									break;
									// This falls through into the bounds box of cases 5 to 7, but
									// only while Actor.stealFlag is set.
									case 4:{
										if(Actor.stealFlag == 0){
											continue SW;
										}
									}
									case 5:
									case 6:
									case 7:{
										int m = 16 << 8;
										gl = focus.x - focus.bounds[2];
										gt = focus.y - focus.bounds[3];
										gr = gl + focus.bounds[4];
										gb = gt + focus.bounds[5];
										// Depending on state[1], 16 units are trimmed from the
										// right edge or from the bottom edge.
										if(focus.state[1] == 4 || focus.state[1] == 12){
											gr -= m;
										}else if(focus.state[1] == 0 || focus.state[1] == 8){
											gb -= m;
										}
									}
									break;
									default:{
										focus = focus.link;
										continue SW;
									}
								}
								int left = toTile(gl) - cameraX;
								int top = toTile(gt) - cameraY;
								int right = toTile(gr) - cameraX;
								int bottom = toTile(gb) - cameraY;
								if(pointerX < left || pointerX > right || pointerY < top || pointerY > bottom){
									focus = focus.sibling;
									continue SW;
								}
								break;
							}
							Actor target = focus;
							if(target != null){
								int dist = 0;
								if((dist = player.distanceTo(target)) == 0 && Actor.stealFlag != 0){
									Actor.stealFlag = 0;
									keyPressed(KEY_NUM0);
									keyReleased(KEY_NUM0);
									return;
								}

								if(target.state[0] == 7 || target.state[0] == 6){
									if(Actor.stealFlag != 0){
										if(player.equals(target)){
											if(released){
												clearKeys();
												keyPressed(KEY_NUM0);
												return;
											}
										}else{
											player.focus = target;
											if(released){
												clearKeys();
												return;
											}
											clearKeys();
											return;
										}
									}else{
										System.out.println("STEALING");
										player.state[3] = 0;
										addButton(player.x, player.y, 20, 20, -52);
										keyPressed(KEY_NUM0);
										keyReleased(KEY_NUM0);
										return;
									}
								}else if(target.state[0] == 9){
									if(Actor.stealFlag == 0){
										if((dist > nearDistance || toTile(Math.abs(player.x - target.x)) > 65) && player.state[3] == 0){
											chooseAimKey();
											return;
										}
									}
									player.focus = target;
									if(target.equals(player.focus)){
										targetChanged = false;
										if(flagA){
											keyPressed(KEY_NUM5);
											return;
										}
										clearKeys();
										return;
									}else{
										targetChanged = true;
										player.focus = target;
										if(player.state[3] == 0){
											keyPressed(KEY_NUM5);
											return;
										}
									}
								}else if(flagA){
									chooseAimKey();
									return;
								}
							}else{
								player.focus = null;
								if(flagA){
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
				int row = menuIndex << 3;
				maxSlot = costs[row + 1] - 1;
				if(mode == 8 || mode == 9 || betMode == 2 || mode == 11){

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

				if(mode >= 7 && betMode == 0){
					if(activeButton.id == -34){
						// The first tap on the other direction only switches betDirection. A tap
						// on the direction already chosen sends -21.
						if(betDirection == 1){
							betDirection = 0;
						}else{
							keyPressed(-21);
							keyReleased(-21);
							return;
						}
					}else if(activeButton.id == -35){
						if(betDirection == 0){
							betDirection = 1;
						}else{
							keyPressed(-21);
							keyReleased(-21);
							return;
						}
					}
				}else if(activeButton.id <= -38 && activeButton.id >= -44){
					// This maps ids -38..-44 to rows 0..6; for example, -40 gives 2. A row past
					// maxSlot is ignored.
					int tmpRow = -(activeButton.id - -38);
					if(maxSlot >= tmpRow){
						cursorRow = tmpRow;
						dirtyFlags |= 0xF0000;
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
				if(!(gameState == 9 || gameState == 14 || (currentIndex == 2 || currentIndex == 6)) || activeButton.id != -19){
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
		controller.dispatchPointer(x, y);
		if(gameState == 7){
			released = true;
			flagA = false;
			HitArea area;
			// A tap in the 40 by 40 box under the player clears Actor.stealFlag and sends KEY_NUM0
			// before any button handling.
			if(target != null && !overlayActive && !aiming && (area = new HitArea(toTile(player.x) - cameraX - 20, toTile(player.y) - cameraY, 40, 40, 8000)).contains(x, y)){
				Actor.stealFlag = 0;
				keyPressed(KEY_NUM0);
				keyReleased(KEY_NUM0);
				return;
			}
			if(activeButton != null && (Actor.stealFlag != 0 || gameState != 7 || (activeButton.id == -12 || targetChanged || activeButton.id == -13 || activeButton.id == -15 || aiming))){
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
							return;
						}
						activeButton = hitButton;
						break;
					}
				}
				if(i < 0){
					activeButton = null;
					return;
				}
				if(Actor.stealFlag != 0){
					// While Actor.stealFlag is set, one release is swallowed after skipNextRelease
					// is raised.
					if(skipNextRelease){
						skipNextRelease = false;
					}else{
						handleGameKeys();
					}
				}else{
					handleGameKeys();
				}
			}
			if(wasInGame){
				wasInGame = false;
			}
			clearKeys();
		}
	}

	protected final void pointerPressed(int x, int y){
		if(gameState == 5 || gameState == 9 || gameState == 12 || gameState == 13 || gameState == 10 || gameState == 4){
			controller.pointerPressed(x, y);
		}
		if(gameState == 7 || gameState == 8 || gameState == 14){
			flagA = true;
			released = false;
			pointerX = x;
			pointerY = y;
			activeButton = null;

			// The search runs from the newest button backward, matching pointerReleased. If
			// nothing is hit, activeButton stays null.
			for(int i = buttons.size() - 1; i >= 0; i--){
				if((hitButton = (HitArea) buttons.elementAt(i)).contains(x, y)){
					activeButton = hitButton;
					break;
				}
			}
			handleGameKeys();
			System.currentTimeMillis();
		}
		if(gameState == 14){
			InputRecorder.onPointerPressed(x, y);
		}
	}

	protected final void pointerDragged(int x, int y){
		controller.pointerDragged(x, y);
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

	private static boolean canAffordUpgrade(){
		try{
			// Each cursorRow uses two entries, and the cost is scaled by amount and then by 100.
			// For example, entry 5 with amount 2 needs 1000 coins. Any exception, such as a row
			// out of range, answers false.
			int cost = costTable2[cursorRow << 1] * amount * 100;
			if(coins >= cost){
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
		if(Actor.stealFlag != 0 && target != null && !aiming){
			int tx = toTile(player.x) - cameraX;
			int ty = toTile(player.y) - cameraY - 20;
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
				// With a negative turnSpeed the reference heading is reversed and the left and
				// right keys swap.
				if(player.turnSpeed < 0){
					playerah = (playerah + 128) % 256;
				}
				if((angle > playerah && (Math.abs(angle - playerah)) < 128) || (playerah - angle) > 128){
					if(player.turnSpeed < 0){
						key = KEY_NUM4;
					}else{
						key = KEY_NUM6;
					}
				}else{
					if(player.turnSpeed >= 0){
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
			// The anchor is the aim point, then cursor2, then the player, each taken 20 pixels
			// above its position.
			if(aiming){
				ax = aimX;
				ay = aimY;
			}else if(player.state[3] == 5){
				ax = toTile(cursor2.x) - cameraX;
				ay = toTile(cursor2.y) - cameraY - 20;
			}else{
				ax = toTile(player.x) - cameraX;
				ay = toTile(player.y) - cameraY - 20;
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
	private static int toTile(int value){
		// Addition binds tighter than the shift, so this is (value + 128) >> 8. For example, 384
		// (1.5) gives 2 and 383 gives 1. Negative inputs round toward minus infinity because the
		// shift is arithmetic.
		return value + 128 >> 8;
	}

	private static int quarterAngle;
	private static int halfAngle;
	private static int threeQuarterAngle;
	private static int fullAngle;
	private static int[] angleTable;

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
			if(tangentOf(i) <= target && target < tangentOf(i + 1)){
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

	private static int tangentOf(int x){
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
		// when fullAngle is a power of two. randomTable holds just the first quadrant, indices
		// 0..quarterAngle, and the other three quadrants are mirrored or negated from it.
		int mh = x & fullAngle - 1;
		if(mh <= quarterAngle){
			return (randomTable[mh]);
		}else if(mh < halfAngle){
			return -(randomTable[halfAngle - mh]);
		}else if(mh <= threeQuarterAngle){
			return -(randomTable[mh - halfAngle]);
		}
		return (randomTable[fullAngle - mh]);
	}
}
