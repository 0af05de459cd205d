package com.velronia.syncrify.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.util.CommonUtils;
import stubs.server.StandInServer;

/** The console jobs, run as SyncrifyClient runs them with -console, against the stand-in server. */
class ConsoleClientTest {
	private static final String LOGIN = "bob@example.com";
	@TempDir
	static Path dir;
	static StandInServer server;
	static String out;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("syncrify.custom.home", Files.createDirectories(dir.resolve("config")).toString());
		server = StandInServer.start(0, dir.resolve("server").toFile());
		server.addUser(LOGIN, "secret");
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	/** Runs ConsoleClient.execute as SyncrifyClient does, with the lines a user would type, and keeps what it printed. */
	static int answered(String typed, String... args) {
		java.io.InputStream saved = System.in;
		System.setIn(new java.io.ByteArrayInputStream(typed.getBytes()));
		try {
			return console(args);
		} finally {
			System.setIn(saved);
		}
	}

	static int console(String... args) {
		PrintStream saved = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			return new ConsoleClient().execute(args);
		} finally {
			System.setOut(saved);
			out = printed.toString();
		}
	}

	static ClientProfile2 profile(String name, Path folder, int direction, String key, String password) throws Exception {
		ClientProfile2.deleteProfile(name);
		ClientProfile2 profile = new ClientProfile2(name);
		profile.setServerUrl(server.getUrl());
		profile.setUserEmail(LOGIN);
		profile.setPassword(password);
		profile.setDirection(direction);
		profile.setEncryptionKey(key);
		profile.addIncludedFolder(Files.createDirectories(folder).toFile(), "");
		profile.save(false);
		return profile;
	}

	static File onServer(String profile, ClientProfile2 p, String relative) {
		return new File(new File(server.getStore().filesRoot(LOGIN, profile), p.getIncludedObjects().get(0).getServerPath()), relative);
	}

	static byte[] random(int size, long seed) {
		byte[] data = new byte[size];
		new Random(seed).nextBytes(data);
		return data;
	}

	@Test
	void backupSendsOnlyChangedBlocksAndRestoreRebuildsTheFolder() throws Exception {
		Path folder = dir.resolve("work");
		ClientProfile2 work = profile("work", folder, 0, "", "secret");
		work.setSendEmail(true);
		work.setEmailRecipients(LOGIN);
		work.save(false);
		byte[] big = random(400_000, 1);
		Files.write(Files.createDirectories(folder.resolve("sub")).resolve("big.bin"), big);
		Files.write(folder.resolve("a.txt"), "alpha".getBytes());

		assertEquals(1, console("-console", "work.syncrify"));
		assertArrayEquals(big, Files.readAllBytes(onServer("work", work, "sub/big.bin").toPath()));
		File mail = server.getMailFolder().listFiles()[0];
		assertTrue(Files.readString(mail.toPath()).contains("work"), "the backup report names the profile");

		big[200_000] ^= 1;
		Files.write(folder.resolve("sub/big.bin"), big);
		folder.resolve("sub/big.bin").toFile().setLastModified(System.currentTimeMillis() + 60_000);
		assertEquals(1, console("-console", "work.syncrify"));
		Matcher sent = Pattern.compile("big.bin - partial file \\((\\d+) bytes\\)").matcher(out);
		assertTrue(sent.find(), out);
		assertTrue(Long.parseLong(sent.group(1)) < 40_000, out);
		assertFalse(out.contains("a.txt"), "an unchanged file does not travel");

		ClientProfile2 back = profile("work", dir.resolve("restored"), 2, "", "secret");
		back.getIncludedObjects().get(0).setServerPath(work.getIncludedObjects().get(0).getServerPath());
		back.save(false);
		assertEquals(1, console("-console", "work.syncrify"));
		assertArrayEquals(big, Files.readAllBytes(dir.resolve("restored/sub/big.bin")));
		assertEquals("alpha", Files.readString(dir.resolve("restored/a.txt")));
	}

	@Test
	void twoWaySyncBringsBothSidesTogether() throws Exception {
		Path folder = dir.resolve("both");
		ClientProfile2 both = profile("both", folder, 1, "", "secret");
		Files.write(folder.resolve("local.txt"), "from the client".getBytes());
		server.getStore().storeFile(LOGIN, "both", both.getIncludedObjects().get(0).getServerPath(), "remote.txt",
				new java.io.ByteArrayInputStream("from the server".getBytes()), 1_600_000_000_000L);

		assertEquals(1, console("-console", "both.syncrify"));
		assertEquals("from the server", Files.readString(folder.resolve("remote.txt")));
		assertEquals("from the client", Files.readString(onServer("both", both, "local.txt").toPath()));
	}

	@Test
	void encryptedProfileRestoresOnlyWithItsKey() throws Exception {
		Path folder = dir.resolve("vault");
		ClientProfile2 vault = profile("vault", folder, 0, "k3y", "secret");
		byte[] plain = "account numbers\n".repeat(100).getBytes();
		Files.write(folder.resolve("ledger.txt"), plain);
		assertEquals(1, console("-console", "vault.syncrify"));
		assertFalse(new String(Files.readAllBytes(onServer("vault", vault, "ledger.txt").toPath())).contains("account"));

		String serverPath = vault.getIncludedObjects().get(0).getServerPath();
		for (String key : new String[] {"wrong", "k3y"}) {
			ClientProfile2 back = profile("vault", dir.resolve("vault-" + key), 2, key, "secret");
			back.getIncludedObjects().get(0).setServerPath(serverPath);
			back.save(false);
			console("-console", "vault.syncrify");
		}
		assertFalse(Files.exists(dir.resolve("vault-wrong/ledger.txt")));
		assertArrayEquals(plain, Files.readAllBytes(dir.resolve("vault-k3y/ledger.txt")));
	}

	@Test
	void wrongPasswordEndsWithTheFailureCode() throws Exception {
		Path folder = dir.resolve("denied");
		profile("denied", folder, 0, "", "not-it");
		Files.write(folder.resolve("x.txt"), "x".getBytes());
		assertEquals(2, console("-console", "denied.syncrify"));
	}

	@Test
	void adHocBackupAndSavedProfileAndLocalDeltaSync() throws Exception {
		Path src = Files.createDirectories(dir.resolve("adhoc"));
		Files.write(src.resolve("note.txt"), "ad hoc".getBytes());
		console("-console", src.toString(), server.getUrl(), "-u", LOGIN, "-p", "secret", "-pr", "quick", "-sp", "quickpath");
		assertEquals("ad hoc", Files.readString(new File(new File(server.getStore().filesRoot(LOGIN, "quick"), "quickpath"), "note.txt").toPath()));

		console("-console", src.toString(), server.getUrl(), "-u", LOGIN, "-p", "secret", "-pr", "kept", "-saveProfile");
		assertTrue(new ClientProfile2("kept").isValid());
		assertTrue(server.getStore().profileFile(LOGIN, "kept").exists());

		Path source = Files.write(dir.resolve("v2.bin"), random(100_000, 5));
		byte[] old = random(100_000, 5);
		old[50] ^= 1;
		Path target = Files.write(dir.resolve("v1.bin"), old);
		console("-console", source.toString(), target.toString());
		assertArrayEquals(Files.readAllBytes(source), Files.readAllBytes(target));
	}

	@Test
	void interactiveToolsAndProfileWizardAreAnsweredAtTheirPrompts() throws Exception {
		Path secret = Files.write(dir.resolve("secret.txt"), "top secret".getBytes());
		answered("E\n" + secret + "\npw\nX\n", "-console", "-itools");
		assertFalse(new String(Files.readAllBytes(secret)).contains("top secret"));
		answered("D\n" + secret + "\npw\nX\n", "-console", "-itools");
		assertEquals("top secret", Files.readString(secret));

		Path folder = Files.createDirectories(dir.resolve("wizard"));
		answered("wiz\n" + server.getUrl() + "\n" + LOGIN + "\nsecret\n" + folder + "\n" + "\n".repeat(40), "-console", "-createProfile");
		ClientProfile2 created = new ClientProfile2("wiz");
		assertEquals(server.getUrl(), created.getServerUrl());
		assertEquals(folder.toString(), created.getIncludedObjects().get(0).getIncludedFileName());
	}

	@Test
	void versionEnvironmentAndDirectoryListing() throws Exception {
		assertEquals(3, console("-console", "-ver"));
		assertTrue(out.contains("Syncrify client version"), out);
		assertEquals(3, console("-console", "-showenv"));
		Files.write(Files.createDirectories(dir.resolve("listed")).resolve("listed-file.txt"), "l".getBytes());
		assertEquals(3, console("-console", "-dir", dir.resolve("listed").toString()));
		assertTrue(out.contains("listed-file.txt"), out);
	}

	@Test
	void nextRunOfADailyScheduleIsTheNextChosenDay() {
		ClientProfile2 daily = new ClientProfile2("daily");
		daily.setSchedulingType(1);
		boolean[] on = new boolean[8];
		on[new GregorianCalendar().get(Calendar.DAY_OF_WEEK) % 7 + 1] = true; // tomorrow only
		daily.setSchedulerDays(on[1], on[2], on[3], on[4], on[5], on[6], on[7]);
		daily.setSchedulerTime(3, 0);
		long nextRun = System.currentTimeMillis() + daily.computeNextBackupDelay(1L); // last ran long ago
		assertEquals(CommonUtils.todayStartMillis() + 27 * 3_600_000L, nextRun, 5000);
	}
}
