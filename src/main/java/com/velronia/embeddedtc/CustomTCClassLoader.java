package com.velronia.embeddedtc;

///
// Holds the class loader that the web applications use as their parent. It is set by the client before the
// web server starts (by reflection, see WebClient.preloader), so that the servlets and handlers see the
// classes of the application, or of the Tomcat libraries loaded at run time.
///

public class CustomTCClassLoader {

	private static CustomTCClassLoader instance = null;
	
	private ClassLoader theLoader = null;

	private CustomTCClassLoader() {
	}

	public static synchronized CustomTCClassLoader getInstance() {
		if (instance == null) {
			instance = new CustomTCClassLoader();
		}
		return instance;
	}

	public ClassLoader getTheLoader() {
		return theLoader;
	}

	public void setTheLoader(ClassLoader theLoader) {
		this.theLoader = theLoader;
	}
}
