/*
 * Keeps the game's settings and a high-score table in record 1 of an RMS record store, followed by
 * the canvas's saved game when hasExtraData is set. The constructor sets up the shared name editor
 * and calls load, which falls back to resetDefaults, and so to save, whenever reading fails.
 * readFromGame and writeToGame copy fields between this object and the canvas. handleInput inserts
 * the typed name with the hero's score, saves and opens the table screen. The table lives in
 * static parallel arrays, so every instance sees the same entries.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

final class HighScores implements Drawable {
  public static HighScores instance = null;
  public int stage;
  public int totalScore;
  public int playTime;
  public boolean soundEnabled;
  public int coins;
  public byte difficulty;
  public boolean hasExtraData;
  public byte lastSavedSlot;
  public boolean vibrationEnabled;
  public static TextInput playerName = new TextInput("Player");
  /**
   * Sets the size of the three table arrays and how many entries load and save stream;
   * resetDefaults also takes that many names from DEFAULT_NAMES.
   */
  public static byte MAX_ENTRIES = 8;
  private final static String[] DEFAULT_NAMES = { "Arlo", "Bexa", "Corin", "Dalia", "Emrik", "Fenna", "Gusti", "Halvo" };
  /**
   * Parallel arrays indexed by rank, with rank 0 the best; findRank and insertEntry keep scores in
   * descending order.
   */
  public static String[] names = new String[MAX_ENTRIES];
  public static int[] scores = new int[MAX_ENTRIES];
  public static byte[] levels = new byte[MAX_ENTRIES];

  public HighScores() {
    instance = this;
    playerName.setClearKey(-8);
    playerName.setBlinkInterval(250);
    playerName.setMaxLength(6);
    load();
  }

  // record layout: settings, then name, score and level of each entry,
  // then the saved game state if there is one
  public final void load() {
    boolean loaded = false;
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("specialwarriorsms", false);
      int recordId = 1;
      byte[] data = rs.getRecord(recordId);
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
      // Fields are read in exactly the order save writes them, so any change must be made in both
      // methods.
      this.stage = dis.readInt();
      this.totalScore = dis.readInt();
      this.playTime = dis.readInt();
      this.soundEnabled = dis.readBoolean();
      this.coins = dis.readInt();
      this.difficulty = dis.readByte();
      this.lastSavedSlot = dis.readByte();
      this.hasExtraData = dis.readBoolean();
      this.vibrationEnabled = dis.readBoolean();
      for (int i = 0; i < MAX_ENTRIES; i++) {
        names[i] = dis.readUTF();
        scores[i] = dis.readInt();
        levels[i] = dis.readByte();
      }

      if (this.hasExtraData) {
        // The canvas reads its saved game from the same stream, right after the table.
        Midlet.app.canvas.loadState(dis);
      }

      dis.close();
      loaded = true;
    } catch (RecordStoreNotFoundException db_error) {
    } catch (Exception e) {
    } finally {
      if (rs != null) {
        try {
          rs.closeRecordStore();
        } catch (Exception e2) {
        }
      }
    }

    if (!loaded) {
      resetDefaults();
    }
  }

  public final void resetDefaults() {
    this.stage = 1;
    this.totalScore = 0;
    this.playTime = 0;
    this.soundEnabled = true;
    this.coins = 0;
    this.lastSavedSlot = 0;
    this.difficulty = 1;
    this.hasExtraData = false;
    this.vibrationEnabled = true;

    for (byte rank = 0; rank < MAX_ENTRIES; rank++) {
      names[rank] = DEFAULT_NAMES[rank];
      // Default scores fall by 1024 per rank: rank 0 gets (8 - 0 + 1) << 10 = 9216 and rank 7 gets
      // 2 << 10 = 2048.
      scores[rank] = (MAX_ENTRIES - rank + 1) << 10;
      // Levels run from 7 down to 1 for ranks 0 to 6; rank 7 would give 0, which the test lifts to
      // 1.
      levels[rank] = (byte) (7 - rank > 0 ? 7 - rank : 1);
    }

    save();
  }

  public final void save() {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("specialwarriorsms", true); // true=create
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeInt(this.stage);
      dos.writeInt(this.totalScore);
      dos.writeInt(this.playTime);
      dos.writeBoolean(this.soundEnabled);
      dos.writeInt(this.coins);
      dos.writeByte(this.difficulty);
      dos.writeByte(this.lastSavedSlot);
      dos.writeBoolean(this.hasExtraData);
      dos.writeBoolean(this.vibrationEnabled);
      // store best players
      for (int rank = 0; rank < MAX_ENTRIES; rank++) {
        dos.writeUTF(names[rank]);
        dos.writeInt(scores[rank]);
        dos.writeByte(levels[rank]);
      }

      // store extra game data
      if (this.hasExtraData) {
        Midlet.app.canvas.saveState(dos);
      }

      dos.flush();
      dos.close();
      byte[] data = baos.toByteArray();
      int recordId = 1;
      // Record 1 is overwritten once it exists; in a new store addRecord hands out id 1, which is
      // the id load reads.
      if (rs.getNumRecords() >= recordId)
        rs.setRecord(recordId, data, 0, data.length);
      else
        rs.addRecord(data, 0, data.length);
      rs.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
      if (rs != null) {
        try {
          rs.closeRecordStore();
        } catch (Exception e2) {
        }
      }
      // After any write failure the whole store is deleted, so the next load falls back to
      // defaults and the stored progress is lost.
      try {
        RecordStore.deleteRecordStore("specialwarriorsms");
      } catch (Exception ex) {
      }
    }
  }

  // gets state data from the game
  public void readFromGame() {
    // Several fields map crosswise: playTime takes splashStage, lastSavedSlot takes the game's
    // stage and vibrationEnabled takes soundOn; stage is not read here.
    GameCanvas game = Midlet.app.canvas;
    this.totalScore = game.totalScore;
    this.playTime = game.splashStage;
    this.coins = game.coins;
    this.difficulty = game.difficulty;
    this.hasExtraData = game.hasExtraData;
    this.lastSavedSlot = (byte) game.stage;
    this.vibrationEnabled = game.soundOn;
  }

  // writes state data to the game
  public void writeToGame() {
    GameCanvas game = Midlet.app.canvas;
    game.coins = this.coins;
    game.difficulty = this.difficulty;
    game.hasExtraData = this.hasExtraData;
    game.stage = this.lastSavedSlot;
    game.soundOn = this.vibrationEnabled;
    // stage goes to levelIndex; it is the only value set here that readFromGame does not fill.
    game.levelIndex = this.stage;
    game.totalScore = this.totalScore;
    game.splashStage = this.playTime;
  }

  // writes state data to the game and then saves it
  public void saveGame() {
    // It does not call readFromGame, so the record holds whatever fields this object already had.
    writeToGame();
    save();
  }

  private GameCanvas game() {
    return GameCanvas.instance;
  }

  public byte findRank(int score) {
    // Returns the first rank whose score is at or below the given one, so a tie places above the
    // older entry, and -1 means lower than all. With the defaults, 5000 passes 9216 down to 5120
    // and stops at rank 5 (4096).
    for (int i = 0; i < MAX_ENTRIES; i++) {
      if (score >= scores[i]) {
        return (byte) i;
      }
    }
    return -1;
  }

  public void insertEntry(int rank, String name, int score, byte level) {
    // Shifts entries from the bottom upward so none is overwritten before it is copied, and the
    // last entry falls off; rank must be 0 to MAX_ENTRIES - 1.
    for (int i = MAX_ENTRIES - 1; i > rank; i--) {
      names[i] = names[i - 1];
      scores[i] = scores[i - 1];
      levels[i] = levels[i - 1];
    }
    names[rank] = name;
    scores[rank] = score;
    levels[rank] = level;
  }

  public void handleInput(int keystroke) {
    // -6 and -7 confirm the name; the stored level is the canvas stage plus one.
    if (keystroke == -6 || keystroke == -7) {
      String name = playerName.getText();
      int score = game().objects.hero.score;
      byte rank = findRank(score);
      insertEntry(rank, name, score, (byte) (game().stage + 1));

      save();
      game().statusText = " ";
      // Mode 2, with repaint and serviceRepaints, draws one frame before showMenu; the menu is
      // then set to its table screen at page 1, and mode ends at 1.
      game().mode = 2;
      game().repaint();
      game().serviceRepaints();
      game().showMenu();
      game().menu.screenId = Menu.TABLE;
      game().menu.subState = 1;
      game().menu.pageIndex = 1;
      game().menu.scrollOffset = 0;
      game().mode = 1;
    } else if (keystroke == -3) {
      playerName.moveLeft();
    } else if (keystroke == -4) {
      playerName.moveRight();
    } else
      playerName.handleKey(keystroke);
  }

  public void paintNameInput(Graphics g) {
    // The box is one font line plus 4 pixels high, centred vertically, with a 3-pixel margin on
    // each side.
    int height = g.getFont().getHeight() + 4;
    int width = GameCanvas.screenWidth;
    int screenHeight = GameCanvas.screenHeight;
    int left = 3;
    int top = (screenHeight >> 1) - (height >> 1);

    g.setColor(0x2B3C4D);
    g.fillRect(left, top, width - (left << 1), height);
    g.setColor(0x56789A);
    g.drawRect(left, top, (width - (left << 1)) - 1, height - 1);
    if (playerName != null) {
      playerName.paint(g, left + 4, top + 2, Graphics.LEFT, 0xFFFFFF, 0xFFFF00);
      playerName.paintMode(g, left + ((width - (left << 1)) - 10), top + 2, Graphics.TOP | Graphics.HCENTER, 0xFFFF00);
    }
  }

  public void paintTable(Graphics g) {
    int top = 0;
    int lineHeight = g.getFont().getHeight() + 5;
    // The header sits one line down, and entry rows start two lines down, each lineHeight apart.
    int yPos = top + (lineHeight << 1);
    int left = 2;
    int width = GameCanvas.screenWidth;
    int height = GameCanvas.screenHeight;

    // column widths in percent of the screen width:
    // 0=list number
    // 1=player name
    // 2=score points
    // 3=level
    final int[] XPos = { 10, 30, 30, 30 };
    // On a 176-pixel screen, nameX = 2 + 17 = 19, scoreX = 19 + 52 = 71 and levelOffset = 52.
    int nameX = left + ((width * XPos[0]) / 100);
    int scoreX = nameX + ((width * XPos[1]) / 100);
    int levelOffset = (width * XPos[2]) / 100;

    game().drawShadowedText(g, game().getString(94), nameX, top + lineHeight, Graphics.TOP | Graphics.LEFT, 0x56789A);
    game().drawShadowedText(g, game().getString(91), scoreX, top + lineHeight, Graphics.TOP | Graphics.LEFT, 0x56789A);
    game().drawShadowedText(g, game().getString(95), scoreX + levelOffset, top + lineHeight, Graphics.TOP | Graphics.LEFT, 0x56789A);
    for (int i = 0; i < MAX_ENTRIES; i++) {
      int rowY = yPos + (i * lineHeight);
      game().drawShadowedText(g, (i + 1) + "", left, rowY, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
      game().drawShadowedText(g, names[i], nameX, rowY, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
      game().drawShadowedText(g, scores[i] + "", scoreX, rowY, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
      // Level numbers are right-aligned; at width 176 their right edge is 71 + 52 + 52 - 3 - 25 =
      // 147.
      int levelX = scoreX + levelOffset + ((width * XPos[3]) / 100) - 3;
      levelX -= 25;
      game().drawShadowedText(g, levels[i] + "", levelX, rowY, Graphics.TOP | Graphics.RIGHT, 0xFFFFFF);
    }
  }
}
