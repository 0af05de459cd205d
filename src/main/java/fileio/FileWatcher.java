package fileio;

import com.velronia.commons.util.logging.LoggingFW;

import fileio.FileWatchListener.FileEventType;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches folders (with all their sub folders) for created, modified and deleted files and tells the listeners.
 * suspend() stops watching; watchPath/watchPaths start it again.
 */
public class FileWatcher {
	private static final FileWatcher instance = new FileWatcher();

	private final List<FileWatchListener> listeners = new CopyOnWriteArrayList<FileWatchListener>();
	private final Map<WatchKey, Path> keys = new ConcurrentHashMap<WatchKey, Path>();
	private WatchService watcher;

	public static FileWatcher getInstance() {
		return instance;
	}

	public void addListener(FileWatchListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/** Starts watching the given folders, replacing what was watched before */
	public synchronized void watchPaths(List<Path> paths) throws IOException {
		suspend();
		for (Path onePath : paths) {
			if (Files.isDirectory(onePath)) {
				watchPath(onePath);
			}
		}
	}

	/** Adds a folder, with its sub folders, to the watched ones */
	public synchronized void watchPath(Path folder) throws IOException {
		if (watcher == null) {
			watcher = FileSystems.getDefault().newWatchService();
			final WatchService ws = watcher;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					processEvents(ws);
				}
			}, "FileWatcher");
			thread.setDaemon(true);
			thread.start();
		}
		registerTree(folder);
	}

	/** Stops watching all folders */
	public synchronized void suspend() throws IOException {
		if (watcher != null) {
			WatchService ws = watcher;
			watcher = null;
			keys.clear();
			ws.close();
		}
	}

	private void registerTree(Path start) throws IOException {
		final WatchService ws = watcher;
		Files.walkFileTree(start, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				keys.put(dir.register(ws, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE,
						StandardWatchEventKinds.ENTRY_MODIFY), dir);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFileFailed(Path file, IOException exc) {
				return FileVisitResult.CONTINUE;
			}
		});
	}

	private void processEvents(WatchService ws) {
		while (true) {
			WatchKey key;
			try {
				key = ws.take();
			} catch (InterruptedException | ClosedWatchServiceException e) {
				return;
			}
			Path dir = keys.get(key);
			if (dir != null) {
				for (WatchEvent<?> event : key.pollEvents()) {
					if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
						continue;
					}
					Path child = dir.resolve((Path) event.context());
					FileEventType type;
					if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
						type = FileEventType.FILE_CREATE;
						if (Files.isDirectory(child)) {
							try {
								synchronized (this) {
									if (watcher == ws) registerTree(child);
								}
							} catch (IOException e) {
								LoggingFW.log(30000, this, "Unable to watch " + child + ". " + e.getMessage());
							}
						}
					} else if (event.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
						type = FileEventType.FILE_DELETED;
					} else {
						type = FileEventType.FILE_MODIFIED;
					}
					for (FileWatchListener listener : listeners) {
						try {
							listener.onFileEvent(child, type);
						} catch (Throwable t) {
							LoggingFW.log(40000, this, "File watch listener failed for " + child + ". " + t.getMessage(), t);
						}
					}
				}
			}
			if (!key.reset()) {
				keys.remove(key);
			}
		}
	}
}
