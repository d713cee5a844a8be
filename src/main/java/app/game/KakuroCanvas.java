/*
 * Runs the Kakuro game on a 128 by 160 pixel screen. The constructor loads the font, sprite,
 * puzzles and cursor images and shows the main menu. gameLoop then ticks every 80 ms: it moves the
 * key presses gathered by keyPressed into keyPressedNow, updates either the menu or the board
 * according to state, and repaints. The board is a 7 by 7 grid where a solution value of 0 marks a
 * block, and every clue is derived from the solution rather than stored. Menu choices open
 * MessageBox dialogs, save or restore the "Game" record, and run online requests on a ServerTask
 * thread while a waiting box shows.
 */
package app.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import game.playw.kakuro.KakuroMIDlet;

public final class KakuroCanvas extends Canvas {
	public static BitmapFont standardFont;
	public static int fontHeight;
	public static SpriteSheet characterSprite;
	// key indices: 0 up, 1 down, 2 left, 3 right, 4 fire, 5 left soft, 6 right soft, 7..16 the digits 0..9
	public static boolean[] keyDown = new boolean[17];
	/**
	 * Presses per key index during the current tick, copied from keyPresses by updateKeys; a value
	 * above 0 means the key went down at least once since the previous tick.
	 */
	public static int[] keyPressedNow = new int[17];
	/**
	 * Filled on the event thread by keyPressed and drained by updateKeys; both lock on this array,
	 * so no press is lost between the copy and the reset.
	 */
	private static int[] keyPresses = new int[17];
	/**
	 * Printable characters that keyPressed appends while textInputMode is set, instead of mapping
	 * them to key indices.
	 */
	public static StringBuffer typedText = new StringBuffer();
	public static boolean textInputMode;
	public static int mode;
	public static boolean musicEnabled;
	/**
	 * updateBoard does nothing unless this is 0; setGameMode changes it and restarts stateTime.
	 */
	public static byte gameMode;
	/**
	 * When set, the next board tick rebases timeBase so that elapsed continues from its stored
	 * value; startGame sets it.
	 */
	public static boolean timeDirty;

	private static final String[] MENU_ITEMS = {"Continue", "New game", "Alias", "My record", "Ranking", "Sound on/off", "Help", "Exit", "Resume", "Save & menu"};
	private static final int CONTINUE = 0, NEW_GAME = 1, ALIAS = 2, RECORD = 3, RANKING = 4, SOUND = 5, HELP = 6, EXIT = 7, RESUME = 8, SAVE = 9;
	private static final String HELP_TEXT = "Fill every white cell with a digit from 1 to 9. The number at the top right of a dark cell is the sum of the white cells to its right, the number at the bottom left the sum of the white cells below it, and no run of white cells holds a digit twice.\n"
		+ "Arrows or 2/4/6/8 move the cursor. Fire switches to writing (green cursor), where 1-9 enter a digit. 0 or clear erases. The right soft key opens the game menu.";

	public KakuroMIDlet midlet;
	public MessageBox dialog;
	// 2 main menu, 3 board, 4 game menu
	public byte state;
	// ms spent in the state
	public long stateTime;
	/**
	 * paintMenu centres labels at menuX + menuWidth / 2, which is 14 + 50 = 64, the middle of the
	 * 128 pixel screen.
	 */
	public int menuX = 14;
	public int menuWidth = 100;
	public boolean showOverlay;
	private boolean running;
	private int menuIndex;
	// the puzzles of /puzzles.txt, 49 characters each: '#' a block, a digit the solution
	private Vector puzzles = new Vector();
	// the puzzle last played, its solution (0 = block) and the player's digits (0 = empty)
	public int puzzle;
	private byte[] solution;
	public byte[] digits;
	public int cursor;
	// the cursor moves with 2/4/6/8 unless writing, when 1-9 enter digits
	private boolean writing;
	// the play time in ms, and the moment it counts from
	public long elapsed;
	private long timeBase;
	public boolean saved;
	private Image moveCursor;
	private Image writeCursor;
	private int music;

	public KakuroCanvas(KakuroMIDlet midlet) {
		this.midlet = midlet;
		// a black splash while the resources load
		GameCanvas splash = new GameCanvas();
		splash.scene = new SolidScreen();
		// Scene.canvas points at the splash while resources load, and is switched to this canvas
		// just before the main menu state is set.
		Scene.canvas = splash;
		midlet.display.setCurrent(splash);
		setFullScreenMode(true);
		standardFont = new BitmapFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		// Row height with 2 pixels of padding, used for the banners, the menu rows and the board's
		// top offset.
		fontHeight = standardFont.charHeight + 2;
		characterSprite = new SpriteSheet(ResourceLoader.getInstance().readBytes("/character.bin"));
		byte[] text = ResourceLoader.getInstance().readBytes("/puzzles.txt");
		StringBuffer grid = new StringBuffer();
		// Only '#' and digits are kept, so line breaks and other separators in the file are
		// skipped. Every 49 kept characters form one puzzle, and a trailing group of fewer than 49
		// is dropped.
		for (int i = 0; i < text.length; i++) {
			if (text[i] == '#' || (text[i] >= '0' && text[i] <= '9'))
				grid.append((char) text[i]);
			if (grid.length() == 49) {
				this.puzzles.addElement(grid.toString());
				grid.setLength(0);
			}
		}
		// The same cell image is recoloured twice: yellow for moving and green for writing.
		this.moveCursor = cursorImage(255, 233, 163);
		this.writeCursor = cursorImage(150, 220, 150);
		// A "Game" record from an earlier run adds Continue to the main menu.
		this.saved = KakuroMIDlet.readRecord("Game") != null;
		// the instance makes the player tables that load fills
		SoundPlayer.getInstance();
		this.music = SoundPlayer.load("/music.mid");
		musicEnabled = ServerTask.soundOn;
		DataInputStream alias = KakuroMIDlet.readRecord("Alias");
		try {
			if (alias != null)
				KakuroMIDlet.alias.append(alias.readUTF());
		} catch (IOException e) {
			e.printStackTrace();
		}
		Scene.canvas = this;
		setState((byte) 2, 0);
		this.playMusic();
	}

	private void playMusic() {
		if (musicEnabled)
			SoundPlayer.getInstance().play(this.music, true);
	}

	public final void setState(byte state, long time) {
		this.state = state;
		this.stateTime = time;
		this.menuIndex = 0;
	}

	public final void setGameMode(byte gameMode, long time) {
		KakuroCanvas.gameMode = gameMode;
		this.stateTime = time;
	}

	/**
	 * stateTime advances by a fixed 80 per tick, while the play clock reads
	 * System.currentTimeMillis. The loop ends once EXIT clears running.
	 */
	public final void gameLoop() {
		this.running = true;
		while (this.running) {
			updateKeys();
			this.update();
			this.stateTime += 80;
			this.flush();
			try {
				Thread.sleep(80);
			} catch (InterruptedException e) {}
		}
	}

	// the game in progress: puzzle, time and digits
	public final void saveRecords() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(this.puzzle);
			out.writeLong(this.elapsed);
			out.write(this.digits);
			KakuroMIDlet.writeRecord("Game", bytes);
			// saved becomes true only after the write returns; on an exception the trace is
			// printed and saved is left as it was.
			this.saved = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the whole record store and ignores any failure, such as a missing store; saved is
	 * false afterwards in either case.
	 */
	private void clearSave() {
		try {
			RecordStore.deleteRecordStore("Game");
		} catch (Exception e) {}
		this.saved = false;
	}

	/**
	 * serviceRepaints makes paint finish before the loop goes on to sleep.
	 */
	public final void flush() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Main menu and game menu share this handling. Up or keypad 2 (index 9) moves up with
	 * wraparound, down or 8 (index 15) moves down, and fire, left soft or 5 (index 12) chooses.
	 * For example, with 3 entries at index 0, up gives (0 + 3 - 1) % 3 = 2, the last entry.
	 */
	private void update() {
		if (this.state == 3) {
			this.updateBoard();
			return;
		}
		int[] menu = this.menu();
		if (keyPressedNow[0] > 0 || keyPressedNow[9] > 0)
			this.menuIndex = (this.menuIndex + menu.length - 1) % menu.length;
		else if (keyPressedNow[1] > 0 || keyPressedNow[15] > 0)
			this.menuIndex = (this.menuIndex + 1) % menu.length;
		else if (keyPressedNow[4] > 0 || keyPressedNow[5] > 0 || keyPressedNow[12] > 0)
			this.choose(menu[this.menuIndex]);
	}

	// the entries of the menu on screen, as indices into MENU_ITEMS
	private int[] menu() {
		if (this.state == 4)
			return new int[] {RESUME, SAVE, EXIT};
		if (this.saved)
			return new int[] {CONTINUE, NEW_GAME, ALIAS, RECORD, RANKING, SOUND, HELP, EXIT};
		return new int[] {NEW_GAME, ALIAS, RECORD, RANKING, SOUND, HELP, EXIT};
	}

	private void choose(int item) {
		switch (item) {
		case CONTINUE:
			// Reads the fields in saveRecords order; any read failure is printed and the menu
			// stays on screen.
			try {
				DataInputStream input = KakuroMIDlet.readRecord("Game");
				int puzzle = input.readByte();
				long time = input.readLong();
				byte[] digits = new byte[49];
				input.readFully(digits);
				this.startGame(puzzle, time, digits);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case NEW_GAME:
			if (this.saved) {
				// Any answer other than 1 keeps the saved game and leaves the menu unchanged.
				if (MessageBox.showDialog("Start a new game? The saved game is lost.", "", 0, 1, this, true, true, false) != 1)
					break;
				this.clearSave();
			}
			// A new game starts on a random puzzle with 49 zero digits, so every cell is empty.
			this.startGame(PngPaletteEditor.nextInRange(0, this.puzzles.size() - 1), 0, new byte[49]);
			break;
		case ALIAS:
			this.askAlias();
			break;
		case RECORD:
			// hasAlias may ask for an alias first; if the player backs out, no request is sent.
			if (this.hasAlias())
				this.showAnswer(this.connect(1, 0));
			break;
		case RANKING:
			if (this.hasAlias())
				this.showAnswer(this.connect(3, 0));
			break;
		case SOUND:
			musicEnabled = !musicEnabled;
			if (musicEnabled)
				this.playMusic();
			else
				SoundPlayer.getInstance().stopAll();
			break;
		case HELP:
			// no soft keys are drawn while the help shows
			mode = 9;
			MessageBox.showDialog("Kakuro " + KakuroMIDlet.version + "\n" + HELP_TEXT, "Help", 1, 0, this, true, false, false);
			mode = 0;
			break;
		case RESUME:
			// stateTime is kept, and gameMode 0 lets updateBoard run again.
			this.setState((byte) 3, this.stateTime);
			this.setGameMode((byte) 0, this.stateTime);
			break;
		case SAVE:
			// Because saved is now true, the main menu it returns to offers Continue.
			this.saveRecords();
			this.setState((byte) 2, 0);
			break;
		case EXIT:
			// a game left from its menu is kept, as destroyApp keeps one on screen
			if (this.state == 4)
				this.saveRecords();
			// gameLoop stops after the current tick.
			this.running = false;
			break;
		}
	}

	// the board
	private void startGame(int puzzle, long time, byte[] digits) {
		// The cursor starts on the first white cell in reading order, and stays -1 if the grid has
		// none.
		this.puzzle = puzzle;
		String grid = (String) this.puzzles.elementAt(puzzle);
		this.solution = new byte[49];
		this.cursor = -1;
		for (int i = 0; i < 49; i++) {
			if (grid.charAt(i) != '#') {
				this.solution[i] = (byte) (grid.charAt(i) - '0');
				if (this.cursor < 0)
					this.cursor = i;
			}
		}
		// The given array itself becomes the board, so writes to canvas.digits show up on the
		// board.
		this.digits = digits;
		this.elapsed = time;
		// The first board tick sets timeBase from the given time; for example, a game continued at
		// 65000 ms resumes showing 1:05.
		timeDirty = true;
		this.writing = false;
		this.setState((byte) 3, 0);
		this.setGameMode((byte) 0, 0);
		this.playMusic();
	}

	/**
	 * While gameMode is not 0, the board is frozen and elapsed is not updated. Otherwise elapsed
	 * is recomputed each tick as now minus timeBase.
	 */
	private void updateBoard() {
		if (gameMode != 0)
			return;
		// re-base the clock after a pause so that it goes on from where it stood
		if (timeDirty) {
			this.timeBase = System.currentTimeMillis() - this.elapsed;
			timeDirty = false;
		}
		this.elapsed = System.currentTimeMillis() - this.timeBase;
		if (keyPressedNow[6] > 0) {
			// The pause test expects this to leave state 4 and gameMode 10.
			this.midlet.pauseApp();
			return;
		}
		if (keyPressedNow[4] > 0)
			this.writing = !this.writing;
		// Digit keys move the cursor only outside writing mode, while the arrows always move it;
		// the order of the checks allows one action per tick.
		boolean keypad = !this.writing;
		if (keyPressedNow[0] > 0 || (keypad && keyPressedNow[9] > 0))
			this.move(-7);
		else if (keyPressedNow[1] > 0 || (keypad && keyPressedNow[15] > 0))
			this.move(7);
		else if (keyPressedNow[2] > 0 || (keypad && keyPressedNow[11] > 0))
			this.move(-1);
		else if (keyPressedNow[3] > 0 || (keypad && keyPressedNow[13] > 0))
			this.move(1);
		else if (keyPressedNow[7] > 0)
			this.digits[this.cursor] = 0;
		else if (this.writing) {
			// Indices 8 to 16 are digits 1 to 9, so key - 7 gives the digit (index 12 writes 5).
			// Only the first pressed digit counts, and each entry is followed by a check for a
			// solution.
			for (int key = 8; key <= 16; key++) {
				if (keyPressedNow[key] > 0) {
					this.digits[this.cursor] = (byte) (key - 7);
					if (this.solved())
						this.finishGame();
					return;
				}
			}
		}
	}

	// to the next white cell in the row or column, if there is one
	private void move(int step) {
		// Steps of 7 walk a column until the grid ends. Steps of 1 stay in the cursor's row
		// through the i / 7 test: from cell 13 (row 1), a step to 14 lands in row 2, so the loop
		// ends and the cursor stays. Blocks are skipped.
		for (int i = this.cursor + step; i >= 0 && i < 49 && (step == 7 || step == -7 || i / 7 == this.cursor / 7); i += step) {
			if (this.solution[i] != 0) {
				this.cursor = i;
				return;
			}
		}
	}

	// the sum of the white cells from first on, or -1 when one is empty or a digit repeats
	private int runSum(int first, int step, byte[] values) {
		// seen holds one bit per digit 1 to 9. For the values 3, 5 followed by a block, seen
		// becomes 8 | 32 = 40 and the sum is 8.
		int sum = 0, seen = 0;
		for (int i = first; i < 49 && this.solution[i] != 0; i += step) {
			if (values[i] == 0 || (seen & 1 << values[i]) != 0)
				return -1;
			seen |= 1 << values[i];
			sum += values[i];
			// Stops an across run at column 6 so it does not wrap into the next row.
			if (step == 1 && i % 7 == 6)
				break;
		}
		return sum;
	}

	// the clue of a block for the run to its right (step 1) or below it (step 7), 0 when none
	private int clue(int block, int step) {
		// A block on the right edge gets no across clue: for block 6, the first cell would be 7,
		// and 7 % 7 == 0 gives 0.
		int first = block + step;
		if (first >= 49 || (step == 1 && first % 7 == 0) || this.solution[first] == 0)
			return 0;
		return this.runSum(first, step, this.solution);
	}

	// every run sums to its clue with no digit twice (an empty cell fails its run)
	private boolean solved() {
		for (int i = 0; i < 49; i++) {
			if (this.solution[i] != 0)
				continue;
			for (int step = 1; step <= 7; step += 6) {
				int clue = this.clue(i, step);
				if (clue > 0 && this.runSum(i + step, step, this.digits) != clue)
					return false;
			}
		}
		return true;
	}

	private void finishGame() {
		// The save is deleted first, so a solved game cannot be continued. The state is set to 2
		// before the ranking question, and whole seconds are sent: 75400 ms becomes 75.
		this.clearSave();
		if (ServerTask.vibrateOn)
			this.midlet.display.vibrate(500);
		ServerTask.addPlayTime(this.elapsed);
		MessageBox.showDialog("Solved in " + clock(this.elapsed) + "!", "Well done", 1, 0, this, true, false, false);
		this.setState((byte) 2, 0);
		if (MessageBox.showDialog("Send your time to the ranking?", "", 0, 1, this, true, true, false) == 1 && this.hasAlias())
			this.showAnswer(this.connect(0, (int) (this.elapsed / 1000)));
	}

	// online: asks for an alias until one is set that no other player holds; false when the player backs out
	private boolean askAlias() {
		String before = KakuroMIDlet.alias.toString();
		while (true) {
			// Each attempt stores and saves the typed alias before the request is made. Any status
			// other than 1, including a failed connection, keeps the new alias.
			String text = MessageBox.showTextInput("Your alias, 1 to 8 characters:", this, 1, 8, true, true, true);
			if (text.length() == 0)
				return false;
			KakuroMIDlet.alias.setLength(0);
			KakuroMIDlet.alias.append(text);
			KakuroMIDlet.saveAlias();
			ServerTask task = this.connect(2, 0);
			this.showAnswer(task);
			if (task.status != 1)
				return true;
			// the alias is another player's: the one from before stays
			KakuroMIDlet.alias.setLength(0);
			KakuroMIDlet.alias.append(before);
			KakuroMIDlet.saveAlias();
		}
	}

	private boolean hasAlias() {
		// Returns true at once when an alias is stored; otherwise it asks for one.
		return KakuroMIDlet.alias.length() > 0 || this.askAlias();
	}

	// runs a request of the given mode (0 send a time, 1 my record, 2 register, 3 ranking) while "Connecting..." shows
	private ServerTask connect(int mode, int seconds) {
		// Request layout: the alias length byte and its bytes (except for the ranking), the
		// 1-based puzzle number (except when registering), and for modes 0 and 1 also the seconds
		// as an int and ServerTask.playSeconds as a long, after loadState.
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(request);
		try {
			if (mode != 3) {
				byte[] alias = KakuroMIDlet.alias.toString().getBytes();
				out.writeByte(alias.length);
				out.write(alias);
			}
			if (mode != 2)
				out.writeByte(this.puzzle + 1);
			if (mode < 2) {
				ServerTask.loadState();
				out.writeInt(seconds);
				out.writeLong(ServerTask.playSeconds);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		ServerTask task = new ServerTask(mode, request);
		// The request runs on its own thread, which is handed to showAndWait; the caller then
		// reads status and response from the returned task.
		Thread thread = new Thread(task);
		thread.start();
		try {
			MessageBox.showAndWait("Connecting...", "", 0, 2, this, thread, false, false, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return task;
	}

	private void showAnswer(ServerTask task) {
		// Status 1 means the alias is taken, and status 0 in mode 2 means it is registered.
		// Statuses 0, 3 and 4 show the server's text; every other status gets the generic error.
		String text;
		if (task.status == 1)
			text = "The alias " + KakuroMIDlet.alias + " is taken by another player.";
		else if (task.status == 0 && task.mode == 2)
			text = "The alias " + KakuroMIDlet.alias + " is registered.";
		else if (task.status == 0 || task.status == 3 || task.status == 4)
			text = ServerTask.readString(task.response);
		else
			text = "The server could not be reached or answered an error.";
		MessageBox.showDialog(text, "Online", 2, 0, this, true, false, false);
	}

	private static String clock(long millis) {
		// Formats minutes and two-digit seconds: 130000 ms gives 130 s, shown as "2:10", and 65000
		// ms gives "1:05".
		long seconds = millis / 1000;
		return seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60;
	}

	private static Image cursorImage(int red, int green, int blue) {
		// cell.png is read fresh on each call and patched with the given colour before decoding,
		// so each call yields a separately coloured copy.
		byte[] png = ResourceLoader.getInstance().readBytes("/cell.png");
		PngPaletteEditor.patchPalette(png, new short[][] {{0, (short) red, (short) green, (short) blue}});
		return Image.createImage(png, 0, png.length);
	}

	// keys: the presses gathered since the last tick become keyPressedNow
	public static void updateKeys() {
		synchronized (keyPresses) {
			for (int i = 0; i < keyPresses.length; i++) {
				// The counts are reset after copying, so a press counts in one tick only.
				keyPressedNow[i] = keyPresses[i];
				keyPresses[i] = 0;
			}
		}
	}

	private static int keyIndex(int keyCode) {
		// Keypad codes '0' to '9' map to 7 to 16, and other non-negative codes are ignored.
		// Negative codes go through CharMapper and this switch to the indices 0 to 7.
		if (keyCode >= '0' && keyCode <= '9')
			return 7 + keyCode - '0';
		if (keyCode >= 0)
			return -1;
		switch (CharMapper.toChar(keyCode)) {
		case '\5':
			return 0;
		case '\6':
			return 1;
		case '\3':
			return 2;
		case '\4':
			return 3;
		case '\2':
			return 4;
		case '\0':
			return 5;
		case '\1':
			return 6;
		case '\t':
			// clear deletes a typed character, and erases like 0 on the board
			return textInputMode ? 6 : 7;
		default:
			return -1;
		}
	}

	protected final void keyPressed(int keyCode) {
		// Only codes from '!' to '~' are typed, so space is not. Other keys, such as the soft keys
		// and clear, still reach keyIndex while text is being entered.
		if (textInputMode && keyCode > ' ' && keyCode < 127) {
			typedText.append((char) keyCode);
			return;
		}
		int index = keyIndex(keyCode);
		if (index >= 0) {
			synchronized (keyPresses) {
				keyDown[index] = true;
				keyPresses[index]++;
			}
		}
	}

	protected final void keyReleased(int keyCode) {
		int index = keyIndex(keyCode);
		// Only keyDown is cleared; presses already counted stay until updateKeys drains them.
		if (index >= 0)
			keyDown[index] = false;
	}

	// painting
	protected final void paint(Graphics g) {
		MessageBox box = this.dialog;
		// The board or menu is drawn unless a dialog is open over the main menu and showOverlay is
		// false; the dialog is painted on top of it.
		if (box == null || this.state != 2 || this.showOverlay) {
			clipToScreen(g);
			if (this.state == 3)
				this.paintBoard(g);
			else
				this.paintMenu(g, this.menu());
		}
		if (box != null) {
			box.paint(g);
			if (box.kind == 1) {
				clipToScreen(g);
				// For dialogs of kind 1, the character animation is centred at x 64, 4 pixels
				// below the box.
				characterSprite.drawAnimation(g, 0, this.stateTime, 64 - (characterSprite.getTileWidth(0) >> 1), box.height + 4, true);
			}
		}
	}

	private void paintBoard(Graphics g) {
		g.setColor(0x2B4F81);
		g.fillRect(0, 0, 128, 160);
		paintBanner(g, 0, 0, 128);
		g.setColor(0xFFFFFF);
		g.setFont(standardFont.font);
		g.drawString("Puzzle " + (this.puzzle + 1), 2, 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(clock(this.elapsed), 126, 1, Graphics.TOP | Graphics.RIGHT);
		for (int i = 0; i < 49; i++) {
			// Cells sit on an 18 pixel pitch with 17 pixel squares. For example, cell 10 (row 1,
			// column 3) has x = 1 + 3 * 18 = 55 and y = fontHeight + 2 + 18.
			int x = 1 + i % 7 * 18, y = fontHeight + 2 + i / 7 * 18;
			if (this.solution[i] == 0) {
				// a block: the across clue top right, the down clue bottom left
				g.setColor(0x1A2F4D);
				g.fillRect(x, y, 17, 17);
				int across = this.clue(i, 1), down = this.clue(i, 7);
				// A block with no clue stays a plain dark square, without the diagonal.
				if (across == 0 && down == 0)
					continue;
				g.setColor(0x6F8FBF);
				g.drawLine(x, y, x + 16, y + 16);
				g.setColor(0xFFFFFF);
				if (across > 0)
					g.drawString(String.valueOf(across), x + 17, y - 2, Graphics.TOP | Graphics.RIGHT);
				if (down > 0)
					g.drawString(String.valueOf(down), x + 1, y + 19, Graphics.BOTTOM | Graphics.LEFT);
				continue;
			}
			// The cursor cell shows the cursor image in place of the white fill.
			if (i == this.cursor)
				g.drawImage(this.writing ? this.writeCursor : this.moveCursor, x, y, Graphics.TOP | Graphics.LEFT);
			else {
				g.setColor(0xFFFFFF);
				g.fillRect(x, y, 17, 17);
			}
			if (this.digits[i] != 0) {
				g.setColor(0x000000);
				g.drawString(String.valueOf(this.digits[i]), x + 9, y + 2, Graphics.TOP | Graphics.HCENTER);
			}
		}
		paintBanner(g, 0, 160 - fontHeight, 128);
		this.paintSoftKey(g, "Menu", false);
		this.paintPanelBorder(g, 0, 160 - fontHeight);
	}

	private void paintMenu(Graphics g, int[] menu) {
		this.paintBackground(g);
		for (int i = 0; i < menu.length; i++) {
			// Rows are fontHeight tall and start fontHeight + 6 below the top, inside the panel
			// that paintBackground draws.
			int y = fontHeight + 6 + i * fontHeight;
			if (i == this.menuIndex) {
				g.setColor(0xFFE9A3);
				g.fillRect(this.menuX + 2, y, this.menuWidth - 4, fontHeight);
			}
			standardFont.drawString(g, MENU_ITEMS[menu[i]], this.menuX + (this.menuWidth >> 1), y + 1, Graphics.HCENTER);
		}
		paintBanner(g, 0, 160 - fontHeight, 128);
		this.paintSoftKey(g, "Select", true);
		this.paintPanelBorder(g, 0, 160 - fontHeight);
	}

	public static void clipToScreen(Graphics g) {
		g.setClip(0, 0, 128, 160);
	}

	// the main menu's picture without its entries: title and menu panel
	public final void paintBackground(Graphics g) {
		g.setColor(0x2B4F81);
		g.fillRect(0, 0, 128, 160);
		paintButton(g, 0, 0, 128, fontHeight, "Kakuro");
		g.setColor(0xFCF4CC);
		g.fillRect(this.menuX, fontHeight + 4, this.menuWidth, 160 - 2 * fontHeight - 8);
	}

	public static void paintButton(Graphics g, int x, int y, int width, int height, String label) {
		g.setColor(0xA35603);
		g.fillRect(x, y, width, height);
		g.setColor(0xFFFFFF);
		g.setFont(standardFont.font);
		g.drawString(label, x + (width >> 1), y + 1, Graphics.TOP | Graphics.HCENTER);
	}

	public static void paintBanner(Graphics g, int x, int y, int width) {
		g.setColor(0x1A2F4D);
		g.fillRect(x, y, width, fontHeight);
	}

	private void paintSoftKey(Graphics g, String label, boolean left) {
		g.setColor(0xFFFFFF);
		g.setFont(standardFont.font);
		g.drawString(label, left ? 2 : 126, 160 - fontHeight + 1, Graphics.TOP | (left ? Graphics.LEFT : Graphics.RIGHT));
	}

	// the dialog's soft keys: left confirms, right leaves
	public final void paintConfirmKey(Graphics g) {
		this.paintSoftKey(g, this.dialog.mode == 1 ? "Yes" : "OK", true);
	}

	public final void paintCancelKey(Graphics g) {
		this.paintSoftKey(g, this.dialog.mode == 1 ? "No" : "Cancel", false);
	}

	public final void paintBackKey(Graphics g) {
		this.paintSoftKey(g, "Back", false);
	}

	// the number of characters typed, and the key that deletes one
	public final void paintCounter(Graphics g) {
		this.paintSoftKey(g, "Del", false);
		g.drawString(typedText.length() + "/" + this.dialog.maxLength, 64, 160 - fontHeight + 1, Graphics.TOP | Graphics.HCENTER);
	}

	public final void paintPanelBorder(Graphics g, int x, int y) {
		g.setColor(0xA35603);
		g.drawLine(x, y, 127, y);
	}

	// the line under a full-width box
	public final void paintSeparator(Graphics g, int y) {
		g.setColor(0x1A2F4D);
		g.drawLine(0, y + 1, 127, y + 1);
	}

	// marks under a full-width box showing which way its text scrolls on
	public final void paintScrollBar(Graphics g, int y) {
		if (!this.dialog.scrollable)
			return;
		g.setColor(0xA35603);
		// The up mark shows once the text has scrolled. The down mark shows while scrollOffset is
		// below the hidden lines times the line height: with 10 lines, 6 per page and a 13 pixel
		// line, that limit is 52.
		if (this.dialog.scrollOffset > 0)
			g.fillTriangle(56, y - 1, 62, y - 1, 59, y - 4);
		if (this.dialog.scrollOffset < (this.dialog.wrappedLines.length - this.dialog.linesPerPage) * (standardFont.charHeight + standardFont.lineGap))
			g.fillTriangle(66, y - 4, 72, y - 4, 69, y - 1);
	}
}
