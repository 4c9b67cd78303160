/*
 * Runs a shell command through Helper.runCommandEx and checks that the exit code, standard error
 * and standard output come back separately. Also sends one syslog message and catches it on a UDP
 * socket bound to the configured port on loopback, checking its RFC 3164 form.
 */
package mellevex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import mellevex.imsession.IMEnvBase;

import org.junit.Test;

/** External commands (exit code, error output) and syslog datagrams. */
public class CommandAndSyslogTest
{
    @Test
    public void runCommandExReportsExitCodeAndStderr()
    {
        // Needs sh on the path, and trim removes the newline that echo adds.
        RunCommandResult r = Helper.runCommandEx(new String[] { "sh", "-c", "echo out; echo oops >&2; exit 3" }, null);
        assertEquals(3, r.getExitCode());
        assertEquals("oops", r.getError().trim());
        assertEquals("out", r.getOutput().trim());
    }

    @Test
    public void syslogSendsOneRfc3164DatagramToTheConfiguredPort() throws Exception
    {
        int port = Integer.parseInt(IMEnvBase.getEnv("SYSLOG_PORT"));
        // Bound before sending, because a datagram sent to a port nobody listens on is lost.
        try (DatagramSocket socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1")))
        {
            // After 5 s with no matching datagram the loop breaks with text still null, and the
            // assertion then fails.
            socket.setSoTimeout(5000);
            new Syslog("coretest", 0, "local1").syslog(Syslog.LOG_ERR, "hello syslog");
            String text = null;
            byte[] buf = new byte[8192];
            // other code may log to the same port; wait for our datagram
            while (text == null)
            {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try
                {
                    socket.receive(p);
                }
                catch (SocketTimeoutException e)
                {
                    break;
                }
                // Only getLength bytes are decoded, because the reused buffer may hold the rest of
                // an earlier, longer datagram.
                String s = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                if (s.contains("coretest"))
                    text = s;
            }
            // local1 = 17, LOG_ERR = 3: 17 * 8 + 3 = 139
            assertTrue(text, text != null && text.matches("<139>[A-Z][a-z]{2} [ 0-9]\\d \\d\\d:\\d\\d:\\d\\d \\S+ coretest: hello syslog"));
        }
    }
}
