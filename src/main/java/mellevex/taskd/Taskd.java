package mellevex.taskd;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.IMType;
import mellevex.util.DrWatson;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.RunCommandResult;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The task daemon: runs the queued tasks; static entry points for TaskInfoObject (RMI) and SendMan.
 * <p>
 * Each task is one file &lt;TASKD_SPOOL&gt;/&lt;id&gt;.task (IMProperties, keys K_*). The daemon
 * (main) runs one worker thread per queue named in the tasks; a worker runs the waiting tasks of
 * its queue whose time has come, highest priority first, then the tasks of its open batch, then
 * the oldest. A class task is an IMScript: parseArguments, runCommand with the number of runs so
 * far; 0 is done and -1 (or below) failed for good, both remove the file after cleanup; above 0
 * is retried TASKD_RETRY_DELAY seconds later. A script task is an executable: exit 0 done, 255
 * (exit -1) or a failed start failed for good, anything else retried. Tasks naming a "Batch."
 * resource run between batchOpen and batchClose of that batch on the worker's thread; the batch
 * closes when the worker turns to a task of another batch, after a result other than 0, and when
 * the queue has nothing to run.
 * <p>
 * The control methods act on one task, named by its id (a url whose last '/' part is the id is
 * taken too); the forms with user and password check them against $ACCESSTBL (ID, PASSWD) and
 * throw IMException when they do not match.
 */

public class Taskd
{
    /**
     * Keys of a task file. Each is defaulted by setDefaults except name and command.
     */
    static final String K_NAME = "name";
    static final String K_COMMAND = "command";
    static final String K_KIND = "kind";
    static final String K_QUEUE = "queue";
    static final String K_STATE = "state";
    static final String K_RETRY = "retry";
    static final String K_PRIORITY = "priority";
    static final String K_JOBID = "jobid";
    static final String K_PARENT = "parent";
    static final String K_CHILDID = "childid";
    static final String K_JOBINFO = "jobinfo";
    static final String K_NEXT = "next";
    static final String K_USER = "user";

    /**
     * Only waiting tasks are picked. A suspended task stays until schedule, and a running one
     * until its run ends.
     */
    static final String ST_WAITING = "waiting";
    static final String ST_RUNNING = "running";
    static final String ST_SUSPENDED = "suspended";

    /** writeInfo sub types (the task layout types; a plural is taken too): one row per job; the child tasks; every task */
    public static final String SUBTYPE_JOB = "job";
    public static final String SUBTYPE_SUBJOB = "subjob";
    public static final String SUBTYPE_TASK = "task";

    /**
     * The dispatcher and idle workers rescan the spool at least this often. wake shortens the wait
     * only for tasks queued in this process.
     */
    private static final long POLL_MILLIS = 500;
    private static final int LOG_ALERT = 1;

    /** guards every rewrite of a spool file in this process */
    private static final Object s_lock = new Object();
    /** notified when a task is queued or scheduled in this process */
    private static final Object s_wake = new Object();

    private static volatile boolean s_running = false;
    private static Thread s_dispatcher = null;
    private static final Map<String, Worker> s_workers = new HashMap<String, Worker>();

    private static final Syslog s_watsonLog = new Syslog("DrWatson", 0, IMEnvBase.getEnv("LOG_FACILITY"));

    /**
     * Starts the daemon: the workers over the spool, then the remote interface (TaskInfoObject,
     * bound in the RMI registry on RMIREGISTRY_PORT), unbound again when the process stops.
     */
    public static void main(String[] args)
    {
        start();
        log("Taskd started on spool " + getSpoolDir().getAbsolutePath());
        TaskInfoObject.main(args);
        // Stopping on shutdown lets running tasks finish and open batches close before
        // TaskInfoObject is unbound.
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            public void run()
            {
                Taskd.stop();
                TaskInfoObject.stop();
            }
        });
        try
        {
            // The dispatcher thread ends only after stop, so main returns only then.
            s_dispatcher.join();
        }
        catch (InterruptedException e)
        {
        }
    }

    // ------------------------------------------------------------------ daemon

    /** Starts the dispatcher, which starts a worker per queue; tasks left running become waiting. */
    static synchronized void start()
    {
        // A second start is a no-op.
        if (s_running)
            return;
        getSpoolDir().mkdirs();
        synchronized (s_lock)
        {
            // A task still marked running from a stopped process would never be picked again,
            // since pickTask takes only waiting tasks. It reruns with its old run count.
            for (String id : listTaskIds())
            {
                IMProperties t = readTask(id);
                if (t != null && ST_RUNNING.equals(t.getProperty(K_STATE)))
                {
                    t.setProperty(K_STATE, ST_WAITING);
                    writeTask(id, t);
                }
            }
        }
        // The flag is set before the dispatcher starts, otherwise its loop would end at once.
        s_running = true;
        s_dispatcher = new Thread("taskd-dispatcher")
        {
            public void run()
            {
                dispatch();
            }
        };
        s_dispatcher.start();
    }

    /** Stops the workers after their running tasks and closes their batches. */
    static void stop()
    {
        Thread dispatcher;
        List<Worker> workers;
        // Uses the same lock as start, so start and stop cannot interleave. Clearing s_workers
        // here, with the s_running check in dispatchOnce, means no worker starts that this stop
        // would not join.
        synchronized (Taskd.class)
        {
            if (!s_running)
                return;
            s_running = false;
            dispatcher = s_dispatcher;
            synchronized (s_workers)
            {
                workers = new ArrayList<Worker>(s_workers.values());
                s_workers.clear();
            }
        }
        // Wakes threads in pause at once instead of after the poll interval.
        wake();
        try
        {
            dispatcher.join();
            for (Worker w : workers)
                w.join();
        }
        catch (InterruptedException e)
        {
        }
    }

    // fills the defaults of new task files and starts a worker for each queue named
    private static void dispatch()
    {
        while (s_running)
        {
            try
            {
                dispatchOnce();
            }
            catch (Throwable e)
            {
                Helper.ERRORLOG("Taskd", "dispatcher: " + Helper.throwable2String(e));
            }
            pause();
        }
    }

    private static void dispatchOnce()
    {
        for (String id : listTaskIds())
        {
            IMProperties t = readTask(id);
            if (t == null)
                continue;
            if (isEmpty(t.getProperty(K_QUEUE)) || isEmpty(t.getProperty(K_STATE)))
                t = fillDefaults(id);
            if (t == null)
                continue;
            String queue = t.getProperty(K_QUEUE);
            synchronized (s_workers)
            {
                // s_running is checked inside the lock so that no worker starts after stop has
                // taken its list to join.
                if (s_running && !s_workers.containsKey(queue))
                {
                    Worker w = new Worker(queue);
                    s_workers.put(queue, w);
                    w.start();
                }
            }
        }
    }

    // a task file written by hand may name only name, command and kind
    private static IMProperties fillDefaults(String id)
    {
        synchronized (s_lock)
        {
            IMProperties t = readTask(id);
            if (t == null)
                return null;
            setDefaults(t, id);
            writeTask(id, t);
            return t;
        }
    }

    // the keys a task lacks, as a waiting task of its own job
    private static void setDefaults(Properties t, String id)
    {
        // Kind is set first because the default queue depends on it.
        if (isEmpty(t.getProperty(K_KIND)))
            t.setProperty(K_KIND, "class");
        if (isEmpty(t.getProperty(K_QUEUE)))
            t.setProperty(K_QUEUE, getDefaultQueue(t.getProperty(K_KIND), t.getProperty(K_COMMAND)));
        // Kind, queue and state are replaced when empty too. The keys below are set only when
        // absent, so an empty retry stays "" and later parses as 0.
        if (isEmpty(t.getProperty(K_STATE)))
            t.setProperty(K_STATE, ST_WAITING);
        setDefault(t, K_RETRY, "0");
        setDefault(t, K_PRIORITY, "0");
        // A task with no job is the first task of its own job.
        setDefault(t, K_JOBID, id);
        setDefault(t, K_PARENT, "");
        setDefault(t, K_CHILDID, "");
        setDefault(t, K_JOBINFO, "");
        // A next of 0 means the task may run at once.
        setDefault(t, K_NEXT, "0");
        setDefault(t, K_USER, "");
    }

    private static void pause()
    {
        synchronized (s_wake)
        {
            try
            {
                // Checking s_running and waiting under s_wake, where wake notifies, means a stop
                // cannot slip between the check and the wait.
                if (s_running)
                    s_wake.wait(POLL_MILLIS);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    private static void wake()
    {
        synchronized (s_wake)
        {
            s_wake.notifyAll();
        }
    }

    /** One worker thread per queue; batchOpen, runCommand and batchClose of a batch all run here. */
    private static class Worker extends Thread
    {
        private final String m_queue;
        private String m_batch = null;
        private IMScript m_batchScript = null;
        private Properties m_batchArgs = null;
        private int m_batchRetry = 0;

        Worker(String queue)
        {
            super("taskd-" + queue);
            m_queue = queue;
        }

        public void run()
        {
            while (s_running)
            {
                try
                {
                    String id = pickTask();
                    if (id == null)
                    {
                        // An idle queue closes its batch, so batchClose does not wait for the next
                        // task.
                        closeBatch();
                        pause();
                        continue;
                    }
                    runTask(id);
                }
                catch (Throwable e)
                {
                    // a spool that cannot be read or written now: try again later
                    Helper.ERRORLOG("Taskd", getName() + ": " + Helper.throwable2String(e));
                    // After a spool error the worker waits a poll interval instead of spinning.
                    pause();
                }
            }
            // Closing here means a batch opened on this thread is closed on it when the daemon
            // stops.
            closeBatch();
        }

        // the next task of this queue to run, or null
        private String pickTask()
        {
            long now = System.currentTimeMillis();
            String best = null;
            // Higher priority wins. At equal priority a task of the open batch beats one outside
            // it; otherwise the first found is kept. For example, with A(0), B(0, open batch) and
            // C(1), C runs; without C, B runs.
            int bestPriority = 0;
            boolean bestInBatch = false;
            for (String id : listTaskIds())
            {
                IMProperties t = readTask(id);
                if (t == null || !m_queue.equals(t.getProperty(K_QUEUE))
                        || !ST_WAITING.equals(t.getProperty(K_STATE))
                        || parseLong(t.getProperty(K_NEXT), 0) > now)
                    continue;
                int priority = parseInt(t.getProperty(K_PRIORITY), 0);
                // Lower-priority tasks are skipped before getBatch, which builds a script for each
                // task it checks.
                if (best != null && priority < bestPriority)
                    continue;
                boolean inBatch = m_batch != null && m_batch.equals(getBatch(t));
                // ids grow with time, so the first of equal ones is the oldest
                if (best == null || priority > bestPriority || (inBatch && !bestInBatch))
                {
                    best = id;
                    bestPriority = priority;
                    bestInBatch = inBatch;
                }
            }
            return best;
        }

        private void runTask(String id)
        {
            IMProperties t;
            synchronized (s_lock)
            {
                t = readTask(id);
                // Checked again under the lock: a suspend, delete or schedule may have changed the
                // task since pickTask.
                if (t == null || !ST_WAITING.equals(t.getProperty(K_STATE)))
                    return;
                t.setProperty(K_STATE, ST_RUNNING);
                writeTask(id, t);
            }
            // retry is the number of earlier runs: 0 on the first run.
            int retry = parseInt(t.getProperty(K_RETRY), 0);
            String command = t.getProperty(K_COMMAND, "");
            IMScript script = null;
            Properties args = new Properties();
            int result;
            log("task " + id + " (" + t.getProperty(K_NAME) + ") run #" + retry + ": " + command);
            try
            {
                if ("script".equals(t.getProperty(K_KIND)))
                {
                    // Script tasks neither open nor join a batch.
                    result = runScriptTask(command);
                }
                else if ((script = createScript(command, args, true)) == null)
                {
                    result = -1;
                }
                else
                {
                    String batch = getBatch(script, args);
                    // Leaving the open batch, including for a task outside any batch, closes it
                    // before anything of the new task runs.
                    if (m_batch != null && !m_batch.equals(batch))
                        closeBatch();
                    result = 0;
                    if (batch != null && m_batch == null)
                    {
                        // batchOpen runs only when no batch is open. A non-zero result is handled
                        // like a runCommand result, and the task does not run.
                        result = script.batchOpen(args, retry);
                        if (result == 0)
                            m_batch = batch;
                    }
                    if (result == 0)
                    {
                        if (m_batch != null)
                        {
                            // batchClose gets the script and arguments of the last task run in the
                            // batch.
                            m_batchScript = script;
                            m_batchArgs = args;
                            m_batchRetry = retry;
                        }
                        result = script.runCommand(args, retry, new IMScriptContext(id, t));
                        // Only 0 (up) and above 0 (down) change the peer state. A result below 0,
                        // or a throw, leaves the marker as it is.
                        if (script instanceof IMNetScript && result >= 0)
                            IMNetScript.setPeerState(((IMNetScript)script).getPeer(args), result > 0);
                    }
                }
            }
            catch (Throwable e)
            {
                Helper.ERRORLOG("Taskd", "task " + id + " threw: " + Helper.throwable2String(e));
                // A throw counts as retryable.
                result = 1;
            }
            // Any non-zero result closes the batch, so the next batch task starts with a fresh
            // batchOpen.
            if (result != 0)
                closeBatch();
            if (script != null)
            {
                try
                {
                    // getWatsonMessage is guarded so it cannot keep endRun from running; otherwise
                    // the task would stay marked running.
                    logWatson(script.getWatsonMessage(args, retry, result));
                }
                catch (Throwable e)
                {
                    Helper.ERRORLOG("Taskd", "getWatsonMessage of task " + id + ": " + e);
                }
            }
            endRun(id, script, args, retry, result);
        }

        private void closeBatch()
        {
            if (m_batch == null)
                return;
            try
            {
                // The result of batchClose is ignored, and the fields are cleared even when it
                // throws.
                m_batchScript.batchClose(m_batchArgs, m_batchRetry);
            }
            catch (Throwable e)
            {
                Helper.ERRORLOG("Taskd", "batchClose of " + m_batch + ": " + e);
            }
            m_batch = null;
            m_batchScript = null;
            m_batchArgs = null;
        }
    }

    // the result of one run: done or failed for good remove the task, else it waits for a retry
    private static void endRun(String id, IMScript script, Properties args, int retry, int result)
    {
        // A retry increments the count and delays the task. With a 60 s delay, run #2 returning 1
        // at time T gives retry 3 and next T + 60000.
        if (result > 0)
        {
            synchronized (s_lock)
            {
                IMProperties t = readTask(id);
                // A task file removed during the run is left gone.
                if (t != null)
                {
                    t.setProperty(K_RETRY, Integer.toString(retry + 1));
                    t.setProperty(K_NEXT, Long.toString(System.currentTimeMillis() + getRetryDelay()));
                    // Only a task still marked running goes back to waiting; any other state it
                    // was given is kept.
                    if (ST_RUNNING.equals(t.getProperty(K_STATE)))
                        t.setProperty(K_STATE, ST_WAITING);
                    writeTask(id, t);
                }
            }
            log("task " + id + " returned " + result + ", retried later");
            return;
        }
        // A result of 0 and a result below 0 both end the task.
        endTask(id, script, args);
        log("task " + id + (result == 0 ? " done" : " failed (" + result + ")"));
    }

    // cleanup, then the task file goes
    private static void endTask(String id, IMScript script, Properties args)
    {
        if (script != null)
        {
            try
            {
                // A failing cleanup is logged, and the file is removed anyway.
                script.cleanup(args);
            }
            catch (Throwable e)
            {
                Helper.ERRORLOG("Taskd", "cleanup of task " + id + ": " + Helper.throwable2String(e));
            }
        }
        synchronized (s_lock)
        {
            // Deleting under s_lock keeps a rewrite in this process from bringing the file back.
            getTaskFile(id).delete();
        }
    }

    private static int runScriptTask(String command)
    {
        List<String> cmd = IMScript.parseCommandLine(command);
        if (cmd.isEmpty())
            return -1;
        RunCommandResult r = Helper.runCommandEx(cmd.toArray(new String[0]), null);
        if (r.getExitCode() != 0)
            Helper.ERRORLOG("Taskd", command + " exited with " + r.getExitCode() + ": " + r.getError());
        if (r.getExitCode() == 0)
            return 0;
        // -1 and 255 are both treated as failed for good, as the exit status of an exit -1 may
        // appear as 255.
        if (r.getExitCode() == -1 || r.getExitCode() == 255)
            return -1;
        return 1;
    }

    /**
     * The script of a class task with its arguments parsed into args; null (logged when log is
     * true) when the class cannot be made or the arguments are invalid.
     */
    private static IMScript createScript(String command, Properties args, boolean log)
    {
        List<String> argv = IMScript.parseCommandLine(command);
        if (argv.isEmpty())
        {
            if (log)
                Helper.ERRORLOG("Taskd", "empty command");
            return null;
        }
        IMScript script;
        try
        {
            // The class is initialized here because an instance is made.
            Class<?> c = Class.forName(argv.get(0), true, Taskd.class.getClassLoader());
            // A class without a no-argument constructor, or one that is not an IMScript, ends in
            // the catch below and gives null.
            script = (IMScript)c.getDeclaredConstructor().newInstance();
        }
        catch (Throwable e)
        {
            if (log)
                Helper.ERRORLOG("Taskd", "no task class " + argv.get(0) + ": " + e);
            return null;
        }
        // argv[0] is the class name; only the rest goes to parseArguments.
        String[] rest = argv.subList(1, argv.size()).toArray(new String[0]);
        if (!script.parseArguments(rest, args))
        {
            if (log)
                Helper.ERRORLOG("Taskd", "invalid arguments: " + command);
            return null;
        }
        return script;
    }

    private static String getBatch(IMScript script, Properties args)
    {
        // The first "Batch." resource names the batch; any others are ignored.
        List<String> res = script.getResources(args);
        if (res != null)
        {
            for (String r : res)
            {
                if (r != null && r.startsWith("Batch."))
                    return r;
            }
        }
        return null;
    }

    private static String getBatch(Properties task)
    {
        if ("script".equals(task.getProperty(K_KIND)))
            return null;
        Properties args = new Properties();
        // Parses the spooled command again, without logging, so that a broken task does not log on
        // every scan.
        IMScript script = createScript(task.getProperty(K_COMMAND), args, false);
        return script == null ? null : getBatch(script, args);
    }

    private static void logWatson(DrWatson watson)
    {
        if (watson == null)
            return;
        s_watsonLog.syslog(LOG_ALERT, watson.toString());
        log("DrWatson " + watson);
    }

    private static void log(String message)
    {
        System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " Taskd: " + message);
        Helper.INFOLOG("Taskd: " + message);
    }

    // ------------------------------------------------------------------ spool

    static File getSpoolDir()
    {
        return new File(IMEnvBase.getEnv("TASKD_SPOOL"));
    }

    private static File getTaskFile(String id)
    {
        return new File(getSpoolDir(), id + ".task");
    }

    /** Milliseconds a task waits before its retry (TASKD_RETRY_DELAY seconds, default 60). */
    static long getRetryDelay()
    {
        // Seconds become milliseconds. When TASKD_RETRY_DELAY is unset or not a number the delay
        // is 60 s, that is 60000 ms.
        return parseLong(IMEnvBase.getEnv("TASKD_RETRY_DELAY"), 60) * 1000;
    }

    /** The ids of the queued tasks, oldest first. */
    static List<String> listTaskIds()
    {
        List<String> ids = new ArrayList<String>();
        String[] names = getSpoolDir().list();
        // A missing or unreadable spool directory means no tasks.
        if (names == null)
            return ids;
        // Ids come out in file-name order.
        Arrays.sort(names);
        for (String n : names)
        {
            // Only ".task" files (5 characters of suffix) count, so writeTask's ".tmp" files are
            // never listed.
            if (n.endsWith(".task"))
                ids.add(n.substring(0, n.length() - 5));
        }
        return ids;
    }

    /** The task's values, null when there is no such task. */
    static IMProperties readTask(String id)
    {
        File f = getTaskFile(id);
        if (!f.isFile())
            return null;
        IMProperties t = new IMProperties();
        t.recRead(f.getPath());
        return t;
    }

    // written beside the task and renamed over it, so readers never see half a file
    private static void writeTask(String id, Properties t)
    {
        // The temporary name is fixed per id, so two writers of one task would clash; callers hold
        // s_lock for this reason.
        File tmp = new File(getSpoolDir(), id + ".tmp");
        IMProperties p = new IMProperties();
        p.putAll(t);
        p.recWrite(tmp.getPath());
        try
        {
            // The atomic rename means readers see either the old file or the new one. Where the
            // file system cannot rename atomically, move throws, and the write fails with the
            // temporary file removed.
            Files.move(tmp.toPath(), getTaskFile(id).toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        }
        catch (IOException e)
        {
            tmp.delete();
            throw new UncheckedIOException("cannot write task " + id, e);
        }
    }

    /** A new task id: time, process and counter in base 36, so ids sort by creation time. */
    static String newTaskId()
    {
        // For example, millis 1000, pid 36 and counter 1 give "rs_10_1". The pid keeps ids of
        // different processes on one spool apart, and the counter keeps apart ids made in the same
        // millisecond.
        return Long.toString(System.currentTimeMillis(), 36) + "_"
                + Long.toString(ProcessHandle.current().pid(), 36) + "_"
                + Integer.toString(Helper.getCounter(), 36);
    }

    /** Writes a new waiting task from the given values (defaults for the rest); returns its id. */
    static String queueTask(Properties values)
    {
        String id = newTaskId();
        Properties t = new Properties();
        // The caller's Properties stay unchanged. Their values win over the defaults filled in
        // below.
        t.putAll(values);
        setDefaults(t, id);
        // The spool may not exist yet when a task is queued before the daemon has started.
        getSpoolDir().mkdirs();
        synchronized (s_lock)
        {
            writeTask(id, t);
        }
        // Only workers of this process are woken; others find the task on their next poll.
        wake();
        return id;
    }

    /**
     * The queue of a task that names none: the net queue for IMNetScript classes, else the cpu
     * queue.
     */
    static String getDefaultQueue(String kind, String command)
    {
        if (!"script".equals(kind))
        {
            List<String> argv = IMScript.parseCommandLine(command);
            try
            {
                // The class is loaded without initialization, because only its type is checked.
                if (!argv.isEmpty() && IMNetScript.class.isAssignableFrom(
                        Class.forName(argv.get(0), false, Taskd.class.getClassLoader())))
                    return IMEnvBase.getEnv("TASKD_NET_QUEUE");
            }
            catch (Throwable e)
            {
                // an unknown class goes to the cpu queue, where it fails
            }
        }
        return IMEnvBase.getEnv("TASKD_CPU_QUEUE");
    }

    static String getJobIdOf(String id, Properties task)
    {
        String job = task.getProperty(K_JOBID);
        // An empty job id counts as the task's own id.
        return isEmpty(job) ? id : job;
    }

    // the task with the job's id, else the oldest task of the job; null when none
    private static IMProperties findJobTask(String jobId)
    {
        // A job id is usually the id of its first task, so that file is tried before a scan.
        IMProperties t = readTask(jobId);
        if (t != null)
            return t;
        for (String id : listTaskIds())
        {
            t = readTask(id);
            if (t != null && jobId.equals(getJobIdOf(id, t)))
                return t;
        }
        return null;
    }

    // ------------------------------------------------------------------ task info

    /**
     * Writes the asked fields (field ids of the tasks table, fields.properties) of the matching
     * tasks as rows of $TASKTBL, replacing the rows last written for the same sub type and job.
     * varPrefix is the sub type: SUBTYPE_JOB (one row per job: the task with the job's id, else
     * its oldest task), SUBTYPE_SUBJOB (tasks with a parent), anything else (SUBTYPE_TASK) every
     * task; "jobs" and "subjobs" are taken too;
     * parsableStr, when not empty, keeps the tasks of that job only; props holds filters (field id
     * -> text the value must contain, case-insensitive, '*' ignored). Every row also gets its sub
     * type (1PSU), job asked (1PJR) and task id (1PID). Returns TASKINFO_SUCCESS,
     * TASKINFO_INCOMPLETE when some task could not be described, TASKINFO_FAILED when no row could
     * be written.
     */
    public static synchronized int writeInfo(String[] files, String varPrefix, Properties props, String parsableStr)
    {
        String subType = varPrefix == null ? "" : varPrefix;
        // A trailing "s" is dropped only for the sub-type test. 1PSU and the delete key keep
        // varPrefix as given, so "jobs" rows replace only earlier "jobs" rows.
        String kind = subType.endsWith("s") ? subType.substring(0, subType.length() - 1) : subType;
        // An empty job means every job, and it replaces the rows stored under job "".
        String job = parsableStr == null ? "" : parsableStr;
        String table = IMEnvBase.getEnv("TASKTBL");

        List<String> colids = new ArrayList<String>();
        // These three fields always come first; asked fields outside TASKTBL, and duplicates, are
        // dropped.
        colids.add("1PSU");
        colids.add("1PJR");
        colids.add("1PID");
        if (files != null)
        {
            for (String f : files)
            {
                if (f != null && !colids.contains(f) && "TASKTBL".equals(IMType.getFieldConfProperty(f, "table")))
                    colids.add(f);
            }
        }

        // the tasks of the sub type and job
        Map<String, IMProperties> selected = new LinkedHashMap<String, IMProperties>();
        Map<String, String> jobRows = new HashMap<String, String>();
        for (String id : listTaskIds())
        {
            IMProperties t = readTask(id);
            if (t == null)
                continue;
            String jobId = getJobIdOf(id, t);
            if (job.length() > 0 && !job.equals(jobId))
                continue;
            if (SUBTYPE_JOB.equals(kind))
            {
                // The first task seen holds the job's row until the task whose id is the job id
                // appears and replaces it. If that task comes first, the job's later tasks are
                // skipped.
                String old = jobRows.get(jobId);
                if (old != null && !id.equals(jobId))
                    continue;
                if (old != null)
                    selected.remove(old);
                jobRows.put(jobId, id);
            }
            else if (SUBTYPE_SUBJOB.equals(kind) && isEmpty(t.getProperty(K_PARENT)))
            {
                continue;
            }
            selected.put(id, t);
        }

        boolean incomplete = false;
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (Map.Entry<String, IMProperties> e : selected.entrySet())
        {
            Properties args = new Properties();
            IMScript script = null;
            // Script tasks have no script, so fields only a script knows are null. A class task
            // whose script cannot be made still gets a row from its spool values.
            if (!"script".equals(e.getValue().getProperty(K_KIND)))
            {
                script = createScript(e.getValue().getProperty(K_COMMAND), args, false);
                if (script == null)
                    incomplete = true;
            }
            Map<String, String> row = new HashMap<String, String>();
            for (String colid : colids)
                row.put(colid, getInfoValue(colid, e.getKey(), e.getValue(), subType, job, script, args));
            if (matchesFilters(props, e.getKey(), e.getValue(), subType, job, script, args))
                rows.add(row);
        }

        try
        {
            Connection con = IMEnv.getDB();
            // The old rows of this sub type and job are deleted even when nothing matches now, so
            // an empty selection empties them and still reports success.
            try (PreparedStatement del = con.prepareStatement("DELETE FROM " + table + " WHERE SUBTYPE=? AND JOBREQ=?"))
            {
                del.setString(1, subType);
                del.setString(2, job);
                del.executeUpdate();
            }
            StringBuilder names = new StringBuilder();
            StringBuilder marks = new StringBuilder();
            for (String colid : colids)
            {
                // Column names follow colids, the same order as the placeholders and the values
                // set below.
                names.append(names.length() > 0 ? "," : "").append(IMType.getFieldConfProperty(colid, "column"));
                marks.append(marks.length() > 0 ? ",?" : "?");
            }
            int written = 0;
            try (PreparedStatement ins = con.prepareStatement(
                    "INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")"))
            {
                for (Map<String, String> row : rows)
                {
                    for (int i = 0; i < colids.size(); i++)
                    {
                        String value = row.get(colids.get(i));
                        // An INT field that is not a number is stored as 0; null values are stored
                        // as null.
                        if (value != null && "INT".equals(IMType.getFieldConfProperty(colids.get(i), "dbtype")))
                            ins.setInt(i + 1, parseInt(value, 0));
                        else
                            ins.setString(i + 1, value);
                    }
                    // A failing row is logged and skipped, and the other rows are still written.
                    try
                    {
                        ins.executeUpdate();
                        written++;
                    }
                    catch (SQLException ex)
                    {
                        Helper.ERRORLOG("Taskd.writeInfo", "row of task " + row.get("1PID") + ": " + ex);
                        incomplete = true;
                    }
                }
            }
            // FAILED only when there were rows and none was written; zero rows is a success.
            if (written == 0 && rows.size() > 0)
                return TaskInfo.TASKINFO_FAILED;
        }
        catch (SQLException ex)
        {
            Helper.ERRORLOG("Taskd.writeInfo", Helper.throwable2String(ex));
            return TaskInfo.TASKINFO_FAILED;
        }
        return incomplete ? TaskInfo.TASKINFO_INCOMPLETE : TaskInfo.TASKINFO_SUCCESS;
    }

    // the value of one task-list field of a task; the script answers the fields it knows
    private static String getInfoValue(String colid, String id, Properties t, String subType, String job,
            IMScript script, Properties args)
    {
        switch (colid)
        {
        // These fields come from the spool values; any other field is asked of the script.
        case "1PSU": return subType;
        case "1PJR": return job;
        case "1PID": return id;
        case "1PJO": return getJobIdOf(id, t);
        case "1PPA": return t.getProperty(K_PARENT, "");
        case "1PNA": return t.getProperty(K_NAME, "");
        case "1PCO": return t.getProperty(K_COMMAND, "");
        case "1PQU": return t.getProperty(K_QUEUE, "");
        case "1PSA": return t.getProperty(K_STATE, ST_WAITING);
        case "1PRT": return t.getProperty(K_RETRY, "0");
        case "1PPR": return t.getProperty(K_PRIORITY, "0");
        case "1PJI": return t.getProperty(K_JOBINFO, "");
        case "1PUS": return t.getProperty(K_USER, "");
        case "1PNX":
            long next = parseLong(t.getProperty(K_NEXT), 0);
            // A next of 0, meaning at once, is shown empty.
            return next <= 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(next));
        default:
            break;
        }
        if (script == null)
            return null;
        try
        {
            // IMNetScript is asked first so that 1PPE and the fields of its subclasses are
            // answered.
            if (script instanceof IMNetScript)
                return ((IMNetScript)script).getProperty(colid, args);
            return script.getInfoProperty(colid, args);
        }
        catch (Throwable e)
        {
            // A script that throws for a field gives null instead of failing the whole listing.
            return null;
        }
    }

    private static boolean matchesFilters(Properties filters, String id, Properties t, String subType, String job,
            IMScript script, Properties args)
    {
        if (filters == null)
            return true;
        for (String colid : filters.stringPropertyNames())
        {
            String want = filters.getProperty(colid).trim();
            // Blank filters, and filters on fields outside TASKTBL, are ignored.
            if (want.length() == 0 || !"TASKTBL".equals(IMType.getFieldConfProperty(colid, "table")))
                continue;
            // the filter-string syntax of the tables (quotes, '!', ';' alternatives, '*')
            String value = getInfoValue(colid, id, t, subType, job, script, args);
            // Every filter must match.
            if (!IMBaseFieldManager.DEFAULTFIELDMANAGER.isMatching(colid, want, value, true))
                return false;
        }
        return true;
    }

    // ------------------------------------------------------------------ control of one task

    /** Adds cmd to the task's relative priority (a negative cmd lowers it); false for no such task. */
    public static boolean changeRelPriority(String url, int cmd, String user, String pwd) throws IMException
    {
        checkUser(user, pwd);
        String id = getTaskId(url);
        synchronized (s_lock)
        {
            IMProperties t = readTask(id);
            if (t == null)
                return false;
            // There are no bounds: 2 plus -5 gives -3. A missing priority counts as 0.
            t.setProperty(K_PRIORITY, Integer.toString(parseInt(t.getProperty(K_PRIORITY), 0) + cmd));
            writeTask(id, t);
        }
        return true;
    }

    /** Holds a waiting task until it is scheduled; false for no such task or a running one. */
    public static boolean suspend(String url, String user, String pwd) throws IMException
    {
        checkUser(user, pwd);
        String id = getTaskId(url);
        synchronized (s_lock)
        {
            IMProperties t = readTask(id);
            // A waiting task is suspended even while it waits for a retry, and a suspended one is
            // accepted again.
            if (t == null || ST_RUNNING.equals(t.getProperty(K_STATE)))
                return false;
            t.setProperty(K_STATE, ST_SUSPENDED);
            writeTask(id, t);
        }
        return true;
    }

    /** Makes a waiting or suspended task run now; false for no such task or a running one. */
    public static boolean schedule(String url)
    {
        String id = getTaskId(url);
        synchronized (s_lock)
        {
            IMProperties t = readTask(id);
            if (t == null || ST_RUNNING.equals(t.getProperty(K_STATE)))
                return false;
            t.setProperty(K_STATE, ST_WAITING);
            // A next of 0 skips any retry delay still pending; the run count is kept.
            t.setProperty(K_NEXT, "0");
            writeTask(id, t);
        }
        wake();
        return true;
    }

    public static boolean schedule(String url, String user, String pwd) throws IMException
    {
        checkUser(user, pwd);
        return schedule(url);
    }

    /** Removes a task that is not running, after its cleanup; false for no such task or a running one. */
    public static boolean delete(String url)
    {
        String id = getTaskId(url);
        IMProperties t;
        synchronized (s_lock)
        {
            t = readTask(id);
            if (t == null || ST_RUNNING.equals(t.getProperty(K_STATE)))
                return false;
            // suspended so no worker starts it while its cleanup runs
            t.setProperty(K_STATE, ST_SUSPENDED);
            writeTask(id, t);
        }
        Properties args = new Properties();
        // Cleanup runs on a fresh script built from the command, not on an instance that ran the
        // task.
        IMScript script = "script".equals(t.getProperty(K_KIND)) ? null
                : createScript(t.getProperty(K_COMMAND), args, false);
        // The file is removed even when no script could be made.
        endTask(id, script, args);
        log("task " + id + " deleted");
        return true;
    }

    public static boolean delete(String url, String user, String pwd) throws IMException
    {
        checkUser(user, pwd);
        return delete(url);
    }

    /** The job info of the job's tasks; "" when none. */
    public static String getJobInfo(String jobId)
    {
        IMProperties t = jobId == null ? null : findJobTask(jobId);
        return t == null ? "" : t.getProperty(K_JOBINFO, "");
    }

    /** The relative priority of the job's tasks; "0" when none. */
    public static String getRelPriority(String jobId)
    {
        IMProperties t = jobId == null ? null : findJobTask(jobId);
        return t == null ? "0" : Integer.toString(parseInt(t.getProperty(K_PRIORITY), 0));
    }

    private static String getTaskId(String url)
    {
        // For example, "a/b/abc_1_2.task" gives "abc_1_2". Null gives "", which names no task.
        String id = url == null ? "" : url.trim();
        id = id.substring(id.lastIndexOf('/') + 1);
        return id.endsWith(".task") ? id.substring(0, id.length() - 5) : id;
    }

    // the user must be a row of $ACCESSTBL with this password
    private static void checkUser(String user, String pwd) throws IMException
    {
        String stored = null;
        boolean found = false;
        if (user != null)
        {
            try (PreparedStatement st = IMEnv.getDB().prepareStatement(
                         "SELECT PASSWD FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID=?"))
            {
                st.setString(1, user);
                try (ResultSet rs = st.executeQuery())
                {
                    if (rs.next())
                    {
                        found = true;
                        stored = rs.getString(1);
                    }
                }
            }
            catch (SQLException e)
            {
                throw new IMException("Cannot check user " + user + ": " + e.getMessage());
            }
        }
        // An unknown or null user, an empty stored password and a null pwd are all rejected.
        if (!found || isEmpty(stored) || !stored.equals(pwd))
            throw new IMException("Wrong user name or password");
    }

    // ------------------------------------------------------------------ small helpers

    private static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    private static void setDefault(Properties p, String key, String value)
    {
        // Only absent keys are set; an empty value is kept as it is.
        if (p.getProperty(key) == null)
            p.setProperty(key, value);
    }

    private static int parseInt(String s, int dft)
    {
        try
        {
            // Null text throws here and gets dft too, as does text that is not a number.
            return Integer.parseInt(s.trim());
        }
        catch (RuntimeException e)
        {
            return dft;
        }
    }

    private static long parseLong(String s, long dft)
    {
        try
        {
            return Long.parseLong(s.trim());
        }
        catch (RuntimeException e)
        {
            return dft;
        }
    }
}
