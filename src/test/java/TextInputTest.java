/*
 * Drives TextInput by keypad codes through handleKey: quick repeats of one key cycle its letters,
 * another key or a pause of 1100 ms starts a new character, star and the field's start switch
 * case, -8 deletes, and the cursor and length limit decide where letters land.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TextInputTest {
    private static TextInput type(TextInput in, int... keys) {
        for (int key : keys) {
            in.handleKey(key);
        }
        return in;
    }

    @Test
    public void quickPressesCycleTheKeysLettersAndWrap() {
        // Five quick NUM2 presses end on a again, so the cycle wraps.
        TextInput in = type(new TextInput("x"), Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM2);
        assertEquals("xc", in.getText());
        assertEquals("xa", type(in, Canvas.KEY_NUM2, Canvas.KEY_NUM2).getText());
    }

    @Test
    public void anotherKeyOrAPauseStartsANewCharacter() throws Exception {
        TextInput in = type(new TextInput("x"), Canvas.KEY_NUM2, Canvas.KEY_NUM3);
        assertEquals("xad", in.getText());
        // After the pause, NUM3 adds a second d instead of turning the first into e.
        Thread.sleep(1100);
        assertEquals("xadd", type(in, Canvas.KEY_NUM3).getText());
    }

    @Test
    public void atTheLengthLimitANewKeyOverwritesWithItsFirstLetter() {
        TextInput in = new TextInput("ab");
        in.setMaxLength(3);
        // With room for one letter, two NUM4 presses give h; a NUM3 then replaces it with d, and a
        // quick repeat cycles that to e.
        assertEquals("abh", type(in, Canvas.KEY_NUM4, Canvas.KEY_NUM4).getText());
        assertEquals("abd", type(in, Canvas.KEY_NUM3).getText());
        assertEquals("abe", type(in, Canvas.KEY_NUM3).getText());
        for (int i = 0; i < 4; i++) {
            in.moveLeft();
        }
        // At the start of the full field a key changes nothing.
        assertEquals("abe", type(in, Canvas.KEY_NUM2).getText());
    }

    @Test
    public void clearDeletesAtTheCursorAndSwitchesUpperCaseOnAtTheStart() {
        TextInput in = new TextInput("abc");
        in.moveLeft();
        assertEquals("ac", type(in, -8).getText());
        assertEquals("c", type(in, -8).getText());
        // Two deletions leave the cursor at the start, so the next letter is upper case.
        assertEquals("Ac", type(in, Canvas.KEY_NUM2).getText());
    }

    @Test
    public void starTogglesUpperCase() {
        TextInput in = type(new TextInput("x"), Canvas.KEY_STAR, Canvas.KEY_NUM2, Canvas.KEY_NUM2);
        assertEquals("xB", in.getText());
        assertEquals("xBd", type(in, Canvas.KEY_STAR, Canvas.KEY_NUM3).getText());
    }

    @Test
    public void cursorStopsBeforeTheFirstAndAtTheLastCharacter() {
        TextInput in = new TextInput("ab");
        for (int i = 0; i < 4; i++) {
            in.moveLeft();
        }
        // Four moves left stop at the limit, and the new a still lands inside the text.
        assertEquals("aab", type(in, Canvas.KEY_NUM2).getText());
        for (int i = 0; i < 5; i++) {
            in.moveRight();
        }
        assertEquals("aabd", type(in, Canvas.KEY_NUM3).getText());
    }
}
