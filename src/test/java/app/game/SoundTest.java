/*
 * Checks that choosing Sound on/off flips KakuroCanvas.musicEnabled and starts or stops the first
 * Player in SoundPlayer's players array; stop runs after each test.
 */
package app.game;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

import static app.game.Phone.*;
import static org.junit.Assert.*;

public class SoundTest {
	@After
	public void stopGame() throws Exception {
		stop();
	}

	@Test
	public void theSoundEntryStopsAndStartsTheMusic() throws Exception {
		start(true);
		// The players field is private and static, so reflection reads it with a null instance.
		Field players = SoundPlayer.class.getDeclaredField("players");
		players.setAccessible(true);
		Player music = ((Player[]) players.get(null))[0];
		assertTrue(KakuroCanvas.musicEnabled);
		assertEquals(Player.STARTED, music.getState());
		choose("Sound on/off");
		assertFalse(KakuroCanvas.musicEnabled);
		// This only requires the player to have left STARTED, so any other state passes.
		assertNotEquals(Player.STARTED, music.getState());
		choose("Sound on/off");
		assertTrue(KakuroCanvas.musicEnabled);
		assertEquals(Player.STARTED, music.getState());
	}
}
