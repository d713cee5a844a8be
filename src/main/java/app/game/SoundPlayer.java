/*
 * Manages up to 12 realized media players loaded from resources and plays at most one at a time.
 * load fills slots in call order, and play stops the current sound before starting another.
 * refreshState notices when the current player has stopped. All state is static except enabled,
 * which lives on the instance from getInstance.
 */
package app.game;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	private static SoundPlayer instance;
	public boolean enabled = true;
	public static int volume = 100;
	/**
	 * Slots are indexed by load order, and only slots whose playerTypes value is 2 hold a realized
	 * Player that play and stop act on.
	 */
	private static Player[] players;
	private static int[] playerTypes;
	private static int loadedCount;
	/**
	 * Slot believed to be playing, or -1 when none is.
	 */
	private static int currentIndex = -1;
	
	private SoundPlayer() {
		players = new Player[12];
		playerTypes = new int[12];
		loadedCount = -1;
	}
	
	public static SoundPlayer getInstance() {
		if (instance == null)
			instance = new SoundPlayer();
		return instance;
	}
	
	/**
	 * With isMusic set, the request is dropped while a higher-numbered slot still plays: if slot 5
	 * is playing, a request for 3 returns and 7 replaces it. Starting is tried up to five times.
	 */
	public final void play(int which, boolean isMusic) {
		if (which >= 12 || which == -1 || !enabled) {
			return;
		}
		if (isMusic) {
			if (refreshState() > which) {
				return;
			}
		}
		stop(currentIndex);
		
		switch (playerTypes[which]) {
		case 2:
			VolumeControl volumeControl;
			if ((volumeControl = (VolumeControl)players[which].getControl("VolumeControl")) != null) {
				volumeControl.setLevel(volume);
			}
			boolean played = false;
			for (int retry = 0; !played && retry < 5; retry++) {
				try {
					players[which].start();
					currentIndex = which;
					played = true;
				} catch (MediaException me) {
					me.printStackTrace();
				}
			}
		}
	}
	
	private static void stop(int which) {
		if (which >= 12 || which == -1) {
			return;
		}
		switch (playerTypes[which]) {
		case 2:
			boolean stopped = false;
			while (!stopped) {
				try {
					players[which].stop();
					stopped = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		currentIndex = -1;
	}
	
	/**
	 * Every call advances loadedCount, even a failing one, so a successful call returns the number
	 * of earlier calls, and a failed slot keeps type 0.
	 */
	public static int load(String resourceName) {
		loadedCount++;
		if (resourceName == null)
			return -1;
		if (loadedCount == 12)
			return -1;
		String extension = resourceName.substring(resourceName.lastIndexOf('.')).toLowerCase();
		if (!extension.equals(".wav") && !extension.equals(".amr") && !extension.equals(".mid"))
			return -1;
		byte[] buffer = ResourceLoader.getInstance().readBytes(resourceName);
		if (buffer == null) {
			return -1;
		}
		try {
			ByteArrayInputStream input = new ByteArrayInputStream(buffer);
			// A .mid file maps to audio/midi, while .wav and .amr become audio/wav and audio/amr.
			Player player = Manager.createPlayer(input, extension.equals(".mid") ? "audio/midi" : "audio/" + extension.substring(1));
			player.realize();
			players[loadedCount] = player;
			playerTypes[loadedCount] = 2;
			return loadedCount;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Clears currentIndex once its player leaves STARTED, so a finished sound no longer blocks
	 * lower-numbered music.
	 */
	private static int refreshState() {
		if (currentIndex == -1) {
			return currentIndex;
		}
		switch (playerTypes[currentIndex]) {
		case 2:
			if (players[currentIndex].getState() != Player.STARTED) {
				currentIndex = -1;
			}
		}
		return currentIndex;
	}
	
	public final void stopAll() {
		for (int i = 0; i <= loadedCount; i++) {
			stop(i);
		}
	}
}
