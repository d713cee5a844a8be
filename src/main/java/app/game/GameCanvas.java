/*
 * Full-screen canvas that passes all painting to the Scene held in its scene field. Its pointer,
 * key and visibility callbacks are overridden with empty bodies, so they do nothing.
 */
package app.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
    public Scene scene;

    /**
     * scene must be non-null by the first repaint, or this call throws NullPointerException.
     */
    public final void paint(Graphics graphics) {
        this.scene.draw(graphics);
    }

    public GameCanvas() {
        super.setFullScreenMode(true);
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }

    public final void keyPressed(int keyCode) {
    }

    public final void keyReleased(int keyCode) {
    }

    public final void keyRepeated(int keyCode) {
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
    }
}
