/*
 * Adds an error list to the deleted-file and byte totals kept by DeleteStats; addErrors appends to
 * the same list that getErrors returns.
 */
package app.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DeleteResult extends DeleteStats {

	private List<String> errors;

	public DeleteResult(int totalDeletedFiles, long totalBytes) {
		super(totalDeletedFiles, totalBytes);
		errors = new ArrayList<String>();
	}

	public void addErrors(Collection<String> errors) {
		this.errors.addAll(errors);
	}

	/**
	 * @return the errors
	 */
	public List<String> getErrors() {
		return errors;
	}

}
