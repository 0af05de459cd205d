package rsync;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RsyncUtilsTest {

	/** The local delta sync of ConsoleClient: signatures of the old file, matches in the new one, delta, patch. */
	@Test
	void deltaOfAChangedFileRebuildsItFromTheOldOne(@TempDir Path dir) throws Exception {
		byte[] old = new byte[50_000];
		new Random(7).nextBytes(old);
		byte[] changed = new byte[old.length + 300];
		System.arraycopy(old, 0, changed, 0, 20_000);
		for (int i = 20_000; i < 20_300; i++) changed[i] = (byte) i; // 300 bytes inserted
		System.arraycopy(old, 20_000, changed, 20_300, old.length - 20_000);
		changed[45_123] ^= 0x55; // and one byte changed further on
		File target = Files.write(dir.resolve("old.bin"), old).toFile();
		File source = Files.write(dir.resolve("new.bin"), changed).toFile();
		File delta = dir.resolve("delta").toFile(), rebuilt = dir.resolve("rebuilt.bin").toFile();

		RsyncUtils csUtils = new RsyncUtils();
		int blockSize = csUtils.calculateBlockSize(source.length(), target.length());
		FileBlock[] blocks = csUtils.generateChecksums(target, blockSize);
		Map<Integer, List<BlockHashHolder>> hashedBlocks = csUtils.indexBlocksByAdler(blocks);
		List<BlockHashHolder> holders = csUtils.selectHolders(hashedBlocks, (byte) 3);
		int matched = csUtils.findMatches(source, hashedBlocks, blockSize, null, blocks.length, false, true);
		csUtils.createDelta(source, delta, hashedBlocks, holders, blockSize, null);
		csUtils.applyDelta(blocks, blockSize, delta, target, rebuilt);

		assertArrayEquals(changed, Files.readAllBytes(rebuilt.toPath()));
		assertTrue(matched >= blocks.length - 2, "matched " + matched + " of " + blocks.length);
		assertTrue(delta.length() < 5_000, "only the changed blocks travel: " + delta.length());
	}
}
