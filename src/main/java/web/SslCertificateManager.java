package web;

import app.config.XmlConfigStore;
import config.AppConfig;
import app.util.CommonUtils;
import app.util.ExtensionFileFilter;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.embeddedtc.TomcatSSLConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SslCertificateManager extends XmlConfigStore {

/**
 * Strips the four-character extension (such as ".new") from a new certificate file name.
 */
public static String toActualFileName (String aNewFile) {
// Example: "server.pem.new" becomes "server.pem".
return CommonUtils.truncateEnd(aNewFile, 4);
}

private static SslCertificateManager instance = null;

public static SslCertificateManager getInstance() {
if (instance == null) {
instance = new SslCertificateManager();
}
return instance;
}

private List<SslCertEntry> certConfigs = new ArrayList<SslCertEntry>();

private long lastModifiedTime = 0;

    /**
     * Runs once per singleton, so pending ".new" files are moved into place only at first use.
     */
    private SslCertificateManager() {
          loadConfigFile();
          renameNewCertFiles();
    }

private void renameNewCertFiles() {
ExtensionFileFilter filter = new ExtensionFileFilter();
filter.addAcceptedExtension(".new");

// Relative to the working directory; null when the folder is missing or unreadable.
File[] newFiles = new File("htdocs/sslCert").listFiles(filter);
if (newFiles != null) {
File actualFile;
for (File aNewFile : newFiles) {
actualFile = new File("htdocs/sslCert", toActualFileName(aNewFile.getName()));

// Delete the existing file. Otherwise, rename won't work.
actualFile.delete();

// Rename the new file
aNewFile.renameTo(actualFile);
}
}
}

public int copyConfigs(List<TomcatSSLConfig> configs) {
// Appends without clearing the target list and hands over the same entry objects; the return value
// counts only those added.
configs.addAll(certConfigs);
return certConfigs.size();
}

/**
* Returns a File object for the XML file that stores the definition of the certificates.
* It is in the configuration folder.
*/ 
public static File getConfigFile() {

return new File(AppConfig.getInstance().getConfigPath(), "sslCertificates.xml");
}

private void loadConfigFile() {

File theFile = getConfigFile(); 

// SSL Certificates file may not exist, thus this is OK
if (!theFile.exists()) {
// With no file the certificate list stays empty.
return;
}

// If we fail reading the file, bail out
if (!readConfigFile(theFile)) {
LoggingFW.log(40000, this, "Unable to read " + theFile);
return;

} else {
// Recorded only after a successful read.
lastModifiedTime = theFile.lastModified();
}

Node holdersNodes = goDeepAndGetElementNode("SSLCerts", 2);
if (holdersNodes != null) {
Node candidate;
NodeList children = holdersNodes.getChildNodes();

for (int i = 0; i < children.getLength(); i++) {
candidate = children.item(i);

// Text and whitespace nodes between certificate elements are skipped.
if (candidate.getNodeType() == Node.ELEMENT_NODE) {
SslCertEntry oneHolder = new SslCertEntry();

oneHolder.hostName = getEmbeddedNodeValue(candidate, "HostName");
oneHolder.certType = getEmbeddedNodeValue(candidate, "CertType");
oneHolder.fileName = getEmbeddedNodeValue(candidate, "FileName");
oneHolder.ciphers = getEmbeddedNodeValue(candidate, "Ciphers");
oneHolder.password = getEmbeddedPassword(candidate, "Password");
// Defaults to 0 when IssuedOn is absent.
oneHolder.issuedOn = getEmbeddedNodeValueLong(candidate, "IssuedOn", 0);

certConfigs.add(oneHolder);
}
}
}
}
}
