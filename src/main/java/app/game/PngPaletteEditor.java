/*
 * Rewrites palette colours inside an in-memory PNG and supplies random numbers. patchPalette walks
 * the chunks to the first PLTE, overwrites the chosen entries and rewrites that chunk's CRC-32
 * with crc32.
 */
package app.game;

import java.util.Random;

public final class PngPaletteEditor {
	private static Random random;
	private static int[] crcTable;

    static {
        random = new Random();
    }

	/**
	 * Returns min to max inclusive; for 1 and 6, the remainder modulo 6 is shifted up by 1.
	 */
	public static final int nextInRange(int min, int max) {
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}

    /**
     * Each row is a palette index followed by red, green and blue, so index 2 writes data bytes 6
     * to 8. Returns false when no PLTE chunk is found.
     */
    public static boolean patchPalette(byte[] data, short[][] paletteEntries) {
		int index = 8, chunkLength, offset, crc;
		// Starts after the 8-byte signature; each chunk holds length, type, data and CRC, hence
		// the step of length plus 12.
		while (index < data.length) {
			chunkLength = (data[index] << 24) + (data[index + 1] << 16) + (data[index + 2] << 8) + (data[index + 3] & 0xFF);
			// "PLTE" chunk
			if (data[index + 4] == 0x50 && data[index + 5] == 0x4C && data[index + 6] == 0x54 && data[index + 7] == 0x45) {
				offset = index + 8;
				for (int colorIndex = 0; colorIndex < paletteEntries.length; colorIndex++) {
					data[offset + paletteEntries[colorIndex][0] * 3] = (byte)(paletteEntries[colorIndex][1] & 0xFF);
					data[offset + paletteEntries[colorIndex][0] * 3 + 1] = (byte)(paletteEntries[colorIndex][2] & 0xFF);
					data[offset + paletteEntries[colorIndex][0] * 3 + 2] = (byte)(paletteEntries[colorIndex][3] & 0xFF);
				}
				// recompute the chunk CRC over type and data
				crc = (int)crc32(data, index + 4, chunkLength + 4);
				offset = index + 8 + chunkLength;
				data[offset] = (byte)((crc & 0xFF000000L) >> 24);
				data[offset + 1] = (byte)((crc & 0xFF0000L) >> 16);
				data[offset + 2] = (byte)((crc & 0xFF00L) >> 8);
				data[offset + 3] = (byte)(crc & 0xFFL);
				return true;
			}
			else
				index += chunkLength + 12;
		}
		return false;
	}

	/**
	 * Standard reflected CRC-32 as PNG uses, with its table built on first use and then reused.
	 */
	private static long crc32(byte[] data, int offset, int length) {
		if (crcTable == null) {
			crcTable = new int[256];
			for (int count = 0; count < 256; count++) {
				int crcRegister = count;
				int bitIndex = 8;
				while (--bitIndex >= 0) {
					if ((crcRegister & 1) != 0) {
						crcRegister = 0xedb88320 ^ (crcRegister >>> 1);
					}
					else {
						crcRegister >>>= 1;
					}
				}
				crcTable[count] = crcRegister;
			}
		}
		int crcValue = 0xFFFFFFFF;
		while (--length >= 0) {
			crcValue = crcTable[(crcValue ^ data[offset++]) & 0xFF] ^ (crcValue >>> 8);
		}
		crcValue ^= 0xFFFFFFFF;
		return crcValue & 0xFFFFFFFFL;
	}
}
