package app.config;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Builds a flat XML document under a root element, one child element per value; save it with
 * savePretty(File).
 */
public class XmlDocumentWriter extends XmlConfigStore {

	private final Element root;

	public XmlDocumentWriter(String rootName) {
		document = createNewDocument();
		root = document.createElement(rootName);
		document.appendChild(root);
	}

	public void put(String name, String value) {
		addElementWithValue(root, name, value);
	}

	public void put(String name, boolean value) {
		addElementWithValue(root, name, String.valueOf(value));
	}

	/**
	 * Adds an element <code>name</code> holding one <code>itemName</code> element per value.
	 */
	public void put(String name, String itemName, List<String> values) {
		Element list = document.createElement(name);
		for (String value : values) {
			addElementWithValue(list, itemName, value);
		}
		root.appendChild(list);
	}
}
