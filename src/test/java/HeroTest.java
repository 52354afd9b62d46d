/*
 * Checks the hero's save and load round trip, how a hit is shared between hunger and the fuel
 * timer with and without blinking, that death is set up only by the first lethal hit, and that
 * spending ammo stops at zero. Each test starts a new game and then sets the hero's fields by
 * hand.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class HeroTest extends GameTest {
    @Test
    public void saveAndLoadRestoreTheHero() throws Exception {
        newGame();
        Hero h = hero();
        h.x = 100;
        h.y = 150;
        h.score = 1234;
        h.weaponAmmo = new int[] { 5, 7, 3, 9 };
        h.magic[1] = true;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        h.save(new DataOutputStream(bytes));

        // The copy starts from other values, so each assertion below passes only through what load
        // reads back from the saved bytes.
        Hero copy = new Hero(game.objects, 0, 0, (byte) 4);
        copy.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(100, copy.x);
        assertEquals(150, copy.y);
        assertEquals(1234, copy.score);
        assertArrayEquals(new int[] { 5, 7, 3, 9 }, copy.weaponAmmo);
        assertArrayEquals(new boolean[] { false, true, false }, copy.magic);
    }

    @Test
    public void fuelTakesAQuarterAndBlinkingSparesHungerOnly() throws Exception {
        newGame();
        Hero h = hero();
        h.flicker = false;
        // With flicker off, a 10-point hit is expected to take the fuel timer from 25 to 23 and
        // leave hunger at 36.
        h.fuelTimer = 25;
        h.damage(10);
        assertEquals(36, h.hunger);
        assertEquals(23, h.fuelTimer);

        // Blinking keeps hunger at 36, yet the fuel timer still falls by 2 more, to 21.
        h.flicker = true;
        h.damage(10);
        assertEquals(36, h.hunger);
        assertEquals(21, h.fuelTimer);
    }

    @Test
    public void deathIsSetUpOnce() throws Exception {
        newGame();
        Hero h = hero();
        h.flicker = false;
        h.hunger = 2;
        long before = System.currentTimeMillis();
        // Hunger 2 less a hit of 8 must stop at 0 instead of going negative.
        h.damage(8);
        assertEquals(0, h.hunger);
        assertTrue(h.expired);
        assertEquals(2, h.state);
        assertTrue(h.deathTime >= before && h.deathTime <= System.currentTimeMillis());

        long died = h.deathTime;
        Thread.sleep(20);
        // The second lethal hit comes 20 ms later, so a reset death time would differ from the
        // first.
        h.damage(8);
        assertEquals(died, h.deathTime);
        assertEquals(2, h.state);
    }

    @Test
    public void ammoNeverGoesNegative() throws Exception {
        newGame();
        Hero h = hero();
        h.ammo = 1;
        h.useAmmo();
        assertEquals(0, h.weaponAmmo[1]);
        h.ammo = 0;
        h.useAmmo();
        assertEquals(59, h.weaponAmmo[0]);
    }
}
