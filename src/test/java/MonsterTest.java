import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MonsterTest extends GameTest {
    private Monster shoot(int x, int y, int owner) {
        Monster shot = new Monster(game.objects, (byte) 1, (byte) 2, x, y, (byte) owner, (byte) 0);
        // A single move resolves the hit, so the damage shows at once.
        shot.move(null);
        return shot;
    }

    @Test
    public void aShotHitsOnlyInsideTheHerosBox() throws Exception {
        newGame();
        placeHero(160, 240);
        hero().flicker = false;
        // Point of the shot's offset from the hero's foot, owner, hit. Owner 1 is drawn at
        // (0, -8) from the shot's point, owner 2 going right at (8, -12); the shot first moves 8.
        int[][] shots = { { -12, 0, 1, 1 }, { 12, -30, 1, 1 }, { 12, 0, 2, 1 }, { -13, 0, 1, 0 },
                { 13, 0, 1, 0 }, { 0, 1, 1, 0 }, { 0, -31, 1, 0 } };
        for (int[] s : shots) {
            // Hunger is reset for every shot so each check stands alone.
            hero().hunger = 38;
            int dx = s[2] == 1 ? 0 : 8;
            int dy = s[2] == 1 ? -8 : -12;
            shoot(160 + s[0] - 8 - dx, 240 + s[1] - dy, s[2]);
            assertEquals("shot at " + s[0] + "," + s[1], 38 - 3 * s[3], hero().hunger);
        }
    }

    @Test
    public void aShotStopsWithinADoubledStepAndFiveOfItsEnd() throws Exception {
        newGame();
        // Going right along row 7 the shot ends at the wall at x 304.
        Monster shot = shoot(284, 120, 1);
        assertEquals(304, shot.endX);
        assertEquals(true, shot.blocked);
        // From 284 the end is 20 away, within 2 * 8 + 5 = 21, so the shot is blocked. From 280 it
        // is 24 away.
        assertEquals(false, shoot(280, 120, 1).blocked);
    }
}
