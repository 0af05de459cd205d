/*
 * Reads key=value settings from skin.dat in the configuration folder once, when the shared
 * instance is built, and serves them by name through getSetting. When the file exists, known keys
 * are also copied into fields, and each field defaults to an empty string if its key is absent.
 */
package web;

import config.AppConfig;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public class SkinConfig {

private String companyCopyright;
private String companyName;
private String companyUrl;
private String webUrl;
private String phoneSales;
private String phoneSupport;
private String phoneGeneral;
private String fax;
private String address1;
private String address2;
private String city;
private String state;
private String zip;
private String country;
private String emailSupport;
private String emailSales;
private String hostDomainName;
private String hostSiteName;
private String hostSiteSlogan;

/**
 * Created before the file check, so getSetting never meets a null map; with skin.dat missing every
 * lookup yields "".
 */
private Properties properties;

private static SkinConfig instance = null; 

public static SkinConfig getInstance() {
if (instance == null) {
instance = new SkinConfig();
}
return instance;
}

/**
 * Loading runs only here, so later changes to skin.dat are not seen by the shared instance.
 */
private SkinConfig() {
loadSkin();
}

public String getSetting(String variableName) {
return properties.getProperty(variableName, "");
}

private void loadSkin() {
// Plain concatenation, so the config path must end with a separator for skin.dat to be looked up
// inside that folder.
File skinFile = new File(AppConfig.getInstance().getConfigPath() + "skin.dat");
properties = new Properties();

if (skinFile.exists()) {

// Load the properties file
try {
FileReader skinFileReader = new FileReader(skinFile);
properties.load(skinFileReader);
} catch (IOException e) {
// After a logged read failure the copies below still run, so any key that was not loaded falls
// back to "".
LoggingFW.log(40000, this, e.getMessage(), e);
}

// Copy the known properties into fields
address1 = properties.getProperty("address1", ""); 
address2 = properties.getProperty("address2", "");
city = properties.getProperty("city", "");
companyCopyright = properties.getProperty("companyCopyright", "");
companyName = properties.getProperty("companyName", "");
companyUrl = properties.getProperty("companyUrl", "");
country = properties.getProperty("country", "");
emailSales = properties.getProperty("emailSales", "");
emailSupport = properties.getProperty("emailSupport", "");
fax = properties.getProperty("fax", "");
hostDomainName = properties.getProperty("hostDomainName", "");
hostSiteName = properties.getProperty("hostSiteName", "");
hostSiteSlogan = properties.getProperty("hostSiteSlogan", ""); 
phoneGeneral = properties.getProperty("phoneGeneral", ""); 
phoneSales = properties.getProperty("phoneSales", ""); 
phoneSupport = properties.getProperty("phoneSupport", ""); 
state = properties.getProperty("state", ""); 
webUrl = properties.getProperty("webUrl", ""); 
zip = properties.getProperty("zip", ""); 
} else {
// The fields are left null on this branch, unlike the empty strings set when the file exists.
LoggingFW.log(40000, this, "Skin.dat file NOT found.");
}
}

}
