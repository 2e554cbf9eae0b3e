/*
 * Tests SpriteSheet on byte arrays built in the test: loading palettes, modules, frames and a
 * two-step animation, then timing and placement queries on that animation. font() builds a sheet
 * of 128 glyph frames and installs an identity glyph table, so character codes map straight to
 * frame numbers. The layout tests read the static results that layoutText leaves in SpriteSheet
 * (lineBreaks, lineLengths, lastWidth, lineHeight).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class SpriteSheetTest {

    /** A font: one palette of one colour, glyph frames 0..127 of width 6 (space 4), height 10. */
    private static SpriteSheet font() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1); out.write(1); out.write(255); out.write(255); out.write(255);
        out.write(0);
        out.write(128); out.write(0);
        for (int c = 0; c < 128; c++) {
            // Every character gets height 10; space gets width 4 and third byte 0, and every other
            // character gets width 6 and third byte 1.
            out.write(c == ' ' ? 4 : 6); out.write(10); out.write(c == ' ' ? 0 : 1);
        }
        out.write(0);
        SpriteSheet sheet = new SpriteSheet();
        sheet.load(out.toByteArray(), 0);
        short[] table = new short[256];
        for (int i = 0; i < table.length; i++) {
            table[i] = (short) i;
        }
        // The glyph table is static, so each call to font() installs it again for all sheets.
        SpriteSheet.setGlyphTable(table);
        return sheet;
    }

    @Test
    public void loadsPalettesModulesFramesAndAnimations() {
        byte[] data = {
            2, 1, 10, 20, 30, 40, 50, 60,          // two palettes of one colour
            3, 1, 0, 7, 0, 0, 2, 16,               // three modules, one 5-byte record
            2, 0, 18, 18, 1, 24, 40, 0,            // two frames
            1, 2, 1, 0, -12, -20, 3, 0, 0, 0, 0, 5 // one animation of two steps
        };
        SpriteSheet sheet = new SpriteSheet();
        sheet.load(data, 0);
        assertEquals(2, sheet.paletteCount);
        assertTrue(sheet.usesModules);
        assertEquals(3, sheet.moduleCount);
        assertArrayEquals(new byte[] {7, 0, 0, 2, 16}, sheet.frameModules);
        assertArrayEquals(new byte[] {18, 24}, sheet.frameWidths);
        assertArrayEquals(new byte[] {18, 40}, sheet.frameHeights);
        assertEquals(2, sheet.getFrameCount(0));
        assertEquals(5, sheet.getFrameDelay(0, 1));
        // Delays 3 and 5 loop every 8 ticks: ticks 0-2 show step 0, 3-7 step 1.
        assertEquals(0, sheet.frameOf(0, 10));
        // With the 8-tick loop, tick 10 falls at 10 mod 8 = 2 and tick 11 at 3, one tick on each
        // side of the step change.
        assertEquals(1, sheet.frameOf(0, 11));
        int[] corners = new int[4];
        sheet.getCorners(corners, 0, 0, 100, 100, 0, 0, 0);
        // The expected box is 24 wide and 40 tall, with its top-left at 100 - 12 = 88 and 100 - 20
        // = 80.
        assertArrayEquals(new int[] {88, 80, 112, 120}, corners);
    }

    @Test
    public void layoutBreaksAtNewlinesAndWrapsAtSpaces() {
        SpriteSheet sheet = font();
        sheet.setLineGap(2);
        // "AAA BBB" is 6+6+6+4+6+6+6 = 40 px; a width of 30 puts BBB on its own line.
        sheet.layoutText("AAA BBB\nCC", 30, -1, -1);
        // Each entry is the end index of a line in the text: "AAA" ends at 3, " BBB" ends at the
        // newline at 7 and "CC" ends at 10. The 0 that follows marks the end of the list.
        assertEquals(3, SpriteSheet.lineBreaks[0]);
        assertEquals(7, SpriteSheet.lineBreaks[1]);
        assertEquals(10, SpriteSheet.lineBreaks[2]);
        assertEquals(0, SpriteSheet.lineBreaks[3]);
        // 18 is three 6 px glyphs and 12 is two.
        assertEquals(18, SpriteSheet.lineLengths[0]);
        assertEquals(12, SpriteSheet.lineLengths[2]);
        assertEquals(0, SpriteSheet.lineLengths[3]);
        assertEquals(18, SpriteSheet.lastWidth);
        // 12 is the glyph height of 10 plus the gap of 2.
        assertEquals(12, SpriteSheet.lineHeight);
    }

    @Test
    public void aWordWiderThanTheLineIsCut() {
        SpriteSheet sheet = font();
        sheet.setSpacing(1);
        sheet.layoutText("ABCDEFG", 20, -1, -1);
        // 7 px per glyph with spacing: two fit in 20 px.
        assertEquals(2, SpriteSheet.lineBreaks[0]);
        // Cutting every two glyphs gives ends 2, 4, 6 and 7 for AB, CD, EF and G, followed by the
        // 0 terminator. Three glyphs would need 21 px, more than the 20 px width.
        assertEquals(4, SpriteSheet.lineBreaks[1]);
        assertEquals(7, SpriteSheet.lineBreaks[3]);
        assertEquals(0, SpriteSheet.lineBreaks[4]);
    }
}
