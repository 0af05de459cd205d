/*
 * Sorts MX answer strings of the form "priority host" by the number before the first space, lowest
 * first.
 */
package dnsresolver;

import java.util.Comparator;

/**
 * Compare the priority of the MX priority of two MX records.
 */
class MxPriorityComparator implements Comparator {

    public MxPriorityComparator() {
    }

    public int comparePriority(final String mx1, final String mx2) {
	try {
	    final int priority1 = Integer.parseInt(mx1.substring(0, mx1.indexOf(" ")));
	    final int priority2 = Integer.parseInt(mx2.substring(0, mx2.indexOf(" ")));
	    // Strings with no space or no numeric prefix compare as equal; for example, "NOTFOUND"
	    // against "10 a." gives 0.
	    return priority1 - priority2;
	} catch (final Exception ex) {
	    return 0;
	}
    }

    @Override
    public int compare(final Object o, final Object o1) {
	return comparePriority((String) o, (String) o1);
    }
}
