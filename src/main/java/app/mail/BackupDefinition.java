package app.mail;

/**
 * An inline attachment of an HTML message (attached as a "related" part): its bytes, MIME type,
 * file name and the Content-ID by which the HTML refers to it.
 */
public class BackupDefinition {
	private String fileName;
	private String contentId;
	private String mimeType;
	private byte[] data;

	public BackupDefinition(String fileName, String contentId, String mimeType, byte[] data) {
		this.fileName = fileName;
		this.contentId = contentId;
		this.mimeType = mimeType;
		this.data = data;
	}

	public String getFileName() {
		return fileName;
	}

	public String getContentId() {
		return contentId;
	}

	public String getMimeType() {
		return mimeType;
	}

	public byte[] getData() {
		return data;
	}
}
