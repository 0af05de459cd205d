<%@ include file="/WEB-INF/Header.jspf" %>
<h2>Getting started</h2>
<p><a href="${vu}" target="_blank">Watch the introduction video</a></p>
<p><a href="app?p=c">Continue</a></p>
<%@ include file="/WEB-INF/Footer.jspf" %>
