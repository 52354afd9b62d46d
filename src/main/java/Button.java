/*
 * Sizes a text button from the game font, places it against a screen edge or in the centre, and
 * paints it as a filled box with two-colour edges and its label centred on top. The position is
 * worked out once, at construction, so a later change to the label or to the screen size is not
 * reflected.
 */
import javax.microedition.lcdui.Graphics;

public class Button {
	public static byte sharedFlag = 0;
	public static final byte ALIGN_RIGHT = 1;
	public static final byte ALIGN_CENTER = 2;
	public static final byte POS_TOP = 3;
	public static final byte POS_BOTTOM = 4;
	public byte verticalAlign;
	public byte horizontalAlign;
	public String label;
	public int left;
	public int top;
	public int width;
	public int height;

	public Button(String text, byte hAlign, byte vAlign) {
		this.verticalAlign = vAlign;
		this.horizontalAlign = hAlign;
		this.label = text;
		this.width = GameCanvas.instance.font.stringWidth(text) + 4;
		this.height = GameCanvas.instance.font.getHeight() + 2;
		switch (hAlign) {
		case 0:
			this.left = 0;
			break;
		case ALIGN_RIGHT:
			// Subtracting 1 more keeps the right edge line on screen, since paint draws that line
			// at left + width.
			this.left = GameCanvas.screenWidth - this.width - 1;
			break;
		case ALIGN_CENTER:
			this.left = (GameCanvas.screenWidth >> 1) - (this.width >> 1);
		}

		// ALIGN_CENTER also serves as the vertical centring code; an unmatched value leaves top at
		// 0, just as an unmatched hAlign leaves left at 0.
		switch (vAlign) {
		case POS_BOTTOM:
			this.top = GameCanvas.screenHeight - this.height - 1;
			break;
		case POS_TOP:
			this.top = 0;
			break;
		case ALIGN_CENTER:
			this.top = (GameCanvas.screenHeight >> 1) - (this.height >> 1);
		}
	}

	public void paint(Graphics g) {
		g.setColor(12548352);
		g.fillRect(this.left, this.top, this.width, this.height);
		g.setColor(15772160);
		g.drawLine(this.left, this.top, this.left + this.width, this.top);
		g.drawLine(this.left, this.top, this.left, this.top + this.height - 1);
		// The fill covers width by height pixels, so these two lines fall one pixel outside it on
		// the bottom and right.
		g.setColor(7686656);
		g.drawLine(this.left, this.top + this.height, this.left + this.width, this.top + this.height);
		g.drawLine(this.left + this.width, this.top + 1, this.left + this.width, this.top + this.height);
		g.setColor(16777215);
		g.drawString(this.label, this.left + (this.width >> 1), this.top + 2, Graphics.TOP | Graphics.HCENTER);
	}
}
