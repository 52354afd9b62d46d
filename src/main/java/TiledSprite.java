import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite over a sheet of equal frames laid out in rows; setFrame(column, row) picks one.
 */
public class TiledSprite extends Sprite {
    private final int columns;

    public TiledSprite(Image image, int frameWidth, int frameHeight) {
        super(image, frameWidth, frameHeight);
        // Frames per row. A 64 pixel sheet of 16 pixel frames has 4, so setFrame(1, 2) picks frame
        // 9.
        columns = image.getWidth() / frameWidth;
    }

    public void setFrame(int column, int row) {
        setFrame(row * columns + column);
    }
}
