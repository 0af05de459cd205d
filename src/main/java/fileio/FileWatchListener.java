package fileio;

import java.nio.file.Path;

/**
 * Receives the file events FileWatcher sees in the watched folders.
 */
public interface FileWatchListener {

	enum FileEventType { FILE_CREATE, FILE_DELETED, FILE_MODIFIED }

	void onFileEvent(Path thePath, FileEventType eventType);
}
