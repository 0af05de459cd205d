<%@ include file="/WEB-INF/Header.jspf" %>
<h2>${brandAppName} has been closed</h2>
<p>You can close this window.</p>
<%@ include file="/WEB-INF/Footer.jspf" %>
