/*
 * MIDlet entry point. The constructor stores the instance and one new GameCanvas in static fields.
 * startApp refreshes and shows the canvas, pauseApp hides it and requests a repaint, and
 * destroyApp clears the display before notifying the platform.
 */
import javax.microedition.midlet.MIDlet;

public final class GloftGAN2 extends MIDlet {
    static GloftGAN2 instance;
    static GameCanvas engine;

    public GloftGAN2() {
        instance = this;
        engine = new GameCanvas();
    }

    public final void startApp() {
        engine.refresh();
        engine.showNotify();
    }

    public final void pauseApp() {
        engine.hideNotify();
        GameCanvas.requestRepaint();
    }

    public final void destroyApp(boolean unconditional)
    {
    	GameCanvas.clearDisplay();
        notifyDestroyed();
    }
}
