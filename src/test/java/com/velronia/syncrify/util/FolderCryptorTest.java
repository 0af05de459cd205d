package com.velronia.syncrify.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.net.ProgressListener;

class FolderCryptorTest {
	private final ProgressListener viewer = new ProgressListener() {
		public void updatePercentDone(int jobNumber, int percentComplete) {
		}
		public void updateCurrentlyProcessing(int jobNumber, String message) {
		}
	};

	@Test
	void folderEncryptsAndDecryptsOnlyWithItsPassword(@TempDir Path dir) throws Exception {
		byte[] plain = "quarterly figures, not for the public\n".repeat(500).getBytes("UTF-8");
		Path file = Files.write(Files.createDirectories(dir.resolve("sub")).resolve("report.txt"), plain);

		new FolderCryptor(viewer).processFolder(dir.toFile(), 0, "s3cret", true);
		byte[] encrypted = Files.readAllBytes(file);
		assertFalse(new String(encrypted, "ISO-8859-1").contains("quarterly"));

		FolderCryptor again = new FolderCryptor(viewer);
		again.processFolder(dir.toFile(), 0, "s3cret", true);
		assertTrue(again.getLog().contains(file.toString()), again.getLog()); // already encrypted: left as it is
		assertArrayEquals(encrypted, Files.readAllBytes(file));

		FolderCryptor wrongKey = new FolderCryptor(viewer);
		wrongKey.processFolder(dir.toFile(), 1, "guess", true);
		assertTrue(wrongKey.getLog().contains(file.toString()), wrongKey.getLog());
		assertArrayEquals(encrypted, Files.readAllBytes(file));

		new FolderCryptor(viewer).processFolder(dir.toFile(), 1, "s3cret", true);
		assertArrayEquals(plain, Files.readAllBytes(file));
	}
}
