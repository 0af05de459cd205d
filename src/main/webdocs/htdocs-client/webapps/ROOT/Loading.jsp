<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><meta http-equiv="refresh" content="1;url=app"><title>${brandAppName}</title></head>
<body><p>Loading ${brandAppName}... <a href="app">Continue</a></p></body></html>
