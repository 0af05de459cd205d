package ext.driver;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;

import app.util.ExtensionFileFilter;

/**
 * Provides a class loader that can be used to load JDBC drivers from JAR files. Searches
 * for JAR files in the folder given by the ext.libs.path system property. If the property is missing,
 * the extlibs folder in the current working directory is used.
 */
public class ExtensionDriverLoader
{
	private static ExtensionDriverLoader instance = null;
	private URLClassLoader loader;

	/**
	 * Returns the folder that is searched for JAR files
	 */
	
	public static File getExtLibsFolder()
	{
		return new File(System.getProperty("ext.libs.path", "extlibs"));
	}

	/**
	 * Returns the shared instance, creating it on first use
	 */
	
	public static ExtensionDriverLoader getInstance()
	{
		if (instance == null)
		{
			instance = new ExtensionDriverLoader();
		}

		return instance;
	}
	/**
	 * Increased for each JAR URL built and reset to 0 on failure. It adds up across calls.
	 */
	private int loadedJarCount = 0;

	/**
	 * Goes out to the disk and get the JAR files. After that, creates a local ClassLoader so
	 * driver classes can be loaded
	 *
	 */
	
	private ExtensionDriverLoader()
	{
		loadJars();
	}

	/**
	 * Builds an array of URLs, one for each JAR file. Returns null if there are none.
	 *
	 */
	
	private URL [] buildJarUrls()
	{
		File extlibs = getExtLibsFolder();
		if (extlibs.exists() == false) return null;

		ExtensionFileFilter filter = new ExtensionFileFilter();
		filter.addAcceptedExtension(".jar");
		File [] jarFiles = extlibs.listFiles(filter);

		if (jarFiles == null || jarFiles.length == 0)
		{
			return null;
		}

		URL [] answer = new URL[jarFiles.length];
		for (int i=0; i < jarFiles.length; i++)
		{
			try
			{
				answer[i] = jarFiles[i].toURI().toURL();
				this.loadedJarCount ++;
			}
			catch (MalformedURLException e)
			{
				LoggingFW.log(40000, this, "Unable to load JAR file. " + e.getMessage());
				this.loadedJarCount = 0;
				return null;
			}
		}
		return answer;
	}

	/**
	 * Loads the class for the given name
	 *
	 */
	
	public Class<Driver> loadDriverClass(String driver) throws ClassNotFoundException
	{
		if (this.loader == null)	throw new ClassNotFoundException("Class " + driver + " not found. Extension class loader is null");

		Class<Driver> result = (Class<Driver>) Class.forName(driver, true, this.loader);
		return result;
	}

	/**
	 * Creates the class loader if any JAR files are found
	 */
	
	public void loadJars()
	{
		URL [] jarFileUrls = buildJarUrls();
		if (jarFileUrls == null || jarFileUrls.length == 0)
		{
			return;
		}
		this.loader = new URLClassLoader(buildJarUrls(), ClassLoader.getSystemClassLoader());
	}
}
