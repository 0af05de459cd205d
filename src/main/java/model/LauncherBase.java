/*
 * Base holder for the name of a class to launch and whether to start it in its own thread.
 */
package model;

public class LauncherBase {

	protected String className;
	protected boolean startInNewThread;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setStartInNewThread(boolean startInNewThread) {
		this.startInNewThread = startInNewThread;
	}
}
