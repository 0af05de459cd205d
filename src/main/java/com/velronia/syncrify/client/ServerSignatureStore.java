/*
 * Keeps per-server records of a connection URL, a signature string, a support expiry and a web
 * SMTP flag, and persists them to ServerSigs.xml in the client config folder through the
 * XmlConfigStore helpers. The lazily created singleton loads the file once, when it is
 * constructed. storeSignature changes only the in-memory set, and saveSignatures rewrites the
 * whole file from that set, so a caller must save for changes to persist. getConnectionInfo finds
 * a record by URL, ignoring case, and turns it into ServerSettings. The set's equality is on the
 * exact connUrl, while lookups ignore case.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import app.config.XmlConfigStore;
import com.velronia.syncrify.client.ClientException;
import app.util.CommonUtils;
import com.velronia.syncrify.util.ServerSettings;
import java.io.File;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerSignatureStore extends XmlConfigStore {

		/**
		 * Only connUrl takes part in equals and hashCode; the other fields stay mutable and can be
		 * updated in place without disturbing the set.
		 */
		class ServerSignature {
			String connUrl;
			String signature;
			long   supportExpiry;
			long   lastUpdated;
			boolean useWebSmtp;
			
			ServerSignature (String connUrl, String signature, long supportExp, boolean useWebSmtp){
				this.connUrl = connUrl;
				this.signature = signature;
				this.supportExpiry = supportExp;
				this.useWebSmtp = useWebSmtp; 
			}
			
			/**
			 * Compares the URL ignoring case, the signature exactly, and the expiry and SMTP flag;
			 * lastUpdated is excluded, so a fresh timestamp alone never counts as a change.
			 */
			public boolean matchesUrlAndSettings(ServerSignature other){
				if (other == null){
					return false;
				}
				
				if (this.connUrl.equalsIgnoreCase(other.connUrl) && this.signature.equals(other.signature) 
					&& this.supportExpiry == other.supportExpiry && (this.useWebSmtp == other.useWebSmtp) ){
					return true;
				}
				
				return false;
			}

			@Override
			public String toString() {
				return connUrl;
			}

			@Override
			public boolean equals(Object obj) {
				// Case-sensitive, unlike findSignature, so two URLs that differ only in case are
				// separate set members.
				if (obj instanceof ServerSignature){
					ServerSignature other = (ServerSignature) obj;
					return this.connUrl.equals(other.connUrl);
				}
				return false;
			}

			@Override
			public int hashCode() {
				String answer = this.connUrl;
				return answer.hashCode();
			}
		}

		private static ServerSignatureStore instance = null;
		
		private Set<ServerSignature> signatures;


		/**
		 * Loading in the constructor means the first getInstance call already reflects the file on
		 * disk.
		 */
		private ServerSignatureStore() {
			super();
			loadSignatures();
		}

		public static ServerSignatureStore getInstance() {
			if (instance == null) {
				instance = new ServerSignatureStore();
			}
			return instance;
		}

		
		/**
		 * Returns the server settings stored for the given host, or null if nothing is stored
		 * @param host
		 * @return
		 */
		public ServerSettings getConnectionInfo(String host){
			// The host is not normalized here, so it must equal a stored connUrl apart from case.
			ServerSignature candidate = findSignature(host);
			if (candidate == null){
				return null;
			}
			
			ServerSettings ss = new ServerSettings();
			// The signature string is parsed by ServerSettings, while the expiry and SMTP flag
			// come from their own stored fields.
			ss.parseServerData(candidate.signature);
			ss.setSupportExpirationDate(candidate.supportExpiry);
			ss.setUseWebSmtp(candidate.useWebSmtp);
			
			return ss;
		}

		/**
		 * Returns matching server signature if it can find it, returns null if nothing matches
		 * @param host
		 * @return
		 */
		private ServerSignature findSignature(String host){
			// Linear scan that returns the first case-insensitive match in the set's iteration
			// order.
			Iterator<ServerSignature> iter = signatures.iterator();
			ServerSignature candidate;
			while (iter.hasNext()){
				candidate = iter.next();
				if (candidate.connUrl.equalsIgnoreCase(host)){
					return candidate;
				}
			}
			
			return null;
		}

		/**
		 * Inserts the provided signature if no matching entry is found, updates it if it changed.
		 * Returns false if an identical entry is already stored.
		 * @param connUrl
		 * @param signature
		 * @return
		 */
		public boolean storeSignature (String connUrl, String signature, long supportExp, boolean useWebSmtp) throws ClientException {
			try {
				// baseUrl may throw MalformedURLException, which is rethrown below as a
				// ClientException with the same message; lowercasing keeps stored keys consistent
				// for the case-sensitive set.
				String fixedUrl = CommonUtils.baseUrl(connUrl).toLowerCase(); 
				
				ServerSignature newSig = new ServerSignature(fixedUrl, signature, supportExp, useWebSmtp);
				newSig.lastUpdated = System.currentTimeMillis();

				// Lookup uses the normalized base url
				ServerSignature existing = findSignature(fixedUrl);
				// A return of true means the set changed; the change is persisted only when
				// saveSignatures runs.
				if (existing == null){
					signatures.add(newSig);
					return true;
				}

				// For an identical entry, lastUpdated on the stored record is left untouched.
				if (existing.matchesUrlAndSettings(newSig)){
					return false;
				}

				// Signature changed, update the existing one
				existing.lastUpdated 	= newSig.lastUpdated;
				// The record is mutated in place, and connUrl is not changed, so its hash bucket
				// in the set stays valid.
				existing.signature 		= newSig.signature;
				existing.supportExpiry 	= newSig.supportExpiry;
				existing.useWebSmtp		= newSig.useWebSmtp;
				
				return true;
			} catch (MalformedURLException e) {
				throw new ClientException(e.getMessage());
			}
		}
		
		
		/**
		 * Resolved again on each call from the client config folder path.
		 */
		public File getConfigFile(){
			File configFile = new File(ClientEnvironment.getInstance().getConfigFolderPath(), 
				 "ServerSigs.xml");
			return configFile;
		}
		
		public boolean loadSignatures() {
			// The set is reset before reading, so a missing or unreadable file leaves it empty;
			// those cases return false, and every other case returns true.
			signatures = new HashSet<ServerSignature>();
			
			File configFile = getConfigFile();
			if (!configFile.exists()) {
				return false;
			}
			
	 		if (readConfigFile(configFile) == false){
	 			LoggingFW.log(40000, this, "Unable to read " + configFile);
	 			return false;
	 		}

			
			// A file without a SignatureList element loads successfully with no entries.
			Node filterListNode = goDeepAndGetElementNode("SignatureList", 2);
			if (filterListNode == null) {
				return true;
			}

			// Good, it looks like we have a list of server signatures. Load them all

			NodeList filterNodes = filterListNode.getChildNodes();
			for (int i = 0; i < filterNodes.getLength(); i++) {
				filterListNode = filterNodes.item(i);
				// Non-element children, such as whitespace text nodes, are skipped.
				if (filterListNode.getNodeType() == Node.ELEMENT_NODE) {
					String connUrl 			= this.getEmbeddedNodeValue(filterListNode, "ConnUrl",     		"");
					String signature 		= this.getEmbeddedNodeValue(filterListNode, "Signature",   		"");
					// A missing or unparsable SExp value reads as 0.
					long   supportExp 		= CommonUtils.parseLongOrDefault(
												this.getEmbeddedNodeValue(filterListNode, "SExp",   "0"), 0);
					// Only the exact text "true" sets the flag, which matches what saveSignatures
					// writes for a boolean.
					boolean useWebSmtp		= this.getEmbeddedNodeValue(filterListNode, "UseWebSmtp", 		"false").equals("true");
									
					// Loaded records keep a lastUpdated of 0 because the lastUpdated attribute is
					// not read back.
					ServerSignature oneSig = new ServerSignature(connUrl, signature, supportExp, useWebSmtp);

					// If the file holds two entries with the same connUrl, the later one is
					// dropped by the set.
					signatures.add(oneSig);
				}
				
			}
			
			return true;
		}
		
		public boolean saveSignatures() {
			// A fresh document is built each time, so the file is rebuilt only from the current
			// set.
			document 		= createNewDocument();
			Node rootNode 	= document.createElement("ServerSignatures");
			document.appendChild(rootNode);
			
			Node sigList = document.createElement("SignatureList");
			rootNode.appendChild(sigList);
			
			Iterator<ServerSignature> iter = signatures.iterator();
			while (iter.hasNext()) {
				ServerSignature oneSig = iter.next();
				Element aNode = document.createElement("Server");
				aNode.setAttribute("lastUpdated", "" + oneSig.lastUpdated);
				
				addElementWithValue(aNode, "ConnUrl",   oneSig.connUrl);
				addElementWithValue(aNode, "Signature", oneSig.signature);
				addElementWithValue(aNode, "SExp", 		"" + oneSig.supportExpiry);
				addElementWithValue(aNode, "UseWebSmtp",     "" + oneSig.useWebSmtp);

				sigList.appendChild(aNode);
			}
			
			// Returns the result of savePretty for the same file path that loadSignatures reads.
			return this.savePretty(getConfigFile());
		}

}
