package com.velronia.syncrify.client.plugin.baremetal;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.plugin.prepost.PrePostPlugin;
import com.velronia.syncrify.client.plugin.prepost.PrePostXmlAdapter;

import java.io.InputStream;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import app.util.CommonUtils;

/**
 * Bare metal backup (Windows only): before a backup, runs the script of BareMetalParams that images the source
 * drive to the destination drive. The script settings are kept in the inherited PrePostParams.
 */
public class BareMetalPlugin extends PrePostPlugin {
	private BareMetalParams bareMetalParams = new BareMetalParams();

	public BareMetalParams getBareMetalParams() {
		return bareMetalParams;
	}

	public void setBareMetalParams(BareMetalParams bareMetalParams) {
		this.bareMetalParams = bareMetalParams;
	}

	@Override
	public int getPluginType() {
		return 5;
	}

	@Override
	public String getPluginTypeName() {
		return "BareMetal";
	}

	@Override
	public boolean readConfig(Document xmlDoc, Node pluginNode) {
		new Adapter().read(xmlDoc, pluginNode);
		return true;
	}

	@Override
	public boolean writeConfig(Document xmlDoc, Node pluginNode) {
		new Adapter().write(xmlDoc, pluginNode);
		return true;
	}

	@Override
	public String getVersionLabel(boolean isStandalone) {
		InputStream inStream = getClass().getResourceAsStream(isStandalone ? "QuickInfoBareMetal.htm" : "QuickInfoBareMetalNH.htm");
		if (inStream == null) {
			LoggingFW.log(40000, this, "Unable to read QuickInfoBareMetal.htm from JAR");
			return "";
		}
		Hashtable<String, String> replacements = new Hashtable<String, String>();
		replacements.put("PluginType", getPluginTypeName());
		replacements.put("lblFriendlyName", LocalizedManager.getInstance().getMessage("LBL_FRIENDLY_NAME"));
		replacements.put("lblSource", LocalizedManager.getInstance().getMessage("LBL_BARE_METAL_SOURCE"));
		replacements.put("lblDestination", LocalizedManager.getInstance().getMessage("LBL_BARE_METAL_DESTINATION"));
		replacements.put("txtFriendlyName", String.valueOf(getSubfolderName()));
		replacements.put("txtSource", String.valueOf(bareMetalParams.getSourceDrive()));
		replacements.put("txtDestination", String.valueOf(bareMetalParams.getDestinationDrive()));
		return CommonUtils.replaceKeywords(CommonUtils.readString(inStream), replacements, "##");
	}

	/** The drives are stored next to the script settings */
	private class Adapter extends PrePostXmlAdapter {
		void read(Document doc, Node node) {
			this.document = doc;
			bareMetalParams.setSourceDrive(getEmbeddedNodeValue(node, "sourceDrive"));
			bareMetalParams.setDestinationDrive(getEmbeddedNodeValue(node, "destinationDrive"));
			readInto(doc, node, params);
		}
		void write(Document doc, Node node) {
			this.document = doc;
			writeNode(node, "sourceDrive", bareMetalParams.getSourceDrive());
			writeNode(node, "destinationDrive", bareMetalParams.getDestinationDrive());
			writeFrom(doc, node, params);
		}
	}
}
