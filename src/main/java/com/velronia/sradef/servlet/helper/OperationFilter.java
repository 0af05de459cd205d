package com.velronia.sradef.servlet.helper;

import javax.servlet.http.HttpServletRequest;

/**
 * Works out the operation of a request in place of its "operation" parameter.
 * The class is named by operationFilter in StaticConfig.xml (see Worker).
 */
public interface OperationFilter {
	/** @return the operation to run for the request */
	String filter(HttpServletRequest request);
}
