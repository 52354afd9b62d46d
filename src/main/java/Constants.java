/**
 * Tables of the hero and the shots. Directions run clockwise from 0 (up) to 7 (up and left).
 */
final class Constants {
    // Step per direction: 4 pixels on each axis the direction points along.
    static final int[][] steps = { { 0, -4 }, { 4, -4 }, { 4, 0 }, { 4, 4 }, { 0, 4 }, { -4, 4 }, { -4, 0 }, { -4, -4 } };

    // Movement while one fire key is held: fire1 sidesteps to the left of the facing, fire2 to
    // the right, so the hero keeps aiming while he dodges.
    static final byte[][] sidesteps = { { 6, 7, 0, 1, 2, 3, 4, 5 }, { 2, 3, 4, 5, 6, 7, 0, 1 } };

    // Muzzle effect position from the hero sprite's corner, per direction.
    static final int[][] muzzleOffsets = { { 5, -14 }, { 18, -10 }, { 22, 4 }, { 18, 18 }, { 5, 24 }, { -9, 18 }, { -13, 4 }, { -9, -10 } };

    // Sprite transform per direction: frame 0 points up and frame 1 up and right, turned by
    // quarters (Sprite.TRANS_NONE, TRANS_ROT90, TRANS_ROT180, TRANS_ROT270).
    static final int[] transforms = { 0, 0, 5, 5, 3, 3, 6, 6 };

    // Row 0: most ammo a weapon slot holds; row 1: ammo one pickup adds.
    static final byte[][] ammoTable = { { 60, 40, 12, 20 }, { 20, 20, 4, 10 } };

    // Damage of one shot by type (the hero's weapon slot; turrets fire type 1, soldiers type 0).
    static final byte[] shotDamage = { 2, 3, 8, 4 };

    // Where a shot is drawn and hits, from the foot-level point it travels along: owner 0 the
    // hero, 1 a turret, 2 a soldier.
    static final byte[][][] shotOffsets = {
            { { 2, -20 }, { 6, -16 }, { 8, -12 }, { 6, -8 }, { -2, -8 }, { -6, -8 }, { -8, -12 }, { -6, -16 } },
            { { 0, -8 }, { 0, -8 }, { 0, -8 }, { 0, -8 }, { 0, -8 }, { 0, -8 }, { 0, -8 }, { 0, -8 } },
            { { 2, -20 }, { 6, -16 }, { 8, -12 }, { 6, -8 }, { -2, -8 }, { -6, -8 }, { -8, -12 }, { -6, -16 } } };
}
