// cases.ObjectForward: forwarding through Taskd to the sender stand-in, and the rules of the forward task.
package cases;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import mellevex.dcprocessing.SendManTest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.SchemaTest;
import mellevex.jsputil.StudyToolboxDicomTagTest;
import mellevex.taskd.IMScriptContext;
import mellevex.taskd.Taskd;
import mellevex.util.IMProperties;
import mellevex.util.ReferenceCounter;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.newsclub.net.unix.AFUNIXServerSocket;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs ObjectForward and DcAutoForward against the real database, repository folders, Taskd spool
 * and a UDP syslog socket. Every row, study and task it makes carries a "forward" prefix, so the
 * cleanup patterns in tearDownRows and unspool find them again.
 */
public class ObjectForwardTest
{
    /**
     * Target-table ID of the device row that setUp inserts. Its AE, FWDDEV1, names the outbox
     * folder, and reference holders for it are written as "forward_" + DEV, e.g.
     * "forward_forward_dev1".
     */
    private static final String DEV = "forward_dev1";
    private static final String TMP = IMEnvBase.getEnv("TMP");
    /**
     * Bound afresh in each setUp on loopback at SYSLOG_PORT, so the operator-log datagrams of the
     * code under test land here. It is closed in tearDown so the next test can bind the same port.
     */
    private DatagramSocket m_syslog;

    @Before
    public void setUp() throws Exception
    {
        // The schema is loaded before any row is touched. Leftover rows of an aborted run are
        // removed before the insert, so the device ID cannot clash with an old row.
        SchemaTest.loadSchema();
        tearDownRows();
        db("insert into " + IMEnvBase.getEnv("TARGETTBL") + " (ID,HOST,PORT,AE) values (?,'127.0.0.1',104,'FWDDEV1')", DEV);
        m_syslog = new DatagramSocket(Integer.parseInt(IMEnvBase.getEnv("SYSLOG_PORT")), InetAddress.getLoopbackAddress());
        // The 300 ms timeout is what ends operLog: once no datagram has come for that long,
        // receive throws SocketTimeoutException and the lines gathered so far are returned.
        m_syslog.setSoTimeout(300);
    }

    @After
    public void tearDown() throws Exception
    {
        m_syslog.close();
        tearDownRows();
    }

    private static void tearDownRows() throws Exception
    {
        // Removes the target rows whose ID starts with "forward" plus an underscore, and the study
        // rows whose UID starts with "forward.". This covers DEV and the study UIDs of every test
        // here.
        db("delete from " + IMEnvBase.getEnv("TARGETTBL") + " where ID like 'forward\\_%'");
        db("delete from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID like 'forward.%'");
    }

    /**
     * Binds each extra argument as a string to the placeholders in order, the first to index 1, so
     * callers pass exactly one value per '?'. Try-with-resources closes the statement even when
     * executeUpdate throws.
     */
    private static void db(String sql, String... params) throws Exception
    {
        try (PreparedStatement st = IMEnv.getDB().prepareStatement(sql))
        {
            for (int i = 0; i < params.length; i++)
                st.setString(i + 1, params[i]);
            st.executeUpdate();
        }
    }

    // a study row and its folder in the data repository; obj1.dcm has study priority HIGH
    private static File study(String study, String... objects) throws Exception
    {
        // The study row gets a fixed patient name and modality, Forward^Test and CT, which
        // reappear in the operator-log entries the first test compares.
        db("insert into " + IMEnvBase.getEnv("STUDYTBL") + " (STYIUID,PNAME,MODALITY) values (?,'Forward^Test','CT')", study);
        File dir = new File(IMEnvBase.getEnv("REPOSITORY_DATA"), study);
        for (String o : objects)
            StudyToolboxDicomTagTest.writeDicom(new File(dir, o), study + "." + o, "obj1.dcm".equals(o) ? "HIGH" : null, true);
        // The folder is returned so tests can place further files next to the objects, such as
        // .obsinfo, .info rules or a non-DICOM file.
        return dir;
    }

    // the operator-log lines (action fwd) that arrived on the syslog test socket, as <priority>text
    private List<String> operLog() throws Exception
    {
        List<String> lines = new ArrayList<String>();
        // One packet is reused for every datagram; getLength gives the size of the one just
        // received.
        DatagramPacket p = new DatagramPacket(new byte[8192], 8192);
        try
        {
            // The first receive is the loop's initializer and each later one its update step, so
            // the loop has no normal exit. Only the timeout from setUp ends it, and datagrams
            // without action=fwd are dropped.
            for (m_syslog.receive(p); true; m_syslog.receive(p))
            {
                String s = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                if (s.contains("action=fwd"))
                    lines.add(s.replaceFirst("^(<\\d+>).*? ObjectForward: ", "$1"));
            }
        }
        catch (SocketTimeoutException e)
        {
            return lines;
        }
    }

    private static Properties args(String... argv)
    {
        Properties dict = new Properties();
        // parseArguments is reached directly from this package. A refusal of argv fails the test
        // at once instead of running a command with a partial dictionary.
        assertTrue(new ObjectForward().parseArguments(argv, dict));
        return dict;
    }

    // "name: command" of the spool's tasks whose command holds text
    private static List<String> spool(String text)
    {
        List<String> tasks = new ArrayList<String>();
        // Every file in the spool is read, but only names ending in .task whose command holds text
        // are kept, each as "name: command".
        for (String f : new File(IMEnvBase.getEnv("TASKD_SPOOL")).list())
        {
            IMProperties t = new IMProperties();
            t.recRead(IMEnvBase.getEnv("TASKD_SPOOL") + "/" + f);
            if (f.endsWith(".task") && t.getProperty("command", "").contains(text))
                tasks.add(t.getProperty("name") + ": " + t.getProperty("command"));
        }
        // Natural String order makes the result independent of directory listing order. Uppercase
        // sorts before lowercase, so a PbR.1 task comes before obj2.dcm.
        tasks.sort(null);
        return tasks;
    }

    // removes the spool's task files that name text
    private static void unspool(String text) throws Exception
    {
        for (File f : new File(IMEnvBase.getEnv("TASKD_SPOOL")).listFiles())
        {
            // Any regular file whose content holds text is deleted, whatever its extension, not
            // only .task files.
            if (f.isFile() && Files.readString(f.toPath()).contains(text))
                f.delete();
        }
    }

    private static void taskd(String method) throws Exception
    {
        // The method is looked up by name with no parameters and made accessible, so Taskd's start
        // and stop can be called even when not public. Invoking with null needs a static method.
        Method m = Taskd.class.getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(null);
    }
    @Test
    public void forwardTasksRunThroughTaskdToTheDevice() throws Exception
    {
        String s = "forward.1.1";
        File dir = study(s, "obj1.dcm");
        File outbox = new File(TMP + "/sendman/outbox/FWDDEV1/obj1.dcm");
        // The outbox copy is deleted first, so the byte comparison below can only pass on a copy
        // written by this run.
        outbox.delete();
        // Reference file of the object, one line per holder, under
        // REFERENCES_DIR/OBJECTFILE/<study>/<object>.
        File holder = new File(IMEnvBase.getEnv("REFERENCES_DIR") + "/OBJECTFILE/" + s + "/obj1.dcm");
        DcAutoForward.startForwardToDev(new IMScriptContext(), s, "obj1.dcm", "obj1.dcm", null, DEV, null, false);
        // The second start targets an ID that has no target-table row. It is still queued, as the
        // holder list shows.
        DcAutoForward.startForwardToDev(new IMScriptContext(), s, "obj1.dcm", "obj1.dcm", null, "forward_nodevice", null, false);
        // Each start adds the holder "forward_" + device, so the unknown device forward_nodevice
        // appears as forward_forward_nodevice.
        assertEquals(Arrays.asList("forward_" + DEV, "forward_forward_nodevice"), Files.readAllLines(holder.toPath()));
        taskd("start");
        // Polls every 100 ms for up to 300 rounds, about 30 s, until no spool task names the
        // study. A timeout is caught by the assertion after stop rather than here.
        for (int i = 0; i < 300 && !spool(s).isEmpty(); i++)
            Thread.sleep(100);
        taskd("stop");
        assertEquals("[]", spool(s).toString());
        // The device row's AE, FWDDEV1, names the outbox folder. The sent file must equal the
        // repository object byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(dir, "obj1.dcm").toPath()), Files.readAllBytes(outbox.toPath()));
        // Both log entries share this prefix. The default script context yields USER "unknown",
        // and PNAME and MODALITY come from study().
        String entry = "level=OBJECT action=fwd USER=\"unknown\" FNAME=\"obj1.dcm\" STUDY=\"" + s
            + "\" PNAME=\"Forward^Test\" MODALITY=\"CT\" HOST=\"";
        // The successful forward is logged first. The unknown device comes second, with its own
        // message and a different priority.
        assertEquals(Arrays.asList("<142>" + entry + DEV + "\"", "<139>" + entry
            + "forward_nodevice\" MESSAGE=\"Device was not found in the devices table\""), operLog());
        // references released by cleanup; no network neighbour: nothing staged; the helper has ended
        assertFalse(holder.exists());
        assertFalse(new File(dir, ".info/storestate.rec").exists());
        assertEquals("[outbox]", Arrays.toString(new File(TMP + "/sendman").list()));
    }

    @Test
    public void refusedObjectsAreNotSent() throws Exception
    {
        // Creates the static s_sendManager if needed; attach below hooks it to the helper socket
        // for this thread.
        ObjectForward.checkAndCreateSendMan();
        // The thread name is the key for attach and detach, so finally detaches exactly what was
        // attached.
        String thread = Thread.currentThread().getName();
        File archiveCfg = new File(IMEnv.ARCHIVE_CONF);
        File saved = new File(IMEnv.ARCHIVE_CONF + ".forwardtest");
        archiveCfg.getParentFile().mkdirs();
        // The archive configuration is moved aside so the first cases run without one. The finally
        // block deletes the file this test writes and moves the saved one back.
        archiveCfg.renameTo(saved);
        List<String> received = new ArrayList<String>();
        File socket = new File(TMP + "/forwardtest/socket_refusals");
        // The helper on the Unix socket has a single "RESULT: OK" answer and records every line it
        // receives, so exactly one send is expected in this test.
        try (AFUNIXServerSocket server = SendManTest.fakeHelper(socket, new String[] { "RESULT: OK" }, received))
        {
            SendManTest.attach(ObjectForward.s_sendManager, thread, socket);
            ObjectForward fwd = new ObjectForward();
            IMScriptContext context = new IMScriptContext();
            File obsolete = study("forward.2.1", "obj1.dcm", "PbR.1");
            // Marks the whole study obsolete: forwarding obj1.dcm still returns 0 but sends
            // nothing.
            Files.writeString(new File(obsolete, ".obsinfo").toPath(), "study=\"true\"\n");
            assertEquals(0, fwd.runCommand(args("-s", "forward.2.1", "-o", "obj1.dcm", "-H", DEV), 0, context));
            File invalid = study("forward.2.2", "obj1.dcm", "obj2.dcm");
            // The invalidated list names obj1.dcm's UID, so its forward returns 0 without a send.
            // bad.dcm is plain text, for which runCommand returns 1.
            Files.writeString(new File(invalid, ".obsinfo").toPath(), "invalidated=\"forward.2.2.obj1.dcm\"\n");
            Files.writeString(new File(invalid, "bad.dcm").toPath(), "not dicom");
            assertEquals(0, fwd.runCommand(args("-s", "forward.2.2", "-o", "obj1.dcm", "-H", DEV), 0, context));
            assertEquals(1, fwd.runCommand(args("-s", "forward.2.2", "-o", "bad.dcm", "-H", DEV), 0, context));
            // An object with no file returns -1 and logs that the file does not exist.
            assertEquals(-1, fwd.runCommand(args("-s", "forward.2.2", "-o", "missing.dcm", "-H", DEV), 0, context));
            study("forward.2.3", "obj1.dcm");
            // The study is flagged ISORDER='yes', and the archive configuration names DEV as its
            // external store. This forward therefore returns 0 but is refused and logged.
            db("update " + IMEnvBase.getEnv("STUDYTBL") + " set ISORDER='yes' where STYIUID='forward.2.3'");
            Files.writeString(archiveCfg.toPath(), "Archive=\"external\"\nExternalStore=\"" + DEV + "\"\n");
            assertEquals(0, fwd.runCommand(args("-s", "forward.2.3", "-o", "obj1.dcm", "-H", DEV), 0, context));
            // a PbR of an obsolete study still goes, to bring the study to rest
            assertEquals(0, fwd.runCommand(args("-s", "forward.2.1", "-o", "PbR.1", "-H", DEV), 0, context));
            // Only the PbR reached the helper, as one CMD block with its absolute path.
            assertEquals("[CMD, OBJECT: " + obsolete + "/PbR.1, ENDCMD]", received.toString());
            List<String> log = operLog();
            // Three forward lines arrive. The two checked ones come in the order of the calls; the
            // third is not checked here.
            assertEquals(3, log.size());
            assertTrue(log.get(0), log.get(0).matches("<139>.* FNAME=\"missing.dcm\".* MESSAGE=\"The dicom file does not exist\""));
            assertTrue(log.get(1), log.get(1).matches("<139>.* STUDY=\"forward.2.3\".* MESSAGE=\"Reject forwarding order to external archive\""));
        }
        finally
        {
            SendManTest.detach(ObjectForward.s_sendManager, thread);
            archiveCfg.delete();
            saved.renameTo(archiveCfg);
        }
    }

    @Test
    public void editedObjectResendsTheRuledFilesOfTheStudy() throws Exception
    {
        String s = "forward.3.1";
        // Of these six files, obj*.dcm and PbR.* match the rules; note.txt and .hidden do not.
        File dir = study(s, "obj1.dcm", "obj2.dcm", "obj3.dcm", "PbR.1", "note.txt", ".hidden");
        new File(dir, ".info").mkdirs();
        // The rules file is .info/fwdrules.<device>. Besides the two patterns, it holds a comment
        // line and an empty line.
        Files.writeString(new File(dir, ".info/fwdrules." + DEV).toPath(), "# resent on edits\nobj*.dcm\n\nPbR.*\n");
        // the sender applies the edits of the PbR while sending (+aa)
        File cfg = new File(IMEnvBase.getEnv("DICOM_VAR") + "/devices/" + DEV + ".cfg");
        cfg.getParentFile().mkdirs();
        Files.writeString(cfg.toPath(), "HARD_EDIT=\"YES\"\n");
        ObjectForward fwd = new ObjectForward();
        // Forwards obj1.dcm with -E and -r PbR.1. The expected spool shows the study's other ruled
        // files queued as separate tasks.
        Properties dict = args("-s", s, "-o", "obj1.dcm", "-H", DEV, "-E", "-r", "PbR.1");
        try
        {
            // batchOpen runs before runCommand and batchClose after it, the order a batch of
            // commands goes through.
            assertEquals(0, fwd.batchOpen(dict, 0));
            assertEquals(0, fwd.runCommand(dict, 0, new IMScriptContext()));
            fwd.batchClose(dict, 0);
            // %s is the object, e.g. -o "obj2.dcm"; each resent task is named
            // DELTA_FORWARD_OBJECT_HIGH.
            String task = "DELTA_FORWARD_OBJECT_HIGH: cases.ObjectForward -s \"" + s + "\" -o \"%s\" -H \"" + DEV + "\"";
            // obj1.dcm, the object being forwarded, is not queued again. Of the five other files
            // three match the rules, sorted with PbR.1 first since 'P' precedes 'o'.
            assertEquals(Arrays.asList(String.format(task, "PbR.1"), String.format(task, "obj2.dcm"), String.format(task, "obj3.dcm")),
                spool(s));
            assertTrue(operLog().get(0).endsWith("MESSAGE=\"Resends entire study to apply edit changes\""));
        }
        finally
        {
            // Cleanup runs even after a failed assertion. It removes the device config, the queued
            // tasks, and the forward_<DEV> reference on each of the three resent objects, which
            // this test never took itself.
            cfg.delete();
            unspool(s);
            for (String o : new String[] { "PbR.1", "obj2.dcm", "obj3.dcm" })
                ReferenceCounter.removeReference("OBJECTFILE", s + "/" + o, "forward_" + DEV);
        }
    }

    @Test
    public void neighboursAreStagedAndCommittedTowardsTheTop() throws Exception
    {
        HttpServer http;
        try
        {
            // HTTP_PORT on loopback is where setStudyAttributes.jsp is served for this test.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(IMEnvBase.getEnv("HTTP_PORT"))), 0);
        }
        catch (BindException e)
        {
            // A taken port skips the test instead of failing it. The return only satisfies the
            // compiler, as assumeNoException throws.
            Assume.assumeNoException("HTTP_PORT is taken", e);
            return;
        }
        http.createContext("/dotcom/setStudyAttributes.jsp", ex -> {
            // The declared length 12 must equal the body, and "#RESULT: OK\n" is 12 bytes.
            ex.sendResponseHeaders(200, 12);
            ex.getResponseBody().write("#RESULT: OK\n".getBytes());
            ex.close();
        });
        http.start();
        // Makes sure s_sendManager exists before attach.
        ObjectForward.checkAndCreateSendMan();
        String thread = Thread.currentThread().getName(), s = "forward.4.1", refs = IMEnvBase.getEnv("REFERENCES_DIR");
        File cfg = new File(IMEnvBase.getEnv("CONF"), "dotcom.cfg"), dir = study(s, "obj1.dcm");
        // The overridden job ID reaches the helper as the JOBID line of each send.
        IMScriptContext context = new IMScriptContext() { public String getJobId() { return "forward_job"; } };
        Properties dict = args("-s", s, "-o", "obj1.dcm", "-H", DEV, "-C", DEV);
        List<String> received = new ArrayList<String>();
        File socket = new File(TMP + "/forwardtest/socket_staged");
        // Two answers, one for each runCommand below; both sends are recorded in received.
        try (AFUNIXServerSocket server = SendManTest.fakeHelper(socket, new String[] { "RESULT: OK", "RESULT: OK" }, received))
        {
            SendManTest.attach(ObjectForward.s_sendManager, thread, socket);
            cfg.getParentFile().mkdirs();
            // a child: staged, linked to the study, no commitment; then the parent, next towards the top
            Files.writeString(cfg.toPath(), "self=\"forward_self\"\n" + DEV + ".parent=\"forward_self\"\n");
            assertEquals(0, new ObjectForward().runCommand(dict, 0, context));
            // The staged state lives in .info/storestate.rec. The reference taken is child_<DEV>
            // on the study folder, not on the object.
            assertTrue(Files.readString(new File(dir, ".info/storestate.rec").toPath()).contains("staged=\"" + DEV + "\""));
            assertEquals("[child_" + DEV + "]", Files.readAllLines(new File(refs + "/STUDYDIR/" + s).toPath()).toString());
            assertEquals("[]", spool(s).toString());
            // Reversed: this node's parent is now DEV, so the second forward goes upward.
            Files.writeString(cfg.toPath(), "self=\"forward_self\"\nforward_self.parent=\"" + DEV + "\"\n");
            assertEquals(0, new ObjectForward().runCommand(dict, 0, context));
            // Upward, a CommitmentSender task is spooled for the same study, object and device,
            // and the object gets the holder commit_<DEV>.
            assertEquals("[COMMITMENT_SENDER: cases.CommitmentSender -f -s \"" + s + "\" -o \"obj1.dcm\" -H \"" + DEV + "\"]",
                spool(s).toString());
            assertEquals("[commit_" + DEV + "]", Files.readAllLines(new File(refs + "/OBJECTFILE/" + s + "/obj1.dcm").toPath()).toString());
            String sent = "CMD, JOBID: forward_job, OBJECT: " + dir + "/obj1.dcm, ENDCMD";
            // Each of the two forwards sends the same block, carrying the job ID from the context.
            assertEquals("[" + sent + ", " + sent + "]", received.toString());
        }
        finally
        {
            SendManTest.detach(ObjectForward.s_sendManager, thread);
            http.stop(0);
            cfg.delete();
            ReferenceCounter.removeReference("STUDYDIR", s, "child_" + DEV);
            ReferenceCounter.removeReference("OBJECTFILE", s + "/obj1.dcm", "commit_" + DEV);
            unspool(s);
            // Delete order matters, since File.delete fails on a non-empty directory. The .info
            // file goes before its folder, and the folder and object before the study folder
            // itself, which new File(dir, "") names.
            for (String f : new String[] { ".info/storestate.rec", ".info", "obj1.dcm", "" })
                new File(dir, f).delete();
        }
    }

    @Test
    public void taskRules()
    {
        ObjectForward fwd = new ObjectForward();
        // missing arguments fail for good
        assertEquals(-3, fwd.runCommand(args("-s", "1.2.3", "-o", "obj1"), 0, null));
        // batch per device unless KEEP_ALIVE_BETWEEN_STUDIES is false, then per study
        new File(IMEnvBase.getEnv("DICOM_VAR") + "/devices").mkdirs();
        IMProperties.setValueInFile(IMEnvBase.getEnv("DICOM_VAR") + "/devices/forward_perstudy.cfg", "KEEP_ALIVE_BETWEEN_STUDIES", "false");
        // forward_keep has no device file, so its batch resource names the device only.
        assertEquals(Arrays.asList("System.NET.Devices:forward_keep.DICOM", "Batch.ForwardTo_forward_keep"),
            fwd.getResources(args("-s", "1.2.3", "-o", "o", "-H", "forward_keep")));
        // With keep-alive off, the batch resource adds the study with its dots turned to
        // underscores, so 1.2.3 becomes _1_2_3.
        assertEquals(Arrays.asList("System.NET.Devices:forward_perstudy.DICOM", "Batch.ForwardTo_forward_perstudy_1_2_3"),
            fwd.getResources(args("-s", "1.2.3", "-o", "o", "-H", "forward_perstudy")));
        // Watson messages: failed for good, then on retries 0, 10, 20
        Properties dict = args("-s", "1.2.3", "-o", "o", "-H", "dev");
        // The key is fwd.<device>.<study>. plus "failed" here, for retry 3 with a third argument
        // of -1.
        assertEquals("fwd.dev.1.2.3.failed [1/0]: FAILED: Forwarding 1.2.3 to dev", fwd.getWatsonMessage(dict, 3, -1).toString());
        // With a third argument of 1, retries 0, 10 and 20 each give an ERROR message, keyed and
        // labelled by the retry number.
        for (int retry : new int[] { 0, 10, 20 })
            assertEquals("fwd.dev.1.2.3." + retry + " [1/0]: ERROR: Forwarding 1.2.3 to dev [Retry #" + retry + "]",
                fwd.getWatsonMessage(dict, retry, 1).toString());
        // Retry 5 gives no message, and neither does retry 10 with a third argument of 0.
        assertNull(fwd.getWatsonMessage(dict, 5, 1));
        assertNull(fwd.getWatsonMessage(dict, 10, 0));
    }
}
