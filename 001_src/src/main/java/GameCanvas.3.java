import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that runs the game loop thread, holds key state and does all drawing. Nearly
 * all state is static, so every instance shares it.
 */
public final class GameCanvas extends Canvas implements Runnable {

	static int frameDelay = 100;
	private static int optionSound;
	private static int pendingKey = -1;
	private static int gameState;
	private static int previousState;
	private static int nextState;
	private static byte currentIndex;
	private static int choiceIndex;
	private static boolean confirmPending = false;
	static boolean running = true;
	private static Image backgroundImage;
	private static SpriteSheet assets;
	private static Menu controller = null;
	private static int menuTimer, boardOffsetX, boardOffsetY;
	private static byte vibrationOn = 1;
	private static String debugMessage;
	static Graphics graphics = null;
	private static byte[] keyStates;
	private static byte[] keyPending;
	private static int newlyPressedKey;
	private static boolean repaintRequested = false;
	private static boolean paused2 = false;
	private static boolean painting = false;
	private static long currentTime;
	private boolean started = false;
	static long frameCounter3 = 0L;
	private static boolean soundEnabled2 = true;
	private static boolean showLogo = true;
	static int[][] cellFlagsO;
	static short[][] shortGridA, blockedTiles, collisionData;
	static byte[][] animFrames3, byteGridB;
	static byte[] buffer;
	static boolean paused3;
	static SpriteSheet[] sprites;
	static int timer;
	private static boolean pauseRequested;
	public static boolean paused;
	private static boolean exitRequested;
	static Actor player;
	static byte frameIndex;
	static int menuIndex, gold;
	static boolean gameOver2, cleared;
	private static boolean menuLocked;
	private static boolean overlayActive;
	private static byte[] keyCodeMap;
	private static SpriteSheet menuFont;
	static SpriteSheet font;
	public static int dirtyFlags;
	static final short[] stageTable;
	private static boolean bought;
	static int levelIndex2;
	static boolean inMenu;
	static boolean canSave;
	private static int timer2;
	static String pendingText;
	private static String lastDialog;
	private static String dialogLineB;
	private static int bonus;
	private static byte[] collisionBits;
	private static byte[] frameData2;
	private static int chunkCols;
	private static int chunkRows;
	private static int chunkCells;
	static byte[] activeIndices;
	static int cellsPerRow;
	private static int cellRows;
	private static Image offscreenImage;
	static Graphics offscreenGraphics;
	private static int cachedTileX;
	private static int cachedTileY;
	private static int viewMode;
	private static int savedViewMode;
	private static int[] paletteColors;
	private static int scaleX;
	private static int scaleY;

	private static void checkLevelEnd() {

		/** Draw end screen on dark background */
		graphics.setColor(0);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(0, 0, 240, 320);

		font.setPalette(3);
		font.drawString(graphics, getString(16), 120, 10, 3);

		if (levelIndex2 >= 0) {
			font.drawText(graphics, 263 + levelIndex2, 120, 30, 3);
		}

		// Current page of the dialog text, 12 lines per page
		font.setPalette(1);
		font.drawWrapped(graphics, lastDialog, 120, 160, 3, 240, menuTimer * 12, (menuTimer + 1) * 12, false);

		// Count total dialog lines
		int idx = 50;
		// This scans down from entry 49 to the last non-zero line break. idx ends as that index
		// plus one, the line count.
		for (; SpriteSheet.lineBreaks[idx - 1] == 0; idx--) {
		}

		// Check input
		if (keyStates[13] < 0) {
			// Confirm
			dirtyFlags |= 0x31;
			paused = true;
			setStateQuiet(9);
			choiceIndex = 0;
			currentIndex = 0;
		}
		if (keyStates[6] < 0) {
			// (idx - 1) / 12 is the last page index. For 30 lines the pages are 0 to 2, so fire
			// pages twice before continuing.
			if (menuTimer < (idx - 1) / 12) {
				// Next page
				menuTimer++;
				return;
			}
			// Continue
			dirtyFlags |= 0x31;
			paused = true;
			setStateQuiet(9);
			choiceIndex = 0;
			currentIndex = 0;
		}
	}

	private static void renderBoard() {
		// currentIndex 0 builds the minimap over several frames, counted by choiceIndex.
		// currentIndex 1 shows the finished map.
		if (currentIndex != 1) {
			viewMode = 22;
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			drawSkyGradient(152, 168);
			font.drawText(graphics, 0, 120, 160, 3);

			/** Initialize map rendering when entering map state */
			if (choiceIndex == 0) {
				// Scales are 8.8 fixed point, pixels per cell times 256, fitting the map into 240
				// by 268 pixels. 61440 is 240 * 256 and 68608 is 268 * 256. 480 cells across give
				// 128, half a pixel each.
				scaleX = 61440 / (cellsPerRow * chunkCols);

				scaleY = 68608 / (cellRows * chunkRows);
				// The cap keeps a cell at one pixel at most.
				if (scaleX > 256) scaleX = 256;
				if (scaleY > 256) scaleY = 256;

				cachedTileX = -1;
				cachedTileY = -1;
			}
			/** Progressive chunk rasterization - decode one chunk per frame */
			else if (choiceIndex <= frameData2.length / chunkCells) {
				int chunkIdx = choiceIndex - 1;
				// Chunks are packed into the offscreen atlas 270 / chunkCols to a row. The display
				// loop below must use the same count to find them.
				int chunksPerRow = 270 / chunkCols;
				int baseX = chunkIdx % chunksPerRow * (chunkCols * scaleX >> 8);
				int baseY = chunkIdx / chunksPerRow * (chunkRows * scaleY >> 8);

				// Each cell is a 2-bit palette index, four cells per byte
				for (int cx = 0; cx < chunkCols; cx++) {
					for (int cy = 0; cy < chunkRows; cy++) {
						int idx = chunkIdx * chunkCells + cx + cy * chunkCols;
						// Shift binds looser than minus, so this is (3 - (idx & 3)) * 2, and the
						// first cell of a byte sits in the top two bits. idx 5 reads byte 1, bits
						// 5 and 4.
						offscreenGraphics.setColor(paletteColors[collisionBits[idx / 4] >> (3 - (idx & 3) << 1) & 3]);

						// Below scale 256, several cells can share a pixel and the last one drawn
						// wins.
						offscreenGraphics.fillRect(baseX + cx * scaleX / 256, baseY + cy * scaleY / 256, 1, 1);

					}
				}
			}
			/** All chunks drawn - switch to the map view */
			else {
				savedViewMode = viewMode;
				currentIndex = 1;
				dirtyFlags = 255;
				controller.configure(10, new Object[]{Menu.TYPE_NONE, new Object[]{Menu.SOFTKEYS, null, null,

				Menu.ICON_FIRST}});

			}
			// choiceIndex 0 is setup. Values 1 to N each draw chunk choiceIndex - 1, where N is
			// the chunk count. N + 1 switches to the map view.
			choiceIndex++;
			return;
		}

		/** Render the background and legend */
		if (dirtyFlags != 0) {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(8701183);
			graphics.fillRect(0, 0, 240, 320);

			// Centre the map horizontally.
			boardOffsetX = (240 - (cellsPerRow * chunkCols * scaleX >> 8)) / 2 + 2;
			boardOffsetY = 0;

			graphics.setColor(8701183);
			graphics.fillRect(boardOffsetX, 0, 240 - 2 * boardOffsetX, 320);

			Graphics dst = graphics;
			int atlasCols = 270 / chunkCols;
			int tileW = scaleX * chunkCols >> 8;
			int tileH = scaleY * chunkRows >> 8;

			for (int col = 0; col < cellsPerRow; col++) {
				for (int row = 0; row < cellRows; row++) {
					// Only the low 5 bits select the atlas chunk, allowing up to 32 chunks.
					int tileIdx = activeIndices[col + row * cellsPerRow] & 0x1f;

					int srcX = tileIdx % atlasCols * tileW;
					int srcY = tileIdx / atlasCols * tileH;

					// Anchor 20 is TOP | LEFT.
					dst.drawRegion(offscreenImage, srcX, srcY, tileW, tileH, 0, boardOffsetX + col * tileW, row * tileH + 0, 20);
				}
			}

			drawOverlays();
			drawTargets();

			graphics.setClip(0, 0, 240, 320);
			font.setPalette(3);
			font.drawString(graphics, getString(238), 109, 247, 36);
			graphics.setColor(16744448);
			graphics.fillRect(100, 237, 8, 8);
			graphics.setColor(0);
			graphics.drawRect(99, 236, 9, 9);

			font.drawString(graphics, getString(237), 109, 262, 36);
			graphics.setColor(41215);
			graphics.fillRect(100, 252, 8, 8);
			graphics.setColor(0);
			graphics.drawRect(99, 251, 9, 9);

			font.drawString(graphics, getString(236), 109, 278, 36);
			graphics.setColor(16711935);
			graphics.fillRect(100, 283, 8, 8);
			graphics.setColor(0);
			graphics.drawRect(99, 282, 9, 9);

			font.drawString(graphics, getString(240), 109, 292, 36);
			graphics.setColor(16776960);
			graphics.fillRect(100, 300, 8, 8);
			graphics.setColor(0);
			graphics.drawRect(99, 299, 9, 9);
			font.drawString(graphics, getString(239), 109, 307, 36);

			// Only bits 8 to 15 are cleared here.
			dirtyFlags &= ~0xff00;

		}

		/** Render the blinking player marker */
		graphics.setClip(0, 0, 240, 320);

		// Player coordinates carry 16 fractional bits. px is the 18-unit tile and lx the remainder
		// in 8.8. x = 40 << 16 gives px 2 and lx 4 << 8.
		int px = (player.x >> 8 >> 8) / 18;
		int lx = (player.x >> 8) - (px * 18 << 8);
		int py = (player.y >> 8 >> 8) / 18;
		int ly = (player.y >> 8) - (py * 18 << 8);

		int cellW = scaleX;
		int cellH = scaleY;

		int screenX = boardOffsetX + px * cellW + (lx * cellW / 18 >> 8) - 2;
		int screenY = 0 + py * cellH + (ly * cellH / 18 >> 8) - 2;

		// Red swings from 126 to 254 as a triangle wave, one cycle about every 43 frames (256 /
		// 6).
		graphics.setColor(Math.abs(((int) frameCounter3 * 6 & 0xff) - 127) + 126, 0, 0);
		graphics.fillRect(screenX, screenY, 5, 5);
		graphics.fillRect(100, 270, 8, 8);
		graphics.setColor(0);
		graphics.drawRect(99, 269, 9, 9);
		font.setPalette(3);
		font.drawString(graphics, getString(14), 10, 275, 3);

		// Leave the map and open the pause menu.
		if (keyStates[13] < 0) {
			viewMode = 1;
			cachedTileX = -1;
			cachedTileY = -1;
			updateViewport2();

			dirtyFlags = 49;
			paused = true;
			setStateQuiet(9);
			choiceIndex = 0;
			currentIndex = 0;
			return;
		}
	}

	public final void drawMessage(Graphics graphics, Object label, int x, int y) {
		// Any failure, including a label that is not a String, silently skips the label.
		try {
			String text = (String) label;
			// State 7 draws labels in the game font. Other menus use menuFont and may add the
			// cursor frame.
			if (previousState == 7) {
				font.setPalette(1);
				font.drawString(graphics, text, x, y - 5, 3);
				return;
			}
			menuFont.setPalette(0);
			menuFont.drawString(graphics, text, x, y - 5, 3);
			if (soundEnabled2 || currentIndex != 1) {
				return;
			}
			int pointer[] = controller.getCursorPosition();
			if (pointer == null)
				return;
			System.out.println((new StringBuffer()).append("X:").append(pointer[0]).append("Y: ").append(pointer[1]).toString());
			Gfx.drawFrame(graphics, assets.frames[0][0], 3, pointer[1] - 5, 0);
		} catch (Exception exception) {
		}
	}

	/**
	 * Touch events become a synthetic press and release of a key code. The pair leaves the slot
	 * negative, so the next paint reports a released key, which is what the logic here tests for.
	 * 53 lands on slot 6, -22 on 13, 50 and 56 on 3 and 9, and 52 and 54 on 5 and 7.
	 */
	public final void onMenuEvent(int id, int type1, int type2, int touch) {
		switch (type1) {
		case 2:
			if (type2 == 0 && touch == 11) {
				optionSound = 0;
				drawDigits();
				return;
			}
			if (type2 == 0 && touch == 22) {
				optionSound = 1;
				sound(4);
				return;
			}
			if (type2 == 1 && touch == 11) {
				vibrationOn = 0;
				return;
			}
			if (type2 == 1 && touch == 22) {
				vibrationOn = 1;
				System.out.println("VIBRATION");
				Display.getDisplay(GloftGAN2.instance).vibrate(3000);
				return;
			}
			if (type2 == 2 && touch == 33) {
				keyPressed(-22);
				keyReleased(-22);
				return;
			}
			break;
		case 3:
			if (type2 == 0 && touch == 33) {
				System.out.println("ENABLE SOUND");
				choiceIndex = 1;
				optionSound = 1;
				keyPressed(53);
				keyReleased(53);
				return;
			}
			if (type2 == 1 && touch == 33) {
				System.out.println("MASTERVOLUMEN EN 0 1");
				choiceIndex = 1;
				optionSound = 0;
				keyPressed(53);
				keyReleased(53);
				return;
			}
			break;
		case 4:
			keyPressed(53);
			keyReleased(53);
			return;
		case 5:
		case 9:
			if (type2 == 0 && touch == 1) {
				keyPressed(50);
				keyReleased(50);
				return;
			}
			if (type2 == 2 && touch == 3) {
				keyPressed(56);
				keyReleased(56);
				return;
			}
			if (type2 == 1 && touch == 33) {
				keyPressed(53);
				keyReleased(53);
				return;
			}
			break;
		case 6:
			if (type2 == 0 && touch == 33) {
				choiceIndex = 0;
				keyPressed(53);
				keyReleased(53);
				return;
			}
			if (type2 == 1 && touch == 33) {
				choiceIndex = 1;
				keyPressed(53);
				keyReleased(53);
				return;
			}
			break;
		case 10:
			if (type2 == 2 && touch == 33) {
				keyPressed(-22);
				keyReleased(-22);
				return;
			}
			break;
		case 11:
			if (type2 == 2 && touch == 33) {
				keyPressed(-22);
				keyReleased(-22);
				return;
			}
			if (type2 == 0 && touch == 33) {
				keyPressed(53);
				keyReleased(53);
			}
			break;
		case 12:
		case 13:
			if (type2 == 0 && touch == 25) {
				System.out.println("TS_RIGHT_ARROW");
				keyPressed(54);
				keyReleased(54);
				return;
			}
			if (type2 == 0 && touch == 5) {
				System.out.println("TS_LEFT_ARROW");
				keyPressed(52);
				keyReleased(52);
				return;
			}
			if (type2 == 2 && touch == 33) {
				keyPressed(-22);
				keyReleased(-22);
				return;
			}
			break;
		default:
			break;
		}
	}

	private static void vibrate2(int duration) {
		if (vibrationOn == 1) {
			// There is no vibration once a level in state 7 is over or cleared.
			if (gameState == 7 && (gameOver2 || cleared))
				return;
			try {
				Display.getDisplay(GloftGAN2.instance).vibrate(4000);
			} catch (Exception exception) {
				debugMessage = "vib error";
			}
		}
	}

	GameCanvas() {
		keyStates = new byte[15];
		keyPending = new byte[15];

		for (int i = 0; i < keyCodeMap.length; i++)
			keyCodeMap[i] = -1;

		// The eight direction slots get values two apart around the keypad ring. Slot 7 is 0, slot
		// 3 is 4, slot 5 is 8 and slot 9 is 12, with the corner keys between them.
		keyCodeMap[7] = 0;
		keyCodeMap[5] = 8;
		keyCodeMap[3] = 4;
		keyCodeMap[9] = 12;
		keyCodeMap[4] = 2;
		keyCodeMap[2] = 6;
		keyCodeMap[8] = 10;
		keyCodeMap[10] = 14;

		setState(0);
		previousState = -1;
		nextState = -1;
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
		Display.getDisplay(GloftGAN2.instance).setCurrent(null);
	}

	public final void hideNotify() {
			// Keys are cleared so nothing held at hide time stays pressed. paused2 stops frames
			// until showNotify.
			clearKeys();
			paused2 = true;
			drawDigits();
			if (gameState == 3 || gameState != 14 && currentIndex == 6) {
				choiceIndex = 1;
			} else if (canSave && bonus < 0) {
				choiceIndex = 0;
			}
			if(!canSave || timer2 > 0 || timer <= 80 || bonus >= 0) {
				if(canSave && bonus == 0 && timer2 > 0 && timer2 < 4000) {
					paused = true;
					exitRequested = true;
				} else if(gameState == 7 && !inMenu && !pauseRequested && !overlayActive) {
					paused = true;
					if(!menuLocked && !gameOver2 && !cleared && bonus == 0 && (pendingText == "" && dialogLineB == "" || bonus != 0 || timer <= 1)) {
						exitRequested = true;
					}
				} else if(gameState == 9) {
					paused = true;
				} else if(gameState == 8) {
					dirtyFlags = 983040;
				} else if(gameState == 10) {
					dirtyFlags = 65280;
				} else if(gameState == 5 || gameState == 14) {
					dirtyFlags = 1;
				}
			}
			if(overlayActive) {
				paused = true;
				if(menuIndex == 2 && stageTable[gold * 10 + 5] == -1 || menuIndex == 3 && !bought) {
					choiceIndex = 1;
				}
			}
			// A full redraw is forced so the pause screen is painted whole on return.
			if(paused) {
				dirtyFlags = 255;
			}

	}

	public final void showNotify() {
		clearKeys();
		paused2 = false;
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
				if (!paused2) {
					currentTime = System.currentTimeMillis();
					repaint();
					Thread.yield();
					serviceRepaints();
					// Cap each frame at 66 ms, except in state 2.
					if (gameState != 2) {
						long elapsed;
						// A negative elapsed time, as when the clock is set back, ends the wait
						// instead of stalling.
						do {
							elapsed = System.currentTimeMillis() - currentTime;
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
	public final void paint(Graphics graphics1) {
		Graphics graphics = graphics1;
		GameCanvas gameCanvas = this;
		if (painting)
			return;
		painting = true;
		// started is set only by run after full-screen mode is on, so earlier paints draw nothing.
		if (!gameCanvas.started) {
			painting = false;
			return;
		}
		if (paused2) {
			painting = false;
			return;
		}
		frameCounter3++;
		try {
			GameCanvas.graphics = graphics;
			updateState();
			// A queued sound waits while exiting or in states 9 to 12, and plays on a later frame.
			if (pendingKey != -1 && !exitRequested && gameState != 9 && gameState != 10 && gameState != 11 && gameState != 12) {
				sound(pendingKey);
				pendingKey = -1;
			}
		} catch (Exception exception) {
		}
		// Errors stored in debugMessage, such as a failed vibration, appear as a black bar at the
		// top of every frame.
		if (debugMessage != null && debugMessage.length() > 0) {
			graphics.setClip(0, 0, gameCanvas.getWidth(), gameCanvas.getHeight());
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, gameCanvas.getWidth(), graphics.getFont().getHeight());
			graphics.setColor(255, 255, 255);
			graphics.drawString(debugMessage, 1, 0, 20);
		}
		// Advance key states: positive counts frames held, negative marks a release.
		newlyPressedKey = -1;
		// Each frame copies keyPending into keyStates, so game code reads a fixed snapshot.
		// Positive values count frames held. A negative value means released since the last frame
		// and is cleared one frame later. The slot whose count was 1 becomes newlyPressedKey.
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
					newlyPressedKey = i;
				keyPending[i]++;
				// Slots 13 and 14 turn negative after one held frame, so they report a release
				// once per press even while still held.
				if (i >= 13)
					keyPending[i] = (byte) -keyPending[i];
			}
		}

		painting = false;
	}

	private static void drawButtons(int menuResume, int optMiddle, int optRight) {
		graphics.setClip(0, 0, 240, 320);
		font.setPalette(1);
		font.setSpacing(1);

		// Texts go at the left edge, centre and right edge of the bottom row, with menuResume on
		// the right.
		font.drawText(graphics, optRight, 1, 317, 36);
		font.drawText(graphics, optMiddle, 120, 317, 33);
		font.drawText(graphics, menuResume, 239, 317, 40);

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
				case 1:
					return 3;
				case 2:
					return 5;
				case 5:
					return 7;
				case 6:
					return 9;
				case 8:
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
			if (keycode == 35)
				return 12;
			if (keycode == 42)
				return 11;
			if (keycode == 48)
				return 1;
			if (keycode == 49)
				return 2;
			if (keycode == 50)
				return 3;
			if (keycode == 51)
				return 4;
			if (keycode == 52)
				return 5;
			if (keycode == 53)
				return 6;
			if (keycode == 54)
				return 7;
			if (keycode == 55)
				return 8;
			if (keycode == 56)
				return 9;
			if (keycode == 57)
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

	private static void drawBackground3() {
		// Vertical gradient band; both ends are 0x628EA0.
		for (int i = 0; i < 55; i++) {
			Graphics graphics1 = graphics;
			int k = i * 255 / 55;
			graphics1.setColor(((k * 98 + 98 * (255 - k)) / 255 & 0xff) << 16
					| ((k * 142 + 142 * (255 - k)) / 255 & 0xff) << 8 | (k * 160 + 160 * (255 - k)) / 255 & 0xff);
			graphics.drawLine(0, i, 240, i);
		}

		// 6459040 is 0x628EA0, the band colour, so this fill continues it below row 55.
		graphics.setColor(6459040);
		graphics.fillRect(0, 55, 240, 265);
		// Anchor 17 is TOP | HCENTER, centring the image on x 120.
		graphics.drawImage(backgroundImage, 120, 0, 17);
	}

	private static void updateMenu3() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		switch (currentIndex) {
				case 0:
					choiceIndex = 0;
					currentIndex = 1;
					getString(11);
					return;

				case 1: {
						String s = GloftGAN2.instance.getAppProperty("MIDlet-Version");
						if (gameState == 13) {
							// State 13 shows ten text ids per page starting at 30, over pages 0 to
							// 11. The last page covers 140 to 145.
							int first = 30 + choiceIndex * 10;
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
									menuFont.drawText(graphics, line, 120, (line - first + 2) * 23 + 30, 17);
								}
							}

							menuFont.setPalette(0);
							if (confirmPending) {
								menuFont.drawText(graphics, 29, 1, 319, 36);
							}
						} else if (previousState == 7) {
							int toolsFrame = 21 + (choiceIndex << 1);
							font.setPalette(1);
							font.drawText(graphics, toolsFrame + 1, 120, 180, 3);
						} else {
							int frame = 146 + (choiceIndex << 1);
							menuFont.setPalette(0);
							menuFont.drawText(graphics, frame + 1, 120, 180, 3);
						}
						// Slot 5 steps back a page, wrapping to 11 in state 13 and to 5 in state
						// 12.
						if (keyStates[5] < 0) {
							if (--choiceIndex < 0) {
								if (gameState == 13)
									choiceIndex = 11;
								if (gameState == 12) {
									choiceIndex = 5;
									return;
								}
							}
							break;
						}
						// Slot 7 advances to page 11 or 5 at most, then wraps to 0.
						if (keyStates[7] < 0) {
							if (gameState == 13 && choiceIndex + 1 < 12 || gameState == 12 && choiceIndex + 1 < 6) {
								choiceIndex++;
								return;
							}
							if (gameState != 13 && gameState != 12) {
								break;
							}
							choiceIndex = 0;
							return;
						}
						// While confirmPending is set, only slot 14 leaves. Otherwise slot 13
						// leaves.
						if (confirmPending && keyStates[14] < 0 || !confirmPending && keyStates[13] < 0) {
							currentIndex = 5;
							return;
						}
					break;
				}

				case 5:
					// From state 7 this screen returns to state 9 with a redraw instead of moving
					// to state 5.
					if (previousState == 7) {
						dirtyFlags |= 0x31;
						paused = true;
						setStateQuiet(9);
						choiceIndex = 0;
						currentIndex = 0;
						getString(11);
						return;
					}
					if (confirmPending) {
							drawDigits();
							System.gc();
							if(!soundEnabled2) {
								showLogo = true;
								confirmPending = false;
								setState(14);
								controller.configure(-1, new Object[]{
										Menu.TYPE_NONE
								});
								controller.show(120, 160, 200, 140, 10);
								return;
							}
						confirmPending = false;
					} else if (gameState == 13) {
						nextState = 5;
					} else {
						nextState = 4;
					}
					setState(5);
					break;

				default:
					break;
			}
	}

}
