package jobstatus;

public interface StatusSink {
	
	void refreshJobs();
	
	void clearJobs();
	
	void setStatus(int state, int activeJobCount);

}
