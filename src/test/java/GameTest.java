import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet in MicroEmulator's headless host (record store in memory, new each start)
 * and drives its canvas by key events and by the ticks and paints of its loop, which the test
 * runs itself.
 */
public abstract class GameTest {
    /**
     * Raw key codes go to the display as they stand; digit and star keys use the Canvas constants
     * instead.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SELECT = -5;

    protected GameCanvas game;
    protected Graphics screen;

    @Before
    public void startMidlet() throws Exception {
        // The headless host starts the MIDlet; the flush returns only once the startup events
        // queued so far have run.
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "Midlet" });
        flush();
        // Pausing leaves ticks and paints to the test. The sleep lets a tick already under way
        // finish before the canvas is taken.
        Midlet.app.pauseApp();
        Thread.sleep(150);
        game = Midlet.app.canvas;
        // An offscreen image of screen size, so paint runs its full path without drawing on the
        // display.
        screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight).getGraphics();
    }

    static void flush() throws InterruptedException {
        // callSerially runs after every event queued before it, so once the latch opens, earlier
        // key events have been handled. Waiting is capped at 5 s so a stuck event thread fails the
        // test instead of hanging it.
        final CountDownLatch done = new CountDownLatch(1);
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.getDisplay().callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        if (!done.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("event thread stuck");
        }
    }

    static void keyDown(int key) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        flush();
    }

    static void keyUp(int key) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        flush();
    }

    static void press(int key) throws InterruptedException {
        keyDown(key);
        keyUp(key);
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) {
            game.tick();
            game.paint(screen);
        }
    }

    // Ticks until the condition holds or the count runs out; returns whether it held.
    boolean ticksUntil(int count, Condition condition) throws Exception {
        for (int i = 0; i < count; i++) {
            if (condition.holds()) {
                return true;
            }
            ticks(1);
            // Steps timed by the clock, not by ticks, need real time to pass between ticks.
            Thread.sleep(20);
        }
        // Checked once more after the last tick, so that tick can still make it hold.
        return condition.holds();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    void newGame() throws InterruptedException {
        press(SELECT);
    }

    Hero hero() {
        return game.objects.hero;
    }

    Unit unit(int type) {
        for (int i = 0; i < game.world.enemyCount; i++) {
            if (game.world.enemies[i].type == type) {
                return game.world.enemies[i];
            }
        }
        throw new AssertionError("no unit of type " + type);
    }

    // Puts the hero's foot point at x, y and takes the camera with him.
    void placeHero(int x, int y) {
        // prevX and prevY move too, so no step from the old place remains. updateTile then takes
        // the tile from the new point.
        hero().x = hero().prevX = x;
        hero().y = hero().prevY = y;
        hero().updateTile();
        game.world.centerCamera(x, y);
    }
}
