<%-- Error page of every IMGeneralException (IMContextException among them): title, message, return link. --%><%@ page isErrorPage="true" contentType="text/html; charset=UTF-8" import="mellevex.exception.IMContextException, mellevex.exception.IMGeneralException, mellevex.util.Helper, mellevex.util.LocalizedMessage" %><%
    Throwable t = (Throwable)request.getAttribute( "javax.servlet.error.exception" );
    while( t != null && !( t instanceof IMGeneralException ) && t.getCause() != null )
        t = t.getCause();
    IMGeneralException e = (IMGeneralException)t;
    String url = e.getReturnUrl() != null ? e.getReturnUrl() : e.getReturnPage();
%><html>
<head><title><%= Helper.htmlEncode( e.getTitle() ) %></title></head>
<body>
<% if( !( e instanceof IMContextException ) || ( (IMContextException)e ).printHeader() ) { %><h2><%= Helper.htmlEncode( e.getTitle() ) %></h2><% } %>
<h3><font COLOR=red><%= e.getMessage() %></font></h3>
<% if( url != null ) { %><center><a href="<%= Helper.htmlEncode( url ) %>"><%= Helper.htmlEncode( LocalizedMessage.getSimpleMessage( "BUTTON_BACK_TITLE" ) ) %></a></center><% } %>
</body>
</html>
