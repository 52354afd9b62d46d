/*
 * Covers the level map: a saved state that must undo unit, camera and gate changes, line-of-sight
 * checks, camera clamping at the map's edges, and the packed tile values. Tile arrays are indexed
 * by column plus row times 20.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class LevelMapTest extends GameTest {
    @Test
    public void loadStateRestoresUnitsCellsAndCamera() throws Exception {
        newGame();
        LevelMap map = game.world;
        Unit soldier = unit(Unit.SOLDIER);
        soldier.x = 77;
        soldier.health = 3;
        map.cameraX = -40;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        map.saveState(new DataOutputStream(bytes));

        // Each saved value is changed here, so the checks after loadState prove it restores them.
        soldier.x = 5;
        soldier.health = 0;
        map.cameraX = 0;
        map.hasTileOfKind((byte) 17); // closes the gate at (9, 5)
        // After two refreshes the gate's lower cell shows frame 2 and is not pushable.
        map.refreshLayers();
        map.refreshLayers();
        assertEquals(2, map.getGateFrame(9, 6));
        assertFalse(map.isPushable(9, 6));

        map.loadState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(77, soldier.x);
        assertEquals(3, soldier.health);
        assertEquals(-40, map.cameraX);
        assertEquals(0, map.getGateFrame(9, 6));
        assertTrue(map.isPushable(9, 6));
    }

    @Test
    public void lineOfSightReportsAWallOnTheWay() throws Exception {
        newGame();
        // The line up column x 160 is expected to cross a wall, while row y 120 from x 32 to 288
        // is clear.
        assertTrue(game.world.isLineBlocked(160, 120, 160, 40));
        assertFalse(game.world.isLineBlocked(32, 120, 288, 120));
    }

    @Test
    public void cameraStaysWithinTheMap() throws Exception {
        newGame();
        LevelMap map = game.world;
        map.centerCamera(160, 160);
        // Camera offsets are negative shifts, so centring on x 160 gives half the view width minus
        // 160; the other calls clamp to the top-left and bottom-right bounds, and the lower bound
        // adds the HUD height less 16.
        assertEquals(LevelMap.viewWidth / 2 - 160, map.cameraX);
        map.centerCamera(0, 0);
        assertEquals(0, map.cameraX);
        assertEquals(game.backgroundImage.getHeight(), map.cameraY);
        map.centerCamera(320, 320);
        assertEquals(LevelMap.viewWidth - map.worldPixelWidth, map.cameraX);
        assertEquals(LevelMap.viewHeight - map.worldPixelHeight - game.hudLeftImage.getHeight() + 16, map.cameraY);
    }

    @Test
    public void tileValuesCarryKindIdAndCell() throws Exception {
        newGame();
        int[] tiles = LevelMap.getTileIndices(game.world);
        int top = tiles[9 + 5 * 20];
        int bottom = tiles[9 + 6 * 20];
        // The low byte holds the kind, bits 8 to 19 an id and the bits above a shared value; both
        // gate cells have kind 2, ids 33 and 34 and equal upper bits.
        assertEquals(2, top & 255);
        assertEquals(2, bottom & 255);
        assertEquals(33, top >> 8 & 0xFFF);
        assertEquals(34, bottom >> 8 & 0xFFF);
        assertEquals(top >> 20, bottom >> 20);
        for (int i = 0; i < 4; i++) {
            // The turrets fill columns 6 and 7 of rows 9 and 10; for i 3 the index is 7 plus 10
            // times 20, that is 207, and the id is 84.
            int turret = tiles[6 + i % 2 + (9 + i / 2) * 20];
            assertEquals(5, turret & 255);
            assertEquals(81 + i, turret >> 8 & 0xFFF);
            assertEquals(0, turret >> 20);
        }
        assertEquals(2 << 8, tiles[0]);
        assertArrayEquals(new int[] { 1, 17 }, game.world.findTile(127));
        assertArrayEquals(new int[] { 8, 2 }, game.world.endPos);
    }
}
