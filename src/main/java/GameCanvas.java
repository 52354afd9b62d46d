/*
 * Runs the game on a thread of its own: each pass of run calls tick, which advances whatever the
 * current mode needs, then repaints through the same mode and sleeps out the rest of the tick. Key
 * events only set the movement and fire flags, or act on the menu, name entry and minimap, so play
 * itself changes only inside tick. A stage starts through startStage, which loads the map, clears
 * shots and respawns the hero before the bars are measured. saveState and loadState write and read
 * the stage, the hero and the map in one fixed order that must stay matched.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's screen and its loop. Modes: 0 play, 1 the menu (2 while it is built), 3 the name
 * entry, 4 the minimap, 5 the closing bursts of stage 6, 10 the level end.
 */
public class GameCanvas extends Canvas implements Runnable {
    static final int MODE_NAME = 3;
    static final int MODE_MAP = 4;
    static final int MODE_FINALE = 5;
    /**
     * Target length of one loop pass in milliseconds; run sleeps for whatever remains of it, never
     * less than 10.
     */
    static final int TICK = 60;
    // How long a guard switch or a freed unit holds the camera, and a fallen hero lies.
    static final int HOLD_TIME = 2000;
    /**
     * How long after hero.deathTime tick waits before reset(true) either brings the hero back or
     * ends the game.
     */
    static final int REVIVE_TIME = 1500;
    // A new game's lives beside the one played; Hero.reset(true) takes one a death.
    static final byte LIVES = 2;
    /**
     * Only on this stage do the three pending flags start the finale.
     */
    static final int LAST_STAGE = 6;
    /**
     * Full width in pixels of each HUD bar; the compute methods scale a value into the range 0 to
     * this.
     */
    static final int BAR_WIDTH = 50;
    /**
     * Text number of the prompt shown above the name entry.
     */
    static final int TEXT_NAME = 30;

    /**
     * Set by the constructor so that other classes reach the one canvas without holding a
     * reference.
     */
    public static GameCanvas instance;
    public static int screenWidth;
    public static int screenHeight;

    public Font font = Font.getDefaultFont();
    public LevelMap world;
    public ObjectLayer objects;
    public Messenger messenger = new Messenger();
    public Menu menu = new Menu();
    public HighScores highScores;
    public MapView mapView;
    /**
     * Starts at 2, so tick does nothing and paint draws only the black fill until showMenu sets 1.
     */
    public int mode = 2;
    /**
     * Read and cleared at the start of tick; together with mode 10 it moves play on to the next
     * stage.
     */
    public boolean modeChanged;
    /**
     * While set, tick only refreshes the layers until HOLD_TIME has passed since guardStart, then
     * recentres the camera on the hero.
     */
    public boolean guarded;
    public long guardStart;
    /**
     * Works like guarded, but is timed from pauseStart.
     */
    public boolean pendingRedraw;
    public long pauseStart;
    /**
     * Held-key flags: set on press and cleared on release or by releaseKeys.
     */
    public boolean movingLeft;
    public boolean movingRight;
    public boolean movingUp;
    public boolean movingDown;
    public boolean fire1;
    public boolean fire2;
    public byte difficulty;
    public int stage;
    public int levelIndex;
    public int totalScore;
    public int splashStage;
    public int coins;
    /**
     * Whether a kept game exists; Menu offers Continue only while this is true.
     */
    public boolean hasExtraData;
    public boolean soundOn;
    public String statusText = " ";
    public Image tileImage;
    public TiledSprite patternSprite;
    public Image hudLeftImage;
    public Image backgroundImage;
    /**
     * Indexed by the number before '=' in texts.txt, so those numbers must stay below 100.
     */
    private final String[] texts = new String[100];
    /**
     * Bar lengths in pixels, recomputed only by the compute methods, not on every frame.
     */
    private int energyWidth;
    private int ammoWidth;
    private int fuelWidth;
    /**
     * When the hero last fired, checked against the shot cooldown in tick.
     */
    private long lastShot;
    /**
     * The loop thread; run keeps going only while this still names its own thread, so stop ends
     * the loop by setting it to null.
     */
    private Thread loop;

    public GameCanvas() {
        instance = this;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Texts are read here, before init, so the menu has them when it is first painted.
        readTexts();
    }

    /**
     * Builds the level map with the sprites, then reads the record store, which may hand a kept
     * game to loadState, and shows the menu.
     */
    void init() {
        // The map must exist before writeToGame, because a kept game is loaded into it.
        world = new LevelMap();
        highScores = new HighScores();
        highScores.writeToGame();
        showMenu();
    }

    // The full screen size is known only once the canvas shows.
    protected void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        // objects is null until loadSprites runs; ObjectLayer copies the static sizes when it is
        // built, so earlier changes still reach it.
        if (objects != null) {
            objects.screenWidth = width;
            objects.screenHeight = height;
        }
    }

    void start() {
        loop = new Thread(this);
        loop.start();
    }

    void stop() {
        loop = null;
    }

    public void run() {
        Thread me = Thread.currentThread();
        // Ends once stop clears loop, or once start replaces it with a newer thread.
        while (loop == me) {
            long start = currentTime();
            tick();
            repaint();
            serviceRepaints();
            // Time left in the tick. For example, a pass of 45 ms sleeps 15 ms, while one of 55 ms
            // or longer sleeps the 10 ms floor so the thread still yields.
            long wait = TICK - (currentTime() - start);
            try {
                Thread.sleep(wait > 10 ? wait : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public static InputStream openResource(Class owner, String name) {
        return owner.getResourceAsStream(name);
    }

    /**
     * True when the running canvas is not the one the MIDlet shows; the hero then neither saves
     * nor paints.
     */
    public static boolean integrityOk9() {
        return Midlet.app == null || Midlet.app.canvas != instance;
    }

    /**
     * True when the loaded map's tiles do not match its size; input, respawn and the layer and
     * unit rules then stop.
     */
    public static boolean integrityOk12() {
        LevelMap map = instance.world;
        int[] tiles = LevelMap.getTileIndices(map);
        return tiles == null || tiles.length != map.mapWidth * map.mapHeight;
    }

    public void loadSprites() {
        Midlet app = Midlet.app;
        tileImage = app.loadImage(0);
        // 16 by 16 frames cut from image 0.
        patternSprite = new TiledSprite(tileImage, 16, 16);
        hudLeftImage = app.loadImage(1);
        backgroundImage = app.loadImage(2);
        // Built last, because ObjectLayer loads its own images and reads the screen size.
        objects = new ObjectLayer(this);
    }

    // Texts come from /texts.txt, a line "n=text" each.
    private void readTexts() {
        try {
            // The whole file is read byte by byte, then split on newlines; trim also drops a '\r'
            // left by CRLF line endings.
            InputStream in = openResource(getClass(), "/texts.txt");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1; b = in.read()) {
                out.write(b);
            }
            in.close();
            String all = new String(out.toByteArray(), "UTF-8");
            for (int start = 0, end; start < all.length(); start = end + 1) {
                end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                String line = all.substring(start, end).trim();
                int split = line.indexOf('=');
                // split > 0 skips lines with no '=' or with '=' first. For example, "20=New game"
                // stores "New game" at index 20. The part before '=' must parse as an int.
                if (split > 0) {
                    texts[Integer.parseInt(line.substring(0, split))] = line.substring(split + 1);
                }
            }
        } catch (IOException e) {
        }
    }

    public String getString(int n) {
        // Null for any number that texts.txt does not define.
        return texts[n];
    }

    public void drawShadowedText(Graphics g, String text, int x, int y, int anchor, int colour) {
        // A black copy drawn one pixel down and right, under the coloured text, forms the shadow.
        g.setColor(0);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(colour);
        g.drawString(text, x, y, anchor);
    }

    public void computeEnergy() {
        // A hunger of 38 fills the bar; for example, 19 gives 19*50/38 = 25 pixels.
        energyWidth = objects.hero.hunger * BAR_WIDTH / 38;
    }

    public void computeAmmoBar() {
        Hero hero = objects.hero;
        // The ammo is taken as a fraction of the slot's maximum from ammoTable row 0; for example,
        // 30 of 60 in slot 0 gives 25 pixels.
        ammoWidth = hero.weaponAmmo[hero.ammo] * BAR_WIDTH / Constants.ammoTable[0][hero.ammo];
    }

    public void computeFuelBar(int fuel) {
        // A fuel of 25 fills the bar; for example, 10 gives 20 pixels.
        fuelWidth = fuel * BAR_WIDTH / 25;
    }

    public void showMenu() {
        // Mode 2 keeps tick idle and paint blank while the menu fields are reset; then 1 shows the
        // menu.
        mode = 2;
        // Clears any key still held in play, so it is not still down when play resumes.
        releaseKeys();
        menu.screenId = 0;
        menu.subState = 0;
        menu.pageIndex = 0;
        menu.scrollOffset = 0;
        mode = 1;
    }

    void choose(int item) {
        switch (item) {
            case Menu.NEW_GAME:
                newGame();
                break;
            case Menu.CONTINUE:
                // Resumes the game that is still in memory.
                mode = 0;
                break;
            case Menu.HIGH_SCORES:
                menu.screenId = Menu.TABLE;
                break;
            // Exit, and any other item, ends the MIDlet.
            default:
                Midlet.app.destroyApp(true);
                Midlet.app.notifyDestroyed();
                break;
        }
    }

    /**
     * A new game begins at the stored level index with a new hero; it replaces a kept game.
     */
    void newGame() {
        hasExtraData = false;
        // stage is always one less than levelIndex; for example, levelIndex 3 starts stage 2.
        stage = levelIndex - 1;
        objects.hero = new Hero(objects, 0, 0, (byte) 4);
        objects.hero.lives = LIVES;
        startStage();
    }

    void startStage() {
        // Order matters: load the map, drop the last stage's shots, mark pursuers, then respawn
        // the hero before the bars read his values.
        world.loadLevel(stage);
        objects.clearShots();
        world.markPursuers();
        objects.hero.respawn();
        updateBars();
        mode = 0;
    }

    /**
     * Recomputes all three HUD bars from the hero's current values.
     */
    private void updateBars() {
        computeEnergy();
        computeAmmoBar();
        computeFuelBar(objects.hero.fuelTimer);
    }

    // Leaving a game for the menu keeps it in the record store.
    void keepGame() {
        // Setting this also makes Continue appear in the menu.
        hasExtraData = true;
        highScores.readFromGame();
        highScores.save();
        showMenu();
    }

    // The game's end drops a kept game; a score that ranks asks for the player's name.
    void gameOver() {
        // Cleared before saving, so the menu no longer offers Continue.
        hasExtraData = false;
        highScores.readFromGame();
        highScores.save();
        // A negative rank means the score does not enter the table, so the game goes straight to
        // the menu.
        if (highScores.findRank(objects.hero.score) >= 0) {
            releaseKeys();
            statusText = getString(TEXT_NAME);
            mode = MODE_NAME;
        } else {
            showMenu();
        }
    }

    public void saveState(DataOutputStream stream) throws IOException {
        // The write order stage, hero, map must match the reads in loadState.
        stream.writeInt(stage);
        objects.hero.save(stream);
        world.saveState(stream);
    }

    public void loadState(DataInputStream stream) throws IOException {
        stage = stream.readInt();
        // The level is loaded first so the map state read afterwards applies to it; shots from the
        // previous game are dropped.
        world.loadLevel(stage);
        objects.clearShots();
        objects.hero = new Hero(objects, 0, 0, (byte) 4);
        objects.hero.load(stream);
        world.loadState(stream);
        // The record keeps the camera but not its look-ahead: centre it on the hero again.
        world.centerCamera(objects.hero.x, objects.hero.y);
        updateBars();
    }

    void openMap(boolean showMessages) {
        Hero hero = objects.hero;
        // The minimap is a square three quarters of the screen width.
        int size = screenWidth * 3 / 4;
        releaseKeys();
        mapView = new MapView(world.collision, size, size, 16, 16, showMessages);
        // Four lines in this order: score, ammo of the current slot, shield and hunger.
        mapView.addMessage("" + hero.score);
        mapView.addMessage("" + hero.weaponAmmo[hero.ammo]);
        mapView.addMessage("" + hero.shield);
        mapView.addMessage("" + hero.hunger);
        mode = MODE_MAP;
    }

    private void releaseKeys() {
        movingLeft = movingRight = movingUp = movingDown = fire1 = fire2 = false;
    }

    void tick() {
        // Starting the next stage runs startStage, which sets mode 0 again.
        if (modeChanged) {
            modeChanged = false;
            if (mode == 10) {
                stage++;
                startStage();
            }
        }
        // The finale hands over to gameOver once its last burst is no longer active.
        if (mode == MODE_FINALE && !world.bursts[world.bursts.length - 1].active) {
            gameOver();
        }
        // Only play mode goes beyond this point.
        if (mode != 0) {
            return;
        }
        long now = currentTime();
        Hero hero = objects.hero;
        // For example, with guardStart 1000 the hold lasts while now is below 3000; after that the
        // camera returns to the hero.
        if (guarded || pendingRedraw) {
            if (now - (guarded ? guardStart : pauseStart) < HOLD_TIME) {
                world.refreshLayers();
                return;
            }
            guarded = false;
            pendingRedraw = false;
            world.centerCamera(hero.x, hero.y);
        }
        // After REVIVE_TIME a fallen hero is reset; a false return means no lives are left, so the
        // game ends.
        if (hero.expired && now - hero.deathTime >= REVIVE_TIME) {
            if (!hero.reset(true)) {
                gameOver();
                return;
            }
        }
        hero.applyInput();
        // The camera moves opposite to the hero's step, so a hero moving right by 4 pixels calls
        // moveCameraLeft(4).
        if (hero.x > hero.prevX) {
            world.moveCameraLeft(hero.x - hero.prevX);
        } else if (hero.x < hero.prevX) {
            world.moveCameraRight(hero.prevX - hero.x);
        }
        if (hero.y > hero.prevY) {
            world.moveCameraUp(hero.y - hero.prevY);
        } else if (hero.y < hero.prevY) {
            world.moveCameraDown(hero.prevY - hero.y);
        }
        hero.updateTile();
        // updateTile can leave play mode, and then the rest of the tick is skipped.
        if (mode != 0) {
            return;
        }
        // Pickups and contacts use the tile the hero is now on, before units and layers update.
        world.markCollected(hero.tileX, hero.tileY, hero.magic);
        world.checkContacts(hero.tileX, hero.tileY);
        world.updateEntities(hero.visible);
        world.refreshLayers();
        world.tickPending();
        // Either fire key shoots while the hero is alive, his slot has ammo and 250 ms have
        // passed; the slot number is the shot type, and owner 0 marks the hero.
        if ((fire1 || fire2) && !hero.expired && hero.weaponAmmo[hero.ammo] > 0 && now - lastShot >= Config.cooldowns[0]) {
            lastShot = now;
            objects.addShot(hero.ammo, hero.direction, hero.x, hero.y, (byte) 0, (byte) 0);
            hero.useAmmo();
            hero.showEffect = true;
        }
        coins = world.countCoins();
        // enemyCount > 0 guards the index into enemies when no units exist.
        if (coins == world.coinCount && world.enemyCount > 0 && world.enemies[world.selectedEnemy].selected) {
            world.onCaught();
        }
        // On the last stage, the three pending flags together build the tile grid and start the
        // finale.
        if (stage == LAST_STAGE && world.pendingFlags[0] && world.pendingFlags[1] && world.pendingFlags[2]) {
            world.createTileGrid();
            mode = MODE_FINALE;
        }
    }

    protected void paint(Graphics g) {
        // The clip is reset here and again before the HUD, so no clip left from earlier drawing
        // cuts them.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        switch (mode) {
            case 0:
            // The level-end mode and the finale still draw the play field beneath them.
            case 10:
            case MODE_FINALE:
                paintPlay(g);
                break;
            case 1:
                menu.paint(g);
                break;
            case MODE_NAME:
                drawShadowedText(g, statusText, screenWidth >> 1, screenHeight >> 2, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
                highScores.paintNameInput(g);
                break;
            case MODE_MAP:
                Hero hero = objects.hero;
                mapView.paint(g);
                mapView.drawUnits(g, world.enemies);
                mapView.drawFrameAtTile(g, hero.x, hero.y, 1);
                mapView.drawTileIcon(g, world.endPos[0], world.endPos[1]);
                break;
            // Mode 2 leaves only the black fill.
            default:
                break;
        }
    }

    private void paintPlay(Graphics g) {
        // Drawn back to front: background, map, units, layer sprites, shots, hero, then the HUD
        // and messages on top.
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        world.paintMap(g);
        for (int i = 0; i < world.enemyCount; i++) {
            world.enemies[i].paint(g, world);
        }
        world.paintSprites(g);
        objects.paintShots(g);
        objects.hero.paint(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        paintHud(g);
        messenger.paint(g);
        if (mode == MODE_FINALE) {
            world.paintTileGrid(g);
        }
    }

    // The HUD: its image, then the energy, ammo and fuel bars and the score.
    private void paintHud(Graphics g) {
        // The HUD is a strip along the bottom, as tall as its image; the bars start 4 pixels right
        // of the image.
        int top = screenHeight - hudLeftImage.getHeight();
        int left = hudLeftImage.getWidth() + 4;
        g.setColor(0);
        g.fillRect(0, top, screenWidth, screenHeight - top);
        g.drawImage(hudLeftImage, 0, top, Graphics.TOP | Graphics.LEFT);
        int[] widths = { energyWidth, ammoWidth, fuelWidth };
        int[] colours = { 0x00C000, 0xE0C000, 0x4080FF };
        for (int i = 0; i < 3; i++) {
            g.setColor(0x404040);
            // Each bar is a grey track of full width with the coloured fill over it; the bars sit
            // 6 pixels apart.
            g.fillRect(left, top + 3 + i * 6, BAR_WIDTH, 4);
            g.setColor(colours[i]);
            g.fillRect(left, top + 3 + i * 6, widths[i], 4);
        }
        drawShadowedText(g, "" + objects.hero.score, screenWidth - 2, top + 2, Graphics.TOP | Graphics.RIGHT, 0xFFFFFF);
    }

    protected void keyPressed(int keyCode) {
        onKey(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        onKey(keyCode, false);
    }

    private void onKey(int keyCode, boolean down) {
        int action = 0;
        // getGameAction throws for key codes it cannot map; action then stays 0 and only keyCode
        // is checked.
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        // Play sees both presses and releases, since movement follows held keys; other modes act
        // only on presses.
        if (mode == 0) {
            playKey(keyCode, action, down);
        } else if (!down) {
            return;
        } else if (mode == 1) {
            menu.keyPressed(keyCode, action);
        } else if (mode == MODE_NAME) {
            highScores.handleInput(keyCode);
        } else if (mode == MODE_MAP) {
            // The left soft key reopens the map with the messages toggled; the right one returns
            // to play.
            if (keyCode == -6) {
                openMap(!mapView.showMessages);
            } else if (keyCode == -7) {
                mode = 0;
            }
        }
    }

    // Arrows or 2, 4, 6, 8 walk while held; 5 or select and 0 fire; * changes the weapon; the
    // left soft key opens the minimap and the right one keeps the game and opens the menu.
    private void playKey(int keyCode, int action, boolean down) {
        // The checks stop at the first match, so a key that is both a number and an action counts
        // only once; its release clears the same flag.
        if (keyCode == KEY_NUM2 || action == UP) {
            movingUp = down;
        } else if (keyCode == KEY_NUM8 || action == DOWN) {
            movingDown = down;
        } else if (keyCode == KEY_NUM4 || action == LEFT) {
            movingLeft = down;
        } else if (keyCode == KEY_NUM6 || action == RIGHT) {
            movingRight = down;
        } else if (keyCode == KEY_NUM5 || action == FIRE) {
            fire1 = down;
        } else if (keyCode == KEY_NUM0) {
            fire2 = down;
        } else if (down && keyCode == KEY_STAR) {
            objects.hero.nextAmmo();
        } else if (down && keyCode == -6) {
            openMap(true);
        } else if (down && keyCode == -7) {
            keepGame();
        }
    }
}
