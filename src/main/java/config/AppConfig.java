/*
 * Holds application settings read once from StaticConfig.xml in the config folder of the data
 * directory, exposing them with built-in fallbacks. The first getInstance call creates the
 * singleton and runs loadConfig, which fills the fields through the XmlConfigStore helpers and
 * records startup and cleanup class names. Database getters substitute defaults for missing
 * values, and getDbConnectionUrl composes them into the JDBC URL DatabaseServer uses.
 * getStartupRunnables and getCleanupRunnables create new instances of the recorded classes on each
 * call.
 */
package config;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.config.XmlConfigStore;
import model.LauncherBase;
import app.util.CommonUtils;

public class AppConfig extends XmlConfigStore {
    private String applicationTitle;
    private boolean ajpEnabled;
    private String controllerPath;
    private String dbDriver;
    private String dbPassword;
    private int dbPort;
    private String dbName;
    private String dbShutdownUrl;
    private String dbUrl;
    private String dbUser;
    private int dbType;
    private boolean initializeDbAtStartup;   
    private String perlPath;
    private boolean sslEnabled;
    private String valveClassName;
    private boolean dynamicPages;
    private String dynamicPath;
    private String versionCheckUrl;
    private String patchOneUrl;
    private String patchTwoUrl;    
    private boolean hostBased;
    private String vmParams;
    private boolean rdbmsEnabled;
    /**
     * Filled by loadConfig in document order from the element children of the startups and
     * cleanups nodes; both stay empty when the file is missing.
     */
    private List<LauncherBase> startupClasses = new ArrayList<LauncherBase>(10);   
    private List<LauncherBase> cleanupClasses = new ArrayList<LauncherBase>(10);   
    private String operationFilter;
    
    /**
     * Creates the single instance on first use; the file is read only then, so later changes to it
     * are not picked up.
     */
    public static AppConfig getInstance() {
		if (instance == null) {
			instance = new AppConfig();
		}
		return instance;
	}    
    
    private static AppConfig instance = null;
	
	private AppConfig() {
		loadConfig();
	}
	
    public List<Runnable> getCleanupRunnables() {
		return runInstances(cleanupClasses, "Cleanup");
	}
	
	/**
	 * Instantiates each recorded class by name through its no-argument constructor and keeps only
	 * Runnable instances; a missing class, a non-Runnable class or a constructor failure is logged
	 * with the description and skipped, so the result can be shorter than the list.
	 */
	private List<Runnable> runInstances(List<LauncherBase> listName, String description) {
    	List<Runnable> result = new ArrayList<Runnable>(listName.size());
    	for (int i = 0; i < listName.size(); i++) {
    		LauncherBase holder = listName.get(i);
    		Object newInstance = null;
    		try {
    			newInstance =  Class.forName(holder.getClassName()).newInstance();
    			if (newInstance instanceof Runnable) {
					result.add((Runnable)newInstance);
    			} else {
    				LoggingFW.log(40000, this,
    					description + " class " + holder.getClassName() + " does not implement the Runnable interface");    			
    			}
    		} catch (ClassNotFoundException ex1) {
    			LoggingFW.log(40000, this,
    					description + " class not found. Cannot instantiate " + holder.getClassName());
    		} catch (Exception ex) {
    			LoggingFW.log(40000, this,
    				"Error instantiating " + description + " class. " + holder.getClassName() + ". " + ex.getMessage());
    		}
    	}
    	return result;	
	}
	
	public List<Runnable> getStartupRunnables() {
		return runInstances(startupClasses, "Startup");	
	}
    
    public String getConfigPath() {
    	return getDataDir() + "config" + CommonUtils.fileSeparator;	
    }	
    
    public String getControllerPath() {
        return controllerPath;
    }
    
    /**
     * Resolution order is the sradef.data.path system property, then the SYN_DATA_DIR environment
     * variable, then empty. A non-empty result always ends in a separator: "/opt/data" gets
     * CommonUtils.fileSeparator appended, while "/opt/data/" is returned unchanged. An empty
     * result leaves the paths built from it relative to the working directory.
     */
    public String getDataDir() {
    	// the SYN_DATA_DIR environment variable is the fallback for the sradef.data.path property
    	String envValue = System.getenv("SYN_DATA_DIR");
    	if ( envValue == null) {
    		envValue = "";
    	}
    	String candidate = System.getProperty("sradef.data.path", envValue);   
    	if (candidate.isEmpty()) {
    		return candidate;
    	} else if (candidate.endsWith("/") || candidate.endsWith("\\")) {
    		return candidate;
    	} else {
    		return candidate + CommonUtils.fileSeparator;
    	}			
	}    
    
    public String getDbDriver() {
        if (dbDriver == null || dbDriver.trim().length() == 0) {
            dbDriver = "org.apache.derby.jdbc.ClientDriver"; 
        }       
        return dbDriver;
    }
    
    public String getDbName() {    
        if (dbName == null || dbName.trim().length() == 0) {
            dbName = "Sradef";
        }    
    	return dbName;
    }
    
    public String getDbPassword() {
        // Unlike the driver and name getters, this fallback is returned without being stored in
        // the field.
        if (dbPassword != null && dbPassword.trim().length() != 0) {
            return dbPassword;
        }        
        return "manager";
    }
    
    public int getDbPort() {
        // An unset port of 0 is replaced and stored, so this never returns 0.
        if (dbPort == 0) {
            dbPort = 4401;
        }         
        return dbPort;
    }
        
    public int getDbType() {
        // 0 means unset; 2 is the value that makes DatabaseServer start the network server.
        if (dbType == 0) {
            dbType = 2;
        }    
        return dbType;
    }
    
    public String getDbUrl() {
        if (dbUrl == null || dbUrl.trim().length() == 0) {
            dbUrl = "jdbc:derby://localhost"; //server mode
        } 
        return dbUrl;
    }
     
    public String getDbUser() {
        if (dbUser != null && dbUser.trim().length() != 0) {
            return dbUser;
        }        
        return "system";
    }
    
    public String getDynamicPath() {
        return dynamicPath;
    }  
    
	public String getDbConnectionUrl() {
		if (getDbPort() > 0) {
			return getDbUrl() + ":" + getDbPort() + "/" + getDbName() + ";create=true";
		} 
		return getDbUrl() + "/" + getDbName() + ";create=true";
	}	   
	
    public String getOperationFilter() {
		return operationFilter;
	}	
    
	public File getPatchesDir() {
		// With sradef.static.files.in.user.dir unset or "true" the folder is the relative path
		// "patches"; otherwise it sits under the data directory, which is itself relative when
		// empty.
		String startingPath = System.getProperty("sradef.static.files.in.user.dir", "true").equals("true") ? "" : getDataDir();
		File patchesDir;
		if (startingPath.isEmpty()) {
			patchesDir = new File("patches");
		} else {
			patchesDir = new File(startingPath, "patches");
		}
		return patchesDir;
	}    

	public String getValveClassName() {
		return valveClassName;
	}  
	
	/**
	 * In absolute mode the webrootDir system property overrides everything; otherwise htdocs sits
	 * under the data directory when static files are not kept in the user directory and a data
	 * directory is set, else under user.dir. Relative mode always returns "htdocs".
	 */
	public String getWebrootDir(boolean absolute) {   
		if (absolute) {
			String dataDir = System.getProperty("sradef.static.files.in.user.dir", "true").equals("true") ? "" : getDataDir();       
			if (dataDir != null && dataDir.length() > 0) {
				return System.getProperty("webrootDir", dataDir + "/htdocs");
			} else {
		        return System.getProperty("webrootDir", System.getProperty("user.dir") + "/htdocs");
			}
		} else {
			return "htdocs";
		}
		
	}  
	  
   
    public boolean isDynamicPages() {
		return dynamicPages;
	}
	
    public boolean isHostBased() {
		return hostBased;
	}
	
	public boolean isInitializeDbAtStartup() {
		return initializeDbAtStartup;
	}	
    
    public boolean isRdbmsEnabled() {
		return rdbmsEnabled;
	}
	
    /**
     * Loads configuration from static file
     */
	private boolean loadConfig() {
		// Returns false when the file is absent or cannot be read, leaving every field at its Java
		// default, so rdbmsEnabled stays false and the getters fall back to built-in values.
		String configFileNameAbs = getConfigPath() + "StaticConfig.xml";
		if (!new File(configFileNameAbs).exists()) {
			return false;
		} 
		if (!readConfigFile(configFileNameAbs)) {
			return false;
		}
	
        try {     
        	applicationTitle = getEmbeddedNodeValue("applicationTitle");
            controllerPath = getEmbeddedNodeValue("controllerPath", "FrontController");   	
            // rdbmsEnabled is on for any value except exactly "false", while the other boolean
            // settings below are on only for exactly "true".
            rdbmsEnabled = !getEmbeddedNodeValue("rdbmsEnabled").equals("false");                                 
            vmParams = getEmbeddedNodeValue("vmParams");
            dbDriver = getEmbeddedNodeValue("dbDriver");                           
            dbPassword = getEmbeddedNodeValue("dbPassword");
            dbPort = getEmbeddedNodeValueInt("dbPort", 4401);
            dbName = getEmbeddedNodeValue("dbName");
            dbShutdownUrl = getEmbeddedNodeValue("dbShutdownUrl");
            dbUrl = getEmbeddedNodeValue("dbUrl");          
            dbUser = getEmbeddedNodeValue("dbUser");  
            dbType = getEmbeddedNodeValueInt("dbType", 2);              
            dynamicPages = getEmbeddedNodeValue("dynamicPages").equals("true");
            dynamicPath = getEmbeddedNodeValue("dynamicPath", "dynamicFiles");            
            versionCheckUrl = getEmbeddedNodeValue("versionCheckUrl");
            patchOneUrl = getEmbeddedNodeValue("patchOneUrl");
            patchTwoUrl = getEmbeddedNodeValue("patchTwoUrl");
            operationFilter = getEmbeddedNodeValue("operationFilter");
            hostBased = getEmbeddedNodeValue("hostBased").equals("true");            	
            sslEnabled = getEmbeddedNodeValue("sslEnabled").equals("true");
            ajpEnabled = getEmbeddedNodeValue("ajpEnabled").equals("true");
            initializeDbAtStartup = getEmbeddedNodeValue("initializeDbAtStartup").equals("true");                  
        	valveClassName = getEmbeddedNodeValue("valveClassName");       
        	perlPath = getEmbeddedNodeValue("perlPath");
        	
        	/*
        	 * Search for Startup Classes
        	 */
			Node startupNode = goDeepAndGetElementNode("startups", 3);
			// Each element child becomes one LauncherBase; text and comment nodes between the
			// elements are skipped by the node-type check.
			NodeList children = startupNode.getChildNodes();
			for (int i=0; i<children.getLength(); i++) {
                Node candidate = children.item(i);	
                if (candidate.getNodeType() == Node.ELEMENT_NODE) {
					Element oneStartup = (Element) candidate;	
					LauncherBase startupClass= new LauncherBase();
					startupClass.setClassName(oneStartup.getAttribute("class"));
					// The threaded attribute is compared case-insensitively, so "TRUE" also marks
					// the class to start in a new thread; a missing attribute means false.
					if (oneStartup.hasAttribute("threaded")) {
						startupClass.setStartInNewThread(oneStartup.getAttribute("threaded").equalsIgnoreCase("true"));
					} else {
						startupClass.setStartInNewThread(false);
					}
					startupClasses.add(startupClass);
                }
            }     
			
        	/*
        	 * Search for Cleanup Classes
        	 */
			Node cleanupNode = goDeepAndGetElementNode("cleanups", 3);
			children = cleanupNode.getChildNodes();
			for (int i=0; i<children.getLength(); i++) {
                Node candidate = children.item(i);	
                if (candidate.getNodeType() == Node.ELEMENT_NODE) {
					Element oneCleanup = (Element) candidate;	
					LauncherBase cleanupClass= new LauncherBase();
					cleanupClass.setClassName(oneCleanup.getAttribute("class"));
					// Cleanup classes are never marked to start in a new thread, whatever
					// attributes their elements carry.
					cleanupClass.setStartInNewThread(false);
					cleanupClasses.add(cleanupClass);
                }
            }       		
        	// Reaching this point means every setting and both class lists were read; an exception
        	// earlier is logged by its message and returns false, keeping the settings assigned
        	// before it.
        	return true;        	
        } catch (Exception e) {
        	LoggingFW.log(40000, this, e.getMessage());
        	return false;
        }        
    }   
  

}
