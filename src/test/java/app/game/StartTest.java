/*
 * Runs the game through Phone's static helpers and checks what follows: the values start(true)
 * leaves in KakuroMIDlet and ServerTask, the canvas state and Scene.canvas, Exit ending the MIDlet
 * thread, the yes/no dialog New game raises over a saved game, and the scrolling help dialog; stop
 * runs after each test.
 */
package app.game;

import org.junit.After;
import org.junit.Test;

import game.playw.kakuro.KakuroMIDlet;

import static app.game.Phone.*;
import static org.junit.Assert.*;

public class StartTest {
	@After
	public void stopGame() throws Exception {
		stop();
	}

	@Test
	public void startReadsTheJadAndShowsTheMainMenu() throws Exception {
		KakuroCanvas canvas = start(true);
		assertEquals("1.0.0", KakuroMIDlet.version);
		assertEquals("KAKURO-0000000000000000000000000001", ServerTask.zedId);
		assertEquals("http://localhost:8642/pg/mi", ServerTask.url);
		assertTrue(ServerTask.soundOn && ServerTask.vibrateOn);
		assertEquals(2, canvas.state);
		assertSame(canvas, Scene.canvas);
	}

	@Test
	public void exitEndsTheGame() throws Exception {
		KakuroCanvas canvas = start(true);
		choose("Exit");
		// Passes once the MIDlet's thread is no longer alive; waitFor takes the condition as a
		// lambda.
		waitFor(() -> !canvas.midlet.thread.isAlive());
	}

	@Test
	public void newGameOverASavedGameAsksYesOrNo() throws Exception {
		KakuroCanvas canvas = start(true);
		choose("New game");
		press(RIGHT_SOFT);
		choose("Save & menu");
		assertTrue(canvas.saved);
		choose("New game");
		assertEquals(1, canvas.dialog.mode);
		// RIGHT_SOFT keeps the saved game: state stays 2 and the Game record remains, while
		// LEFT_SOFT below gives state 3 and readRecord returns null.
		press(RIGHT_SOFT);
		assertEquals(2, canvas.state);
		assertNotNull(KakuroMIDlet.readRecord("Game"));
		choose("New game");
		press(LEFT_SOFT);
		assertEquals(3, canvas.state);
		assertNull(KakuroMIDlet.readRecord("Game"));
	}

	@Test
	public void helpShowsWithoutSoftKeysScrollsAndReturns() throws Exception {
		KakuroCanvas canvas = start(true);
		choose("Help");
		assertEquals(9, KakuroCanvas.mode);
		assertEquals(1, canvas.dialog.kind);
		assertTrue(canvas.dialog.text.startsWith("Kakuro " + KakuroMIDlet.version));
		// The key is held for 500 ms between keyPressed and keyReleased, called directly on the
		// canvas rather than through press, so that scrollOffset rises above 0.
		canvas.keyPressed(DOWN);
		Thread.sleep(500);
		canvas.keyReleased(DOWN);
		assertTrue(canvas.dialog.scrollOffset > 0);
		// FIRE closes help: mode returns to 0, dialog is null and state is still 2.
		press(FIRE);
		assertEquals(0, KakuroCanvas.mode);
		assertNull(canvas.dialog);
		assertEquals(2, canvas.state);
	}
}
