package com.velronia.syncrify.client.fx;

import javafx.fxml.FXML;
import javafx.scene.web.WebView;

/**
 * Controller of SimpleWebView.fxml: a window that shows one HTML page.
 */
public class SimpleWebViewController {
	@FXML
	private WebView wbContent;

	public void setHtml(String html) {
		wbContent.getEngine().loadContent(html);
	}
}
