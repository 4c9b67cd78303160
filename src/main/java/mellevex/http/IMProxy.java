package mellevex.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

/** Opens HTTP(S) connections to peers, optionally through a proxy. */

public class IMProxy
{
    public static URL createURL(String protocol, String host, int port, String path) throws MalformedURLException
    {
        return new URL( protocol, host, port, path );
    }

    /**
     * Opens a connection to url, directly when proxy is null or empty, else through the HTTP
     * proxy given as "host:port". extra is not used.
     */
    public static URLConnection openConnection(URL url, String proxy, Object extra) throws IOException
    {
        // NO_PROXY bypasses the JVM's default proxy selection, so an empty setting always connects
        // directly.
        if ( proxy == null || proxy.length() == 0 )
            return url.openConnection( Proxy.NO_PROXY );
        // The port is what follows the last colon, so "cache:3128" gives host "cache" and port
        // 3128. Without a colon the port is 80. A port that is not a number throws
        // NumberFormatException.
        int colon = proxy.lastIndexOf( ':' );
        String host = colon == -1 ? proxy : proxy.substring( 0, colon );
        int port = colon == -1 ? 80 : Integer.parseInt( proxy.substring( colon + 1 ) );
        return url.openConnection( new Proxy( Proxy.Type.HTTP, new InetSocketAddress( host, port ) ) );
    }
}
