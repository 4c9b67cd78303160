package mellevex.imsession;

import mellevex.http.IMRequest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

/** The session of a signed-in user on one page request: output, request, user id and rights. */

public class IMSession
{
    public JspWriter out;
    public HttpServletRequest request;
    public IMRequest imRequest;
    /** id of the signed-in user */
    public String regID;
    public String regRights;
    public String http_server;

    public IMSession(HttpServletRequest request, JspWriter out)
    {
        this.request = request;
        this.out = out;
    }

    public boolean hasRight(String right)
    {
        throw new UnsupportedOperationException("gap");
    }

    public boolean isLynx()
    {
        throw new UnsupportedOperationException("gap");
    }

    public String getDescribingURLString()
    {
        throw new UnsupportedOperationException("gap");
    }

    public String getRegID()
    {
        throw new UnsupportedOperationException("gap");
    }

    public void setRegID(String regID)
    {
        throw new UnsupportedOperationException("gap");
    }
}
