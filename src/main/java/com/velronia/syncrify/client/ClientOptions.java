package com.velronia.syncrify.client;

/**
 * Plain holder of one option's flags and label, with public fields and no checks.
 */
public class ClientOptions {
    public boolean 	enabled;		// Enabled? yes/no
    public boolean 	secure;			// Secure? yes/no
    public String	label;			// Meaningful note or descritpion
}
