<%-- Called by the other devices of the network (DotcomToolbox.proliferateFile): stores the file they spread. --%><%@ page contentType="text/plain; charset=UTF-8" import="mellevex.jsputil.DotcomToolbox" %><%
    request.setCharacterEncoding( "UTF-8" );
    DotcomToolbox.storeProliferatedFile( request.getParameter( "cFile" ),
        "yes".equals( request.getParameter( "cDelete" ) ) ? null : request.getParameter( "cData" ), request.getRemoteAddr() );
%>#RESULT: OK
