/*
 * Drives the real game through key presses against a local GameServer, pointing ServerTask.url at
 * it after the MIDlet starts. The tests cover registering an alias, refusing one that another
 * phone id holds, sending a solved time, reading the record and ranking, and the error text shown
 * when no server answers. Each test waits for the dialog answer and then dismisses it with fire,
 * and stopGame restores the default phone id before stopping the MIDlet and the server.
 */
package app.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import game.playw.kakuro.KakuroMIDlet;
import pg.GameServer;

import static app.game.Phone.*;
import static org.junit.Assert.*;

public class OnlineTest {
	private static final String PHONE = "KAKURO-0000000000000000000000000001";
	private GameServer server;
	private KakuroCanvas canvas;

	@Before
	public void startGame() throws Exception {
		server = new GameServer(0);
		canvas = start(true);
		ServerTask.url = "http://localhost:" + server.port() + "/pg/mi";
	}

	@After
	public void stopGame() throws Exception {
		ServerTask.zedId = PHONE;
		stop();
		server.stop();
	}

	private String answer() throws InterruptedException {
		// Waits up to about ten seconds for a dialog whose mode is not 2, then returns its text.
		waitFor(() -> canvas.dialog != null && canvas.dialog.mode != 2);
		return canvas.dialog.text;
	}

	private static void type(String text) throws InterruptedException {
		for (char c : text.toCharArray())
			press(c);
	}

	@Test
	public void anAliasIsTypedRegisteredAndReadBackAfterARestart() throws Exception {
		choose("Alias");
		press(LEFT_SOFT);
		assertTrue(KakuroCanvas.textInputMode);
		type("Anna");
		press(LEFT_SOFT);
		assertEquals("The alias Anna is registered.", answer());
		press(FIRE);
		choose("Exit");
		assertEquals("Anna", KakuroMIDlet.readRecord("Alias").readUTF());
		start(false);
		assertEquals("Anna", KakuroMIDlet.alias.toString());
	}

	@Test
	public void anAliasHeldByAnotherPlayerIsAskedAgain() throws Exception {
		// Another phone id registers Bob first, so the second attempt from this phone is refused.
		// The right soft key then backs out, and the restored, still empty alias is what gets
		// saved.
		ServerTask.zedId = PHONE.replace('1', '2');
		choose("Alias");
		type("Bob");
		press(LEFT_SOFT);
		press(FIRE);
		ServerTask.zedId = PHONE;
		KakuroMIDlet.alias.setLength(0);
		choose("Alias");
		type("Bob");
		press(LEFT_SOFT);
		assertEquals("The alias Bob is taken by another player.", answer());
		press(FIRE);
		assertTrue(KakuroCanvas.textInputMode);
		press(RIGHT_SOFT);
		assertEquals(2, canvas.state);
		assertEquals("", KakuroMIDlet.readRecord("Alias").readUTF());
	}

	@Test
	public void aSolvedPuzzleSendsItsTime() throws Exception {
		KakuroMIDlet.alias.append("Cid");
		choose("New game");
		String solution = solution(canvas);
		// Every white cell before the last one is filled directly, and the cursor is placed on the
		// last. Fire switches to writing, the digit solves the puzzle, fire closes the result, and
		// the left soft key agrees to send the time.
		int last = solution.replaceAll("[1-9]", "x").lastIndexOf('x');
		for (int i = 0; i < last; i++)
			canvas.digits[i] = (byte) (solution.charAt(i) == '#' ? 0 : solution.charAt(i) - '0');
		canvas.cursor = last;
		Thread.sleep(1000);
		press(FIRE, solution.charAt(last), FIRE, LEFT_SOFT);
		String answer = answer();
		// "Best 0:0" holds for any time under 10 s, since clock pads the seconds.
		assertTrue(answer, answer.startsWith("Puzzle " + (canvas.puzzle + 1) + "\nBest 0:0"));
		DataInputStream hmrms = KakuroMIDlet.readRecord("hmrms");
		assertEquals(0, hmrms.readByte());
		assertEquals(1, hmrms.readByte());
		assertEquals(0, hmrms.readLong());
	}

	/**
	 * Builds the mode 0 request layout with the puzzle byte given directly, uses seconds for both
	 * numbers, and runs the task on the test thread.
	 */
	private static void sendTime(String zedid, String alias, int puzzle, int seconds) throws Exception {
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(request);
		out.writeByte(alias.length());
		out.write(alias.getBytes());
		out.writeByte(puzzle);
		out.writeInt(seconds);
		out.writeLong(seconds);
		ServerTask.zedId = zedid;
		ServerTask task = new ServerTask(0, request);
		task.run();
		assertEquals(0, task.status);
		assertNull(task.connection.getURL());
	}

	@Test
	public void myRecordAndTheRankingComeFromTheServer() throws Exception {
		// Three phones send 100, 130 and 70 s for puzzle 1, and the ranking lists them fastest
		// first, 70 s being shown as 1:10.
		sendTime(PHONE.replace('1', '3'), "Dan", 1, 100);
		sendTime(PHONE, "Eve", 1, 130);
		sendTime(PHONE.replace('1', '4'), "Fay", 1, 70);
		ServerTask.zedId = PHONE;
		KakuroMIDlet.alias.append("Eve");
		choose("Ranking");
		assertEquals("1. Fay 1:10\n2. Dan 1:40\n3. Eve 2:10", answer());
		press(FIRE);
		choose("My record");
		assertEquals("Puzzle 1\nBest 2:10\nRank 3 of 3\nPlayed 2:10", answer());
		press(FIRE);
		// Index 3 is sent as puzzle 4, for which no time exists.
		canvas.puzzle = 3;
		choose("Ranking");
		assertEquals("Nobody has a time for puzzle 4 yet.", answer());
	}

	@Test
	public void aServerThatIsNotRunningShowsAnErrorAndTheGameGoesOn() throws Exception {
		// The /pg/gw path is expected to give status 6; after that, a port closed before the
		// request stands for a server that cannot be reached.
		ServerTask.url = "http://localhost:" + server.port() + "/pg/gw";
		ServerTask error = new ServerTask(1, new ByteArrayOutputStream());
		error.run();
		assertEquals(6, error.status);
		assertNull(error.connection.getURL());
		ServerSocket closed = new ServerSocket(0);
		ServerTask.url = "http://localhost:" + closed.getLocalPort() + "/pg/mi";
		closed.close();
		KakuroMIDlet.alias.append("Gus");
		choose("My record");
		assertEquals("The server could not be reached or answered an error.", answer());
		press(FIRE);
		choose("New game");
		assertEquals(3, canvas.state);
	}
}
