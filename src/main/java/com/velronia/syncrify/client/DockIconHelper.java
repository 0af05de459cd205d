package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.ClientBranding;

import java.awt.Image;
import java.lang.reflect.Method;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Sets the application logo as the icon in the Apple Dock.
 */
public class DockIconHelper {

	/**
     * Sets a new icon in the Apple dock. The Apple specific API is called through
     * reflection.
     */
    public void setDockIcon(){
    	try {
			// The returned logo is either a remote address or a class path resource name; the
			// branch below decides which by its prefix.
			String logo = ClientBranding.getInstance().getAppLogo(256);			
			URL iconURL;
			
			// Only values starting with "http" are fetched over the network; anything else is
			// resolved against the class path.
			if (logo.startsWith("http")){
				iconURL = new URL(logo); // If the image is provided from a remote resource			
				
				// Insuring the reachability. Otherwise, we'll specify a default image.
				if (!isReachable(logo)) {
					iconURL = getClass().getResource("/images/logo256.png");
				}
				
			} else {
				iconURL = getClass().getResource(logo);
			}
			
			Image image = new ImageIcon(iconURL).getImage();			
			
			// The Apple class is looked up by name at run time, so this class still loads where it
			// is absent. Any failure there lands in the catch below and is only logged.
			Class<?> aClass = Class.forName("com.apple.eawt.Application");
			Method aMethod = aClass.getMethod("getApplication");
			Object appInstance = aMethod.invoke(null);			

			aMethod = appInstance.getClass().getMethod("setDockIconImage", Image.class);
			aMethod.invoke(appInstance, image);
		} catch (Throwable e){
			LoggingFW.log(40000, this, "Unable to set icon in Dock. "+ e.getMessage());
		}
    }

	/**
     * Simply tests if the specified URL is reachable.
     * @param theURL
     * @return
     */
    private boolean isReachable(String theURL){
    	
    	try {
    		URL candidate = new URL(theURL);
    		candidate.openStream();
    		return true;
    		
    	} catch (Throwable t) {
    		return false;
    	}
    }
}
