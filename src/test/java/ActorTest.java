import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/**
 * Actor's rules on a bare 360x360 px map (2x2 cells of 10x10 free collision tiles), without
 * sprites or a display: pool and lists, events and damage, driving, paths, combat.
 */
public class ActorTest {

    private static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void call(String name) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(null);
    }

    /** One tick: Actor's tick, then the actor. */
    private static void tick(Actor a) {
        Actor.updateAll();
        a.update();
    }

    @Before
    public void level() throws Exception {
        set("random", new Random(1));
        set("cheatFlags", new boolean[11]);
        set("tileCols", 10);
        set("tileRows", 10);
        set("tileCount", 100);
        set("cellRows", 2);
        set("terrainBits", new byte[25]);
        GameCanvas.cellsPerRow = 2;
        GameCanvas.cellWidthPx = 180;
        GameCanvas.cellHeightPx = 180;
        GameCanvas.mapCells = new byte[4];
        Actor[] pool = (Actor[]) get("spawnPool");
        for (int i = 0; i < pool.length; i++) {
            pool[i] = new Actor();
        }
        set("poolCount", pool.length);
        set("listSizes", new int[5]);
        for (int i = 0; i < 5; i++) {
            GameCanvas.actorLists[i] = null;
        }
        Actor.typeStats = new short[][] { { 0, 0, 0, 0, 0, 0, 3000, 600, 2560 } };
        Actor.handlingTable = null;
        Actor.paramTable = null;
        GameCanvas.shotIntervals = new short[] { 0, 280, 280, 280, 280, 280 };
        GameCanvas.playerShotSpreads = new short[6];
        set("npcShotSpreads", new short[6]);
        set("bulletDamages", new short[] { 0, 4000, 0, 0, 0, 0 });
        GameCanvas.player = null;
        GameCanvas.playerOnFoot = null;
        GameCanvas.playerWasted = GameCanvas.playerBusted = false;
        GameCanvas.onFoot = true;
        GameCanvas.wantedLevel = 0;
        GameCanvas.bodyguardCount = 0;
        GameCanvas.roadNodes = null;
        GameCanvas.pedestrianPoints = null;
        int[] movers = (int[]) get("bullets");
        for (int i = 0; i < movers.length; i++) {
            movers[i] = -1;
        }
        int[] effects = (int[]) get("effectSlots");
        for (int i = 0; i < effects.length; i++) {
            effects[i] = -1;
        }
    }

    private static Actor walker(int list, int x, int y) {
        Actor a = GameCanvas.obtainUnit(list);
        a.init((byte) 9, x, y, null, 0, (byte) 1, 1, 900, 85, 35, -1);
        return a;
    }

    private static Actor onFootPlayer(int x, int y) {
        Actor p = new Actor();
        GameCanvas.player = p;
        p.init((byte) 5, x, y, null, 0, (byte) 1, 2, 1536, 32767, 100, -1);
        return p;
    }

    @Test
    public void poolAndListsKeepEveryActorInOnePlace() throws Exception {
        Actor a = walker(2, 50, 50);
        Actor b = walker(2, 60, 50);
        Actor c = walker(2, 70, 50);
        assertSame(c, GameCanvas.actorLists[2]);
        assertSame(a, b.next);
        assertSame(b, a.prev);

        // A reset in place (a push) keeps the actor in its list with its identity.
        b.velX = 500;
        b.reset();
        assertEquals(9, b.attributes[0]);
        assertEquals(0, b.velX);
        assertSame(b, c.next);

        // Back to the pool: unlinked, no type, no links; the list closes over it.
        GameCanvas.removeUnit(2, b);
        assertSame(a, c.next);
        assertSame(c, a.prev);
        assertEquals(0, b.attributes[0]);
        assertNull(b.next);
        assertNull(b.prev);
        assertEquals(46, ((Integer) get("poolCount")).intValue());

        // A follower leaves the follower slots when it goes back to the pool.
        GameCanvas.bodyguards[0] = a;
        GameCanvas.bodyguardCount = 1;
        GameCanvas.removeUnit(2, a);
        assertEquals(0, GameCanvas.bodyguardCount);
        assertNull(GameCanvas.actorLists[2].next);
    }

    @Test
    public void damageKillsAndDeathReachesGameCanvas() throws Exception {
        Actor player = onFootPlayer(20, 20);
        GameCanvas.sprites = new SpriteSheet[27];
        Actor ped = walker(2, 100, 100);
        ped.attributes[8] = 6;
        ped.handleEvent(6 | 20 << 8, null);
        assertEquals(15, ped.stats[0]);
        assertEquals(0, ped.getMoveState());
        ped.handleEvent(6 | 20 << 8, null);
        assertEquals(0, ped.stats[0]);
        assertEquals(4, ped.getMoveState());
        // It leaves its pickup (kind 6, cash) in list 0.
        assertEquals(2, GameCanvas.actorLists[0].attributes[0]);
        assertEquals(6, GameCanvas.actorLists[0].attributes[12]);
        ped.handleEvent(6 | 20 << 8, null);
        assertEquals(0, ped.stats[0]);

        // Shot at, an unarmed pedestrian flees; an actor with no health (a pickup) cannot be hurt.
        Actor other = walker(2, 150, 100);
        other.handleEvent(6 | 5 << 8, player);
        assertEquals(3, other.getMoveState());
        Actor item = GameCanvas.actorLists[0];
        item.handleEvent(6 | 99 << 8, null);
        assertEquals(0, item.stats[0]);

        // The player does not die by himself: GameCanvas sends kind 8, and the wasted banner starts.
        player.handleEvent(6 | 200 << 8, ped);
        assertEquals(0, player.stats[0]);
        assertEquals(0, GameCanvas.playerHealth);
        assertTrue(!GameCanvas.playerWasted);
        player.handleEvent(8, null);
        assertTrue(GameCanvas.playerWasted);
        assertTrue(Actor.cameraLocked);
    }

    @Test
    public void drivingAcceleratesToTopSpeedTurnsAndCrashes() throws Exception {
        Actor walker = onFootPlayer(40, 100);
        Actor car = GameCanvas.obtainUnit(3);
        car.init((byte) 6, 60, 100, null, 0, (byte) 1, 3, 3300, 500, 40, -1);
        car.attributes[14] = 0;

        // Getting in: the walker breaks in while touching the car, then drives it.
        walker.approach(car);
        for (int i = 0; i < 30 && GameCanvas.player != car; i++) {
            tick(walker);
            walker.handleEvent(1, car);
        }
        assertSame(car, GameCanvas.player);
        assertSame(walker, GameCanvas.playerOnFoot);
        assertEquals(4, car.attributes[0]);
        assertTrue(!GameCanvas.onFoot);

        Actor.accelerating = true;
        for (int i = 0; i < 10; i++) {
            car.accelerate(1);
            tick(car);
        }
        assertEquals(3000, car.speed);
        assertTrue(car.posX > 60 << 8);
        assertEquals(0, car.attributes[1]);

        // Steering right turns clockwise, one step each turn delay (2 ticks).
        car.steer(1);
        tick(car);
        car.steer(1);
        tick(car);
        assertEquals(15, car.attributes[1]);

        // A wall ahead (collision value 3) stops the car and bounces it back.
        car.setDirection(0);
        byte[] bits = (byte[]) get("terrainBits");
        for (int i = 0; i < bits.length; i++) {
            bits[i] = -1;
        }
        int x = car.posX;
        tick(car);
        assertEquals(x, car.posX);
        assertTrue(car.speed < 0);

        // Getting out puts the walker back in control beside the parked car.
        bits = new byte[25];
        set("terrainBits", bits);
        car.handleEvent(2, null);
        assertSame(walker, GameCanvas.player);
        assertEquals(6, car.attributes[0]);
        assertTrue(GameCanvas.onFoot);
    }

    @Test
    public void trafficFollowsRoadNodesAndPedestriansTheirPoints() throws Exception {
        // Two nodes in cell 0, (40, 60) and (140, 60), linked right/left; lanes are offset 0.
        int lanes = 0x80808080;
        int[] cell = {
            40, 60, 1 | 2, lanes, lanes, (1 << 16) | 0xFFFF, -1,
            140, 60, 4 << 2 | 2 << 4 | 1 << 4, lanes, lanes, -1, (0 << 16) | 0xFFFF };
        GameCanvas.roadNodes = new int[][] { cell, null, null, null };
        assertEquals(1, Actor.neighbourTile(0, 0, 0));
        assertEquals(140 << 8, Actor.lanePointX(0, 1, 2, 0));

        Actor car = GameCanvas.obtainUnit(3);
        car.init((byte) 7, 0, 0, null, 0, (byte) 1, 3, 3300, 500, 40, -1);
        car.placeOnTile(0, 0, 2);
        car.setRoute(0, 0, 2);
        car.setLimit(100);
        int reached = -1;
        for (int i = 0; i < 60 && reached < 0; i++) {
            tick(car);
            assertEquals(60 << 8, car.posY);
            if (car.squaredDistanceTo(140 << 8, 60 << 8) < 12 * 12) {
                reached = i;
            }
        }
        // Along its lane to the far node; there the only way on is back.
        assertTrue(reached > 0);
        int back = Integer.MAX_VALUE;
        for (int i = 0; i < 30; i++) {
            tick(car);
            back = Math.min(back, car.squaredDistanceTo(40 << 8, 60 << 8));
        }
        assertTrue(back < 12 * 12);

        // Left 9 px beside its lane (as after a turn), it steers back into the lane on its way.
        car.setDirection(0);
        car.placeOnTile(0, 0, 2);
        car.posY += 9 << 8;
        car.setRoute(0, 1, 2);
        for (int i = 0; i < 8; i++) {
            tick(car);
        }
        assertTrue(car.posX < 120 << 8 && Math.abs(car.posY - (60 << 8)) < 3 << 8);

        // A pedestrian walks to its chunk's point 1 (x 100, y 30), whose links lead back to 0.
        GameCanvas.pedestrianPoints = new short[][] { { 20, 30, 1, 1, 1, 100, 30, 0, 0, 0 } };
        Actor ped = walker(2, 20, 30);
        ped.setPath(0, 1);
        for (int i = 0; i < 40; i++) {
            tick(ped);
        }
        assertTrue(ped.posX > 60 << 8);
        assertEquals(30 << 8, ped.posY);
    }

    @Test
    public void weaponsUseAmmoAndTheFireRateAndBulletsHurt() throws Exception {
        Actor player = onFootPlayer(40, 100);
        Actor ped = walker(2, 100, 100);
        player.attributes[3] = 1;
        GameCanvas.weaponAmmo[1] = 1 << 16 | 2;
        player.actionTimer = 1000;

        player.handleEvent(4, ped);
        assertEquals(1 << 16 | 1, GameCanvas.weaponAmmo[1]);
        int[] movers = (int[]) get("bullets");
        assertEquals(player.getCenterX(), movers[0]);
        assertTrue(movers[2] > 0);
        assertEquals(0, movers[3]);

        // Too soon for the next shot: the weapon waits for its hit threshold.
        player.handleEvent(4, ped);
        assertEquals(1 << 16 | 1, GameCanvas.weaponAmmo[1]);

        // The bullet flies and hurts: 4000 / age 100 = 40, more than the 35 health.
        call("updateMovers");
        call("updateMovers");
        assertEquals(0, ped.stats[0]);
        assertEquals(4, ped.getMoveState());

        // The last round of the clip asks GameCanvas to reload.
        player.actionTimer = 1000;
        GameCanvas.reloadPending = false;
        player.handleEvent(4, null);
        assertEquals(1 << 16, GameCanvas.weaponAmmo[1]);
        assertTrue(GameCanvas.reloadPending);

        // Fists hit only at arm's length.
        player.attributes[3] = 0;
        Actor near = walker(2, 60, 100);
        player.actionTimer = 1000;
        player.handleEvent(4, near);
        assertEquals(25, near.stats[0]);
    }
}
