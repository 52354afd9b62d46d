/*
 * Works the shared static high-score arrays: ranking a score against the defaults, inserting at a
 * rank, and recovering from a damaged record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class HighScoresTest extends GameTest {
    @Test
    public void aTieRanksAboveTheOlderEntryAndBelowAllGivesMinusOne() {
        game.highScores.resetDefaults();
        // The defaults hold 8192 at index 1, so a tie takes that index and pushes the older entry
        // down; 2048 is the last of eight, and anything lower gets no rank.
        assertEquals(1, game.highScores.findRank(8192));
        assertEquals(7, game.highScores.findRank(2048));
        assertEquals(-1, game.highScores.findRank(2047));
    }

    @Test
    public void insertingShiftsLowerEntriesDownAndDropsTheLast() {
        game.highScores.resetDefaults();
        game.highScores.insertEntry(2, "Zed", 7500, (byte) 3);
        assertArrayEquals(new String[] { "Arlo", "Bexa", "Zed", "Corin", "Dalia", "Emrik", "Fenna", "Gusti" },
                HighScores.names);
        assertArrayEquals(new int[] { 9216, 8192, 7500, 7168, 6144, 5120, 4096, 3072 }, HighScores.scores);
        assertArrayEquals(new byte[] { 7, 6, 3, 5, 4, 3, 2, 1 }, HighScores.levels);
    }

    @Test
    public void aBrokenRecordFallsBackToTheDefaultsAndSavesThem() throws Exception {
        // Record 1 is overwritten with three bytes, too short to load.
        RecordStore rs = RecordStore.openRecordStore("specialwarriorsms", true);
        rs.setRecord(1, new byte[] { 1, 2, 3 }, 0, 3);
        rs.closeRecordStore();
        HighScores.names[0] = "X";
        HighScores.scores[0] = 1;
        game.highScores.stage = 5;

        HighScores table = new HighScores();
        assertEquals(1, table.stage);
        assertEquals("Arlo", HighScores.names[0]);
        assertEquals(9216, HighScores.scores[0]);

        // A second load bringing back 9216 shows that the first one wrote the defaults over the
        // broken record.
        HighScores.scores[0] = 1;
        new HighScores();
        assertEquals(9216, HighScores.scores[0]);
    }
}
