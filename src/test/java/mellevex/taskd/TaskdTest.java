// The task daemon: batches, retries, child tasks and peer state as its workers run them; the RMI remote control; command-line parsing.
package mellevex.taskd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.SchemaTest;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;

import org.junit.Test;

/**
 * Daemon runs use Probe tasks, whose results, batches and children come from their command-line
 * options.
 */
public class TaskdTest
{
    /** A net task: -r result, -b batch resource, -p peer, -c queues a child task. */
    public static class Probe extends IMNetScript
    {
        /**
         * Worker threads and the test thread both use this list, so it is synchronized; it records
         * runs, cleanups and batch open and close with thread names.
         */
        static final List<String> s_events = Collections.synchronizedList(new ArrayList<String>());

        protected String getPeer(Properties a) { return a.getProperty("p"); }

        /**
         * The options r, b and p take an argument, and c is a flag stored as an empty string. It
         * returns false on a GetOpt error, as the "-x" task gives.
         */
        protected boolean parseArguments(String[] argv, Properties a)
        {
            GetOpt o = new GetOpt(argv, "r:b:p:c");
            String opt;
            while ((opt = o.getNextOption()) != null)
                a.setProperty(opt, o.getArgument() == null ? "" : o.getArgument());
            return o.getError() == 0;
        }

        /**
         * The task's result is its -r value, and -c queues one child, PROBE_CHILD, whose result is
         * 1 and whose peer is "child peer".
         */
        protected int runCommand(Properties a, int retry, IMScriptContext context)
        {
            s_events.add("run" + a.getProperty("r") + " " + Thread.currentThread().getName());
            if (a.getProperty("c") != null)
                context.createChildTask("PROBE_CHILD", Probe.class.getName() + " -r 1 -p \"child peer\"", "class");
            return Integer.parseInt(a.getProperty("r"));
        }

        protected String getDisplayName(Properties a) { return "probe"; }

        /**
         * The -b value is the only batch resource, and without -b there is none (null).
         */
        protected List<String> getResources(Properties a) { return a.getProperty("b") == null ? null : Arrays.asList(a.getProperty("b")); }

        protected String toPrintString(Properties a) { return "probe"; }

        protected void cleanup(Properties a) { s_events.add("cleanup" + a.getProperty("r")); }

        /**
         * A message is made only for a result above 0, with the id probe.<peer>.<retry>.
         */
        protected DrWatson getWatsonMessage(Properties a, int retry, int result)
        {
            return result > 0 ? new DrWatson("probe." + a.getProperty("p") + "." + retry, 1, 0, "ERROR: probe") : null;
        }

        /**
         * List.add returns true, so opening always returns 0 and closing always returns true.
         */
        protected int batchOpen(Properties a, int retry) { return s_events.add("open " + Thread.currentThread().getName()) ? 0 : 1; }

        protected boolean batchClose(Properties a, int retry) { return s_events.add("close " + Thread.currentThread().getName()); }
    }

    /**
     * Builds the task properties and queues them, returning the new task id.
     */
    static String queue(String args, String jobinfo)
    {
        Properties p = new Properties();
        p.setProperty("name", "PROBE");
        p.setProperty("command", Probe.class.getName() + " " + args);
        p.setProperty("kind", "class");
        p.setProperty("jobinfo", jobinfo);
        return Taskd.queueTask(p);
    }

    /**
     * Polls up to 200 times with 100 ms sleeps, about 20 seconds, then asserts the condition once
     * more so a timeout fails with the message.
     */
    public static void waitFor(String what, java.util.function.BooleanSupplier cond) throws InterruptedException
    {
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue("timed out waiting for " + what, cond.getAsBoolean());
    }

    @Test
    public void daemonRunsBatchesRetriesChildrenAndPeerState() throws Exception
    {
        Probe.s_events.clear();
        // A peer name new on each run, so a down state left by an earlier run can't affect it.
        String peer = "taskdpeer" + System.nanoTime();
        // a succeeds and queues a child, b returns 1 in the same batch and on the same peer, and
        // bad has an unknown option.
        String a = queue("-r 0 -b Batch.T -c -p " + peer, "");
        String b = queue("-r 1 -b Batch.T -p " + peer, "");
        String bad = queue("-x", "");
        // Listens on the syslog port for alerts. The 5-second timeout makes receive throw instead
        // of blocking forever.
        DatagramSocket syslog = new DatagramSocket(Integer.parseInt(IMEnvBase.getEnv("SYSLOG_PORT")));
        syslog.setSoTimeout(5000);
        Taskd.start();
        try
        {
            // The wait ends once a and bad are gone, b has been retried once and at least six
            // events are recorded.
            waitFor("tasks", () -> Taskd.readTask(a) == null && Taskd.readTask(bad) == null
                    && "1".equals(Taskd.readTask(b).getProperty("retry")) && Probe.s_events.size() >= 6);
            // b's result 1 left the shared peer down.
            assertTrue(IMNetScript.isPeerDown(peer));
            // The worker thread's name is "taskd-" plus the net queue name.
            String t = " taskd-" + IMEnvBase.getEnv("TASKD_NET_QUEUE");
            // one batch around a and b on the worker's thread, closed after b's retryable result
            assertEquals(Arrays.asList("open" + t, "run0" + t, "cleanup0", "run1" + t, "close" + t, "run1" + t),
                    new ArrayList<String>(Probe.s_events));
            // b is waiting, with its next run time in the future.
            Properties rb = Taskd.readTask(b);
            assertEquals("waiting", rb.getProperty("state"));
            assertTrue(Long.parseLong(rb.getProperty("next")) > System.currentTimeMillis());
            String child = null;
            for (String id : Taskd.listTaskIds())
                if (a.equals(Taskd.readTask(id).getProperty("parent")))
                    child = id;
            // The lambda needs an effectively final copy of the child id.
            String c = child;
            // The child also returns 1, so it reaches retry 1 as well.
            waitFor("child retry", () -> "1".equals(Taskd.readTask(c).getProperty("retry")));
            Properties rc = Taskd.readTask(child);
            assertEquals("PROBE_CHILD", rc.getProperty("name"));
            assertEquals(a, rc.getProperty("jobid"));
            assertTrue(IMNetScript.isPeerDown("other child"));

            // d succeeds on the same peer, and its success clears the peer's down state.
            String d = queue("-r 0 -p " + peer, "");
            waitFor("success", () -> Taskd.readTask(d) == null);
            assertFalse(IMNetScript.isPeerDown(peer));
            // b and the child are deleted so they are not retried again.
            assertTrue(Taskd.delete(b) && Taskd.delete(child));
            // b's retryable result raised its Watson message as an alert (level 1)
            String alert = "";
            // Packets are read until one names this peer's probe message, and other messages are
            // skipped.
            while (!alert.contains("probe." + peer))
            {
                DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
                syslog.receive(p);
                alert = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
            }
            // Priority 129 is facility 16 (local0) times 8 plus severity 1 (alert). The id ends in
            // .0 because b's message was made at retry 0.
            assertTrue(alert, alert.matches("<129>.* DrWatson: probe." + peer + ".0 \\[1/0\\]: ERROR: probe"));
        }
        finally
        {
            syslog.close();
            Taskd.stop();
        }
    }

    @Test
    public void remoteControlOverRmi() throws Throwable
    {
        SchemaTest.loadSchema();
        String user = "taskd_rmi_user";
        sql("DELETE FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID=?", user);
        sql("INSERT INTO " + IMEnvBase.getEnv("ACCESSTBL") + " (ID, PASSWD) VALUES (?, 'pw')", user);
        int port = Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT"));
        // Creates a registry on the port or, if one is already exported there, keeps using it.
        try { LocateRegistry.createRegistry(port); } catch (java.rmi.server.ExportException e) { /* there is one */ }
        Registry registry = LocateRegistry.getRegistry("127.0.0.1", port);
        // An old binding is removed so TaskInfoObject.main can bind the name afresh.
        try { registry.unbind("EradTaskInfo"); } catch (java.rmi.NotBoundException e) { /* not bound */ }
        TaskInfoObject.main(null);
        String id = queue("-r 0 -p rmipeer", "job info 1");
        try
        {
            TaskInfo ti = (TaskInfo)registry.lookup("EradTaskInfo");
            assertTrue(ti.suspend(id, user, "pw"));
            assertTrue(ti.changeRelPriority("taskd://x/" + id, 3, user, "pw"));
            assertEquals("3", Taskd.getRelPriority(id));
            assertEquals("job info 1", Taskd.getJobInfo(id));
            // A wrong password must throw IMException and leave the task queued.
            try { ti.delete(id, user, "wrong"); fail("wrong password accepted"); } catch (IMException e) { /* refused */ }
            assertTrue(Taskd.readTask(id) != null);
            Properties filters = new Properties();
            // The filter value is RMIPEER in upper case, while the task's peer is rmipeer.
            filters.setProperty("1PPE", "RMIPEER");
            // Writes the listed columns of the task into the task table as a row with subtype
            // task, whose JOBREQ and TASKID are both the id.
            assertEquals(TaskInfo.TASKINFO_SUCCESS,
                    ti.writeInfo(new String[] { "1PSA", "1PPR", "1PDN", "1PPE", "1PJI" }, "task", filters, id));
            try (PreparedStatement st = IMEnv.getDB().prepareStatement(
                    "SELECT STATE, PRIORITY, DISPNAME, PEER, JOBINFO, NAME FROM " + IMEnvBase.getEnv("TASKTBL")
                    + " WHERE SUBTYPE='task' AND JOBREQ=? AND TASKID=?"))
            {
                st.setString(1, id);
                st.setString(2, id);
                ResultSet rs = st.executeQuery();
                assertTrue(rs.next());
                assertEquals("suspended 3 probe rmipeer job info 1", rs.getString(1) + " " + rs.getInt(2) + " "
                        + rs.getString(3) + " " + rs.getString(4) + " " + rs.getString(5));
                // NAME was not among the requested columns, so it stays null.
                assertNull(rs.getString(6));
            }
            // Scheduling moves the suspended task back to waiting.
            assertTrue(ti.schedule(id));
            assertEquals("waiting", Taskd.readTask(id).getProperty("state"));
            assertTrue(ti.delete(id, user, "pw"));
            assertNull(Taskd.readTask(id));
            // Once the task is deleted, schedule returns false.
            assertFalse(ti.schedule(id));
        }
        finally
        {
            // Runs whether or not the test passed: deletes the task, stops the RMI object and
            // removes the user and the task rows.
            Taskd.delete(id);
            TaskInfoObject.stop();
            sql("DELETE FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID=?", user);
            sql("DELETE FROM " + IMEnvBase.getEnv("TASKTBL") + " WHERE JOBREQ=?", id);
        }
    }

    /**
     * Runs one update with a single string parameter.
     */
    public static void sql(String stmt, String value) throws Exception
    {
        try (PreparedStatement st = IMEnv.getDB().prepareStatement(stmt))
        {
            st.setString(1, value);
            st.executeUpdate();
        }
    }

    @Test
    public void commandLineKeepsQuotedArgumentsWhole()
    {
        // Double quotes keep spaces, "" gives an empty argument and \" gives a literal quote. x"y
        // z\"" joins into one word, xy z", and leading or repeated spaces produce no argument.
        assertEquals(Arrays.asList("archive.Get", "-s", "1.2 3", "", "a\"b", "xy z\""),
                IMScript.parseCommandLine("  archive.Get -s \"1.2 3\" \"\"  \"a\\\"b\" x\"y z\\\"\""));
    }
}
