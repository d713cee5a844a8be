/*
 * Converts key codes to characters through a shared, replaceable CharMap.
 */
package app.game;

public final class CharMapper {
    public static CharMap mapper = new KeyMapper();

	public CharMapper() {
	}

	public static char toChar(int key) {
		return mapper.mapKey(key);
	}
}
