// Operations-log entries of list and file actions (IMAdminLogger.logFileAction, logCopyAction) on the syslog test socket.
package mellevex.jsputil;

import static org.junit.Assert.*;

import java.io.StringWriter;
import java.net.*;
import java.sql.*;
import java.util.*;

import mellevex.imsession.*;
import mellevex.types.flag.IMTypeurTest;

import org.junit.Test;

/**
 * Checks the syslog lines written when a list is copied to users and groups and when a file action
 * happens, by receiving the UDP datagrams on the configured port.
 */
public class IMAdminLoggerTest {

    @Test
    public void fileAndCopyActionsAreLoggedPerUserOrGroup() throws Exception {
        // The rights given here appear as USER_CURRENT_RIGHTS in the logged lines.
        WebTestSupport.addUser("types_la", "A");
        WebTestSupport.addUser("types_lu", "E");
        String groups = IMEnvBase.getEnv("GROUPSTBL");
        try (Statement st = IMEnv.getDB().createStatement()) {
            // Deleting first lets the insert succeed when an earlier run left the group behind.
            st.executeUpdate("DELETE FROM " + groups + " WHERE ID='types_lg'");
            st.executeUpdate("INSERT INTO " + groups + " (ID, RIGHTS) VALUES ('types_lg', 'D')");
        }
        // The socket is bound before anything is logged so that no datagram is lost, and it closes
        // after the checks.
        try (DatagramSocket socket = new DatagramSocket(Integer.parseInt(IMEnvBase.getEnv("SYSLOG_PORT")), InetAddress.getByName("127.0.0.1"))) {
            IMSession s = new IMSession(WebTestSupport.request("types_la", new HashMap<String, String[]>()), WebTestSupport.writer(new StringWriter()));
            // the text before '#' is cut off, the negative list is matched on the name as given
            IMAdminLogger.logCopyAction(s, new String[] {"types_lu", "x#types_lg", "types_skip"}, "WL", "list1", "types_src",
                Collections.singleton("types_skip"));
            IMAdminLogger.logFileAction(s, "types_nobody", null, "up.txt", null, null, "new.txt");
            List<String> lines = IMTypeurTest.receive(socket, "types_la");
            // Two copy lines (the skipped name gives none) and one file line.
            assertEquals(lines.toString(), 3, lines.size());
            String copy = " USER_MODIFIED=\"LIST\" USER_LISTTYPE=\"WL\" USER_FILENAME=\"list1\" USER_SUBACTION=\"COPY\" USER_SOURCEUSER=\"types_src\"";
            assertTrue(lines.get(0), lines.get(0).endsWith("action=userMODIFY USER=\"types_la\" USER_GROUP_OR_USER=\"USER\" USER_MODIFIED_USER=\"types_lu\" USER_CURRENT_RIGHTS=\"E\"" + copy));
            assertTrue(lines.get(1), lines.get(1).endsWith("USER_GROUP_OR_USER=\"GROUP\" USER_MODIFIED_USER=\"#types_lg\" USER_CURRENT_RIGHTS=\"D\"" + copy));
            // A name with no user entry is logged with rights " -", and the null arguments add no
            // attributes.
            assertTrue(lines.get(2), lines.get(2).endsWith("USER_GROUP_OR_USER=\"USER\" USER_MODIFIED_USER=\"types_nobody\" USER_CURRENT_RIGHTS=\" -\""
                + " USER_MODIFIED=\"FILE\" USER_FILENAME=\"up.txt\" USER_NEWFILENAME=\"new.txt\""));
        } finally {
            // Users and the group are removed even when an assertion fails.
            WebTestSupport.removeUser("types_la");
            WebTestSupport.removeUser("types_lu");
            try (Statement st = IMEnv.getDB().createStatement()) {
                st.executeUpdate("DELETE FROM " + groups + " WHERE ID='types_lg'");
            }
        }
    }
}
