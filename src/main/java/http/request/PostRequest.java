package http.request;

import http.HttpRequest;

/**
 * An HTTP POST request.
 */
public class PostRequest extends HttpRequest {

	public PostRequest(String url) {
		super("POST", url);
	}
}
