package app.game;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public abstract class Scene {
	// the canvas on screen
	public static Displayable canvas;

	public abstract void draw(Graphics graphics);
}
