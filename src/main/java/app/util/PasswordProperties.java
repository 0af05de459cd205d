package app.util;

/**
 * Implemented as a singleton class, reads password properties from
 * the System properties list. After it reads them, it removes them from the 
 * list.
 *
 */



public class PasswordProperties {
	
	private String oldPassword;
	private String newPassword;
	private String cryptoKey;
	
	private static PasswordProperties instance = null;

	/**
	 * The lookup has two levels. The shiftUp results name properties whose values are themselves
	 * the names of the properties that hold the secrets. Both levels are removed afterwards, so
	 * later reads of the system properties find neither.
	 */
	private PasswordProperties(){
        
		// The names of the properties holding the property names are encoded
		String propNameForOldPassword = (new TextCodec()).shiftUp("o.to");
		String propNameForNewPassword = (new TextCodec()).shiftUp("o.`m");
		String cryptoKeyPropName = (new TextCodec()).shiftUp("o.rv");
		
		String one = System.getProperty(propNameForOldPassword);
		String two = System.getProperty(propNameForNewPassword);
		String three = System.getProperty(cryptoKeyPropName);
		
		oldPassword = System.getProperty(one);
		newPassword = System.getProperty(two);
		cryptoKey = System.getProperty(three);

        // Remove the referenced properties
        System.getProperties().remove(propNameForOldPassword);
        System.getProperties().remove(propNameForNewPassword);
        System.getProperties().remove(cryptoKeyPropName);
		
        System.getProperties().remove(one);
        System.getProperties().remove(two);
        System.getProperties().remove(three);
	}
	
	
	/**
	 * The first call reads and clears the properties. Later calls reuse that instance.
	 */
	public static PasswordProperties getInstance(){
		if (instance == null) {
			
			instance = new PasswordProperties();
		}

		return instance;
	}
	
	
	
	public String getNewPassword(){
		return oldPassword;
	}

	
	public String getCryptoKey(){
		return newPassword;
	}
}
