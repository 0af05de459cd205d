package com.velronia.syncrify.client.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.SystemTray;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.velronia.syncrify.client.ClientProfile2;

import jobstatus.JobStatusTray;
import web.BuildInfo;
import stubs.server.StandInServer;

/**
 * The background service as a user installs and runs it from the built jar (an install folder holding
 * SyncrifyClient.jar, lib/ and client.properties): installed and restarted through the stand-in service manager,
 * the jobs it starts on its own, and a monitored job in -statViewer's tray list.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServiceIT {
	private static final String LOGIN = "bob@example.com";
	@TempDir
	static Path dir;
	static Path home, install, manager;
	static StandInServer server;
	static int servicePort;
	static Process trayHost;

	@BeforeAll
	static void installFolder() throws Exception {
		home = Files.createDirectories(dir.resolve("home"));
		install = Files.createDirectories(dir.resolve("install"));
		manager = Files.createDirectories(dir.resolve("manager"));
		System.setProperty("syncrify.custom.home", home.toString());
		server = StandInServer.start(0, dir.resolve("server").toFile());
		server.addUser(LOGIN, "secret");

		Path target = Paths.get("target").toAbsolutePath();
		Files.createSymbolicLink(install.resolve("SyncrifyClient.jar"), target.resolve("SyncrifyClient.jar"));
		Files.createSymbolicLink(install.resolve("lib"), target.resolve("lib"));
		Path standIn = Files.copy(Paths.get("stubs/service/syncrifyclient"), manager.resolve("syncrifyclient"), StandardCopyOption.COPY_ATTRIBUTES);
		Files.createSymbolicLink(manager.resolve("net"), standIn); // Windows' "net start <service>" finds it on the PATH
		Files.writeString(install.resolve("client.properties"), "syncrify.custom.home=" + home + "\nservice.script.on.linux=" + standIn + "\n");
		try (ServerSocket tcp = new ServerSocket(0); DatagramSocket udp = new DatagramSocket(0)) {
			servicePort = tcp.getLocalPort();
			Files.writeString(home.resolve("ClientConfig.xml"), "<BackupProfile><serviceMonitoringPort>" + servicePort + "</serviceMonitoringPort>"
					+ "<jobMonitoringPort>" + udp.getLocalPort() + "</jobMonitoringPort><jobMonitoringUpdateFrequency>300</jobMonitoringUpdateFrequency>"
					+ "<remoteControlEnabled>1</remoteControlEnabled><clientId>it-client</clientId>"
					// up to date, so that the jobs the service starts side by side do not each save it
					+ "<buildNumberInConfig>" + BuildInfo.getInstance().getBuildNumber() + "</buildNumberInConfig></BackupProfile>");
		}
	}

	@AfterAll
	static void stop() throws Exception {
		new ProcessBuilder(manager.resolve("syncrifyclient").toString(), "stop").start().waitFor();
		server.stop();
		if (trayHost != null) trayHost.destroy();
	}

	static ClientProfile2 profile(String name, int files) throws Exception {
		Path folder = Files.createDirectories(dir.resolve("data").resolve(name));
		Random random = new Random(files);
		for (int i = 0; i < files; i++) {
			byte[] data = new byte[100_000];
			random.nextBytes(data);
			Files.write(folder.resolve("f" + i + ".bin"), data);
		}
		ClientProfile2 profile = new ClientProfile2(name);
		profile.setServerUrl(server.getUrl());
		profile.setUserEmail(LOGIN);
		profile.setPassword("secret");
		profile.addIncludedFolder(folder.toFile(), "");
		profile.save(false);
		return profile;
	}

	/** Runs the client from the install folder, as a user types java -jar SyncrifyClient.jar <switches> there. */
	static Process client(String... switches) throws Exception {
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dcontrol.panel.service.exe=" + manager.resolve("syncrifyclient"), "-Dloader.jar.name=SyncrifyClient.jar", "-jar", "SyncrifyClient.jar"));
		command.addAll(List.of(switches));
		ProcessBuilder builder = new ProcessBuilder(command).directory(install.toFile()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("client.out").toFile()));
		builder.environment().put("PATH", manager + File.pathSeparator + System.getenv("PATH"));
		return builder.start();
	}

	static void await(long millis, BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end;) Thread.sleep(200);
	}

	/** The process id the stand-in service manager started the service under, once the service answers on its port. */
	static String runningService() throws Exception {
		StringBuilder reply = new StringBuilder();
		await(30_000, () -> {
			try (Socket socket = new Socket("127.0.0.1", servicePort)) {
				OutputStream out = socket.getOutputStream();
				out.write("showver\r\n".getBytes());
				out.flush();
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				for (String line; (line = in.readLine()) != null;) reply.append(line);
				return true;
			} catch (java.io.IOException notYetListening) {
				return false;
			}
		});
		assertTrue(reply.length() > 0, "the service answers on its monitoring port");
		return Files.readString(manager.resolve("service.pid")).trim();
	}

	@Test
	@Order(1)
	void installServiceAndRestartReachTheStandInServiceManager() throws Exception {
		assertEquals(0, client("-installService").waitFor());
		String installed = Files.readString(manager.resolve("BMService.service"));
		assertTrue(installed.contains("--StartClass=com.velronia.syncrify.client.service.Loader"), installed);
		assertTrue(installed.contains("--Classpath=" + install.resolve("SyncrifyClient.jar")), installed);
		String started = runningService();

		assertEquals(0, client("-restartBMService").waitFor());
		assertNotEquals(started, runningService(), "the service was stopped and started again");
	}

	@Test
	@Order(2)
	void serviceRunsAScheduleANowFileAndARemoteRequest() throws Exception {
		runningService();
		ClientProfile2 scheduled = profile("sched", 1);
		scheduled.setSchedulingType(2);
		scheduled.setSchedulerMinutes(1);
		scheduled.save(false);
		client("-console", "sched.syncrify").waitFor(); // run once by hand: the schedule counts from that run
		Files.writeString(dir.resolve("data/sched/f0.bin"), "changed"); // only the service's own run sends this
		profile("now", 1);
		Files.writeString(home.resolve("now.now"), "");
		profile("remote", 1);
		server.queueRequest("it-client", 2, "remote");

		File sched = new File(server.getStore().filesRoot(LOGIN, "sched"), "sched/f0.bin");
		await(180_000, () -> sched.length() == 7 && List.of("now", "remote").stream().allMatch(p -> new File(server.getStore().filesRoot(LOGIN, p), p + "/f0.bin").isFile()));
		assertEquals(7, sched.length(), "the schedule ran");
		for (String p : List.of("now", "remote")) {
			assertTrue(new File(server.getStore().filesRoot(LOGIN, p), p + "/f0.bin").isFile(), p + " ran");
		}
		assertTrue(!Files.exists(home.resolve("now.now")), "the .now file is used up");
	}

	@Test
	@Order(3)
	void monitoredJobShowsInTheStatViewerTrayListWithItsPercent() throws Exception {
		runningService();
		trayHost = new ProcessBuilder("trayer", "--edge", "bottom").start();
		await(10_000, SystemTray::isSupported);
		assertTrue(SystemTray.isSupported(), "trayer hosts the tray icon");
		JobStatusTray tray = new JobStatusTray();
		tray.start2();
		SwingUtilities.invokeLater(() -> tray.mouseClicked(new MouseEvent(new JLabel(), MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false, MouseEvent.BUTTON1)));

		profile("watched", 200);
		Process job = client("-allowMonitoring", "-console", "watched.syncrify");
		List<String> seen = new ArrayList<>();
		while (job.isAlive()) {
			for (Window w : Window.getWindows()) {
				if (w.isVisible()) seen.add(shown(w, new StringBuilder()).toString());
			}
			Thread.sleep(100);
		}
		assertTrue(seen.stream().anyMatch(s -> s.contains("|watched|") && s.matches("(?s).*%([1-9][0-9]?)%.*")), String.join("\n", seen));
	}

	/** The labels and the progress bar's percent of a window, as "|label|...%percent%". */
	static StringBuilder shown(Component c, StringBuilder into) {
		if (c instanceof JLabel && c.isVisible()) into.append('|').append(((JLabel) c).getText()).append('|');
		if (c instanceof JProgressBar && c.isVisible()) into.append('%').append(((JProgressBar) c).getValue()).append('%');
		if (c instanceof Container) for (Component child : ((Container) c).getComponents()) shown(child, into);
		return into;
	}
}
