package mellevex.http;

import java.net.URL;
import java.net.URLConnection;

/** Opens HTTP(S) connections to peers, optionally through a proxy. */

public class IMProxy
{
    public static URL createURL(String protocol, String host, int port, String path)
    {
        throw new UnsupportedOperationException("gap");
    }

    public static URLConnection openConnection(URL url, String proxy, Object extra)
    {
        throw new UnsupportedOperationException("gap");
    }
}
