package com.velronia.sradef.handler;

import config.AppConfig;

import com.velronia.sradef.servlet.helper.WorkerHandler;

import web.SiteResolver;

/**
 * The viewPage operation: HtmController (with change.operator.2.viewpage=true) and displayDynamicPage
 * set the request attribute pageId, the short name or number of a page of the content database (MAPPING
 * table). Its file in the dynamic pages folder is shown with its macros expanded (PageContentProcessor).
 */
public class ViewPage extends WorkerHandler {

	@Override
	public boolean handle() {
		Object pageId = request.getAttribute("pageId");
		String siteName = AppConfig.getInstance().isHostBased() ? SiteResolver.getInstance().getVisitorSiteName(request) : null;
		String content = pageId == null ? "" : getPageContents(dbConnection, pageId.toString(), siteName, true);

		// $REDIR_TO() in the page
		if (request.getAttribute("redirToAnotherUrl") != null) {
			sendRedirect(request.getAttribute("redirToAnotherUrl").toString());
		} else if (content.isEmpty()) {
			send404();
		} else {
			displayRawHtml(content);
		}
		return true;
	}
}
