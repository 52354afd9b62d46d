/*
 * Holds the player character's map position, facing, energy, ammo, powers and score, and draws it.
 * applyInput turns the canvas key flags into a facing and a step of x and y, but only on sides
 * that the blocked flags leave open. updateTile recomputes those flags from the tiles around the
 * current tile, applies any pickup found at the position, then refreshes the screen position and
 * the walk or death animation. damage lowers the energy kept in hunger; at zero it starts the
 * death state 2 and sets expired, which stops movement and further damage. save and load write and
 * read the same fields in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

class Hero {

    private final ObjectLayer game;

    /**
     * Tile coordinates, derived in updateTile as x >> 4 and y >> 4, so tiles are 16 pixels square.
     */
    int tileX, tileY;
    /**
     * Position before the latest applyInput step.
     */
    int prevX, prevY;
    /**
     * Map position in pixels of the hero's foot point: the sprite is drawn 12 px left of it and 26
     * px above it, and enemy shots hit within 12 px sideways and 30 px above it.
     */
    int x;
    int y;
    /**
     * Facing 0 to 7, clockwise from 0 up: 1 up-right, 2 right, 3 down-right, 4 down, 5 down-left,
     * 6 left, 7 up-left.
     */
    byte direction;
    /**
     * Sprite row; mirrored facings 5 to 7 reuse rows 3 to 1 as 8 - direction.
     */
    byte frame;
    boolean blockedRight;
    boolean blockedLeft;
    boolean blockedUp;
    boolean blockedDown;
    int score;
    /**
     * reset(true) takes one away, and the game is over once it falls below zero.
     */
    byte lives;
    byte animationFrame;
    /**
     * Index 0 to 3 of the selected weapon in weaponAmmo.
     */
    byte ammo;
    /**
     * Ammo per weapon, capped at Constants.ammoTable[0] by pickups and never below zero.
     */
    public int[] weaponAmmo;
    /**
     * Set when the hero dies, then reused by updateState as the timer for the second death frame.
     */
    public long deathTime;
    boolean mirrored;
    byte eventFrame;
    public int displayY;
    public int displayX;
    /**
     * 3 while idle, 0 while walking or firing, 2 while dying.
     */
    public byte state;
    public boolean expired;
    /**
     * Set by markTargets when the hero's own column got a painted region, and read by paintTargets
     * on the same paint.
     */
    private boolean highlight;
    /**
     * One-shot flag: paintEffect draws the muzzle effect once and clears it.
     */
    public boolean showEffect;
    public int shield;
    public int boost;
    public long lastSwitch;
    public long dlastSwitch;
    /**
     * One flag per spell, set by pickups 7 to 9 and cleared by respawn.
     */
    public boolean[] magic;
    public long[] mtodir;
    /**
     * Set to 25 by a fuel pickup; while above zero it shrinks each hit to a quarter.
     */
    public int fuelTimer;
    public long walkFrameTime;
    public long flickerStart;
    /**
     * While set, damage leaves hunger untouched and paint shows the hero only on alternate frames.
     */
    public boolean flicker;
    public boolean visible;
    /**
     * Energy from 0 to 38; food adds 19, half the maximum, and zero starts the death state.
     */
    int hunger;

    /**
     * Starts idle and at full energy, with zero lives, so the first reset(true) ends the game
     * unless lives is raised or loaded. Only weapon 0 gets ammo, its maximum from ammoTable[0][0].
     */
    public Hero(ObjectLayer game, int x, int y, byte direction) {
        this.game = game;
        score = 0;
        deathTime = 0L;
        mirrored = false;
        state = 3;
        expired = false;
        showEffect = false;
        shield = 0;
        boost = 0;
        lastSwitch = 0L;
        dlastSwitch = 0L;
        magic = new boolean[3];
        mtodir = new long[3];
        fuelTimer = 0;
        walkFrameTime = 0L;
        flickerStart = 0L;
        flicker = false;
        visible = false;

        this.x = x;
        this.y = y;
        this.direction = direction;
        lives = 0;
        // mirrored is true for directions 5 to 7, the ones drawn mirrored; paint then applies
        // transform 2 instead of 0.
        mirrored = direction < 0 || direction > 4;
        eventFrame = 0;
        animationFrame = 0;
        blockedDown = false;
        blockedUp = false;
        blockedLeft = false;
        blockedRight = false;
        hunger = 38;
        ammo = 0;
        weaponAmmo = new int[4];
        resetPowers();
        for (int i = 0; i < 3; i++) {
            magic[i] = false;
            mtodir[i] = 0L;
        }

        System.gc();
    }

    public void resetPowers() {
        weaponAmmo[0] = Constants.ammoTable[0][0];
        weaponAmmo[1] = 0;
        weaponAmmo[2] = 0;
        weaponAmmo[3] = 0;
    }

    /**
     * Reads each field in the order save writes them. Fields written with writeByte come back
     * through readByte, so values outside -128 to 127 do not survive the round trip. I/O failures,
     * including a truncated stream, reach the caller unchecked through sneakyThrow.
     */
    public void load(DataInputStream stream) {
        try {
            x = stream.readInt();
            y = stream.readInt();
            prevX = stream.readInt();
            prevY = stream.readInt();
            tileX = stream.readInt();
            tileY = stream.readInt();
            direction = stream.readByte();
            frame = stream.readByte();
            hunger = stream.readByte();
            lives = stream.readByte();
            score = stream.readInt();
            ammo = stream.readByte();
            animationFrame = stream.readByte();
            state = stream.readByte();
            shield = stream.readByte();
            boost = stream.readByte();
            fuelTimer = stream.readByte();

            for (int i = 0; i < 4; i++) {
                weaponAmmo[i] = stream.readByte();

            }

            for (int i = 0; i < 3; i++) {
                magic[i] = stream.readBoolean();
                mtodir[i] = stream.readLong();
            }

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The write order must stay identical to load, since the stream carries no field tags.
     */
    public void save(DataOutputStream stream) {
        try {
            if (GameCanvas.integrityOk9()) {
                return;
            }

            stream.writeInt(x);
            stream.writeInt(y);
            stream.writeInt(prevX);
            stream.writeInt(prevY);
            stream.writeInt(tileX);
            stream.writeInt(tileY);
            stream.writeByte(direction);
            stream.writeByte(frame);
            stream.writeByte(hunger);
            stream.writeByte(lives);
            stream.writeInt(score);
            stream.writeByte(ammo);
            stream.writeByte(animationFrame);
            stream.writeByte(state);
            stream.writeByte(shield);
            stream.writeByte(boost);
            stream.writeByte(fuelTimer);
            for (int i = 0; i < 4; i++) {
                stream.writeByte(weaponAmmo[i]);
            }
            for (int i = 0; i < 3; i++) {
                stream.writeBoolean(magic[i]);
                stream.writeLong(mtodir[i]);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns false when losing a life leaves lives below zero, changing nothing else. Otherwise
     * it restores energy and idle state, picks the sprite row from the facing (facing 6 gives
     * mirrored and row 2), recenters the camera, refreshes the energy bar and starts three seconds
     * of flicker.
     */
    public boolean reset(boolean loseLife) {
        if (loseLife) {
            lives = (byte) (lives - 1);
            if (lives < 0) {
                return false;
            }
        }
        eventFrame = 0;
        animationFrame = 0;
        hunger = 38;
        state = 3;
        expired = false;
        mirrored = direction < 0 || direction > 4;
        frame = (byte) (mirrored ? 8 - direction : direction);
        updatePosition();

        ObjectLayer.getLevel(game).centerCamera(x, y);
        ObjectLayer.getCanvas(game).computeEnergy();
        // Starts about three seconds of blinking; paint clears the flag once 3000 ms pass after
        // flickerStart.
        flicker = true;

        flickerStart = GameCanvas.currentTime();
        return true;
    }

    public void respawn() {
        if (GameCanvas.integrityOk12()) {
            return;
        }
        reset(false);
        // Places the hero one tile right of and below the level's start entry, in pixels: a start
        // of (3, 5) gives x = 64 and y = 96.
        x = (ObjectLayer.getLevel(game).startPos[0] + 1) << 4;
        y = (ObjectLayer.getLevel(game).startPos[1] + 1) << 4;
        direction = 4;
        frame = (byte) (8 - direction);
        updatePosition();
        ObjectLayer.getLevel(game).centerCamera(x, y);
        for (int i = 0; i < 3; i++) {
            magic[i] = false;
            mtodir[i] = 0L;
        }
    }

    /**
     * Spends one shot of the selected weapon, floored at zero, and refreshes the ammo bar.
     */
    public void useAmmo() {
        weaponAmmo[ammo]--;
        if (weaponAmmo[ammo] <= 0) {
            weaponAmmo[ammo] = 0;
        }
        ObjectLayer.getCanvas(game).computeAmmoBar();
    }

    /**
     * Does nothing once the hero has expired, or in canvas mode 0 while the canvas is guarded.
     */
    public void damage(int amount) {
        if (expired) {
            return;
        }
        boolean vulnerable = true;
        if (GameCanvas.instance.mode == 0) {
            vulnerable = !GameCanvas.instance.guarded;
        }
        if (!vulnerable) {
            return;
        }

        // While fuel remains, it takes a quarter of the hit
        if (fuelTimer > 0) {
            // The hit shrinks to a quarter and that quarter comes off both fuel and energy: a hit
            // of 10 becomes 2, taking fuel from 25 to 23 and hunger from 38 to 36.
            amount >>= 2;
            fuelTimer -= amount;
            if (fuelTimer < 0) {
                fuelTimer = 0;
            }

            // The fuel bar is refreshed only when this instance is the layer's hero.
            if (equals(game.hero)) {
                ObjectLayer.getCanvas(game).computeFuelBar(fuelTimer);
            }
        }

        // Fuel still shrinks during flicker, but energy does not.
        if (!flicker) {
            hunger -= amount;
        }
        if (hunger <= 0) {
            hunger = 0;
            // Only the first hit that empties energy starts dying: message 7 is shown unless
            // already current, the death clock starts, and expired makes later hits return early.
            if (state != 2) {
                if (ObjectLayer.getCanvas(game).messenger.current() != 7) {
                    ObjectLayer.getCanvas(game).messenger.show(7);
                }
                state = 2;
                eventFrame = 0;
                deathTime = GameCanvas.currentTime();
                expired = true;
            }
        }
    }

    /**
     * Draws the living or dead sprite, flipped for facings 5 to 7, then the muzzle effect and the
     * target regions. markTargets must run before paintTargets because it sets the highlight flag
     * that paintTargets reads.
     */
    public void paint(Graphics g) {
        TiledSprite dieSprite;

        if (!expired) {
            dieSprite = game.heroSprite;
        } else {
            dieSprite = game.deadHeroSprite;
        }

        if (mirrored) {
            dieSprite.setTransform(2);
        } else {
            dieSprite.setTransform(0);
        }
        updatePosition();

        if (flicker) {
            // Visibility toggles on each paint call, so the hero blinks at half the paint rate
            // until 3000 ms have passed since flickerStart.
            visible = !visible;
            long now = GameCanvas.currentTime();
            if (now - flickerStart >= 3000) {
                flickerStart = now;
                flicker = false;
            }
        } else {
            visible = true;
        }


        if (isOnScreen() && visible) {
            dieSprite.setFrame(frame, animationFrame);
            dieSprite.paint(g);
            paintEffect(g);
            markTargets(g);
            paintTargets(g);
        }

        g.setColor(16711680);
    }

    /**
     * Places the effect at the muzzle offset for the facing; frame direction % 2 picks the
     * straight or the diagonal image, and the transform table turns it to the facing.
     */
    public void paintEffect(Graphics g) {
        if (showEffect) {
            TiledSprite curEff = game.effectSprite;

            int curEffX = displayX
                    + Constants.muzzleOffsets[direction][0];
            int curEffY = displayY
                    + Constants.muzzleOffsets[direction][1] + ObjectLayer.getLevel(game).viewOffsetPixelY;

            curEff.setFrame(direction % 2, 0);
            curEff.setTransform(Constants.transforms[direction]);
            curEff.setPosition(curEffX, curEffY);
            curEff.paint(g);
            showEffect = false;
        }
    }

    // Draws corner brackets around the hero while a marked region lies in its column
    public void paintTargets(Graphics g) {
        if (highlight) {
            // Bracket arms are 2 px long; the box runs from displayX + 2 to displayX + 21 and from
            // displayY to displayY + 27, shifted by viewOffsetPixelY like the sprite.
            int size = 2;
            int left = displayX + 2;
            int right = displayX + 25 - 4;
            int top = displayY + ObjectLayer.getLevel(game).viewOffsetPixelY;
            int bottom = displayY + 30 - 3 + ObjectLayer.getLevel(game).viewOffsetPixelY;
            g.setColor(65280);
            g.drawLine(left, top, left + size, top);
            g.drawLine(left, top, left, top + size);
            g.drawLine(right, top, right - size, top);
            g.drawLine(right, top, right, top + size);
            g.drawLine(left, bottom, left + size, bottom);
            g.drawLine(left, bottom - size, left, bottom);
            g.drawLine(right - size, bottom, right, bottom);
            g.drawLine(right, bottom - size, right, bottom);
        }
    }

    /**
     * Checks the columns tileX - 1 to tileX + 1, here named row, and repaints a strip of level
     * tiles over the hero in each column that qualifies. A column is skipped outside 0 to mapWidth
     * - 2, or when the tile below the hero shows gate frame 2 or 3.
     */
    public void markTargets(Graphics g) {
        highlight = false;
        boolean isVerticalBlock = false;
        int targetY, targetH;

        for (int row = tileX - 1; row <= tileX + 1; row++) {
            targetY = 0;

            if (row < 0 || row >= ObjectLayer.getLevel(game).mapWidth - 1) {
                continue;
            }

            // Columns whose tile below shows gate frame 2 or 3 are skipped.
            byte gapSides = ObjectLayer.getLevel(game).getGateFrame(row, tileY + 1);
            if (gapSides == 3 || gapSides == 2) {
                continue;
            }

            int maxTargetY = 2;

            // The scan goes down from the row below the hero and stops at a wall, or at a tile
            // whose next row down is a fall gap. If it runs past three rows, targetY reaches 3, no
            // stop was found and nothing is painted.
            if (!ObjectLayer.getLevel(game).isFallGap(row, tileY + 1)) {
                for (targetY = 0; targetY <= maxTargetY; targetY++) {
                    isVerticalBlock = ObjectLayer.getLevel(game).isFallGap(row, tileY + targetY + 2);

                    if (ObjectLayer.getLevel(game).isWall(row, tileY + targetY + 1) || isVerticalBlock) {
                        break;
                    }
                }
            } else {
                // With a fall gap directly below, the scan is skipped; targetY stays 0, below 3,
                // so the column is always painted.
                maxTargetY++;
            }

            if (targetY < maxTargetY) {
                // A stop at the first row gives targetH 2, so three rows from tileY - 1 to tileY +
                // 1 are repainted; a stop one row lower gives two rows.
                targetH = (2 - targetY);
                if (isVerticalBlock) {
                    targetH -= gapSides + 1;
                }

                ObjectLayer.getLevel(game).paintRegion(g, row, tileY - targetH + 1, 1, targetH + 1);

                if (row == tileX) {
                    highlight = true;
                }
            }
        }
    }

    public void updateNeighbors() {
        // At or near the map edges a side counts as blocked without any tile check.
        if (tileX > 1) {
            // A half-tile offset also blocks the side: y past the middle of the tile checks the
            // tile one row lower, x before the middle checks the same tile again.
            blockedLeft = ObjectLayer.getLevel(game).isWall(tileX - 1, tileY) || (ObjectLayer.getLevel(game).isWall(tileX - 1, tileY + 1) && y % 16 > 8) || ObjectLayer.getLevel(game).isWall(tileX - 1, tileY) && x % 16 < 8;
            // A target in the neighboring tile blocks the side as well.
            if (!blockedLeft) {
                blockedLeft = ObjectLayer.getLevel(game).hasTargetAt(tileX - 1, tileY);
            }
        } else {
            blockedLeft = true;
        }

        // The right side checks only a y offset past the tile's middle, not an x offset.
        if (tileX < ObjectLayer.getLevel(game).mapWidth - 1) {
            blockedRight = ObjectLayer.getLevel(game).isWall(tileX + 1, tileY) || (ObjectLayer.getLevel(game).isWall(tileX + 1, tileY + 1) && y % 16 > 8);
            if (!blockedRight) {
                blockedRight = ObjectLayer.getLevel(game).hasTargetAt(tileX + 1, tileY);
            }
        } else {
            blockedRight = true;
        }
        if (tileY > 1) {
            // In the left half of a tile, a wall diagonally up-left also blocks: x = 37 gives
            // tileX 2 and x % 16 = 5, so a wall at column 1 one row up blocks upward movement.
            blockedUp = ObjectLayer.getLevel(game).isWall(tileX, tileY - 1) || (ObjectLayer.getLevel(game).isWall(tileX - 1, tileY - 1) && x % 16 < 8);
            if (!blockedUp) {
                // Pushable tiles block only upward and downward, not sideways.
                blockedUp = ObjectLayer.getLevel(game).isPushable(tileX, tileY - 1);
            }
            if (!blockedUp) {
                blockedUp = ObjectLayer.getLevel(game).hasTargetAt(tileX, tileY - 1);
            }
        } else {
            blockedUp = true;
        }

        if (tileY < ObjectLayer.getLevel(game).mapHeight - 1) {
            blockedDown = ObjectLayer.getLevel(game).isWall(tileX, tileY + 1) || (ObjectLayer.getLevel(game).isWall(tileX - 1, tileY + 1) && x % 16 < 8);

            if (!blockedDown) {
                blockedDown = ObjectLayer.getLevel(game).isPushable(tileX, tileY + 1);
            }
            if (!blockedDown) {
                blockedDown = ObjectLayer.getLevel(game).hasTargetAt(tileX, tileY + 1);
            }
        } else {
            blockedDown = true;
        }
    }

    /**
     * All four bounds are inclusive, so a point on an edge counts as inside.
     */
    public boolean isWithin(int px, int py, int minX, int minY, int maxX, int maxY) {
        if (px >= minX && px <= maxX && py >= minY && py <= maxY) {
            return true;
        }
        return false;
    }

    public void applyInput() {
        if (GameCanvas.integrityOk12()) {
            return;
        }
        boolean left = ObjectLayer.getCanvas(game).movingLeft,
                right = ObjectLayer.getCanvas(game).movingRight,
                up = ObjectLayer.getCanvas(game).movingUp,
                down = ObjectLayer.getCanvas(game).movingDown,
                fire1 = ObjectLayer.getCanvas(game).fire1,
                fire2 = ObjectLayer.getCanvas(game).fire2;

        // Horizontal keys set the facing first, vertical keys override it, and the diagonal pairs
        // override both; right wins over left and down over up. With no key held the facing is
        // kept, so right plus up gives 1.
        if (right) {
            direction = 2;
        } else if (left) {
            direction = 6;
        }

        if (down) {
            direction = 4;
        } else if (up) {
            direction = 0;
        }

        if (right && up) {
            direction = 1;
        } else if (right && down) {
            direction = 3;
        } else if (left && up) {
            direction = 7;
        } else if (left && down) {
            direction = 5;
        }

        mirrored = direction < 0 || direction > 4;
        frame = direction;
        if (mirrored) {
            frame = (byte) (8 - direction);
        }
        prevX = x;
        prevY = y;
        // A single fire key turns the movement direction through a lookup table
        byte moveDirection = direction;
        // With both fire keys or neither, the step keeps the facing.
        if (fire1 && !fire2) {
            moveDirection = Constants.sidesteps[0][moveDirection];
        } else if (fire2 && !fire1) {
            moveDirection = Constants.sidesteps[1][moveDirection];
        }
        // A fire key forces on the keys that match the turned direction, so the hero steps even
        // without a direction key held.
        if (fire2 || fire1) {
            switch (moveDirection) {
                case 0:
                    up = true;
                    break;
                case 1:
                    up = true;
                    right = true;
                    break;
                case 2:
                    right = true;
                    break;
                case 3:
                    down = true;
                    right = true;
                    break;
                case 4:
                    down = true;
                    break;
                case 5:
                    down = true;
                    left = true;
                    break;
                case 6:
                    left = true;
                    break;
                case 7:
                    up = true;
                    left = true;
                    break;
                default:
                    break;
            }
        }

        if (!expired) {
            boolean moveX = false;
            boolean moveY = false;
            // Movement happens when a blocked flag is false and the opposite key is not held;
            // blockedRight and the other flags are set by updateNeighbors, called from updateTile.
            if (right && !blockedRight && !left || left && !blockedLeft && !right) {
                moveX = true;
            }
            if (up && !blockedUp && !down || down && !blockedDown && !up) {
                moveY = true;
            }

            int delta;
            if (moveX) {
                // Each axis uses its own component of the step table for the turned direction.
                delta = Constants.steps[moveDirection][0];
                if (boost > 0) {
                    // Boost scales the step by about one and a half: 4 becomes 8 and then 8 - 2 =
                    // 6.
                    delta <<= 1;
                    delta -= delta >> 2;
                }
                // Positive steps are capped at 15, below one 16-pixel tile.
                if (delta >= 16) {
                    delta = 15;
                }
                x += delta;
            }

            if (moveY) {
                delta = Constants.steps[moveDirection][1];
                if (boost > 0) {
                    delta <<= 1;
                    delta -= delta >> 2;
                }
                if (delta >= 16) {
                    delta = 15;
                }
                y += delta;
            }
        }
    }

    /**
     * While dying, shows death frame 0 for 200 ms from deathTime, then frame 1, never mirrored.
     * Otherwise any held key makes the state walking and advances the walk cycle 0 to 7 once per
     * 83 ms; with no key held, the state is idle and the cycle returns to frame 0.
     */
    public void updateState() {
        if (state == 2) {
            if (eventFrame == 0) {
                long now = GameCanvas.currentTime();
                if (now - deathTime >= 200) {
                    deathTime = now;
                    eventFrame = 1;
                }
            }
            frame = eventFrame;
            animationFrame = 0;
            mirrored = false;
            return;
        }


        boolean left = ObjectLayer.getCanvas(game).movingLeft,
                right = ObjectLayer.getCanvas(game).movingRight,
                up = ObjectLayer.getCanvas(game).movingUp,
                down = ObjectLayer.getCanvas(game).movingDown,
                fire1 = ObjectLayer.getCanvas(game).fire1,
                fire2 = ObjectLayer.getCanvas(game).fire2;
        if (!(left || right || up || down || fire2 || fire1)) {
            state = 3;
            animationFrame = 0;
        } else {
            state = 0;

            long now = GameCanvas.currentTime();

            if (now - walkFrameTime >= 83) {
                walkFrameTime = now;
                animationFrame = (byte) ((animationFrame + 1) % 8);
            }
        }
    }

    public boolean isOnScreen() {
        if (GameCanvas.integrityOk9()) {
            return false;
        }

        // True while any part of the sprite overlaps the screen rectangle; the bounds are strict,
        // so a sprite exactly one width off the left edge counts as off screen.
        if (displayX > -game.heroSprite.getWidth() && displayX < game.screenWidth && displayY > -game.heroSprite.getHeight() && displayY < game.screenHeight) {
            return true;
        }

        return false;
    }

    /**
     * value is the pickup kind found at the hero's position, -1 for none; any found pickup scores
     * 2 and shows message 5, on top of what its kind adds.
     */
    private void onPickup(int value, int value2) {
        if (value != -1) {
            score += 2;
            ObjectLayer.getCanvas(game).messenger.show(5);
        }

        switch (value) {
            case 0:
                ObjectLayer.getCanvas(game).mode = 10;
                ObjectLayer.getCanvas(game).modeChanged = true;
                break;
            case 1: //Ammo
            case 2:
            case 3:
            case 4:
                // Kinds 1 to 4 map to weapons 0 to 3: kind 2 adds ammoTable[1][1] to weapon 1,
                // capped at ammoTable[0][1].
                value -= 1;
                weaponAmmo[value] += Constants.ammoTable[1][value];

                byte ammou = Constants.ammoTable[0][value];
                if (weaponAmmo[value] >= (ammou)) {
                    weaponAmmo[value] = ammou;
                }
                ObjectLayer.getCanvas(game).computeAmmoBar();
                break;
            case 5: //Food

                hunger += 19;
                if (hunger > 38) {
                    hunger = 38;
                }

                ObjectLayer.getCanvas(game).computeEnergy();
                score += 5;
                break;
            case 6: //Shield

                if (shield < 4) {
                    shield++;
                }
                break;
            case 7: //Magic spell
            case 8:
            case 9:
                magic[value - 7] = true;
                break;
            case 10: //Fuel
                fuelTimer = 25;
                ObjectLayer.getCanvas(game).computeFuelBar(fuelTimer);
                break;
            case 16: //Guard
            case 17:
            case 18:


                // The guard state turns on, with its start time, only while the world still holds
                // a tile of the picked kind; otherwise it turns off.
                if (GameCanvas.instance.world.hasTileOfKind((byte) value)) {
                    GameCanvas.instance.guarded = true;
                    GameCanvas.instance.guardStart = GameCanvas.currentTime();
                } else {
                    GameCanvas.instance.guarded = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Tile coordinates come from 16-pixel division: x = 37 gives tileX 2.
     */
    public void updateTile() {
        tileX = x >> 4;
        tileY = y >> 4;
        // Neighbors must be refreshed before the next applyInput, which reads the blocked flags.
        updateNeighbors();

        // The first element of the returned array is the pickup kind passed to onPickup.
        int[] vala = ObjectLayer.getLevel(game).findEntityAt(x, y);
        onPickup(vala[0], vala[1]);

        updatePosition();
        updateState();

    }

    /**
     * Screen position is map position plus camera minus scroll, less 12 px across and 26 px up.
     * viewOffsetPixelY is added only to the sprite, not stored in displayY, so paintEffect and
     * paintTargets add it themselves and isOnScreen tests without it.
     */
    public void updatePosition() {
        TiledSprite curSprite;
        if (!expired) {
            curSprite = game.heroSprite;
        } else {
            curSprite = game.deadHeroSprite;
        }

        displayX = x + ObjectLayer.getLevel(game).cameraX
                - ObjectLayer.getLevel(game).scrollOffsetX - 12;
        displayY = y + ObjectLayer.getLevel(game).cameraY
                - ObjectLayer.getLevel(game).scrollOffsetY - 30 + 4;
        curSprite.setPosition(displayX, displayY + ObjectLayer.getLevel(game).viewOffsetPixelY);
    }

    /**
     * Moves to the next weapon that has ammo, wrapping from 3 to 0. With counts {5, 0, 0, 3} and
     * weapon 1 selected it passes 2 and stops at 3. If every count is zero, four steps bring it
     * back to the weapon it started on.
     */
    public void nextAmmo() {
        byte i = 0;
        for (i = 0; i < 4; i++) {
            ammo += 1;
            if (ammo == 4) {
                ammo = 0;
            }
            if (weaponAmmo[ammo] != 0) {
                break;
            }
        }
        ObjectLayer.getCanvas(game).computeAmmoBar();
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets any throwable pass without a throws clause; the RuntimeException
        // return type only lets callers write throw.
        throw (T) thrown;
    }
}
