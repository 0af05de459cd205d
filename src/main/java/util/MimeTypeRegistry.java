package util;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps file extensions to MIME types: the common types, plus the ones added
 * with addMimeType (from config/mimeTypes.txt), which take precedence.
 */
public class MimeTypeRegistry {
	private static final String[] DEFAULTS = { "htm", "text/html", "html", "text/html", "txt", "text/plain",
			"log", "text/plain", "csv", "text/csv", "css", "text/css", "js", "application/javascript",
			"json", "application/json", "xml", "text/xml", "gif", "image/gif", "jpg", "image/jpeg",
			"jpeg", "image/jpeg", "png", "image/png", "bmp", "image/bmp", "ico", "image/x-icon",
			"svg", "image/svg+xml", "tif", "image/tiff", "tiff", "image/tiff", "pdf", "application/pdf",
			"zip", "application/zip", "gz", "application/gzip", "jar", "application/java-archive",
			"doc", "application/msword", "xls", "application/vnd.ms-excel",
			"ppt", "application/vnd.ms-powerpoint",
			"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
			"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
			"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
			"rtf", "application/rtf", "mp3", "audio/mpeg", "wav", "audio/wav", "mp4", "video/mp4",
			"avi", "video/x-msvideo", "mov", "video/quicktime", "eml", "message/rfc822" };

	private Map<String, String> types = new HashMap<String, String>();

	public MimeTypeRegistry() {
		for (int i = 0; i < DEFAULTS.length; i += 2) {
			types.put(DEFAULTS[i], DEFAULTS[i + 1]);
		}
	}

	/** Adds or replaces the type of an extension, given with or without the leading dot */
	public void addMimeType(String extension, String mimeType) {
		String ext = extension.trim().toLowerCase();
		if (ext.startsWith(".")) ext = ext.substring(1);
		types.put(ext, mimeType.trim());
	}

	/** @return the MIME type for the extension of the file name, or null if it is not known */
	public String getContentTypeFor(String fileName) {
		int dot = fileName.lastIndexOf('.');
		if (dot < 0) return null;
		return types.get(fileName.substring(dot + 1).toLowerCase());
	}
}
