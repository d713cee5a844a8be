/*
 * Reads a classpath resource whole into a byte array through one lazily created shared loader,
 * returning null both when the resource is absent and when reading fails.
 */
package app.game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class ResourceLoader {
	private static ResourceLoader instance;

	public static ResourceLoader getInstance() {
		if (instance == null)
			instance = new ResourceLoader();
		return instance;
	}

	// the bytes of a resource in the jar, or null when it is missing
	public final byte[] readBytes(String name) {
		try {
			InputStream input = getClass().getResourceAsStream(name);
			if (input == null)
				return null;
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			// Only count bytes are copied each pass, because a read may fill less than the buffer.
			while ((count = input.read(buffer)) != -1)
				output.write(buffer, 0, count);
			input.close();
			return output.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
