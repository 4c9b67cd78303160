/*
 * Stand-in for junixsocket 2.0.x's AFUNIXSocketException, which the released
 * junixsocket 2.10.1 (the one with an Arm library) no longer has.
 * SendMan catches it; junixsocket itself throws plain SocketExceptions.
 */
package org.newsclub.net.unix;

import java.net.SocketException;

public class AFUNIXSocketException extends SocketException {
    private static final long serialVersionUID = 1L;

    public AFUNIXSocketException(String reason) {
        super(reason);
    }
}
