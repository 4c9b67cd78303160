// Checks the notify action up to its licence check through the actions page's calls, sendMail with the notify layout behind it, and its rules.
package mellevex.actions;

import static org.junit.Assert.*;

import mellevex.imsession.*;
import mellevex.layout.LayoutPart;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.datasource.NotifyDataSource;
import mellevex.util.*;

import java.io.*;
import java.nio.file.Files;
import java.sql.*;
import java.util.*;

import org.junit.*;

/**
 * Drives DcNotify through a user's saved filter list, studies folder.N1 (CT) and folder.N2 (MR)
 * inserted per test, and a session whose page output lands in m_out.
 */
public class DcNotifyTest {

    /**
     * USERS_DATA root; each owner's lists live in <owner>/filters/<list>.rec.
     */
    static final String USER = "folder_u1", LIST = "folder_L", DATA = IMEnvBase.getEnv("USERS_DATA");
    StringWriter m_out = new StringWriter();
    IMSession m_session;

    @Before
    public void setUp() throws Exception {
        // The user exists before tearDown and the inserts, so leftovers of an earlier run are
        // cleared first. The list pattern folder.N* covers both studies.
        WebTestSupport.addUser(USER, "LO");
        tearDown();
        insert("('folder.N1','CT'), ('folder.N2','MR')");
        Helper.writeTextFile(list(USER, LIST), "SYUI=\"folder.N*\"\n");
        m_session = new IMSession(WebTestSupport.request(USER, null), WebTestSupport.writer(m_out));
    }

    @After
    public void tearDown() throws Exception {
        try (Statement st = IMEnv.getDB().createStatement()) {
            st.executeUpdate("DELETE FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE STYIUID LIKE 'folder.N%'");
        }
        // list(dir, "") creates the filters folder and returns a .rec path whose parent is that
        // folder, so listFiles always has a folder to read. Every file there goes, the .access
        // file too.
        for (String dir : new String[] { USER, "#folder_g" })
            for (File f : new File(list(dir, "")).getParentFile().listFiles())
                f.delete();
    }

    /**
     * Takes the VALUES tuples as SQL text, e.g. "('folder.N3','CT')".
     */
    static void insert(String rows) throws Exception {
        try (Statement st = IMEnv.getDB().createStatement()) {
            st.executeUpdate("INSERT INTO " + IMEnvBase.getEnv("STUDYTBL") + " (STYIUID, MODALITY) VALUES " + rows);
        }
    }

    /**
     * For example, list("folder_u1", "folder_L") gives DATA/folder_u1/filters/folder_L.rec.
     */
    static String list(String owner, String list) {
        new File(DATA + "/" + owner + "/filters").mkdirs();
        return DATA + "/" + owner + "/filters/" + list + ".rec";
    }

    /** The page's path: form, address stored (bad ones refused), run stopping at the licence. */
    @Test
    public void notifyActionStopsAtLicence() throws Exception {
        DcNotify action = new DcNotify();
        action.setList(USER, LIST);
        // The address is a quoted display name plus an address in angle brackets.
        action.processParamInput(Map.of("cEmail", new String[] { "\"Jo\" <jo@example.org>" }), m_session);
        action.save();
        action = new DcNotify();
        action.setList(USER, LIST);
        // A fresh action reads back the saved list and prints the form. The value attribute must
        // carry the address HTML-escaped.
        action.printParamInput(m_session);
        assertTrue(m_out.toString().contains("value='&quot;Jo&quot; &lt;jo@example.org&gt;'"));
        // The bad inputs are a value with a line break and a second header, a trailing CR, an
        // empty value, and two values. Each is refused, and EMAIL keeps the saved address.
        for (String[] bad : new String[][] { { "a@b.c\nBcc: x@y.z" }, { "a@b.c\r" }, { "" }, { "a@b.c", "d@e.f" } }) {
            action.processParamInput(Map.of("cEmail", bad), m_session);
            assertEquals("\"Jo\" <jo@example.org>", action.m_prop.getProperty("EMAIL"));
        }
        // Runs up to the licence check, which prints the no-licence message to the page.
        action.checkAction(m_session);
        assertTrue(m_out.toString().contains(LocalizedMessage.getSimpleMessage("ACTIONS_NOTIFY_NO_LICENSE")));
    }

    /** Behind the licence: the notify layout renders the studies, sendMail delivers them locally. */
    @Test
    public void mailOfTheNotifyLayout() throws Exception {
        // Renders the system layout "notify" over the two study UIDs; MR can only come from
        // folder.N2's row.
        String html = LayoutCache.getSystemLayout(m_session, "notify").getHtml("", LayoutPart.VIEWING,
            new NotifyDataSource(m_session, "k", LIST, List.of("folder.N1", "folder.N2"), "LO"));
        assertTrue(html, html.contains("folder.N1") && html.contains("folder.N2") && html.contains("MR"));
        // The nanoTime suffix makes the subject unique, so a mail from an earlier run in the same
        // mailbox does not match.
        String user = System.getProperty("user.name"), subject = "folder test " + System.nanoTime();
        assertEquals(0, DcNotify.sendMail(m_session, user, "root@localhost", subject, "new studies", html, "folder_test"));
        // sendMail kept a copy at /tmp/folder_test.mail, named after its last argument.
        String copy = Helper.readTextFile("/tmp/folder_test.mail");
        assertTrue(copy, copy.indexOf("\n\n") < copy.indexOf("\n--")); // headers end before the first part
        File box = new File("/var/mail/" + user);
        String mail = "";
        // Polls the local mailbox up to 100 times, with the 200 ms sleep in the update step, about
        // 20 s in all. A missing mailbox reads as empty.
        for (int i = 0; i < 100 && !mail.contains(subject); i++, Thread.sleep(200))
            mail = box.isFile() ? new String(Files.readAllBytes(box.toPath())) : "";
        // folder.N2 is looked for only after the subject, so it has to be in this mail.
        assertTrue(mail.contains(subject) && mail.substring(mail.indexOf(subject)).contains("folder.N2"));
    }

    /** Only studies not acted on yet go on; a group action reads the group's list under the member's restriction. */
    @Test
    public void onlyNewStudies() throws Exception {
        List<String> runs = new ArrayList<>();
        // The overridden runActions records each run's UIDs sorted instead of acting on them, so
        // runs compare regardless of order.
        DcNotify action = new DcNotify() {
            public void runActions(IMSession session, String uidlist) {
                String[] ids = uidlist.split(" ");
                Arrays.sort(ids);
                runs.add(String.join(" ", ids));
            }
        };
        action.setList(USER, LIST);
        // The first check runs both studies. The second finds none new, and "".split(" ") yields
        // one empty string, recorded as "".
        action.checkAction(m_session);
        action.checkAction(m_session);
        insert("('folder.N3','CT')");
        // After folder.N3 is added, setList runs again and the check passes only folder.N3 on.
        action.setList(USER, LIST);
        action.checkAction(m_session);
        Helper.writeTextFile(list("#folder_g", "folder_GL"), "SYUI=\"folder.N*\"\n");
        Helper.writeTextFile(list(USER, ".access"), "MODY=\"CT\"\n");
        // The group list in #folder_g matches all three studies, but the member's .access allows
        // only CT, so the run holds folder.N1 and folder.N3.
        action.setGroupList(USER, "folder_GL", "folder_g");
        action.checkAction(m_session);
        assertEquals(List.of("folder.N1 folder.N2", "", "folder.N3", "folder.N1 folder.N3"), runs);
    }
}
