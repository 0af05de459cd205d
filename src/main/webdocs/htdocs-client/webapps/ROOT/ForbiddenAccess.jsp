<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>403 - Forbidden</title><link rel="stylesheet" href="/client.css"></head>
<body><div class="body"><h2>403 - Forbidden</h2><p>You are not allowed to see this page.</p><p><a href="/">Home</a></p></div></body></html>
