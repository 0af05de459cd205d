<%@ include file="/WEB-INF/Header.jspf" %>
<h2>Delete profile</h2>
<p>${question}</p>
<p><a href="app?p=pwdpyes">Yes, delete it</a> <a href="app">No</a></p>
<%@ include file="/WEB-INF/Footer.jspf" %>
