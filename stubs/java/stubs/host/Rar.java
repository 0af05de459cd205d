// Stands in for WinRAR's rar.exe as app.util.WinRarCompressor runs it ("rar a <archive> <file>"), which the
// SQL Server plugin uses to compress .bak files. It writes a zip archive under the given name.
package stubs.host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Rar {

	public static void main(String[] args) throws IOException {
		if (args.length < 3 || !args[0].equals("a")) {
			System.err.println("usage: rar a <archive> <file>...");
			System.exit(1);
		}
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(args[1]))) {
			for (int i = 2; i < args.length; i++) {
				File f = new File(args[i]);
				if (!f.isFile()) {
					System.err.println("Cannot open " + args[i]);
					System.exit(6);
				}
				zip.putNextEntry(new ZipEntry(f.getName()));
				Files.copy(f.toPath(), zip);
				zip.closeEntry();
				System.out.println("Adding    " + f.getName() + "    OK");
			}
		}
		System.out.println("Done");
	}
}
