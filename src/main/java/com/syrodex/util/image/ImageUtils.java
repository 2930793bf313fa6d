package com.syrodex.util.image;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtils {

	/**
	 * Copies the input stream to its end into the output stream. Neither stream is closed.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		final int buffer_size = 8 * 1024;
		byte[] bytes = new byte[buffer_size];
		int count;
		while ((count = is.read(bytes, 0, buffer_size)) != -1) {
			os.write(bytes, 0, count);
		}
	}
}
