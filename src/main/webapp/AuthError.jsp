<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Not authorized</title></head>
<body>
<h1>Not authorized</h1>
<p>You are not authorized to do this.</p>
<% if (request.getAttribute("technicianAllowed") != null) { %><p id="technicianAllowed"><%= request.getAttribute("technicianAllowed") %></p><% } %>
<% if (request.getAttribute("ErrorMsg") != null) { %><p id="ErrorMsg"><%= com.calvodex.servicedesk.security.XSSEncoder.getInstance().encodeXML((String) request.getAttribute("ErrorMsg")) %></p><% } %>
</body>
</html>
