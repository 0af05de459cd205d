package http.request;

import http.HttpRequest;

/**
 * An HTTP GET request.
 */
public class GetRequest extends HttpRequest {

	public GetRequest(String url) {
		super("GET", url);
	}
}
