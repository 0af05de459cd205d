<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>500 - Internal server error</title><link rel="stylesheet" href="/client.css"></head>
<body><div class="body"><h2>500 - Internal server error</h2><p>The server could not complete your request. Details have been logged.</p><p><a href="/">Home</a></p></div></body></html>
