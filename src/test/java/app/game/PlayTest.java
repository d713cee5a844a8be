/*
 * Plays the real MIDlet by key presses to check solving, the wrong-digit case, pausing the clock
 * and continuing a game that was left by Exit. Each test starts a fresh phone and stopGame ends
 * the game loop, and timing asserts allow 800 ms of slack for the 80 ms ticks and the 200 ms
 * pauses between presses.
 */
package app.game;

import org.junit.After;
import org.junit.Test;

import game.playw.kakuro.KakuroMIDlet;

import static app.game.Phone.*;
import static org.junit.Assert.*;

public class PlayTest {
	@After
	public void stopGame() throws Exception {
		stop();
	}

	@Test
	public void aPuzzleSolvedByKeysShowsItsTimeAndAWrongDigitDoesNot() throws Exception {
		KakuroCanvas canvas = start(true);
		choose("New game");
		String solution = solution(canvas);
		// the keypad's 6 moves to the next white cell of the row, or stays
		int first = canvas.cursor;
		// Not in writing mode yet, so keypad 6 moves the cursor right.
		press('6');
		assertEquals(solution.charAt(first + 1) == '#' ? first : first + 1, canvas.cursor);
		press(FIRE);
		int last = solution.replaceAll("[1-9]", "x").lastIndexOf('x');
		for (int i = 0; i < 49; i++) {
			if (solution.charAt(i) != '#') {
				canvas.cursor = i;
				// The last white cell gets '1' + d % 9, which always differs from d: 9 gives '1'
				// and 4 gives '5'. The puzzle therefore stays unsolved.
				press(i == last ? '1' + (solution.charAt(i) - '0') % 9 : solution.charAt(i));
			}
		}
		assertEquals(3, canvas.state);
		assertNull(canvas.dialog);
		canvas.cursor = last;
		press(solution.charAt(last));
		assertTrue(canvas.dialog.text.startsWith("Solved in 0:"));
		long time = canvas.elapsed;
		Thread.sleep(1000);
		// Once the puzzle is solved, elapsed no longer changes.
		assertEquals(time, canvas.elapsed);
		press(FIRE);
		assertEquals(2, canvas.state);
		assertFalse(canvas.saved);
	}

	@Test
	public void pauseStopsTheClockUntilResume() throws Exception {
		KakuroCanvas canvas = start(true);
		choose("New game");
		Thread.sleep(1200);
		// The clock must hold still while paused and resume within 800 ms of where it stopped.
		canvas.midlet.pauseApp();
		assertEquals(4, canvas.state);
		assertEquals(10, KakuroCanvas.gameMode);
		long time = canvas.elapsed;
		Thread.sleep(1000);
		assertEquals(time, canvas.elapsed);
		choose("Resume");
		assertEquals(3, canvas.state);
		assertTrue(canvas.elapsed >= time && canvas.elapsed < time + 800);
	}

	@Test
	public void aGameLeftByExitIsContinuedAfterARestart() throws Exception {
		KakuroCanvas canvas = start(true);
		choose("New game");
		// Fire and then 7 write 7 in the first white cell; the right soft key opens the game menu,
		// whose Exit saves the game.
		press(FIRE, '7');
		Thread.sleep(1000);
		press(RIGHT_SOFT);
		choose("Exit");
		waitFor(() -> !canvas.midlet.thread.isAlive());
		KakuroCanvas again = start(false);
		choose("Continue");
		assertEquals(3, again.state);
		assertEquals(canvas.puzzle, again.puzzle);
		assertArrayEquals(canvas.digits, again.digits);
		assertEquals(7, again.digits[canvas.cursor]);
		assertTrue(again.elapsed >= canvas.elapsed && again.elapsed < canvas.elapsed + 800);
	}
}
