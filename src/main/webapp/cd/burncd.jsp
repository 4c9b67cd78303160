<%-- Media sessions: without id the list of sessions; with id one session: its progress, its result, the image download (cDownload=yes) and burning the ISO image (cAction=burn: prepare and confirm; cBurn=confirmed: burn; cAction=burning: the burn log). --%><%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true"
    import="java.io.File,java.io.FileInputStream,java.io.FileNotFoundException,java.io.InputStream,java.net.URLEncoder,mellevex.dicom.DicomMediaSession,mellevex.exception.IMContextException,mellevex.jsputil.CDBurnToolbox,mellevex.util.Helper" %><%@ include file="/WEB-INF/jspf/session.jspf" %><%
    String id = request.getParameter( "id" );
    String cBack = request.getParameter( "cBack" );
    String cBack2 = request.getParameter( "cBack2" );
    if( cBack == null || cBack.length() == 0 )
        cBack = "burncd.jsp";
    if( cBack2 == null || cBack2.length() == 0 )
        cBack2 = cBack;
    DicomMediaSession mediaSession = null;
    String self = null;
    if( id != null ) {
        mediaSession = id.length() == 0 || id.indexOf( '/' ) >= 0 ? null : new DicomMediaSession( id );
        if( mediaSession == null || !mediaSession.doesSessionExist() )
            throw new IMContextException( imSession, "No media session " + Helper.htmlEncode( id ) + ".", "Media sessions", "/cd/burncd.jsp" );
        // as the session list offers it: to the session's user and to administrators
        if( !imSession.regID.equals( mediaSession.getUser() ) && !imSession.hasRight( "A" ) )
            throw new IMContextException( imSession, "Media session " + Helper.htmlEncode( id ) + " is not yours.", "Media sessions", "/cd/burncd.jsp" );
        self = "burncd.jsp?cNoHeader=yes&id=" + URLEncoder.encode( id, "UTF-8" ) + "&cBack=" + URLEncoder.encode( cBack, "UTF-8" )
            + "&cBack2=" + URLEncoder.encode( cBack2, "UTF-8" );

        if( "yes".equals( request.getParameter( "cDownload" ) ) && mediaSession.getResult().isOK() ) {
            String fileName = mediaSession.getFileName();
            File image = fileName != null && fileName.endsWith( ".zip" ) ? mediaSession.getZIPFile() : mediaSession.getISOFile();
            out.clear();
            response.setContentType( "application/octet-stream" );
            response.setHeader( "Content-Disposition", "attachment; filename=\"" + fileName + "\"" );
            response.setContentLengthLong( image.length() );
            try( InputStream in = new FileInputStream( image ) ) {
                in.transferTo( response.getOutputStream() );
            }
            return;
        }
        if( "confirmed".equals( request.getParameter( "cBurn" ) ) ) {
            CDBurnToolbox.doBurn( id, false );
            response.sendRedirect( self + "&cAction=burning" );
            return;
        }
    }
    String action = mediaSession == null ? null : request.getParameter( "cAction" );
%><html>
<head><title>Media sessions</title>
<script language="JavaScript" src="/cases/js/buttons.js"></script>
<script language="JavaScript">var popupArgs = 'width=600,height=300,resizable=yes';</script>
<%
    if( mediaSession == null ) {
        CDBurnToolbox.printMediaListScripts( imSession, "burncd.jsp" );
%></head>
<body>
<h2>Media sessions</h2>
<%
        CDBurnToolbox.printMediaListTable( imSession, "burncd.jsp", "close.html" );
        if( DicomMediaSession.getSessions() == null )
            out.println( "<p>No media sessions.</p>" );
%><p><a href="createmedia.jsp">Create a media session</a></p>
<%
    } else if( "burn".equals( action ) ) {
        out.println( "</head>" );
        if( CDBurnToolbox.prepareBurn( imSession, id, cBack2 ) ) {
            out.println( "<body>" );
            CDBurnToolbox.confirmBurn( imSession, cBack2 );
        }
    } else if( "burning".equals( action ) ) {
        String log = Helper.readTextFile( mediaSession.getBurnLogFile().getPath() );
        boolean ended = log != null && ( log.contains( "done." ) || log.contains( "ERROR" ) );
        if( !ended )
            out.println( "<meta http-equiv=\"refresh\" content=\"2\">" );
%></head>
<body>
<h3><%= ended ? "Burning ended." : "Burning " + CDBurnToolbox.getNextIndicator() %></h3>
<pre><%= Helper.htmlEncode( log == null ? "" : log ) %></pre>
<a href="<%= Helper.htmlEncode( self ) %>">Back to the session</a>
<%
    } else {
        String fileName = mediaSession.getFileName();
        if( !mediaSession.isCompleted() )
            out.println( "<meta http-equiv=\"refresh\" content=\"3\">" );
%></head>
<body>
<h3>Media session <%= Helper.htmlEncode( id ) %></h3>
<p><%= Helper.htmlEncode( String.valueOf( mediaSession.getUser() ) ) %>, <%= Helper.htmlEncode( String.valueOf( mediaSession.getDateTime() ) ) %>: <%= mediaSession.getStudyList().size() %> studies</p>
<%
        if( !mediaSession.isCompleted() ) {
            double percent = 0;
            try {
                percent = mediaSession.calcProgress().getTotalPercent();
            } catch( FileNotFoundException notYet ) {
                // the component has not written session.log yet
            }
            out.println( "<p>Compiling... " + Math.round( percent ) + "%</p>" );
            out.println( CDBurnToolbox.writeProgress( percent, 100, imSession ) );
        } else {
            DicomMediaSession.Result result = mediaSession.getResult();
            if( result.isOK() ) {
                File image = fileName != null && fileName.endsWith( ".zip" ) ? mediaSession.getZIPFile() : mediaSession.getISOFile();
%><p>The image is ready: <a href="<%= Helper.htmlEncode( self ) %>&amp;cDownload=yes"><%= Helper.htmlEncode( fileName ) %></a> (<%= image.length() %> bytes)</p>
<%
                if( !fileName.endsWith( ".zip" ) ) {
%><p><a href="<%= Helper.htmlEncode( self ) %>&amp;cAction=burn">[Burn]</a></p>
<%
                }
            } else {
%><p><b>The media session failed</b><%= result.getErrorMessage() == null ? "." : ": " + Helper.htmlEncode( result.getErrorMessage() ) %></p>
<%
            }
            // a finished session can be dropped (a running one is still being written)
%><p><a href="deldir.jsp?id=<%= URLEncoder.encode( id, "UTF-8" ) %>&amp;cBack=<%= URLEncoder.encode( cBack, "UTF-8" ) %>">[Delete]</a></p>
<%
        }
%><p><a href="<%= Helper.htmlEncode( cBack ) %>">[Close]</a></p>
<%
    }
%>
</body>
</html>
