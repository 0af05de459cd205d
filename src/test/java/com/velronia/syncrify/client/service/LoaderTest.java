package com.velronia.syncrify.client.service;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velronia.syncrify.client.ClientProfile;

import web.BuildInfo;

/** The background service as procrun starts it: Loader.start, then its command server answers. */
class LoaderTest {

	@Test
	void serviceAnswersOnItsMonitoringPortUntilStopped(@TempDir Path dir) throws Exception {
		System.setProperty("syncrify.custom.home", Files.createDirectories(dir.resolve("config")).toString());
		Thread service = new Thread(() -> Loader.start(new String[0]));
		service.setDaemon(true);
		service.start();

		StringBuilder reply = new StringBuilder();
		for (int tries = 0; tries < 50 && reply.length() == 0; tries++) {
			Thread.sleep(200);
			try (Socket socket = new Socket("127.0.0.1", ClientProfile.getInstance().getServiceMonitoringPort())) {
				OutputStream out = socket.getOutputStream();
				out.write("showver\r\n".getBytes());
				out.flush();
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				for (String line; (line = in.readLine()) != null;) reply.append(line).append('\n');
			} catch (java.io.IOException notYetListening) {
			}
		}
		Loader.stop(new String[0]);
		service.join(5000);

		assertTrue(reply.toString().contains("" + BuildInfo.getInstance().getBuildNumber()), reply.toString());
		assertTrue(!service.isAlive(), "the service ends when procrun stops it");
	}
}
