<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>${brandAppName}</title></head>
<body><p>This browser is too old for ${brandAppName}. Please use a current browser.</p><p><a href="app">Continue anyway</a></p></body></html>
