<%@ include file="/WEB-INF/Header.jspf" %>
<p>${question}</p>
<p><a href="${empty yesUrl ? yesLink : yesUrl}">Yes</a> <a href="${empty noUrl ? noLink : noUrl}">No</a></p>
<%@ include file="/WEB-INF/Footer.jspf" %>
