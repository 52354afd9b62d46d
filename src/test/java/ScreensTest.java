/*
 * Drives the menu from launch by key presses and checks screens through the mode, menu screen id
 * and static high-score arrays; the last test leaves a game, reloads it through a new HighScores
 * from the record store and plays it to its end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The start, the menu, the high-score table, the name entry, the minimap and a kept game.
 */
public class ScreensTest extends GameTest {

    @Test
    public void startSavesDefaultsAndShowsTheMenu() throws Exception {
        RecordStore store = RecordStore.openRecordStore("specialwarriorsms", false);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // Record 1 already exists at launch and starts with the int 1.
        assertEquals(1, record.readInt());
        assertEquals(1, game.mode);
        assertEquals(0, game.menu.screenId);
        assertEquals("Arlo", HighScores.names[0]);
    }

    @Test
    public void menuOpensTheTableAndASoftKeyGoesBack() throws Exception {
        press(DOWN);
        press(SELECT);
        assertEquals(Menu.TABLE, game.menu.screenId);
        ticks(1);
        press(SOFT_RIGHT);
        assertEquals(0, game.menu.screenId);
        assertEquals(1, game.mode);
    }

    @Test
    public void aRankingScoreAsksForANameThatGoesIntoTheTable() throws Exception {
        newGame();
        hero().score = 5000;
        hero().lives = 0;
        hero().flicker = false;
        hero().damage(100);
        assertTrue(ticksUntil(200, new Condition() {
            public boolean holds() {
                return game.mode == GameCanvas.MODE_NAME;
            }
        }));
        press(Canvas.KEY_NUM2);
        press(SOFT_LEFT);
        assertEquals(Menu.TABLE, game.menu.screenId);
        // 5000 lies between 5120 and 4096, so it takes index 5, moving 3072 to index 7 and
        // dropping 2048; one NUM2 press makes the entered name Playea.
        assertEquals(5000, HighScores.scores[5]);
        assertEquals("Playea", HighScores.names[5]);
        assertEquals(3072, HighScores.scores[7]);
    }

    @Test
    public void minimapShowsTheLevelAndItsInfoRows() throws Exception {
        newGame();
        press(SOFT_LEFT);
        assertEquals(GameCanvas.MODE_MAP, game.mode);
        assertEquals(4, game.mapView.messageCount);
        assertEquals("" + hero().hunger, game.mapView.messages[3]);
        ticks(1);
        press(SOFT_LEFT);
        // A second SOFT_LEFT hides the info rows and relabels the left button with string 88.
        assertFalse(game.mapView.showMessages);
        assertEquals(game.getString(88), game.mapView.leftButton.label);
        press(SOFT_RIGHT);
        assertEquals(0, game.mode);
    }

    @Test
    public void aKeptGameComesBackThroughARecordLoad() throws Exception {
        newGame();
        placeHero(100, 250);
        // Walking down to the bottom edge shifts the camera's look-ahead.
        keyDown(DOWN);
        ticks(8);
        keyUp(DOWN);
        hero().score = 77;
        unit(11).health = 0;
        // SOFT_RIGHT leaves to the menu and keeps the game; stage and score are then changed so
        // that only the reload below can restore them.
        press(SOFT_RIGHT);
        assertEquals(1, game.mode);
        assertTrue(game.hasExtraData);
        game.stage = 3;
        hero().score = 0;
        // A new HighScores loads the kept game back into the running canvas: stage 0, score 77, x
        // 100 and the dead soldier.
        new HighScores();
        assertNotNull(hero());
        assertEquals(0, game.stage);
        assertEquals(77, hero().score);
        assertEquals(100, hero().x);
        assertEquals(0, unit(11).health);
        game.highScores.writeToGame();
        // With a kept game, the DOWN and SELECT that opened the table in the menu test now resume
        // play.
        press(DOWN);
        press(SELECT);
        assertEquals(0, game.mode);
        ticks(1);
        // The camera was last set while walking down, yet the hero's sprite must lie wholly
        // between the screen top and the HUD.
        assertTrue(hero().displayY >= 0 && hero().displayY + game.objects.heroSprite.getHeight()
                <= GameCanvas.screenHeight - game.hudLeftImage.getHeight());
        hero().lives = 0;
        hero().flicker = false;
        hero().damage(100);
        ticksUntil(200, new Condition() {
            public boolean holds() {
                return game.mode != 0;
            }
        });
        // Once that game has ended, loading again finds no kept game.
        new HighScores();
        assertFalse(game.hasExtraData);
    }
}
