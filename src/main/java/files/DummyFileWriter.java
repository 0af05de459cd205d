package files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

/**
 * Writes a file of random bytes, used in place of a real backup file when a backup is only simulated
 */
public class DummyFileWriter {

	public static void writeBytes(File target, int byteCount) throws IOException {
		byte[] data = new byte[Math.max(byteCount, 0)];
		new Random().nextBytes(data);
		try (OutputStream out = new FileOutputStream(target)) {
			out.write(data);
		}
	}
}
