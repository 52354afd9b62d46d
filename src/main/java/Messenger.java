import javax.microedition.lcdui.Graphics;

/**
 * Shows message n, the text getString(TEXT_BASE + n), for a moment; current() is the message
 * showing, 0 when none.
 */
class Messenger {
    static final int TEXT_BASE = 10;
    static final long SHOW_TIME = 1500;
    private int state;
    private long shownAt;

    public void show(int n) {
        state = n;
        shownAt = GameCanvas.currentTime();
    }

    public int current() {
        // The message clears on the first read after 1.5 s, so nothing needs to reset it.
        if (state != 0 && GameCanvas.currentTime() - shownAt > SHOW_TIME) {
            state = 0;
        }
        return state;
    }

    public void paint(Graphics g) {
        if (current() != 0) {
            GameCanvas game = GameCanvas.instance;
            game.drawShadowedText(g, game.getString(TEXT_BASE + state), GameCanvas.screenWidth >> 1,
                    GameCanvas.screenHeight >> 2, Graphics.TOP | Graphics.HCENTER, 0xFFFF00);
        }
    }
}
