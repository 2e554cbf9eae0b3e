import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packaged MIDlet suite (target/GloftGAN2.jad) in MicroEmulator, headless, the way the
 * start command does, and drives it with key and pointer events through the emulator's display.
 * The game's classes live in the emulator's MIDlet class loader, so their state is read by
 * reflection.
 */
final class Emulator {

    private static Class<?> canvas;

    static void start() throws Exception {
        Headless.main(new String[] {"--device", "gan2/device.xml", "target/GloftGAN2.jad"});
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        canvas = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
    }

    private static Field field(String name) throws Exception {
        Field f = canvas.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(name).get(null);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    static long frame() throws Exception {
        return ((Long) get("paintCount")).longValue();
    }

    /**
     * Runs the given number of game frames, or until the game has ended. Between calls the game
     * stands still, held by its own hidden-canvas flag (canvasHidden), so that what a test sets, reads
     * or sends lands between two known frames however loaded the machine is.
     */
    static void frames(int count) throws Exception {
        settle();
        long target = frame() + count;
        long end = System.currentTimeMillis() + 20000 + count * 200L;
        set("canvasHidden", Boolean.FALSE);
        while (frame() < target && getInt("gameState") >= 0) {
            assertTrue("the game loop stopped at frame " + frame(), System.currentTimeMillis() < end);
            Thread.sleep(1);
        }
        // The counter moves as a frame starts, after the frame has read canvasHidden: the next frame is
        // held, and this one is waited out.
        set("canvasHidden", Boolean.TRUE);
        while ((Boolean) get("painting") && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
    }

    /** Lets the game run on its own, as on a phone, until the next call of frames. */
    static void release() throws Exception {
        set("canvasHidden", Boolean.FALSE);
    }

    /** Waits until the emulator's event thread has handed the game every event sent so far. */
    private static void settle() throws Exception {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        javax.microedition.lcdui.Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(done::countDown);
        done.await(2, java.util.concurrent.TimeUnit.SECONDS);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to the given number of game frames for the condition. */
    static void waitFor(String what, int maxFrames, Condition condition) throws Exception {
        long target = frame() + maxFrames;
        while (!condition.holds()) {
            assertTrue("waited " + maxFrames + " frames for " + what + "; state " + getInt("gameState"), frame() < target);
            frames(1);
        }
    }

    static void waitForState(int state, int maxFrames) throws Exception {
        waitFor("state " + state, maxFrames, () -> getInt("gameState") == state);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key: held until the game has seen it, then let go. */
    static void key(int code) throws Exception {
        hold(code, 1);
    }

    /**
     * Holds a key for the given number of frames. The game clears keyPending when the canvas is
     * shown again and on some touch steps, so a press or a release can be lost; each is sent again
     * until the game shows it.
     */
    static void hold(int code, int count) throws Exception {
        Object game = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        java.lang.reflect.Method map = game.getClass().getDeclaredMethod("mapKeyCode", int.class);
        map.setAccessible(true);
        final int slot = ((Byte) map.invoke(game, Integer.valueOf(code))).intValue();
        final byte[] pending = (byte[]) get("keyPending");
        for (int i = 0; i < 5 && pending[slot] == 0; i++) {
            display().keyPressed(code);
            frames(1);
        }
        frames(count);
        for (int i = 0; i < 5 && pending[slot] > 0; i++) {
            display().keyReleased(code);
            frames(1);
        }
        frames(2);
    }

    static void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        frames(2);
        display().pointerReleased(x, y);
        frames(2);
    }

    /**
     * An interruption, as a phone delivers it: pauseApp, then startApp, then showNotify once the
     * canvas is visible again. (MicroEmulator queues a hideNotify behind the MIDlet's own
     * setCurrent of the canvas that is already current, so the visible-again call is made here.)
     */
    static void interrupt() throws Exception {
        release();
        MIDletBridge.getMIDletAccess().pauseApp();
        long frame = frame();
        Thread.sleep(300);
        assertTrue("no frames while paused", frame() <= frame + 1);
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(300);
        Object game = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        game.getClass().getMethod("showNotify").invoke(game);
        frames(3);
    }

    /** Calls a static GameCanvas method by name and argument count (ints and booleans). */
    static Object call(String name, Object... args) throws Exception {
        return invoke(canvas, null, name, args);
    }

    /** Calls a method of an actor (or any game object) by name and argument count. */
    static Object callOf(Object actor, String name, Object... args) throws Exception {
        return invoke(actor.getClass(), actor, name, args);
    }

    private static Object invoke(Class<?> type, Object target, String name, Object[] args) throws Exception {
        for (java.lang.reflect.Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A field of an actor (or any game object). */
    static Object of(Object actor, String name) throws Exception {
        Field f = actor.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(actor);
    }

    static void setOf(Object actor, String name, Object value) throws Exception {
        Field f = actor.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(actor, value);
    }

    /**
     * Test set-up: puts the player at a map position in pixels, with the camera on him. A knock
     * from before (a car ran him over) would slide him on from there, so it is stopped.
     */
    static void place(int x, int y) throws Exception {
        Object player = get("player");
        setOf(player, "posX", Integer.valueOf(x << 8));
        setOf(player, "posY", Integer.valueOf(y << 8));
        setOf(player, "velX", Integer.valueOf(0));
        setOf(player, "velY", Integer.valueOf(0));
        call("setCamera", Integer.valueOf((x - 120) << 8), Integer.valueOf((y - 134) << 8));
        frames(3);
    }

    /**
     * Set-up: no new traffic and none on the roads, so no car runs into the player; no wanted level
     * and no officer about, so none comes to arrest him; and no death or arrest banner left from
     * before (j20's punch ends in an arrest), whose respawn would land in the test.
     */
    static void calm() throws Exception {
        waitFor("the banner's respawn", 120, () -> !(Boolean) get("playerWasted") && !(Boolean) get("playerBusted"));
        set("maxCars", Integer.valueOf(0));
        set("wantedLevel", Integer.valueOf(0));
        for (int list = 2; list <= 3; list++) {
            for (Object a = ((Object[]) get("actorLists"))[list], next; a != null; a = next) {
                next = of(a, "next");
                if (list == 3 ? ((byte[]) of(a, "attributes"))[0] == 7 : (((Integer) of(a, "flags")).intValue() & 0x20) != 0) {
                    call("removeUnit", Integer.valueOf(list), a);
                }
            }
        }
    }

    /** Brakes the player's car to a stop with # (the brake key while driving). */
    static void brakeToAStop() throws Exception {
        waitFor("# braking to a stop", 60, () -> {
            hold(35, 1);
            return ((Integer) of(get("player"), "speed")).intValue() == 0;
        });
    }

    /** From the sound question to play on foot in city 0, through the menu's New game row. */
    static void newGame() throws Exception {
        waitForState(3, 400);
        key(53);
        waitForState(4, 20);
        key(53);
        waitForState(5, 20);
        key(53);
        waitForState(7, 600);
        key(53);
        frames(3);
    }

    /** The cash in a progress record: bytes 3-6, big-endian. */
    static int cash(byte[] record) {
        return (record[3] & 255) << 24 | (record[4] & 255) << 16 | (record[5] & 255) << 8 | record[6] & 255;
    }

    /** Opens the pause menu from play (LSK) and moves its cursor down to the row. */
    static void pauseAt(int row) throws Exception {
        if (getInt("gameState") == 7) {
            key(-21);
        }
        waitFor("the pause list", 10, () -> getInt("gameState") == 9 && getInt("subState") == 1);
        while (getInt("selectedOption") != row) {
            key(56);
        }
    }

    /** The game's progress record: the one record store holding a single 315-byte record. */
    static byte[] savedRecord() throws Exception {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            RecordStore store = RecordStore.openRecordStore(names[i], false);
            try {
                if (store.getNumRecords() == 1 && store.getRecordSize(store.getNextRecordID() - 1) == 315) {
                    return store.getRecord(store.getNextRecordID() - 1);
                }
            } catch (Exception notThisOne) {
            } finally {
                store.closeRecordStore();
            }
        }
        return null;
    }
}
