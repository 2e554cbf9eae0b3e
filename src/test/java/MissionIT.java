/*
 * Plays the missions from a single new game, in test-name order, so each test depends on the cash,
 * mission progress, city and vehicle left by the ones before it. Set-up helpers move the player,
 * heal or arm him and stop traffic and wanted levels. The jobs themselves are then driven with key
 * presses and checked by polling game fields frame by frame. After every test, a mission that is
 * still running is failed and its result panel waited out, so the next test starts from free play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The story missions of city 0, the races, the zone trigger, the bodyguard and the ending, played
 * in order from a new game. Set-up puts the player next to where a
 * job starts; the job itself is played with keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionIT {

    /**
     * ACTION is the '0' key, used to get into and out of cars and to speak to the shopkeeper.
     */
    static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, ACTION = 48, LSK = -21, RSK = -22;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.newGame();
    }

    /** After a test that broke off: no mission left running, the player off every marker. */
    @After
    public void noMissionLeftRunning() throws Exception {
        invulnerable(false);
        // This only steps in during free play (state 7) outside a race, when a mission is current
        // or its result is still showing. failMission is called only if no result came yet; the
        // wait after it gives up after 200 frames without failing the test.
        if (i("gameState") == 7 && !is("raceMode") && (i("currentMission") >= 0 || i("missionResult") != 0)) {
            if (i("missionResult") == 0) {
                Emulator.call("failMission");
            }
            Emulator.place(348, 1500);
            until(200, () -> i("missionResult") == 0);
        }
    }

    // ---- reading the game

    static int i(String name) throws Exception {
        return Emulator.getInt(name);
    }

    static boolean is(String name) throws Exception {
        return ((Boolean) Emulator.get(name)).booleanValue();
    }

    static Object player() throws Exception {
        return Emulator.get("player");
    }

    static int at(Object actor, String array, int index) throws Exception {
        return java.lang.reflect.Array.getInt(Emulator.of(actor, array), index);
    }

    static int px(Object actor, String axis) throws Exception {
        // Positions are kept in 1/256 pixel, as place shows by shifting left by 8, so shifting
        // right by 8 gives whole pixels.
        return ((Integer) Emulator.of(actor, axis)).intValue() >> 8;
    }

    /** Mission state: 0 locked, 1 available, 3 running, 2 done. */
    static int mission(int m) throws Exception {
        // Four missions share one byte, two bits each. For example, mission 6 is in byte 1 at bits
        // 4 and 5, and mission 11 in byte 2 at bits 6 and 7.
        return ((byte[]) Emulator.get("missionProgress"))[m / 4] >> (m % 4 * 2) & 3;
    }

    static String text(int id) throws Exception {
        return (String) Emulator.call("getString", id);
    }

    /** Waits up to maxFrames for the condition, without failing. */
    static boolean until(int maxFrames, Emulator.Condition condition) throws Exception {
        // Unlike Emulator.waitFor, this returns false when the frames run out, so callers can try
        // again instead of failing.
        long end = Emulator.frame() + maxFrames;
        while (!condition.holds()) {
            if (Emulator.frame() >= end) {
                return false;
            }
            Emulator.frames(1);
        }
        return true;
    }

    /** Walks onto the marker of a mission (slot 0 of its cell) and waits out the mission's intro. */
    static void startMission(int cell, int mission) throws Exception {
        Emulator.calm(); // set-up: no traffic to run the player over on his way
        ((short[]) Emulator.of(player(), "stats"))[0] = 100; // set-up: healed between missions
        // The map is 8 cells wide with 288 px cells, and each marker stands at 212, 100 inside its
        // cell. Cell 57, for example, is column 1 of row 7, which places the player at 500, 2116
        // before UP walks him onto the marker.
        Emulator.place(288 * (cell % 8) + 212, 288 * (cell / 8) + 100);
        Emulator.hold(UP, 12);
        Emulator.waitFor("the mission's intro", 90, () -> !is("wipeActive"));
    }

    static void passes(int reward) throws Exception {
        // missionResult holds the reward on a pass and -1 on a failure, so the exact reward
        // identifies which mission passed.
        Emulator.waitFor("the reward", 200, () -> i("missionResult") != 0);
        assertEquals("result", reward, i("missionResult"));
    }

    /**
     * Set-up: nothing hurts or arrests the player meanwhile (a death or arrest banner would hold the
     * panel open).
     */
    static void resultCloses() throws Exception {
        invulnerable(true);
        Emulator.waitFor("the result panel to close", 200, () -> {
            // This is reset on every polled frame, not only once before the wait.
            Emulator.set("wantedLevel", 0); // a car hit on the way must not raise it again meanwhile
            return i("missionResult") == 0;
        });
        invulnerable(false);
    }

    /**
     * The ammo value packs two counts into the high and low 16 bits (10 << 16 | 30 is 655390).
     * Attribute byte 3 of the player selects the slot.
     */
    static void armed(int slot, int ammo) throws Exception {
        ((int[]) Emulator.get("weaponAmmo"))[slot] = ammo;
        ((byte[]) Emulator.of(player(), "attributes"))[3] = (byte) slot;
    }

    static boolean alive(Object marked) throws Exception {
        // A person counts as alive only with flag 0x800 set and a first stat, the health that
        // startMission sets to 100, above zero.
        return (((Integer) Emulator.of(marked, "flags")).intValue() & 0x800) != 0 && at(marked, "stats", 0) > 0;
    }

    /** Set-up for a fight: the player takes no damage (the game's cheat flag 1) or does again. */
    static void invulnerable(boolean on) throws Exception {
        ((boolean[]) Emulator.get("cheatFlags"))[1] = on;
    }

    /** Shoots the marked person from below, again while the player turned to a passing car instead. */
    static void shoot(Object target) throws Exception {
        armed(2, 10 << 16 | 30);
        // Up to eight tries. Each one moves the player 40 px below the target's current spot,
        // turns him up, and fires for 10 frames.
        for (int attempt = 0; attempt < 8 && alive(target); attempt++) {
            Emulator.place(px(target, "posX"), px(target, "posY") + 40);
            Emulator.key(UP);
            Emulator.hold(FIRE, 10);
            Emulator.set("wantedLevel", 0); // set-up: no officer comes to arrest the shooter
        }
        assertFalse("target down", alive(target));
    }

    /** A living actor of the list that the mission marked, or null. */
    static Object marked(int list) throws Exception {
        // Each entry of actorLists is the head of a linked list chained through next.
        for (Object a = java.lang.reflect.Array.get(Emulator.get("actorLists"), list); a != null; a = Emulator.of(a, "next")) {
            if (alive(a)) {
                return a;
            }
        }
        return null;
    }

    /** Gets into the car from beside it with 0. */
    static void getIn(Object car) throws Exception {
        // Attribute 0 of the player is 4 when in a car and 5 on foot. Each try stands 20 px above
        // the car and presses 0 only once the game reports this car as the nearest.
        for (int attempt = 0; attempt < 4 && at(player(), "attributes", 0) != 4; attempt++) {
            Emulator.place(px(car, "posX"), px(car, "posY") - 20);
            until(10, () -> Emulator.get("nearestCar") == car);
            Emulator.key(ACTION);
            until(40, () -> at(player(), "attributes", 0) == 4);
        }
        // Once in the car, the game's player field refers to the car itself.
        assertTrue("in the car", Emulator.get("player") == car);
    }

    // ---- missions

    @Test
    public void j23_m00_walkToThePlaceUnlocksTheCityAndSaves() throws Exception {
        // Only mission 0 is available in a new game.
        assertEquals(1, mission(0));
        Emulator.place(440, 1780);
        Emulator.hold(RIGHT, 16);
        Emulator.waitFor("mission 0", 20, () -> i("currentMission") == 0);
        assertEquals("running", 3, mission(0));
        assertEquals("op 8: go to a place", 8, i("missionOp"));
        Emulator.place(500, 2180);
        Emulator.hold(DOWN, 16);
        passes(30000);
        // The reward of 30000 comes on top of the 20 in cash that a new game starts with.
        assertEquals(30020, i("playerMoney"));
        assertEquals("done", 2, mission(0));
        for (int m : new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 20, 30}) {
            assertEquals("unlocked " + m, 1, mission(m));
        }
        assertEquals("mission 10 is reached through mission 1's choice", 0, mission(10));
        resultCloses();
        byte[] record = Emulator.savedRecord();
        assertEquals("saved cash", 30020, Emulator.cash(record));
        // Progress byte 0 is stored at byte 10 of the record, so record byte 10 + n mirrors
        // missionProgress[n].
        assertEquals("saved missions", ((byte[]) Emulator.get("missionProgress"))[0], record[10]);
    }

    @Test
    public void j23_m01_choiceNoThenGetInTheCarAndDriveInTime() throws Exception {
        startMission(57, 1);
        // The keys are sent only once the choice has shown for more than 8 timer ticks.
        Emulator.waitFor("the choice", 20, () -> i("missionOp") == 144 && i("transitionTimer") > 8);
        assertEquals(text(326), Emulator.get("choiceQuestion"));
        Emulator.key(DOWN);
        assertFalse("second answer", is("choiceToggle"));
        Emulator.key(LSK);
        assertEquals("op 32: get in", 32, i("missionOp"));
        Object car = Emulator.get("missionTarget");
        assertNotNull("the spawned car", car);
        getIn(car);
        assertEquals("op 40: drive there", 40, i("missionOp"));
        // The timer counts milliseconds (mission 7 checks 30 s as at most 30000), so more than
        // 50000 means over 50 s remain.
        assertTrue("op 56 timer running", i("missionTimer") > 50000);
        assertEquals(text(72), Emulator.get("meterLabel"));
        Emulator.place(960, 2160);
        Emulator.hold(UP, 6);
        passes(600);
        assertEquals("op 64 cleared the timer", -1, i("meterValue"));
        assertEquals(2, mission(1));
        assertEquals("mission 10 untouched", 0, mission(10));
        resultCloses();
    }

    @Test
    public void j23_m01b_choiceYesJumpsToItsScriptWhichClosesMission1() throws Exception {
        // This press of 0 gets out of the car that m01 left the player in.
        Emulator.key(ACTION);
        // set-up: mission 1 available again
        ((byte[]) Emulator.get("missionProgress"))[0] &= ~(3 << 2);
        ((byte[]) Emulator.get("missionProgress"))[0] |= 1 << 2;
        // Mission 1 sits in bits 2 and 3 of progress byte 0, so the two lines above clear them and
        // set them to 1, making it available again.
        startMission(57, 1);
        Emulator.waitFor("the choice", 20, () -> i("missionOp") == 144 && i("transitionTimer") > 8);
        Emulator.key(UP);
        assertTrue("first answer", is("choiceToggle"));
        Emulator.key(LSK);
        // Yes switches to script 10, whose pass marks both mission 1 and mission 10 done.
        assertEquals("script 10", 10, i("currentMission"));
        assertEquals(text(327), Emulator.get("dialogText"));
        assertEquals("the classic steering", 0, i("steeringMode"));
        Emulator.waitFor("the message box", 20, () -> i("transitionTimer") > 8);
        Emulator.key(FIRE);
        passes(1500);
        assertEquals(2, mission(1));
        assertEquals(2, mission(10));
        resultCloses();
    }

    @Test
    public void j23_m02_messageSkippedThenKillOneThenAll() throws Exception {
        startMission(43, 2);
        assertEquals(text(323), Emulator.get("dialogText"));
        Emulator.waitFor("the message box", 20, () -> i("transitionTimer") > 8);
        Emulator.key(LSK);
        assertEquals("op 1: the marked person", 1, i("missionOp"));
        invulnerable(true);
        shoot(Emulator.get("missionTarget"));
        Emulator.waitFor("op 2: all marked people", 10, () -> i("missionOp") == 2);
        // This shoots any living member of list 2 until none is left alive, not only the one the
        // mission named first.
        for (Object a; (a = marked(2)) != null;) {
            shoot(a);
        }
        passes(700);
        resultCloses();
    }

    @Test
    public void j23_m03_destroyTheMarkedCarClearsTheWantedLevel() throws Exception {
        startMission(44, 3);
        assertEquals("op 3: the marked car", 3, i("missionOp"));
        Object car = Emulator.get("missionTarget");
        ((short[]) Emulator.of(car, "stats"))[0] = 20; // set-up: the car is battered already
        // Up to four throws from 100 px below the car. The first fire press aims and the second
        // throws; the weapon is re-armed each time because a throw uses it up.
        for (int attempt = 0; attempt < 4 && at(car, "stats", 0) > 0; attempt++) {
            armed(5, 1 << 16 | 3);
            Emulator.place(px(car, "posX"), px(car, "posY") + 100);
            Emulator.key(UP);
            Emulator.key(FIRE); // aim: the cursor goes 92 px ahead
            Emulator.key(FIRE); // throw
            until(30, () -> at(car, "stats", 0) <= 0);
        }
        assertTrue("car destroyed", at(car, "stats", 0) <= 0);
        // The wreck has to be removed before the pass, and missionTarget going null shows it has
        // been.
        Emulator.waitFor("the wreck to go", 120, () -> Emulator.get("missionTarget") == null);
        Emulator.set("wantedLevel", Integer.valueOf(3)); // set-up: wanted just before the pass
        passes(800);
        assertEquals("reward op 6 cleared the wanted level", 0, i("wantedLevel"));
        resultCloses();
    }

    @Test
    public void j23_m04_leaveTheBombCarInTheAreaAndRun() throws Exception {
        startMission(51, 4);
        assertEquals("op 32", 32, i("missionOp"));
        Object car = Emulator.get("missionTarget");
        getIn(car);
        Emulator.waitFor("op 4", 5, () -> i("missionOp") == 4);
        assertEquals("the charge bar shows the car's health", at(car, "stats", 0), i("meterValue"));
        // This puts the car inside the target area; 0 leaves it there and starts the bomb's
        // countdown on the meter.
        Emulator.place(1872, 1584);
        Emulator.key(ACTION);
        Emulator.waitFor("the bomb to tick", 10, () -> i("meterValue") > 6000 && i("meterValue") <= 7000);
        assertEquals(text(72), Emulator.get("meterLabel"));
        Emulator.calm(); // set-up: the way out is a road
        Emulator.hold(UP, 70);
        passes(900);
        assertEquals("reward op 5 opens the property door", 1, ((byte[]) Emulator.get("unlockedDoors"))[0]);
        resultCloses();
        // The door opened by the reward is saved as bit 0 of record byte 26.
        assertEquals("saved", 1, Emulator.savedRecord()[26] & 1);
    }

    @Test
    public void j23_m05_takeTheItemThenAllItems() throws Exception {
        startMission(58, 5);
        assertEquals("op 16", 16, i("missionOp"));
        Object item = Emulator.get("missionTarget");
        Emulator.place(px(item, "posX"), px(item, "posY") - 30);
        Emulator.hold(DOWN, 10);
        // Walking onto the first item moves the mission on to op 24, collect all items.
        Emulator.waitFor("op 24", 5, () -> i("missionOp") == 24);
        ((short[]) Emulator.of(player(), "stats"))[0] = 10; // set-up: hurt
        for (Object a; (a = markedItem()) != null;) {
            Emulator.place(px(a, "posX"), px(a, "posY") - 30);
            Emulator.hold(DOWN, 10);
        }
        passes(1000);
        // The player was set to 10, then gained 30 from a health item and 30 from the reward,
        // giving 70.
        assertEquals("a health item and reward op 2: +30 each", 70, at(player(), "stats", 0));
        resultCloses();
    }

    /**
     * Items are list 0 actors with flag 0x800 set and attribute 0 equal to 2.
     */
    static Object markedItem() throws Exception {
        for (Object a = java.lang.reflect.Array.get(Emulator.get("actorLists"), 0); a != null; a = Emulator.of(a, "next")) {
            if ((((Integer) Emulator.of(a, "flags")).intValue() & 0x800) != 0 && at(a, "attributes", 0) == 2) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void j23_m06_tailedCarLostFailsTheMission() throws Exception {
        startMission(42, 6);
        assertEquals("op 48", 48, i("missionOp"));
        assertEquals(text(76), Emulator.get("meterLabel"));
        // The label changes from text 76 to text 73 once the tailed car is in sight.
        Emulator.waitFor("the car in sight", 60, () -> text(73).equals(Emulator.get("meterLabel")));
        Emulator.place(300, 300); // the player drops far behind
        Emulator.waitFor("the car lost", 400, () -> i("missionResult") != 0);
        assertEquals("failed", -1, i("missionResult"));
        // A failed mission stays running (state 3), so m06b can start it again.
        assertEquals("still open", 3, mission(6));
        Emulator.place(788, 1400);
        resultCloses();
    }

    @Test
    public void j23_m06b_carAtTheMarkerTailsTheTargetToItsEnd() throws Exception {
        Emulator.set("steeringMode", (byte) 0); // the classic steering: a car heads for the key's direction
        startMission(42, 6);
        Object target = Emulator.get("missionTarget");
        Emulator.key(ACTION);
        Emulator.waitFor("the player at the wheel", 40, () -> at(player(), "attributes", 0) == 4);
        // atan2 takes -dy because map y grows downward. The angle divided by 45 degrees, rounded
        // and masked with & 7, picks a key: dx 0, dy -200 gives index 2 (key 50, up); dx 100, dy
        // 100 gives -1, which masks to 7 (key 57).
        int[] keys = {54, 51, 50, 49, 52, 55, 56, 57}; // directions 0, 2 ... 14
        Emulator.waitFor("the target's end", 900, () -> {
            int dx = px(target, "posX") - px(player(), "posX"), dy = px(target, "posY") - px(player(), "posY");
            // The player only steers while more than 110 px from the target; closer than that he
            // keeps his course.
            if (dx * dx + dy * dy > 110 * 110) {
                Emulator.hold(keys[(int) Math.round(Math.atan2(-dy, dx) / (Math.PI / 4)) & 7], 2);
            }
            return i("missionResult") != 0;
        });
        passes(1100);
        assertEquals(2, mission(6));
        resultCloses();
        Emulator.key(ACTION);
        // Getting out must leave the player on foot (attribute 5) before the next test.
        Emulator.waitFor("on foot", 40, () -> at(player(), "attributes", 0) == 5);
    }

    @Test
    public void j23_m07_waitThenReachTheSpotInTimeThenBeatTheGunman() throws Exception {
        startMission(34, 7);
        assertEquals("op 72: wait", 72, i("missionOp"));
        Emulator.waitFor("op 8", 40, () -> i("missionOp") == 8);
        assertTrue("op 56 gave 30 s", i("missionTimer") > 25000 && i("missionTimer") <= 30000);
        assertEquals(text(73), Emulator.get("meterLabel"));
        armed(2, 10 << 16 | 30);
        Emulator.place(788, 1330);
        Emulator.hold(DOWN, 6);
        Emulator.waitFor("op 168", 5, () -> i("missionOp") == 168);
        assertEquals(text(80), Emulator.get("meterLabel"));
        assertTrue("20 s", i("missionTimer") > 19000);
        invulnerable(true);
        // Shooting goes on while the first living member of list 2 lacks flag 0x1000, and stops
        // when that list has no living member left.
        for (Object gunman; (gunman = marked(2)) != null && (((Integer) Emulator.of(gunman, "flags")).intValue() & 0x1000) == 0;) {
            shoot(gunman);
        }
        passes(1200);
        assertTrue("reward op 7 sets the flag", is("showZones"));
        resultCloses();
        byte[] record = Emulator.savedRecord();
        // The zones flag set by the reward is saved in the record's last byte.
        assertEquals("saved", 1, record[record.length - 1]);
    }

    @Test
    public void j23_m08_cutsceneTalkHintAndPay() throws Exception {
        int cash = i("playerMoney");
        startMission(59, 8);
        assertEquals("op 112: cutscene", 112, i("missionOp"));
        assertTrue(is("cutsceneActive"));
        Emulator.waitFor("the cutscene's line", 200, () -> text(329).equals(Emulator.get("dialogText")) && i("transitionTimer") > 8);
        Emulator.key(FIRE);
        Emulator.waitFor("the cutscene's end", 200, () -> i("missionOp") == 96);
        assertFalse(is("cutsceneActive"));
        assertEquals(text(324), Emulator.get("dialogText"));
        Emulator.waitFor("the message box", 20, () -> i("transitionTimer") > 8);
        Emulator.key(FIRE);
        passes(1300);
        assertEquals("op 128 hint", text(325) + "\n", Emulator.get("goalLabel"));
        // Cash is read before the mission, so the check covers both the 1000 paid during it and
        // the 1300 reward.
        assertEquals("op 184 paid 1000", cash - 1000 + 1300, i("playerMoney"));
        assertFalse("op 194 shows the markers again", is("cinematic"));
        resultCloses();
    }

    @Test
    public void j23_m09_sniperScopeAimsShootsAndCloses() throws Exception {
        startMission(35, 9);
        invulnerable(true); // set-up: the shots fired back at the post do not kill the sniper
        Emulator.waitFor("the scope", 20, () -> is("scopeActive"));
        assertEquals("the sniper's post", 1076, px(player(), "posX"));
        int aimX = i("aimX");
        Emulator.hold(RIGHT, 10);
        // Holding RIGHT for 10 frames must move the aim more than 20 px to the right.
        assertTrue("the scope moves", i("aimX") > aimX + 20);
        Emulator.key(FIRE);
        assertEquals("a shot used", 4, i("roundsLeft"));
        Emulator.hold(FIRE, 1);
        // Fire is held in 20-frame bursts until the scope closes or 600 frames pass; either a pass
        // or a failure is accepted as the result.
        long end = Emulator.frame() + 600;
        while (is("scopeActive") && Emulator.frame() < end) {
            Emulator.hold(FIRE, 20);
        }
        assertFalse("the scope is down", is("scopeActive"));
        assertTrue("a result", i("missionResult") != 0);
        resultCloses();
    }

    // ---- races

    static void checkpoints() throws Exception {
        for (int k = 1; k <= 5; k++) {
            // targetX and targetY are in 1/256 pixel. Each of the five checkpoints is reached 48
            // px right of and below its point, and each one adds 3 to raceStep.
            Emulator.place((i("targetX") >> 8) + 48, (i("targetY") >> 8) + 48);
            Emulator.hold(UP, 2);
            assertEquals("checkpoint " + k, 3 * k, i("raceStep"));
        }
    }

    @Test
    public void j24_a_storyRaceCountdownCheckpointsWin() throws Exception {
        Emulator.place(1364, 1830);
        Emulator.hold(UP, 12);
        // Walking onto the race marker loads the race (state 6) before play resumes (state 7).
        Emulator.waitForState(6, 20);
        assertEquals(12, i("currentMission"));
        Emulator.waitForState(7, 300);
        assertTrue("race mode", is("raceMode"));
        assertEquals("op 88: the route", 88, i("missionOp"));
        Emulator.waitFor("the countdown", 60, () -> i("missionTimer") < 4000);
        Emulator.waitFor("the start", 200, () -> i("missionTimer") <= 0);
        checkpoints();
        passes(1700);
        Emulator.waitForState(6, 200);
        Emulator.waitForState(7, 300);
        assertFalse("back in the city", is("raceMode"));
        assertEquals(2, mission(12));
    }

    @Test
    public void j24_b_sideRaceAsksPausesLosesToARivalRetriesAndQuits() throws Exception {
        sideRace();
        Emulator.waitFor("the countdown", 60, () -> i("missionTimer") < 4000);
        // RSK in a race opens the pause screen (state 9); fire resumes the race.
        Emulator.key(RSK);
        Emulator.waitForState(9, 5);
        Emulator.frames(3);
        Emulator.key(FIRE);
        Emulator.waitForState(7, 10);
        Emulator.waitFor("the start", 200, () -> i("missionTimer") <= 0);
        // With a rival already at step 127, finishing all five checkpoints still counts as a loss.
        Emulator.set("rivalBestStep", Byte.valueOf((byte) 127)); // set-up: a rival has finished
        checkpoints();
        Emulator.waitFor("the result", 10, () -> i("missionResult") != 0);
        assertEquals("lost", -1, i("missionResult"));
        // The Retry? prompt is taken to be up once the transition timer passes 80 and no death
        // banner is showing.
        Emulator.waitFor("Retry?", 150, () -> !is("playerWasted") && i("missionTimer") <= 0 && i("transitionTimer") > 80);
        // Row 0 is Yes. A retry rewinds the race to its route op with no steps done.
        if (i("selectedOption") != 0) {
            Emulator.key(UP);
        }
        Emulator.key(FIRE);
        assertEquals("rewound", 0, i("missionResult"));
        assertEquals(88, i("missionOp"));
        assertEquals(0, i("raceStep"));
        Emulator.waitFor("the start", 200, () -> i("missionTimer") <= 0);
        quitRace();
    }

    /** Walks onto the side race's marker, accepts its offer and waits for the grid. */
    static void sideRace() throws Exception {
        Emulator.place(1652, 1830);
        Emulator.hold(UP, 12);
        Emulator.waitFor("the race offer", 100, () -> is("confirmPromptOpen") && i("transitionTimer") > 1);
        assertEquals(20, i("currentMission"));
        if (i("selectedOption") != 0) {
            Emulator.key(UP);
        }
        Emulator.key(FIRE);
        Emulator.waitForState(6, 10);
        Emulator.waitForState(7, 300);
    }

    /** The fail cheat *3978, then No to Retry? back to the city. */
    static void quitRace() throws Exception {
        for (int key : new int[] {42, 51, 57, 55, 56}) {
            Emulator.key(key);
        }
        Emulator.waitFor("Retry?", 150, () -> i("missionResult") < 0 && i("missionTimer") <= 0 && i("transitionTimer") > 80);
        // Row 1 is No, which loads the city again with no mission current.
        if (i("selectedOption") != 1) {
            Emulator.key(DOWN);
        }
        Emulator.key(FIRE);
        Emulator.waitForState(6, 10);
        Emulator.waitForState(7, 300);
        assertFalse(is("raceMode"));
        assertEquals(-1, i("currentMission"));
    }

    @Test
    public void j24_c_rivalsKeepBehindTheCarAheadAndAllFinish() throws Exception {
        sideRace();
        Emulator.waitFor("the start", 300, () -> i("missionTimer") <= 0);
        Emulator.set("steeringMode", (byte) 0);
        // The player steps aside from the grid and brakes to a stop, so only the rivals race.
        Emulator.hold(DOWN, 8); // off the grid's lane, out of the way of the rival behind him
        Emulator.brakeToAStop();
        // The finish is the length of the first track's point list; the wait ends when
        // raceProgress entry 2 reaches it.
        int finish = ((byte[][]) Emulator.get("trackPoints"))[0].length;
        Emulator.waitFor("all three rivals at the finish", 600, () -> ((byte[]) Emulator.get("raceProgress"))[2] >= finish);
        quitRace();
    }

    // ---- zone trigger, bodyguard

    static void intoTheZone() throws Exception {
        Emulator.place(514, 1628);
        Emulator.hold(DOWN, 6);
        Emulator.waitFor("the zone dialog", 20, () -> is("confirmPromptOpen"));
        // Zone 0 is the one at this spot.
        assertEquals(0, i("zoneIndex"));
    }

    /** Walks into the zone, answers Yes and waits until the other city has loaded. */
    static void travel() throws Exception {
        intoTheZone();
        if (i("selectedOption") != 0) {
            Emulator.key(UP);
        }
        Emulator.key(FIRE);
        Emulator.waitForState(6, 10);
        Emulator.waitForState(7, 300);
    }

    @Test
    public void j25_zoneDialogBackReturnsYesTravels() throws Exception {
        intoTheZone();
        Emulator.key(RSK);
        assertFalse(is("confirmPromptOpen"));
        // Backing out of the dialog leaves the player at the zone's exit point instead of in the
        // zone.
        assertEquals("the zone's exit point", 1500, px(player(), "posY"));
        travel();
        assertEquals("the other city", 1, i("cityIndex"));
        assertEquals(1788, px(player(), "posY"));
    }

    @Test
    public void j28_bodyguardBoughtFollowsAndComesAlong() throws Exception {
        int cash = i("playerMoney");
        // The previous test may leave the player in the race car, and the shop can only be reached
        // on foot.
        if (at(player(), "attributes", 0) == 4) {
            Emulator.key(ACTION); // out of the race car, on foot to the shop
            Emulator.waitFor("on foot", 40, () -> at(player(), "attributes", 0) == 5);
        }
        Emulator.place(534, 1788); // east of the shopkeeper, off mission 30's marker west of him
        Emulator.waitFor("the shopkeeper", 10, () -> Emulator.get("shopDoor") != null);
        Emulator.key(ACTION);
        Emulator.waitForState(8, 10);
        Emulator.frames(3);
        for (int k = 0; k < 5; k++) {
            Emulator.key(DOWN);
        }
        // Five DOWN presses from the top reach row 5, the bodyguard; fire opens its confirmation
        // (shopMode 11), and LEFT then fire buys it for 2000.
        assertEquals("row 5", 5, i("shopRow"));
        Emulator.key(FIRE);
        assertEquals("confirm", 11, i("shopMode"));
        Emulator.key(LEFT);
        Emulator.key(FIRE);
        assertEquals("bought", 1, i("bodyguardCount"));
        assertEquals(cash - 2000, i("playerMoney"));
        // Two backs leave the shop screen and return to play, state 7.
        Emulator.key(RSK);
        Emulator.key(RSK);
        Emulator.waitForState(7, 20);
        Emulator.hold(RIGHT, 30);
        Object guard = java.lang.reflect.Array.get(Emulator.get("bodyguards"), 0);
        Emulator.waitFor("the bodyguard to follow", 40, () -> Math.abs(px(guard, "posX") - px(player(), "posX")) < 40);
        // The same zone leads back from city 1 to city 0, and the bodyguard must survive the load
        // with his health of 35 and stay beside the player.
        travel();
        assertEquals(0, i("cityIndex"));
        assertEquals("kept across the load", 1, i("bodyguardCount"));
        Object kept = java.lang.reflect.Array.get(Emulator.get("bodyguards"), 0);
        assertEquals(35, at(kept, "stats", 0));
        assertTrue(Math.abs(px(kept, "posX") - px(player(), "posX")) < 40);
    }

    // ---- the ending

    @Test
    public void j44_finalMissionEndingCreditsPortalMenu() throws Exception {
        startMission(60, 11);
        assertEquals(text(328), Emulator.get("dialogText"));
        Emulator.waitFor("the message box", 20, () -> i("transitionTimer") > 8);
        Emulator.key(FIRE);
        passes(1600);
        assertTrue("op 192", is("gameFinished"));
        // A scanLineTimer of -1 marks the ending screen, which then gives way to the credits
        // (state 13); LSK leads to the portal (state 14), and RSK from there goes back to the
        // menu.
        Emulator.waitFor("the ending screen", 200, () -> i("scanLineTimer") == -1);
        Emulator.waitForState(13, 400);
        Emulator.key(LSK);
        Emulator.waitForState(14, 10);
        Emulator.key(FIRE);
        Emulator.key(RSK);
        Emulator.waitForState(5, 10);
        // Mission 11 is held in bits 6 and 7 of progress byte 2, which is record byte 12, so a
        // value of 2 there means it was saved as done.
        assertEquals("saved done", 2, Emulator.savedRecord()[12] >> 6 & 3);
    }
}
