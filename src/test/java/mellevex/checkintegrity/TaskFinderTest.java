// J19 through TaskFinder as the check-integrity page and the peer's collectTasks.jsp join it, on spool task files.
package mellevex.checkintegrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

import org.junit.After;
import org.junit.Test;

public class TaskFinderTest
{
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
        p.setProperty("jobid", id);
        File f = new File(IMEnvBase.getEnv("TASKD_SPOOL"), id + ".task");
        f.getParentFile().mkdirs();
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
        macros.putAll(TaskDescriptor.readReferenceMacros("OBJECTFILE", name));
        return macros;
    }

    private void queueForwards()
    {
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
        for (File f : m_files)
            f.delete();
    }

    @Test
    public void findsTheWaitingForwardTaskHoldingAnObjectReference() throws Exception
    {
        queueForwards();
        List<Task> tasks = new TaskFinder(null, null).findTaskForReference("OBJECTFILE", "forward_pacs1",
                pageMacros("obj1.dcm", "forward_pacs1"));
        assertEquals(1, tasks.size());
        assertEquals("integrity_1_fwd", tasks.get(0).getId());
        assertEquals("suspended", tasks.get(0).getProperty("state"));

        // no task holds it: an empty list, not "no descriptor"
        tasks = new TaskFinder(null, null).findTaskForReference("OBJECTFILE", "forward_pacs1",
                pageMacros("obj9.dcm", "forward_pacs1"));
        assertTrue(tasks.isEmpty());
    }

    @Test
    public void unknownReferenceTypeGivesNoDescriptor() throws Exception
    {
        queueForwards();
        StringWriter debug = new StringWriter();
        assertNull(new TaskFinder(debug, null).findTaskForReference("ARCHIVEMERGE", "obj1.dcm", new Properties()));
        assertTrue(debug.toString().contains("getTaskDescriptorFor() returned null"));
        assertNull(new TaskFinder(null, null).findTaskForReference("OBJECTFILE", "nosuchname_x", new Properties()));
        assertNull(TaskDescriptor.readReferenceMacros("ARCHIVEMERGE", "obj1.dcm"));
    }

    @Test
    public void peerAnswerIsReadBackAsTaskFinderReadsIt() throws Exception
    {
        queueForwards();
        // collectTasks.jsp: the search for the asking peer, then the marker and the tasks
        TaskFinder peerSide = new TaskFinder(null, DotcomConfig.selfId(), "127.0.0.1");
        List<Task> found = peerSide.findTaskForReference("OBJECTFILE", "forward_pacs1", pageMacros("obj1.dcm", "forward_pacs1"));
        StringWriter page = new StringWriter();
        page.write("#RESULT: OK\n");
        peerSide.writeTaskList(found, page);

        // TaskFinder.collectRemoteTasks
        String res = page.toString();
        assertTrue(res.indexOf("#RESULT: OK\n") != -1);
        BufferedReader br = new BufferedReader(new StringReader(res));
        List<Task> read = new ArrayList<Task>();
        Task t;
        while (null != (t = Task.readNextTask(br)))
            read.add(t);
        assertEquals(1, read.size());
        assertEquals("integrity_1_fwd", read.get(0).getId());
        assertEquals("cases.ObjectForward -s \"" + STUDY + "\" -o \"obj1.dcm\" -H \"pacs1\"", read.get(0).getProperty("command"));
    }

    @Test
    public void nextDeviceBeingThisOneSkipsTheRemoteCall() throws Exception
    {
        queueForwards();
        StringWriter debug = new StringWriter();
        List<Task> tasks = new TaskFinder(debug, DotcomConfig.selfId()).findTaskForReference("OBJECTFILE", "forward_pacs1",
                pageMacros("obj1.dcm", "forward_pacs1"));
        assertEquals(1, tasks.size());
        assertTrue(debug.toString(), debug.toString().contains("Next device = null"));
        assertTrue(debug.toString().contains("device = null or \"\""));
        assertFalse(debug.toString().contains("error occured"));
    }
}
