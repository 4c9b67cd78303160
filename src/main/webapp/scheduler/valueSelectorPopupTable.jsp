<%-- Value selector of PopupIDSelectorInputMacro: lists the rows of the table cTable (its ID field cIDField, shown fields cDispField, all of them with cDisplayAll) filtered by cFilter; choosing one puts the ID into the opener's hidden input qe__FFP_<cInputID> and the display text into _FFDP_<cInputID>. Table and fields must be known to the field data. --%><%@ page contentType="text/html; charset=UTF-8"
    import="java.sql.PreparedStatement,java.sql.ResultSet,java.util.ArrayList,java.util.List,java.util.Set,mellevex.exception.IMContextException,mellevex.imsession.IMEnv,mellevex.imtables.IMBaseFieldManager,mellevex.util.Helper,mellevex.util.JSHelper" %><%
    request.setCharacterEncoding( "UTF-8" );
%><%@ include file="/WEB-INF/jspf/session.jspf" %><%
    // opened from edit pages only: it lists rows without the user's restrictions
    if( !imSession.hasRight( mellevex.types.flag.IMTypeur.EDIT_RIGHT ) )
        throw new IMContextException( imSession, "Choosing values needs the edit right.", null, null );
    String table = request.getParameter( "cTable" );
    table = table == null ? "" : table.split( ";" )[0];
    String idField = request.getParameter( "cIDField" );
    String[] dispFields = request.getParameterValues( "cDispField" );
    String inputID = request.getParameter( "cInputID" );
    Set<String> known = IMBaseFieldManager.getColidSet( table );
    if( inputID == null || idField == null || dispFields == null || !known.contains( idField ) )
        throw new IMContextException( imSession, "The value selector needs a known table, its ID field and display fields.", null, null );
    for( String field : dispFields )
        if( !known.contains( field ) )
            throw new IMContextException( imSession, "Unknown field " + Helper.htmlEncode( field ) + " of " + Helper.htmlEncode( table ) + ".", null, null );
    inputID = Helper.URLDecode( inputID );
    boolean displayAll = "true".equals( request.getParameter( "cDisplayAll" ) );
    String filter = request.getParameter( "cFilter" ) == null ? "" : request.getParameter( "cFilter" ).trim();

    StringBuilder sql = new StringBuilder( "SELECT " + IMBaseFieldManager.staticGetDbName( idField ) );
    for( String field : dispFields )
        sql.append( ", " + IMBaseFieldManager.staticGetDbName( field ) );
    sql.append( " FROM " + table );
    if( filter.length() > 0 )
        sql.append( " WHERE " + IMBaseFieldManager.staticGetDbName( dispFields[0] ) + " LIKE ?" );
    sql.append( " ORDER BY " + IMBaseFieldManager.staticGetDbName( dispFields[0] ) + " LIMIT 500" );
    List<String[]> rows = new ArrayList<String[]>();
    try( PreparedStatement ps = IMEnv.getDB().prepareStatement( sql.toString() ) ) {
        if( filter.length() > 0 )
            ps.setString( 1, "%" + filter + "%" );
        try( ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                StringBuilder all = new StringBuilder();
                for( int i = 2; i <= dispFields.length + 1; i++ ) {
                    String v = rs.getString( i );
                    if( v == null || v.length() == 0 ) continue;
                    if( all.length() > 0 ) all.append( ", " );
                    all.append( v );
                }
                String first = rs.getString( 2 );
                rows.add( new String[] { rs.getString( 1 ), displayAll ? all.toString() : ( first == null ? "" : first ), all.toString() } );
            }
        }
    }
%><html>
<head>
<title>Select a value</title>
<script language="JavaScript">
function choose( id, text )
{
    var d = window.opener.document;
    d.getElementById( <%= "\"qe__FFP_" + JSHelper.jsEncode( inputID ) + "\"" %> ).value = id;
    d.getElementById( <%= "\"_FFDP_" + JSHelper.jsEncode( inputID ) + "\"" %> ).value = text;
<% if( "true".equals( request.getParameter( "cDoRefresh" ) ) ) { %>    window.opener.refresh( d.forms[ "saveForm" ], null );
<% } %>    window.close();
}
</script>
</head>
<body>
<form method="get" action="valueSelectorPopupTable.jsp">
<% for( String name : new String[] { "cTable", "cIDField", "cDisplayAll", "cDoRefresh" } )
       if( request.getParameter( name ) != null ) { %><input type="hidden" name="<%= name %>" value="<%= Helper.htmlEncode( request.getParameter( name ) ) %>">
<% } %><input type="hidden" name="cInputID" value="<%= Helper.htmlEncode( Helper.URLEncode( inputID ) ) %>">
<% for( String field : dispFields ) { %><input type="hidden" name="cDispField" value="<%= Helper.htmlEncode( field ) %>">
<% } %><%= Helper.htmlEncode( IMBaseFieldManager.staticGetUiName( dispFields[0] ) ) %>: <input type="text" name="cFilter" value="<%= Helper.htmlEncode( filter ) %>"> <input type="submit" value="Filter">
</form>
<table border=1 cellspacing=0 cellpadding=3>
<tr><th><%= Helper.htmlEncode( IMBaseFieldManager.staticGetUiName( idField ) ) %></th><% for( String field : dispFields ) { %><th><%= Helper.htmlEncode( IMBaseFieldManager.staticGetUiName( field ) ) %></th><% } %></tr>
<tr><td colspan="<%= dispFields.length + 1 %>"><a href="javascript:choose('', '')">(none)</a></td></tr>
<% for( String[] row : rows ) { %><tr><td><a href="javascript:choose(&quot;<%= Helper.htmlEncode( JSHelper.jsEncode( row[0] ) ) %>&quot;, &quot;<%= Helper.htmlEncode( JSHelper.jsEncode( row[1] ) ) %>&quot;)"><%= Helper.htmlEncode( row[0] ) %></a></td><td colspan="<%= dispFields.length %>"><%= Helper.htmlEncode( row[2] ) %></td></tr>
<% } %></table>
</body>
</html>
