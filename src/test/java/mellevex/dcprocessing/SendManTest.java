// SendMan: the sender helper's answers mapped to result codes, over a test-side Unix socket.
package mellevex.dcprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import mellevex.imsession.IMEnvBase;

import org.junit.Test;
import org.newsclub.net.unix.AFUNIXServerSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

public class SendManTest
{
    /** A test-side helper on socket: answers the n-th CMD..ENDCMD block with answers[n]; keeps the lines received. */
    public static AFUNIXServerSocket fakeHelper(File socket, String[] answers, List<String> received) throws Exception
    {
        socket.getParentFile().mkdirs();
        // A socket file left over from an earlier run would make binding to this path fail.
        socket.delete();
        AFUNIXServerSocket server = AFUNIXServerSocket.bindOn(AFUNIXSocketAddress.of(socket));
        Thread t = new Thread(() -> {
            try (Socket s = server.accept())
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String line;
                // Reading stops at end of stream or at an EXIT line. Answers are used in order,
                // one per ENDCMD. If there are more blocks than answers, the index overflows, and
                // the exception is recorded below as a "helper:" line.
                for (int n = 0; (line = in.readLine()) != null && !"EXIT".equals(line); )
                {
                    received.add(line); // before the answer, so the sender sees the whole command
                    if ("ENDCMD".equals(line))
                        s.getOutputStream().write((answers[n++] + "\n").getBytes(StandardCharsets.UTF_8));
                }
            }
            catch (Exception e)
            {
                received.add("helper: " + e);
            }
        });
        // This lets a helper still blocked in accept or readLine not keep the JVM alive after the
        // test.
        t.setDaemon(true);
        t.start();
        return server;
    }

    /** Puts a send process connected to socket into sendMan under id, as createProcess would. */
    public static void attach(SendMan sendMan, String id, File socket)
    {
        // SendProcess is an inner class, so it is created through the SendMan instance.
        SendMan.SendProcess proc = sendMan.new SendProcess("testdevice", socket.getPath());
        assertTrue(proc.connectUnix());
        sendMan.m_processes.put(id, proc);
    }

    /** Takes the process of id out of sendMan again and closes its socket. */
    public static void detach(SendMan sendMan, String id)
    {
        SendMan.SendProcess proc = sendMan.m_processes.remove(id);
        if (proc != null)
            proc.closeUnix();
    }

    private static String send(SendMan sendMan, String id, String object)
    {
        SendMan.SendResult r = sendMan.sendObject(id, object, null, null);
        // This gives code/exit code/message, for example "SEND_FAILED/-1/disk full". A missing
        // message shows as "null".
        return r.getCode() + "/" + r.getCode().getExitCode() + "/" + r.getMessage();
    }

    @Test
    public void answersMapToResultCodes() throws Exception
    {
        File socket = new File(IMEnvBase.getEnv("TMP") + "/sendmantest/socket_answers");
        List<String> received = new ArrayList<String>();
        // 25 copies of the 13-character string make 325 characters, so the reason is 18 + 325 + 5
        // = 348 bytes.
        String reason = "cannot read /repo/" + "1.2.840.10008".repeat(25) + "/obj1";
        String[] answers = { "RESULT: OK", "RESULT: OK-APPLY", "RESULT: OK-SOPLIST", "RESULT: FAILED#disk full",
            "RESULT: ERROR#association rejected", "RESULT: FAILED", "RESULT: BUSY", "DONE", "RESULT: FAILED#" + reason, "RESULT: OK" };
        try (AFUNIXServerSocket server = fakeHelper(socket, answers, received))
        {
            SendMan sendMan = new SendMan(socket.getParent());
            attach(sendMan, "t", socket);
            // This call uses answers[0], so the expected list below starts at answers[1].
            assertEquals(SendMan.ResultCode.SEND_OK, sendMan.sendObject("t", "/repo/s1/obj1", "/repo/s1/PbR.1", null).getCode());
            assertEquals("[CMD, OBJECT: /repo/s1/obj1, PBR: /repo/s1/PbR.1, ENDCMD]", received.toString());
            String[] expected = { "SEND_OK_APPLY/0/null", "SEND_OK_SOPLIST/0/null", "SEND_FAILED/-1/disk full",
                "SEND_ERROR/1/association rejected", "SEND_FAILED/-1/null", "SEND_ERROR/1/null", "SEND_SOCKET/1/null",
                // no object: refused before anything is sent; an unknown id has no process
                "SEND_FAILED/-1/null", "SEND_ERROR/1/null",
                // a reply longer than 256 bytes is read whole, the next one after it
                "SEND_FAILED/-1/" + reason, "SEND_OK/0/null" };
            // Calls 7 and 8 reach no helper, so the nine remaining answers cover the eleven calls.
            // Call 9 gets the long reason and call 10 the last OK.
            for (int i = 0; i < expected.length; i++)
                assertEquals(expected[i], send(sendMan, i == 8 ? "other" : "t", i == 7 ? null : "o"));
        }
    }
}
