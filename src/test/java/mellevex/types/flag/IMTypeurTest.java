// User rights: a rights change as chuser.jsp joins IMTypeur and IMAdminLogger, its operations-log lines on the syslog test socket; forced rights and checkRights rules.
package mellevex.types.flag;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringWriter;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.util.*;

import mellevex.imsession.*;
import mellevex.jsputil.IMAdminLogger;
import mellevex.types.IMType;
import mellevex.util.Helper;

import org.junit.After;
import org.junit.Test;

public class IMTypeurTest {

    @After
    public void cleanup() throws Exception {
        // Deleting the forced-rights file keeps its rules from affecting other tests, which expect
        // only the licence rule.
        new File(IMEnvBase.getEnv("CONF") + "/rightsForce.cfg").delete();
        WebTestSupport.removeUser("types_admin");
        WebTestSupport.removeUser("types_u1");
    }

    /**
     * Builds a session as the user page would get it, with URI /imadmin/chuser.jsp; the page
     * output is discarded.
     */
    private static IMSession session(String user) throws Exception {
        Map<String, String[]> p = new HashMap<String, String[]>();
        p.put("URI", new String[] {"/imadmin/chuser.jsp"});
        return new IMSession(WebTestSupport.request(user, p), WebTestSupport.writer(new StringWriter()));
    }

    /** The datagrams of the operations log naming who, until none comes for a while. */
    public static List<String> receive(DatagramSocket socket, String who) throws Exception {
        List<String> lines = new ArrayList<String>();
        // DatagramPacket drops bytes past the buffer length, so a longer log line would arrive cut
        // off.
        byte[] buf = new byte[8192];
        // Each receive waits up to 1.5 s. The first quiet gap of that length ends the collection,
        // so a line sent later than that is missed.
        socket.setSoTimeout(1500);
        while (true) {
            // A new packet is made for each receive because receive shrinks a packet's length to
            // the datagram it got.
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (SocketTimeoutException e) {
                return lines;
            }
            // Only getLength bytes are decoded, because the shared buffer still holds the tail of
            // any earlier, longer datagram.
            String s = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
            // Other code logs to the same port, so only admin-logger lines that name the user are
            // kept.
            if (s.contains("IMAdminLogger") && s.contains(who))
                lines.add(s);
        }
    }

    @Test
    public void rightsChangeIsStoredAndLoggedAsTheUserPageJoinsThem() throws Exception {
        // The admin starts without @ and the edited user holds E and @.
        WebTestSupport.addUser("types_admin", "A");
        WebTestSupport.addUser("types_u1", "E@");
        IMSession admin = session("types_admin");
        IMTypeur ur = (IMTypeur)IMType.getTypeFor("ur");

        // the tree: P nested under O, the support right hidden from an admin without it but kept
        String html = ur.input("URGT", "E@", true, admin, null);
        // (?s) lets .* span lines. P's checkbox must sit in a nested list after O, E must be
        // checked, and @ must travel as a hidden input with no checkbox.
        assertTrue(html, html.matches("(?s).*name=\"URGT_O\".*<UL>\\s*<LI><INPUT type=checkbox name=\"URGT_P\".*")
            && html.contains("name=\"URGT_E\" id=\"URGT_E\" value=\"E\" checked>")
            && html.contains("<INPUT type=hidden name=\"URGT_@\" value=\"@\">") && !html.contains("type=checkbox name=\"URGT_@\""));
        // Adding the user again with A@ gives the admin the support right, and a new session then
        // shows @ as a checkbox.
        WebTestSupport.addUser("types_admin", "A@");
        assertTrue(ur.input("URGT", "", true, session("types_admin"), null).contains("type=checkbox name=\"URGT_@\""));

        // saved with E, P (needs O) and the kept support right
        IMAdminLogger logger = new IMAdminLogger(admin.regID, "types_u1", false);
        // The old state must be captured before the database row changes and the new state after
        // it, because writeLog reports the difference.
        logger.setOldState();
        Properties ticked = new Properties();
        ticked.setProperty("URGT_E", "E");
        ticked.setProperty("URGT_P", "P");
        ticked.setProperty("URGT_@", "@");
        IMType.FldResult res = new IMType.FldResult();
        // The ticked boxes become a rights string, then a set. checkRights drops P because O is
        // unset and records a warning, and the set is joined back into "@E".
        String rights = IMTypeur.setToRights(IMTypeur.checkRights(IMTypeur.rightsToSet(ur.convertInput(ticked)), res));
        assertEquals("@E", rights);
        assertEquals("[Removing P depending on unset right: O]", res.getWarnings().toString());
        // Writes "@EO" and a new password directly, so the log must show both a RIGHTS and a
        // PASSWD change.
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement("UPDATE " + IMEnvBase.getEnv("ACCESSTBL") + " SET RIGHTS=?, PASSWD=? WHERE ID=?")) {
            ps.setString(1, "@EO");
            ps.setString(2, "secret");
            ps.setString(3, "types_u1");
            ps.executeUpdate();
        }
        logger.setNewState();
        // The socket is bound on loopback before writeLog, or the datagrams would be lost.
        try (DatagramSocket socket = new DatagramSocket(Integer.parseInt(IMEnvBase.getEnv("SYSLOG_PORT")), InetAddress.getByName("127.0.0.1"))) {
            logger.writeLog();
            // Logged inside the same receive window, so the deletion is the third line.
            IMAdminLogger.logDeletion(admin, "types_u1", false);
            String log = String.join("\n", receive(socket, "types_u1"));
            // Both modification lines share this head, which shows the current rights as "EO@", in
            // a different order from the stored "@EO".
            String head = "level=ADMIN action=userMODIFY USER=\"types_admin\" USER_GROUP_OR_USER=\"USER\" USER_MODIFIED_USER=\"types_u1\" USER_CURRENT_RIGHTS=\"EO@\"";
            assertTrue(log, log.contains(head + " USER_MODIFIED=\"PASSWD\" USER_OLDVALUE=\"******\" USER_NEWVALUE=\"******\""));
            assertTrue(log, log.contains(head + " USER_MODIFIED=\"RIGHTS\" USER_OLDVALUE=\"E@\" USER_NEWVALUE=\"@EO\""));
            assertTrue(log, log.contains("action=userDELETE USER=\"types_admin\" USER_GROUP_OR_USER=\"USER\" USER_MODIFIED_USER=\"types_u1\" USER_CURRENT_RIGHTS=\"EO@\""));
            // The password never appears in clear, and exactly three lines are expected: two
            // modifications and one deletion.
            assertTrue(log, !log.contains("secret") && log.split("\n").length == 3);
        }
    }

    @Test
    public void forcedRightsOnOffConditionalAndLicence() throws Exception {
        // R needs licence 512 and none ships; G is allowed only without it
        assertEquals("FG", IMTypeur.applyForcedRights("RFG"));
        File f = new File(IMEnvBase.getEnv("CONF") + "/rightsForce.cfg");
        f.getParentFile().mkdirs();
        // E is always granted, D always removed, B granted once E and F are both held, and C
        // granted when S is absent. For "DFRG", D and R are dropped and E and C are added, then B
        // is added: "EFGCB".
        Helper.writeTextFile(f.getPath(), "E=\"on\"\nD=\"off\"\nB=\"=EF\"\nC=\"~S\"\n");
        // B comes in the second pass, once E and F are granted; C because S is missing
        assertEquals("EFGCB", IMTypeur.applyForcedRights("DFRG"));
        // Hiding removes the rights the file grants, which leaves only the ones the user holds on
        // their own.
        assertEquals("FG", IMTypeur.hideForcedRights(IMTypeur.applyForcedRights("DFRG")));
        // S is present, so C is not added, while E and then B still are.
        assertEquals("SEFGB", IMTypeur.applyForcedRights("SFG"));
        // Forced rights are disabled in the tree: E checked, D unchecked even though the user
        // holds it, and R for lack of a licence; g is not rendered.
        String html = new RightsTree(new IMTypeur(), true).toHTML("URGT", "D");
        assertTrue(html, html.contains("value=\"E\" checked disabled>") && html.contains("value=\"D\" disabled>")
            && html.contains("value=\"R\" disabled>") && !html.contains("URGT_g"));
        // Only checks that main runs without arguments and does not throw.
        IMTypeur.main(new String[0]);
    }

    @Test
    public void checkRightsDropsUnmetDependenciesAndAddsImplications() {
        IMType.FldResult res = new IMType.FldResult();
        Set<String> s = IMTypeur.checkRights(IMTypeur.rightsToSet("gAZ"), res);
        assertEquals("g", IMTypeur.setToRights(s));
        // Warnings collect in res in the order they were raised, and the unrecognized Z is also
        // left out of the result.
        assertEquals("[Removing A depending on unset right: g, Unrecognized right:Z]", res.getWarnings().toString());

        res = new IMType.FldResult();
        s = IMTypeur.checkRights(IMTypeur.rightsToSet("RT"), res);
        // T's implication adds J, and the addition is reported as a warning.
        assertEquals("JRT", IMTypeur.setToRights(s));
        assertEquals("[Adding implied right: J]", res.getWarnings().toString());

        res = new IMType.FldResult();
        s = IMTypeur.checkRights(IMTypeur.rightsToSet("A"), res);
        // A brings in several implied rights. Only four are checked, so the set may hold more.
        assertTrue(s.toString(), s.contains("H") && s.contains("b") && s.contains("O") && s.contains("5"));
        assertTrue(res.getWarnings().contains("Adding implied right: H"));
    }
}
