/*
 * Chooses and installs a Swing look and feel, and records a control height for it in a static
 * field. A class named by the syncrify.custom.lnf.class property is tried first. Otherwise the
 * use.nimbus.lf, use.metal.lf and use.motif.lf properties pick an installed look and feel by name,
 * and the platform's system look and feel is used when none is requested. Read controlHeight after
 * install, because install may change it.
 */
package com.velronia.syncrify.client;

import javax.swing.UIManager;
import javax.swing.UIManager.LookAndFeelInfo;


/**
 * Installs the Look and Feel used by the client.
 */
public class LookAndFeelInstaller
{
	/**
	 * Because this is null, the property-driven selection below always runs unless the custom
	 * class installs.
	 */
	private static final String lookAndFeelName =  null; 

	public static int controlHeight = 20;

	/**
	 * Try to install appropriate Look and Feel. We first look for custom
	 * L&F class name that is defined using system property called
	 * syncrify.custom.lnf.class.
	 * 
	 * @return true, if successfully installed. False otherwise.
	 */
	public static boolean install() {
		try {
			
		    String customClass = System.getProperty("syncrify.custom.lnf.class");
		    // If the custom class fails to install, the error is printed and the normal selection
		    // runs instead of returning false.
		    if( customClass != null ) {
		    	try {
		    		UIManager.setLookAndFeel( customClass );
		    		return true;
		    	} catch ( Throwable t ) {
		    		System.out.println( "Unable to set custom LNF to " + customClass + ". Error: " + t.getMessage());
		    	}
		    }
		    
			String lnfClassname = lookAndFeelName;
			if (lnfClassname == null) {
				// Each flag is true only when its property is exactly "true".
				boolean useNimbus 	= System.getProperty("use.nimbus.lf", 	"false").equals("true");
				boolean useMetalLNF = System.getProperty("use.metal.lf",  	"false").equals("true");
				boolean useMotif 	= System.getProperty("use.motif.lf", 	"false").equals("true");

				// List the installed Look and Feels
				System.out.println( "----------- Available LNF -----------");
				for( LookAndFeelInfo lnf : UIManager.getInstalledLookAndFeels() ) {
					String lnfName = lnf.getName();
					System.out.println( lnfName + " - Class Name: " + lnf.getClassName());
				}
				System.out.println( "-------------------------------------");
				
				// The height is reset to 20 here. It is raised to 24 only when a requested look
				// and feel is found below.
				controlHeight = 20;
				if ( useNimbus || useMetalLNF || useMotif) {					
					try {
						for (LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
							// The first installed entry that matches any enabled flag wins. For
							// example, with both Nimbus and Metal enabled, the one listed first by
							// UIManager is used.
							if ("Nimbus".equals(info.getName()) && useNimbus ) {
								lnfClassname = info.getClassName();
								controlHeight = 24;
								break;
							} else if ( "Metal".equals(info.getName()) && useMetalLNF) {
								lnfClassname = info.getClassName();
								controlHeight = 24;
								break;
							} else if ("CDE/Motif".equalsIgnoreCase(info.getName()) && useMotif) {
								lnfClassname = info.getClassName();
								controlHeight = 24;
								break;
							}
						}						
					} catch( Exception e ) {
						lnfClassname = UIManager.getSystemLookAndFeelClassName();
						
					}
				} else {
					lnfClassname = UIManager.getSystemLookAndFeelClassName();
				}
			}
			UIManager.setLookAndFeel( lnfClassname );
		} catch (Throwable e) {
			System.err.println("Cannot install " + lookAndFeelName
					+ " on this platform:" + e.getMessage());
			return false;
		}
		return true;
	}

}
