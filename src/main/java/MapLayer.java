import java.util.Vector;

/**
 * The map elements of one kind (1 to 5): layers[1] holds the gates and layers[4] the turrets.
 * Each cell is drawn from sprites[cell.spriteIndex] at the map's tile id.
 */
class MapLayer {
    /**
     * Kinds as in the class comment: kind 2 is layers[1], and kind 5 is layers[4].
     */
    static final int GATE = 2;
    static final int TURRET = 5;
    static final int TURRET_HEALTH = 16;
    // Tiles a turret sees the hero in, on each side of its own 2 by 2 tiles.
    static final int TURRET_RANGE = 5;

    private final LevelMap map;
    private final int size;
    private final byte kind;
    private final int flags;
    public Cell[] cells = new Cell[0];
    public TiledSprite[] sprites;

    public MapLayer(LevelMap map, int[] tileIds, int size, byte kind, int flags) {
        this.map = map;
        this.size = size;
        this.kind = kind;
        this.flags = flags;
        this.sprites = new TiledSprite[tileIds.length];
        for (int i = 0; i < tileIds.length; i++) {
            this.sprites[i] = new TiledSprite(Midlet.app.loadImage(tileIds[i]), 16, 16);
        }
    }

    /**
     * Finds the layer's cells on the newly loaded map and marks their tiles with the kind and the
     * cell index.
     */
    public void reset() {
        int[] tiles = LevelMap.getTileIndices(this.map);
        int width = this.map.mapWidth;
        // The layer's first tile id: 32 for gates, 80 for turrets.
        int first = this.kind << 4;
        int down = (this.flags & Config.TALL) != 0 ? width : 0;
        int across = (this.flags & Config.WIDE) != 0 ? 1 : 0;
        // 1 tile for a plain cell, 2 for TALL, 4 for TALL | WIDE.
        int tilesPerCell = (down != 0 ? 2 : 1) * (across + 1);
        Vector found = new Vector();

        for (int i = 0; i < tiles.length; i++) {
            // A tile keeps its id plus one above bit 8, so an empty tile gives -1. A nonzero low
            // byte means the tile was already marked as part of a cell, so the other tiles of a
            // cell never start cells of their own.
            int id = (tiles[i] >> 8) - 1;
            if ((tiles[i] & 255) != 0 || id < first || id >= first + this.size) {
                continue;
            }
            Cell cell = new Cell();
            cell.layer = this;
            cell.col = i % width;
            cell.row = i / width;
            // Gate ids 32 to 37 give colours 0, 0, 1, 1, 2, 2; turret ids 80 to 83 all give 0.
            cell.kind = (byte) ((id - first) / tilesPerCell);
            cell.open = this.kind == GATE;
            if (this.kind == TURRET) {
                cell.health = TURRET_HEALTH;
                // A turret at column 10 covers columns 10 and 11 and sees columns 5 to 16.
                cell.left = cell.col - TURRET_RANGE;
                cell.right = cell.col + 1 + TURRET_RANGE;
                cell.top = cell.row - TURRET_RANGE;
                cell.bottom = cell.row + 1 + TURRET_RANGE;
            }
            // The low bits hold the layer kind, and bit 20 up holds the cell's index in cells.
            int mark = this.kind | found.size() << 20;
            tiles[i] |= mark;
            // For a single-tile cell, across and down are 0, so the same tile is marked four
            // times.
            tiles[i + across] |= mark;
            tiles[i + down] |= mark;
            tiles[i + down + across] |= mark;
            found.addElement(cell);
        }
        this.cells = new Cell[found.size()];
        found.copyInto(this.cells);
    }

    /**
     * A gate no longer open runs on to its last frame; a turret rises while alerted, sinks after,
     * and shows its last frame once wrecked.
     */
    public void refresh() {
        long now = GameCanvas.currentTime();
        int last = this.sprites.length - 1;

        for (int i = 0; i < this.cells.length; i++) {
            Cell cell = this.cells[i];
            if (this.kind == GATE) {
                if (!cell.open && cell.spriteIndex < last) {
                    cell.spriteIndex++;
                }
            } else if (this.kind == TURRET) {
                // One frame per call. A live turret climbs to frame last - 1 while alert, sinks to
                // 0 after, and can be hit only at last - 1.
                if (cell.health <= 0) {
                    cell.spriteIndex = last;
                } else if (now < cell.alertUntil) {
                    if (cell.spriteIndex < last - 1) {
                        cell.spriteIndex++;
                    }
                } else if (cell.spriteIndex > 0) {
                    cell.spriteIndex--;
                }
                cell.shown = cell.spriteIndex == last - 1;
            }
        }
    }
}
