package image;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A transparent 1x1 PNG image, as served for tracking pixels.
 */
public class OnePixelImage {
	private static final byte[] PIXEL = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 1,
			0, 0, 0, 1, 8, 6, 0, 0, 0, 31, 21, -60, -119, 0, 0, 0, 11, 73, 68, 65, 84, 120, -100, 99, 96, 0, 2, 0, 0, 5,
			0, 1, 122, 94, -85, 63, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };

	/** Writes the PNG to the stream and flushes it */
	public static void writePixel(OutputStream output) throws IOException {
		output.write(PIXEL);
		output.flush();
	}
}
