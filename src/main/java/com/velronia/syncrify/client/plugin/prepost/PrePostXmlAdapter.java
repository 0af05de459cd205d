package com.velronia.syncrify.client.plugin.prepost;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import app.config.XmlConfigStore;

/**
 * Reads and writes the settings of a pre/post script plugin under the plugin's node of the profile XML
 */
public class PrePostXmlAdapter extends XmlConfigStore {

	public void readInto(Document doc, Node parentNode, PrePostParams params) {
		this.document = doc;
		params.setFriendlyName(getEmbeddedNodeValue(parentNode, "friendlyName"));
		params.setScriptPath(getEmbeddedNodeValue(parentNode, "scriptPath"));
		params.setOutputPath(getEmbeddedNodeValue(parentNode, "outputPath"));
		params.setDirection(getEmbeddedNodeValueInt(parentNode, "direction", 0));
		params.setPreScript(getEmbeddedNodeValue(parentNode, "preScript", "false").equals("true"));
		params.setEnabled(getEmbeddedNodeValue(parentNode, "enabled", "true").equals("true"));
	}

	public void writeFrom(Document doc, Node parentNode, PrePostParams params) {
		this.document = doc;
		writeNode(parentNode, "friendlyName", params.getFriendlyName());
		writeNode(parentNode, "scriptPath", params.getScriptPath());
		writeNode(parentNode, "outputPath", params.getOutputPath());
		writeNode(parentNode, "direction", params.getDirection() + "");
		writeNode(parentNode, "preScript", params.isPreScript() + "");
		writeNode(parentNode, "enabled", params.isEnabled() + "");
		parentNode.appendChild(extraPadding(5));
	}

	protected void writeNode(Node parentNode, String name, String value) {
		Element aNode = document.createElement(name);
		aNode.appendChild(document.createTextNode(value == null ? "" : value));
		parentNode.appendChild(extraPadding(6));
		parentNode.appendChild(aNode);
	}
}
