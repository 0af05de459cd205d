package app.file;

/**
 * Gives the FileOperations of this platform (the NIO implementation).
 * A new instance each time, as an instance keeps the owner saved by saveOwner.
 */
public class FileMover extends NioFileOperations {

	public static FileMover getInstance() {
		return new FileMover();
	}

	public static FileOperations getFileOperations() {
		return getInstance();
	}
}
