/**
 * One element of a MapLayer: a gate, a turret or a single tile, with its frame and state.
 */
class Cell {
    MapLayer layer;
    public boolean open;
    public boolean touched;
    public boolean shown;
    public int spriteIndex;
    public int health;
    public byte kind;
    public int col;
    public int row;
    public int left;
    public int right;
    public int top;
    public int bottom;
    public long alertUntil;
    public long lastShotTime;
    public SpriteAnimator effect;

    /**
     * The number of frames in the cell's layer; spriteIndex runs from 0 to one less than this.
     */
    static int frameCount(Cell cell) {
        return cell.layer.sprites.length;
    }
}
