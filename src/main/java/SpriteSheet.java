import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet and bitmap font. A sheet is one archive entry, multi-byte values little-endian:
 *
 * <pre>
 * u8  paletteCount P, u8 colourCount C, then P*C x (u8 R, u8 G, u8 B)
 * u8  moduleCount M; when M > 0: u16 recordCount R, then R*5 bytes of frameModules
 * u16 frameCount F, then F x (u8 width, u8 height, u8 colour); colour 0 is transparent,
 *     k is colour k-1 of the current palette
 * u8  animCount A, then A x (u8 stepCount S, then S x (u16 frame, s8 dx, s8 dy, u8 delay))
 * </pre>
 *
 * The art is a blank placeholder: a frame is a flat rectangle of its size and colour. As a font,
 * character ch is drawn with frame glyphTable[ch] and advances by that frame's width plus the
 * spacing; characters without a frame draw nothing.
 */
final class SpriteSheet {

	static int[] tempBuffer;

	/** Per laid-out line: the end index in the text (exclusive); 0 past the last line. */
	static int[] lineBreaks = new int[50];

	/** Per laid-out line: its width in pixels. */
	static int[] lineLengths = new int[50];

	static int lineHeight;

	/** Widest line of the last layout. */
	static int lastWidth;

	private static short[] glyphTable;

	int paletteCount;
	boolean usesModules;
	int moduleCount;
	byte[] frameModules;
	byte[] frameWidths;
	byte[] frameHeights;

	/** Frame images per palette, built by buildCache. */
	Image[][] frames;

	private int colourCount;
	private int[] colours;
	private byte[] frameColours;
	private short[][] animFrames;
	private byte[][] animOffsets;
	private byte[][] animDelays;
	private int palette;
	private int spacing;
	private int lineGap;
	private boolean upperCase;
	private int fontHeight;

	final void load(byte[] data, int offset) {
		int pos = offset;
		paletteCount = data[pos++] & 0xFF;
		colourCount = data[pos++] & 0xFF;
		colours = new int[paletteCount * colourCount];
		for (int i = 0; i < colours.length; i++, pos += 3) {
			colours[i] = (data[pos] & 0xFF) << 16 | (data[pos + 1] & 0xFF) << 8 | data[pos + 2] & 0xFF;
		}
		moduleCount = data[pos++] & 0xFF;
		usesModules = moduleCount > 0;
		if (usesModules) {
			frameModules = new byte[((data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8) * 5];
			pos += 2;
			System.arraycopy(data, pos, frameModules, 0, frameModules.length);
			pos += frameModules.length;
		}
		int count = (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8;
		pos += 2;
		frameWidths = new byte[count];
		frameHeights = new byte[count];
		frameColours = new byte[count];
		for (int i = 0; i < count; i++) {
			frameWidths[i] = data[pos++];
			frameHeights[i] = data[pos++];
			frameColours[i] = data[pos++];
			fontHeight = Math.max(fontHeight, frameHeights[i] & 0xFF);
		}
		count = data[pos++] & 0xFF;
		animFrames = new short[count][];
		animOffsets = new byte[count][];
		animDelays = new byte[count][];
		for (int a = 0; a < count; a++) {
			int steps = data[pos++] & 0xFF;
			animFrames[a] = new short[steps];
			animOffsets[a] = new byte[steps * 2];
			animDelays[a] = new byte[steps];
			for (int s = 0; s < steps; s++) {
				animFrames[a][s] = (short) ((data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8);
				animOffsets[a][s * 2] = data[pos + 2];
				animOffsets[a][s * 2 + 1] = data[pos + 3];
				animDelays[a][s] = data[pos + 4];
				pos += 5;
			}
		}
		frames = new Image[paletteCount][];
	}

	/**
	 * Renders frames first..last (-1 = through the last frame) of one palette into images.
	 */
	final void buildCache(int palette, int first, int last, int unused) {
		int count = frameWidths.length;
		if (last < 0 || last >= count) {
			last = count - 1;
		}
		if (frames[palette] == null) {
			frames[palette] = new Image[count];
		}
		for (int f = first; f <= last; f++) {
			int w = frameWidths[f] & 0xFF;
			int h = frameHeights[f] & 0xFF;
			if (w == 0 || h == 0) {
				continue;
			}
			int[] pixels = new int[w * h];
			int colour = frameColours[f] & 0xFF;
			if (colour != 0) {
				int argb = 0xFF000000 | colours[palette * colourCount + colour - 1];
				for (int i = 0; i < pixels.length; i++) {
					pixels[i] = argb;
				}
			}
			frames[palette][f] = Image.createRGBImage(pixels, w, h, true);
		}
	}

	/**
	 * Once every palette in use is cached, the frame colours are dropped and drawing uses the
	 * cached images.
	 */
	final void finishLoading() {
		frameColours = null;
	}

	/** Extra pixels between text lines. */
	final void setLineGap(int gap) {
		lineGap = gap;
	}

	/** 1 draws lower-case letters with the upper-case glyphs. */
	final void setUpperCase(int option) {
		upperCase = option == 1;
	}

	/** Extra pixels between characters. */
	final void setSpacing(int pixels) {
		spacing = pixels;
	}

	static void setGlyphTable(short[] table) {
		glyphTable = table;
	}

	final void setPalette(int palette) {
		this.palette = palette;
	}

	final int getFrameCount(int anim) {
		return animFrames[anim].length;
	}

	final int getFrameDelay(int anim, int step) {
		return animDelays[anim][step];
	}

	/** The step shown at the given time, counted in frames of delay, looping. */
	final int frameOf(int anim, long time) {
		int total = 0;
		for (int s = 0; s < animDelays[anim].length; s++) {
			total += animDelays[anim][s];
		}
		if (total == 0) {
			return 0;
		}
		int t = (int) (time % total);
		int step = 0;
		while (t >= animDelays[anim][step]) {
			t -= animDelays[anim][step++];
		}
		return step;
	}

	/** Left, top, right and bottom of a step's frame drawn at x, y. */
	final void getCorners(int[] out, int anim, int step, int x, int y, int unused1, int unused2, int unused3) {
		int f = animFrames[anim][step];
		out[0] = x + animOffsets[anim][step * 2];
		out[1] = y + animOffsets[anim][step * 2 + 1];
		out[2] = out[0] + (frameWidths[f] & 0xFF);
		out[3] = out[1] + (frameHeights[f] & 0xFF);
	}

	/** Flags: 1 mirrors the step's offset horizontally, 2 vertically. */
	final void drawAnimationFrame(Graphics g, int anim, int step, int x, int y, int flags, int unused1, int unused2) {
		int f = animFrames[anim][step];
		int dx = animOffsets[anim][step * 2];
		int dy = animOffsets[anim][step * 2 + 1];
		if ((flags & 1) != 0) {
			dx = -dx - (frameWidths[f] & 0xFF);
		}
		if ((flags & 2) != 0) {
			dy = -dy - (frameHeights[f] & 0xFF);
		}
		paintFrame(g, f, x + dx, y + dy);
	}

	/** A flat frame looks the same flipped, so the flip flags change nothing. */
	final void drawFrame(Graphics g, int frame, int x, int y, int flags, int unused1, int unused2) {
		paintFrame(g, frame, x, y);
	}

	final void drawFrame(Graphics g, int frame, int x, int y, int anchor) {
		int w = frameWidths[frame] & 0xFF;
		int h = frameHeights[frame] & 0xFF;
		paintFrame(g, frame, x - anchorX(anchor, w), y - anchorY(anchor, h));
	}

	private void paintFrame(Graphics g, int frame, int x, int y) {
		if (frameColours == null) {
			Image image = frames[palette] == null ? null : frames[palette][frame];
			if (image != null) {
				g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
			}
			return;
		}
		int colour = frameColours[frame] & 0xFF;
		if (colour != 0) {
			g.setColor(colours[palette * colourCount + colour - 1]);
			g.fillRect(x, y, frameWidths[frame] & 0xFF, frameHeights[frame] & 0xFF);
		}
	}

	private static int anchorX(int anchor, int width) {
		if ((anchor & Graphics.HCENTER) != 0) {
			return width / 2;
		}
		return (anchor & Graphics.RIGHT) != 0 ? width : 0;
	}

	private static int anchorY(int anchor, int height) {
		if ((anchor & Graphics.VCENTER) != 0) {
			return height / 2;
		}
		return (anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0 ? height : 0;
	}

	private int glyph(char c) {
		if (upperCase && c >= 'a' && c <= 'z') {
			c -= 32;
		}
		int f = glyphTable != null && c < glyphTable.length ? glyphTable[c] : c;
		return f >= 0 && f < frameWidths.length ? f : -1;
	}

	private int textWidth(String text, int from, int to) {
		int width = 0;
		for (int i = from; i < to; i++) {
			int f = glyph(text.charAt(i));
			if (f >= 0) {
				width += (frameWidths[f] & 0xFF) + spacing;
			}
		}
		return width;
	}

	private void drawLine(Graphics g, String text, int from, int to, int x, int y) {
		for (int i = from; i < to; i++) {
			int f = glyph(text.charAt(i));
			if (f >= 0) {
				paintFrame(g, f, x, y);
				x += (frameWidths[f] & 0xFF) + spacing;
			}
		}
	}

	final void drawString(Graphics g, String text, int x, int y, int anchor) {
		int end = text.indexOf('\n');
		if (end < 0) {
			end = text.length();
		}
		drawLine(g, text, 0, end, x - anchorX(anchor, textWidth(text, 0, end)), y - anchorY(anchor, fontHeight));
	}

	final void drawStringId(Graphics g, int id, int x, int y, int anchor) {
		drawString(g, GameCanvas.getString(id), x, y, anchor);
	}

	/**
	 * Splits the text into lines at '\n' and, within width, at spaces (a word wider than the
	 * width is cut), into lineBreaks and lineLengths; at most 50 lines.
	 */
	final void layoutText(String text, int width, int firstLine, int lastLine) {
		layout(text, width, true);
	}

	private int layout(String text, int width, boolean wrap) {
		int line = 0;
		int start = 0;
		int length = text.length();
		lastWidth = 0;
		lineHeight = fontHeight + lineGap;
		while (start <= length && line < 50) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = length;
			}
			if (wrap && textWidth(text, start, end) > width) {
				int cut = start;
				while (cut < end && textWidth(text, start, cut + 1) <= width) {
					cut++;
				}
				int space = text.lastIndexOf(' ', cut);
				end = space > start ? space : Math.max(cut, start + 1);
			}
			lineBreaks[line] = end;
			lineLengths[line] = textWidth(text, start, end);
			lastWidth = Math.max(lastWidth, lineLengths[line]);
			line++;
			start = end < length && (text.charAt(end) == '\n' || text.charAt(end) == ' ') ? end + 1 : end;
			if (end >= length) {
				break;
			}
		}
		for (int i = line; i < 50; i++) {
			lineBreaks[i] = 0;
			lineLengths[i] = 0;
		}
		return line;
	}

	/**
	 * Draws lines firstLine..lastLine-1 of the laid-out text. The anchor places each line
	 * horizontally; vertically it places the first line, or with fromBottom the last one.
	 */
	final void drawWrappedString(Graphics g, String text, int x, int y, int anchor, int width, int firstLine,
			int lastLine, boolean fromBottom, boolean wrap) {
		int count = Math.min(layout(text, width, wrap), lastLine);
		if (fromBottom) {
			y -= (count - 1 - firstLine) * lineHeight;
		}
		y -= anchorY(anchor, fontHeight);
		for (int line = firstLine; line < count; line++) {
			int start = line == 0 ? 0 : lineBreaks[line - 1];
			if (start < text.length() && (text.charAt(start) == '\n' || text.charAt(start) == ' ')) {
				start++;
			}
			drawLine(g, text, start, lineBreaks[line], x - anchorX(anchor, lineLengths[line]), y);
			y += lineHeight;
		}
	}

	final void drawTextBlock(Graphics g, String text, int x, int y, int anchor, int width, int firstLine,
			int lastLine, boolean fromBottom) {
		drawWrappedString(g, text, x, y, anchor, width, firstLine, lastLine, fromBottom, true);
	}

	final void drawStringBox(Graphics g, String text, int x, int y, int anchor, int width, boolean fromBottom) {
		drawWrappedString(g, text, x, y, anchor, width, 0, 50, fromBottom, true);
	}

	final void drawTextBox(Graphics g, int id, int x, int y, int anchor, int width, boolean fromBottom) {
		drawStringBox(g, GameCanvas.getString(id), x, y, anchor, width, fromBottom);
	}
}
