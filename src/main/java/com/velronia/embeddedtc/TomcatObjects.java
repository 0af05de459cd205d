package com.velronia.embeddedtc;

import org.apache.catalina.Context;

///
// Keeps the objects of the running web server that other parts of the application reach for: the
// web application context and the EmbeddedTomcat8 that started it.
///

public class TomcatObjects {

	private static TomcatObjects instance = null;
	
	private Context theContext = null;
	private EmbeddedTomcat8 tomcat = null;

	private TomcatObjects() {
	}

	public static synchronized TomcatObjects getInstance() {
		if (instance == null) {
			instance = new TomcatObjects();
		}
		return instance;
	}

	public Context getTheContext() {
		return theContext;
	}

	public void setTheContext(Context theContext) {
		this.theContext = theContext;
	}

	public void setTomcat(EmbeddedTomcat8 tomcat) {
		this.tomcat = tomcat;
	}
}
