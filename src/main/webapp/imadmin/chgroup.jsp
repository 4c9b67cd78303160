<%-- Group page: lists the groups, shows one with its rights (IMTypeur.input, group form of the rights tree), saves it (rights checked by IMTypeur.checkRights, warnings shown) or deletes it; every change goes to the operations log through IMAdminLogger. Needs the administrator right. --%><%@ page contentType="text/html; charset=UTF-8"
    import="java.sql.Connection,java.sql.PreparedStatement,java.sql.ResultSet,java.util.ArrayList,java.util.Enumeration,java.util.List,java.util.Properties,mellevex.exception.IMContextException,mellevex.imsession.IMEnv,mellevex.imsession.IMEnvBase,mellevex.jsputil.IMAdminLogger,mellevex.types.IMType,mellevex.types.flag.IMTypeur,mellevex.util.Helper" %><%@ include file="/WEB-INF/jspf/session.jspf" %><%
    if( !imSession.hasRight( IMTypeur.ADMIN_RIGHT ) )
        throw new IMContextException( imSession, "Changing groups needs the administrator right.", "cases/index.jsp", "/cases/index.jsp" );
    String table = IMEnvBase.getEnv( "GROUPSTBL" );
    IMTypeur ur = (IMTypeur)IMType.getTypeFor( "ur" );
    String id = request.getParameter( "id" );
    id = id == null ? "" : id.trim();
    // a group may be named with its '#' mark; the table holds the bare name
    if( id.startsWith( "#" ) )
        id = id.substring( 1 );
    String message = null;
    IMType.FldResult res = new IMType.FldResult();

    if( id.length() > 0 && request.getParameter( "cDelete" ) != null ) {
        IMAdminLogger.logDeletion( imSession, id, true );
        try( PreparedStatement ps = IMEnv.getDB().prepareStatement( "DELETE FROM " + table + " WHERE ID=?" ) ) {
            ps.setString( 1, id );
            ps.executeUpdate();
        }
        message = "Group " + id + " deleted.";
        id = "";
    } else if( id.length() > 0 && request.getParameter( "cSave" ) != null ) {
        IMAdminLogger logger = new IMAdminLogger( imSession.regID, "#" + id, true );
        logger.setOldState();
        // the ticked boxes of the rights tree: URGT_<right> = <right>
        Properties rightParams = new Properties();
        for( Enumeration<String> e = request.getParameterNames(); e.hasMoreElements(); ) {
            String name = e.nextElement();
            if( name.startsWith( "URGT_" ) )
                rightParams.setProperty( name, request.getParameter( name ) );
        }
        String rights = IMTypeur.setToRights( IMTypeur.checkRights( IMTypeur.rightsToSet( ur.convertInput( rightParams ) ), res ) );
        { Connection con = IMEnv.getDB();
            boolean exists;
            try( PreparedStatement ps = con.prepareStatement( "SELECT ID FROM " + table + " WHERE ID=?" ) ) {
                ps.setString( 1, id );
                try( ResultSet rs = ps.executeQuery() ) { exists = rs.next(); }
            }
            String sql = exists ? "UPDATE " + table + " SET RIGHTS=? WHERE ID=?" : "INSERT INTO " + table + " (RIGHTS, ID) VALUES (?, ?)";
            try( PreparedStatement ps = con.prepareStatement( sql ) ) {
                ps.setString( 1, rights );
                ps.setString( 2, id );
                ps.executeUpdate();
            }
        }
        logger.setNewState();
        logger.writeLog();
        message = "Group " + id + " saved; stored rights: " + ( rights.length() == 0 ? "none" : rights ) + " (in effect: " + IMTypeur.applyForcedRights( rights ) + ").";
    }

    // the groups to choose from, and the rights shown
    List<String> groups = new ArrayList<String>();
    String rights = "";
    boolean found = false;
    { Connection con = IMEnv.getDB();
        try( PreparedStatement ps = con.prepareStatement( "SELECT ID FROM " + table + " ORDER BY ID" ); ResultSet rs = ps.executeQuery() ) {
            while( rs.next() )
                groups.add( rs.getString( 1 ) );
        }
        if( id.length() > 0 ) {
            try( PreparedStatement ps = con.prepareStatement( "SELECT RIGHTS FROM " + table + " WHERE ID=?" ) ) {
                ps.setString( 1, id );
                try( ResultSet rs = ps.executeQuery() ) {
                    if( rs.next() ) {
                        found = true;
                        rights = rs.getString( 1 ) == null ? "" : rs.getString( 1 );
                    }
                }
            }
        }
    }
%><html>
<head><title>Groups</title></head>
<body>
<h2>Groups</h2>
<p><% for( String g : groups ) { %><a href="chgroup.jsp?id=<%= Helper.URLEncodeUTF8( g ) %>">#<%= Helper.htmlEncode( g ) %></a> &nbsp; <% } %><a href="chgroup.jsp">New group</a> &nbsp; <a href="chuser.jsp">Users</a></p>
<% if( message != null ) { %><p id="message"><b><%= Helper.htmlEncode( message ) %></b></p><% } %>
<% if( !res.getWarnings().isEmpty() ) { %><ul id="warnings"><% for( String w : res.getWarnings() ) { %><li><%= Helper.htmlEncode( w ) %></li><% } %></ul><% } %>
<form method="post" action="chgroup.jsp">
<table border="0">
<tr><td>Group</td><td><% if( found ) { %><b>#<%= Helper.htmlEncode( id ) %></b><input type="hidden" name="id" value="<%= Helper.htmlEncode( id ) %>"><% } else { %><input type="text" name="id" value="<%= Helper.htmlEncode( id ) %>"><% } %></td></tr>
<tr><td valign="top">Rights</td><td><%= ur.input( "URGT", rights, true, imSession, null ) %></td></tr>
</table>
<input type="submit" name="cSave" value="Save"><% if( found ) { %> <input type="submit" name="cDelete" value="Delete" onClick="return confirm('Delete this group?')"><% } %>
</form>
</body>
</html>
