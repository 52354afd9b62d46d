import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A unit of the level: an item whose type is the pickup code it gives, a soldier (type 11) or one
 * of the three parts of stage 6 (type 15). Its record in the level file: type, direction, x, y
 * (pixels, the corner of its sprite), health, deltaX, deltaY (a soldier's step) and the path
 * length in steps, all bytes but x, y and health, which are shorts.
 */
class Unit {
    static final int SOLDIER = 11;
    static final int PART = 15;
    // How far past an item's 20 pixel box the hero's point still takes it.
    static final int PICK_MARGIN = 8;
    // How far a soldier sees, and how far off a line to the hero it still fires.
    static final int SIGHT = 160;
    static final int AIM = 8;
    static final int WALK_FRAMES = 4;
    static final int DEATH_FRAMES = 3;

    public byte type;
    public byte direction;
    public int health;
    public boolean selected;
    public int x;
    public int y;
    public byte pathIndex;
    public byte state;
    public boolean pathStart;
    public boolean movedX;
    public boolean movedY;
    public int deltaX;
    public int deltaY;
    public SpriteAnimator burst;
    public int animFrame;
    public long lastTime;
    public long lastAnimTime;
    private final int pathLength;

    public Unit(DataInputStream stream) throws IOException {
        type = stream.readByte();
        direction = stream.readByte();
        x = stream.readShort();
        y = stream.readShort();
        health = stream.readShort();
        deltaX = stream.readByte();
        deltaY = stream.readByte();
        // 0 to 255; 0 leaves a soldier standing.
        pathLength = stream.readUnsignedByte();
        pathStart = true;
    }

    /**
     * Hidden pursuers and taken items are not shown; soldiers and parts stay, fallen or wrecked.
     */
    public boolean isVisible() {
        // An item whose health is 0 has been taken.
        return !selected && (health > 0 || type == SOLDIER || type == PART);
    }

    /**
     * Returns the pickup code of an item under the hero's point and takes it, or -1.
     */
    public int tryPick(int px, int py) {
        if (type == SOLDIER || type == PART || !isVisible()) {
            return -1;
        }
        // The box reaches 8 pixels past the item's left, right and bottom sides, but not past its
        // top. For an item at x 100, y 50, that is x 92 to 128 and y 50 to 78.
        if (!GameCanvas.instance.objects.hero.isWithin(px, py, x - PICK_MARGIN, y, x + 20 + PICK_MARGIN, y + 20 + PICK_MARGIN)) {
            return -1;
        }
        // health 0 hides the item; lastTime starts the wait before a type 1 item returns.
        health = 0;
        lastTime = GameCanvas.currentTime();
        return type;
    }

    /**
     * A live soldier in line with the hero turns to him and fires, no oftener than its cooldown;
     * returns whether it fired.
     */
    public boolean updateAi() {
        if (type != SOLDIER || health <= 0) {
            return false;
        }
        GameCanvas game = GameCanvas.instance;
        Hero hero = game.objects.hero;
        // The soldier's foot point, 12 pixels right of and 26 below its sprite corner; its shots
        // start here.
        int footX = x + 12;
        int footY = y + 26;
        int dx = hero.x - footX;
        int dy = hero.y - footY;
        if (hero.expired || Math.abs(dx) > SIGHT || Math.abs(dy) > SIGHT) {
            return false;
        }
        // Within 8 pixels of the hero's column it fires straight up or down, and within 8 of his
        // row, sideways. Otherwise the hero must lie near a diagonal: dx 50, dy -46 differ by 4,
        // so it fires up and right.
        if (Math.abs(dx) < AIM) {
            dx = 0;
        } else if (Math.abs(dy) < AIM) {
            dy = 0;
        } else if (Math.abs(Math.abs(dx) - Math.abs(dy)) >= AIM) {
            return false;
        }
        long now = GameCanvas.currentTime();
        // At most one shot every 1200 ms, and only with a clear line to the hero.
        if (now - lastTime < Config.cooldowns[2] || game.world.isLineBlocked(footX, footY, hero.x, hero.y)) {
            return false;
        }
        direction = directionTo(dx, dy);
        lastTime = now;
        game.objects.addShot((byte) 0, direction, footX, footY, (byte) 2, (byte) 0);
        return true;
    }

    /**
     * A taken type 1 item comes back after its cooldown.
     */
    public void updateCooldown(long now) {
        // Only type 1 items come back, 8 s after being taken.
        if (type == 1 && health <= 0 && now - lastTime >= Config.cooldowns[3]) {
            health = 1;
        }
    }

    /**
     * Sets what a soldier shows: 0 standing, 1 walking (it moved since the last tick), 2 fallen.
     */
    public void updateFrame() {
        state = (byte) (health <= 0 ? 2 : movedX || movedY ? 1 : 0);
        // The move flags cover a single tick, so they are cleared once read.
        movedX = false;
        movedY = false;
    }

    /**
     * Walks the frames of a walking soldier, and a fallen one's death frames once.
     */
    public void stepAnimation() {
        long now = GameCanvas.currentTime();
        if (state == 2) {
            // Death frames 0 to 2 advance every 150 ms, then the last one stays.
            if (animFrame < DEATH_FRAMES - 1 && now - lastAnimTime >= 150) {
                animFrame++;
                lastAnimTime = now;
            }
        } else if (state == 1) {
            if (now - lastAnimTime >= 100) {
                // The four walk frames loop every 100 ms each.
                animFrame = (animFrame + 1) % WALK_FRAMES;
                lastAnimTime = now;
            }
        } else {
            animFrame = 0;
        }
    }

    /**
     * A live soldier walks its path out and back, a step of deltaX, deltaY a tick.
     */
    public void updateMovement() {
        if (health <= 0 || pathLength == 0) {
            return;
        }
        // Steps out, then back the same way. With a pathLength of 10 and a deltaX of 2, the
        // soldier walks 20 pixels right, then 20 back.
        int dx = pathStart ? deltaX : -deltaX;
        int dy = pathStart ? deltaY : -deltaY;
        x += dx;
        y += dy;
        movedX = dx != 0;
        movedY = dy != 0;
        direction = directionTo(dx, dy);
        pathIndex++;
        if (pathIndex >= pathLength) {
            pathIndex = 0;
            pathStart = !pathStart;
        }
    }

    public void paint(Graphics g, LevelMap map) {
        if (!isVisible()) {
            return;
        }
        // Map pixels to screen pixels through the camera and scroll offsets.
        int screenX = x + map.cameraX - map.scrollOffsetX;
        int screenY = y + map.cameraY - map.scrollOffsetY + LevelMap.viewOffsetPixelY;
        TiledSprite sprite;
        switch (type) {
            case 0:
                sprite = map.exitSprite;
                sprite.setFrame(0, 0);
                break;
            case SOLDIER:
                if (health > 0) {
                    sprite = map.enemySprite;
                    sprite.setFrame(direction, animFrame);
                } else {
                    sprite = map.targetSprite;
                    sprite.setFrame(animFrame, 0);
                }
                break;
            case PART:
                // Drawn centred on y, where LevelMap.damageEnemy looks for it.
                sprite = map.playerSprite;
                sprite.setFrame(health > 0 ? 0 : 1, 0);
                screenY -= sprite.getHeight() >> 1;
                break;
            default:
                sprite = map.pickupSprite;
                // Items show the column of the pickup sheet equal to their type.
                sprite.setFrame(type, 0);
                break;
        }
        sprite.setPosition(screenX, screenY);
        sprite.paint(g);
        if (burst != null) {
            burst.paint(g, screenX, screenY);
        }
    }

    // The direction 0 to 7 whose step has the signs of dx and dy.
    static byte directionTo(int dx, int dy) {
        // No step is (0, 0), so a zero step falls through and faces up (0).
        for (byte d = 0; d < 8; d++) {
            if (sign(Constants.steps[d][0]) == sign(dx) && sign(Constants.steps[d][1]) == sign(dy)) {
                return d;
            }
        }
        return 0;
    }

    private static int sign(int value) {
        return value > 0 ? 1 : value < 0 ? -1 : 0;
    }
}
