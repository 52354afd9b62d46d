/**
 * Implemented by the screens drawn over the play field; holds half the size of each shot sprite,
 * which moves a shot's point to the centre of its sprite.
 */
interface Drawable {
    /**
     * One entry per ObjectLayer.shotSprites: its 4 pixel frames give 2, and its 16 pixel frames
     * give 8.
     */
    byte[] spriteOffsets = { 2, 8, 8 };
}
