/*
 * Plays a four-frame burst count times, each at its own random offset within range of the point
 * passed to paint. Each paint call advances one frame, and the animator switches itself off after
 * the last burst. The game's shared burst sprite is repositioned on every call, and each completed
 * burst shows messenger message 4 unless it is already current.
 */
import javax.microedition.lcdui.Graphics;

public class SpriteAnimator {
  TiledSprite sprite;
  private int[] offsetsX;
  private int[] offsetsY;
  private byte frame;
  private byte index;
  public boolean active;
  private byte count;
  private byte range;
  private final LevelMap owner;

  public SpriteAnimator(LevelMap map, byte animationCount, byte randomRange) {
    this.owner = map;
    this.count = animationCount;
    this.range = randomRange;
    this.sprite = map.getGame().objects.burstSprite;
    this.offsetsX = new int[animationCount];
    this.offsetsY = new int[animationCount];

    for (int i = 0; i < animationCount; i++) {
      // Offsets fall in 0 to range - 1, so range must be non-zero.
      this.offsetsX[i] = Math.abs(map.random.nextInt()) % randomRange;
      this.offsetsY[i] = Math.abs(map.random.nextInt()) % randomRange;
    }

    this.frame = 0;
    this.index = 0;
    this.active = true;
  }

  public void paint(Graphics g, int x, int y) {
    if (this.active) {
      this.sprite.setFrame(this.frame, 0);
      this.sprite.setPosition(x + this.offsetsX[this.index], y + this.offsetsY[this.index]);
      this.sprite.paint(g);
      this.frame++;
      if (this.frame == 4) {
        this.index++;
        this.frame = 0;
        if (this.index == this.count) {
          this.active = false;
        }

        if (this.owner.getGame().messenger.current() != 4) {
          this.owner.getGame().messenger.show(4);
        }
      }
    }
  }
}
