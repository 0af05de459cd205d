package com.velronia.syncrify.client;

/**
 * <b>HOW SUMMING ERRORS AND TOTALS WORK</b><br>
 * Each object keeps information pertaining to a specific intent. For example: a single
 * file being downloaded / Uploaded or a folder being deleted. Each intent can have two
 * states. Either it has been performed or it is yet to be performed which is
 * represented by the variable total. A success adds to the total and number of errors
 * adds to the errors. 
 *
 */
public class TransferStatus {
	/**
	 * Errors are counted apart from total; a failure never raises total.
	 */
	protected int errors;
	protected StringBuffer reasons = new StringBuffer();
	protected int completed;
	/**
	 * -1 means no intent recorded yet (inactive); 0 or more means active.
	 */
	protected int total;

	public TransferStatus() {
		errors = 0;
		completed = 0;
		total = -1;
	}

	public TransferStatus(String errorReason) {
		errors = 0;
		completed = 0;
		total = -1;
		reasons.append(errorReason);
	}

	/**
	 * total starts at 0, so this holder is active and merges its failures upward.
	 */
	public TransferStatus(int failureCount) {
		errors = failureCount;
		completed = 0;
		total = 0;
	}

	/**
	 * Adds the passed status holder into this one. In this object we keep just a 
	 * single state, i.e. the one of the current folder. Deeper folder's results
	 * are merged in here.  
	 * @param deeperHolder
	 */
	public void merge(TransferStatus deeperHolder) {
		// Inactive holders are skipped; reasons are never merged from any holder.
		if (deeperHolder.total == -1) {
			return;
		}
		if (this.total == -1) {
			this.total = 0;
		}
		this.total += deeperHolder.total;
		this.errors += deeperHolder.errors;
		this.completed += deeperHolder.completed;
	}

	public void addReason(String oneReason) {
		reasons.append(oneReason);
	}
	
	public boolean isActive() {
		if (total >= 0) {
			return true;
		}
		return false;
	}
	
	public int getCompleted() {
		return completed;
	}

	public int getTotal() {
		return total;
	}
	
	/**
	 * Use this method when you perform one intent in the folder for which this holder 
	 * is meant for.
	 */
	public void recordSuccess() {
		if (this.total < 0) {
			this.total = 0;
		}
		this.total++;
		this.completed++;
	}

	/**
	 * Same as recordSuccess.
	 */
	public void countSuccess() {
		if (this.total < 0) {
			this.total = 0;
		}
		this.total++;
		this.completed++;
	}
	
	public boolean isComplete() {
		// An inactive holder is never complete, since completed 0 differs from total -1. Total 3,
		// completed 3, errors 0 is complete.
		if (errors == 0 && completed == total) {
			return true;
		}
		return false;
	}
}
