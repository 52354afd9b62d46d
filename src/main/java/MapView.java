/*
 * Prerenders a minimap once, in the constructor: a background picture is tiled over the view,
 * terrain cells are painted as rectangles scaled to fit, and the result is kept as an immutable
 * image. paint then draws a frame, that image, an optional legend of message lines with icons, and
 * three buttons. mapXToScreen and mapYToScreen turn world coordinates, at 16 units per cell, into
 * screen pixels for drawUnits and the tile helpers, which all draw through one shared icon sprite.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapView implements Drawable {
	private Image mapImage = null;
	public Button rightButton;
	public Button leftButton;
	public Button centerButton;
	public int viewWidth;
	public int viewHeight;
	public int mapWidth;
	public int mapHeight;
	public int mapOffsetX;
	public int mapOffsetY;
	public boolean showMessages;
	public String[] messages;
	public byte messageCount = 0;

	private TiledSprite iconSprite;

	public MapView(boolean[][] terrain, int width, int height, int tileWidth, int tileHeight, boolean showMessages) {
		try {
			// If the icon image fails to load, the sprite stays null and every icon call draws
			// nothing.
			this.iconSprite = new TiledSprite(Midlet.app.loadImage(38), 5, 5);
		} catch (Exception ex) {
		}
		this.viewWidth = width;
		this.viewHeight = height;
		this.showMessages = showMessages;
		int tilesX = terrain.length;
		int tilesY = terrain[0].length;
		// Cell size is in whole pixels; with a 160-pixel view and 30 columns each cell is 5 wide,
		// and a 10-pixel strip on the right keeps only the background.
		int spriteWidth = width / tilesX;
		int spriteHeight = height / tilesY;
		this.mapWidth = tilesX << 4;
		this.mapHeight = tilesY << 4;
		this.mapOffsetX = (GameCanvas.screenWidth >> 1) - (width >> 1);
		this.mapOffsetY = 10;

		Image backgroundImage = Image.createImage(width, height);
		Graphics g = backgroundImage.getGraphics();
		Image tile = null;

		try {
			tile = Midlet.app.loadImage(36);
		} catch (Exception ex) {
		}

		int tileW = tile.getWidth();
		int tileH = tile.getHeight();
		int x = 0;
		int y = 0;

		// tile the background image over the whole view
		do {
			g.drawImage(tile, x, y, Graphics.TOP | Graphics.LEFT);
		} while ((x += tileW) < width ? true : (y += tileH) < height && (x = 0) < width);

		// draw terrain tiles
		for (int j = 0; j < tilesY; j++) {
			y = j * spriteHeight;
			for (int i = 0; i < tilesX; i++) {
				x = i * spriteWidth;
				boolean clear = terrain[i][j];
				int col = 0;
				boolean fill = true;

				int[] endPos = GameCanvas.instance.world.endPos;
				boolean isEnd = endPos[0] == i && endPos[1] == j;

				if (GameCanvas.instance.world.isFallGap(i, j)) {
					byte type = GameCanvas.instance.world.getGateColour(i, j);
					// Gap cells take one of three gate colours; any other gate value keeps colour
					// 0 but is still filled.
					if (type >= 0 && type <= 2) {
						col = new int[] { 47872, 187, 12255232 }[type];
					}
				} else if (!clear || isEnd) {
					fill = false;
					col = 8740864;
				}

				if (fill) {
					g.setColor(col);
					g.fillRect(x, y, spriteWidth, spriteHeight);
				}
			}
		}
		// An immutable copy is kept, and the mutable buffer and its Graphics are released.
		this.mapImage = Image.createImage(backgroundImage);
		backgroundImage = null;
		g = null;
		this.rightButton = new Button(GameCanvas.instance.getString(5), Button.ALIGN_RIGHT, Button.POS_BOTTOM);
		this.leftButton = new Button(GameCanvas.instance.getString(showMessages ? 87 : 88), (byte) 0, Button.POS_BOTTOM);
		this.centerButton = new Button(GameCanvas.instance.getString(89), Button.ALIGN_CENTER, Button.POS_TOP);
	}

	public int mapXToScreen(int x) {
		// Multiplies before dividing to keep precision: with viewWidth 160 and mapWidth 480, x =
		// 240 maps to 80 plus mapOffsetX.
		return x * this.viewWidth / this.mapWidth + this.mapOffsetX;
	}

	public int mapYToScreen(int y) {
		return y * this.viewHeight / this.mapHeight + this.mapOffsetY;
	}

	public void paint(Graphics g) {
		if (this.mapImage != null) {
			g.setColor(0);
			g.drawRect(this.mapOffsetX - 1, this.mapOffsetY - 1, this.viewWidth + 1, this.viewHeight + 1);
			g.drawRect(0, 0, this.viewWidth + (this.mapOffsetX << 1) - 1, this.viewHeight + this.mapOffsetY);
			g.drawImage(this.mapImage, this.mapOffsetX, this.mapOffsetY, Graphics.TOP | Graphics.LEFT);

			this.paintMessages(g);
			this.rightButton.paint(g);
			this.leftButton.paint(g);
			this.centerButton.paint(g);
		}
	}

	public void paintMessages(Graphics g) {
		if (this.showMessages) {
			int startY = this.mapOffsetY + this.viewHeight + 2;
			int lineHeight = GameCanvas.instance.font.getHeight();

			for (int i = 0; i < this.messageCount; i++) {
				int y = startY + i * lineHeight;
				g.setColor(16776960);
				g.drawString(this.messages[i], this.mapOffsetX + 15, y, Graphics.TOP | Graphics.LEFT);
				// Only the first four lines get an icon: frame 0, attack, defence and health, with
				// health drawn 3 pixels higher.
				if (i == 0) {
					this.drawFrame(g, 0, this.mapOffsetX + 3, y + 4 - 5);
				} else if (i == 1) {
					this.drawAttackIcon(g, this.mapOffsetX + 3, y + 4 - 5);
				} else if (i == 2) {
					this.drawDefenseIcon(g, this.mapOffsetX + 3, y + 4 - 5);
				} else if (i == 3) {
					this.drawHealthIcon(g, this.mapOffsetX + 3, y + 1 - 5);
				}
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			}
		}
	}

	public void addMessage(String message) {
		// Grows the array by exactly one on each call, copying the old entries across.
		String[] newMessages = new String[this.messageCount + 1];

		for (int i = 0; i < this.messageCount; i++) {
			newMessages[i] = this.messages[i];
			this.messages[i] = null;
		}

		newMessages[this.messageCount] = message;
		this.messages = null;
		this.messages = newMessages;
		this.messageCount = (byte) (this.messageCount + 1);
	}

	public void clearMessages() {
		this.messages = null;
		this.messageCount = 0;
	}

	public void drawFrame(Graphics g, int frame, int x, int y) {
		this.drawSprite(g, frame, x, y);
	}

	public void drawAttackIcon(Graphics g, int x, int y) {
		this.drawSprite(g, 5, x, y);
	}

	public void drawDefenseIcon(Graphics g, int x, int y) {
		this.drawSprite(g, 4, x, y);
	}

	public void drawHealthIcon(Graphics g, int x, int y) {
		this.drawSprite(g, 6, x, y);
	}

	private void drawSprite(Graphics g, int frame, int x, int y) {
		if (this.iconSprite != null) {
			this.iconSprite.setFrame(frame, 0);
			// Adds 5 to y, so the y + 4 - 5 passed by paintMessages places the icon at y + 4.
			this.iconSprite.setPosition(x, y + 5);
			this.iconSprite.paint(g);
		}
	}

	public void drawUnits(Graphics g, Unit[] units) {
		for (int i = 0; i < units.length; i++) {
			Unit unit = units[i];
			byte type = unit.type;
			int p = this.mapXToScreen(unit.x);
			int q = this.mapYToScreen(unit.y);
			// Type 11 units show the defence icon only while health is above 0; other units show
			// the attack icon unless selected.
			if (type == 11) {
				if (unit.health > 0) {
					this.drawDefenseIcon(g, p, q);
				}
			} else if (!unit.selected) {
				this.drawAttackIcon(g, p, q);
			}
		}
	}

	public void drawFrameAtTile(Graphics g, int x, int y, int frame) {
		this.drawFrame(g, frame, this.mapXToScreen(x), this.mapYToScreen(y));
	}

	public void drawTileIcon(Graphics g, int x, int y) {
		// Tile indices are shifted by 4 into world units before scaling.
		this.drawHealthIcon(g, this.mapXToScreen(x << 4), this.mapYToScreen(y << 4));
	}
}
