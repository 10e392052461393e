/*
 * Runs a tile-swap picture puzzle on a full-screen MIDP canvas. A level picture is cut into a
 * square grid of tiles and scrambled by random swaps, and the player restores it by swapping pairs
 * of tiles against a timer. A background thread started by the constructor ticks about every 50
 * ms: it advances animations and countdowns in updateState and requests a repaint. Key events
 * change the same public fields from the platform's event thread without locking. screenState
 * selects which screen paint draws and which handler keyPressed uses. Best times and unlocks go
 * through SaveData, and a locked picture can be unlocked by sending a text message on a separate
 * thread.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class PuzzleCanvas extends Canvas implements Runnable {

	/**
	 * Top-left pixel of the puzzle board, recomputed by loadLevel so the source picture is centred
	 * on screen.
	 */
	public int boardX = 0;
	public int boardY = 0;
	/**
	 * Screen selector shared by paint, keyPressed and updateState: -100 sound prompt, 0 main menu,
	 * 100 level select, 200 game.
	 */
	public int screenState = -100;
	/**
	 * Frame counter that the run loop advances once per frame and wraps to 0 past 10240; blink and
	 * pulse effects use tick / 3 and tick % 10.
	 */
	public int tick = 0;
	public boolean running = true;
	public long pausedAt = 0;
	/**
	 * While true, the run loop blocks in wait() on this canvas until resumeGame notifies it.
	 */
	public boolean suspended = false;
	/**
	 * The ten most recent key codes with the newest at index 0, shifted by pushKey on every key
	 * press.
	 */
	public int[] keyHistory = new int[10];
	// Compared against keyHistory, where the newest key is stored first
	public int[] konamiCode = { KEY_POUND, KEY_STAR, -5, -2, -5, -2, -6, -6, -1, -1 };
	/**
	 * Grid size of the current level; loadLevel sets 4x4 or 6x6, and board, tiles and the cursor
	 * bounds all depend on it.
	 */
	public int cols = 4, rows = 4;
	public Image[] tiles;
	/**
	 * board[row][col] holds the index of the tile drawn in that cell; the puzzle is solved when
	 * the cell at (x, y) holds x + y * cols.
	 */
	public int[][] board;
	public Random random = new Random();
	public int tileWidth, tileHeight;
	public int cursorCol;
	public int cursorRow;
	public boolean selecting = false;
	public int selectedCol;
	public int selectedRow;
	/**
	 * Frames of scrambling after the ready prompt; each frame performs one random swap, so 50
	 * frames give up to 50 swaps.
	 */
	public int startCountdown = 50;
	/**
	 * Frames the "ready" prompt stays up before scrambling begins; beginLevel sets it to 30.
	 */
	public int readyCountdown = 50;
	/**
	 * Phase within the game screen: 100 ready and scramble, 200 playing, 300 solved panel.
	 */
	public int subState = 100;
	public int levelIndex = 0;

	/**
	 * Null exactly when sound is off; the menu and pause labels and the sound toggles test this
	 * field instead of a separate flag.
	 */
	public Player musicPlayer;
	public Image levelsImage;
	public Image bgImage;
	public Image wall1Image;
	public Image wall2Image;
	public Image gongImage;
	public Image alphabetImage;
	public Image numberImage;
	public Image logoImage;

	/**
	 * Full size of the pop-up panel; panelCurWidth and panelCurHeight grow toward these values,
	 * and the panel's contents are drawn only once both are reached.
	 */
	public static int panelWidth = 140;
	public static int panelHeight = 150;
	public int panelCurWidth;
	public int panelCurHeight;
	/**
	 * Left edge of the four-slot level grid, set once in loadAssets from the screen width.
	 */
	public static int levelsX;
	/**
	 * Frame counter for the menu intro: it times the first pause and then sets how many pixels
	 * each wall image has slid.
	 */
	public int stageTimer = 50;
	public int secondRowY = 120;
	public int menuStage = 0;
	/**
	 * Play time built up in 50 ms steps, one per frame while playing and not paused, so it tracks
	 * frames rather than the wall clock.
	 */
	public long elapsedMillis = 0L;
	public SaveData records = new SaveData();
	public String message = null;
	/**
	 * Whether the finished time qualifies as a record; it chooses between the signature prompt and
	 * the "not best" text and gates signature editing.
	 */
	public boolean bestScore = true;
	/**
	 * Three-letter signature saved with a record; each slot cycles A to Z, then '.', then back to
	 * A.
	 */
	public char signature[] = { 'A', 'A', 'A' };
	public int signatureIndex = 0;
	public int menuIndex = 0;
	public boolean paused = false;
	public int pauseIndex = 0;
	public boolean solved = false;
	/**
	 * Toggled by the key sequence in konamiCode; while on, * swaps two random cells, # restarts
	 * the level and 0 puts the board back in solved order.
	 */
	public boolean cheatMode = false;
	/**
	 * Level shown in the purchase dialog; 0 means no dialog is open, and while it is non-zero the
	 * level-select keys operate only the dialog.
	 */
	public int buyLevel = 0;
	/**
	 * Written by the purchase thread and read by paint; statusMessage is shown during sending and
	 * takes precedence over this result text.
	 */
	public String purchaseResult = null;
	public String statusMessage = null;

	/**
	 * Asset loading runs before the thread starts, so the first paint already has the background
	 * and sprite images.
	 */
	public PuzzleCanvas() {
		setFullScreenMode(true);
		loadAssets();
		new Thread(this).start();

	}

	private void loadAssets() {
		// Four 36-px slots with 4-px gaps span 4 * 36 + 3 * 4 = 156 px, so on a 176-px-wide screen
		// levelsX is (176 - 156) / 2 = 10.
		levelsX = (getWidth() - (140 + 16)) / 2;

		levelsImage = loadImage("levels");
		gongImage = loadImage("gong");
		wall1Image = loadImage("wall1");
		wall2Image = loadImage("wall2");
		bgImage = loadImage("bg");
		numberImage = loadImage("number");
		alphabetImage = loadImage("alphabet");
		logoImage = loadImage("logo");

	}

	/**
	 * Levels 0–3 use a 4x4 grid and 4–7 a 6x6 grid; the picture is read from
	 * /res/pic<levelIndex>.png.
	 */
	public void loadLevel() {
		if (this.levelIndex > -1 && this.levelIndex < 4) {
			cols = 4;
			rows = 4;
		} else if (this.levelIndex > 3 && this.levelIndex < 8) {
			cols = 6;
			rows = 6;
		}
		// The array is allocated as [cols][rows] but indexed as [row][col]; the two match because
		// every grid here is square.
		this.board = new int[cols][rows];
		Image sourceImage = loadImage(new StringBuffer("pic").append(this.levelIndex)
				.toString());
		this.boardX = (getWidth() - sourceImage.getWidth()) / 2;
		this.boardY = (getHeight() - sourceImage.getHeight()) / 2;
		// Integer division drops any remainder pixels, so tiles cover the picture only up to a
		// whole multiple of the cell size.
		this.tileWidth = sourceImage.getWidth() / cols;
		this.tileHeight = sourceImage.getHeight() / cols;
		// splitImage numbers tiles row-major as row * cols + col, matching the solved value
		// written to each board cell below.
		this.tiles = splitImage(cols, rows, sourceImage);
		// Starts in solved order, e.g. on a 4x4 board the cell in column 1, row 2 holds 1 + 2 * 4
		// = 9; the scramble happens later in updateState.
		for (int x = 0; x < cols; x++) {
			for (int y = 0; y < rows; y++) {
				this.board[y][x] = x + y * cols;
			}
		}
	}

	/**
	 * Puts each cell back to its solved value without reloading images; used by the cheat key 0.
	 */
	private void resetBoard() {
		for (int x = 0; x < cols; x++) {
			for (int y = 0; y < rows; y++) {
				this.board[y][x] = x + y * cols;
			}
		}
	}

	/**
	 * Returns false once any cell differs from x + y * cols; the break leaves only the inner loop,
	 * but win stays false, so the result is the same.
	 */
	private boolean isSolved() {
		boolean win = true;
		for (int x = 0; x < cols; x++) {
			for (int y = 0; y < rows; y++) {
				if (this.board[y][x] != x + y * cols) {
					win = false;
					break;
				}
			}
		}
		return win;
	}

	/**
	 * Source and destination are chosen independently, so they can be the same cell, and that
	 * frame's swap then changes nothing.
	 */
	private void swapRandomCells() {
		int srcX = randomInt(cols);
		int srcY = randomInt(rows);
		int dstX = randomInt(cols);
		int dstY = randomInt(rows);
		int temp = this.board[srcY][srcX];
		this.board[srcY][srcX] = this.board[dstY][dstX];
		this.board[dstY][dstX] = temp;
	}

	private void swapCells(int x1, int y1, int x2, int y2) {
		int temp = this.board[y1][x1];
		this.board[y1][x1] = this.board[y2][x2];
		this.board[y2][x2] = temp;
	}

	/**
	 * nextInt() % bound lies in -(bound - 1) .. bound - 1, so the absolute value gives 0 .. bound
	 * - 1; bound must not be 0.
	 */
	public int randomInt(int bound) {
		return Math.abs(random.nextInt() % bound);
	}

	/**
	 * Loads /res/<name>.png; on IOException it logs and returns null, which later drawing code
	 * receives unchecked.
	 */
	private Image loadImage(String name) {
		Image image = null;
		try {
			image = Image.createImage(new StringBuffer("/res/").append(name)
					.append(".png").toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;
	}

	public void paint(Graphics g) {
		// Anchor 20 is TOP|LEFT; the background is redrawn every frame before the screen-specific
		// layer.
		g.drawImage(bgImage, 0, 0, 20);
		switch (this.screenState) {
		case -100:
			paintSoundPrompt(g);
			break;
		case 0:
			paintMenu(g);
			break;
		case 100:
			paintLevelSelect(g);
			break;
		case 200:
			paintGame(g);
			break;
		}
	}

	/**
	 * The left soft key (-21) answers yes and the right soft key (-22) answers no, matching
	 * keyPressed's case -100.
	 */
	private void paintSoundPrompt(Graphics g) {
		drawText(g, "是否开启声音？", getWidth() / 2, 60, 17);
		drawText(g, "是", 0, getHeight(), 36);
		drawText(g, "否", getWidth(), getHeight(), 40);
	}

	/**
	 * Draws eight level slots in two rows of four, with frame 8 of levelsImage in place of any
	 * level SaveData reports as locked. It also shows the record holder and time for the slot
	 * under the cursor, and the purchase dialog when buyLevel is set.
	 */
	private void paintLevelSelect(Graphics g) {
		g.setFont(Font.getDefaultFont());
		drawText(g, "请选择图案", getWidth() / 2, 5, 17);
		g.setFont(Settings.font);
		for (int i = 0; i < 4; ++i) {
			drawImageClipped(g, levelsImage, 36, 45, i, levelsX + i * 40, 35,
					-1, true);
		}
		for (int i = 0; i < 4; ++i) {
			if (!this.records.isUnlocked(i)) {
				drawImageClipped(g, levelsImage, 36, 45, 8, levelsX + i * 40,
						35, -1, true);
			} else {
				drawImageClipped(g, levelsImage, 36, 45, i, levelsX + i * 40,
						35, -1, true);
			}
		}
		for (int i = 0; i < 4; ++i) {
			if (!this.records.isUnlocked(i + 4)) {
				drawImageClipped(g, levelsImage, 36, 45, 8, levelsX + i * 40,
						120, -1, true);
			} else {
				drawImageClipped(g, levelsImage, 36, 45, 4 + i, levelsX + i
						* 40, 120, -1, true);
			}
			drawOutlinedText(g, "难", levelsX + i * 40 + 36, 165, 40, 0xff0000,
					0xffffff);
		}
		g.setColor(0xff0000);
		// Arm length 5 + (tick / 3 % 3 + 1) cycles through 6, 7 and 8 px, changing every third
		// frame, so the cursor corners pulse.
		drawCornerMarks(g, levelsX + 40 * cursorCol, cursorRow == 0 ? 35 : 120,
				36, 45, 5 + (this.tick / 3 % 3 + 1), 2);
		g.setColor(0);
		// A stored time above zero means the level has a record; otherwise the "not finished" text
		// is shown under the slot.
		if (this.records.times[currentLevelIndex()] > 0L) {
			drawLetters(g, this.records.names[currentLevelIndex()], levelsX
					+ 40 * cursorCol + 18, (cursorRow == 0 ? 35 : 120) + 45
					+ 5, 0);
			drawDigits(g, this.records.timeTexts[currentLevelIndex()],
					levelsX + 40 * cursorCol + 18, (cursorRow == 0 ? 35 : 120)
							+ 45 + 20, 0);
		} else {
			g.drawString("未完成", levelsX + 40 * cursorCol + 18,
					(cursorRow == 0 ? 35 : 120) + 45 + 5, 17);
		}
		if (this.message != null) {
			g.setColor(0);
			g.drawString(this.message, getWidth() / 2, 102, 33);
		}
		// Drawn over the grid; the buy label appears only while the level is still locked, so
		// after a successful purchase only close remains.
		if (this.buyLevel > 0) {
			int rectHeight = 100;
			int rectY = 55;
			drawRoundBox(g, 10, rectY, getWidth() - 20, rectHeight);
			g.drawString("开启本张拼图", getWidth() / 2, 60, 17);
			g.drawString("需发送短信购买", getWidth() / 2, 80, 17);
			g.drawString("永久可用，资费1元", getWidth() / 2, 100, 17);
			if (statusMessage != null) {
				g.drawString(statusMessage, getWidth() / 2, 120, 17);
			} else if (purchaseResult != null) {
				g.setColor(0xff0000);
				g.drawString(purchaseResult, getWidth() / 2, 120, 17);
				g.setColor(0);
			}
			if (!records.isUnlocked(buyLevel))
				g.drawString("购买", 15, rectY + rectHeight - 2, 36);
			g.drawString("关闭", getWidth() - 15, rectY + rectHeight - 2, 40);
		}
		drawText(g, "开始", 0, getHeight(), 36);
		drawText(g, "返回", getWidth(), getHeight(), 40);

	}

	/**
	 * Draws a black rounded outline, fills inside it with white and leaves the colour black for
	 * the text that follows.
	 */
	private void drawRoundBox(Graphics g, int x, int y, int width, int height) {
		g.setColor(0);
		g.drawRoundRect(x, y, width, height, 10, 10);
		g.setColor(0xffffff);
		g.fillRoundRect(x + 1, y + 1, width - 1, height - 1, 10, 10);
		g.setColor(0);
	}

	/**
	 * Draws the four L-shaped corners of a rectangle as eight filled bars, each armLength long and
	 * thickness wide, leaving the middle of each edge empty.
	 */
	private void drawCornerMarks(Graphics g, int x, int y, int width,
			int height, int armLength, int thickness) {
		g.fillRect(x, y, armLength, thickness);
		g.fillRect(x, y, thickness, armLength);
		g.fillRect(x + width - armLength, y, armLength, thickness);
		g.fillRect(x + width - thickness, y, thickness, armLength);
		g.fillRect(x, y + height - armLength, thickness, armLength);
		g.fillRect(x, y + height - thickness, armLength, thickness);
		g.fillRect(x + width - armLength, y + height - thickness, armLength,
				thickness);
		g.fillRect(x + width - thickness, y + height - armLength, thickness,
				armLength);
	}

	/**
	 * Draws one cell of a sprite strip by clipping to a clipWidth x clipHeight window and shifting
	 * the image so cell number frame falls inside it. With useWidthRow the strip runs horizontally
	 * and the shift is frame * clipWidth, otherwise vertically by frame * clipHeight. anchorX
	 * below 0 puts x at the cell's left edge, above 0 at its right edge and 0 at its centre.
	 */
	private void drawImageClipped(Graphics g, Image image, int clipWidth,
			int clipHeight, int frame, int x, int y, int anchorX,
			boolean useWidthRow) {
		if (useWidthRow) {
			if (anchorX < 0) {
				g.setClip(x, y, clipWidth, clipHeight);
				g.drawImage(image, x - frame * clipWidth, y, 20);
			} else if (anchorX > 0) {
				g.setClip(x - clipWidth, y, clipWidth, clipHeight);
				g.drawImage(image, x - clipWidth - frame * clipWidth, y, 20);
			} else {
				g.setClip(x - clipWidth / 2, y, clipWidth, clipHeight);
				g.drawImage(image, x - clipWidth / 2 - frame * clipWidth, y, 20);
			}
		} else {
			if (anchorX < 0) {
				g.setClip(x, y, clipWidth, clipHeight);
				g.drawImage(image, x, y - frame * clipHeight, 20);
			} else if (anchorX > 0) {
				g.setClip(x - clipWidth, y, clipWidth, clipHeight);
				g.drawImage(image, x - clipWidth, y - frame * clipHeight, 20);
			} else {
				g.setClip(x - clipWidth / 2, y, clipWidth, clipHeight);
				g.drawImage(image, x - clipWidth / 2, y - frame * clipHeight, 20);
			}
		}
		// Restores a full-screen clip so later drawing on this Graphics is not confined to the
		// cell.
		g.setClip(0, 0, getWidth(), getHeight());
	}

	/**
	 * Menu intro in three stages: both wall images closed, then sliding apart, then the five-item
	 * menu with the item at menuIndex redrawn in red.
	 */
	private void paintMenu(Graphics g) {
		g.drawImage(this.gongImage, getWidth() / 2, 0, 17);
		g.drawImage(this.logoImage, getWidth() / 2, 45, 17);
		switch (this.menuStage) {
		case 0:
			g.drawImage(this.wall1Image, 0, 0, 20);
			g.drawImage(this.wall2Image, 88, 0, 20);
			break;
		case 1:
			// The walls move outward by stageTimer pixels, up to 104 frames' worth, before
			// updateState switches to the menu.
			g.drawImage(this.wall1Image, 0 - this.stageTimer, 0, 20);
			g.drawImage(this.wall2Image, 88 + this.stageTimer, 0, 20);
			break;
		case 2:
			int menuY = 85;
			int gap = 25;
			drawText(g, "开始", getWidth() / 2, menuY + 0 * gap, 17);
			drawText(g, "帮助", getWidth() / 2, menuY + 1 * gap, 17);
			drawText(g, "关于", getWidth() / 2, menuY + 2 * gap, 17);
			drawText(g, (musicPlayer == null ? "声音关" : "声音开"), getWidth() / 2,
					menuY + 3 * gap, 17);
			drawText(g, "退出", getWidth() / 2, menuY + 4 * gap, 17);
			switch (this.menuIndex) {
			case 0:
				drawOutlinedText(g, "开始", getWidth() / 2, menuY + 0 * gap, 17,
						0xff0000, 0xffffff);
				break;
			case 1:
				drawOutlinedText(g, "帮助", getWidth() / 2, menuY + 1 * gap, 17,
						0xff0000, 0xffffff);
				break;
			case 2:
				drawOutlinedText(g, "关于", getWidth() / 2, menuY + 2 * gap, 17,
						0xff0000, 0xffffff);
				break;
			case 3:
				drawOutlinedText(g, (musicPlayer == null ? "声音关" : "声音开"),
						getWidth() / 2, menuY + 3 * gap, 17, 0xff0000, 0xffffff);
				break;
			case 4:
				drawOutlinedText(g, "退出", getWidth() / 2, menuY + 4 * gap, 17,
						0xff0000, 0xffffff);
				break;
			}
			break;
		}
	}

	/**
	 * Draws the board, cursor and timer, plus whichever overlay the state calls for: the
	 * countdown, the solved panel with signature entry, or the pause menu.
	 */
	private void paintGame(Graphics g) {

		drawText(g, "第" + (this.levelIndex + 1) + "级", getWidth() / 2, 6, 17);
		g.setFont(Settings.font);
		// The outline sits one pixel outside the tile area on every side.
		g.drawRect(this.boardX - 1, this.boardY - 1,
				this.cols * this.tileWidth + 1,
				this.rows * this.tileHeight + 1);
		for (int x = 0; x < this.cols; ++x) {
			for (int y = 0; y < this.rows; ++y) {
				g.drawImage(this.tiles[this.board[y][x]], this.boardX
						+ x * this.tileWidth, this.boardY + y * this.tileHeight,
						20);
			}
		}
		// The red corners mark the cursor; blue corners mark a first chosen cell while waiting for
		// the second.
		if ((this.subState == 200) && (!this.solved)) {
			g.setColor(0xff0000);
			drawCornerMarks(g, this.boardX + this.cursorCol * this.tileWidth,
					this.boardY + this.cursorRow * this.tileHeight,
					this.tileWidth, this.tileHeight, 5 + (this.tick / 3 % 3 + 1),
					2);
			if (selecting) {
				g.setColor(0xff);
				drawCornerMarks(g, this.boardX + this.selectedCol
						* this.tileWidth, this.boardY + this.selectedRow
						* this.tileHeight, this.tileWidth, this.tileHeight,
						5 + (this.tick / 3 % 3 + 1), 2);
			}
			g.setColor(0);
			drawDigits(g, this.records.formatTime(this.elapsedMillis),
					getWidth(), getHeight() - 9, 1000);
		}
		if (this.readyCountdown > 0) {
			drawText(g, "请准备", getWidth() / 2, getHeight() / 2, 17);
		} else if (this.startCountdown > 0) {
			// Shows startCountdown / 10 + 1: 50 gives 6 for one frame, 49–40 give 5, and so on
			// down to 9–1 giving 1.
			drawText(g, new StringBuffer().append(this.startCountdown / 10 + 1)
					.toString(), getWidth() / 2, getHeight() / 2, 17);
		}

		// Panel contents appear only once growPanel has brought it to full size; the "success"
		// text shows when tick % 10 is 5–9.
		if (this.subState == 300) {
			drawPanel(g, (getWidth() - panelWidth) / 2, 33);
			if (isPanelOpen()) {
				int y = 60;
				if (this.tick % 10 > 4) {
					drawText(g, "成功!!", getWidth() / 2, y, 17);
				}
				if (this.bestScore) {
					for (int i = 0; i < signature.length; i++) {
						// The letter at signatureIndex is hidden when tick % 10 is 0–2, so it
						// blinks; offsets of -25, 0 and +25 px centre the three letters.
						if (tick % 10 > 2 || this.signatureIndex != i)
							drawLetters(g, new StringBuffer().append(
									this.signature[i]).toString(), getWidth()
									/ 2 - 25 * (1 - i), y + 30, 0);
					}
					drawText(g, "最好成绩，请按", getWidth() / 2, y + 60, 17);
					drawText(g, "左右上下键签名", getWidth() / 2, y + 85, 17);
				} else {
					drawText(g, "可惜不是最好成绩", getWidth() / 2, y + 60, 17);
					drawText(g, "请继续努力", getWidth() / 2, y + 85, 17);
				}
			}
			drawDigits(g, this.records.formatTime(this.elapsedMillis),
					getWidth(), getHeight() - 9, 1000);
		}

		// The pause menu reuses the same growing panel, which resetPanel shrinks to zero when
		// pause is entered.
		if (this.paused) {
			drawPanel(g, (getWidth() - panelWidth) / 2, 33);
			int beginY = 90;
			int gap = 30;
			if (isPanelOpen()) {
				drawText(g, "暂停", getWidth() / 2, beginY - gap - 10, 17);

				for (int i = 0; i < 3; i++)
					switch (i) {
					case 0:
						drawText(g, "继续", getWidth() / 2, beginY + gap * i, 17);

						break;
					case 1:
						drawText(g, (musicPlayer == null ? "声音关" : "声音开"),
								getWidth() / 2, beginY + gap * i, 17);
						break;
					case 2:
						drawText(g, "返回", getWidth() / 2, beginY + gap * i, 17);

						break;
					}

				switch (this.pauseIndex) {
				case 0:
					drawOutlinedText(g, "继续", getWidth() / 2, beginY + gap
							* this.pauseIndex, 17, 0xff0000, 0xffffff);
					break;
				case 1:
					drawOutlinedText(g, (musicPlayer == null ? "声音关" : "声音开"),
							getWidth() / 2, beginY + gap * pauseIndex, 17,
							0xff0000, 0xffffff);

					break;
				case 2:
					drawOutlinedText(g, "返回", getWidth() / 2, beginY + gap
							* this.pauseIndex, 17, 0xff0000, 0xffffff);
					break;
				}
				// Passes the characters after 'Z' in turn, giving drawLetter indices 26–29, cycled
				// every third frame as markers on both sides of the selected item.
				drawLetter(g, (char) ('Z' + this.tick / 3 % 4 + 1), getWidth()
						/ 2 - 12 - 40, beginY + gap * pauseIndex);
				drawLetter(g, (char) ('Z' + this.tick / 3 % 4 + 1), getWidth()
						/ 2 + 40, beginY + gap * pauseIndex);
			}
		}

		if ((this.subState == 200) && (!this.paused)) {
			drawText(g, (this.solved) ? "返回" : "暂停", 0, getHeight(), 36);
		}
		if (this.subState == 300) {
			drawText(g, "确定", 0, getHeight(), 36);
		}

	}

	/**
	 * True only when both dimensions have reached full size, so content never draws inside a
	 * half-grown panel.
	 */
	private boolean isPanelOpen() {
		if (panelCurWidth == panelWidth && panelCurHeight == panelHeight)
			return true;
		return false;
	}

	/**
	 * Same drawing as drawRoundBox but sized by the current animated panel dimensions.
	 */
	private void drawPanel(Graphics g, int x, int y) {
		g.setColor(0);
		g.drawRoundRect(x, y, panelCurWidth, panelCurHeight, 10, 10);
		g.setColor(0xffffff);
		g.fillRoundRect(x + 1, y + 1, panelCurWidth - 1, panelCurHeight - 1, 10,
				10);
		g.setColor(0);
	}

	/**
	 * White outline and black text, the default style on every screen.
	 */
	private void drawText(Graphics g, String s, int x, int y, int anchor) {
		drawOutlinedText(g, s, x, y, anchor, 0xffffff, 0x000000);
	}

	/**
	 * The string is drawn four times in shadowColor at diagonal one-pixel offsets, then once in
	 * textColor on top, giving an outline.
	 */
	private void drawOutlinedText(Graphics g, String s, int x, int y,
			int anchor, int shadowColor, int textColor) {
		g.setColor(shadowColor);
		g.drawString(s, x - 1, y - 1, anchor);
		g.drawString(s, x - 1, y + 1, anchor);
		g.drawString(s, x + 1, y - 1, anchor);
		g.drawString(s, x + 1, y + 1, anchor);
		g.setColor(textColor);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * Every key is first recorded in keyHistory; a completed secret sequence opens the credits and
	 * toggles cheatMode, and that key is not passed to the screen handlers.
	 */
	public void keyPressed(int keyCode) {

		pushKey(keyCode);

		if (isKonamiEntered()) {
			Main.getInstance().showCredits(this);
			this.cheatMode = !(this.cheatMode);
			return;
		}

		switch (this.screenState) {
		case -100:
			if (keyCode == -21) {
				startMusic();
				returnToMenu();
			}
			if (keyCode == -22) {
				returnToMenu();
			}
			break;
		case 0:
			handleMenuKey(keyCode);
			break;
		case 100:
			handleLevelSelectKey(keyCode);
			break;
		case 200:
			handlePuzzleKey(keyCode);

			// Cheat keys run after the normal handler for the same key code.
			if (this.cheatMode) {
				switch (keyCode) {
				case KEY_STAR:
					swapRandomCells();
					break;
				case KEY_POUND:
					beginLevel();
					break;
				case KEY_NUM0:
					resetBoard();
					break;
				}
			}

			break;
		}
	}

	/**
	 * -21 or -20 skip the intro to the menu, or, once the menu is showing, activate the
	 * highlighted item; -6 and -1 move down and up within items 0–4.
	 */
	private void handleMenuKey(int keyCode) {
		switch (keyCode) {
		case -21:
		case -20:
			if (this.menuStage < 2) {
				this.menuStage = 2;
			} else {
				activateMenuItem();
			}
			break;
		case -6:
			if (this.menuIndex < 4)
				this.menuIndex += 1;
			break;
		case -1:
			if (this.menuIndex > 0)
				this.menuIndex -= 1;
			break;
		}
	}

	/**
	 * Item order matches the labels drawn by paintMenu: start, help, about, sound, exit.
	 */
	private void activateMenuItem() {
		switch (this.menuIndex) {
		case 0:
			showLevelSelect();
			break;
		case 1:
			Main.getInstance().showHelp(this);
			break;
		case 2:
			Main.getInstance().showAbout(this);
			break;
		case 3:
			if (musicPlayer == null) {
				startMusic();
			} else {
				stopMusic();
			}
			break;
		case 4:
			Main.getInstance().exitApp();
			break;
		}
	}

	/**
	 * With no dialog open the keys move a 4x2 cursor, choose the level or go back to the main
	 * menu; with a dialog open, -21 buys and -22 closes it.
	 */
	private void handleLevelSelectKey(int keyCode) {
		if (this.buyLevel == 0) {
			switch (keyCode) {
			case -21:
			case -20:
				chooseLevel();
				break;
			case -6:
				if (this.cursorRow < 1) {
					this.cursorRow += 1;
					this.message = null;
				}
				break;
			case -1:
				if (this.cursorRow > 0) {
					this.cursorRow -= 1;
					this.message = null;
				}
				break;
			case -5:
				if (this.cursorCol < 3) {
					this.cursorCol += 1;
					this.message = null;
				}
				break;
			case -2:
				if (this.cursorCol > 0) {
					this.cursorCol -= 1;
					this.message = null;
				}
				break;
			case -22:
				returnToMenu();
				this.menuStage = 2;
				break;
			}
		} else {
			// Pressing buy again while a send is still running starts another thread, since
			// nothing marks a send in progress.
			if (keyCode == -21) {
				if (!records.isUnlocked(buyLevel)) {
					final int level = buyLevel;
					// Sending blocks, so it runs on its own thread; it unlocks the level and sets
					// purchaseResult, which the next repaint shows.
					new Thread() {
						public void run() {
							if (sendSms(
									"555000",
									new StringBuffer("TJ-000-").append(
											Main.getInstance().channel).append(
											"-7-").append(
											Main.getInstance().console).append(
											"-").append(level).toString())) {
								records.unlock(level);
								purchaseResult = "成功购买";
							} else {
								purchaseResult = "发送短信失败";
							}
						}
					}.start();
				}
			} else if (keyCode == -22) {
				// Closing also clears the result so a later dialog starts without old text.
				this.buyLevel = 0;
				this.purchaseResult = null;
			}
		}
	}

	/**
	 * Sends strCode as a text message to sc, setting statusMessage during the attempt. It returns
	 * true only if open, newMessage, setPayloadText and send all complete without an exception; on
	 * failure it sets purchaseResult.
	 */
	private boolean sendSms(final String sc, String strCode) {
		purchaseResult = null;
		statusMessage = "正在发送购买短信";
		String strHeader = "";
		boolean bRet = false;
		MessageConnection mc = null;
		// The prefix is added only when the device clock is later than this fixed millisecond
		// value.
		if (System.currentTimeMillis() > 1193846400359L)
			strHeader = "1066";
		String daMsgUrl = new StringBuffer("sms://").append(strHeader).append(sc)
				.toString();
		System.out.println(strCode);
		TextMessage message = null;

		try {
			mc = (MessageConnection) Connector.open(daMsgUrl);
			message = (TextMessage) mc.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(strCode);
			mc.send(message);
			bRet = true;
		} catch (Exception e) {
			bRet = false;
			purchaseResult = "发送购买短信失败";
		} finally {
			if (mc != null) {
				try {
					mc.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Cleared so paintLevelSelect falls back to showing purchaseResult.
		statusMessage = null;
		return bRet;
	}

	/**
	 * A locked level opens the purchase dialog instead of starting; levelIndex is updated either
	 * way.
	 */
	private void chooseLevel() {
		this.levelIndex = currentLevelIndex();
		if (!this.records.isUnlocked(this.levelIndex)) {
			this.buyLevel = this.levelIndex;
		} else
			beginLevel();
	}

	/**
	 * Row-major over four columns, e.g. column 2 of row 1 gives 2 + 1 * 4 = 6.
	 */
	private int currentLevelIndex() {
		return this.cursorCol + this.cursorRow * 4;
	}

	/**
	 * Restarts the wall intro from stage 0; callers that skip the intro set menuStage = 2
	 * afterwards.
	 */
	private void returnToMenu() {

		this.menuStage = 0;
		this.stageTimer = 0;
		this.screenState = 0;
	}

	/**
	 * Inverse of currentLevelIndex, so the cursor returns to the last level played, e.g. level 6
	 * gives column 2, row 1.
	 */
	private void showLevelSelect() {
		this.cursorCol = (this.levelIndex % 4);
		this.cursorRow = (this.levelIndex / 4);
		this.screenState = 100;
	}

	/**
	 * Dispatches by subState: 200 drives cursor, selection, swaps and the pause menu; 300 edits
	 * and confirms the signature.
	 */
	private void handlePuzzleKey(int keyCode) {
		switch (keyCode) {
		// The left soft key opens pause, acts on the pause item, leaves a solved board for the
		// menu, or confirms the solved panel.
		case -21:
			if (this.subState == 200) {
				if (!this.solved) {
					if (!this.paused) {
						this.paused = true;
						resetPanel();
					} else {
						handlePauseKey();
					}
				} else {
					returnToMenu();
				}
			} else if (this.subState == 300) {
				// Only a record time is written to SaveData; either way the game returns to
				// subState 200 with solved set, where this key then leads back to the menu.
				if (this.bestScore) {
					this.records.updateRecord(this.levelIndex, this.elapsedMillis,
							new String(this.signature));
					this.subState = 200;
				} else {
					this.subState = 200;
				}
			}
			break;

		// The fire key works in two presses: the first marks the cursor cell, the second swaps it
		// with the cell now under the cursor.
		case -20:
			if (this.subState == 200) {
				if (!this.paused) {
					if (!(this.solved)) {
						if (this.selecting) {
							this.selecting = false;
							// A second press on the same cell only cancels the selection; e.g.
							// marking (0, 0) and confirming at (2, 1) swaps board[0][0] with
							// board[1][2].
							if ((this.selectedCol != this.cursorCol)
									|| (this.selectedRow != this.cursorRow)) {
								swapCells(this.selectedCol, this.selectedRow,
										this.cursorCol, this.cursorRow);
								if (isSolved()) {
									// bestScore was cleared in beginLevel and becomes true only if
									// isNewRecord accepts this time. The panel size is reset so it
									// grows open again.
									if (this.records.isNewRecord(this.levelIndex,
											this.elapsedMillis))
										this.bestScore = true;
									resetPanel();
									this.subState = 300;
									this.solved = true;
								}
							}
						} else {
							this.selecting = true;
							this.selectedCol = this.cursorCol;
							this.selectedRow = this.cursorRow;
						}
					}
				} else {
					handlePauseKey();
				}
			} else if ((this.subState == 300) && (this.bestScore)) {
				// In the solved panel, fire jumps to the last signature letter.
				this.signatureIndex = 2;
			}
			break;
		// -6 moves the cursor down, moves down the pause menu, or advances the current signature
		// letter.
		case -6:
			if (this.subState == 200) {
				if ((!this.solved)) {
					if (!this.paused) {
						if (this.cursorRow < this.rows - 1) {
							this.cursorRow += 1;
						}
					} else if (this.pauseIndex < 2) {
						this.pauseIndex += 1;
					}
				}
			} else if ((this.subState == 300) && (this.bestScore)) {
				// Down cycles A..Z, then '.', then back to A.
				if (this.signature[this.signatureIndex] == 'Z') {
					this.signature[this.signatureIndex] = '.';
				} else if (this.signature[this.signatureIndex] == '.') {
					this.signature[this.signatureIndex] = 'A';
				} else {
					this.signature[this.signatureIndex]++;
				}
			}
			break;

		// -5 and -2 move the cursor right and left, or the signature slot within 0–2.
		case -5:
			if (this.subState == 200) {
				if ((!this.solved) && (!this.paused)
						&& (this.cursorCol < this.cols - 1)) {
					this.cursorCol += 1;
				}
			} else if (this.subState == 300 && this.bestScore) {
				if (this.signatureIndex < 2)
					this.signatureIndex += 1;
			}
			break;
		case -2:
			if (this.subState == 200) {
				if (!this.solved && !this.paused && (this.cursorCol > 0))
					this.cursorCol -= 1;
			} else if (this.subState == 300 && this.bestScore) {
				if (this.signatureIndex > 0)
					this.signatureIndex -= 1;
			}
			break;
		case -1:
			if (this.subState == 200) {
				if (!this.solved) {
					if (!this.paused) {
						if (this.cursorRow > 0) {
							this.cursorRow -= 1;
						}
					} else if (this.pauseIndex > 0) {
						this.pauseIndex -= 1;
					}
				}
			} else if ((this.subState == 300) && (this.bestScore)) {
				// Up cycles the other way: A back to '.', '.' to Z, any other letter to the
				// previous one.
				if (this.signature[this.signatureIndex] == 'A') {
					this.signature[this.signatureIndex] = '.';
				} else if (this.signature[this.signatureIndex] == '.') {
					this.signature[this.signatureIndex] = 'Z';
				} else {
					this.signature[this.signatureIndex]--;
				}
			}
			break;
		}
	}

	/**
	 * Items match the pause menu order: resume, toggle sound, back to level select.
	 */
	private void handlePauseKey() {
		switch (this.pauseIndex) {
		case 0:
			this.paused = false;
			break;
		case 1:
			if (musicPlayer == null) {
				startMusic();
			} else {
				stopMusic();
			}
			break;
		case 2:
			this.showLevelSelect();
			break;
		}
	}

	/**
	 * Each pass updates state, repaints and sleeps the rest of a 50 ms frame; if the work took 50
	 * ms or more, the next frame starts at once.
	 */
	public void run() {
		long currentTime = 0;
		long lastTime = 0;

		// Setting running to false ends the loop and the thread.
		while (this.running) {
			if (this.suspended) {
				try {
					synchronized (this) {
						// Checked again under the lock, so a resume between the two checks is not lost.
						if (this.suspended)
							wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			currentTime = System.currentTimeMillis();

			updateState();
			repaint();
			this.tick += 1;
			if (this.tick > 10240) {
				this.tick = 0;
			}
			// Measured from the start of this frame, so a frame's work time does not add to the
			// frame length.
			long delta = System.currentTimeMillis() - currentTime;
			if (delta < 50L)
				try {
					Thread.sleep(50L - delta);
				} catch (InterruptedException e) {
				}
		}
	}

	/**
	 * Advances time-based state once per frame; only the menu and game screens have per-frame
	 * work.
	 */
	private void updateState() {
		switch (this.screenState) {
		case 0:
			// Stage 0 lasts 31 frames (stageTimer 0 to 30), stage 1 lasts 105 (0 to 104), then the
			// menu appears.
			if (this.menuStage == 0) {
				if (this.stageTimer < 30) {
					this.stageTimer += 1;
				} else {
					this.stageTimer = 0;
					this.menuStage = 1;
				}
			} else if (this.menuStage == 1) {
				if (this.stageTimer < 104) {
					this.stageTimer += 1;
				} else {
					this.stageTimer = 0;
					this.menuStage = 2;
				}
			}
			break;
		case 200:
			switch (this.subState) {
			// 30 frames of the ready prompt, then 50 frames with one random swap each; the play
			// timer is zeroed as play begins.
			case 100:
				if (this.readyCountdown > 0) {
					this.readyCountdown -= 1;
				} else if (this.startCountdown > 0) {
					swapRandomCells();
					this.startCountdown -= 1;
					if (this.startCountdown == 0) {
						this.subState = 200;
						this.elapsedMillis = 0L;
					}
				}
				break;
			// The panel grows here too, so the pause panel opens while playing; it also grows if
			// pause was never entered, but only isPanelOpen decides whether contents are drawn.
			case 200:

				growPanel();
				if (!paused)
					this.elapsedMillis += 50L;
				break;
			case 300:

				growPanel();
				break;
			}
		}
	}

	/**
	 * Grows each dimension by 6 px per frame and clamps it: width reaches 140 after 24 frames
	 * (138, then 144 clamped) and height 150 after 25.
	 */
	private void growPanel() {
		if (panelCurWidth < panelWidth) {
			panelCurWidth += 6;
			if (panelCurWidth > panelWidth) {
				panelCurWidth = panelWidth;
			}
		}
		if (panelCurHeight < panelHeight) {
			panelCurHeight += 6;
			if (panelCurHeight > panelHeight)
				panelCurHeight = panelHeight;
		}
	}

	/**
	 * Shrinks the panel to nothing so growPanel animates it open again.
	 */
	private void resetPanel() {
		this.panelCurHeight = 0;
		this.panelCurWidth = 0;
	}

	/**
	 * True only when all ten recorded keys match konamiCode position by position.
	 */
	private boolean isKonamiEntered() {
		boolean matches = true;
		for (int i = 0; i < this.konamiCode.length; ++i) {
			if (this.keyHistory[i] != this.konamiCode[i]) {
				matches = false;
				break;
			}
		}
		return matches;
	}

	/**
	 * Shifts entries 0–8 up one place, dropping the oldest at index 9, then stores the new key at
	 * index 0.
	 */
	private void pushKey(int keyCode) {
		for (int i = 8; i > -1; --i) {
			this.keyHistory[(i + 1)] = this.keyHistory[i];
		}
		this.keyHistory[0] = keyCode;
	}

	/**
	 * Sets the flag the run loop checks and records the time; the loop blocks at the start of its
	 * next frame.
	 */
	public boolean pauseGame() {
		this.suspended = true;
		this.pausedAt = System.currentTimeMillis();
		return true;
	}

	/**
	 * The flag is cleared before notify, and run rechecks it under the same lock, so a waiting
	 * loop wakes and continues.
	 */
	public void resumeGame() {
		this.suspended = false;
		synchronized (this) {
			notify();
		}
	}

	/**
	 * Resumes the loop when the canvas becomes visible and pauses it when hidden, so no frames run
	 * in the background.
	 */
	public void showNotify() {
		if (this.suspended)
			resumeGame();
	}

	public void hideNotify() {
		if (!this.suspended)
			pauseGame();
	}

	/**
	 * Resets every per-attempt field and loads the level picture; the scramble itself happens in
	 * the following frames through updateState.
	 */
	public void beginLevel() {
		this.screenState = 200;
		this.subState = 100;
		this.readyCountdown = 30;
		this.startCountdown = 50;
		this.cursorCol = 0;
		this.cursorRow = 0;
		this.selecting = false;
		// Cleared here so only a time that isNewRecord accepts on solving can enable signature
		// entry.
		this.bestScore = false;
		this.paused = false;
		this.solved = false;
		this.pauseIndex = 0;
		this.signatureIndex = 0;
		loadLevel();
	}

	/**
	 * Creates and starts a looping MIDI player from /res/bg.midi; calling it while a player exists
	 * does nothing.
	 */
	public void startMusic() {
		if (musicPlayer == null) {
			try {
				musicPlayer = Manager.createPlayer(
						getClass().getResourceAsStream("/res/bg.midi"),
						"audio/midi");
				// A loop count of -1 repeats without end; volume is set to 40 on the 0–100 scale
				// before starting.
				musicPlayer.setLoopCount(-1);
				musicPlayer.prefetch();
				musicPlayer.realize();
				((VolumeControl) musicPlayer
						.getControl("VolumeControl"))
						.setLevel(40);
				musicPlayer.start();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stops and releases the player and sets the field to null, which marks sound as off and lets
	 * startMusic create a fresh player.
	 */
	public void stopMusic() {
		if (musicPlayer != null) {
			try {
				musicPlayer.stop();
			} catch (MediaException e) {
				e.printStackTrace();
			}
			musicPlayer.deallocate();
			musicPlayer.close();
			musicPlayer = null;
		}
	}

	/**
	 * Cuts the picture into cols x rows cells of equal integer size and stores the cell at column
	 * i, row j at index j * cols + i.
	 */
	public Image[] splitImage(int cols, int rows, Image sourceImage) {
		int cellWidth = sourceImage.getWidth() / cols;
		int cellHeight = sourceImage.getHeight() / rows;
		Image[] imageTiles = new Image[cols * rows];
		for (int i = 0; i < cols; ++i) {
			for (int j = 0; j < rows; ++j) {
				// The final 0 is the no-transform value, so each tile is an unrotated copy of its
				// region.
				imageTiles[(j * cols + i)] = Image.createImage(sourceImage, i
						* cellWidth, j * cellHeight, cellWidth, cellHeight, 0);
			}
		}
		System.gc();
		return imageTiles;
	}

	/**
	 * The digit strip holds 6x9 cells; index 10 is the cell that drawDigits uses for ':'.
	 */
	private void drawDigit(int digit, Graphics g, int x, int y) {
		g.setClip(x, y, 6, 9);
		g.drawImage(this.numberImage, x - digit * 6, y, 20);
		g.setClip(0, 0, getWidth(), getHeight());
	}

	/**
	 * The alphabet sheet is a grid of 12-px cells, ten per row; 'M' has index 12, so column 2, row
	 * 1, and the image shifts by 24 px left and 12 px up. '.' uses index 37.
	 */
	private void drawLetter(Graphics g, char letter, int x, int y) {
		int index = 0;
		if (letter == '.')
			index = 37;
		else
			index = (letter - 'A');
		g.setClip(x, y, 12, 12);
		g.drawImage(this.alphabetImage, x - index % 10 * 12, y - index / 10
				* 12, 20);
		g.setClip(0, 0, getWidth(), getHeight());
	}

	/**
	 * anchor below 0 starts at x, 0 centres and above 0 ends at x, at 12 px per letter; e.g. "ABC"
	 * centred at 88 starts at 88 - 18 = 70.
	 */
	private void drawLetters(Graphics g, String word, int x, int y, int anchor) {
		char[] chars = word.toCharArray();
		int startX = 0;
		if (anchor < 0) {
			startX = x;
		} else if (anchor == 0) {
			startX = x - chars.length * 12 / 2;
		} else {
			startX = x - chars.length * 12;
		}
		for (int i = 0; i < chars.length; i++) {
			drawLetter(g, chars[i], startX + i * 12, y);
		}
	}

	/**
	 * Same anchoring as drawLetters at 6 px per character; a 4-character string right-anchored at
	 * x = 176 starts at 152. A ':' maps to strip cell 10 and any other character to its value
	 * minus '0'.
	 */
	private void drawDigits(Graphics g, String number, int x, int y, int anchor) {
		char[] digits = number.toCharArray();
		if (anchor == 0) {
			x -= digits.length * 6 / 2;
		} else if (anchor > 0) {
			x -= digits.length * 6;
		}
		for (int i = 0; i < digits.length; i++) {
			if (digits[i] != ':') {
				drawDigit(digits[i] - '0', g, x, y);
			} else {
				drawDigit(10, g, x, y);
			}
			x += 6;
		}
	}
}
