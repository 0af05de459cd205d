package com.velronia.syncrify.client.fx;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/** Runs a test's look at (or click on) the JavaFX screens on the JavaFX thread, as the screens require. */
public final class FxThread {
	private FxThread() {
	}

	/** Starts the JavaFX toolkit, once for all the tests of the run (it cannot start twice), and keeps it running between them. */
	public static void startToolkit() {
		try {
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) {
		}
		Platform.setImplicitExit(false);
	}

	/** Runs the task on the JavaFX thread and returns its answer, or throws what it threw; waits a minute at most. */
	public static <T> T onFx(Callable<T> task) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(task.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		return result.get(60, TimeUnit.SECONDS);
	}
}
