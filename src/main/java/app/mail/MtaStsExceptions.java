/*
 * Keeps one lazily created, file-backed list of domains, read from mta-sts-exceptions.txt in the
 * folder named by mta.sts.exception.folder (default config).
 */
package app.mail;

import java.io.File;

import app.util.FileBackedList;

public class MtaStsExceptions extends FileBackedList {

	private static MtaStsExceptions instance = null;
	
	public static MtaStsExceptions getInstance() {
		if( instance == null )
			instance = new MtaStsExceptions();
		return instance;
	}
	
	private MtaStsExceptions() {
		super(false, false, false);
	}

	@Override
	protected File getFile() {
		return new File(System.getProperty("mta.sts.exception.folder", "config"), "mta-sts-exceptions.txt");
	}

	public boolean isListed(String domain) {
		// A missing file means no domain is listed, so nothing is read.
		if( !getFile().exists() )
			return false;
		readIfNecessary();
		return this.containsValue(domain);
	}
	

	
}
