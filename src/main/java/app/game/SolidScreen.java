/*
 * Scene that fills a fixed 128 by 160 area with color, black by default.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class SolidScreen extends Scene {
    public int color = -16777216;

    public final void draw(Graphics graphics) {
        graphics.setColor(this.color);
        graphics.fillRect(0, 0, 128, 160);
    }
}
