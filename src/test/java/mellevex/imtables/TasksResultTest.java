// Tasks page: TasksResult asks Taskd over RMI (in-process registry, TaskInfoObject bound) to write the task list, then lists it; writeInfo outcomes.
package mellevex.imtables;

import static org.junit.Assert.*;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.SchemaTest;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.taskd.TaskInfoObject;
import mellevex.taskd.Taskd;
import mellevex.types.string.IMTypeeh;
import mellevex.util.IMProperties;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TasksResultTest {

    String m_job;
    String m_child;

    /** Queues a task file as the spool contract says (written as .tmp, renamed to .task). */
    static String queue(String id, String command, String jobid, String parent) {
        IMProperties p = new IMProperties();
        p.setProperty("name", "LISTS_PROBE");
        p.setProperty("command", command);
        p.setProperty("kind", "class");
        p.setProperty("state", "waiting");
        p.setProperty("jobid", jobid);
        p.setProperty("parent", parent);
        String spool = IMEnvBase.getEnv("TASKD_SPOOL");
        new File(spool).mkdirs();
        p.recWrite(spool + "/" + id + ".tmp");
        assertTrue(new File(spool, id + ".tmp").renameTo(new File(spool, id + ".task")));
        return id;
    }

    @Before
    public void setUp() throws Exception {
        SchemaTest.loadSchema();
        int port = Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT"));
        // ExportException means a registry already runs on this port, so that one is used.
        try { LocateRegistry.createRegistry(port); } catch (java.rmi.server.ExportException e) { /* there is one */ }
        Registry registry = LocateRegistry.getRegistry("127.0.0.1", port);
        // A leftover binding is dropped so TaskInfoObject.main can bind afresh.
        try { registry.unbind("EradTaskInfo"); } catch (java.rmi.NotBoundException e) { /* not bound */ }
        TaskInfoObject.main(null);
        // nanoTime keeps ids unique across runs. The "lists_" prefix is what rows() and tearDown
        // select on.
        m_job = queue("lists_" + System.nanoTime(), "archive.Get -s \"1.2.lists.with.a.rather.long.uid\"", "", "");
        // The child is "_c" of the job, with the job as both its jobid and its parent.
        m_child = queue(m_job + "_c", "archive.GetObject -s \"1.2.lists\" -f \"f1\" -d \"d\"", m_job, m_job);
    }

    @After
    public void tearDown() throws Exception {
        TaskInfoObject.stop();
        Taskd.delete(m_job);
        Taskd.delete(m_child);
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
                "DELETE FROM " + IMEnvBase.getEnv("TASKTBL") + " WHERE TASKID LIKE 'lists\\_%' OR JOBREQ LIKE 'lists\\_%'")) {
            ps.executeUpdate();
        }
    }

    /** The result as the tasks page builds it: the rows of the sub type and job asked for. */
    static TasksResult page(String subType, String jobID, Properties filters) throws Exception {
        TableParams tp = new TableParams(null, new String[] { "1PID", "1PJO", "1PSA", "1PCO" }, new String[] { "a_1PID" }, -1, -1);
        tp.setFilters(filters);
        Properties rows = new Properties();
        rows.setProperty("1PSU", "\"" + subType + "\"");
        rows.setProperty("1PJR", "\"" + jobID + "\"");
        tp.setFilterAlternatives(Collections.singletonList(rows));
        TableDescriptor d = new TableDescriptor("/imadmin/tasks.jsp");
        d.setTableParams(tp);
        return new TasksResult(d, DBLayoutFactory.getDefaultDBLDS(null, subType), subType, jobID);
    }

    /** "id state, id state, ..." of the rows of this test's job. */
    static String rows(TasksResult rs) {
        StringBuilder sb = new StringBuilder();
        while (rs.next()) {
            // Only this test's tasks are kept; other rows in the table are skipped.
            if (rs.getValue("1PID").startsWith("lists_"))
                sb.append(sb.length() > 0 ? ", " : "").append(rs.getValue("1PID")).append(' ').append(rs.getValue("1PSA"));
        }
        return sb.toString();
    }

    @Test
    public void tasksPageListsAWaitingTaskThroughTaskd() throws Exception {
        TasksResult rs = page("job", "", new Properties());
        assertTrue(rs.generateResult());
        // Sub type job lists only the top task, not its child.
        assertEquals(m_job + " waiting", rows(rs));
        // the tasks of one job; a long value links to its popup through a DBLogsResult wrapping the list
        rs = page("task", m_job, new Properties());
        assertTrue(rs.generateResult());
        assertTrue(rs.isComplete());
        assertEquals(m_job + " waiting, " + m_child + " waiting", rows(rs));
        // reset rewinds, so the DBLogsResult starts from the first row.
        rs.reset();
        DBLogsResult logs = new DBLogsResult(rs);
        assertTrue(logs.next());
        String cell = new IMTypeeh().displayField(logs.getValue("1PCO"), "1PCO", logs, new Properties(), null);
        // The popup link names the row, the field and the layout type.
        assertTrue(cell, cell.contains("cRowID=" + m_job + "&cField=1PCO&cLayoutType=task"));
        rs.close();
    }

    @Test
    public void writeInfoOutcomesCompletePartialAndFailed() throws Exception {
        // a user filter goes to Taskd and to the query alike
        Properties filters = new Properties();
        filters.setProperty("1PCO", "*GetObject*");
        TasksResult rs = page("subjob", m_job, filters);
        assertTrue(rs.generateResult());
        // 0 means Taskd wrote the whole list.
        assertEquals(0, rs.m_infoResult);
        // The *GetObject* filter matches only the child's command.
        assertEquals(m_child + " waiting", rows(rs));

        // a task Taskd cannot read the class of: written in part, the list says it may be partial
        String bad = queue(m_job + "_x", "lists.NoSuchClass -a", m_job, m_job);
        try {
            rs = page("task", m_job, new Properties());
            assertTrue(rs.generateResult());
            // 1 means only part of the list was written.
            assertEquals(1, rs.m_infoResult);
            assertFalse(rs.isComplete());
        } finally {
            Taskd.delete(bad);
        }

        // Taskd down: the call fails (the page then says the list may be partial), the list shows what the table holds
        TaskInfoObject.stop();
        rs = page("task", m_job, new Properties());
        assertTrue(rs.generateResult());
        // 2 means the call failed.
        assertEquals(2, rs.m_infoResult);
        // Sorted by id ascending, the order is job, then "_c", then "_x". The bad task is still
        // listed from the table the earlier call filled.
        assertEquals(Arrays.asList(m_job, m_child, bad), Arrays.asList(rows(rs).replace(" waiting", "").split(", ")));
    }
}
