/*
 * Declares no methods; the JobStatusDialog constructor takes one as a parameter.
 */
package jobstatus;

public interface StatusListener {
}
