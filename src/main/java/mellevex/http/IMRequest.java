package mellevex.http;

import java.util.Enumeration;

/** The parameters of the current HTTP request. */

public class IMRequest
{
    /** Value of the parameter, or def when it is missing. */
    public String getVal(String name, String def)
    {
        throw new UnsupportedOperationException("gap");
    }

    public Enumeration getParameterNames()
    {
        throw new UnsupportedOperationException("gap");
    }
}
