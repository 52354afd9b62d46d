import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapViewTest extends GameTest {
    @Test
    public void mapPointsScaleToTheViewBeforeDividing() throws Exception {
        newGame();
        MapView view = new MapView(game.world.collision, 132, 100, 16, 16, false);
        // 160 * 132 / 320 = 66 and 100 * 100 / 320 = 31. Dividing first would give 0.
        assertEquals(66 + view.mapOffsetX, view.mapXToScreen(160));
        assertEquals(31 + view.mapOffsetY, view.mapYToScreen(100));
        // A map twice as wide as it is tall: terrain is indexed by column, then row.
        view = new MapView(new boolean[20][10], 132, 100, 16, 16, false);
        // 10 rows are 160 pixels tall, so 160 * 100 / 160 = 100.
        assertEquals(100 + view.mapOffsetY, view.mapYToScreen(160));
    }
}
