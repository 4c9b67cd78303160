// Media sessions: creation through the CD component stand-in, drop with its log line, limits, progress and results.
package mellevex.dicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipFile;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imsession.SchemaTest;
import mellevex.imsession.WebTestSupport;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every test here works on study rows and repository files made once in setUp, and on session
 * folders named mediasession_<id> under TMP; both study UIDs begin with cd-study-, the pattern
 * tearDown deletes by.
 */
public class DicomMediaSessionTest
{
    static final String[] STUDIES = { "cd-study-1", "cd-study-2" };
    static final String TMP = IMEnvBase.getEnv("TMP");

    @BeforeClass
    public static void setUp() throws Exception
    {
        // The schema must be loaded before tearDown, whose DELETE statements need the tables;
        // running tearDown first also removes rows and the user left by an earlier run, so the
        // inserts below do not collide with them.
        SchemaTest.loadSchema();
        tearDown();
        WebTestSupport.addUser("cdtester", "");
        new File(TMP).mkdirs();
        {
            Connection con = IMEnv.getDB();
            // Study 0 gets the short INSERT with only UID, name and date; study 1 gets the full
            // one, with patient ID CDPID1, which info.txt is expected to show later.
            for (int s = 0; s < STUDIES.length; s++)
            {
                // the first study has no patient ID, modality, study time and accession number
                PreparedStatement st = con.prepareStatement("INSERT INTO " + IMEnvBase.getEnv("STUDYTBL") + (s == 0
                    ? " (STYIUID, PNAME, STYDATE) VALUES (?, 'Doe^Jane', '20240102')"
                    : " (STYIUID, PNAME, PID, MODALITY, STYDATE, STYTIME, ACCNO) VALUES (?, 'Doe^Jane', ?, 'CT', '20240102', '101500', 'ACC1')"));
                st.setString(1, STUDIES[s]);
                // Only the full statement has a second placeholder, so the patient ID is bound
                // only when s is above zero.
                if (s > 0)
                    st.setString(2, "CDPID" + s);
                st.executeUpdate();
                // Each object is written as a file in the study's folder of the data repository,
                // and a matching object row carries the same file name; the zip later lists these
                // files under their study UID.
                File dir = new File(IMEnvBase.getEnv("REPOSITORY_" + RepositoryHandler.DATA) + "/" + STUDIES[s]);
                dir.mkdirs();
                // Study 0 gets o1 and o2, study 1 gets o3, the three objects the zip assertion
                // expects.
                for (String obj : s == 0 ? new String[] { "o1", "o2" } : new String[] { "o3" })
                {
                    Helper.writeTextFile(dir + "/" + obj, "object " + obj);
                    st = con.prepareStatement("INSERT INTO " + IMEnvBase.getEnv("OBJECTTBL") + " (STYIUID, FNAME) VALUES (?, ?)");
                    st.setString(1, STUDIES[s]);
                    st.setString(2, obj);
                    st.executeUpdate();
                }
            }
        }
    }

    /**
     * Also called at the start of setUp, so it must not fail when the user or rows do not exist
     * yet.
     */
    @AfterClass
    public static void tearDown() throws Exception
    {
        WebTestSupport.removeUser("cdtester");
        try (Statement st = IMEnv.getDB().createStatement())
        {
            for (String table : new String[] { "STUDYTBL", "OBJECTTBL" })
                st.executeUpdate("DELETE FROM " + IMEnvBase.getEnv(table) + " WHERE STYIUID LIKE 'cd-study-%'");
        }
    }

    static void waitForEnd(DicomMediaSession s) throws InterruptedException
    {
        // Polls at most 600 times with 100 ms sleeps, about 60 seconds, then asserts completion
        // with the session id in the failure message.
        for (int i = 0; i < 600 && !s.isCompleted(); i++)
            Thread.sleep(100);
        assertTrue("session " + s.getId() + " ended", s.isCompleted());
    }

    @Test
    public void sessionForTwoStudiesReachesDoneAsIsoAndAsZipAndIsDroppedWithItsLogLine() throws Exception
    {
        // Both creators start before either is awaited, so the ISO session and the zip session run
        // side by side over the same two studies.
        DicomMediaCreator iso = new DicomMediaCreator("cdtester", STUDIES, "CD", "JPEG", true, false);
        iso.start();
        DicomMediaCreator zip = new DicomMediaCreator("cdtester", STUDIES, "USB", "Uncompressed", false, false);
        zip.start();
        waitForEnd(iso);
        waitForEnd(zip);

        // The component's error message is the assertion message, so a failed session reports its
        // own reason.
        assertTrue(iso.getResult().getErrorMessage(), iso.getResult().isOK());
        assertTrue(iso.getISOFile().length() > 0);
        // The download name is cd, the session id and the format's extension: iso here, zip below.
        assertEquals("cd" + iso.getId() + ".iso", iso.getFileName());
        assertTrue(zip.getResult().getErrorMessage(), zip.getResult().isOK());
        assertEquals("cd" + zip.getId() + ".zip", zip.getFileName());
        List<String> names = new ArrayList<String>();
        try (ZipFile zf = new ZipFile(zip.getZIPFile()))
        {
            zf.stream().forEach(e -> names.add(e.getName()));
        }
        // containsAll lets the zip hold further entries; each object must sit in a folder named by
        // its study UID, beside info.txt.
        assertTrue(names.toString(), names.containsAll(Arrays.asList("cd-study-1/o1", "cd-study-1/o2", "cd-study-2/o3", "info.txt")));
        // every entry the zip phase logs is counted: the finished zip shows 100%
        assertEquals(100.0, zip.calcProgress().getTotalPercent(), 0.001);
        String info = Helper.readTextFile(zip.getZIPFile().getParent() + "/info.txt");
        // Study 0 has no patient ID, modality, time or accession number; none of these may be
        // printed as null.
        assertTrue(info, info.contains("Patient ID      : CDPID1") && !info.contains("null"));

        DicomMediaSession listed = null;
        // The session is looked up again in the listing, so study list and user are checked as the
        // listing reports them, not on the creator.
        for (DicomMediaSession s : DicomMediaSession.getSessions())
            if (s.getId().equals(iso.getId()))
                listed = s;
        assertEquals(Arrays.asList(STUDIES), listed.getStudyList());
        assertEquals("cdtester", listed.getUser());

        // The page session for cdtester is built from a request without parameters; delete takes
        // it, and the log line is expected to name its user.
        IMSession page = new IMSession(WebTestSupport.request("cdtester", new HashMap<String,String[]>()), WebTestSupport.writer(new StringWriter()));
        // The UDP socket is bound to SYSLOG_PORT on loopback before the deletes, so the
        // end-of-session line cannot be sent before anyone listens.
        try (DatagramSocket socket = new DatagramSocket(Integer.parseInt(IMEnvBase.getEnv("SYSLOG_PORT")), InetAddress.getByName("127.0.0.1")))
        {
            socket.setSoTimeout(5000);
            listed.delete(page);
            zip.delete(page);
            String line = null;
            byte[] buf = new byte[8192];
            // Datagrams not matching the ISO end line are skipped; a five-second silence breaks
            // out with line still null, and the assertion below then fails.
            while (line == null)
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
                // Only the received length is decoded, because buf is reused for every datagram.
                String s = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                if (s.contains("action=endcdsession") && s.contains("format=ISO"))
                    line = s;
            }
            assertTrue(line, line != null && line.contains("USER=\"cdtester\"") && line.contains("studies=cd-study-1 cd-study-2"));
        }
        // After delete, neither session folder exists any more.
        assertFalse(iso.doesSessionExist());
        assertFalse(zip.doesSessionExist());
    }

    /** A session folder as the component leaves it: sessionparams, session.log and optionally cdimage.done. */
    static DicomMediaSession session(String id, String params, String log, String done)
    {
        // The folder layout the constructor reads from: a null log or done text leaves that file
        // out, as for a session not yet running or not yet finished.
        String dir = TMP + "/mediasession_" + id;
        Helper.writeTextFile(dir + "/sessionparams", params);
        if (log != null)
            Helper.writeTextFile(dir + "/session.log", log);
        if (done != null)
            Helper.writeTextFile(dir + "/cdimage.done", done);
        return new DicomMediaSession(id);
    }

    static void clearSessions()
    {
        // Matches every session folder under TMP, not only this test's.
        File[] dirs = new File(TMP).listFiles((d, n) -> n.startsWith("mediasession_"));
        for (File d : dirs)
            Helper.runCommandEx(new String[] { "rm", "-rf", d.getPath() }, null);
    }

    static void conf(String text, long time)
    {
        // A null text deletes cdburn.conf, which leaves no limits at all.
        File f = new File(IMEnvBase.getEnv("CONF") + "/cdburn.conf");
        if (text == null)
            f.delete();
        else
        {
            Helper.writeTextFile(f.getPath(), text);
            // Each call in the test passes a time 1000 ms above the last, so consecutive rewrites
            // differ in modification time even when written within the same second.
            f.setLastModified(time);
        }
    }

    @Test
    public void limitsCountRunningAndSpaceFollowTheReloadedConfig() throws Exception
    {
        clearSessions();
        conf(null, 0);
        try
        {
            // With no config and no folders, no limit applies.
            assertEquals(DicomMediaSession.MCSLimit.NONE, DicomMediaSession.checkLimits().getLimitType());
            session("lim1", "", "Preparing Study: a\n", null);
            session("lim2", "", "Preparing Study: a\n", null);
            session("lim3", "", null, null);
            // 1,500,000 bytes inside lim1's content folder, the space counted against maxspace.
            Helper.writeTextFile(TMP + "/mediasession_lim1/content/media.zip", String.join("", Collections.nCopies(1500000, "x")));
            conf("maxburn=\"3\"\n", 1000000000000L);
            DicomMediaSession.MCSResult r = DicomMediaSession.checkLimits();
            // A limit is hit at equality: three folders against maxburn 3 give COUNT with current
            // value 3.
            assertEquals(DicomMediaSession.MCSLimit.COUNT, r.getLimitType());
            assertEquals(3, r.getCurrentValue());
            // the folder without session.log is not running
            conf("maxinprocess=\"2\"\n", 1000000001000L);
            r = DicomMediaSession.checkLimits();
            assertEquals(DicomMediaSession.MCSLimit.RUNNING, r.getLimitType());
            // Two folders with session.log against maxinprocess 2 give RUNNING with value 2.
            assertEquals(2, r.getCurrentValue());
            // 1,500,000 bytes round to 2 MB
            conf("maxspace=\"2\"\n", 1000000002000L);
            r = DicomMediaSession.checkLimits();
            assertEquals(DicomMediaSession.MCSLimit.SPACE, r.getLimitType());
            // Two MB used against maxspace 2 is again a hit at equality.
            assertEquals(2, r.getCurrentValue());
            // An empty maxspace value means no space limit.
            conf("maxspace=\"\"\n", 1000000003000L);
            assertEquals(DicomMediaSession.MCSLimit.NONE, DicomMediaSession.checkLimits().getLimitType());
        }
        finally
        {
            // Runs even after a failed assertion, so other tests see no config and no leftover
            // folders.
            conf(null, 0);
            clearSessions();
        }
    }

    @Test
    public void progressFollowsEachPhaseOfTheLog() throws Exception
    {
        // Both counts are read from sessionparams: 2 studies and 3 objects.
        String counts = "StudyCount=\"2\"\nObjectCount=\"3\"\n";
        // copying: 1 of 3 objects, against 3 + 1
        assertEquals(12.5, session("p1", counts, "Preparing Study: a\nCopying File: x\n", null).calcProgress().getTotalPercent(), 0.001);
        // no counts known: half of the conversion
        assertEquals(25.0, session("p2", "", "Preparing Study: a\n", null).calcProgress().getTotalPercent(), 0.001);
        // zip: 3 of 2 studies + 3 objects + 2 entries
        String copied = "Preparing Study: a\nCopying File: x\nCopying File: y\nPreparing Study: b\nCopying File: z\n";
        // The copy phase fills the first 50 percent; three adding lines out of 2 + 3 + 2 = 7
        // expected entries give 50 + 50 × 3/7 ≈ 71.43.
        assertEquals(50 + 50 * 3 / 7.0, session("p3", counts, copied + "Creating ZIP file\n  adding: a/ (stored 0%)\n  adding: a/x (stored 0%)\n  adding: a/y (stored 0%)\n", null)
            .calcProgress().getTotalPercent(), 0.001);
        // iso with percentages: the last one counts
        assertEquals(72.5, session("p4", counts, copied + "Creating ISO file\n 20.10% done, estimate finish Sat Dec 12 07:23:11 2026\n 45.12% done, estimate finish Sat Dec 12 07:23:12 2026\n", null)
            .calcProgress().getTotalPercent(), 0.001);
        // iso without percentages: each line half a percent
        assertEquals(50.5, session("p5", counts, copied + "Creating ISO file\nTotal translation table size: 0\n196 extents written (0 MB)\n", null)
            .calcProgress().getTotalPercent(), 0.001);
        clearSessions();
    }

    @Test
    public void resultAndFileNameFromTheSessionFiles()
    {
        // A done file reading DONE marks a good result.
        assertTrue(session("r1", "Extension=\"zip\"\n", null, "DONE\n").getResult().isOK());
        DicomMediaSession.Result failed = session("r2", "", null, "ERROR: no objects to compile\n").getResult();
        assertFalse(failed.isOK());
        // The ERROR: prefix and the line end are stripped from the message.
        assertEquals("no objects to compile", failed.getErrorMessage());
        // Any other done text gives no error message.
        assertNull(session("r3", "", null, "busy").getResult().getErrorMessage());
        // Without a done file the result is not OK.
        assertFalse(session("r4", "", null, null).getResult().isOK());
        // r1's name takes its extension from the Extension entry in sessionparams; r2, with
        // neither an Extension nor a good result, has no name.
        assertEquals("cdr1.zip", new DicomMediaSession("r1").getFileName());
        assertNull(new DicomMediaSession("r2").getFileName());
        clearSessions();
    }
}
