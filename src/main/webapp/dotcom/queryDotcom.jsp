<%-- Peer side of RemoteLimitedResult: answers a peer's query of a local table (table=...) or archives mode (afmMode=...) through QueryDotcomAnswer: a header line "&ISCOMPLETE=..." and one line of "&COLID=value" pairs per row; status 400 when the query cannot be answered. No user signs in here. --%><%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true"
    import="java.io.StringWriter,mellevex.http.IMRequest,mellevex.imtables.QueryDotcomAnswer" %><%
    StringWriter answer = new StringWriter();
    if( QueryDotcomAnswer.write( new IMRequest( request ), answer ) )
        out.write( answer.toString() );
    else
        response.sendError( HttpServletResponse.SC_BAD_REQUEST, "The query cannot be answered." );
%>
