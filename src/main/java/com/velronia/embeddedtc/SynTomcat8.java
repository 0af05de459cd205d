package com.velronia.embeddedtc;

import org.apache.catalina.startup.Tomcat;

///
// The embedded Tomcat 8.5 instance that EmbeddedTomcat8 configures: connectors, webapps and valves are added
// to it through the standard Tomcat API.
///

public class SynTomcat8 extends Tomcat {
}
