<%-- Peer query page: queries a table of a peer device (a row of $TARGETTBL) through RemoteLimitedResult, which asks the peer's /dotcom/queryDotcom.jsp for the fields, sort, filters and row limit given here; a table of the field data or an archives mode (ArchivesFieldManager). A peer that is down, unknown or does not answer gives no rows. Needs the administrator right. --%><%@ page contentType="text/html; charset=UTF-8"
    import="java.sql.ResultSet,java.sql.Statement,java.util.ArrayList,java.util.List,java.util.Map,java.util.Set,java.util.TreeMap,java.util.TreeSet,mellevex.exception.IMContextException,mellevex.imsession.IMEnv,mellevex.imsession.IMEnvBase,mellevex.imtables.ArchivesFieldManager,mellevex.imtables.IMBaseFieldManager,mellevex.imtables.RemoteLimitedResult,mellevex.layout.datasource.DBLayoutFactory,mellevex.tables.FieldManager,mellevex.tables.TableParams,mellevex.types.flag.IMTypeur,mellevex.util.Helper" %><%@ include file="/WEB-INF/jspf/session.jspf" %><%@ include file="/WEB-INF/jspf/link.jspf" %><%!
    static final String AFM = "afm:";

%><%
    if( !imSession.hasRight( IMTypeur.ADMIN_RIGHT ) )
        throw new IMContextException( imSession, "Querying peers needs the administrator right.", "cases/index.jsp", "/cases/index.jsp" );
    // the peers: the devices of the targets table
    List<String[]> peers = new ArrayList<String[]>();
    try( Statement st = IMEnv.getDB().createStatement();
         ResultSet rs = st.executeQuery( "SELECT ID, HOST FROM " + IMEnvBase.getEnv( "TARGETTBL" ) + " ORDER BY ID" ) ) {
        while( rs.next() )
            peers.add( new String[] { rs.getString( 1 ), rs.getString( 2 ) } );
    }
    // the sources: the tables of the field data and the archives modes
    Set<String> tables = new TreeSet<String>();
    for( String colid : IMBaseFieldManager.getAllColids() ) {
        if( IMBaseFieldManager.isKnown( colid ) && IMBaseFieldManager.staticGetTable( colid ) != null )
            tables.add( IMBaseFieldManager.staticGetTable( colid ) );
    }
    String source = request.getParameter( "cSource" );
    if( source == null || !( tables.contains( source ) || source.startsWith( AFM ) ) )
        source = DBLayoutFactory.studyTable;
    FieldManager fm;
    Set<String> sourceFields;
    String[] defaultFields;
    if( source.startsWith( AFM ) ) {
        ArchivesFieldManager.Mode mode;
        try {
            mode = ArchivesFieldManager.Mode.valueOf( source.substring( AFM.length() ) );
        } catch( IllegalArgumentException e ) {
            mode = ArchivesFieldManager.Mode.ARCHIVE;
        }
        fm = new ArchivesFieldManager( mode );
        sourceFields = new TreeSet<String>( IMBaseFieldManager.getColidSet( fm.getTableName() ) );
        sourceFields.addAll( IMBaseFieldManager.getColidSet( DBLayoutFactory.studyTable ) );
        defaultFields = new String[] { "SYUI", "ARDR", "PANM", "PTID", "DATE", "MODY" };
    } else {
        fm = new IMBaseFieldManager( source );
        sourceFields = IMBaseFieldManager.getColidSet( source );
        defaultFields = sourceFields.toArray( new String[0] );
    }
    TableParams params = new TableParams( imSession.imRequest, defaultFields, null, -1, -1 );
    // the fields typed are those of the source queried before
    if( !source.equals( request.getParameter( "cPrevSource" ) ) )
        params.setFields( defaultFields );
    String[] fields = params.getFields();
    int limit = 100;
    try {
        limit = Integer.parseInt( request.getParameter( "cLimit" ).trim() );
    } catch( Exception e ) {
        // the default
    }
    String peer = request.getParameter( "cPeer" );
    peer = peer == null ? "" : peer;
    Map<String, String> state = new TreeMap<String, String>();
    for( Map.Entry<String, String[]> e : request.getParameterMap().entrySet() ) {
        if( e.getKey().startsWith( "c" ) && e.getValue().length > 0 && e.getValue()[0].length() > 0 )
            state.put( e.getKey(), e.getValue()[0] );
    }
    state.put( "cSource", source );
    state.put( "cPrevSource", source );
    state.put( TableParams.FIELDS, String.join( "\n", fields ) );
    String firstSort = params.getSort().length > 0 ? params.getSort()[0] : "";
%><html>
<head><title>Peer query</title>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<style>
 table.Peer { border-collapse: collapse; }
 table.Peer th, table.Peer td { border: 1px solid #bbb; padding: 2px 6px; }
</style>
</head>
<body>
<h2>Query a peer device</h2>
<form method="get" action="peerQuery.jsp">
<input type="hidden" name="cPrevSource" value="<%= Helper.htmlEncode( source ) %>">
<% if( state.containsKey( TableParams.SORT ) ) { %><input type="hidden" name="cSort" value="<%= Helper.htmlEncode( state.get( TableParams.SORT ) ) %>"><% } %>
<p>Peer: <select name="cPeer">
<% for( String[] p : peers ) { %><option value="<%= Helper.htmlEncode( p[0] ) %>"<%= p[0].equals( peer ) ? " selected" : "" %>><%= Helper.htmlEncode( p[0] + " (" + p[1] + ")" ) %></option>
<% } %></select>
Table: <select name="cSource">
<% for( String t : tables ) { %><option value="<%= Helper.htmlEncode( t ) %>"<%= t.equals( source ) ? " selected" : "" %>><%= Helper.htmlEncode( t ) %></option>
<% }
   for( ArchivesFieldManager.Mode m : ArchivesFieldManager.Mode.values() ) { %><option value="<%= AFM + m.name() %>"<%= ( AFM + m.name() ).equals( source ) ? " selected" : "" %>>archives: <%= m.name() %></option>
<% } %></select>
Row limit: <input type="text" name="cLimit" size="5" value="<%= limit %>"></p>
<p>Fields (one a line):<br><textarea name="cFields" rows="<%= Math.min( fields.length + 1, 12 ) %>" cols="12"><%= Helper.htmlEncode( String.join( "\n", fields ) ) %></textarea>
<br><small>Fields of this table: <% for( String c : sourceFields ) { %><%= Helper.htmlEncode( c ) %> (<%= Helper.htmlEncode( IMBaseFieldManager.staticGetUiName( c ) ) %>) <% } %></small></p>
<table border="0"><tr>
<% for( String colid : fields ) { %>
<td><%= Helper.htmlEncode( IMBaseFieldManager.staticGetUiName( colid ) ) %><br><input type="text" size="10" name="<%= TableParams.FILTERPREFIX + colid %>" value="<%= Helper.htmlEncode( params.getFilters().getProperty( colid, "" ) ) %>"></td>
<% } %>
</tr></table>
<input type="submit" value="Query">
</form>

<% if( peer.length() > 0 ) {
       RemoteLimitedResult result = new RemoteLimitedResult( fm, params, null, peer, limit );
       if( !result.generateResult() ) { %>
<p><b>No answer from <%= Helper.htmlEncode( peer ) %>:</b> the peer is down, unknown or cannot answer this query.</p>
<%     } else {
           int count = result.countAll(); %>
<p><%= count %> row<%= count == 1 ? "" : "s" %> from <%= Helper.htmlEncode( peer ) %><%= result.isComplete() ? "" : " (limited to " + result.getLimit() + " rows; more rows match)" %>.</p>
<table class="Peer">
<tr>
<%         for( String colid : fields ) {
               String next = ( "a_" + colid ).equals( firstSort ) ? "d_" + colid : "a_" + colid;
               String mark = firstSort.equals( "a_" + colid ) ? " &#9650;" : firstSort.equals( "d_" + colid ) ? " &#9660;" : ""; %>
<th><a href="<%= Helper.htmlEncode( link( state, TableParams.SORT, next ) ) %>"><%= Helper.htmlEncode( IMBaseFieldManager.staticGetUiName( colid ) ) %></a><%= mark %></th>
<%         } %>
</tr>
<%         while( result.next() ) { %>
<tr>
<%             for( String colid : fields ) { %><td><%= Helper.htmlEncode( result.getValue( colid, "" ) ) %></td><% } %>
</tr>
<%         } %>
</table>
<%     }
       result.close();
   } %>
</body>
</html>
