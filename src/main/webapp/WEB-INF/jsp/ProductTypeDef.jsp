<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.calvodex.servicedesk.security.XSSEncoder" %>
<%! private static String options(Object list) {
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            for (Object[] pair : (List<Object[]>) list) {
                sb.append("<option value=\"").append(pair[0]).append("\">")
                  .append(XSSEncoder.getInstance().encodeXML(String.valueOf(pair[1]))).append("</option>\n");
            }
        }
        return sb.toString();
    } %>
<html>
<head><title>Product types</title></head>
<body>
<p id="tabName"><%= XSSEncoder.getInstance().encodeXML((String) request.getAttribute("tabName")) %></p>
<h1>Product types</h1>
<% if (request.getAttribute("isProductTypeHidden") != null) { %><p id="isProductTypeHidden">Some product types are hidden.</p><% } %>
<form method="post" action="ProductTypeDef.do">
<input type="hidden" name="mode" value="add">
<p>Name <input type="text" name="name"></p>
<p>Description <input type="text" name="description"></p>
<p>Category <select name="category" id="categoryList">
<%= options(request.getAttribute("categoryList")) %></select></p>
<p>Resource type <select name="resourceType" id="resourceTypeList">
<%= options(request.getAttribute("resourceTypeList")) %></select></p>
<input type="submit" value="Add">
</form>
</body>
</html>
