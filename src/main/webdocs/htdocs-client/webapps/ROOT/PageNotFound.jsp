<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>404 - Page not found</title><link rel="stylesheet" href="/client.css"></head>
<body><div class="body"><h2>404 - Page not found</h2><p>The page you asked for does not exist.</p><p><a href="/">Home</a></p></div></body></html>
