package com.velronia.syncrify.client.plugin.exchange;

import com.velronia.syncrify.client.plugin.prepost.PrePostParams;
import com.velronia.syncrify.client.plugin.prepost.PrePostXmlAdapter;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads and writes the Exchange plugin settings: the Exchange folders followed by the settings of the export script
 */
public class ExchangeXmlAdapter extends PrePostXmlAdapter {

	public void readParams(Document doc, Node parentNode, ExchangePluginParams exchangeParams, PrePostParams scriptParams) {
		this.document = doc;
		exchangeParams.setExchangeInstallDir(getEmbeddedNodeValue(parentNode, "exchangeInstallDir"));
		exchangeParams.setScriptDirPath(getEmbeddedNodeValue(parentNode, "scriptDirPath"));
		exchangeParams.setSharedFolderName(getEmbeddedNodeValue(parentNode, "sharedFolderName"));
		exchangeParams.setSharedFolderPath(getEmbeddedNodeValue(parentNode, "sharedFolderPath"));
		readInto(doc, parentNode, scriptParams);
	}

	public void writeParams(Document doc, Node parentNode, ExchangePluginParams exchangeParams, PrePostParams scriptParams) {
		this.document = doc;
		writeNode(parentNode, "exchangeInstallDir", exchangeParams.getExchangeInstallDir());
		writeNode(parentNode, "scriptDirPath", exchangeParams.getScriptDirPath());
		writeNode(parentNode, "sharedFolderName", exchangeParams.getSharedFolderName());
		writeNode(parentNode, "sharedFolderPath", exchangeParams.getSharedFolderPath());
		writeFrom(doc, parentNode, scriptParams);
	}
}
