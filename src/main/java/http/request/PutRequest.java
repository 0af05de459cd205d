package http.request;

import http.HttpRequest;

/**
 * An HTTP PUT request.
 */
public class PutRequest extends HttpRequest {

	public PutRequest(String url) {
		super("PUT", url);
	}
}
