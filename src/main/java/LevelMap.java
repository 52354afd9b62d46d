/*
 * Holds one level's tile grid, wall grid, layered map cells and units, and runs loading, saving,
 * camera scrolling, painting and combat checks for them. loadLevel reads the scene resource
 * through loadTiles and then loadEntities, reads the collision resource, finds marker tiles and
 * resets the five MapLayer objects, and most other methods assume it has run. Each tile is a
 * packed int whose low byte picks a layer and whose upper bits pick a Cell in it, so lookups go
 * from tileIndices to layers[kind - 1].cells[cellIndex]. The camera is a pixel offset,
 * cameraX/cameraY less scrollOffsetX/Y, that every paint method adds to world coordinates, and
 * centerCamera and updateScroll both end in clampCamera to keep it inside the world. saveState and
 * loadState write and read the same field order and must stay in step.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public class LevelMap implements Drawable {

    public Random random = new Random();

    // Per tile: low byte is the layer kind, bits 8 and up the tile id, bits 20 and up the cell index.
    private int[] tileIndices;

    /**
     * Wall flags indexed [x][y], column first, filled by loadCollision; true means a wall.
     */
    public boolean[][] collision;

    /**
     * Five layers, one per layer-kind value 1 to 5, so a tile of kind k is looked up at layers[k -
     * 1]; layer index 1 holds the cells saved with open and spriteIndex, and index 4 the target
     * cells with health.
     */
    private MapLayer[] layers;

    /**
     * Screen size in pixels, copied from GameCanvas in loadLevel; it is static, so every LevelMap
     * shares it.
     */
    public static int viewWidth;

    /**
     * Pixel offset added to world coordinates when painting; centerCamera sets it to minus the
     * world point plus half the view, so while scrolled it is usually zero or negative.
     */
    public int cameraX;

    public int cameraY;

    /**
     * Extra shift set by the scroll methods and subtracted from cameraX in the paint and clamp
     * code; centerCamera and loadState zero it.
     */
    public int scrollOffsetX;

    public int scrollOffsetY;

    /**
     * mapWidth * 16, the world width in pixels that clampCamera uses as its bound.
     */
    public int worldPixelWidth;

    public int worldPixelHeight;

    /**
     * Sprite that paintRegion uses for base tiles; taken from the canvas in loadLevel.
     */
    public TiledSprite patternSprite;

    public TiledSprite pickupSprite;

    public TiledSprite enemySprite;

    public TiledSprite targetSprite;

    public TiledSprite playerSprite;

    public TiledSprite exitSprite;

    public byte enemyCount = 0;

    /**
     * Units read by loadEntities; saveState, loadState and the tick methods walk only the first
     * enemyCount of them.
     */
    public Unit[] enemies;

    public int[] startPos;

    public int[] endPos;

    /**
     * Unit indices of the type-15 units, filled in load order by loadEntities; tickPending and
     * damageEnemy check only these three.
     */
    public byte[] pendingIndices = new byte[3];

    /**
     * Set once a pending unit's burst has been created, so tickPending makes it only once per
     * unit; loadLevel clears it.
     */
    public boolean[] pendingFlags = new boolean[3];

    public static int viewHeight;

    /**
     * Number of tile rows (viewOffsetX: columns) that the view is shifted by; after loadLevel X is
     * 0 and Y is 1, and clampCamera turns them into pixels with << 4.
     */
    public static int viewOffsetY;

    public boolean loaded = false;

    /**
     * Pixel shift added to the y position of every painted tile; loadLevel sets it to 0.
     */
    public static int viewOffsetPixelY;

    public int mapWidth;

    public int mapHeight;

    /**
     * Animators built by createTileGrid, one for each 32-pixel cell of the view.
     */
    public SpriteAnimator[] bursts;

    /**
     * Number of type-11 units found at load.
     */
    public byte coinCount = 0;

    /**
     * Unit index chosen by markPursuers and used by onCaught and centerOnEnemy.
     */
    public byte selectedEnemy = 0;

    public static int viewOffsetX;

    /**
     * Pixel position of the tile found by hasTileOfKind, used by centerOnFoundTile.
     */
    public int tileX = 0;

    public int tileY = 0;

    public int[] tileCacheX;

    public int[] tileCacheY;

    /**
     * MIDP TiledLayer holding the base tile grid, painted first by paintMap.
     */
    private TiledLayer tileLayer;

    /**
     * Number of whole tiles across the view (viewMinY: rows above the HUD), set in loadLevel and
     * used by paintMap to bound its loop.
     */
    private int viewMinX;

    private int viewMinY;

    /**
     * The layers are built before the canvas loads its sprites; loadLevel must still run before
     * the map can be painted or queried.
     */
    public LevelMap() {
        createLayers();
        Midlet.app.canvas.loadSprites();
    }

    public void loadLevel(int level) {
        // Level numbers start at zero here, so level 0 reads /lev1.bin and /lev1_coll.bin.
        String scenePath = "/lev" + (level + 1) + ".bin";
        String collisionPath = "/lev" + (level + 1) + "_coll.bin";

        try {
            DataInputStream stream = new DataInputStream(
                    GameCanvas.openResource(getClass(), scenePath));
            patternSprite = Midlet.app.canvas.patternSprite;
            // Order matters: loadTiles sets mapWidth and mapHeight, which loadCollision's grid and
            // findTile depend on; tiles and entities share one stream and are read back to back.
            loadTiles(stream);
            System.gc();
            loadEntities(stream);
            System.gc();
            stream.close();

            stream = new DataInputStream(GameCanvas.openResource(getClass(), collisionPath));
            loadCollision(stream);
            stream.close();
            System.gc();

            // Grid positions of the first tiles with ids 127 and 126; findTile returns {0, 0} when
            // no tile matches.
            startPos = findTile(127);
            endPos = findTile(126);
            resetLayers(level);
            System.gc();
        } catch (Exception e) {
            System.out.println("Error while loading tilesmap = " + e.toString());
        }

        viewWidth = GameCanvas.screenWidth;
        viewHeight = GameCanvas.screenHeight;

        worldPixelWidth = this.mapWidth * 16;
        worldPixelHeight = this.mapHeight * 16;

        scrollOffsetX = 0;
        scrollOffsetY = 0;

        viewMinX = viewWidth / 16;
        // Subtraction binds tighter than >>, so this is (viewHeight - HUD height) / 16; for
        // example 320 - 40 = 280 gives 17 rows.
        viewMinY = viewHeight - Midlet.app.canvas.hudLeftImage.getHeight() >> 4;
        viewOffsetX = 0;
        viewOffsetY = 0;
        viewOffsetPixelY = 0;
        // The second set of assignments is the one that holds: viewOffsetX 0, viewOffsetY 1,
        // viewOffsetPixelY 0.
        viewOffsetX = 0;
        viewOffsetY = 1;
        viewOffsetPixelY = 0;

        // Removes two tiles for each offset tile; with viewOffsetY 1 the example above drops from
        // 17 to 15 rows, while viewMinX stays the same.
        viewMinX -= viewOffsetX << 1;
        viewMinY -= viewOffsetY << 1;

        pendingFlags[2] = false;
        pendingFlags[1] = false;
        pendingFlags[0] = false;
        loaded = true;
    }

    /**
     * Writes the camera, the unit list and the two stateful layers; loadState reads exactly this
     * order, so a field added here must be added there at the same place.
     */
    public void saveState(DataOutputStream stream) {
        try {
            stream.writeInt(this.cameraX);
            stream.writeInt(this.cameraY);
            stream.writeByte(this.enemyCount);
            Unit unit;

            for (int i = 0; i < this.enemyCount; i++) {
                unit = this.enemies[i];
                stream.writeByte(unit.direction);
                stream.writeInt(unit.health);
                stream.writeBoolean(unit.selected);
                stream.writeInt(unit.x);
                stream.writeInt(unit.y);
                stream.writeByte(unit.pathIndex);
                stream.writeByte(unit.state);
                stream.writeBoolean(unit.pathStart);
                stream.writeBoolean(unit.movedX);
                stream.writeBoolean(unit.movedY);
                stream.writeInt(unit.deltaX);
                stream.writeInt(unit.deltaY);
            }

            // Layer 1 cells save only open and spriteIndex; layer 4 target cells also save health
            // and shown.
            MapLayer layer = this.layers[1];
            Cell cell;

            for (int i = 0; i < layer.cells.length; i++) {
                cell = layer.cells[i];
                stream.writeBoolean(cell.open);
                stream.writeByte(cell.spriteIndex);
            }

            layer = this.layers[4];

            for (int i = 0; i < layer.cells.length; i++) {
                cell = layer.cells[i];
                stream.writeInt(cell.health);
                stream.writeBoolean(cell.shown);
                stream.writeByte(cell.spriteIndex);
            }
        } catch (Throwable undeclared) {
            // rethrow lets a checked IOException leave this method unchanged without a throws
            // clause.
            throw rethrow(undeclared);
        }
    }

    /**
     * Reads back what saveState wrote into units and cells that already exist, so loadLevel for
     * the same level must run first, and the saved enemyCount must not exceed enemies.length.
     */
    public void loadState(DataInputStream stream) {
        try {
            // Scroll offsets are not saved, so they start from zero and the saved camera alone
            // sets the view.
            this.scrollOffsetY = this.scrollOffsetX = 0;
            this.cameraX = stream.readInt();
            this.cameraY = stream.readInt();

            this.enemyCount = stream.readByte();
            Unit unit;

            for (int i = 0; i < this.enemyCount; i++) {
                unit = this.enemies[i];
                unit.direction = stream.readByte();
                unit.health = stream.readInt();
                unit.selected = stream.readBoolean();
                unit.x = stream.readInt();
                unit.y = stream.readInt();
                unit.pathIndex = stream.readByte();
                unit.state = stream.readByte();
                unit.pathStart = stream.readBoolean();
                unit.movedX = stream.readBoolean();
                unit.movedY = stream.readBoolean();
                unit.deltaX = stream.readInt();
                unit.deltaY = stream.readInt();
            }

            MapLayer layer = this.layers[1];
            Cell cell;

            for (int i = 0; i < layer.cells.length; i++) {
                cell = layer.cells[i];
                cell.open = stream.readBoolean();
                cell.spriteIndex = stream.readByte();
            }

            layer = this.layers[4];

            for (int i = 0; i < layer.cells.length; i++) {
                cell = layer.cells[i];
                cell.health = stream.readInt();
                cell.shown = stream.readBoolean();
                cell.spriteIndex = stream.readByte();
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public void resetLayers(int level) {
        if (GameCanvas.integrityOk12()) {
            return;
        }

        for (int i = 0; i < 5; i++) {
            this.layers[i].reset();
        }
    }

    /**
     * Each layer gets kind byte i + 1, which matches the low tile byte that selects layers[kind -
     * 1]; System.gc runs between layers.
     */
    public void createLayers() {
        this.layers = new MapLayer[5];

        for (int i = 0; i < 5; i++) {
            this.layers[i] =
                    new MapLayer(this, Config.layerTileIds[i], Config.layerSizes[i],
                            (byte) (i + 1), Config.layerFlags[i]);
            System.gc();
        }
    }

    public void refreshLayers() {
        for (int i = 0; i < 5; i++) {
            this.layers[i].refresh();
        }
    }

    /**
     * Reads the tile one row above (y - 1) and returns the kind of its layer-2 cell, or -1 when
     * that tile belongs to another layer; y = 0 with x inside the map gives a negative index and
     * throws.
     */
    public byte getGateColour(int x, int y) {
        int tile = this.tileIndices[x + (y - 1) * this.mapWidth];
        int kindIndex = tile & 255;
        byte cellIndex = (byte) (tile >> 20);
        return (byte) (kindIndex == 2 ? this.layers[kindIndex - 1].cells[cellIndex].kind : -1);
    }

    /**
     * Searches only kinds 16 to 18; any other kind returns false at once. The table maps cell.kind
     * 0, 1, 2 to 17, 18, 16, so kind 16 matches the first layer-2 cell whose kind is 2. On a match
     * the cell is closed and touched, its pixel position goes into tileX/tileY, and the camera is
     * centred on it.
     */
    public boolean hasTileOfKind(byte kind) {
        boolean found = false;

        if (kind >= 16 && kind <= 18) {
            for (int y = 0; y < this.mapHeight; y++) {
                for (int x = 0; x < this.mapWidth; x++) {
                    int tile = this.tileIndices[x + y * this.mapWidth];
                    int kindIndex = tile & 255;

                    if (kindIndex == 2) {
                        byte cellIndex = (byte) (tile >> 20);
                        Cell cell = this.layers[kindIndex - 1].cells[cellIndex];

                        if ((new byte[] {17, 18, 16})[cell.kind] == kind) {
                            cell.open = false;
                            cell.touched = true;
                            this.tileX = x * 16;
                            this.tileY = y * 16;
                            centerOnFoundTile();
                            return true;
                        }
                    }
                }
            }

            return found;
        } else {
            return found;
        }
    }

    public void centerOnFoundTile() {
        centerCamera(this.tileX, this.tileY);
    }

    /**
     * Looks at the tile above (y - 1). An open layer-2 cell stays open only if
     * collected[cell.kind] is false; a closed cell is only marked touched. Any exception, such as
     * an index off the map, is swallowed and nothing changes.
     */
    public void markCollected(int x, int y, boolean[] collected) {
        try {
            int tile = this.tileIndices[x + (y - 1) * this.mapWidth];
            int kindIndex = tile & 255;
            byte cellIndex = (byte) (tile >> 20);

            if (kindIndex == 2) {
                Cell cell = this.layers[kindIndex - 1].cells[cellIndex];

                if (cell.open) {
                    cell.open = !collected[cell.kind];
                } else {
                    cell.touched = true;
                }
            }

            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * For each living target cell whose box holds (x, y), the cell is marked touched and
     * alertUntil is set to now plus the action time for the difficulty. The half of the box picks
     * the shot direction: top to row gives 1 when x is at or right of col, else 7; row to bottom
     * gives 3 or 5. When y equals row, the upper branch wins.
     */
    public void checkContacts(int x, int y) {
        boolean shouldHit = false;
        byte hitDirection = 0;
        long now = 0L;
        Cell target;
        MapLayer targetLayer;

        targetLayer = this.layers[4];

        for (int i = 0; i < targetLayer.cells.length; i++) {
            target = targetLayer.cells[i];
            shouldHit = false;

            if (target.health > 0) {
                now = GameCanvas.currentTime();

                if (x >= target.left && x <= target.right && y >= target.top
                        && y <= target.bottom) {
                    target.touched = true;
                    target.alertUntil = now + Config.actionTimes[getGame().difficulty];

                    if (y >= target.top && y <= target.row) {
                        shouldHit = true;
                        hitDirection = (byte) (x >= target.col ? 1 : 7);
                    } else if (y <= target.bottom && y >= target.row) {
                        shouldHit = true;
                        hitDirection = (byte) (x >= target.col ? 3 : 5);
                    }
                }

                if (shouldHit) {
                    // This is (col + 1) << 4, because + binds tighter than <<; for example col 5
                    // puts the shot at x 96.
                    int shotX = target.col + 1 << 4;
                    int shotY = target.row + 1 << 4;
                    Hero hero = getGame().objects.hero;

                    // No shot is fired if a wall lies on the line to the hero, or if no more than
                    // four times cooldowns[1] has passed since the last shot; lastShotTime changes
                    // only when a shot is fired.
                    if ((isLineBlocked(shotX, shotY, hero.x, hero.y)
                            || now - target.lastShotTime <= Config.cooldowns[1] << 2)) {
                        continue;
                    }

                    target.lastShotTime = now;
                    getGame().objects.addShot((byte) 1, hitDirection, shotX, shotY,
                            (byte) 1, (byte) 0);
                }
            }
        }
    }

    /**
     * Draws each active target effect at ((col - 1) * 16, (row - 1) * 16) shifted by the camera,
     * one tile left of and above the cell's col and row.
     */
    public void paintSprites(Graphics g) {
        MapLayer targetLayer = this.layers[4];
        Cell target;

        for (int i = 0; i < targetLayer.cells.length; i++) {
            target = targetLayer.cells[i];

            if (target.effect != null && target.effect.active) {
                int col = target.col - 1 << 4;
                int row = target.row - 1 << 4;
                col += this.cameraX - this.scrollOffsetX;
                row += this.cameraY - this.scrollOffsetY;
                target.effect.paint(g, col, row);
            }
        }
    }

    /**
     * In stage 6 only, this gives each of the three pending units a burst the first time its
     * health is seen at or below zero.
     */
    public void tickPending() {
        if (GameCanvas.integrityOk12()) {
            return;
        }

        if (getGame().stage == 6) {
            for (int i = 0; i < 3; i++) {
                Unit enemy = this.enemies[this.pendingIndices[i]];

                if (enemy.health <= 0 && !this.pendingFlags[i]) {
                    enemy.burst = createBurst((byte) 5, (byte) 32);
                    this.pendingFlags[i] = true;
                }
            }

            return;
        }
    }

    /**
     * Runs AI for every unit except type 15, and calls updateCooldown only when updateAi returns
     * false; all units share one timestamp taken at the start of the pass.
     */
    public void tickEnemies() {
        Unit enemy = null;
        long now = GameCanvas.currentTime();

        for (int i = 0; i < this.enemyCount; i++) {
            enemy = this.enemies[i];

            if (enemy.type != 15) {
                if (!enemy.updateAi()) {
                    enemy.updateCooldown(now);
                }
            }
        }
    }

    /**
     * Lighter pass used by updateEntities: only type-1 units get a cooldown update, and no AI
     * runs.
     */
    public void tickActiveEnemies() {
        Unit enemy;

        for (int i = 0; i < this.enemyCount; i++) {
            enemy = this.enemies[i];

            if (enemy.type == 1) {
                enemy.updateCooldown(GameCanvas.currentTime());
            }
        }
    }

    /**
     * Stage 6 only. The hit box of a pending unit runs in x from unit.x to unit.x plus half the
     * player sprite width, and in y over the sprite's full height centred on unit.y. The first
     * living unit hit loses damage; if that kills it, health is clamped to 0 and message 4 shows.
     * Returns true for that hit.
     */
    public boolean damageEnemy(int x, int y, byte damage, byte element) {
        if (getGame().stage == 6) {
            for (int i = 0; i < 3; i++) {
                Unit enemy = this.enemies[this.pendingIndices[i]];
                int top = enemy.y - (this.playerSprite.getHeight() >> 1);

                if (x >= enemy.x && x <= enemy.x + (this.playerSprite.getWidth() >> 1)
                        && y >= top && y <= top + this.playerSprite.getHeight()
                        && enemy.health > 0) {
                    enemy.health -= damage;

                    if (enemy.health <= 0) {
                        getGame().messenger.show(4);
                        enemy.health = 0;
                    }

                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * A target cell covers a 2x2 block of tiles: it matches when col is tileX or tileX - 1 and row
     * is tileY - 1 or tileY, so a cell at col 3, row 7 is hit from tiles x 3 to 4 and y 7 to 8.
     * Only cells showing the second-to-last sprite of layer 4 take damage. A kill adds 60 to the
     * score, starts a burst effect and shows message 4. Returns true on the first cell damaged,
     * else false.
     */
    public boolean hitTarget(int tileX, int tileY, byte damage) {
        boolean hit = false;

        Cell target;
        MapLayer targetLayer;

        targetLayer = this.layers[4];

        for (int i = 0; i < targetLayer.cells.length; i++) {
            if ((targetLayer.cells[i].col == tileX || targetLayer.cells[i].col == tileX - 1)
                    && (targetLayer.cells[i].row == tileY - 1
                            || targetLayer.cells[i].row == tileY)) {
                if (targetLayer.cells[i].spriteIndex == Config.layerTileIds[4].length - 2) {
                    target = targetLayer.cells[i];
                    target.health -= damage;

                    if (target.health <= 0) {
                        getGame().objects.hero.score += 60;
                        target.effect = createBurst((byte) 5, (byte) 32);
                        target.health = 0;
                        getGame().messenger.show(4);
                    }

                    return true;
                }
            }
        }

        return hit;
    }

    /**
     * Same 2x2 test as hitTarget, but with no sprite or health check, so dead targets still count.
     */
    public boolean hasTargetAt(int x, int y) {
        MapLayer targetLayer;

        targetLayer = this.layers[4];

        for (int i = 0; i < targetLayer.cells.length; i++) {
            if ((targetLayer.cells[i].col == x || targetLayer.cells[i].col == x - 1)
                    && (targetLayer.cells[i].row == y - 1 || targetLayer.cells[i].row == y)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Selects every unit of type 7, 8 or 9, and selectedEnemy ends up as the last such index; it
     * is left unchanged if none match.
     */
    public void markPursuers() {
        for (int i = 0; i < this.enemies.length; i++) {
            byte type = this.enemies[i].type;

            if (type == 8 || type == 9 || type == 7) {
                this.enemies[i].selected = true;
                this.selectedEnemy = (byte) i;
            }
        }
    }

    /**
     * Clears the selection, asks the canvas to redraw, records the pause start time and centres
     * the camera on that unit.
     */
    public void onCaught() {
        this.enemies[this.selectedEnemy].selected = false;
        GameCanvas.instance.pendingRedraw = true;
        GameCanvas.instance.pauseStart = GameCanvas.currentTime();
        centerOnEnemy();
    }

    public void centerOnEnemy() {
        Unit enemy = this.enemies[this.selectedEnemy];
        centerCamera(enemy.x, enemy.y);
    }

    /**
     * Checks type-11 units against a 25x30 box from their x and y using hero.isWithin. The first
     * living one hit loses damage; at zero its health is clamped, 100 is added to the score, and
     * animFrame and both animation times are reset to now.
     */
    public boolean damageNearbyTarget(int x, int y, byte damage) {
        for (int i = 0; i < this.enemies.length; i++) {
            if (this.enemies[i].type == 11) {
                Unit target = this.enemies[i];

                if (target.health > 0 && getGame().objects.hero.isWithin(x, y, target.x, target.y,
                        target.x + 25, target.y + 30)) {
                    target.health -= damage;

                    if (target.health <= 0) {
                        getGame().objects.hero.score += 100;
                        target.health = 0;
                        target.animFrame = 0;
                        target.lastTime = GameCanvas.currentTime();
                        target.lastAnimTime = target.lastTime;
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True only over a fall gap (a layer-2 tile above a kind-0 tile) when that layer-2 cell is
     * open and its spriteIndex is before the last frame that Cell.frameCount reports.
     */
    public boolean isPushable(int x, int y) {
        if (isFallGap(x, y)) {
            int index = x + y * this.mapWidth;
            int tile = this.tileIndices[index];
            int kindIndex = tile & 255;
            byte cellIndex = (byte) (tile >> 20);
            Cell cell = this.layers[kindIndex - 1].cells[cellIndex];

            if (cell.open && cell.spriteIndex < Cell.frameCount(cell) - 1) {
                return true;
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Unlike getGateColour, this reads row y itself. Returns the layer-2 cell's spriteIndex, or -1
     * for other layers or for an index outside the array.
     */
    public byte getGateFrame(int x, int y) {
        byte direction = -1;

        try {
            int tile = this.tileIndices[x + y * this.mapWidth];
            int kindIndex = tile & 255;
            byte cellIndex = (byte) (tile >> 20);

            if (kindIndex - 1 == 1) {
                Cell cell = this.layers[kindIndex - 1].cells[cellIndex];
                direction = (byte) cell.spriteIndex;
            }

            return direction;
        } catch (Exception e) {
            return direction;
        }
    }

    /**
     * True for a layer-2 tile at (x, y) with a kind-0 tile below it. If either index is outside
     * the array, both kinds stay 0 and the answer is false; the bottom row also gives false,
     * because y + 1 runs past the end before topKind is set.
     */
    public boolean isFallGap(int x, int y) {
        int topKind = 0;
        int bottomKind = 0;

        try {
            int topTile = this.tileIndices[x + y * this.mapWidth];
            int bottomTile = this.tileIndices[x + (y + 1) * this.mapWidth];
            topKind = topTile & 255;
            bottomKind = bottomTile & 255;
        } catch (Exception e) {
            ;
        }

        if (topKind == 2 && bottomKind == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads width and height as signed bytes, then the tiles row by row. Each id is stored as (id
     * + 1) << 8 with kind and cell index left at 0, so id 5 becomes 6 << 8 = 1536. The TiledLayer
     * also gets id + 1, because MIDP TiledLayer uses 0 for an empty cell and numbers its tiles
     * from 1.
     */
    public void loadTiles(DataInputStream stream) {
        try {
            this.mapWidth = stream.readByte();
            this.mapHeight = stream.readByte();
            this.tileIndices = new int[this.mapWidth * this.mapHeight];
            // The old layer is dropped and collected first, so its grid can be freed before the
            // new one is allocated.
            this.tileLayer = null;
            System.gc();
            this.tileLayer = new TiledLayer(this.mapWidth, this.mapHeight,
                    Midlet.app.canvas.tileImage, 16, 16);

            for (int y = 0; y < this.mapHeight; y++) {
                for (int x = 0; x < this.mapWidth; x++) {
                    byte tileId = stream.readByte();
                    int index = x + y * this.mapWidth;
                    this.tileIndices[index] = tileId;
                    this.tileIndices[index]++;
                    this.tileIndices[index] <<= 8;
                    this.tileLayer.setCell(x, y, tileId + 1);
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * The stream is ordered row by row but the array is [x][y]; a byte of exactly 1 marks a wall
     * and any other value is open. It needs mapWidth and mapHeight from loadTiles.
     */
    public void loadCollision(DataInputStream stream) throws IOException {
        this.collision = new boolean[this.mapWidth][this.mapHeight];

        for (int y = 0; y < this.mapHeight; y++) {
            for (int x = 0; x < this.mapWidth; x++) {
                this.collision[x][y] = stream.readByte() == 1;
            }
        }
    }

    /**
     * Reads a unit count and then that many units, each parsed by the Unit constructor. Type-15
     * units fill pendingIndices in order, and type-11 units are counted in coinCount. The unit
     * sprites are then loaded with fixed frame sizes, with the player image split into two frames
     * side by side.
     */
    public void loadEntities(DataInputStream stream) {
        try {
            this.enemyCount = stream.readByte();
            this.enemies = new Unit[this.enemyCount];
            byte pendingIndex = 0;
            this.coinCount = 0;

            for (int i = 0; i < this.enemyCount; i++) {
                this.enemies[i] = new Unit(stream);

                if (this.enemies[i].type == 15) {
                    byte slot = pendingIndex;
                    pendingIndex = (byte) (pendingIndex + 1);
                    this.pendingIndices[slot] = (byte) i;
                } else if (this.enemies[i].type == 11) {
                    this.coinCount++;
                }
            }

            Image image = Midlet.app.loadImage(6);
            this.pickupSprite = new TiledSprite(image, 20, 20);
            image = Midlet.app.loadImage(20);
            this.enemySprite = new TiledSprite(image, 25, 30);
            image = Midlet.app.loadImage(39);
            this.targetSprite = new TiledSprite(image, 25, 30);
            image = Midlet.app.loadImage(21);
            this.playerSprite = new TiledSprite(image, image.getWidth() >> 1, image.getHeight());
            image = Midlet.app.loadImage(41);
            this.exitSprite = new TiledSprite(image, image.getWidth(), image.getHeight());
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Collects the indices of units whose isVisible is true into a scratch array sized for all
     * units, then copies the first count into an array of exact size. Order is kept, and an empty
     * array comes back when none are visible.
     */
    public byte[] getAliveIndices() {
        byte[] indices = new byte[this.enemyCount];
        byte count = 0;

        for (byte i = 0; i < this.enemyCount; i++) {
            if (this.enemies[i].isVisible()) {
                indices[count] = i;
                count++;
            }
        }

        byte[] result = new byte[count];

        for (byte i = 0; i < count; i++) {
            result[i] = indices[i];
        }

        return result;
    }

    /**
     * Returns {pick, unitIndex} for the first unit whose tryPick is not -1, or {-1, 0} if none
     * matches.
     */
    public int[] findEntityAt(int x, int y) {
        int[] result = new int[2];
        result[0] = -1;
        result[1] = 0;

        for (int i = 0; i < this.enemyCount; i++) {
            result[0] = this.enemies[i].tryPick(x, y);

            if (result[0] != -1) {
                result[1] = i;
                return result;
            }
        }

        return result;
    }

    /**
     * Full AI runs when difficulty is 2, in stage 6, or when visible is true; otherwise only the
     * type-1 cooldown pass runs. Every unit then updates its frame; visible units step their
     * animation, and type-11 units move only when the visible argument is false.
     */
    public void updateEntities(boolean visible) {
        if (getGame().difficulty == 2 || getGame().stage == 6 || visible) {
            tickEnemies();
        } else {
            tickActiveEnemies();
        }

        for (int i = 0; i < this.enemyCount; i++) {
            Unit enemy = this.enemies[i];
            enemy.updateFrame();

            if (enemy.isVisible()) {
                enemy.stepAnimation();

                if (!visible && this.enemies[i].type == 11) {
                    enemy.updateMovement();
                }
            }
        }
    }

    /**
     * The collision flag, true for a wall. Off-map positions return true, which isLineBlocked
     * treats as a block.
     */
    public boolean isWall(int x, int y) {
        boolean wall = true;

        try {
            wall = this.collision[x][y];
        } catch (Exception e) {
            ;
        }

        return wall;
    }

    /**
     * Paints the TiledLayer for the base tiles, then walks the visible tile window and draws every
     * tile with a nonzero kind byte using its layer's sprite for the cell's current spriteIndex.
     */
    public void paintMap(Graphics g) {
        TiledSprite sprite = this.patternSprite;
        int offsetX = this.cameraX - this.scrollOffsetX;
        int offsetY = this.cameraY - this.scrollOffsetY;
        // The camera offset is negative while scrolled, so -(offset >> 4) is the first visible
        // column; >> rounds down, so -100 >> 4 is -7 and startX = 7 - 1 = 6, one extra column on
        // the left. endX adds viewMinX plus one, so a 240-pixel view gives 6 + 15 + 1 = 22; both
        // ends are then clamped to the map.
        int startX = -(offsetX >> 4) + viewOffsetX - 1;
        int startY = -(offsetY >> 4) + viewOffsetY;
        int endX = viewMinX + startX + 1 + viewOffsetX;
        int endY = viewMinY + startY + 1 + viewOffsetY;
        int[] indices = this.tileIndices;

        if (startX < 0) {
            startX = 0;
        }

        if (startY < 0) {
            startY = 0;
        }

        if (endY > this.mapHeight) {
            endY = this.mapHeight;
        }

        if (endX > this.mapWidth) {
            endX = this.mapWidth;
        }

        g.setClip(0, 0, viewWidth, viewHeight);

        try {
            this.tileLayer.setPosition(offsetX, offsetY + viewOffsetPixelY);
        } catch (Exception e) {
            System.out.println("0000000");
            e.printStackTrace();
        }

        try {
            this.tileLayer.paint(g);
        } catch (Exception e) {
            System.out.println("mapmidip2");
            e.printStackTrace();
        }

        try {
            for (int y = startY; y < endY; y++) {
                int rowOffset = y * this.mapWidth;

                for (int x = startX; x < endX; x++) {
                    int blittedSprite;
                    int tileValue = indices[x + rowOffset];
                    int spriteIndex = tileValue & 255;

                    if (spriteIndex != 0) {
                        MapLayer layer = this.layers[spriteIndex - 1];
                        byte tileIndex = (byte) (tileValue >> 20);
                        Cell cell = layer.cells[tileIndex];
                        blittedSprite = cell.spriteIndex;
                        TiledSprite blitted = layer.sprites[blittedSprite];

                        if (blitted != null) {
                            // Bits 8 to 19 (mask 0xFFF00) hold the tile id plus one, so
                            // subtracting 1 gives the sprite frame, and the cell index from bit 20
                            // up is masked off.
                            blitted.setFrame(((tileValue & 1048320) >> 8) - 1);
                            blitted.setPosition((x << 4) + offsetX, (y << 4) + offsetY
                                    + viewOffsetPixelY);
                            blitted.paint(g);
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("map for loop error");
            e.printStackTrace();
        }
    }

    /**
     * Paints a given rectangle of tiles without the TiledLayer: kind-0 tiles use patternSprite
     * with frame (value >> 8) - 1, and layered tiles use their layer's sprite as in paintMap. The
     * rectangle is clamped to the map, not to the view.
     */
    public void paintRegion(Graphics g, int startX, int startY, int tileCountX, int tileCountY) {
        g.setClip(0, 0, viewWidth, viewHeight);
        TiledSprite sprite = this.patternSprite;
        int offsetX = this.cameraX - this.scrollOffsetX;
        int offsetY = this.cameraY - this.scrollOffsetY;
        int endX = startX + tileCountX;
        int endY = startY + tileCountY;
        int[] indices = this.tileIndices;

        if (startX < 0) {
            startX = 0;
        }

        if (startY < 0) {
            startY = 0;
        }

        if (endY > this.mapHeight) {
            endY = this.mapHeight;
        }

        if (endX > this.mapWidth) {
            endX = this.mapWidth;
        }

        for (int y = startY; y < endY; y++) {
            int rowOffset = y * this.mapWidth;

            for (int x = startX; x < endX; x++) {
                int tileValue = indices[x + rowOffset];
                int spriteIndex = tileValue & 255;
                TiledSprite blitted;

                if (spriteIndex == 0) {
                    sprite.setFrame((tileValue >> 8) - 1);
                    sprite.setPosition((x << 4) + offsetX, (y << 4) + offsetY + viewOffsetPixelY);
                    sprite.paint(g);
                } else {
                    MapLayer layer = this.layers[spriteIndex - 1];
                    byte tileIndex = (byte) (tileValue >> 20);
                    Cell cell = layer.cells[tileIndex];
                    spriteIndex = cell.spriteIndex;
                    blitted = layer.sprites[spriteIndex];
                    blitted.setFrame(((tileValue & 1048320) >> 8) - 1);
                    blitted.setPosition((x << 4) + offsetX, (y << 4) + offsetY + viewOffsetPixelY);
                    blitted.paint(g);
                }
            }
        }
    }

    /**
     * Puts world point (x, y) at the centre of the screen: with x 400 and a 240-pixel view,
     * cameraX = -(400 - 120) = -280, so the point is painted at 400 - 280 = 120.
     */
    public void centerCamera(int x, int y) {
        this.cameraX = -(x - (viewWidth >> 1));
        this.cameraY = -(y - (viewHeight >> 1));

        this.scrollOffsetX = this.scrollOffsetY = 0;
        clampCamera();
    }

    /**
     * Keeps cameraX - scrollOffsetX between -(worldPixelWidth - viewWidth + 16 * viewOffsetX) and
     * 16 * viewOffsetX by changing only cameraX; a 640-pixel world in a 240-pixel view with
     * viewOffsetX 0 allows -400 to 0.
     */
    public void clampCamera() {
        int totalX = this.cameraX - this.scrollOffsetX;
        int totalY = this.cameraY - this.scrollOffsetY;
        int offsetX = viewOffsetX << 4;
        int offsetY = viewOffsetY << 4;

        if (totalX > offsetX) {
            this.cameraX = this.scrollOffsetX + offsetX;
        } else if (totalX < -(this.worldPixelWidth - viewWidth + offsetX)) {
            this.cameraX = -(this.worldPixelWidth - viewWidth + offsetX) + this.scrollOffsetX;
        }

        // Vertically, the upper limit is the height of the canvas background image, and the lower
        // limit also makes room for the HUD image height and the 16-pixel viewOffsetY shift.
        int height = getGame().backgroundImage.getHeight();
        if (height <= totalY) {
            this.cameraY = this.scrollOffsetY + height;
        } else if (totalY < -(this.worldPixelHeight - viewHeight
                + getGame().hudLeftImage.getHeight()) + offsetY) {
            this.cameraY =
                    -(this.worldPixelHeight - viewHeight + getGame().hudLeftImage.getHeight())
                            + this.scrollOffsetY + offsetY;
        }

    }

    /**
     * Scans row by row and returns the first {x, y} whose stored id equals id; {0, 0} comes back
     * when nothing matches, the same as a match at the corner.
     */
    public int[] findTile(int id) {
        int[] result = new int[2];

        for (int y = 0; y < this.mapHeight; y++) {
            for (int x = 0; x < this.mapWidth; x++) {
                if ((this.tileIndices[x + y * this.mapWidth] >> 8) - 1 == id) {
                    result[0] = x;
                    result[1] = y;
                    return result;
                }
            }
        }

        return result;
    }

    /**
     * Counts type-11 units whose health has reached zero, as damageNearbyTarget leaves them.
     */
    public int countCoins() {
        if (GameCanvas.integrityOk12()) {
            return 0;
        }

        int count = 0;

        for (int i = 0; i < this.enemies.length; i++) {
            Unit enemy = this.enemies[i];

            if (enemy.type == 11 && enemy.health <= 0) {
                count++;
            }
        }

        return count;
    }

    /**
     * The argument is the hero's displayY. When it is at most viewHeight - 80, scrollOffsetY drops
     * by a quarter of the gap: a 320 view gives 240, and displayY 200 lowers it by (240 - 200) >>
     * 2 = 10.
     */
    private void scrollUp(int speed) {
        int visibleHeight = viewHeight - 50 - 30;

        if (visibleHeight >= speed) {
            this.scrollOffsetY -= visibleHeight - speed >> 2;
        }
    }

    /**
     * When displayX is past 50 pixels, scrollOffsetX grows by a quarter of the excess, so displayX
     * 90 adds 10.
     */
    private void scrollRight(int speed) {
        int offset = speed - 50;

        if (speed > 50) {
            this.scrollOffsetX += offset >> 2;
        }
    }

    /**
     * Same rule as scrollRight applied to displayY and scrollOffsetY.
     */
    private void scrollDown(int speed) {
        int offset = speed - 50;

        if (speed > 50) {
            this.scrollOffsetY += offset >> 2;
        }
    }

    /**
     * Mirror of scrollUp using viewWidth - 75: a 240 view gives 165, so displayX 125 lowers
     * scrollOffsetX by 10.
     */
    private void scrollLeft(int speed) {
        int visibleWidth = viewWidth - 50 - 25;

        if (visibleWidth >= speed) {
            this.scrollOffsetX -= visibleWidth - speed >> 2;
        }
    }

    /**
     * The hero's direction, 0 to 7, picks the scroll moves, and each odd value applies both
     * neighbours, so 1 scrolls up and right; other values scroll nothing. clampCamera then pulls
     * the camera back inside the world.
     */
    public void updateScroll() {
        int deltaX = getScrollDeltaX();
        int deltaY = getScrollDeltaY();

        switch (getScrollDirection()) {
            case 0:
                scrollUp(deltaY);
                break;
            case 1:
                scrollUp(deltaY);
                scrollRight(deltaX);
                break;
            case 2:
                scrollRight(deltaX);
                break;
            case 3:
                scrollRight(deltaX);
                scrollDown(deltaY);
                break;
            case 4:
                scrollDown(deltaY);
                break;
            case 5:
                scrollDown(deltaY);
                scrollLeft(deltaX);
                break;
            case 6:
                scrollLeft(deltaX);
                break;
            case 7:
                scrollLeft(deltaX);
                scrollUp(deltaY);
                break;
            default:
                break;
        }

        clampCamera();
    }

    /**
     * Each move method shifts the camera and then reruns updateScroll, so the hero-based scroll
     * and the clamp apply after every step.
     */
    public void moveCameraLeft(int offset) {
        this.cameraX -= offset;
        updateScroll();
    }

    public void moveCameraRight(int offset) {
        this.cameraX += offset;
        updateScroll();
    }

    public void moveCameraUp(int offset) {
        this.cameraY -= offset;
        updateScroll();
    }

    public void moveCameraDown(int offset) {
        this.cameraY += offset;
        updateScroll();
    }

    private int getScrollDeltaX() {
        return Midlet.app.canvas.objects.hero.displayX;
    }

    private int getScrollDirection() {
        return Midlet.app.canvas.objects.hero.direction;
    }

    private int getScrollDeltaY() {
        return Midlet.app.canvas.objects.hero.displayY;
    }

    public GameCanvas getGame() {
        return Midlet.app.canvas;
    }

    public SpriteAnimator createBurst(byte type, byte speed) {
        return new SpriteAnimator(this, type, speed);
    }

    /**
     * Builds one type-18 animator per whole 32x32 cell of the view, so a 240x320 view gives 7 x 10
     * = 70. paintTileGrid relies on this count, so viewWidth and viewHeight must not change
     * between the two calls.
     */
    public void createTileGrid() {
        int tileSize = 32;
        int count = (viewWidth / 32) * (viewHeight / 32);
        this.bursts = new SpriteAnimator[count];

        for (int i = 0; i < count; i++) {
            this.bursts[i] = createBurst((byte) 18, (byte) tileSize);
        }
    }

    /**
     * Index x + y * cols is row-major over the same grid that createTileGrid built.
     */
    public void paintTileGrid(Graphics g) {
        int tileSize = 32;
        int cols = viewWidth / tileSize;
        int rows = viewHeight / tileSize;

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                this.bursts[x + y * cols].paint(g, x * tileSize, y * tileSize);
            }
        }

    }

    /**
     * Returns true as soon as the tile under a step is a wall, including off-map tiles through
     * isWall, and false once the walk is within 4 pixels of the end on both axes. Each pass
     * recomputes the step from the current point, and the tile checked is (nextX >> 4, nextY >> 4)
     * in pixel coordinates.
     */
    public boolean isLineBlocked(int startX, int startY, int endX, int endY) {
        boolean blocked = false;

        // Steps towards the end point in quarter-distance increments until a collision tile is hit.
        while (true) {
            int dx = endX - startX;
            int dy = endY - startY;

            if (Math.abs(dx) < 4 && Math.abs(dy) < 4) {
                return blocked;
            }

            long steps = Midlet.sqrt(dx * dx + dy * dy) >> 2;
            int stepX = (int) (dx / steps);
            int stepY = (int) (dy / steps);
            int nextX = startX + stepX;
            int nextY = startY + stepY;

            if ((blocked = isWall(nextX >> 4, nextY >> 4))) {
                return blocked;
            }

            startX = nextX;
            startY = nextY;
        }
    }

    /**
     * Returns the live array itself, not a copy, so writes by the caller change what paintMap and
     * the tile lookups see.
     */
    static int[] getTileIndices(LevelMap map) {
        return map.tileIndices;
    }

    /**
     * T is inferred as an unchecked type at each call and the cast is erased at runtime, so the
     * original throwable, checked or not, is thrown unchanged; callers write throw rethrow(...) so
     * the compiler sees that the method ends there.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
