/*
 * Declares callbacks to hide the dialog, show the next job and move the window to x, y.
 */
package jobstatus;

public interface StatusSink {
	
	void hideDialog();
	
	void showNextJob();
	
	void moveTo(int x, int y);

}
