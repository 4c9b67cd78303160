<%-- Person-name filter page: the filter box of the patient-name field PNAM (its type's filter, IMFilterPersonName, with the options of the field data file) and, on Apply, the filter string its process made; cFilter passes a last filter string in. --%><%@ page contentType="text/html; charset=UTF-8"
    import="java.util.Properties,mellevex.filters.IMFilter,mellevex.types.IMType,mellevex.util.Helper" %><%@ include file="/WEB-INF/jspf/session.jspf" %><%
    String colid = "PNAM";
    Properties remConf = new Properties();
    remConf.setProperty( "UIName", IMType.getFieldConfProperty( colid, "label", colid ) );
    String counter = IMType.getFieldConfProperty( colid, "OptionsCounter" );
    if( counter != null ) {
        remConf.setProperty( "OptionsCounter", counter );
        for( int i = 0; i < Integer.parseInt( counter.trim() ); i++ )
            remConf.setProperty( "Option_" + i, IMType.getFieldConfProperty( colid, "Option_" + i, "" ) );
    }
    IMFilter filter = IMType.getTypeForColid( colid ).getFilter( 0 );
    String filterString = request.getParameter( "cFilter" );
    if( request.getParameter( "cApply" ) != null )
        filterString = filter.process( colid, request.getParameterMap(), remConf );
%><html>
<head><title>Filter: <%= Helper.htmlEncode( remConf.getProperty( "UIName" ) ) %></title>
<script language="javascript" src="/cases/js/FilterScripts.js"></script>
</head>
<body>
<h2>Filter</h2>
<form method="post" action="filter.jsp">
<table border="0">
<%= filter.input( colid, "", filterString, remConf ) %>
</table>
<input type="submit" name="cApply" value="Apply">
</form>
<% if( filterString != null ) { %>
<p>Filter string of <%= Helper.htmlEncode( remConf.getProperty( "UIName" ) ) %>: <code id="filterString"><%= Helper.htmlEncode( filterString ) %></code><%= filterString.length() == 0 ? " (no filter)" : "" %></p>
<% } %>
</body>
</html>
