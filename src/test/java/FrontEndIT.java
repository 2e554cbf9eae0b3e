/*
 * Drives the game from boot through the main menu, in one emulator started once before all tests.
 * JUnit runs the tests in name order, so j10 comes before j11 even though it is written later, and
 * each test starts from whatever screen, settings and saved record the previous one left. Game
 * state is read through Emulator's reflection helpers, and each key or tap is followed by a few
 * held frames, so the asserts read the game between two known frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The boot front end and the main menu rows, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndIT {

    /**
     * The direction and fire codes are the digit keys' character codes ('2' is 50, '5' is 53, '8'
     * is 56); the two negative codes are the soft keys.
     */
    static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, LSK = -21, RSK = -22;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /** Moves the main menu cursor to a row with the down key. */
    static void row(int row) throws Exception {
        // Seven presses at most, so a row that is never reached ends in the assert below, which
        // names the row, rather than in an endless loop.
        for (int i = 0; i < 7 && Emulator.getInt("selectedOption") != row; i++) {
            Emulator.key(DOWN);
        }
        assertEquals("menu row", row, Emulator.getInt("selectedOption"));
    }

    @Test
    public void j01_launchShowsTheLogoAndLoads() throws Exception {
        // Only states 0 to 3 are recorded; a state above 3 seen before the question would index
        // past the array and fail the test.
        final boolean[] seen = new boolean[4];
        Emulator.waitFor("the sound question", 400, () -> {
            seen[Emulator.getInt("gameState")] = true;
            return Emulator.getInt("gameState") == 3;
        });
        // Polling one frame at a time must catch the logo (1) or the loading screen (2) at least
        // once on the way to state 3.
        assertTrue("logo or loading screen", seen[1] || seen[2]);
        assertEquals("GameCanvas", MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent().getClass().getName());
        assertNotNull("front-end strings", Emulator.get("stringData"));
    }

    @Test
    public void j02_interruptionResumesTheQuestion() throws Exception {
        // The interruption comes while the sound question is up, and the game must come back to
        // that same question, state 3.
        Emulator.interrupt();
        assertEquals(3, Emulator.getInt("gameState"));
    }

    @Test
    public void j06_soundQuestionAnsweredByTouchIsSaved() throws Exception {
        // With the answer given at this point, j06 checks that sound is off and that the progress
        // record's first byte holds the same 0.
        Emulator.tap(120, 225);
        Emulator.waitForState(4, 20);
        assertEquals(0, Emulator.getInt("optionSound"));
        assertEquals(0, Emulator.savedRecord()[0]);
    }

    @Test
    public void j07_titleLeadsToTheMainMenu() throws Exception {
        Emulator.key(FIRE);
        Emulator.waitForState(5, 20);
    }

    @Test
    public void j11_optionsToggleSoundAndVibration() throws Exception {
        // Row 3 opens the options list (subState 2). The first fire press turns sound on, because
        // j06 left it at 0.
        row(3);
        Emulator.key(FIRE);
        assertEquals(2, Emulator.getInt("subState"));
        Emulator.key(FIRE);
        assertEquals(1, Emulator.getInt("optionSound"));
        Emulator.key(DOWN);
        // The vibration value is read first, so the toggle is checked as 1 minus the old value
        // whichever way it was stored.
        int vibration = Emulator.getInt("vibrationEnabled");
        Emulator.key(FIRE);
        assertEquals(1 - vibration, Emulator.getInt("vibrationEnabled"));
        Emulator.key(RSK);
        // Back from the options needs these extra frames before subState reads 1, the main menu
        // list.
        Emulator.frames(3);
        assertEquals(1, Emulator.getInt("subState"));
    }

    @Test
    public void j11b_optionsOpenOnTheStoredSettings() throws Exception {
        row(3);
        Emulator.key(FIRE);
        // In the options dialog, entry 2 is the sound line (3 after j11 turned it on) and entry 3
        // the vibration line, 2 when vibration is 0 and 3 otherwise.
        int[] shown = (int[]) Emulator.of(Emulator.get("dialog"), "subIndices");
        assertEquals("sound on", 3, shown[2]);
        assertEquals("vibration", Emulator.getInt("vibrationEnabled") == 0 ? 2 : 3, shown[3]);
        Emulator.key(RSK);
        Emulator.frames(3);
    }

    @Test
    public void j12_helpPagesThroughTopics() throws Exception {
        row(4);
        Emulator.key(FIRE);
        Emulator.waitForState(12, 10);
        // One press of RIGHT pages from topic 0 to topic 1.
        Emulator.key(RIGHT);
        assertEquals(1, Emulator.getInt("selectedOption"));
        Emulator.key(RSK);
        Emulator.waitForState(5, 10);
    }

    @Test
    public void j13_aboutPagesThroughCredits() throws Exception {
        row(5);
        Emulator.key(FIRE);
        Emulator.waitForState(13, 10);
        Emulator.key(RSK);
        Emulator.waitForState(5, 10);
    }

    @Test
    public void j10_moreGamesOpensThePortalAndBackReturns() throws Exception {
        row(2);
        Emulator.key(FIRE);
        Emulator.waitForState(14, 10);
        Emulator.key(RSK);
        Emulator.waitForState(5, 10);
        // The menu's offscreen image must still be there after coming back from the portal screen.
        assertNotNull(Emulator.get("offscreenImage"));
    }

    @Test
    public void j14_exitAfterYesEndsTheMidlet() throws Exception {
        row(6);
        Emulator.key(FIRE);
        // subState 6 is the exit confirmation; UP moves to the Yes answer before fire.
        assertEquals(6, Emulator.getInt("subState"));
        Emulator.key(UP);
        Emulator.key(FIRE);
        // frames stops as soon as gameState goes negative. After release, a frame counter that has
        // not moved in 300 ms shows the loop has really ended.
        Emulator.waitFor("the MIDlet to end", 40, () -> Emulator.getInt("gameState") < 0);
        Emulator.release();
        long frame = Emulator.frame();
        Thread.sleep(300);
        assertEquals("the game loop ended", frame, Emulator.frame());
    }
}
