/*
 * Drives one emulated session of the game through key presses, pointer events and reflective reads
 * and writes of game state, and checks the city jobs as seen from outside. `start` boots the
 * emulator once, wraps the device to record vibrations and walks through the opening screens into
 * the menu. The tests run in name order and share that session: j08 starts the new game that j15
 * waits to load, j15 leaves a fresh game for j16, and each later test begins wherever the one
 * before stopped. Renaming a test can therefore reorder them and break the chain. Helpers read
 * positions as whole pixels and build set-ups such as officers, traffic cars and a car to sit in.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** The city jobs on foot and at the wheel, in city 0 from a new game (spawn at 348,1788 in cell 49). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CityIT {

    /**
     * Key codes are the MIDP keypad codes, so 53 is the 5 key, 50 is 2, 56 is 8, 52 is 4, 54 is 6,
     * 48 is 0, 42 is '*' and 35 is '#'.
     */
    static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, ACTION = 48, STAR = 42, HASH = 35, LSK = -21;
    /**
     * Static and shared by every test, so j48 clears it before each of its checks.
     */
    static final List<Integer> vibrations = new ArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        // Counts the vibrations the game asks the device for.
        Field f = DeviceFactory.class.getDeclaredField("device");
        f.setAccessible(true);
        Object real = f.get(null);
        // The proxy implements only the Device interface and forwards every call, vibrate
        // included, to the real device, so the game behaves as before while the durations it asks
        // for are recorded.
        f.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class}, (p, m, a) -> {
            if (m.getName().equals("vibrate")) {
                vibrations.add((Integer) a[0]);
            }
            return m.invoke(real, a);
        }));
        // Each state is awaited with its own frame limit, and each FIRE press moves the game one
        // screen on, here towards state 5, which the later tests treat as the menu.
        Emulator.waitForState(3, 400);
        Emulator.key(FIRE);
        Emulator.waitForState(4, 20);
        Emulator.key(FIRE);
        Emulator.waitForState(5, 20);
        Emulator.frames(3);
    }

    static Object player() throws Exception {
        return Emulator.get("player");
    }

    static int x() throws Exception {
        // Positions are fixed point with 8 fractional bits, so the shift yields whole pixels: 348
        // << 8 = 89088 reads back as 348.
        return (Integer) Emulator.of(player(), "posX") >> 8;
    }

    static int y() throws Exception {
        return (Integer) Emulator.of(player(), "posY") >> 8;
    }

    static byte[] attr(Object actor) throws Exception {
        return (byte[]) Emulator.of(actor, "attributes");
    }

    static short[] stats(Object actor) throws Exception {
        return (short[]) Emulator.of(actor, "stats");
    }

    /** The HUD's message queue, oldest first. */
    static List<String> messages() throws Exception {
        // The queue array holds more slots than are in use, so only the first hudCount entries
        // count as messages.
        return java.util.Arrays.asList((String[]) Emulator.get("hudStrings")).subList(0, Emulator.getInt("hudCount"));
    }

    /**
     * Ammo is packed in one int; the shots in j18 and in ActorTest take one off the low 16 bits,
     * for example 1 << 16 | 8 becomes 1 << 16 | 7.
     */
    static int ammo(int slot) throws Exception {
        return ((int[]) Emulator.get("weaponAmmo"))[slot];
    }

    /** Set-up: the ammo of the six weapon slots. */
    static void ammo(int[] slots) throws Exception {
        // Overwrites exactly the six slots in place, so the game keeps its own array.
        System.arraycopy(slots, 0, (int[]) Emulator.get("weaponAmmo"), 0, 6);
    }

    static BufferedImage screen() throws Exception {
        Object image = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        // The display image is reached reflectively through its getImage method to get a
        // BufferedImage whose pixels can be read.
        return (BufferedImage) image.getClass().getMethod("getImage").invoke(image);
    }

    static int pixel(int x, int y) throws Exception {
        // The alpha byte is masked off so the results compare with plain 0xRRGGBB colours.
        return screen().getRGB(x, y) & 0xFFFFFF;
    }

    /** Set-up: a police officer dx pixels east of the player. */
    static Object cop(int dx) throws Exception {
        // The officer comes from the pool for list 2 and is placed in fixed point beside the
        // player's current position; a test that makes one removes him again so that later tests
        // do not meet him.
        Object cop = Emulator.call("obtainUnit", 2);
        Emulator.call("initUnit", cop, (x() + dx) << 8, y() << 8, true, -1);
        return cop;
    }

    /**
     * Set-up: an ordinary car of the traffic as trySpawnCar makes one, in the lane into node 0
     * of a cell from side 0-3 (east, north, west, south), driving on to node 0 of the next cell.
     */
    static Object trafficCar(int cell, int side, int next) throws Exception {
        Object car = Emulator.call("obtainUnit", 3);
        short[] models = (short[]) Emulator.get("carModels");
        Object sheet = ((Object[]) Emulator.get("sprites"))[models[3]];
        Emulator.callOf(car, "init", (byte) 7, 0, 0, sheet, (int) models[4], (byte) 1, 3, 3300, 500, 40, -1);
        attr(car)[14] = 1;
        // side ^ 2 turns a side into its opposite, and << 2 maps the four sides onto the 16
        // headings that attributes[1] uses (0 east, 4 north, 8 west, 12 south). For side 0: 0 ^ 2
        // = 2, 2 << 2 = 8, so a car entering from the east heads west.
        Emulator.callOf(car, "setDirection", (side ^ 2) << 2);
        Emulator.callOf(car, "placeOnTile", cell, 0, side);
        Emulator.callOf(car, "setRoute", next, 0, side);
        Emulator.callOf(car, "setLimit", Emulator.getInt("frameDelay"));
        return car;
    }

    /** Gets into the parked car 28 px east of (500,1914) with 0 (he walks up to it) and returns it. */
    static Object intoCar() throws Exception {
        // 28 px west of the parked car at (528,1914) that j17c finds.
        Emulator.place(500, 1914);
        Emulator.key(ACTION);
        // Attribute 0 becomes 4 once the player is at the wheel, and the player field then refers
        // to the car, which is why player() is returned.
        Emulator.waitFor("the player at the wheel", 60, () -> attr(player())[0] == 4);
        return player();
    }

    @Test
    public void j08_newGameResetsProgressAndSavesAtOnce() throws Exception {
        Emulator.set("continueAvailable", true);
        Emulator.set("playerMoney", 5000);
        // Moves the menu cursor up to option 0 so that FIRE picks the new game.
        while (Emulator.getInt("selectedOption") != 0) {
            Emulator.key(UP);
        }
        Emulator.key(FIRE);
        // Money is set and a saved game is flagged as available just before, so the new game has
        // to ask before overwriting; UP then FIRE answers that question.
        assertEquals("the overwrite question", 6, Emulator.getInt("subState"));
        Emulator.key(UP);
        Emulator.key(FIRE);
        byte[] r = Emulator.savedRecord();
        assertTrue("saved before the level loads", Emulator.getInt("gameState") < 7);
        assertEquals(20, Emulator.cash(r));
        assertEquals(100, r[8]);
        assertEquals("mission 0 available, the rest locked", 1, r[10]);
        // Bytes 54 and 55 hold the city and the spawn, and both must be zero.
        assertEquals("city 0, spawn 0 of cell 49", 0, r[54] | r[55]);
        assertEquals(49, r[56]);
    }

    @Test
    public void j15_zoneTravelsToCity1AndQuitUnloadsToTheMenu() throws Exception {
        Emulator.waitForState(7, 600);
        Emulator.key(FIRE);
        // A few steps north from here reach the travel zone of cell 41, which opens a yes/no
        // prompt.
        Emulator.place(514, 1700);
        Emulator.hold(UP, 8);
        assertTrue("the zone in cell 41 asks", (Boolean) Emulator.get("confirmPromptOpen"));
        // One UP is enough because the prompt has two options, and option 0 travels.
        if (Emulator.getInt("selectedOption") != 0) {
            Emulator.key(UP);
        }
        Emulator.key(FIRE);
        Emulator.waitForState(6, 5);
        Emulator.waitForState(7, 600);
        assertEquals("city 1", 1, ((Number) Emulator.get("cityIndex")).intValue());
        assertEquals(348, x());
        // Pauses, then taps the quit button; the game passes through state 6 while unloading and
        // comes back to the menu, saving city 1 on the way.
        Emulator.pauseAt(5);
        Emulator.key(FIRE);
        Emulator.frames(3);
        Emulator.tap(120, 110);
        Emulator.waitForState(6, 5);
        Emulator.waitForState(5, 600);
        assertEquals("the unload saved city 1", 1, Emulator.savedRecord()[54]);
        // A new game for the next jobs.
        while (Emulator.getInt("selectedOption") != 0) {
            Emulator.key(UP);
        }
        Emulator.key(FIRE);
        Emulator.waitForState(7, 600);
    }

    @Test
    public void j16_holdScreenWaitsForATap() throws Exception {
        // A freshly loaded level shows the hold screen, and walking stays blocked until a tap
        // lands on its button.
        assertTrue((Boolean) Emulator.get("holdScreenActive"));
        Emulator.hold(RIGHT, 5);
        assertEquals("no walking behind the hold screen", 348, x());
        Emulator.tap(10, 10);
        Emulator.frames(3);
        assertTrue("a tap on no button is ignored", (Boolean) Emulator.get("holdScreenActive"));
        Emulator.tap(120, 150);
        assertFalse((Boolean) Emulator.get("holdScreenActive"));
        Emulator.hold(RIGHT, 5);
        assertTrue(x() > 348);
    }

    @Test
    public void j17_walkingByKeysAndDragShowsTheDistrict() throws Exception {
        Emulator.calm();
        Emulator.place(348, 1788);
        // Key 57 is the 9 key; heading 14 lies between south (12) and east (0 or 16).
        Emulator.hold(57, 6);
        assertTrue("9 walks south-east", x() > 360 && y() > 1800);
        assertEquals(14, attr(player())[1]);
        // Screen coordinates are world pixels less the camera offset, so the press lands 60 px
        // above the player as drawn.
        int sx = x() - Emulator.getInt("cameraPixelX"), sy = y() - Emulator.getInt("cameraPixelY");
        int before = y();
        // The press is held for six frames before release so that the walk has time to move him
        // more than 10 px.
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(sx, sy - 60);
        Emulator.frames(6);
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(sx, sy - 60);
        Emulator.frames(2);
        assertEquals("a press above the player walks north", 4, attr(player())[1]);
        assertTrue(y() < before - 10);
        // Standing still for a while and then walking east into a new district queues the district
        // name key.
        Emulator.place(1140, 1788);
        Emulator.frames(33);
        Emulator.hold(RIGHT, 6);
        Emulator.waitFor("the district name", 40, () -> messages().contains("B0#117"));
    }

    @Test
    public void j17b_aPressMarksAPersonAndTheNextPressFires() throws Exception {
        Emulator.calm();
        Emulator.place(600, 1800);
        // Only slot 2 has rounds, 30 of them, so a fired shot shows up as a change in its value.
        ammo(new int[] {-1, 0, 10 << 16 | 30, 0, 0, 0});
        attr(player())[3] = 2;
        Object cop = cop(40);
        // The point pressed is 20 px above the officer's position, on his body as drawn.
        int sx = x() + 40 - Emulator.getInt("cameraPixelX"), sy = y() - 20 - Emulator.getInt("cameraPixelY");
        // The focus stays on the officer after both presses, and only the second press spends a
        // round.
        for (int press = 0; press < 2; press++) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(sx, sy);
            Emulator.frames(6);
            MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(sx, sy);
            Emulator.frames(2);
            assertSame("marked", cop, Emulator.of(player(), "focus"));
            assertEquals(press == 0 ? "the first press only marks him" : "the second fires", press == 0, ammo(2) == (10 << 16 | 30));
        }
        Emulator.call("removeUnit", 2, cop);
    }

    @Test
    public void j17c_aTapOnAParkedCarGetsThePlayerIn() throws Exception {
        Emulator.calm();
        Emulator.place(500, 1914);
        Object car = null;
        // Walks list 3 to find the car parked exactly at (528,1914), comparing fixed-point
        // positions.
        for (Object a = ((Object[]) Emulator.get("actorLists"))[3]; a != null; a = Emulator.of(a, "next")) {
            if (attr(a)[0] == 6 && (Integer) Emulator.of(a, "posX") == 528 << 8 && (Integer) Emulator.of(a, "posY") == 1914 << 8) {
                car = a;
            }
        }
        assertEquals("the parked car faces east", 0, attr(car)[1]);
        // The pointer meets the box as the hit test builds it: without the playfield's 18 px top
        // offset, less 16 px at the bottom.
        int[] box = (int[]) Emulator.of(car, "hitBox");
        int top = (1914 << 8) - box[3];
        // Operators apply in this order: halve box[5] less 16 px, add it to the top, then shift to
        // pixels. If box[5] were 32 << 8, the tap would land 8 px below the top of the box.
        Emulator.tap(528 - Emulator.getInt("cameraPixelX"), (top + (box[5] - (16 << 8)) / 2 >> 8) - Emulator.getInt("cameraPixelY"));
        Emulator.waitFor("the player at the wheel", 60, () -> attr(player())[0] == 4);
        assertSame(car, player());
        Emulator.key(ACTION);
        assertEquals("on foot", 5, attr(player())[0]);
    }

    @Test
    public void j18_vehiclesGetInDriveBrakeAndGetOut() throws Exception {
        Emulator.calm();
        Object car = intoCar();
        // In steering mode 1, 2 accelerates and 6 turns the car; in mode 0, as j18b shows, a
        // direction key asks for that heading.
        Emulator.set("steeringMode", (byte) 1);
        Emulator.hold(UP, 12);
        assertTrue("2 accelerates", (Integer) Emulator.of(car, "speed") > 2000);
        Emulator.hold(RIGHT, 4);
        assertTrue("6 steers right", attr(car)[1] >= 12);
        Emulator.set("steeringMode", (byte) 0);
        // Each attempt holds 8 for a single frame and then checks, so the car gets up to 40 frames
        // to come round to heading 12.
        Emulator.waitFor("8 turning the car south", 40, () -> {
            Emulator.hold(DOWN, 1);
            return attr(player())[1] == 12;
        });
        // Jumps far from the car's cell so that the check below shows that his car stays in list 3
        // when the other cars of that cell would go.
        Emulator.place(1200, 1908);
        Emulator.frames(12);
        boolean kept = false;
        for (Object a = ((Object[]) Emulator.get("actorLists"))[3]; a != null; a = Emulator.of(a, "next")) {
            kept |= a == car;
        }
        assertTrue("his car kept out of its cell", kept);
        // One clip of 8 rounds in slot 3 only, so FIRE from the car must use that slot.
        ammo(new int[] {-1, 0, 0, 1 << 16 | 8, 0, 0});
        Emulator.key(FIRE);
        assertEquals("a drive-by shot", 1 << 16 | 7, ammo(3));
        // The car is stopped before ACTION so that getting out leaves it parked, with attribute 0
        // at 6.
        Emulator.brakeToAStop();
        Emulator.key(ACTION);
        assertEquals("on foot", 5, attr(player())[0]);
        assertEquals("the car parked", 6, attr(car)[0]);
    }

    @Test
    public void j18b_controlMode0BacksRoundToFaceTheOppositeKey() throws Exception {
        Emulator.calm();
        Object car = intoCar();
        Emulator.set("steeringMode", (byte) 0);
        // Holding 4 makes mode 0 head west (heading 8); the check waits until the speed is above
        // 1000 as well.
        Emulator.waitFor("driving west", 60, () -> {
            Emulator.hold(LEFT, 1);
            return attr(car)[1] == 8 && (Integer) Emulator.of(car, "speed") > 1000;
        });
        Emulator.frames(5);
        // Asking for the opposite heading while moving backs the car round rather than turning it
        // ahead.
        Emulator.hold(RIGHT, 12);
        Emulator.waitFor("the car backed round to face east", 40, () -> attr(car)[1] == 0);
        Emulator.brakeToAStop();
        Emulator.key(ACTION);
        assertEquals("on foot", 5, attr(player())[0]);
    }

    @Test
    public void j18c_touchDrivingLetsGoWhenTheFingerLeavesThePlayfield() throws Exception {
        Emulator.calm();
        Object car = intoCar();
        int sx = x() - Emulator.getInt("cameraPixelX"), sy = y() - Emulator.getInt("cameraPixelY");
        // Pressing ahead of and above the car drives it towards that point for ten frames.
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(sx + 60, sy - 20);
        Emulator.frames(10);
        // Released over the top bar, outside the playfield, so the speed must drop over the next
        // ten frames.
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(150, 10);
        Emulator.frames(2);
        int speed = Math.abs((Integer) Emulator.of(car, "speed"));
        Emulator.frames(10);
        assertTrue("the car coasts once the finger is lifted over the top bar", Math.abs((Integer) Emulator.of(car, "speed")) < speed);
        Emulator.brakeToAStop();
        Emulator.key(ACTION);
    }

    @Test
    public void j19_weaponsCycleFireReloadAndThrow() throws Exception {
        Emulator.calm();
        Emulator.place(348, 1788);
        // Slots 2 to 4 are empty, so '#' has to skip them on its way from slot 1 to slot 5.
        ammo(new int[] {-1, 1 << 16 | 2, 0, 0, 0, 2});
        attr(player())[3] = 0;
        Emulator.hold(RIGHT, 1);
        // One step right first gives the player a facing before the weapons are cycled.
        Emulator.key(HASH);
        assertEquals("# skips to the next weapon with ammo", 1, attr(player())[3]);
        Emulator.key(HASH);
        assertEquals(5, attr(player())[3]);
        Emulator.key(STAR);
        assertEquals("* goes back", 1, attr(player())[3]);
        Emulator.key(FIRE);
        Emulator.frames(5);
        Emulator.key(FIRE);
        // Two shots empty the 2-round clip, and the reload refills slot 1 to exactly 12.
        Emulator.waitFor("the reload of the empty clip", 20, () -> ammo(1) == 12);
        Emulator.key(HASH);
        Object aim = Emulator.get("aimPoint");
        int aimY = (Integer) Emulator.of(aim, "posY");
        // With the explosive slot chosen, the direction keys move the aim point instead of the
        // player.
        Emulator.hold(UP, 20);
        assertTrue("directions move the aim", (Integer) Emulator.of(aim, "posY") < aimY);
        Emulator.key(FIRE);
        assertEquals("one explosive thrown", 1, ammo(5));
        // it bursts before the next job: a blast then would count as that job's crimes
        Emulator.waitFor("the explosive to burst", 20, () -> !(Boolean) Emulator.of(player(), "explosiveInAir"));
    }

    @Test
    public void j20_policeWatchCrimesRaiseTheWantedLevelAndItDecays() throws Exception {
        // Waits up to 400 frames for list 2 to hold an actor with flag 0x20, the patrol that
        // watches crimes at wanted level 0.
        Emulator.waitFor("a patrol at wanted level 0", 400, () -> {
            for (Object a = ((Object[]) Emulator.get("actorLists"))[2]; a != null; a = Emulator.of(a, "next")) {
                if (((Integer) Emulator.of(a, "flags") & 0x20) != 0) {
                    return true;
                }
            }
            return false;
        });
        Emulator.calm();
        Emulator.set("wantedPoints", 0);
        // maxPedestrians 0 stops new pedestrians from spawning, and patrols with them, so only the
        // punch itself can change the wanted points.
        Emulator.set("maxPedestrians", 0); // set-up: no new patrol sees the punch or comes after it
        Emulator.place(600, 1800);
        attr(player())[3] = 0;
        Emulator.hold(RIGHT, 1);
        // 24 px east is within arm's length, so a punch with fists (slot 0) reaches him.
        Object cop = cop(24);
        Emulator.key(FIRE);
        assertTrue("punched", stats(cop)[0] < 35);
        assertEquals("hitting an officer", 1, Emulator.getInt("wantedLevel"));
        assertEquals("B0#601", messages().get(0));
        Emulator.call("removeUnit", 2, cop);
        // Once the officer is removed nobody sees the player, and 45 frames later the points must
        // have dropped below this value.
        int heat = Emulator.getInt("wantedPoints");
        Emulator.frames(45);
        assertTrue("unseen, it cools down", Emulator.getInt("wantedPoints") < heat);
    }

    @Test
    public void j20b_carsMeetingHeadOnPassEachOther() throws Exception {
        Emulator.calm();
        Emulator.place(1152, 960);
        // Cells 27 and 28 are neighbours: one car enters 27 from its west side bound for 28, and
        // the other enters 28 from its east side bound for 27, so they meet head on.
        Object east = trafficCar(27, 2, 28);
        Object west = trafficCar(28, 0, 27);
        Emulator.waitFor("the two cars past each other", 60,
                () -> (Integer) Emulator.of(east, "posX") > (Integer) Emulator.of(west, "posX") + (40 << 8));
    }

    @Test
    public void j21_pickupsApplyTheirEffects() throws Exception {
        Emulator.calm();
        ammo(new int[] {-1, 0, 0, 0, 0, 0});
        Emulator.set("wantedLevel", 2);
        Emulator.set("wantedPoints", 300);
        stats(player())[0] = 50;
        int money = Emulator.getInt("playerMoney");
        // Nine pickup spots on a 16 px grid; placing the player on each collects what lies there.
        int[][] at = {{308, 1918}, {324, 1918}, {340, 1918}, {308, 1934}, {324, 1934}, {340, 1934}, {308, 1950}, {324, 1950}, {340, 1950}};
        for (int[] p : at) {
            Emulator.place(p[0], p[1]);
        }
        for (int slot = 1; slot <= 5; slot++) {
            assertTrue("ammo for slot " + slot, ammo(slot) > 0);
        }
        assertEquals("the best gun in hand", 5, attr(player())[3]);
        assertEquals("$100", money + 100, Emulator.getInt("playerMoney"));
        // Sums the holdings across all kinds, since the test does not depend on which trade good
        // is given.
        short goods = 0;
        for (short s : (short[]) Emulator.get("stockHoldings")) {
            goods += s;
        }
        assertTrue("trade goods", goods > 0);
        assertEquals("a wanted star less", 1, Emulator.getInt("wantedLevel"));
        assertEquals("+30 health", 80, stats(player())[0]);
        assertEquals("B0#58", messages().get(messages().size() - 1));
    }

    @Test
    public void j22_hudShowsBarsAndTheSpeedometer() throws Exception {
        Emulator.calm();
        Emulator.place(348, 1788);
        Emulator.frames(40);
        // Screen coordinates on the 240x320 display; the bars are drawn over the map, so fixed
        // colours at these points show that they are there.
        assertNotEquals("top bar", 0, pixel(100, 9));
        assertEquals("bottom bar gradient, not the map", 0x60A060, pixel(230, 295));
        intoCar();
        Emulator.set("steeringMode", (byte) 1);
        Emulator.hold(UP, 8);
        // After eight frames of acceleration, the first segment of the speedometer shows this
        // colour.
        assertEquals("first speedometer segment lit", 0x99FF00, pixel(101, 306));
        Emulator.brakeToAStop();
        Emulator.key(ACTION);
    }

    @Test
    public void j26_deathAndArrestEndInARespawn() throws Exception {
        Emulator.calm();
        Emulator.place(600, 1800);
        // Eighty-one frames pass before the health is zeroed, and then the wasted banner has to
        // appear within two.
        Emulator.frames(81);
        stats(player())[0] = 0;
        Emulator.frames(2);
        assertTrue("wasted", (Boolean) Emulator.get("playerWasted"));
        Emulator.frames(60);
        assertTrue("the banner stays", (Boolean) Emulator.get("playerWasted"));
        // The banner lasts more than 60 frames, and the respawn has to come within 30 more, at
        // full health at the spawn x of 348.
        Emulator.waitFor("the respawn", 30, () -> !(Boolean) Emulator.get("playerWasted"));
        assertEquals(100, stats(player())[0]);
        assertEquals(348, x());
        Emulator.calm();
        Emulator.place(600, 1800);
        Emulator.set("wantedLevel", 1);
        Emulator.set("wantedPoints", 140);
        // With wanted level 1 the officer placed 60 px away walks up and arrests; FIRE then
        // dismisses the busted screen.
        cop(60);
        Emulator.waitFor("the officer to walk up and arrest", 300, () -> (Boolean) Emulator.get("playerBusted"));
        Emulator.frames(3);
        Emulator.key(FIRE);
        assertFalse((Boolean) Emulator.get("playerBusted"));
        assertEquals(348, x());
        assertEquals("wanted level cleared", 0, Emulator.getInt("wantedLevel"));
    }

    @Test
    public void j27_rainFallsOnlyAfterMission4() throws Exception {
        // Moves the cycle start 400 s into the past so that a rain check is due straight away;
        // with missionProgress[1] still 0 it must not rain.
        Emulator.set("rainCycleStart", System.currentTimeMillis() - 400000);
        Emulator.frames(2);
        assertEquals("no rain before mission 4", 0, Emulator.getInt("rainActive"));
        ((byte[]) Emulator.get("missionProgress"))[1] = 2;
        // Each try sets the start just over six minutes back and runs one frame, so every frame is
        // a fresh roll until the rain starts.
        Emulator.waitFor("rain (1 chance in 5 each 6 minutes)", 200, () -> {
            Emulator.set("rainCycleStart", System.currentTimeMillis() - 360001);
            Emulator.frames(1);
            return Emulator.getInt("rainActive") == 1;
        });
        Emulator.waitFor("rain streaks drawn", 10, () -> {
            BufferedImage rain = screen();
            // Scans all 240x320 pixels for the streak colour.
            for (int i = 0; i < 240 * 320; i++) {
                if ((rain.getRGB(i % 240, i / 240) & 0xFFFFFF) == 0x7F969C) {
                    return true;
                }
            }
            return false;
        });
        // A start just over one minute back ends the rain; missionProgress[1] is reset below so
        // later tests run dry.
        Emulator.set("rainCycleStart", System.currentTimeMillis() - 60001);
        Emulator.frames(2);
        assertEquals("a minute of rain", 0, Emulator.getInt("rainActive"));
        ((byte[]) Emulator.get("missionProgress"))[1] = 0;
    }

    @Test
    public void j45_cheatCodeThenKey() throws Exception {
        int money = Emulator.getInt("playerMoney");
        // '*', 3, 9, 7 enters the cheat code, and the key pressed after it chooses the effect:
        // FIRE adds 10000 money, 0 opens the mission selector.
        for (int k : new int[] {STAR, 51, 57, 55, FIRE}) {
            Emulator.key(k);
        }
        assertEquals(money + 10000, Emulator.getInt("playerMoney"));
        for (int k : new int[] {STAR, 51, 57, 55, ACTION}) {
            Emulator.key(k);
        }
        assertTrue("the mission unlock selector", ((boolean[]) Emulator.get("cheatFlags"))[0]);
        Emulator.key(RIGHT);
        Emulator.key(FIRE);
        // Each mission takes two bits of byte 10: mission 0 goes from 1 (available, as in j08) to
        // 2 (done), and mission 1 gets 1, giving 2 | 1 << 2 = 6.
        assertEquals("mission 0 done, 1 available, saved", 2 | 1 << 2, Emulator.savedRecord()[10]);
    }

    @Test
    public void j47_soundRequestsTheEventsClip() throws Exception {
        Emulator.set("optionSound", 1);
        // A copy is taken, so the checks below compare clip references before and after, not
        // contents.
        Object[] clips = ((Object[]) Emulator.get("soundClips")).clone();
        Emulator.calm();
        Emulator.place(340, 1934);
        Emulator.place(348, 1788);
        intoCar();
        Object[] now = (Object[]) Emulator.get("soundClips");
        // Picking up at (340,1934), one of the j21 spots, and getting into the car each put a new
        // object into the clip slots 6 and 1.
        assertTrue("pickup clip 6", now[6] != clips[6]);
        assertTrue("driving clip 1", now[1] != clips[1]);
        Emulator.key(ACTION);
        Emulator.set("optionSound", 0);
    }

    @Test
    public void j48_crashVibratesWhenVibrationIsOn() throws Exception {
        Emulator.calm();
        Object car = intoCar();
        Emulator.set("steeringMode", (byte) 1);
        // Runs the same crash twice, vibration on first and then off, from the same spot driving
        // north into the parked car.
        for (int on = 1; on >= 0; on--) {
            Emulator.set("vibrationEnabled", (byte) on);
            vibrations.clear();
            short hp = stats(car)[0];
            Emulator.place(450, 1968);
            Emulator.hold(UP, 7);
            assertTrue("crashed into the parked car", stats(car)[0] < hp);
            // -1 stands for no vibration at all; with vibration on, the first request must last
            // 4000.
            assertEquals(on == 1 ? 4000 : -1, vibrations.isEmpty() ? -1 : (int) vibrations.get(0));
        }
    }
}
