/*
 * Declares how a subclass turns a device key code into a character.
 */
package app.game;

public abstract class CharMap {
	public abstract char mapKey(int keyCode);
}
