<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Error</title><link rel="stylesheet" href="/client.css"></head>
<body><div class="body">
<div class="error">${errorMsg}</div>
<% if (request.getAttribute("detailedMsg") != null) { %><pre>${detailedMsg}</pre><% } %>
<p><a href="/">Home</a></p>
</div></body></html>
