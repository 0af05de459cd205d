<%@ include file="/WEB-INF/Header.jspf" %>
<h2>${panelTitle}</h2>
<p>${question}</p>
<p><a href="app?operation=j&amp;st=djl">Yes, show the log</a> <a href="app?p=reload">No</a></p>
<%@ include file="/WEB-INF/Footer.jspf" %>
