// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: getDirectGraphics wraps
// a MIDP Graphics and draws ARGB-4444 pixels through Graphics.drawRGB, flipped horizontally
// when asked (the only manipulation SpriteSheet uses).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                                   int x, int y, int width, int height, int manipulation, int format) {
                int[] rgb = new int[width * height];
                boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
                for (int row = 0; row < height; row++) {
                    for (int column = 0; column < width; column++) {
                        int pixel = pixels[offset + row * scanlength + column] & 0xFFFF;
                        // widen each 4-bit channel to 8 bits
                        int argb = 0;
                        for (int shift = 12; shift >= 0; shift -= 4) {
                            int channel = (pixel >> shift) & 0xF;
                            argb = (argb << 8) | (channel << 4) | channel;
                        }
                        if (!transparency) {
                            argb |= 0xFF000000;
                        }
                        rgb[row * width + (flip ? width - 1 - column : column)] = argb;
                    }
                }
                graphics.drawRGB(rgb, 0, width, x, y, width, height, transparency);
            }
        };
    }
}
