import javax.microedition.lcdui.Graphics;

/**
 * Plain stand-in for the maker's "more games" portal module, which is outside code that can't be
 * had. It is always available, shows a plain screen with the title it was opened with, and hands
 * control back to the game's main menu on back (portal code 26) or on a tap. Only the members
 * the game calls are here.
 */
final class InputRecorder {

    private static String title = "";
    private static boolean leave;

    static void init(GloftGAN2 midlet, GameCanvas canvas, int width, int height) {
    }

    static boolean isAvailable() {
        return true;
    }

    /** -1: no portal row; 0 and 1 pick the menu label. */
    static int getMode() {
        return 0;
    }

    static void open(String name, int page) {
        title = name;
        leave = false;
    }

    /** Codes: 21 up, 32 down, 23 left, 24 right, 25 select, 26 back. True leaves the portal. */
    static boolean handleKey(int code) {
        if (code == 26) {
            leave = true;
        }
        boolean done = leave;
        leave = false;
        return done;
    }

    static void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x202040);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.drawString(title, 120, 150, Graphics.TOP | Graphics.HCENTER);
    }

    static void onPointerPressed(int x, int y) {
    }

    static void onPointerReleased(int x, int y) {
        leave = true;
    }
}
