/*
 * Holds the hero and the live shots over the play field, with the sprite sheets they draw from,
 * and gives them access to the canvas and the map. Shots are kept in a vector: addShot appends
 * one, paintShots moves, draws and drops them once per frame, and clearShots empties it when a
 * stage or a kept game is loaded.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The hero and the shots over the level map, with the sprites they draw with.
 */
class ObjectLayer {
    private final GameCanvas canvas;
    public Hero hero;
    public TiledSprite heroSprite;
    public TiledSprite deadHeroSprite;
    public TiledSprite effectSprite;
    public TiledSprite blastSprite;
    public TiledSprite[] shotSprites = new TiledSprite[3];
    public TiledSprite burstSprite;
    public Random random = new Random();
    /**
     * Copied from the canvas when this is built, and kept current by GameCanvas.sizeChanged.
     */
    public int screenWidth;
    public int screenHeight;
    private final Vector shots = new Vector();

    public ObjectLayer(GameCanvas canvas) {
        this.canvas = canvas;
        this.screenWidth = GameCanvas.screenWidth;
        this.screenHeight = GameCanvas.screenHeight;
        Midlet app = Midlet.app;
        heroSprite = new TiledSprite(app.loadImage(3), 25, 30);
        deadHeroSprite = new TiledSprite(app.loadImage(4), 25, 30);
        effectSprite = new TiledSprite(app.loadImage(5), 16, 16);
        blastSprite = new TiledSprite(app.loadImage(7), 16, 16);
        // Shot sheets: the first uses 4 by 4 frames and the other two 16 by 16, and
        // Drawable.spriteOffsets holds half of each size.
        shotSprites[0] = new TiledSprite(app.loadImage(8), 4, 4);
        shotSprites[1] = new TiledSprite(app.loadImage(9), 16, 16);
        shotSprites[2] = new TiledSprite(app.loadImage(10), 16, 16);
        burstSprite = new TiledSprite(app.loadImage(11), 16, 16);
    }

    /**
     * Fires a shot; owner 0 is the hero, 1 a turret, 2 a soldier.
     */
    public void addShot(byte type, byte dir, int x, int y, byte owner, byte state) {
        shots.addElement(new Monster(this, type, dir, x, y, owner, state));
    }

    /**
     * Moves and paints the shots, as their animations do, and drops those that are done.
     */
    public void paintShots(Graphics g) {
        // Walks backwards so that removing a finished shot does not skip the one after it.
        for (int i = shots.size() - 1; i >= 0; i--) {
            Monster shot = (Monster) shots.elementAt(i);
            shot.move(g);
            shot.paint(g);
            if (shot.done) {
                shots.removeElementAt(i);
            }
        }
    }

    public void clearShots() {
        shots.removeAllElements();
    }

    /**
     * Static accessors that let other classes reach the private canvas and its map.
     */
    static LevelMap getLevel(ObjectLayer layer) {
        return layer.canvas.world;
    }

    static GameCanvas getCanvas(ObjectLayer layer) {
        return layer.canvas;
    }
}
