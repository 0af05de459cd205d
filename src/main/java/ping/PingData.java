/*
 * Holds the client's report to the server, writes it as an XML document rooted at PingDataC2S
 * through toXml, and reads the server's reply with loadFromXml, using the document handling of
 * XmlConfigStore. Setters fill the outgoing fields before toXml is called. loadFromXml sets only
 * returnCodeS2C, payload and pingId, which the getters then expose. Static helpers convert text to
 * and from Base64 through UTF-8 bytes.
 */
package ping;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

import app.config.XmlConfigStore;
import app.model.SyncProfile;
import app.util.Base64Codec;
import app.util.CommonUtils;

/**
 * Ping data sent from the client to the server, also used to read the
 * server's reply
 */
public class PingData extends XmlConfigStore {

	protected int clientBuildNumber;
	protected String clientId;
	/**
	 * Set when the object is built; toXml does not write it.
	 */
	protected long creationTime = System.currentTimeMillis();
	protected String hostName;
	protected boolean enabled;								// True when client is enabled
	protected boolean fileDiffReportInProgress;
	protected String managedDataResult;
	protected int maxClientThread;
	/**
	 * Starts as an empty string rather than null; loadFromXml replaces it with the reply's payload
	 * element.
	 */
	protected String payload ="";
	protected List<SyncProfile> profiles = new ArrayList<SyncProfile>();
	protected long pingId;
	protected boolean remoteAdminAllowed;
	protected long runningSince;
	/**
	 * Holds 1 until a reply is loaded; loadFromXml uses 0 when the reply lacks this element.
	 */
	protected int returnCodeS2C = 1; // Return code from server to client
	protected String tempPathOnClient;

	protected boolean loaded = false; // Did this data get parsed correctly from the XML?

	public void addProfile(SyncProfile oneProfile) {
		profiles.add(oneProfile);
	}

	public String getManagedDataResult() {
		return managedDataResult;
	}

	public String getPayload() {
		return payload;
	}

	public int getReturnCodeS2C() {
		return returnCodeS2C;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * True when the server's request is a managed one (codes 100000 and above), whose result
	 * (managedDataResult) the server expects back in the very next ping.
	 */
	public boolean isFeedbackExpected() {
		return returnCodeS2C >= 100000;
	}

	public boolean isRemoteAdminAllowed() {
		return remoteAdminAllowed;
	}

	public static String decodeBase64(String input) {
		try {
			// Every Java platform must support UTF-8, so in practice the fallback of returning the
			// input, still Base64, is not reached.
			return new String(Base64Codec.decode(input.toCharArray()), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LoggingFW.log(40000, "PingData", "Unable to find UTF-8. " + e.getMessage());
			return input;
		}
	}

	public static String encodeBase64(String input) {
		try {
			// The text is turned into UTF-8 bytes before encoding, so non-ASCII characters
			// round-trip through decodeBase64.
			return new String(Base64Codec.encode(input.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			LoggingFW.log(40000, "PingData", "Unable to find UTF-8. " + e.getMessage());
			return input;
		}
	}

	/**
	 * Load from a given XML
	 */
	public boolean loadFromXml(String xmlData) {
		// On a parse failure no field changes and loaded stays false.
		if (!readConfig(CommonUtils.stringStream(xmlData)))
			return false;

		// The three reply fields are read by element name from the document that was just parsed.
		setReturnCodeS2C(getEmbeddedNodeValueInt("returnCodeS2C", 0));
		setPayload(getEmbeddedNodeValue("payload"));
		// A value of -100 marks a reply that carried no pingId.
		setPingId(getEmbeddedNodeValueLong("pingId", -100));
		loaded = true; // Loading done
		return true;
	}

	protected void writeProfiles(Node rootNode) {
		// An empty profile list still writes an empty profiles element.
		Node aNode = document.createElement("profiles");
		for (int i = 0; i < profiles.size(); i++) {
			aNode.appendChild(extraPadding(2));
			Node child = document.createElement("profile");

			// Each profile element gets five children in a fixed order (lastRun, nextRun,
			// profileName, serverHost, uid), each preceded by depth-3 padding.
			Node childNode = document.createElement("lastRun");
			childNode.appendChild(document.createTextNode(profiles.get(i).getLastRun() + ""));
			child.appendChild(extraPadding(3));
			child.appendChild(childNode);

			childNode = document.createElement("nextRun");
			childNode.appendChild(document.createTextNode(profiles.get(i).getNextRun() + ""));
			child.appendChild(extraPadding(3));
			child.appendChild(childNode);

			childNode = document.createElement("profileName");
			childNode.appendChild(document.createTextNode(profiles.get(i).getProfileName()));
			child.appendChild(extraPadding(3));
			child.appendChild(childNode);

			childNode = document.createElement("serverHost");
			childNode.appendChild(document.createTextNode(profiles.get(i).getServerHost()));
			child.appendChild(extraPadding(3));
			child.appendChild(childNode);

			childNode = document.createElement("uid");
			childNode.appendChild(document.createTextNode(profiles.get(i).getUid()));
			child.appendChild(extraPadding(3));
			child.appendChild(childNode);

			child.appendChild(extraPadding(2));

			aNode.appendChild(child);
		}
		// Adds closing padding inside the profiles element, then padding at root level before the
		// element itself.
		aNode.appendChild(extraPadding(1));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);
	}

	public String toXml() {
		LoggingFW.log(10000, "PingData", "Saving ping data to String");
		// A new document is built on every call, so repeated calls do not add elements to earlier
		// output.
		document = createNewDocument();
		Node rootNode = document.createElement("PingDataC2S");
		document.appendChild(rootNode);
		Node aNode = document.createElement("hostName");
		aNode.appendChild(document.createTextNode(hostName));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("runningSince");
		aNode.appendChild(document.createTextNode(runningSince + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("maxClientThread");
		aNode.appendChild(document.createTextNode(maxClientThread + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("tempPathOnClient");
		aNode.appendChild(document.createTextNode(tempPathOnClient));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("clientBuildNumber");
		aNode.appendChild(document.createTextNode(clientBuildNumber + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("enabled");
		aNode.appendChild(document.createTextNode(enabled + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("remoteAdminAllowed");
		aNode.appendChild(document.createTextNode(remoteAdminAllowed + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("fileDiffReportInProgress");
		aNode.appendChild(document.createTextNode(fileDiffReportInProgress + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("clientId");
		// A null clientId is written as an empty element.
		aNode.appendChild(document.createTextNode(clientId == null ? "" : clientId));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("pingId");
		aNode.appendChild(document.createTextNode(pingId + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("managedDataResult");
		// CDATA keeps characters such as < and & in the result from being read as markup.
		aNode.appendChild(document.createCDATASection(managedDataResult));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		// Profiles are appended after managedDataResult as the last child of the root.
		writeProfiles(rootNode);

		// Adds padding before the root's closing tag.
		rootNode.appendChild(extraPadding(0));

		return saveDocumentToString();
	}

	public void setClientBuildNumber(int clientBuildNumber) {
		this.clientBuildNumber = clientBuildNumber;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setRunningSince(long clientRunningSince) {
		runningSince = clientRunningSince;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Written as CDATA by the next toXml call.
	 */
	public void setManagedDataResult(String managedDataResult) {
		this.managedDataResult = managedDataResult;
	}

	public void setMaxClientThread(int maxClientThread) {
		this.maxClientThread = maxClientThread;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	public void setPingId(long pingId) {
		this.pingId = pingId;
	}

	public void setRemoteAdminAllowed(boolean remoteAdminAllowed) {
		this.remoteAdminAllowed = remoteAdminAllowed;
	}

	/**
	 * Values of 100000 or more make isFeedbackExpected return true.
	 */
	public void setReturnCodeS2C(int returnCodeS2C) {
		this.returnCodeS2C = returnCodeS2C;
	}

	public void setTempPathOnClient(String tempPathOnClient) {
		this.tempPathOnClient = tempPathOnClient;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

}
