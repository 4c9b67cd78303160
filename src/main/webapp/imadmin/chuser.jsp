<%-- User page: lists the users, shows one (fields of the users table, rights through IMTypeur.input), saves it (rights checked by IMTypeur.checkRights, warnings shown) or deletes it; every change goes to the operations log through IMAdminLogger. Needs the administrator right. --%><%@ page contentType="text/html; charset=UTF-8"
    import="java.sql.Connection,java.sql.PreparedStatement,java.sql.ResultSet,java.util.ArrayList,java.util.Enumeration,java.util.List,java.util.Properties,mellevex.exception.IMContextException,mellevex.imsession.IMEnv,mellevex.imsession.IMEnvBase,mellevex.jsputil.IMAdminLogger,mellevex.types.IMType,mellevex.types.flag.IMTypeur,mellevex.util.Helper" %><%@ include file="/WEB-INF/jspf/session.jspf" %><%
    if( !imSession.hasRight( IMTypeur.ADMIN_RIGHT ) )
        throw new IMContextException( imSession, "Changing users needs the administrator right.", "cases/index.jsp", "/cases/index.jsp" );
    String table = IMEnvBase.getEnv( "ACCESSTBL" );
    String[] fields = { "USERNAME", "EMAIL", "ADDRESS", "PHONE1", "PHONE2", "AGROUP" };
    String[] labels = { "Name", "E-mail", "Address", "Phone", "Phone 2", "Group" };
    IMTypeur ur = (IMTypeur)IMType.getTypeFor( "ur" );
    String id = request.getParameter( "id" );
    id = id == null ? "" : id.trim();
    String message = null;
    IMType.FldResult res = new IMType.FldResult();

    if( id.length() > 0 && request.getParameter( "cDelete" ) != null ) {
        IMAdminLogger.logDeletion( imSession, id, false );
        try( PreparedStatement ps = IMEnv.getDB().prepareStatement( "DELETE FROM " + table + " WHERE ID=?" ) ) {
            ps.setString( 1, id );
            ps.executeUpdate();
        }
        message = "User " + id + " deleted.";
        id = "";
    } else if( id.length() > 0 && request.getParameter( "cSave" ) != null ) {
        IMAdminLogger logger = new IMAdminLogger( imSession.regID, id, false );
        logger.setOldState();
        // the ticked boxes of the rights tree: URGT_<right> = <right>
        Properties rightParams = new Properties();
        for( Enumeration<String> e = request.getParameterNames(); e.hasMoreElements(); ) {
            String name = e.nextElement();
            if( name.startsWith( "URGT_" ) )
                rightParams.setProperty( name, request.getParameter( name ) );
        }
        String rights = IMTypeur.setToRights( IMTypeur.checkRights( IMTypeur.rightsToSet( ur.convertInput( rightParams ) ), res ) );
        String passwd = request.getParameter( "PASSWD" );
        { Connection con = IMEnv.getDB();
            boolean exists;
            try( PreparedStatement ps = con.prepareStatement( "SELECT ID FROM " + table + " WHERE ID=?" ) ) {
                ps.setString( 1, id );
                try( ResultSet rs = ps.executeQuery() ) { exists = rs.next(); }
            }
            boolean setPasswd = !exists || ( passwd != null && passwd.length() > 0 );
            String sql = exists
                ? "UPDATE " + table + " SET USERNAME=?, EMAIL=?, ADDRESS=?, PHONE1=?, PHONE2=?, AGROUP=?, RIGHTS=?" + ( setPasswd ? ", PASSWD=?" : "" ) + " WHERE ID=?"
                : "INSERT INTO " + table + " (USERNAME, EMAIL, ADDRESS, PHONE1, PHONE2, AGROUP, RIGHTS, PASSWD, ID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
            try( PreparedStatement ps = con.prepareStatement( sql ) ) {
                int i = 1;
                // an empty field is stored as NULL
                for( String f : fields ) {
                    String v = request.getParameter( f );
                    ps.setString( i++, v == null || v.trim().length() == 0 ? null : v.trim() );
                }
                ps.setString( i++, rights );
                if( setPasswd )
                    ps.setString( i++, passwd == null ? "" : passwd );
                ps.setString( i, id );
                ps.executeUpdate();
            }
        }
        logger.setNewState();
        logger.writeLog();
        message = "User " + id + " saved; stored rights: " + ( rights.length() == 0 ? "none" : rights ) + " (in effect: " + IMTypeur.applyForcedRights( rights ) + ").";
    }

    // the users to choose from, and the row shown
    List<String[]> users = new ArrayList<String[]>();
    Properties row = new Properties();
    boolean found = false;
    { Connection con = IMEnv.getDB();
        try( PreparedStatement ps = con.prepareStatement( "SELECT ID, USERNAME FROM " + table + " ORDER BY ID" ); ResultSet rs = ps.executeQuery() ) {
            while( rs.next() )
                users.add( new String[] { rs.getString( 1 ), rs.getString( 2 ) } );
        }
        if( id.length() > 0 ) {
            try( PreparedStatement ps = con.prepareStatement( "SELECT USERNAME, EMAIL, ADDRESS, PHONE1, PHONE2, AGROUP, RIGHTS FROM " + table + " WHERE ID=?" ) ) {
                ps.setString( 1, id );
                try( ResultSet rs = ps.executeQuery() ) {
                    if( rs.next() ) {
                        found = true;
                        for( String f : fields )
                            row.setProperty( f, rs.getString( f ) == null ? "" : rs.getString( f ) );
                        row.setProperty( "RIGHTS", rs.getString( "RIGHTS" ) == null ? "" : rs.getString( "RIGHTS" ) );
                    }
                }
            }
        }
    }
%><html>
<head><title>Users</title></head>
<body>
<h2>Users</h2>
<p><% for( String[] u : users ) { %><a href="chuser.jsp?id=<%= Helper.URLEncodeUTF8( u[0] ) %>"><%= Helper.htmlEncode( u[0] ) %></a> (<%= Helper.htmlEncode( u[1] ) %>) &nbsp; <% } %><a href="chuser.jsp">New user</a> &nbsp; <a href="chgroup.jsp">Groups</a></p>
<% if( message != null ) { %><p id="message"><b><%= Helper.htmlEncode( message ) %></b></p><% } %>
<% if( !res.getWarnings().isEmpty() ) { %><ul id="warnings"><% for( String w : res.getWarnings() ) { %><li><%= Helper.htmlEncode( w ) %></li><% } %></ul><% } %>
<form method="post" action="chuser.jsp">
<table border="0">
<tr><td>User ID</td><td><% if( found ) { %><b><%= Helper.htmlEncode( id ) %></b><input type="hidden" name="id" value="<%= Helper.htmlEncode( id ) %>"><% } else { %><input type="text" name="id" value="<%= Helper.htmlEncode( id ) %>"><% } %></td></tr>
<tr><td>Password</td><td><input type="password" name="PASSWD" value=""><%= found ? " (empty: unchanged)" : "" %></td></tr>
<% for( int i = 0; i < fields.length; i++ ) { %><tr><td><%= labels[i] %></td><td><input type="text" name="<%= fields[i] %>" value="<%= Helper.htmlEncode( row.getProperty( fields[i], "" ) ) %>"></td></tr>
<% } %><tr><td valign="top">Rights</td><td><%= ur.input( "URGT", row.getProperty( "RIGHTS", "" ), true, imSession, null ) %></td></tr>
</table>
<input type="submit" name="cSave" value="Save"><% if( found ) { %> <input type="submit" name="cDelete" value="Delete" onClick="return confirm('Delete this user?')"><% } %>
</form>
</body>
</html>
