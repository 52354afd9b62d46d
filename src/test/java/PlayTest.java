/*
 * Each test starts a new game with SELECT, then mixes key events with ticks the test runs itself,
 * moving the hero and units by hand to reach a case within a few frames; assertions then read
 * mode, stage, hero and unit fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A new game played through the canvas's keys and ticks.
 */
public class PlayTest extends GameTest {

    @Test
    public void newGameLoadsLevelOneWithTheHeroOnItsStartTile() throws Exception {
        newGame();
        assertEquals(0, game.mode);
        assertEquals(0, game.stage);
        assertEquals(1, game.world.startPos[0]);
        assertEquals(17, game.world.startPos[1]);
        // Start tile (1, 17) puts the foot point at 1 times 16 plus 16 and 17 times 16 plus 16,
        // that is 32 and 288.
        assertEquals(32, hero().x);
        assertEquals(288, hero().y);
        assertEquals(7, game.world.enemyCount);
        assertTrue(unit(7).selected);
        assertTrue(game.world.isFallGap(9, 6));
        assertTrue(game.world.hasTargetAt(7, 10));
        assertTrue(game.world.isWall(0, 5));
    }

    @Test
    public void theHeroWalksInEightDirectionsAndStopsAtWalls() throws Exception {
        newGame();
        placeHero(240, 240);
        keyDown(RIGHT);
        keyDown(UP);
        ticks(1);
        assertEquals(1, hero().direction);
        // One tick with RIGHT and UP held moves 4 on each axis, from 240 to 244 and to 236.
        assertEquals(244, hero().x);
        assertEquals(236, hero().y);
        keyUp(UP);
        ticks(20);
        keyUp(RIGHT);
        assertEquals(2, hero().direction);
        // Twenty more ticks at 4 would reach 324, but the wall holds him at 288 and the camera has
        // scrolled to the right edge of the 20-tile map.
        assertEquals(288, hero().x);
        assertEquals(236, hero().y);
        assertEquals(-(20 * 16 - GameCanvas.screenWidth), game.world.cameraX - game.world.scrollOffsetX);
    }

    @Test
    public void aShotSpendsAmmoAndHitsASoldier() throws Exception {
        newGame();
        hero().flicker = false;
        placeHero(160, 240);
        hero().direction = 2;
        Unit soldier = unit(11);
        soldier.x = 230;
        soldier.y = 205;
        keyDown(SELECT);
        ticks(1);
        keyUp(SELECT);
        // One tick with SELECT held fires once, leaving the first weapon slot at 59.
        assertEquals(59, hero().weaponAmmo[0]);
        ticks(20);
        assertEquals(4, soldier.health);
        assertEquals(3, hero().score);
        soldier.health = 2;
        // Sleeping out the first weapon's cooldown lets SELECT fire again; with health 2 this hit
        // kills, raising the score from 3 to 106 and leaving one coin.
        Thread.sleep(Config.cooldowns[0]);
        keyDown(SELECT);
        ticks(1);
        keyUp(SELECT);
        ticks(20);
        assertEquals(0, soldier.health);
        assertEquals(106, hero().score);
        assertEquals(1, game.world.countCoins());
    }

    @Test
    public void itemsGiveAmmoFoodShieldMagicFuelAndOpenAGate() throws Exception {
        newGame();
        placeHero(100, 250);
        hero().hunger = 10;
        int[] codes = { 2, 5, 6, 7, 10, 17 };
        Unit item = unit(5);
        for (int i = 0; i < codes.length; i++) {
            // The single item unit is retyped, revived and set beside the hero before each tick,
            // so each pass needs just one pickup.
            item.type = (byte) codes[i];
            item.health = 1;
            item.x = 90;
            item.y = 240;
            ticks(1);
            assertEquals(0, item.health);
        }
        assertEquals(20, hero().weaponAmmo[1]);
        assertEquals(29, hero().hunger);
        assertEquals(1, hero().shield);
        assertTrue(hero().magic[0]);
        assertEquals(25, hero().fuelTimer);
        assertEquals(6 * 2 + 5, hero().score);
        assertTrue(game.guarded);
        assertEquals(9 * 16, game.world.tileX);
        // The gate opens over time: three more ticks take its frame to 3.
        ticks(3);
        assertEquals(3, game.world.getGateFrame(9, 6));
    }

    @Test
    public void theExitLeadsToTheNextStage() throws Exception {
        newGame();
        hero().score = 40;
        Unit exit = unit(0);
        placeHero(exit.x + 10, exit.y + 10);
        // placeHero alone already switches the mode to 10; the next tick loads stage 1, adds 2 to
        // the score and returns the hero to the start pixel.
        assertEquals(10, game.mode);
        ticks(1);
        assertEquals(0, game.mode);
        assertEquals(1, game.stage);
        assertEquals(42, hero().score);
        assertEquals(32, hero().x);
        assertEquals(288, hero().y);
        assertTrue(unit(8).selected);
    }

    @Test
    public void turretAndSoldierShotsHurtTheHeroWhoBlinksBackOrTheGameEnds() throws Exception {
        newGame();
        hero().flicker = false;
        placeHero(160, 112);
        ticks(12);
        assertTrue(hero().hunger <= 38 - 3);
        hero().hunger = 2;
        placeHero(32, 240);
        Unit soldier = unit(11);
        soldier.x = 120;
        soldier.y = 210;
        // ticksUntil also sleeps 20 ms a tick, which lets wall-clock timing such as the death time
        // move on.
        assertTrue(ticksUntil(40, new Condition() {
            public boolean holds() {
                return hero().expired;
            }
        }));
        assertEquals(0, hero().hunger);
        assertTrue(ticksUntil(200, new Condition() {
            public boolean holds() {
                return !hero().expired;
            }
        }));
        // Respawning brings the hero back blinking, with hunger 38 and one life fewer.
        assertTrue(hero().flicker);
        assertEquals(38, hero().hunger);
        assertEquals(GameCanvas.LIVES - 1, hero().lives);
        hero().lives = 0;
        hero().flicker = false;
        hero().damage(100);
        // With no lives left, a lethal hit ends at the menu, mode 1, with no kept game.
        assertTrue(ticksUntil(200, new Condition() {
            public boolean holds() {
                return game.mode == 1;
            }
        }));
        assertFalse(game.hasExtraData);
    }

    @Test
    public void theMagicOfItsColourOpensAGate() throws Exception {
        newGame();
        placeHero(152, 120);
        keyDown(UP);
        ticks(6);
        // Six ticks walking up from (152, 120) make no headway; with magic 0 set, he passes on to
        // tile row 4 or above.
        assertEquals(120, hero().y);
        hero().magic[0] = true;
        ticks(16);
        keyUp(UP);
        assertTrue(hero().tileY <= 4);
    }

    @Test
    public void theLastStageEndsInBurstsWhenItsThreePartsFall() throws Exception {
        newGame();
        game.stage = 5;
        game.startStage();
        Unit exit = unit(0);
        placeHero(exit.x + 10, exit.y + 10);
        ticks(1);
        assertEquals(6, game.stage);
        hero().flicker = false;
        Unit part = unit(15);
        placeHero(70, 150);
        hero().direction = 0;
        keyDown(SELECT);
        ticks(1);
        keyUp(SELECT);
        ticks(20);
        assertEquals(18, part.health);
        for (int i = 0; i < 3; i++) {
            // Zeroing the health of the three units listed in pendingIndices makes the next tick
            // start the finale, which ends at the menu.
            game.world.enemies[game.world.pendingIndices[i]].health = 0;
        }
        ticks(1);
        assertEquals(GameCanvas.MODE_FINALE, game.mode);
        assertTrue(ticksUntil(400, new Condition() {
            public boolean holds() {
                return game.mode == 1;
            }
        }));
    }
}
