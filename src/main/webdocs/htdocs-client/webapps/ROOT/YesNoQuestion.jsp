<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>${qTitle}</title><link rel="stylesheet" href="/client.css"></head>
<body><div class="body">
<h2>${qTitle}</h2>
<p>${qBody}</p>
<p><a href="${yLink}">${yLabel}</a> <a href="${nLink}">${nLabel}</a></p>
</div></body></html>
