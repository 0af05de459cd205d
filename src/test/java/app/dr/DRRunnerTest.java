package app.dr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import config.AppConfig;
import config.AppSettings;
import stubs.server.StandInServer;

/** DR replication as the server starts it: a save of the settings runs DRBackupJob, whose licence check comes first. */
class DRRunnerTest {

	/** Makes the next getInstance read the settings of the data folder now set (other tests share this JVM). */
	static void forgetSettings() throws Exception {
		for (Class<?> c : new Class<?>[] { AppConfig.class, AppSettings.class }) {
			java.lang.reflect.Field instance = c.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	@Test
	void unlicensedServerSwitchesDrOffInsteadOfCopying(@TempDir Path dir) throws Exception {
		StandInServer slave = StandInServer.start(0, dir.resolve("slave").toFile());
		String dataPath = System.getProperty("sradef.data.path");
		System.setProperty("sradef.data.path", dir.toString());
		Files.writeString(Files.createDirectories(dir.resolve("config")).resolve("AppConfig.xml"), "<Configuration><parameters>"
				+ "<parameter name=\"drType\" value=\"2\" type=\"2\"/><parameter name=\"slaveServers\" value=\"" + slave.getUrl()
				+ "\" type=\"1\"/></parameters></Configuration>");
		try {
			forgetSettings();
			AppSettings.getInstance().addListener(DRBackupJob.getInstance());
			AppSettings.getInstance().save();
			AppSettings.getInstance().reload();
			assertEquals(0, DRBackupJob.getInstance().getDrType());
			assertFalse(slave.getStore().dataFile("dr").exists());
		} finally {
			forgetSettings();
			if (dataPath == null) System.clearProperty("sradef.data.path"); else System.setProperty("sradef.data.path", dataPath);
			slave.stop();
		}
	}
}
