package config;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.util.TextCodec;

import app.config.XmlConfigStore;

/**
 * Reads and writes the AppSettings parameters in AppConfig.xml, and tracks which parameter names
 * are stored encrypted.
 */
public class AppConfigStore extends XmlConfigStore {

	private Set<String> encryptedNames;

	/**
	 * The given set is kept by reference, so names added during load are visible to the caller and
	 * to later stores sharing it.
	 */
	public AppConfigStore(Set<String> encryptedParamNames) {
		if (encryptedParamNames == null) {
			encryptedNames = new HashSet<String>();
		} else {
			encryptedNames = encryptedParamNames;
		}
	}

	private String getConfigPath() {
		// This is plain concatenation, so the config path must already end with a separator.
		return AppConfig.getInstance().getConfigPath() + "AppConfig.xml";
	}

	/**
	 * Loads the user configuration from the disk.
	 * 
	 * <p>
	 * 
	 * If the configuration file does not exist on the physical storage then the
	 * load is aborted. The user configuration is sourced from an XML file.
	 * 
	 * <p>
	 */
	public boolean load(AppSettings aConfig) {

		// If the configuration file does not exist, then exit with an
		// appropriate return code.
		if (!new File(getConfigPath()).exists()) {
			return false;
		}

		// Read the XML
		if (!readConfigFile(getConfigPath())) {
			return false;
		}

		// XML has been read. Now extract out of it the contained values.
		try {
			// If the parameters element is missing, the failure lands in the catch below and load
			// returns false.
			Node parameters = goDeepAndGetElementNode("parameters", 2);
			NodeList children = parameters.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node candidate = children.item(i);
				if (candidate.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element oneParameter = (Element) candidate;

				// The name, value and type attributes are required. The encrypted attribute is
				// optional.
				if (!oneParameter.hasAttribute("name") || !oneParameter.hasAttribute("value")
						|| !oneParameter.hasAttribute("type")) {

					LoggingFW.log(30000, this,
							"Incomplete parameter node found in XML. Will skip it");
					continue;

				}

				// We have the entire node. Create the holder and add it to
				// the settings. A parameter that already exists is kept.
				ParamHolder cHolder = new ParamHolder();
				cHolder.setName(oneParameter.getAttribute("name"));

				// Some fields can be specified as encrypted. 
				if (oneParameter.getAttribute("encrypted") != null
						&& oneParameter.getAttribute("encrypted").equalsIgnoreCase("true")) {

					// The name is remembered so that save writes this parameter encrypted again.
					// The block of 16 here matches the one save passes to encryptPadded.
					String pwd = new TextCodec().decryptPadded(oneParameter.getAttribute("value"), 16);
					cHolder.setValue(pwd);

					if (encryptedNames != null && !encryptedNames.contains(cHolder.getName())) {
						encryptedNames.add(cHolder.getName());
					}
				} else {
					cHolder.setValue(oneParameter.getAttribute("value"));
				}
				try {
					// An unparsable type falls back to 1 (string). A parsable but out-of-range
					// type such as 7 makes addParam throw, and that aborts the whole load.
					cHolder.setType(Short.parseShort(oneParameter.getAttribute("type")));
				} catch (NumberFormatException ex) {
					LoggingFW.log(30000, this, "Invalid type specified for "
							+ cHolder.getName() + " parameter");
					cHolder.setType((short) 1);
				}

				// addParam keeps an existing entry, so the first occurrence of a name wins,
				// compared without regard to case.
				aConfig.addParam(cHolder.getName(), cHolder.getValue(), cHolder.getType());
			}
			return true;

		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
	}

	/**
	 * Saves the user configuration stored in the given settings object to the
	 * disk as an XML file. Parameters known to be encrypted are written in
	 * encrypted form.
	 * 
	 * @param aConfig
	 *            The settings to save
	 * @return true
	 */
	public boolean save(AppSettings aConfig) {

		boolean retVal = true;
		LoggingFW.log(10000, this, "About to a save profile. File name is "
				+ getConfigPath());

		// Each save builds a fresh document from the params alone. Nothing else from the previous
		// file is carried over.
		document = createNewDocument();

		Node rootNode = document.createElement("Configuration");
		document.appendChild(rootNode);
		Node aNode = document.createElement("parameters");

		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		Iterator<ParamHolder> holders = aConfig.getParams().values().iterator();
		while (holders.hasNext()) {
			ParamHolder oneHolder = holders.next();
			Element oneNode = document.createElement("parameter");
			oneNode.setAttribute("name", oneHolder.getName());

			if (encryptedNames.contains(oneHolder.getName())) {
				try {
					// Any Throwable from encrypt falls back to encryptPadded with 16, the same
					// value load passes to decryptPadded.
					oneNode.setAttribute("value", new TextCodec().encrypt(oneHolder.getValue()));
				} catch (Throwable e) {
					// Fall back to the padded encryption
					oneNode.setAttribute("value", new TextCodec().encryptPadded(oneHolder.getValue(), 16));
				}
				oneNode.setAttribute("encrypted", "true");
			} else {
				oneNode.setAttribute("value", oneHolder.getValue());
			}
			oneNode.setAttribute("type", oneHolder.getType() + "");
			aNode.appendChild(extraPadding(2));
			aNode.appendChild(oneNode);

		}
		aNode.appendChild(extraPadding(1));
		rootNode.appendChild(extraPadding(0));

		// Now the data is part of the XML document. Saved to disk.
		saveDocument(getConfigPath());
		// retVal is never changed, so save reports true.
		return retVal;
	}

}
