<%-- Create page of media sessions: starts a DicomMediaCreator for the studies given as cStudy with the user's burn preferences (media type, compression, viewer, reports), unless DicomMediaSession.checkLimits reports a limit; then shows the session list. Without studies it offers the studies of the study table to choose from. --%><%@ page contentType="text/html; charset=UTF-8"
    import="java.sql.ResultSet,java.sql.Statement,mellevex.dicom.DicomMediaCreator,mellevex.dicom.DicomMediaSession,mellevex.imsession.IMEnv,mellevex.imsession.IMEnvBase,mellevex.util.Helper,mellevex.util.UserPreferences" %><%@ include file="/WEB-INF/jspf/session.jspf" %><%
    String[] studies = request.getParameterValues( "cStudy" );
    UserPreferences prefs = new UserPreferences( imSession.regID );
    prefs.load();
    DicomMediaSession.MCSResult limit = null;
    if( studies != null && studies.length > 0 ) {
        new java.io.File( IMEnvBase.getEnv( "TMP" ) ).mkdirs();   // the sessions' folder, missing on a fresh install
        limit = DicomMediaSession.checkLimits();
        if( limit.getLimitType() == DicomMediaSession.MCSLimit.NONE ) {
            DicomMediaCreator creator = new DicomMediaCreator( imSession.regID, studies,
                prefs.getPreference( "burn_media_type" ), prefs.getPreference( "burn_compression" ),
                "true".equals( prefs.getPreference( "burn_add_viewer" ) ), "true".equals( prefs.getPreference( "burn_omit_sr" ) ) );
            creator.start();
            response.sendRedirect( "burncd.jsp" );
            return;
        }
    }
%><html>
<head><title>Create a media session</title></head>
<body>
<h2>Create a media session</h2>
<%
    if( limit != null ) {
        String what = limit.getLimitType() == DicomMediaSession.MCSLimit.COUNT ? "media sessions exist"
            : limit.getLimitType() == DicomMediaSession.MCSLimit.RUNNING ? "media sessions are being compiled" : "MB are taken by media images";
%><p><b>No media session was started:</b> <%= limit.getCurrentValue() %> <%= what %>, the limit is reached. Drop finished sessions first.</p>
<p><a href="burncd.jsp">Media sessions</a></p>
<%
    } else {
%><p>Media type <b><%= Helper.htmlEncode( prefs.getPreference( "burn_media_type" ) ) %></b>, compression <b><%= Helper.htmlEncode( prefs.getPreference( "burn_compression" ) ) %></b>,
viewer <b><%= "true".equals( prefs.getPreference( "burn_add_viewer" ) ) ? "added" : "not added" %></b>, reports <b><%= "true".equals( prefs.getPreference( "burn_omit_sr" ) ) ? "left out" : "included" %></b>
(<a href="/pref/preferences.jsp">your preferences</a>).</p>
<form method="post" action="createmedia.jsp">
<table border="1" cellspacing="0" cellpadding="3">
<tr><th></th><th>Patient</th><th>Date</th><th>Modality</th><th>Study</th></tr>
<%
        try( Statement st = IMEnv.getDB().createStatement() ) {
            ResultSet rs = st.executeQuery( "SELECT STYIUID, PNAME, STYDATE, MODALITY FROM " + IMEnvBase.getEnv( "STUDYTBL" ) + " ORDER BY STYDATE DESC, STYIUID LIMIT 200" );
            while( rs.next() ) {
                String uid = rs.getString( "STYIUID" );
%><tr><td><input type="checkbox" name="cStudy" value="<%= Helper.htmlEncode( uid ) %>"></td><td><%= Helper.htmlEncode( String.valueOf( rs.getString( "PNAME" ) ) ) %></td><td><%= Helper.htmlEncode( String.valueOf( rs.getString( "STYDATE" ) ) ) %></td><td><%= Helper.htmlEncode( String.valueOf( rs.getString( "MODALITY" ) ) ) %></td><td><%= Helper.htmlEncode( uid ) %></td></tr>
<%
            }
        }
%></table>
<p><input type="submit" value="Create"> <a href="burncd.jsp">Media sessions</a></p>
</form>
<%
    }
%></body>
</html>
