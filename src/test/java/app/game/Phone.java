package app.game;

import java.io.File;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import game.playw.kakuro.KakuroMIDlet;

import static org.junit.Assert.assertTrue;

/** Starts the real MIDlet headless in MicroEmulator and presses keys into its canvas. */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

	private static Field running, menuIndex, menuItems;
	private static Method menu;

	/** Starts the MIDlet; a fresh phone has no record stores, else those of the last run stay. */
	static KakuroCanvas start(boolean fresh) throws Exception {
		if (fresh)
			delete(new File(System.getProperty("user.home"), ".microemulator"));
		// Cleared so waitFor sees the new MIDlet's canvas, not that of the last run.
		KakuroMIDlet.canvas = null;
		// The alias is static and would else carry over from the last run.
		KakuroMIDlet.alias.setLength(0);
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--propertiesjad", "kakuro.jad", "game.playw.kakuro.KakuroMIDlet"});
		waitFor(() -> KakuroMIDlet.canvas != null && KakuroMIDlet.canvas.isShown());
		// The private members choose needs, reached by reflection.
		running = open(KakuroCanvas.class.getDeclaredField("running"));
		menuIndex = open(KakuroCanvas.class.getDeclaredField("menuIndex"));
		menuItems = open(KakuroCanvas.class.getDeclaredField("MENU_ITEMS"));
		menu = open(KakuroCanvas.class.getDeclaredMethod("menu"));
		return KakuroMIDlet.canvas;
	}

	/** Ends the game loop of a MIDlet that a test left running. */
	static void stop() throws Exception {
		KakuroCanvas canvas = KakuroMIDlet.canvas;
		if (canvas == null)
			return;
		// The loop stops after its tick, but the MIDlet thread may still wait in a dialog.
		running.setBoolean(canvas, false);
		// answer any dialog still open: the right soft key says no or backs out, fire says OK
		for (int i = 0; i < 10 && canvas.midlet.thread.isAlive(); i++)
			press(i % 2 == 0 ? RIGHT_SOFT : FIRE);
		waitFor(() -> !canvas.midlet.thread.isAlive());
	}

	static void press(int... keyCodes) throws InterruptedException {
		for (int keyCode : keyCodes) {
			KakuroMIDlet.canvas.keyPressed(keyCode);
			KakuroMIDlet.canvas.keyReleased(keyCode);
			// 200 ms spans more than two ticks of 80 ms, so each press is handled before the next.
			Thread.sleep(200);
		}
	}

	/** Moves the selection of the menu on screen to the entry and chooses it. */
	static void choose(String entry) throws Exception {
		KakuroCanvas canvas = KakuroMIDlet.canvas;
		// At most 10 steps down; menus wrap, so an entry of the menu on screen is reached. When
		// none matches, fire chooses whatever is selected.
		for (int i = 0; i < 10 && !entry.equals(((String[]) menuItems.get(null))[((int[]) menu.invoke(canvas))[menuIndex.getInt(canvas)]]); i++)
			press(DOWN);
		press(FIRE);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 100 waits of 100 ms, 10 s in all, and then fails.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	/** The solution of the puzzle on the board, from /puzzles.txt: '#' a block. */
	static String solution(KakuroCanvas canvas) {
		// Kept characters are filtered as the canvas does, 49 per puzzle.
		String text = new String(ResourceLoader.getInstance().readBytes("/puzzles.txt")).replaceAll("[^#0-9]", "");
		return text.substring(canvas.puzzle * 49, canvas.puzzle * 49 + 49);
	}

	private static <T extends AccessibleObject> T open(T member) {
		member.setAccessible(true);
		return member;
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}
}
