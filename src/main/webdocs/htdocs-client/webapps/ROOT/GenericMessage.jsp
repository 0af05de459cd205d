<%@ include file="/WEB-INF/Header.jspf" %>
<h2>${bodyTitle}</h2>
<div>${bodyMsg}</div>
<%@ include file="/WEB-INF/Footer.jspf" %>
