/*
 * Plays the economy through one emulated game and checks prices, stock, ownership and cash after
 * each key press or tap. The game is started once and every test reads and writes the same live
 * game state, so the tests run in name order. Each test relies on where the previous one left the
 * player, including cash and owned businesses. Because j43_z sorts after j43_m, the Continue test
 * runs last, on the record the mission test saved. Helpers read game fields by name, and each test
 * ends back in state 7 so the next one can start from there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The economy (doors in cell 50, the shopkeeper in cell 49) and the progress record, played in
 * one game: each test starts where the one before it left the player.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EconomyIT {

    /**
     * Key codes passed to Emulator.key; RSK is pressed to leave a menu, after which each test
     * waits for state 7.
     */
    static final int FIRE = 53, DOWN = 56, LEFT = 52, RIGHT = 54, ACTION = 48, LSK = -21, RSK = -22;

    /**
     * Runs once for the whole class, so no test gets a fresh game; the first test therefore starts
     * with the new game's $20.
     */
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.newGame();
    }

    static int money() throws Exception {
        return Emulator.getInt("playerMoney");
    }

    /**
     * The businesses are stored ten shorts apiece: business n starts at n*10, and slot n*10+5 is
     * negative once that business is sold.
     */
    static short[] businesses() throws Exception {
        return (short[]) Emulator.get("businessData");
    }

    static short[] properties() throws Exception {
        return (short[]) Emulator.get("propertyData");
    }

    /** Confirms the row under the menu cursor after moving it down to the given row. */
    static void row(int row) throws Exception {
        // Presses DOWN one step at a time and reads shopRow after each press, so it stops on the
        // row without passing it, and presses nothing if the cursor is already there.
        while (Emulator.getInt("shopRow") != row) {
            Emulator.key(DOWN);
        }
    }

    @Test
    public void j29_overlayRefusesThePoorThenSellsBusinessAndLicence() throws Exception {
        // Door of business 0; with only the $20 of a new game, FIRE closes the overlay without a
        // purchase.
        Emulator.place(616, 1968);
        Emulator.key(ACTION);
        assertTrue("purchase overlay", (Boolean) Emulator.get("doorPromptOpen"));
        Emulator.key(FIRE);
        assertFalse("$20 buys nothing; 5 closes", (Boolean) Emulator.get("doorPromptOpen"));
        // 30000 less the 5000 asserted below leaves 25000, which is the price of business 0.
        Emulator.set("playerMoney", 30000);
        Emulator.key(ACTION);
        Emulator.key(DOWN);
        Emulator.key(FIRE);
        Emulator.waitForState(8, 10);
        assertEquals(25000, money());
        assertTrue("business 0 owned", businesses()[5] >= 0);
        assertEquals(2, Emulator.getInt("doorMenu"));
        // RSK leaves the door menu; waiting for state 7 makes sure the next place call acts in the
        // street.
        Emulator.key(RSK);
        Emulator.waitForState(7, 10);
        // The licence by touch, after a visit to the market has filled the shop's price row.
        Emulator.place(816, 1768);
        Emulator.key(ACTION);
        Emulator.key(RSK);
        Emulator.waitForState(7, 10);
        ((byte[]) Emulator.get("unlockedDoors"))[0] = 1;
        Emulator.place(348, 1788);
        Emulator.place(816, 1968);
        Emulator.key(ACTION);
        // A tap at the top edge closes the overlay, then a second ACTION reopens it for the two
        // taps on the purchase button.
        Emulator.tap(150, 10);
        assertFalse("-31 closes", (Boolean) Emulator.get("doorPromptOpen"));
        Emulator.key(ACTION);
        Emulator.tap(119, 186);
        Emulator.tap(119, 186);
        assertTrue("licence", (Boolean) Emulator.get("hasPropertyLicence"));
        // The licence takes all 25000 that remained, so the next test sets its own cash.
        assertEquals(0, money());
        Emulator.waitForState(7, 10);
    }

    @Test
    public void j30_marketBuysWithinMoneyAndStockAndSells() throws Exception {
        Emulator.set("playerMoney", 100);
        Emulator.place(816, 1768);
        Emulator.key(ACTION);
        Emulator.key(FIRE);
        Emulator.key(FIRE);
        short[] market = (short[]) Emulator.get("shopPrices");
        short[] held = (short[]) Emulator.get("shopHoldings");
        // Slot 0 of shopPrices is the price and slot 1 the stock; the buy assertions below read
        // the same array after the purchase.
        int price = market[0], stock = market[1];
        for (int i = 0; i < 12; i++) {
            Emulator.key(RIGHT);
        }
        // Integer division: at a price of 30, $100 allows 3 units and twelve RIGHT presses go no
        // further.
        assertEquals("as many as $100 buys", 100 / price, Emulator.getInt("shopAmount"));
        Emulator.set("playerMoney", 100000);
        for (int i = 0; i < 40; i++) {
            Emulator.key(RIGHT);
        }
        // With $100000 the cap on forty presses is the stock instead of the money.
        assertEquals("no more than the stock", stock, Emulator.getInt("shopAmount"));
        Emulator.key(FIRE);
        // Paying stock*price empties market slot 1 and moves the same count into holdings slot 1.
        assertEquals(100000 - stock * price, money());
        assertEquals(stock, held[1]);
        assertEquals(0, market[1]);
        Emulator.key(FIRE);
        Emulator.key(RIGHT);
        Emulator.key(FIRE);
        for (int i = 0; i < 40; i++) {
            Emulator.key(RIGHT);
        }
        assertEquals("no more than held", stock, Emulator.getInt("shopAmount"));
        Emulator.key(LEFT);
        // One LEFT after the maximum leaves sold one below the amount held, so some units stay
        // held.
        int sold = Emulator.getInt("shopAmount");
        Emulator.key(FIRE);
        assertEquals(stock - sold, held[1]);
        assertEquals(100000 - (stock - sold) * price, money());
        Emulator.key(RSK);
        Emulator.waitForState(7, 10);
        // Leaving the market writes the progress record; byte 60 holds the count of goods held.
        byte[] record = Emulator.savedRecord();
        assertEquals("saved on leaving", money(), Emulator.cash(record));
        assertEquals(stock - sold, record[60]);
    }

    @Test
    public void j31_shopSellsEachRowAndRefusesWhatIsNotNeeded() throws Exception {
        // Health, wanted level and points are lowered or raised first so that each shop row has
        // something to sell.
        Emulator.set("playerHealth", Short.valueOf((short) 80));
        Emulator.set("wantedLevel", 2);
        Emulator.set("wantedPoints", 250);
        Emulator.place(534, 1788);
        Emulator.key(ACTION);
        Emulator.waitForState(8, 10);
        int start = money();
        Emulator.key(FIRE);
        Emulator.key(LEFT);
        Emulator.key(FIRE);
        assertEquals(100, Emulator.getInt("playerHealth"));
        Emulator.key(FIRE);
        // A second buy at full health is refused with this message, and FIRE dismisses it.
        assertEquals("health is full", "B0#173", Emulator.get("message"));
        Emulator.key(FIRE);
        row(1);
        Emulator.key(FIRE);
        Emulator.key(LEFT);
        Emulator.key(FIRE);
        assertEquals("wanted level cleared", 0, Emulator.getInt("wantedLevel"));
        row(3);
        Emulator.key(FIRE);
        Emulator.key(LEFT);
        Emulator.key(FIRE);
        // The clip count of weapon 3 sits in the upper 16 bits of its ammo word.
        assertEquals("four more clips", 4, ((int[]) Emulator.get("weaponAmmo"))[3] >> 16);
        row(5);
        Emulator.key(FIRE);
        Emulator.key(LEFT);
        Emulator.key(FIRE);
        assertEquals("bodyguard", 1, Emulator.getInt("bodyguardCount"));
        Emulator.key(FIRE);
        assertEquals("one bodyguard only", "B0#177", Emulator.get("message"));
        Emulator.key(FIRE);
        // The four rows bought cost 100, 500, 300 and 2000.
        assertEquals(start - 100 - 500 - 300 - 2000, money());
        // With $100, row 4 is refused and the money is left as it was.
        Emulator.set("playerMoney", 100);
        row(4);
        Emulator.key(FIRE);
        assertEquals("not enough money", "B0#170", Emulator.get("message"));
        assertEquals(100, money());
        Emulator.key(FIRE);
        Emulator.key(RSK);
        Emulator.waitForState(7, 10);
    }

    @Test
    public void j32_businessRowsAreEditedAndTheBusinessSold() throws Exception {
        Emulator.place(616, 1968);
        Emulator.key(ACTION);
        Emulator.waitForState(8, 10);
        Emulator.key(FIRE);
        // Business 0's output is read before the edit, and business 1's output at offset 10 is
        // read to show that only one record changes.
        short output = businesses()[0];
        short other = businesses()[10];
        Emulator.key(FIRE);
        Emulator.key(RIGHT);
        Emulator.key(FIRE);
        assertEquals("output of business 0 raised one step", output + 100, businesses()[0]);
        assertEquals("business 1 untouched", other, businesses()[10]);
        row(4);
        Emulator.key(FIRE);
        Emulator.key(LEFT);
        Emulator.key(FIRE);
        // The $100 left by the previous test plus the 5000 that business 0 cost.
        assertEquals("sold for its value", 100 + 5000, money());
        assertEquals(-1, businesses()[5]);
        Emulator.waitForState(7, 10);
    }

    @Test
    public void j33_propertyBoughtUpgradedAndSold() throws Exception {
        // 3000 pays for level 1 at $40 and level 2 at $2000, leaving 960, which is short of the
        // $4000 for level 3.
        Emulator.set("playerMoney", 3000);
        Emulator.place(816, 1968);
        Emulator.key(ACTION);
        Emulator.waitForState(8, 10);
        Emulator.key(FIRE);
        Emulator.key(FIRE);
        Emulator.key(FIRE);
        assertTrue("property 0 owned", properties()[0] >= 0);
        assertEquals("level 1 at $40", 3000 - 40, money());
        Emulator.key(FIRE);
        Emulator.key(FIRE);
        Emulator.key(RIGHT);
        Emulator.key(FIRE);
        Emulator.key(FIRE);
        // Property slot 1 holds the level, while slot 0 is -1 once the property is sold.
        assertEquals(2, properties()[1]);
        assertEquals("level 2 at $2000", 3000 - 40 - 2000, money());
        Emulator.key(FIRE);
        Emulator.key(FIRE);
        assertEquals("level 3 costs $4000", "B0#175", Emulator.get("message"));
        Emulator.key(FIRE);
        Emulator.key(RIGHT);
        Emulator.key(FIRE);
        Emulator.key(LEFT);
        Emulator.key(FIRE);
        assertEquals("sold", -1, properties()[0]);
        Emulator.key(RSK);
        Emulator.waitForState(7, 10);
    }

    @Test
    public void j34_incomeIsPaidEvery256Seconds() throws Exception {
        short[] b = businesses();
        // Slot 5 of business 4 is set to 10, and it becomes 0 when income is settled.
        b[45] = 10;
        properties()[0] = 10;
        Emulator.set("playerMoney", 5000);
        // Fifteen seconds short of the 256000 ms boundary; twenty frames carry the clock past it
        // so that one cycle is paid.
        Emulator.set("elapsedMillis", Long.valueOf(255000));
        Emulator.frames(20);
        assertEquals("business 4 (grade 4 or 5) settled", 0, b[45]);
        assertEquals("property settled", 0, properties()[0]);
        // Cash gains business 4's profit (slot 46), loses its cost (slot 47) and gains the
        // property's income (properties slot 4).
        assertEquals(5000 + b[46] - b[47] + properties()[4], money());
        assertTrue("the cycle's profit and cost", b[46] > 0 && b[47] > 0);
    }

    @Test
    public void j35_bankruptcySellsBusinessesInTurnAndTheLicence() throws Exception {
        short[] b = businesses();
        // Business 4 is marked sold so that only businesses 1 to 3 run at a loss in this cycle.
        b[45] = -1;
        for (int slot = 1; slot <= 3; slot++) {
            // output 100 by one worker at an extra level 4: a loss of about $3800 a cycle
            b[slot * 10] = 100;
            b[slot * 10 + 1] = 1;
            b[slot * 10 + 2] = 1;
            b[slot * 10 + 3] = 4;
            b[slot * 10 + 5] = 10;
        }
        // Setting shopSlot to 0 before the cycle, with no money, makes business 1 the first sold
        // and business 2 the next.
        Emulator.set("shopSlot", 0);
        Emulator.set("playerMoney", 0);
        // One second before the 512000 ms boundary, which is the second 256 s cycle.
        Emulator.set("elapsedMillis", Long.valueOf(511000));
        Emulator.frames(20);
        assertEquals("business 1 sold", -1, b[15]);
        assertEquals("business 2 sold: the sale of 1 did not cover the loss", -1, b[25]);
        assertTrue("business 3 kept", b[35] >= 0);
        assertFalse("licence sold back", (Boolean) Emulator.get("hasPropertyLicence"));
        assertEquals(-1, properties()[0]);
        // 9000 + 13500 + 25000 - 11550 = 35950, allowing a margin of 30.
        assertEquals("$9000 and $13500 for businesses 1 and 2, $25000 for the licence, less the loss", 9000 + 13500 + 25000 - 3 * 3850, money(), 30);
        assertEquals("B0#200", Emulator.get("dialogText"));
        Emulator.key(FIRE);
        assertEquals("", Emulator.get("dialogText"));
    }

    @Test
    public void j43_missionEndSavesProgressThatLoadsBack() throws Exception {
        // The player is moved to the mission start, held there for five frames, then placed at the
        // mission's end point.
        Emulator.place(500, 1780);
        Emulator.frames(5);
        Emulator.place(500, 2228);
        // missionResult rises above 0 when the reward is given and returns to 0 once the result
        // display ends.
        Emulator.waitFor("the reward", 40, () -> Emulator.getInt("missionResult") > 0);
        Emulator.waitFor("the result to end", 200, () -> Emulator.getInt("missionResult") == 0);
        int cash = money();
        byte[] record = Emulator.savedRecord();
        assertEquals(cash, Emulator.cash(record));
        assertEquals("mission 0 done", 2, record[10] & 3);
        // Cash, mission progress and business 3 are changed after the save so that the load below
        // can be seen undoing them.
        Emulator.set("playerMoney", 1);
        ((byte[]) Emulator.get("missionProgress"))[0] = 1;
        businesses()[35] = -1;
        Emulator.set("continueAvailable", Boolean.FALSE);
        // Called with false, this loads the saved record back: cash, mission 0 and business 3
        // return, and Continue becomes available again.
        Emulator.call("persistState", Boolean.FALSE);
        assertEquals(cash, money());
        assertEquals(2, ((byte[]) Emulator.get("missionProgress"))[0] & 3);
        assertTrue("business 3 owned again", businesses()[35] >= 0);
        assertTrue("Continue is offered", (Boolean) Emulator.get("continueAvailable"));
    }

    @Test
    public void j43_z_j09_continueFromTheMainMenuPlaysTheSavedGame() throws Exception {
        // The 7777 set here must be what Continue restores, which shows the record was written on
        // the way to the menu.
        Emulator.set("playerMoney", 7777);
        Emulator.pauseAt(5);
        Emulator.key(FIRE);
        Emulator.tap(120, 112);
        Emulator.waitForState(5, 200);
        // Option 1 is chosen by reading selectedOption after each DOWN press.
        while (Emulator.getInt("selectedOption") != 1) {
            Emulator.key(DOWN);
        }
        Emulator.key(FIRE);
        Emulator.waitForState(7, 600);
        // A new game would start at $20, as j29 showed.
        assertEquals("the saved cash, not a new game's $20", 7777, money());
        assertEquals("mission 0 still done", 2, ((byte[]) Emulator.get("missionProgress"))[0] & 3);
    }
}
