package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.AdminWorker;
import com.velronia.sradef.servlet.helper.WorkerFactory;
import com.velronia.sradef.servlet.helper.WorkerHandler;

/**
 * The handler WorkerFactory creates when an operation cannot be handled: it shows
 * the title and the message on the generic error page.
 */
public class GenericError extends WorkerHandler {
	private String title;
	private String message;

	/** The fallback WorkerMappings.xml names for NoOperationFound; WorkerFactory sets the worker. */
	public GenericError() {
		this(null, WorkerFactory.INVALID_OPERATION, "An invalid operation was specified");
	}

	public GenericError(AdminWorker worker, String title, String message) {
		setWorker(worker);
		this.title = title;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public boolean handle() {
		displayError(title, message);
		return true;
	}
}
