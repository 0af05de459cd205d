package app.dr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.server.StandInServer;

/** DR replication: a DR primary copies its settings (DRBackupJob's option 4, AppConfig.xml) to a slave Syncrify server. */
class DRRunnerTest {

	@Test
	void settingsFileReachesTheSlave(@TempDir Path dir) throws Exception {
		StandInServer slave = StandInServer.start(0, dir.resolve("slave").toFile());
		Path settings = Files.writeString(dir.resolve("AppConfig.xml"), "<Configuration><parameters/></Configuration>");
		try {
			new DRRunner(1).copyFile(settings.toFile(), slave.getUrl(), 4, null);
			assertEquals(Files.readString(settings), Files.readString(slave.getStore().dataFile("dr/AppConfig.xml").toPath()));
		} finally {
			slave.stop();
		}
	}
}
