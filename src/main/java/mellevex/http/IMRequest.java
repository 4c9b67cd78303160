package mellevex.http;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/** The parameters of the current HTTP request. */

public class IMRequest
{
    private HttpServletRequest m_request;

    public IMRequest(HttpServletRequest request)
    {
        m_request = request;
    }

    /** Value of the parameter, or def when it is missing. */
    public String getVal(String name, String def)
    {
        String val = m_request.getParameter( name );
        // A parameter sent empty ("name=") gives "", not def.
        return val == null ? def : val;
    }

    public Enumeration getParameterNames()
    {
        return m_request.getParameterNames();
    }
}
