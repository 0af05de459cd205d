package app.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Reads the bytes of an entry (a class) from a JAR file.
 */
public class JarEntryReader {

	private final String jarName;

	public JarEntryReader(String jarName) {
		this.jarName = jarName;
	}

	/**
	 * @param className a class name (a.b.C) or an entry name (a/b/C.class)
	 * @return the bytes of the entry, or null if the JAR has no such entry or can't be read
	 */
	public byte[] readEntry(String className) {
		String entryName = className.endsWith(".class") ? className : className.replace('.', '/') + ".class";
		try (JarFile jar = new JarFile(jarName)) {
			ZipEntry entry = jar.getEntry(entryName);
			if (entry == null) {
				return null;
			}
			try (InputStream in = jar.getInputStream(entry)) {
				return in.readAllBytes();
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to read " + entryName + " from " + jarName + ". " + e.getMessage());
			return null;
		}
	}
}
