package app.config;

import java.io.PrintWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Holds the character encoding used for saving XML documents (UTF-8 unless set; "DEFAULT" restores
 * it) and writes a DOM document as it is, without indenting, with that encoding in the XML declaration.
 */
public class DefaultEncoding {

	private static final String DEFAULT = "UTF-8";
	private static volatile String encoding = DEFAULT;

	private final PrintWriter writer;

	public DefaultEncoding(PrintWriter writer) {
		this.writer = writer;
	}

	public static String getEncoding() {
		return encoding;
	}

	/**
	 * Sets the encoding; null, an empty value or "DEFAULT" restores UTF-8.
	 */
	public static void setEncoding(String value) {
		encoding = (value == null || value.trim().isEmpty() || value.equalsIgnoreCase("DEFAULT")) ? DEFAULT : value.trim();
	}

	/**
	 * Writes the document to the writer; throws an IllegalStateException if it cannot be written.
	 */
	public void write(Document document) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
			transformer.transform(new DOMSource(document), new StreamResult(writer));
			writer.flush();
		} catch (TransformerException e) {
			throw new IllegalStateException("Unable to write the XML document. " + e.getMessage(), e);
		}
	}
}
