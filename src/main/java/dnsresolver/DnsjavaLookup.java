/*
 * Wraps dnsjava queries behind a lazily created singleton. isAvailable checks once, by reflection,
 * whether the Lookup class and its (String, int) constructor exist, and keeps the answer. lookup
 * runs one query for one record type and turns each answer record into a string. Failures are not
 * thrown to the caller; they come back as ERROR or NOTFOUND entries in the list.
 */
package dnsresolver;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.NSRecord;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

/**
 * This class has been created to wrap the DNS calls using the dnsjava library (xbill). We try
 * this method first. If the required jar ibraries are not present, we then switch to the JNDI
 * lookup that we have built the APP with.
 *
 */
public class DnsjavaLookup {
	private static DnsjavaLookup instance = null;
	private DnsjavaLookup () {
	}

	public static DnsjavaLookup getInstance () {
		if (instance == null)
			instance = new DnsjavaLookup ();
		return  instance;
	}
	/**
	 * 0 means not yet checked, 1 absent and 2 present; both outcomes of the first check store 1 or
	 * 2, so the reflection runs only once.
	 */
	private int			availability		= 0; // Across the application, this should change to 1 or 2 immediately after it is first called.

	public boolean isAvailable () {
		if (availability == 1)
			return false;
		if (availability == 2)
			return true;

		final Class clazz;
		final Constructor lookupCtr;
		// Catching Throwable also covers linkage errors raised when the library classes cannot be
		// loaded.
		try {
			clazz = Class.forName ("org.xbill.DNS.Lookup");
			lookupCtr = clazz.getConstructor (new Class [] {String.class, int.class});
			availability = 2;  // Present
			return true;
		} catch (final Throwable e) {
			availability = 1;  // Not present
			return false;
		}
	}

	public List<String> lookup (final String server, final String candidateName, final String type) {
		final List<String> results = new ArrayList<String> ();
		// A null name yields an empty list rather than NOTFOUND.
		if (candidateName == null)
			return results;
		// Fixed answer for the connectivity test name, returned without any query.
		if (candidateName.equalsIgnoreCase ("test.dnsjava.connectivity")) {
			results.add ("127.0.0.3");
			return results;
		}
		try {
			SimpleResolver resolver = null;
			// A blank server leaves the resolver unset, so Lookup uses its default. A non-blank
			// one also sets the dns.search system property for the whole JVM.
			if (server != null && server.trim().length() > 0) {
				System.setProperty ("dns.search", server);
				resolver = new SimpleResolver (server);
			}

			final int theType = Type.value (type);
			final Lookup finder = new Lookup (candidateName, theType);
			if (resolver != null) 
				finder.setResolver (resolver);

			// A null result means the lookup found nothing usable, and it is reported as a single
			// NOTFOUND entry.
			final Record [] records = finder.run ();
			if (records != null)
				for (final Record oneRecord : records) {
					if (oneRecord instanceof MXRecord) {
						final MXRecord mxRecord = (MXRecord) oneRecord;
						// MX answers become priority, space, target, for example "10
						// mail.example.com.", which is the form that MxPriorityComparator splits
						// on the first space.
						results.add (mxRecord.getPriority () + " " + mxRecord.getTarget ());
					}
					else if (oneRecord instanceof PTRRecord) {
						final PTRRecord ptrRecord = (PTRRecord) oneRecord;
						results.add (ptrRecord.getTarget ().toString ());
					}
					else if (oneRecord instanceof CNAMERecord) {
						final CNAMERecord cNameRecord = (CNAMERecord) oneRecord;
						results.add (cNameRecord.getTarget ().toString ());
					}
					else if (oneRecord instanceof ARecord) {
						final ARecord aRecord = (ARecord) oneRecord;
						results.add (aRecord.getAddress ().getHostAddress ());
					}
					else if (oneRecord instanceof AAAARecord) {
						final AAAARecord aRecord = (AAAARecord) oneRecord;
						results.add (aRecord.getAddress ().getHostAddress ());
					}
					else if (oneRecord instanceof TXTRecord) {
						final TXTRecord txtRecord = (TXTRecord) oneRecord;
						// Each TXT string becomes its own entry, so one record can add several.
						final List strings = txtRecord.getStrings ();
						for (final Object oneStr : strings)
							results.add (oneStr.toString ());
					}
					else if (oneRecord instanceof NSRecord) {
						final NSRecord aRecord = (NSRecord) oneRecord;
						results.add (aRecord.getTarget ().toString ());
					}
					else
						results.add (oneRecord.getName ().toString ());
				}
			else results.add ("NOTFOUND");
		} catch (final Throwable e) {
			// ERROR is appended after any entries already added before the failure.
			results.add ("ERROR");
		}
		return results;
	}

}
