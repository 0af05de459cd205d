package app.config;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.InputStream;

import app.util.CommonUtils;

/*
 * Reads and parses XML configuration data, which may contain nested elements.
 */
public class XmlConfig extends XmlConfigStore {

	public XmlConfig( String xmlString) {
		this(xmlString, false);
	}

	/**
	 * With validate set, readConfig is only reached when the trimmed text, after leading comments
	 * are stripped, starts with the XML prolog; otherwise an error is logged and nothing is read.
	 */
	public XmlConfig(String xmlString, boolean validate) {
		// Null or blank input returns at once, with nothing read or logged.
		if (xmlString == null || xmlString.trim().length() == 0) {
			return;
		}

		// Leading white space would break the prolog check and the parsing
		xmlString = xmlString.trim();
		if (validate) {
			if (xmlString.startsWith("<!--")) { // The XML prologue must come first, so leading comments are stripped
												xmlString = CommonUtils.stripHtmlComments(xmlString, false, false);
			}

			// If the data does not start with the prologue, log an error and return.
			if (!xmlString.startsWith("<?xml")) {
				LoggingFW.log(40000, this, "XML prolog not found");
				return;
			}
		}

		if (!readConfig(CommonUtils.stringStream(xmlString))) { 
			LoggingFW.log(40000, this, "Unable to read the XML data (" + xmlString.length() + " characters).");
		}

	}

	public XmlConfig(InputStream is) {
		readConfig(is);
	}

	/*
	 * Takes the XML String in the specified characterSet
	 */
	public XmlConfig(String xmlString, String characterSet) {
		if (xmlString == null) {
			return;
		}

		String trimmed = xmlString.trim();
		if (trimmed.isEmpty()) {
			return;
		}

		// This constructor always requires the prolog followed by a space. Without it, it returns
		// without reading and without logging.
		if (!xmlString.trim().startsWith("<?xml ")) {
			return;
		}

		// Read and parse the XML data
		if (!readConfig(CommonUtils.stringStream(xmlString, characterSet))) { 
			LoggingFW.log(40000, this, "Unable to read the XML data (" + xmlString.length() + " characters).");
		}

	}

	public String getPassword(String nodeName) {
		if (document == null) {
			return null;
		}
		return getEmbeddedPassword(document.getFirstChild(), nodeName);
	}

	public String getNodeValue(String nodeName) {
		// Gives an empty string, not null, when nothing was loaded, unlike getPassword.
		if (document == null) {
			return "";
		}
		return getEmbeddedNodeValue(nodeName);
	}

	public boolean isLoaded() {
		if (document != null) {
			return true;
		}
		return false;
	}

}
