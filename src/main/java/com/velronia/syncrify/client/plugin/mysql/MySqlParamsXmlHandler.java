/*
 * Converts MySqlPluginParams to and from child elements of a given XML DOM node, using helper
 * methods inherited from XmlConfigStore. writeConfig appends one element per setting, with a
 * padding node from extraPadding before each and a shorter one at the end. readConfig reads the
 * values back, with defaults for missing ones. The password is written through
 * TextCodec.encryptPadded with an encrypted="true" attribute, and on reading it passes through
 * decryptPadded only when that attribute says true.
 */
package com.velronia.syncrify.client.plugin.mysql;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import app.config.XmlConfigStore;
import app.util.TextCodec;

public class MySqlParamsXmlHandler extends XmlConfigStore {
	
	public void writeConfig (Document doc, Node rootNode, MySqlPluginParams p) {
		// Sets the inherited document field before the helper calls below are made.
		document = doc;
		int PAD_SIZE = 6;
		
		// Write the connection parameters
		Element aNode;
		
		aNode = doc.createElement ("friendlyName");
		aNode.appendChild(document.createTextNode(p.getFriendlyName()));
		rootNode.appendChild(extraPadding(PAD_SIZE));
		rootNode.appendChild(aNode);
		
		aNode = doc.createElement ("databaseName");
		aNode.appendChild(document.createTextNode(p.getDatabaseName()));
		rootNode.appendChild(extraPadding(PAD_SIZE));
		rootNode.appendChild(aNode);
		
		aNode = doc.createElement ("fileLocation");
		aNode.appendChild(document.createTextNode(p.getFileLocation()));
		rootNode.appendChild(extraPadding(PAD_SIZE));
		rootNode.appendChild(aNode);
		
		aNode = doc.createElement ("sqlserverHost");
		aNode.appendChild(document.createTextNode(p.getHostName()));
		rootNode.appendChild(extraPadding(PAD_SIZE));
		rootNode.appendChild(aNode);
		
		aNode = doc.createElement ("sqlserverPort");
		// Written through getPort, so a zero or negative port is stored as 3306.
		aNode.appendChild(document.createTextNode(p.getPort()+""));
		rootNode.appendChild(extraPadding(PAD_SIZE));
		rootNode.appendChild(aNode);
		
		aNode = doc.createElement ("dbUser");
		aNode.appendChild(document.createTextNode(p.getUserId()));
		rootNode.appendChild(extraPadding(PAD_SIZE));
		rootNode.appendChild(aNode);
		
		aNode = doc.createElement ("dbPwd");
		aNode.appendChild(document.createTextNode(new TextCodec().encryptPadded(p.getPassword(), 10)));
		setAttributeValue(aNode, "encrypted", "true");
		rootNode.appendChild(extraPadding(PAD_SIZE));
		rootNode.appendChild(aNode);
		
		aNode = doc.createElement ("autoRestore");
		aNode.appendChild(document.createTextNode(p.isAutoRestore()+""));
		rootNode.appendChild(extraPadding(PAD_SIZE));
		rootNode.appendChild(aNode);
		
		aNode = doc.createElement ("enabled");
		aNode.appendChild(document.createTextNode(p.isEnabled()+""));
		rootNode.appendChild(extraPadding(PAD_SIZE));
		rootNode.appendChild(aNode);
		
		aNode = doc.createElement ("retainWorkFiles");
		aNode.appendChild(document.createTextNode(p.isRetainWorkFiles()+""));
		rootNode.appendChild(extraPadding(PAD_SIZE));
		rootNode.appendChild(aNode);
		
		// The closing padding after the last element is one shorter, PAD_SIZE-1 = 5.
		rootNode.appendChild(extraPadding(PAD_SIZE-1));
	}
	
	/**
	 * Reads each setting from the children of rootMySqlConfigNode. Missing values fall back to
	 * port 3306, autoRestore false, enabled true and retainWorkFiles true. The flags become true
	 * only for the exact text "true", so "TRUE" or "yes" read as false.
	 */
	public void readConfig (Document document, Node rootMySqlConfigNode, MySqlPluginParams p) {
		this.document = document;
		
		p.setDatabaseName (getEmbeddedNodeValue(rootMySqlConfigNode, "databaseName"));
		p.setFileLocation (getEmbeddedNodeValue(rootMySqlConfigNode, "fileLocation"));
		p.setFriendlyName (getEmbeddedNodeValue(rootMySqlConfigNode, "friendlyName"));
		p.setHostName     (getEmbeddedNodeValue(rootMySqlConfigNode, "sqlserverHost"));
		p.setPort         (getEmbeddedNodeValueInt(rootMySqlConfigNode, "sqlserverPort", 3306));
		
		// Read as stored first; the block below replaces it with the decrypted text when the
		// element is marked encrypted.
		p.setPassword     (getEmbeddedNodeValue(rootMySqlConfigNode, "dbPwd"));
		p.setUserId       (getEmbeddedNodeValue(rootMySqlConfigNode, "dbUser"));
		
		p.setAutoRestore       (getEmbeddedNodeValue(rootMySqlConfigNode, "autoRestore", "false").equals("true"));
		p.setEnabled       (getEmbeddedNodeValue(rootMySqlConfigNode, "enabled", "true").equals("true"));
		p.setRetainWorkFiles   (getEmbeddedNodeValue(rootMySqlConfigNode, "retainWorkFiles", "true").equals("true"));
		
		// If a node is encrypted, we need to decrypt it
		Node node = goDeepAndGetElementNode(rootMySqlConfigNode, "dbPwd", 3);
		if (node != null) {
			StringBuffer val = new StringBuffer();
			// A dbPwd element without the attribute, or with any value other than "true", keeps
			// its text unchanged, so a password written in clear in the file is used directly.
			if (getAttributeValue (node, "encrypted", val) && val.toString().trim().equals("true")) {
				p.setPassword(new TextCodec().decryptPadded(p.getPassword(), 10));
			}// if encrypted
		}// if node != null
	}
}
