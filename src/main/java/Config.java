/**
 * Settings of the level's layers and timings.
 */
final class Config {
    // A cell of the layer is two tiles tall, or two tiles wide.
    static final int TALL = 1;
    /**
     * The flags combine by bit. TALL | WIDE is 3, a cell of 2 by 2 tiles; TALL alone is 2 tiles,
     * one above the other.
     */
    static final int WIDE = 2;

    // Image numbers of each layer's frames, one tile sheet a frame. Layer 1 holds the gates, whose
    // last frame is open; layer 4 the turrets: down, rising, up (the one that can be hit), wrecked.
    static final int[][] layerTileIds = { { 12 }, { 13, 14, 15, 16 }, { 17 }, { 18 }, { 22, 23, 24, 25 } };

    // How many map tile ids each layer owns, from its first id, 16 times its kind. A gate's ids run
    // top, bottom for colours 0 to 2; a turret's top left, top right, bottom left, bottom right.
    static final int[] layerSizes = { 8, 6, 8, 8, 4 };

    // Shape of each layer's cells.
    static final int[] layerFlags = { 0, TALL, 0, 0, TALL | WIDE };

    // How long a turret stays alert after it saw the hero, per difficulty, in milliseconds.
    static final int[] actionTimes = { 1500, 2500, 4000 };

    // Pauses in milliseconds: 0 between the hero's shots, 1 a quarter of a turret's, 2 between a
    // soldier's shots, 3 before a taken type 1 item comes back.
    static final int[] cooldowns = { 250, 250, 1200, 8000 };
}
