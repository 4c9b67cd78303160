// The integrity check through TaskFinder as the check-integrity page and the peer's collectTasks.jsp join it, on spool task files.
package mellevex.checkintegrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.SchemaTest;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Queues three forward tasks as spool files and checks what TaskFinder finds for an OBJECTFILE
 * reference. It searches locally and through a loopback HTTP page that answers as the next
 * device's collectTasks.jsp, and puts back every file, row and config it changes.
 */
public class TaskFinderTest
{
    /**
     * Study UID used in every queued command and in the page macros.
     */
    static final String STUDY = "1.2.826.0.6.1";
    private List<File> m_files = new ArrayList<File>();

    /** Queues a task file in the spool as Taskd's writers do; suspended, so no daemon of another test runs it. */
    static File queue(List<File> files, String id, String name, String command, String queue)
    {
        IMProperties p = new IMProperties();
        p.setProperty("name", name);
        p.setProperty("command", command);
        p.setProperty("kind", "class");
        p.setProperty("queue", queue);
        p.setProperty("state", "suspended");
        p.setProperty("retry", "0");
        // The id names both the job and the file, e.g. integrity_1_fwd.task; the IDs the finder
        // reports match these ids.
        p.setProperty("jobid", id);
        File f = new File(IMEnvBase.getEnv("TASKD_SPOOL"), id + ".task");
        f.getParentFile().mkdirs();
        // recWrite stores the properties in the record format the finder reads back from the
        // spool.
        p.recWrite(f.getPath());
        files.add(f);
        return f;
    }

    /** The macros the check-integrity page builds for an OBJECTFILE reference named name on <study>/<object>. */
    static Properties pageMacros(String object, String name)
    {
        Properties macros = new Properties();
        macros.setProperty("STUDY", STUDY);
        macros.setProperty("OBJECT", object);
        // STUDY and OBJECT go in first, then the macros read from the reference name.
        // readReferenceMacros must not return null here, as putAll of null throws
        // NullPointerException.
        macros.putAll(TaskDescriptor.readReferenceMacros("OBJECTFILE", name));
        return macros;
    }

    private void queueForwards()
    {
        // Only the first task matches forward_pacs1 on obj1.dcm. The others each differ in device
        // or object alone, so each field is shown to count.
        queue(m_files, "integrity_1_fwd", "FORWARD_OBJECT",
                "cases.ObjectForward -s \"" + STUDY + "\" -o \"obj1.dcm\" -H \"pacs1\"", "net");
        queue(m_files, "integrity_2_other_dev", "FORWARD_OBJECT",
                "cases.ObjectForward -s \"" + STUDY + "\" -o \"obj1.dcm\" -H \"pacs2\"", "net");
        queue(m_files, "integrity_3_other_obj", "FORWARD_OBJECT",
                "cases.ObjectForward -s \"" + STUDY + "\" -o \"obj2.dcm\" -H \"pacs1\"", "net");
    }

    @After
    public void removeTaskFiles()
    {
        // Deletes the files this test queued, whether it passed or failed.
        for (File f : m_files)
            f.delete();
    }

    @Test
    public void findsTheWaitingForwardTaskHoldingAnObjectReference() throws Exception
    {
        queueForwards();
        // With no debug writer and no target device, only the local spool is searched.
        List<Task> tasks = new TaskFinder(null, null).findTaskForReference("OBJECTFILE", "forward_pacs1",
                pageMacros("obj1.dcm", "forward_pacs1"));
        assertEquals(1, tasks.size());
        assertEquals("integrity_1_fwd", tasks.get(0).getId());
        // The state comes from the spool file as queue() wrote it.
        assertEquals("suspended", tasks.get(0).getProperty("state"));

        // no task holds it: an empty list, not "no descriptor"
        tasks = new TaskFinder(null, null).findTaskForReference("OBJECTFILE", "forward_pacs1",
                pageMacros("obj9.dcm", "forward_pacs1"));
        // An object that no task names gives an empty list, unlike an unknown reference type.
        assertTrue(tasks.isEmpty());
    }

    @Test
    public void unknownReferenceTypeGivesNoDescriptor() throws Exception
    {
        queueForwards();
        StringWriter debug = new StringWriter();
        // An unknown reference type has no descriptor, and the debug writer records why.
        assertNull(new TaskFinder(debug, null).findTaskForReference("ARCHIVEMERGE", "obj1.dcm", new Properties()));
        assertTrue(debug.toString().contains("getTaskDescriptorFor() returned null"));
        // An OBJECTFILE name matching no known pattern also gives null.
        assertNull(new TaskFinder(null, null).findTaskForReference("OBJECTFILE", "nosuchname_x", new Properties()));
        assertNull(TaskDescriptor.readReferenceMacros("ARCHIVEMERGE", "obj1.dcm"));
    }

    @Test
    public void peerOnTheWayToTheTargetAddsTheTasksOfItsCollectPage() throws Exception
    {
        queueForwards();
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(IMEnvBase.getEnv("HTTP_PORT"))), 0);
        } catch (BindException e) {
            Assume.assumeNoException("HTTP_PORT is taken", e);
            return;
        }
        // An array, so the handler lambda, which can only read effectively final locals, sees the
        // later change.
        boolean[] marker = {true};
        // collectTasks.jsp: the posted reference and macros (cMacro_ dropped), the search, the marker and the tasks
        server.createContext("/checkintegrity/collectTasks.jsp", ex -> {
            Properties q = new Properties();
            // The form body is URL-decoded, the cMacro_ prefix dropped and each & turned into a
            // line, so Properties.load reads key=value lines. For example,
            // cMacro_STUDY=1.2.826.0.6.1 becomes STUDY=1.2.826.0.6.1 next to cReferenceType and
            // cReference.
            q.load(new StringReader(URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8").replace("cMacro_", "").replace('&', '\n')));
            TaskFinder peer = new TaskFinder(null, q.getProperty("cTargetDevice"), "127.0.0.1");
            // Length 0 means a chunked body of unknown size, ended when the page is closed.
            ex.sendResponseHeaders(200, 0);
            Writer page = new OutputStreamWriter(ex.getResponseBody(), "UTF-8");
            // The asking side accepts the list only after "#RESULT: OK"; any other first line
            // makes it fail.
            page.write(marker[0] ? "#RESULT: OK\n" : "No task descriptor\n");
            peer.writeTaskList(peer.findTaskForReference(q.getProperty("cReferenceType"), q.getProperty("cReference"), q), page);
            page.close();
        });
        // The next hop is reached through its target-table row, so the schema must exist.
        SchemaTest.loadSchema();
        // The old dotcom.cfg is kept for the finally block. When there was none, readTextFile's
        // null makes finally delete the file instead.
        String cfg = IMEnvBase.getEnv("CONF") + "/dotcom.cfg", old = Helper.readTextFile(cfg), t = IMEnvBase.getEnv("TARGETTBL");
        Properties m = pageMacros("obj1.dcm", "forward_pacs1");
        try (PreparedStatement del = IMEnv.getDB().prepareStatement("DELETE FROM " + t + " WHERE ID=?");
             PreparedStatement ins = IMEnv.getDB().prepareStatement("INSERT INTO " + t + " (ID, HOST) VALUES (?, '127.0.0.1')")) {
            // The same ID is bound for the delete in finally and for the insert here.
            del.setString(1, "inttest_p");
            ins.setString(1, "inttest_p");
            server.start();
            try {
                ins.executeUpdate();
                // local -> inttest_p -> inttest_t: the peer is the next hop towards the target
                Helper.writeTextFile(cfg, "inttest_p.parent=\"local\"\ninttest_t.parent=\"inttest_p\"\n");
                // For target inttest_t the next hop from here is inttest_p, whose page returns the
                // same spool's task. So two tasks come back, with one command.
                List<Task> tasks = new TaskFinder(null, "inttest_t").findTaskForReference("OBJECTFILE", "forward_pacs1", m);
                assertEquals(2, tasks.size());
                assertEquals("integrity_1_fwd", tasks.get(1).getId());
                assertEquals(tasks.get(0).getProperty("command"), tasks.get(1).getProperty("command"));

                // an answer without the marker: the search fails, the local task is not all
                marker[0] = false;
                try {
                    new TaskFinder(null, "inttest_t").findTaskForReference("OBJECTFILE", "forward_pacs1", m);
                    fail("a failed remote collection gave a task list");
                } catch (IOException e) {
                    assertTrue(e.getMessage(), e.getMessage().contains("error occured while collecting tasks at inttest_p"));
                }
            } finally {
                // The row, the server and the config are restored in that order, whatever the
                // assertions did.
                del.executeUpdate();
                server.stop(0);
                if (old == null) new File(cfg).delete(); else Helper.writeTextFile(cfg, old);
            }
        }
    }

    @Test
    public void nextDeviceBeingThisOneSkipsTheRemoteCall() throws Exception
    {
        queueForwards();
        StringWriter debug = new StringWriter();
        // The target is this node's own ID, so the next device is null and no HTTP request is
        // made; no server is started in this test.
        List<Task> tasks = new TaskFinder(debug, DotcomConfig.selfId()).findTaskForReference("OBJECTFILE", "forward_pacs1",
                pageMacros("obj1.dcm", "forward_pacs1"));
        assertEquals(1, tasks.size());
        // The debug writer shows the null next device and the branch for a null or empty device,
        // and no collection error.
        assertTrue(debug.toString(), debug.toString().contains("Next device = null"));
        assertTrue(debug.toString().contains("device = null or \"\""));
        assertFalse(debug.toString().contains("error occured"));
    }
}
