/*
 * Drives one emulated game session through its pause menu, with every test sharing the single game
 * that start() launches once. NAME_ASCENDING runs the tests in order of their j-number prefixes,
 * so each test begins where the one before left off. Each test but the last ends back on the pause
 * list (state 9, subState 1) or in play (state 7). j42 stops the game loop, so it has to sort
 * last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu's rows and the interruption that opens it, in one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseIT {

    /**
     * Key codes passed to Emulator.key; RSK is the one the tests press to leave a sub-page and go
     * back to the pause list.
     */
    static final int FIRE = 53, DOWN = 56, RIGHT = 54, RSK = -22;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        // A new game is only requested after the emulator has started.
        Emulator.newGame();
    }

    @Test
    public void j02_interruptionDuringPlayOpensThePauseMenu() throws Exception {
        Emulator.interrupt();
        assertEquals(9, Emulator.getInt("gameState"));
        // The tests that follow use this state 9 and subState 1 pair as the sign that the pause
        // list is showing again.
        assertEquals(1, Emulator.getInt("subState"));
    }

    @Test
    public void j36_resumeReturnsToPlay() throws Exception {
        Emulator.pauseAt(0);
        Emulator.key(FIRE);
        Emulator.waitForState(7, 10);
    }

    @Test
    public void j37_mapOpensAndBackReturnsToThePauseMenu() throws Exception {
        Emulator.pauseAt(1);
        Emulator.key(FIRE);
        // The map state comes up before its subState reaches 1, so RSK is held back until that
        // wait passes.
        Emulator.waitForState(10, 10);
        Emulator.waitFor("the map to be built", 100, () -> Emulator.getInt("subState") == 1);
        Emulator.key(RSK);
        Emulator.waitForState(9, 10);
    }

    @Test
    public void j38_settingsToggleSoundAndVibration() throws Exception {
        Emulator.pauseAt(2);
        Emulator.key(FIRE);
        Emulator.waitFor("the settings page", 10, () -> Emulator.getInt("subState") == 2);
        // The values are read first so each assertion checks for a flip whatever they started as;
        // for example, sound 1 with vibration 0 must become 0 and 1.
        int sound = Emulator.getInt("optionSound");
        int vibration = Emulator.getInt("vibrationEnabled");
        Emulator.key(FIRE);
        // The first FIRE toggles the first settings row and DOWN moves to the second row for the
        // next FIRE.
        Emulator.key(DOWN);
        Emulator.key(FIRE);
        assertEquals(1 - sound, Emulator.getInt("optionSound"));
        assertEquals(1 - vibration, Emulator.getInt("vibrationEnabled"));
        Emulator.key(RSK);
        Emulator.waitFor("the pause list", 10, () -> Emulator.getInt("subState") == 1);
    }

    @Test
    public void j39_missionInfoShowsTheLastMessage() throws Exception {
        Emulator.pauseAt(0);
        Emulator.key(FIRE);
        // Goes back to play before setting the message and pausing again, so row 3 opens state 11
        // with that text in place.
        Emulator.waitForState(7, 10);
        Emulator.set("lastDialogText", "B0#323");
        Emulator.pauseAt(3);
        Emulator.key(FIRE);
        Emulator.waitForState(11, 10);
        Emulator.key(FIRE);
        Emulator.waitForState(9, 10);
    }

    @Test
    public void j40_helpPagesAndReturns() throws Exception {
        Emulator.pauseAt(4);
        Emulator.key(FIRE);
        Emulator.waitForState(12, 10);
        Emulator.key(RIGHT);
        // One RIGHT press must move the help page index from its start to 1.
        assertEquals(1, Emulator.getInt("selectedOption"));
        Emulator.key(RSK);
        Emulator.waitForState(9, 10);
    }

    @Test
    public void j41_quitToMainMenuSavesAndUnloads() throws Exception {
        Emulator.pauseAt(5);
        Emulator.key(FIRE);
        Emulator.waitFor("the yes/no dialog", 10, () -> Emulator.getInt("subState") == 6);
        // The money is changed after the dialog opens, so the 4321 read back from the saved record
        // shows that confirming at this tap point saved the game.
        Emulator.set("playerMoney", 4321);
        Emulator.tap(120, 112);
        Emulator.waitForState(5, 200);
        assertEquals("saved on the way", 4321, Emulator.cash(Emulator.savedRecord()));
        Emulator.key(FIRE);
        // The 600 bound gives this wait longer than the others, and play (state 7) is where a
        // later test can pause again.
        Emulator.waitForState(7, 600);
        Emulator.key(FIRE);
    }

    @Test
    public void j42_exitGameSavesAndEnds() throws Exception {
        Emulator.pauseAt(6);
        Emulator.key(FIRE);
        Emulator.waitFor("the yes/no dialog", 10, () -> Emulator.getInt("subState") == 6);
        Emulator.set("playerMoney", 8765);
        Emulator.tap(120, 112);
        Emulator.release();
        long frame = Emulator.frame();
        Thread.sleep(500);
        // Allowing at most 3 frames over half a second shows the loop has stopped rather than
        // merely slowed.
        assertTrue("the game loop ended", Emulator.frame() <= frame + 3);
        assertEquals(-1, Emulator.getInt("gameState"));
        assertEquals(8765, Emulator.cash(Emulator.savedRecord()));
    }
}
