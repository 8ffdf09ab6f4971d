<%@ page contentType="text/html; charset=UTF-8" import="com.calvodex.servicedesk.security.XSSEncoder" %>
<%! private static String enc(Object value) { return value == null ? "" : XSSEncoder.getInstance().encodeXML(value.toString()); } %>
<html>
<head><title>Remote tools</title></head>
<body>
<h1>Remote tools</h1>
<p>Action <span id="action"><%= enc(request.getAttribute("action")) %></span>
on workstation <span id="wsName"><%= enc(request.getAttribute("wsName")) %></span>
<% if (request.getAttribute("requestId") != null) { %>for request <span id="requestId"><%= enc(request.getAttribute("requestId")) %></span><% } %></p>
<form method="post" action="DCTools.do">
<input type="hidden" name="operation" value="AssetAction_Post">
<input type="hidden" name="data" value="<%= enc(new org.json.JSONObject().put("action", request.getAttribute("action")).put("wsName", request.getAttribute("wsName"))) %>">
<input type="submit" value="Start">
</form>
</body>
</html>
