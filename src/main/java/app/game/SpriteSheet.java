/*
 * Loads a sprite sheet from one packed byte array and draws tiles, groups of tiles and timed
 * animations. The constructor rebuilds each tile as a PNG Image from shared header, palette and
 * trailer chunks, plus optional mirrored copies, then reads the part lists and animation steps.
 * drawAnimation asks selectFrame for the current step, drawTileParts places that step's tiles, and
 * drawTile draws each one. drawTile uses the Image array when useImages is set, or otherwise a
 * cached 4444 ARGB pixel path through DirectGraphics. Every selectFrame call overwrites finished
 * and lastIndex.
 */
package app.game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    /**
     * Built on the first crc32 call and shared by all instances.
     */
    private static int[] crcTable;
    /**
     * The first tileCount entries are plain tiles. The next tileCount entries are mirrored copies,
     * null where none was stored.
     */
    public Image[] images;
    public int tileCount;
    /**
     * Width then height for each tile, read as unsigned 0 to 255.
     */
    public byte[] tileSizes;
    /**
     * Entry n is where part list n starts in frameData and entry n+1 is where it ends. Each part
     * is 3 bytes: tile, signed x offset, signed y offset.
     */
    public short[] frameOffsets;
    public byte[] frameData;
    /**
     * Indexes animationSteps in the same way. Each step is 3 bytes: part list, duration in 10 ms
     * ticks, flip flag.
     */
    public short[] animationStarts;
    public byte[] animationSteps;
    /**
     * Total duration of each animation in ticks.
     */
    public int[] animationLengths;
    public short animationCount;
    /**
     * These fields feed only the pixel path in drawPixelTile.
     */
    public byte[] slotData;
    public int[] slotRanges;
    public byte slotShift;
    public int slotMask;
    public short[] pixelData;
    public int rowBytes;
    public int blockCount;
    public short[] pixelBuffer = null;
    /**
     * Start of each unpacked tile in pixelBuffer, indexed by tileCount * frameIndex + tile; -1
     * means not unpacked.
     */
    public int[] slotOffsets;
    public byte frameIndex = 0;
    /**
     * cacheUsed is the next free slot in pixelBuffer and cacheSize is its capacity.
     */
    public int cacheUsed;
    public int cacheSize;
    private short[] drawBuffer;
    /**
     * Set by selectFrame; drawFrame returns -1 when finished, otherwise lastIndex.
     */
    public boolean finished;
    public int lastIndex;
    /**
     * True by default, which selects the Image path.
     */
    public boolean useImages = true;

    /**
     * Drops every cached tile at once instead of evicting single tiles.
     */
    private void resetCache() {
        int length = this.slotOffsets.length;

        for(int i = 0; i < length; ++i) {
            this.slotOffsets[i] = -1;
        }

        this.cacheUsed = 0;
    }

    private void drawPixelTile(Graphics graphics, int tile, int x, int y, byte flip) {
        int width = this.tileSizes[tile << 1] & 255;
        int height = this.tileSizes[(tile << 1) + 1] & 255;
        int offset;
        if((offset = this.slotOffsets[this.tileCount * this.frameIndex + tile]) == -1) {
            // not cached yet: unpack the tile's pixel runs into the cache buffer
            int position = this.cacheUsed;
            // If the tile does not fit, the whole cache is cleared and filling restarts at 0. For
            // example, with cacheSize 1000, cacheUsed 900 and a 16x8 tile, 1000 - 1028 < 0.
            if(this.cacheSize - (position + width * height) < 0) {
                this.resetCache();
                position = 0;
            }

            this.slotOffsets[this.tileCount * this.frameIndex + tile] = position;
            offset = position;

            // Each slotData byte encodes a run: the low bits pick a block and the high bits give
            // the length minus one. With slotShift 5 and slotMask 31, byte 67 gives block 3 and
            // count 3.
            for(int i = this.slotRanges[tile]; i < this.slotRanges[tile + 1]; ++i) {
                int block = this.slotMask & this.slotData[i];
                int count = ((255 & this.slotData[i]) >>> this.slotShift) + 1;
                // frameIndex selects a bank of blockCount rows, each rowBytes shorts long, and the
                // run copies count shorts from the start of the chosen row.
                System.arraycopy(this.pixelData, this.frameIndex * this.rowBytes * this.blockCount + block * this.rowBytes, this.pixelBuffer, position, count);
                position += count;
            }

            this.cacheUsed = position;
        }

        this.drawBuffer = this.pixelBuffer;
        int manipulation = 0;
        if(flip == 1) {
            manipulation = DirectGraphics.FLIP_HORIZONTAL;
        }

        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        // Draws with scan length width from the tile's offset in the shared buffer and keeps
        // transparency. Only horizontal flipping is supported.
        directGraphics.drawPixels(this.drawBuffer, true, offset, width, x, y, width, height, manipulation, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    /**
     * HCENTER takes precedence over RIGHT and VCENTER over BOTTOM. A 15-pixel-wide centred tile
     * shifts left by 7.
     */
    private void drawPixelTileAligned(Graphics graphics, int tile, int x, int y, byte flip, int anchor) {
        int width = this.tileSizes[tile << 1] & 255;
        int height = this.tileSizes[(tile << 1) + 1] & 255;
        if((Graphics.HCENTER & anchor) != 0) {
            x -= width >> 1;
        } else if((Graphics.RIGHT & anchor) != 0) {
            x -= width;
        }

        if((Graphics.VCENTER & anchor) != 0) {
            y -= height >> 1;
        } else if((Graphics.BOTTOM & anchor) != 0) {
            y -= height;
        }

        this.drawPixelTile(graphics, tile, x, y, flip);
    }

    private void drawImageTile(Graphics graphics, int tile, int x, int y, byte flip) {
        // Falls back to the plain image when no mirrored copy was stored.
        if(flip == 1 && this.images[tile + this.tileCount] != null) {
            tile += this.tileCount;
        }

        graphics.drawImage(this.images[tile], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Offsets use the plain image's size even when the mirrored copy is drawn.
     */
    private void drawImageTileAligned(Graphics graphics, int tile, int x, int y, byte flip, int anchor) {
        if((Graphics.HCENTER & anchor) != 0) {
            x -= this.images[tile].getWidth() >> 1;
        } else if((Graphics.RIGHT & anchor) != 0) {
            x -= this.images[tile].getWidth();
        }

        if((Graphics.VCENTER & anchor) != 0) {
            y -= this.images[tile].getHeight() >> 1;
        } else if((Graphics.BOTTOM & anchor) != 0) {
            y -= this.images[tile].getHeight();
        }

        this.drawImageTile(graphics, tile, x, y, flip);
    }

    public SpriteSheet(byte[] data) {
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            // The first byte is read and ignored.
            input.readByte();
            this.tileCount = input.readShort();
            this.tileSizes = new byte[this.tileCount << 1];

            for(int i = 0; i < this.tileCount; ++i) {
                this.tileSizes[i << 1] = input.readByte();
                this.tileSizes[(i << 1) + 1] = input.readByte();
            }

            this.images = new Image[this.tileCount << 1];
            byte[] header = new byte[input.readInt()];
            input.read(header);
            byte[] palette = new byte[input.readInt()];
            input.read(palette);
            byte[] trailer = new byte[input.readInt()];
            input.read(trailer);
            // One buffer sized for the largest image data plus the three chunks is reused for
            // every tile.
            byte[] buffer = new byte[input.readInt() + header.length + palette.length + trailer.length];
            System.arraycopy(header, 0, buffer, 0, header.length);
            System.arraycopy(palette, 0, buffer, header.length, palette.length);

            for(int i = 0; i < this.tileCount; ++i) {
                this.images[i] = readImage(input, buffer, header, palette, trailer, 255 & this.tileSizes[i << 1], 255 & this.tileSizes[(i << 1) + 1]);
            }

            // optional flipped variants, stored after the plain tiles
            int flippedCount = 255 & input.readByte();

            for(int i = 0; i < flippedCount; ++i) {
                int tile = 255 & input.readByte();
                // Mirrored copies go to tile + tileCount, using the plain tile's size.
                this.images[tile + this.tileCount] = readImage(input, buffer, header, palette, trailer, this.getTileWidth(tile), this.getTileHeight(tile));
            }

            // Ends are stored as cumulative part counts and multiplied by 3 to get byte offsets.
            // Reads of 2 and 5 give 0, 6, 15, so list 0 is bytes 0 to 5 and list 1 is bytes 6 to
            // 14.
            short partListCount = input.readShort();
            this.frameOffsets = new short[partListCount + 1];
            this.frameOffsets[0] = 0;

            int partList;
            for(partList = 0; partList < partListCount; ++partList) {
                this.frameOffsets[partList + 1] = (short)(input.readShort() * 3);
            }

            // After the loop, frameOffsets[partList] is the last end, which is the total size of
            // frameData.
            this.frameData = new byte[this.frameOffsets[partList]];
            input.read(this.frameData);
            this.animationCount = input.readShort();
            this.animationStarts = new short[this.animationCount + 1];
            this.animationStarts[0] = 0;

            int animation;
            for(animation = 0; animation < this.animationCount; ++animation) {
                this.animationStarts[animation + 1] = (short)(input.readShort() * 3);
            }

            this.animationSteps = new byte[this.animationStarts[animation]];
            input.read(this.animationSteps);
            this.animationLengths = new int[this.animationStarts.length - 1];

            // Durations are the unsigned middle byte of each step; durations 5, 3, 4 give a length
            // of 12 ticks.
            for(int i = 0; i < this.animationLengths.length; ++i) {
                this.animationLengths[i] = 0;
                int steps = (this.animationStarts[i + 1] - this.animationStarts[i]) / 3;

                for(int step = 0; step < steps; ++step) {
                    this.animationLengths[i] += 255 & this.animationSteps[this.animationStarts[i] + step * 3 + 1];
                }
            }

            this.frameIndex = 0;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // builds a PNG from the shared chunks, patching the IHDR size and its CRC
    private static Image readImage(DataInputStream input, byte[] buffer, byte[] header, byte[] palette, byte[] trailer, int width, int height) throws IOException {
        // The buffer holds header, then palette, then this tile's image data, then trailer. By PNG
        // layout, width and height sit at 16 and 20, and the IHDR CRC covers the 17 bytes from 12
        // (type plus data) and is stored at 29.
        int start = header.length + palette.length;
        int length = input.readInt();
        input.read(buffer, start, length);
        // Copying trailer after the image data makes each image end the same way. createImage
        // receives exactly header + palette + data + trailer bytes.
        System.arraycopy(trailer, 0, buffer, start + length, trailer.length);
        writeInt(width, buffer, 16);
        writeInt(height, buffer, 20);
        long crc = crc32(buffer, 12, 17);
        writeInt((int)crc, buffer, 29);
        return Image.createImage(buffer, 0, length + start + trailer.length);
    }

    /**
     * Standard CRC-32 using the reflected polynomial 0xEDB88320, starting from all ones and
     * complemented at the end. The result is an unsigned value in a long, and the cast to int in
     * readImage keeps its 32 bits.
     */
    private static long crc32(byte[] bytes, int offset, int length) {
        if(crcTable == null) {
            crcTable = new int[256];

            for(int i = 0; i < 256; ++i) {
                int value = i;
                int bit = 8;

                while(--bit >= 0) {
                    if((value & 1) != 0) {
                        value = 0xedb88320 ^ value >>> 1;
                    } else {
                        value >>>= 1;
                    }
                }

                crcTable[i] = value;
            }
        }

        int crc = -1;

        while(true) {
            if(--length < 0) {
                return (~crc) & 0xffffffffL;
            }

            crc = crcTable[(crc ^ bytes[offset++]) & 255] ^ crc >>> 8;
        }
    }

    /**
     * Big-endian, as PNG fields require; 16 becomes 0, 0, 0, 16.
     */
    private static void writeInt(int value, byte[] bytes, int offset) {
        bytes[offset] = (byte)((value & 0xff000000) >> 24);
        bytes[offset + 1] = (byte)((value & 0xff0000) >> 16);
        bytes[offset + 2] = (byte)((value & 0xff00) >> 8);
        bytes[offset + 3] = (byte)(value & 255);
    }

    public final int getTileWidth(int tile) {
        return this.tileSizes[tile << 1] & 255;
    }

    public final int getTileHeight(int tile) {
        return this.tileSizes[(tile << 1) + 1] & 255;
    }

    /**
     * Only one of the two branches runs, chosen by useImages.
     */
    public final void drawTile(Graphics graphics, int tile, int x, int y, byte flip) {
        if(this.useImages) {
            this.drawImageTile(graphics, tile, x, y, flip);
        }

        if(!this.useImages) {
            this.drawPixelTile(graphics, tile, x, y, flip);
        }

    }

    public final void drawTileAligned(Graphics graphics, int tile, int x, int y, byte flip, int anchor) {
        if(this.useImages) {
            this.drawImageTileAligned(graphics, tile, x, y, flip, anchor);
        }

        if(!this.useImages) {
            this.drawPixelTileAligned(graphics, tile, x, y, flip, anchor);
        }

    }

    private void drawTileParts(Graphics graphics, int partList, int x, int y, byte flip) {
        // Mirroring reflects each tile about x. With x 50, offset 4 and width 10, the tile spans
        // 54 to 64 plain and 36 to 46 flipped.
        for(int i = this.frameOffsets[partList]; i < this.frameOffsets[partList + 1]; i += 3) {
            int tile = this.frameData[i] & 255;
            int tileX;
            if(flip == 1) {
                tileX = x - this.frameData[i + 1] - this.getTileWidth(tile);
            } else {
                tileX = x + this.frameData[i + 1];
            }

            this.drawTile(graphics, tile, tileX, y + this.frameData[i + 2], flip);
        }

    }

    private int drawFrame(Graphics graphics, int animation, long time, int x, int y, byte flip, boolean loop) {
        int index = this.selectFrame(animation, time, loop);
        // The step's own flip flag is XORed with the caller's, so a flipped step inside a flipped
        // call draws unflipped.
        byte frameFlip = (byte)(this.animationSteps[index + 2] ^ flip);
        this.drawTileParts(graphics, this.animationSteps[index] & 255, x, y, frameFlip);
        return this.finished?-1:this.lastIndex;
    }

    /**
     * Always draws unflipped and discards drawFrame's return value.
     */
    public final void drawAnimation(Graphics graphics, int animation, long time, int x, int y, boolean loop) {
        this.drawFrame(graphics, animation, time, x, y, (byte)0, loop);
    }

    /**
     * time is in milliseconds and becomes 10 ms ticks. Looping animations wrap modulo their
     * length; others clamp to the end and set finished. With durations 5, 3, 4: 70 ms gives 7
     * ticks and step 1, looping 130 ms wraps to 1 tick and step 0, and a non-looping 200 ms clamps
     * to 12 and step 2.
     */
    private int selectFrame(int animation, long time, boolean loop) {
        this.finished = false;
        long ticks = time / 10L;
        if(loop) {
            ticks %= this.animationLengths[animation];
        } else if(ticks >= this.animationLengths[animation]) {
            this.finished = true;
            ticks = this.animationLengths[animation];
        }

        int elapsed = 0;
        int step = 0;

        while(elapsed < ticks) {
            // The step advances only while the running total stays below ticks, so the step whose
            // span contains ticks is kept.
            if((elapsed += 255 & this.animationSteps[this.animationStarts[animation] + step * 3 + 1]) < ticks) {
                ++step;
            }
        }

        // lastIndex is the step number within the animation, not a byte offset.
        this.lastIndex = step;
        return this.animationStarts[animation] + step * 3;
    }
}
