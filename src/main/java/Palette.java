/**
 * Shared RGB triples, with each channel from 0 to 255, read by index as red, green and blue. The
 * arrays are mutable, so changing an element changes the color everywhere the same array is held,
 * including ControlWidget's static color fields.
 */
public interface Palette {
	// Shared colors
    public static int[] paletteBlue = { 141, 185, 200 };
	public static int[] paletteSlate = { 63, 95, 104 };
	public static int[] paletteRed = { 200, 0, 0 };
	public static int[] paletteDarkRed = { 100, 0, 0 };
	public static int[] paletteGray = { 50, 50, 50 };
	public static int[] paletteBlack = { 0, 0, 0 };
	public static int[] paletteShadow = { 0, 0, 0 };
	public static int[] paletteGold = { 248, 206, 110 };
	public static int[] paletteSteel = { 113, 108, 99 };
    public static int[] paletteIvory = { 0xde, 0xff, 0xff };
	public static int[] paletteAmber = { 200, 150, 60 };	
	public static int[] paletteGoldAlt = { 248, 206, 110 };
}
