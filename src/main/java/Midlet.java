import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The start: the host calls startApp, which makes the game's canvas once, shows it and runs its
 * loop; pauseApp and destroyApp stop the loop.
 */
public class Midlet extends MIDlet {
    public static Midlet app;
    public GameCanvas canvas;

    public Midlet() {
        app = this;
    }

    protected void startApp() {
        // The canvas is made once, so a resume after pauseApp continues the same game.
        if (canvas == null) {
            canvas = new GameCanvas();
            canvas.init();
        }
        Display.getDisplay(this).setCurrent(canvas);
        // Each start makes a new loop thread; the previous one ended when pauseApp cleared its
        // loop.
        canvas.start();
    }

    protected void pauseApp() {
        canvas.stop();
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
    }

    /**
     * Image n of the JAR, /n.png.
     */
    public Image loadImage(int n) {
        try {
            return Image.createImage("/" + n + ".png");
        } catch (IOException e) {
            // Unchecked, so callers need no catch; a missing image stops whatever was loading it.
            throw new RuntimeException("image " + n + ": " + e);
        }
    }

    /**
     * Integer square root, rounded down.
     */
    public static int sqrt(int n) {
        int root = 0;
        // bit starts at 4^15, the largest power of four an int holds, and steps down two bits at a
        // time. For example, sqrt(10) is 3.
        for (int bit = 1 << 30; bit > 0; bit >>= 2) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return root;
    }
}
