<%@ include file="/WEB-INF/Header.jspf" %>
<h2>Block differential analysis</h2>
<iframe src="app?p=bdwd" style="width: 100%; height: 30em; border: 0"></iframe>
<%@ include file="/WEB-INF/Footer.jspf" %>
