/*
 * Receives a report of a count tied to a numeric source and its text.
 */
package app.net;

public interface ReportListener {
    void report (int source, String sourceText, int count);
}
