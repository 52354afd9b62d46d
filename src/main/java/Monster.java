/*
 * Moves and draws one shot. Owner 0 shots damage level targets and enemies and score for the hero;
 * owners 1 and 2 damage the hero. The constructor fixes the sprite by type and walks along the
 * direction to find where the shot must stop. Each move call advances the shot, tests for hits and
 * sets blocked on reaching its end point. paint then draws the flying sprite, then an impact
 * animation or fade, and sets done when that finishes; type 3 also sets done after its sixth move.
 */
import javax.microedition.lcdui.Graphics;

class Monster {

    private final ObjectLayer game;

    public Monster(ObjectLayer game, byte type, byte dir, int startX, int startY, byte owner, byte state) {
        this.game = game;
        spriteIndex = 0;
        burst = null;
        // The state parameter overwrites this zero two lines later.
        this.state = 0;
        this.owner = owner;
        this.type = type;
        this.state = state;
        switch (type) {
            case 0:
            case 1:
                spriteIndex = 0;
                break;
            case 2:
                spriteIndex = 1;
                // Only type 2 gets a burst animation, played on impact in place of the blast
                // sprite.
                burst = GameCanvas.instance.world.createBurst((byte) 2, (byte) 16);
                break;
            case 3:
                spriteIndex = 2;
                break;
            default:
                break;
        }

        this.dir = dir;
        active = true;
        blocked = false;
        this.startX = startX;
        x = startX;
        this.startY = startY;
        y = startY;
        done = false;
        frame = 0;
        fadeTimer = 0;
        lifeTimer = 0;
        blastFrame = 0;
        if (type == 3) {
            // nextInt() % 2 lies between -1 and 1, so the absolute value makes the first frame 0
            // or 1.
            frame = (byte) Math.abs(game.random.nextInt() % 2);
        }

        findEnd();
    }

    // Steps from the start along the direction until a stopping tile is reached
    public void findEnd() {
        targetX = startX;
        targetY = startY;

        for (;;) {
            // The search moves one table step per pass, while move advances two, so the end point
            // is found in finer steps than the flight uses.
            targetY += Constants.steps[dir][1];
            targetX += Constants.steps[dir][0];
            int col = targetX >> 4;
            int row = targetY >> 4;
            // The walk stops on the first wall tile, or on a fall gap whose gate frame is below
            // 3; with neither in its path the loop never ends.
            if (!ObjectLayer.getLevel(game).isWall(col, row) && (!ObjectLayer.getLevel(game).isFallGap(col, row) || ObjectLayer.getLevel(game).getGateFrame(col, row) >= 3)) {
                continue;
            }
            break;
        }
        endX = targetX;
        endY = targetY;
    }

    /**
     * Screen position of the end point plus the per-owner, per-direction offset; the burst and
     * blast are drawn there.
     */
    private void updateBounds() {
        screenX = endX + ObjectLayer.getLevel(game).cameraX - ObjectLayer.getLevel(game).scrollOffsetX + Constants.shotOffsets[owner][dir][0];
        screenY = endY + ObjectLayer.getLevel(game).cameraY - ObjectLayer.getLevel(game).scrollOffsetY + Constants.shotOffsets[owner][dir][1] + ObjectLayer.getLevel(game).viewOffsetPixelY;
    }

    public void move(Graphics g) {

        // Runs first so the impact position stays current with the camera even after the shot has
        // stopped.
        updateBounds();
        if (blocked) {
            return;
        }
        prevX = x;
        prevY = y;

        // Each move covers twice the table step.
        x += Constants.steps[dir][0] << 1;
        y += Constants.steps[dir][1] << 1;

        if (type == 3) {
            // lifeTimer counts the first five moves, so a type 3 shot is done on its sixth move,
            // hit or not.
            if (lifeTimer < 5) {
                lifeTimer++;
            } else {
                done = true;
            }
        }

        // Restores the found end point each move, because a hit on the hero replaces it with the
        // current position.
        endX = targetX;
        endY = targetY;

        switch (owner) {
            case 0: {
                byte damage = Constants.shotDamage[type];

                // Hits are tested at the drawn position: shot offset plus the sprite's centering
                // offset.
                int hitX = x + Constants.shotOffsets[owner][dir][0] + Drawable.spriteOffsets[spriteIndex];
                int hitY = y + Constants.shotOffsets[owner][dir][1] + Drawable.spriteOffsets[spriteIndex];

                // All three checks run, each may apply damage
                boolean hitTarget = ObjectLayer.getLevel(game).hitTarget(hitX >> 4, hitY >> 4, damage);
                boolean hitNearby = ObjectLayer.getLevel(game).damageNearbyTarget(hitX, hitY, damage);
                boolean hitEnemy = ObjectLayer.getLevel(game).damageEnemy(hitX, hitY, damage, type);
                if (!hitTarget && !hitNearby && !hitEnemy) {
                    break;
                }

                endX = x;
                endY = y;
                blocked = true;
                updateBounds();
                // Only one score is given, in priority order: 5 for a target, 3 for a nearby
                // target, 10 for an enemy.
                if (hitTarget) {
                    game.hero.score += 5;
                    break;
                }
                if (hitNearby) {
                    game.hero.score += 3;
                    break;
                }
                if (hitEnemy) {
                    game.hero.score += 10;
                }
                break;
            }
            case 1:
            case 2:
                if (!game.hero.expired) {
                    byte[] offsets = Constants.shotOffsets[owner][dir];
                    byte offsetX = offsets[0];
                    byte offsetY = offsets[1];
                    // The hero box spans 12 px either side of hero.x and 30 px up from hero.y,
                    // edges included; a hit also moves the end point here so the check below stops
                    // the shot.
                    if (x + offsetX >= game.hero.x - 12 && x + offsetX <= game.hero.x + 12 && y + offsetY >= game.hero.y - 30
                            && y + offsetY <= game.hero.y) {
                        game.hero.damage(Constants.shotDamage[type]);
                        ObjectLayer.getCanvas(game).computeEnergy();
                        endX = x;
                        endY = y;
                    }
                }
                break;
            default:
                break;
        }

        // The shot stops once it is within one double step plus 5 px of the end point on both
        // axes: a step of (4, 0) stops it when |dx| < 13 and |dy| < 5.
        if (Math.abs(x - endX) < Math.abs(Constants.steps[dir][0] << 1) + 5 && Math.abs(y - endY) < Math.abs(Constants.steps[dir][1] << 1) + 5) {
            blocked = true;
            updateBounds();
        }

    }

    private void paintBurst(Graphics g) {
        if (burst != null) {
            // Draws the burst 16 px up and left of the impact point, and marks the shot done once
            // the animation stops.
            burst.paint(g, screenX - 16, screenY - 16);
            if (!burst.active) {
                done = true;
            }
        }
    }

    /**
     * Shows blast frame 0, then frame 1, and sets done on the second call. Frames advance even
     * when covered hides them.
     */
    private void paintBlast(Graphics g, boolean covered) {

        if (!covered) {
            TiledSprite spr = game.blastSprite;
            spr.setFrame(blastFrame, 0);
            spr.setPosition(screenX, screenY);
            spr.paint(g);
        }

        if (blastFrame == 0) {
            blastFrame++;
        } else {
            done = true;
        }
    }

    private boolean isCovered(int x, int y) {
        int col = x >> 4;
        int row = y >> 4;
        // A shot counts as covered if either of the two tiles below its tile is a wall.
        if (!ObjectLayer.getLevel(game).isWall(col, row + 1) && !ObjectLayer.getLevel(game).isWall(col, row + 2)) {
            return false;
        }
        return true;
    }

    /**
     * For types 0 to 2, a flying shot is drawn unless covered, and a blocked one plays the burst
     * for sprite 1 and the blast otherwise.
     */
    public void paint(Graphics g) {
        int baseX = x + ObjectLayer.getLevel(game).cameraX - ObjectLayer.getLevel(game).scrollOffsetX;
        int baseY = y + ObjectLayer.getLevel(game).cameraY - ObjectLayer.getLevel(game).scrollOffsetY + ObjectLayer.getLevel(game).viewOffsetPixelY;

        switch (type) {
            case 0:
            case 1:
            case 2: {
                boolean covered = isCovered(x, y);
                if (!blocked) {
                    if (!covered) {
                        TiledSprite sprite = game.shotSprites[spriteIndex];
                        int drawX = baseX + Constants.shotOffsets[owner][dir][0];
                        int drawY = baseY + Constants.shotOffsets[owner][dir][1];

                        // Sprite 1 picks its straight or diagonal image by dir % 2, turns it to
                        // the direction and is centered by its offset.
                        if (spriteIndex == 1) {
                            sprite.setFrame(dir % 2, 0);
                            sprite.setTransform(Constants.transforms[dir]);
                            byte offset = Drawable.spriteOffsets[spriteIndex];
                            drawX -= offset;
                            drawY -= offset;
                        } else {
                            sprite.setFrame(0, 0);
                        }

                        sprite.setPosition(drawX, drawY);
                        sprite.paint(g);
                        return;
                    }
                    break;
                }

                if (spriteIndex == 1) {
                    paintBurst(g);
                    return;
                }
                paintBlast(g, covered);
                return;
            }
            case 3:
                if (!isCovered(x, y)) {
                    TiledSprite spr = game.shotSprites[spriteIndex];
                    spr.setFrame(frame, 0);
                    byte offset = Drawable.spriteOffsets[spriteIndex];
                    spr.setPosition(baseX + Constants.shotOffsets[owner][dir][0] - offset, baseY + Constants.shotOffsets[owner][dir][1] - offset);
                    spr.paint(g);
                }
                if (blocked) {
                    // After stopping, a type 3 shot fades for 8 paints, its frame cycling through
                    // 1 to 3 (2 to 1, 1 to 3, 3 to 2), and is then done.
                    if (fadeTimer < 8) {
                        fadeTimer++;
                        frame = (byte) ((frame + 1) % 3 + 1);
                        return;
                    }
                    done = true;
                    return;
                }
                // In flight the frame swings between 1 and 2 after its first increase.
                if (frame < 2) {
                    frame++;
                    return;
                }
                frame--;
                break;
            default:
                break;
        }
    }

    /**
     * Map position in pixels; the screen position adds camera, scroll and view offsets.
     */
    public int x;
    public int y;
    public int targetX;
    public int targetY;
    public int startX;
    public int startY;
    public int prevX;
    public int prevY;
    /**
     * Where the shot stops: the first stopping tile found by findEnd, or the current position
     * after a hit on the hero or a target.
     */
    public int endX;
    public int endY;
    /**
     * Direction 0 to 7, indexing the step, offset and transform tables.
     */
    public byte dir;
    public byte type;
    public byte spriteIndex;
    public boolean active;
    /**
     * Set once the shot stops; move then only refreshes its screen position.
     */
    public boolean blocked;
    /**
     * Set when the impact animation, the fade or the type 3 lifetime ends.
     */
    public boolean done;
    private byte blastFrame;
    int screenX;
    int screenY;
    /**
     * 0 for shots that hit targets and enemies; 1 and 2 for shots that hit the hero.
     */
    public byte owner;
    public SpriteAnimator burst;
    private byte frame;
    private byte fadeTimer;
    private byte lifeTimer;
    public byte state;
}
