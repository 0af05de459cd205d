package app.clientapp;

import app.config.XmlConfigStore;
import model.ServiceDefinition;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * This class loads information from CustomMappings.xml.<br/>
 * A sample xml file is shown below for CustomMappings.xml
 * <pre>
&lt;?xml version="1.0" encoding="iso-8859-1"?&gt;
&lt;requestMappings&gt;
	&lt;requestMap class="a.b.c.def"  operation="MyOp1" secLevel="0" /&gt;
	&lt;requestMap class="g.h.i.jkl" operation="MyOp2" secLevel="0" /&gt;
 &lt;/requestMappings&gt;
 * </pre>
 * </p>
 */
public class CustomAppLoader extends XmlConfigStore
{
	// Make this a singleton
	private static CustomAppLoader instance = null;
	/**
	 * Holds each custom application that started; this class only ever adds entries.
	 */
	private List<CustomAppRegistration> appHolders = new ArrayList<CustomAppRegistration>(10);
	
	/**
	 * Constructor, to make this a singleton
	 */
	private CustomAppLoader()
	{

	}
	
	/**
	 * This method returns an instance of a CustomAppLoader
	 * @return the shared CustomAppLoader
	 */
	public static CustomAppLoader getInstance()
	{
		if (instance == null) {
			instance = new CustomAppLoader();
		}
		return instance;
	}
	
	/**
	 * Return false if the file does not exist or if there is an error in the file.
	 *  
	 * @param workerList  
	 * @return boolean
	 */
	public boolean loadCustomApps(HashMap<String, ServiceDefinition> workerList)
	{
		// A relative path, resolved against the process working directory.
		String customMappings = "config/CustomMappings.xml";
		if (!(new File(customMappings)).exists()) {
			return false;
		}

		boolean success = readConfigFile( customMappings);
		if (!success) {
			return false;
		}	

		try {			
			NodeList children = document.getDocumentElement().getChildNodes();
			int numChildren = children.getLength();
			ServiceDefinition aHolder;
			for (int i=0; i < numChildren; i++) {
				Node candidate = children.item(i);
				if (candidate.getNodeType() == Node.ELEMENT_NODE) {
					Element aRequest = (Element)candidate;
					if (candidate.getNodeName().equals("requestMap")) {
						aHolder = new ServiceDefinition();
						
						aHolder.setClassName( aRequest.getAttribute("class") );
						aHolder.setOperation( aRequest.getAttribute("operation") );
						aHolder.setSecLevel ( aRequest.getAttribute("secLevel") );
						
						
						CustomApplication capp = null; 
						CustomAppRegistration appHolder = new CustomAppRegistration();
						
						try {							
							// Loaded with Class.forName, so the class must be on the server's own
							// classpath rather than in a client jar.
							capp = (CustomApplication)Class.forName( aHolder.getClassName() ).newInstance();
							capp.start();
							// isEnabled is asked only after start, and its result is stored as the
							// definition's skip-validation setting.
							aHolder.setSkipValidation( capp.isEnabled() );
														
							// A definition already stored under the same operation name is
							// replaced.
							workerList.put( aHolder.getOperation(), aHolder);
							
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
			// True even when every entry failed. False comes only from a missing or unreadable
			// file or a failure while walking the document.
			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
	}
}
