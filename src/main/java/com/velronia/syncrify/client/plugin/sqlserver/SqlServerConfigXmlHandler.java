/*
 * Writes a SqlServerPluginConfig as named child elements under a given parent node and reads it
 * back, using padding and lookup helpers inherited from XmlConfigStore. Both methods first store
 * the document in the inherited field so those helpers work on it. The password is encoded with
 * TextCodec on write and marked with encrypted="true", and readXml decodes it only when that mark
 * is present, so an entry without it is taken as stored.
 */
package com.velronia.syncrify.client.plugin.sqlserver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import app.config.XmlConfigStore;
import app.util.TextCodec;

/**
 * Helper class to read and write the SQL Server plugin configuration as XML
 */
public class SqlServerConfigXmlHandler extends XmlConfigStore {

	/**
	 * Each element is preceded by a node from extraPadding(6), and one more built with one less
	 * follows the last element. Ports and booleans are written as their string forms, which
	 * readXml parses back.
	 */
	public void writeXml(Document doc, Node parentNode, SqlServerPluginConfig params) {

		Element aNode;
		int padding;
		this.document = doc;
		padding = 6;

		aNode = doc.createElement("friendlyName");
		aNode.appendChild(doc.createTextNode(params.getFriendlyName()));
		parentNode.appendChild(this.extraPadding(padding));
		parentNode.appendChild(aNode);

		aNode = doc.createElement("databaseName");
		aNode.appendChild(doc.createTextNode(params.getDatabaseName()));
		parentNode.appendChild(this.extraPadding(padding));
		parentNode.appendChild(aNode);

		aNode = doc.createElement("fileLocation");
		aNode.appendChild(doc.createTextNode(params.getFileLocation()));
		parentNode.appendChild(this.extraPadding(padding));
		parentNode.appendChild(aNode);

		aNode = doc.createElement("sqlserverHost");
		aNode.appendChild(doc.createTextNode(params.getHostName()));
		parentNode.appendChild(this.extraPadding(padding));
		parentNode.appendChild(aNode);

		aNode = doc.createElement("instanceName");
		aNode.appendChild(doc.createTextNode(params.getInstanceName()));
		parentNode.appendChild(this.extraPadding(padding));
		parentNode.appendChild(aNode);

		aNode = doc.createElement("sqlserverPort");
		// getPort never returns zero or less, so 1433 is written when no port was set.
		aNode.appendChild(doc.createTextNode(params.getPort() + ""));
		parentNode.appendChild(this.extraPadding(padding));
		parentNode.appendChild(aNode);

		aNode = doc.createElement("dbUser");
		aNode.appendChild(doc.createTextNode(params.getUserId()));
		parentNode.appendChild(this.extraPadding(padding));
		parentNode.appendChild(aNode);

		aNode = doc.createElement("dbPwd");
		String pwd = params.getPassword();
		// readXml must use decryptPadded with the same argument, or the stored password will not
		// decode.
		pwd = new TextCodec().encryptPadded(pwd, 10);
		aNode.appendChild(doc.createTextNode(pwd));
		// This attribute is what readXml checks before decoding.
		this.setAttributeValue(aNode, "encrypted", "true");
		parentNode.appendChild(this.extraPadding(padding));
		parentNode.appendChild(aNode);

		aNode = doc.createElement("autoRestore");
		aNode.appendChild(doc.createTextNode(params.isAutoRestore() + ""));
		parentNode.appendChild(this.extraPadding(padding));
		parentNode.appendChild(aNode);

		aNode = doc.createElement("enabled");
		aNode.appendChild(doc.createTextNode(params.isEnabled() + ""));
		parentNode.appendChild(this.extraPadding(padding));
		parentNode.appendChild(aNode);
		
		aNode = doc.createElement("retainWorkFiles");
		aNode.appendChild(doc.createTextNode(params.isRetainWorkFiles() + ""));
		parentNode.appendChild(this.extraPadding(padding));
		parentNode.appendChild(aNode);
		
		aNode = doc.createElement("fullRecoveryMode");
		aNode.appendChild(doc.createTextNode(params.isFullRecoveryMode() + ""));
		parentNode.appendChild(this.extraPadding(padding));
		parentNode.appendChild(aNode);

		parentNode.appendChild(this.extraPadding(padding - 1));
	}

	/**
	 * Elements are looked up by name, so their order in the file does not matter. Missing flags
	 * default to false for autoRestore and fullRecoveryMode and true for enabled and
	 * retainWorkFiles, and only the exact text true counts as true. A missing port falls back to
	 * 1433.
	 */
	public void readXml(Document doc, Node parentNode, SqlServerPluginConfig params) {

		Node theNode;
		this.document = doc;

		params.setDatabaseName(this.getEmbeddedNodeValue(parentNode, "databaseName"));
		params.setFileLocation(this.getEmbeddedNodeValue(parentNode, "fileLocation"));
		params.setFriendlyName(this.getEmbeddedNodeValue(parentNode, "friendlyName"));
		params.setHostName(this.getEmbeddedNodeValue(parentNode, "sqlserverHost"));
		params.setInstanceName(this.getEmbeddedNodeValue(parentNode, "instanceName"));
		params.setPort(this.getEmbeddedNodeValueInt(parentNode, "sqlserverPort", 1433));
		// The password is stored as found and replaced below only when marked as encrypted.
		params.setPassword(this.getEmbeddedNodeValue(parentNode, "dbPwd"));
		params.setUserId(this.getEmbeddedNodeValue(parentNode, "dbUser"));
		params.setAutoRestore(this.getEmbeddedNodeValue(parentNode, "autoRestore", "false").equals("true"));
		params.setEnabled(this.getEmbeddedNodeValue(parentNode, "enabled", "true").equals("true"));
		params.setRetainWorkFiles(this.getEmbeddedNodeValue(parentNode, "retainWorkFiles", "true").equals("true"));
		params.setFullRecoveryMode(this.getEmbeddedNodeValue(parentNode, "fullRecoveryMode", "false").equals("true"));

		// Decrypt Password if required
		theNode = this.goDeepAndGetElementNode(parentNode, "dbPwd", 3);
		if (theNode != null) {
			StringBuffer value = new StringBuffer();
			if (this.getAttributeValue(theNode, "encrypted", value)) {
				if (value.toString().trim().equals("true")) {
					params.setPassword(new TextCodec().decryptPadded(params.getPassword(), 10));
				}
			}
		}
	}
}
