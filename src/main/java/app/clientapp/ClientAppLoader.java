package app.clientapp;

import app.config.XmlConfigStore;
import config.AppConfig;
import jarloader.JarClassLoader;
import model.ServiceDefinition;
import app.util.CommonUtils;
import app.util.ExtensionFileFilter;
import app.util.ZipArchiver;
import web.SiteResolver;
import com.velronia.syncrify.client.ClientException;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.embeddedtc.EmbeddedTomcat8;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * Below is a sample xml file for ClientMappings.xml. The classes are loaded
 * from the client application's jar file via a separate class loader.
 * <pre>
 &lt;?xml version="1.0" encoding="iso-8859-1"?&gt;
	&lt;requestMappings&gt;
	&lt;requestMap class="a.b.c.def"  operation="MyOp1" secLevel="0" /&gt;
	&lt;requestMap class="g.h.i.jkl" operation="MyOp2" secLevel="0" /&gt;
	&lt;/requestMappings&gt;
 * </pre>
 * </p>
 */
public class ClientAppLoader extends XmlConfigStore
{
	/**
	 * The path is joined without a separator, so the data directory string must end with one for
	 * clientApps to land inside it.
	 */
	private String clientAppsDir = AppConfig.getInstance().getDataDir() + "clientApps";

	// Make this a singleton
	private static ClientAppLoader instance = null;
	/**
	 * Every client application that started is added here; this class only ever adds entries.
	 */
	private List<AppRegistration> appHolders = new ArrayList<AppRegistration>(10);
	
	/**
	 * Constructor, to make this a singleton
	 */
	private ClientAppLoader()
	{

	}
	
	/**
	 * This method returns an instance of a ClientAppLoader
	 * @return the shared ClientAppLoader
	 */
	public static ClientAppLoader getInstance()
	{
		// The instance is created on the first call and reused afterwards.
		if (instance == null) {
			instance = new ClientAppLoader();
		}
		return instance;
	}
	
	/**
	 * Extracts the client applications in the clientApps directory and loads
	 * the one of every directory that names an existing site.
	 * 
	 * @param workerList  
	 */
	public void loadClientApps(HashMap<String, ServiceDefinition> workerList)
	{
		File clientAppDir = new File (clientAppsDir) ;
		// With no clientApps directory, nothing is extracted or loaded.
		if (!clientAppDir.exists()) {
			return;
		}
		
		// Extract all of the .zip files contained within the  
		// clientApps directory. 
		this.extractClientAppJars (clientAppDir);
	
		// Get a listing of all of the directory names under the clientApps
		// directory. Each diretory name represents a site name.
		File[] appsDirectories = clientAppDir.listFiles();
		// Extraction has already run, so folders created from zip files are in this listing. Plain
		// files such as the zips themselves are skipped below.
		for ( int i=0; i < appsDirectories.length; i++ ) {
					
			File candidate = appsDirectories[i];			
			if (candidate.isDirectory() ) { 
				// A directory is loaded only when its name matches an existing site; otherwise it
				// stays on disk and is only logged.
				boolean found = SiteResolver.getInstance().siteExists(candidate.getName());
				if (found) {
					loadClientApp( workerList, appsDirectories[i]);
				} else {
					LoggingFW.log(20000, this, "Skipping " 
							+ candidate.getName()  + ". No site by that name exists on the server");
				}
			} 
		}
	}
	
	/**
	 * Loads the client app contained within the appDir directory
	 * @param workerList
	 * @param appDir
	 */
	private void loadClientApp(HashMap<String, ServiceDefinition> workerList, File appDir)
	{		
		// Make sure that the client application exists
		// The jar file name, is exactly the same as the directory name 
		String jarFileName = appDir.getAbsolutePath() + CommonUtils.fileSeparator 
				+ appDir.getName() + ".jar";
		// The jar must carry its directory's name, e.g. clientApps/shop/shop.jar. Without it the
		// directory is skipped.
		if (!(new File(jarFileName)).exists()) {
			LoggingFW.log(40000, this, "Wanted to load a client application from " 
					+ appDir.getAbsolutePath() + ", but " + jarFileName + " was NOT found. "
					+ "Will skip loading the application. ");
			return;
		}
		
		// Each client jar gets its own loader, built from the jar path and the class loader of the
		// embedded Tomcat class.
		JarClassLoader jarLoader = new JarClassLoader( jarFileName, 
				EmbeddedTomcat8.class.getClassLoader() );
	
		// Without ClientMappings.xml there is nothing more to load
		String mappingFile = appDir.getAbsolutePath() + CommonUtils.fileSeparator
				+ "ClientMappings.xml";
		if (!(new File(mappingFile)).exists()) {
			return;
		}

		// The inherited document is walked below only when the file was read.
		boolean success = readConfigFile(mappingFile );
		if (!success) {
			return;
		}	

		try {			
			// Only direct children of the root are examined. Text, comments and elements other
			// than requestMap are ignored.
			NodeList children = document.getDocumentElement().getChildNodes();
			int numChildren = children.getLength();
			ServiceDefinition aHolder;
			String className;
			for (int i=0; i < numChildren; i++) {
				Node candidate = children.item(i);
				if (candidate.getNodeType() == Node.ELEMENT_NODE) {
					Element aRequest = (Element)candidate;
					if (candidate.getNodeName().equals("requestMap")) {
						aHolder = new ServiceDefinition();
						
						className = aRequest.getAttribute("class");
						
						aHolder.setClassName( className );
						aHolder.setOperation( aRequest.getAttribute("operation") );
						aHolder.setSecLevel ( aRequest.getAttribute("secLevel") );
						aHolder.setCustomClassLoader(jarLoader);
						
						ClientApplication capp = null; 
						AppRegistration appHolder = new AppRegistration();
						
						// A failure to load, instantiate, cast or start the class skips only this
						// entry. The remaining requestMap elements are still processed.
						try {							
							// The class is loaded through the jar's own class loader
							Class<?> jClass = jarLoader.loadClass( aHolder.getClassName() , true);
							// newInstance needs a no-argument constructor. A class that does not
							// implement ClientApplication fails the cast.
							capp = (ClientApplication)jClass.newInstance();
							
							// Call the start method to let the class know that it is starting
							capp.start();
							
							LoggingFW.log(20000, this, "Just called serverStarting for "
									+ appDir.getName());					
							
							// Registered only after start returned. A later entry with the same
							// operation replaces this one, even one from another app.
							workerList.put( aHolder.getOperation()  , aHolder);

							// The site name is stored lower-cased, e.g. directory Shop becomes
							// shop.
							appHolder.setSiteName(appDir.getName().toLowerCase());
							appHolder.setOperation(aHolder.getOperation());
							appHolder.setSecLevel(aHolder.getSecLevel()); 
							appHolder.setApplication(capp);
							appHolders.add(appHolder);
							
						} catch  (Exception ex) {
							LoggingFW.log(40000, this, "Unable to load a custom application. " + ex.getMessage(),
									ex);
						}
					}
				}
			}						
		} catch (Exception e) {
			// A failure while walking the document stops this app's remaining entries. Entries
			// already registered stay in workerList.
			LoggingFW.log(40000, this, e.getMessage());
			return;
		}
	}
	
	/**
	 * Go through the clientapps folder, and extract all applications 
	 */
	private void extractClientAppJars(File clientAppDir) 
	{
		// Only .zip files directly in clientApps are extracted.
		ExtensionFileFilter adapter = new ExtensionFileFilter();
		adapter.addAcceptedExtension(".zip");
		File[] appsJars = clientAppDir.listFiles( adapter  );
		
		// This filter then selects the .jsp files in each extracted folder.
		adapter = new ExtensionFileFilter();
		adapter.addAcceptedExtension(".jsp");
		
		for (int i=0; i < appsJars.length; i++) {
			// Get the name of this site. This equates the name of the zip file, 
			// minus the '.zip' 
			String siteName = appsJars[i].getName().substring(0, appsJars[i].getName().length()-4);
			// The zip name minus its four-character extension gives the site, e.g. shop.zip
			// extracts into clientApps/shop/.
			String folder = clientAppDir.getAbsolutePath() + CommonUtils.fileSeparator 
					+ siteName + CommonUtils.fileSeparator; 
			File candidate = new File( folder );
			// An existing folder is reused and is not emptied first.
			if (!candidate.exists()) {
				candidate.mkdirs();
			}
			
			try {
				LoggingFW.log(20000, this, "Extracting client application: " + appsJars[i].getName() );
				ZipArchiver.extractAll( appsJars[i].getAbsolutePath() , folder ); 
				
				
				// Move each CC_ prefixed .jsp file into the site's folder under htdocs/webapps/ROOT,
				// the other .jsp files are removed
				File[] jspFiles = new File(folder).listFiles(adapter);
				for (int j=0; j < jspFiles.length; j++) {
					
					// The target is htdocs/webapps/ROOT plus the site's profile path, relative to
					// the working directory.
					String movedFile = "htdocs/webapps/ROOT" + SiteResolver.getInstance().getProfilePath(siteName) 					
					+ CommonUtils.fileSeparator + jspFiles[j].getName();
					File dest = new File(movedFile);
					if (jspFiles[j].getName().startsWith("CC_")) {
						// The old copy is deleted first, since File.renameTo can fail when the
						// target already exists.
						dest.delete();					
						jspFiles[j].renameTo(dest);
					} else {
						LoggingFW.log(30000, this, "The name for " + jspFiles[j] 
								+ " does not start with CC_. It will be removed.");
						jspFiles[j].delete();
					}
					
				}
				
			} catch (ClientException e) {
				// A failed extraction is logged and the next zip is still processed; the folder
				// created above remains.
				LoggingFW.log(40000, this, e.getMessage(), e);
			}			
		}
	}
}
