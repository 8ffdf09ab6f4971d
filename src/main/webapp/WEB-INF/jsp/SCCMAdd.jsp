<%@ page contentType="text/html; charset=UTF-8" import="com.calvodex.servicedesk.security.XSSEncoder" %>
<% String edit = (String) request.getAttribute("editSCCM"); %>
<html>
<head><title>SCCM discovery source</title></head>
<body>
<p id="tabName"><%= XSSEncoder.getInstance().encodeXML((String) request.getAttribute("tabName")) %></p>
<h1><%= edit == null ? "Add an SCCM source" : "Edit the SCCM source" %></h1>
<% if (edit != null) { %><p>Source <span id="editSCCM"><%= XSSEncoder.getInstance().encodeXML(edit) %></span>: <a href="SCCMScan.do?action=get&amp;sccmid=<%= XSSEncoder.getInstance().encodeXML(edit) %>">its settings (JSON)</a></p><% } %>
<p>Save with a POST to SCCMScan.do: action=save, <% if (edit != null) { %>sccmid, <% } %>testNow=true|false and sccmConf
{"sccmConf":[{"name":..., "value":...}]} with the settings name, description, hostName, port, dbName,
credId, siteId (-1 for none), schTime (first scan, epoch ms) and repeatFreq (days).</p>
</body>
</html>
