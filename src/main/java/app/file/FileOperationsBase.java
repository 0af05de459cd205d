package app.file;

/**
 * Common base of the FileOperations implementations.
 */
public abstract class FileOperationsBase implements FileOperations {
}
