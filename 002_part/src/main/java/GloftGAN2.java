import javax.microedition.midlet.MIDlet;

public final class GloftGAN2 extends MIDlet
{

    public GloftGAN2()
    {
        // Set before the game object is built, so this static reference already exists during that
        // construction.
        instance = this;
        game = new g();
    }

    public final void startApp()
    {
        game.showNotify();
        game.b();
    }

    public final void pauseApp()
    {
        g.c();
        game.hideNotify();
    }

    public final void destroyApp(boolean flag)
    {
        g.d();
        notifyDestroyed();
    }

    static GloftGAN2 instance;
    static g game;
}
