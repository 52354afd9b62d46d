/*
 * Multi-tap text entry for a phone keypad: keys 1 to 9 and # select rows of keyMap, and repeated
 * presses of one key within a second cycle the character at the cursor through its row. A new key
 * or a pause inserts a fresh character after the cursor, star toggles case and the clear key
 * deletes the character at the cursor. cursor indexes the last edited character, with -1 meaning
 * before the first. paint draws the text and a cursor line, whose blink is toggled only when paint
 * runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextInput {
	public char[][] keyMap;
	private int clearKey = -8;
	private long blinkInterval = 300L;
	private int maxLength = 10;
	private String text;
	private int cursor;
	private boolean cursorVisible;
	private long lastBlinkTime;
	private char currentChar;
	private int tapIndex;
	private int lastKey;
	private long lastKeyTime;
	private boolean uppercase;

	public TextInput(String initialText) {
		// Row 0 serves key 1, rows 1 to 8 serve keys 2 to 9, and row 9 serves the # key; each of
		// the first nine rows ends in its digit.
		this.keyMap = new char[][] { { '-', '1' }, { 'a', 'b', 'c', '2' }, { 'd', 'e', 'f', '3' }, { 'g', 'h', 'i', '4' }, { 'j', 'k', 'l', '5' }, { 'm', 'n', 'o', '6' }, { 'p', 'q', 'r', 's', '7' }, { 't', 'u', 'v', '8' }, { 'w', 'x', 'y', 'z', '9' }, { '_' } };
		this.text = initialText;
		if (this.text == null || this.text.length() == 0) {
			this.text = "_";
		}

		this.cursor = this.text.length() - 1;
		this.cursorVisible = true;
		this.lastBlinkTime = GameCanvas.currentTime();
		this.updateCurrentChar();
		this.tapIndex = 0;
		this.lastKey = -1;
		this.lastKeyTime = GameCanvas.currentTime();
		this.uppercase = false;
	}

	public void setClearKey(int clearKey) {
		this.clearKey = clearKey;
	}

	public void setBlinkInterval(long interval) {
		this.blinkInterval = interval;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public int handleKey(int key) {
		if (key != 0) {
			if (key == this.clearKey) {
				this.deleteChar();
				// After a delete, upper case is switched on only when the cursor has reached -1,
				// the start of the text, and switched off otherwise.
				this.uppercase = this.cursor < 0;
			} else {
				switch (key) {
				case Canvas.KEY_POUND:
					this.pressKey(9);
					break;
				case Canvas.KEY_STAR:
					this.uppercase = !this.uppercase;
					break;
				case Canvas.KEY_NUM1:
					this.pressKey(0);
					break;
				case Canvas.KEY_NUM2:
					this.pressKey(1);
					break;
				case Canvas.KEY_NUM3:
					this.pressKey(2);
					break;
				case Canvas.KEY_NUM4:
					this.pressKey(3);
					break;
				case Canvas.KEY_NUM5:
					this.pressKey(4);
					break;
				case Canvas.KEY_NUM6:
					this.pressKey(5);
					break;
				case Canvas.KEY_NUM7:
					this.pressKey(6);
					break;
				case Canvas.KEY_NUM8:
					this.pressKey(7);
					break;
				case Canvas.KEY_NUM9:
					this.pressKey(8);
					break;
				default:
					break;
				}
			}
		}

		return 0;
	}

	public void paint(Graphics g, int x, int y, int anchor, int color, int cursorColor) {
		Font font = g.getFont();
		int width = font.stringWidth(this.text);
		int br = x;
		// Any anchor other than HCENTER or RIGHT draws the text starting at x.
		switch (anchor) {
		case Graphics.HCENTER:
			br = x - (width >> 1);
			break;
		case Graphics.RIGHT:
			br = x - width;
		}

		g.setColor(color);
		g.drawString(this.text, br, y, Graphics.TOP | Graphics.LEFT);
		if (this.cursorVisible) {
			// The cursor line sits just after the cursor's character; at cursor -1 it sits at the
			// start of the text.
			int cx = br + font.stringWidth(this.text.substring(0, this.cursor + 1));
			g.setColor(cursorColor);
			g.drawLine(cx, y - 1, cx, y - 1 + font.getHeight() + 1);
		}

		long now = GameCanvas.currentTime();
		if (now - this.lastBlinkTime > this.blinkInterval) {
			this.lastBlinkTime = now;
			this.cursorVisible = !this.cursorVisible;
		}

	}

	public void paintMode(Graphics g, int x, int y, int anchor, int color) {
		g.setColor(color);
		g.drawString(this.uppercase ? "ABC" : "abc", x, y, anchor);
	}

	private void updateCurrentChar() {
		try {
			this.currentChar = this.text.charAt(this.cursor);
			if (this.uppercase && this.currentChar >= 'a' && this.currentChar <= 'z') {
				// Subtracting 32 turns an ASCII lower-case letter into its capital.
				this.currentChar = (char) (this.currentChar + -32);
			}
		} catch (Exception ex) {
		}

	}

	private void commitChar() {
		// Before the first character at the length limit nothing was inserted to overwrite.
		if (this.cursor < 0) {
			return;
		}

		char[] chars = this.text.toCharArray();
		if (this.uppercase && this.currentChar >= 'a' && this.currentChar <= 'z') {
			this.currentChar = (char) (this.currentChar + -32);
		}

		chars[this.cursor] = this.currentChar;
		this.text = new String(chars);
	}

	private void deleteChar() {
		try {
			// Removes the character at the cursor and steps back one, so "abc" with cursor 1
			// becomes "ac" with cursor 0. A failure, such as deleting from empty text, is
			// swallowed and leaves the text unchanged.
			char[] chars = new char[this.text.length() - 1];

			for (int i = 0; i < this.cursor; i++) {
				chars[i] = this.text.charAt(i);
			}

			for (int i = this.cursor; i < chars.length; i++) {
				chars[i] = this.text.charAt(i + 1);
			}

			this.text = new String(chars);
			--this.cursor;
			this.updateCurrentChar();
		} catch (Exception ex) {
		}

	}

	private void insertChar(int keyIndex, int position) {
		try {
			char[] chars = new char[this.text.length() + 1];

			for (int i = 0; i < position; i++) {
				chars[i] = this.text.charAt(i);
			}

			chars[position] = this.keyMap[keyIndex][this.tapIndex];
			if (this.uppercase && chars[position] >= 'a' && chars[position] <= 'z') {
				chars[position] = (char) (chars[position] + -32);
			}

			for (int i = position + 1; i < chars.length; i++) {
				chars[i] = this.text.charAt(i - 1);
			}

			this.text = new String(chars);
			this.updateCurrentChar();
		} catch (Exception ex) {
		}

	}

	private void pressKey(int keyCode) {
		// a different key or a pause of more than a second starts a new character
		if (GameCanvas.currentTime() - this.lastKeyTime > 1000L) {
			// Clearing lastKey makes even the same key start a new character.
			this.lastKey = -1;
		}

		this.lastKeyTime = GameCanvas.currentTime();
		if (keyCode != this.lastKey) {
			this.tapIndex = 0;
		}

		// A repeat of the same key inserts nothing and only replaces the character at the cursor;
		// a new key at maxLength also inserts nothing, so it overwrites the cursor's character.
		// Pressing 2 three times quickly after "ab" gives "aba", then "abb", then "abc"; a fifth
		// press wraps back to 'a' after '2'.
		if (keyCode != this.lastKey && this.text.length() < this.maxLength) {
			this.insertChar(keyCode, this.cursor + 1);
			++this.cursor;
		}

		this.currentChar = this.keyMap[keyCode][this.tapIndex];
		if (this.uppercase && this.currentChar >= 'a' && this.currentChar <= 'z') {
			this.currentChar = (char) (this.currentChar + -32);
		}

		++this.tapIndex;
		if (this.tapIndex > this.keyMap[keyCode].length - 1) {
			this.tapIndex = 0;
		}

		this.commitChar();
		this.lastKey = keyCode;
	}

	public String getText() {
		return this.text;
	}

	public void moveLeft() {
		if (this.cursor >= 0) {
			// The cursor can move to -1, before the first character; clearing lastKey makes the
			// next key insert instead of cycling.
			--this.cursor;
			this.updateCurrentChar();
		}

		this.lastKey = -1;
	}

	public void moveRight() {
		if (this.cursor < this.text.length() - 1) {
			++this.cursor;
			this.updateCurrentChar();
		}

		this.lastKey = -1;
	}
}
