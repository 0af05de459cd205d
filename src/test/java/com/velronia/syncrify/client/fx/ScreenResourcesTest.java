package com.velronia.syncrify.client.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;

/** The images, HTML templates and FXML views that the screens read by name; the views are loaded under Xvfb. */
class ScreenResourcesTest {

	private static final Pattern NAMED = Pattern.compile("\"([\\w/]+\\.(gif|png|htm))\"");

	@Test
	void everyImageAndTemplateNamedInTheCodeIsOnTheClasspath() throws Exception {
		List<String> missing = new ArrayList<>();
		try (Stream<Path> sources = Files.walk(Path.of("src/main/java"))) {
			for (Path source : (Iterable<Path>) sources.filter(p -> p.toString().endsWith(".java"))::iterator) {
				String pkg = Path.of("src/main/java").relativize(source.getParent()).toString();
				for (String line : Files.readAllLines(source)) {
					Matcher m = NAMED.matcher(line);
					while (m.find()) {
						String name = m.group(1);
						String path = name.startsWith("/") ? name.substring(1)
								: name.contains("/") ? name : line.contains("getResource") ? pkg + "/" + name : null;
						if (path != null && getClass().getClassLoader().getResource(path) == null) missing.add(source.getFileName() + ": " + name);
					}
				}
			}
		}
		assertEquals(List.of(), missing);
	}

	@Test
	void everyFxmlViewLoadsWithItsController() throws Exception {
		try {
			Platform.startup(() -> { });
		} catch (IllegalStateException startedByAnotherTest) {
		}
		Path resources = Path.of("src/main/resources");
		try (Stream<Path> views = Files.walk(resources)) {
			for (Path view : (Iterable<Path>) views.filter(p -> p.toString().endsWith(".fxml"))::iterator) {
				CompletableFuture<Object> loaded = new CompletableFuture<>();
				Platform.runLater(() -> {
					try {
						FXMLLoader loader = new FXMLLoader(getClass().getResource("/" + resources.relativize(view)));
						loader.load();
						loaded.complete(Files.readString(view).contains("fx:controller") ? loader.getController() : view);
					} catch (Throwable e) {
						loaded.completeExceptionally(new AssertionError(view + " does not load", e));
					}
				});
				assertNotNull(loaded.get(30, TimeUnit.SECONDS), view + " has no controller");
			}
		}
	}
}
