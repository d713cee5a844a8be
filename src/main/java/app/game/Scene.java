/*
 * Shares the canvas on screen and the drawing call each screen supplies.
 */
package app.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class Scene {
	// the canvas on screen
	public static Canvas canvas;

	public abstract void draw(Graphics graphics);
}
