<%-- Drops a media session: DicomMediaSession.delete (cleanup and the operations-log line), then goes to cBack (default: the session list). --%><%@ page contentType="text/html; charset=UTF-8"
    import="mellevex.dicom.DicomMediaSession,mellevex.exception.IMContextException" %><%@ include file="/WEB-INF/jspf/session.jspf" %><%
    String id = request.getParameter( "id" );
    String cBack = request.getParameter( "cBack" );
    DicomMediaSession mediaSession = id == null || id.length() == 0 || id.indexOf( '/' ) >= 0 ? null : new DicomMediaSession( id );
    if( mediaSession == null || !mediaSession.doesSessionExist() )
        throw new IMContextException( imSession, "No media session " + ( id == null ? "" : mellevex.util.Helper.htmlEncode( id ) ) + " to drop.", "Media sessions", "/cd/burncd.jsp" );
    if( !imSession.regID.equals( mediaSession.getUser() ) && !imSession.hasRight( "A" ) )
        throw new IMContextException( imSession, "Media session " + mellevex.util.Helper.htmlEncode( id ) + " is not yours.", "Media sessions", "/cd/burncd.jsp" );
    mediaSession.delete( imSession );
    response.sendRedirect( cBack == null || cBack.length() == 0 ? "burncd.jsp" : cBack );
%>
