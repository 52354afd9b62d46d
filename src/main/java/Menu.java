import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The menu: screen 0 lists New game, Continue (only while a game is kept), High scores and Exit,
 * the texts 20 to 23; subState is the line chosen. Screen 8 is the high-score table.
 */
class Menu {
    /**
     * Line text is 20 plus the item code, so Continue keeps text 21 even when it is not shown.
     */
    static final int TEXT_FIRST = 20;
    static final int NEW_GAME = 0;
    static final int CONTINUE = 1;
    static final int HIGH_SCORES = 2;
    static final int EXIT = 3;
    static final int TABLE = 8;
    public int screenId;
    public int subState;
    public int pageIndex;
    public int scrollOffset;

    /**
     * subState is a position in this list, not an item code; the list is 3 or 4 long.
     */
    private int[] items() {
        if (GameCanvas.instance.hasExtraData) {
            return new int[] { NEW_GAME, CONTINUE, HIGH_SCORES, EXIT };
        }
        return new int[] { NEW_GAME, HIGH_SCORES, EXIT };
    }

    public void paint(Graphics g) {
        GameCanvas game = GameCanvas.instance;
        if (screenId == TABLE) {
            HighScores.instance.paintTable(g);
            new Button(game.getString(5), Button.ALIGN_RIGHT, Button.POS_BOTTOM).paint(g);
            return;
        }
        int[] items = items();
        int lineHeight = game.font.getHeight() + 6;
        // Centres the list: 3 lines of 20 pixels on a 320 pixel screen start at 130.
        int top = (GameCanvas.screenHeight - items.length * lineHeight) >> 1;
        for (int i = 0; i < items.length; i++) {
            game.drawShadowedText(g, game.getString(TEXT_FIRST + items[i]), GameCanvas.screenWidth >> 1,
                    top + i * lineHeight, Graphics.TOP | Graphics.HCENTER, i == subState ? 0xFFFF00 : 0xFFFFFF);
        }
    }

    /**
     * Up and down move through the list and select chooses; a soft key leaves the table.
     */
    public void keyPressed(int keyCode, int action) {
        if (screenId == TABLE) {
            if (keyCode == -6 || keyCode == -7) {
                screenId = 0;
            }
            return;
        }
        int[] items = items();
        if (action == Canvas.UP) {
            // Wraps around: up from the first line goes to the last.
            subState = (subState + items.length - 1) % items.length;
        } else if (action == Canvas.DOWN) {
            subState = (subState + 1) % items.length;
        } else if (action == Canvas.FIRE) {
            GameCanvas.instance.choose(items[subState]);
        }
    }
}
