<%@ include file="/WEB-INF/Header.jspf" %>
<%@ page import="app.util.CommonUtils" %>
<h2>Job log</h2>
<pre><%= CommonUtils.htmlEncode(String.valueOf(request.getAttribute("backupLogStr")), false) %></pre>
<p><a href="app?p=reload">Done</a></p>
<%@ include file="/WEB-INF/Footer.jspf" %>
