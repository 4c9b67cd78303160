package mellevex.taskd;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * What the task daemon gives a running task: its job id and the creation of child tasks. A context
 * made with the no-argument constructor belongs to no task: the tasks it queues are top-level
 * tasks, each its own job.
 */

public class IMScriptContext
{
    /** id of the running task, null outside a task */
    private String m_taskId;
    /** the running task's spool values (Taskd keys), null outside a task */
    private Properties m_task;
    /** child task name -> child id, written as "childid" into the child tasks of that name */
    private Map<String, Integer> m_childIds = new HashMap<String, Integer>();

    /**
     * With no task, createChildTask sets no job, parent, priority or user; queueTask's defaults
     * then make each child its own job.
     */
    public IMScriptContext()
    {
    }

    IMScriptContext(String taskId, Properties task)
    {
        m_taskId = taskId;
        m_task = task;
    }

    /** Child tasks named childName created from now on carry this child id. */
    public void setChildID(String childName, int id)
    {
        // A later call for the same name replaces the id; tasks already queued keep theirs.
        m_childIds.put(childName, id);
    }

    /** The job of the running task; null outside a task. */
    public String getJobId()
    {
        if (m_task == null)
            return null;
        return Taskd.getJobIdOf(m_taskId, m_task);
    }

    /**
     * Queues a child task: a task file named name whose command is params, of the given kind (e.g.
     * "class"), in the running task's job, with its priority, job info and user. Throws an
     * unchecked exception when the task file cannot be written.
     */
    public void createChildTask(String name, String params, String kind)
    {
        Properties child = new Properties();
        child.setProperty(Taskd.K_NAME, name);
        child.setProperty(Taskd.K_COMMAND, params);
        child.setProperty(Taskd.K_KIND, kind);
        Integer childId = m_childIds.get(name);
        // Without an id for this name the value is "", the same as the spool default.
        child.setProperty(Taskd.K_CHILDID, childId == null ? "" : childId.toString());
        if (m_task != null)
        {
            // Children join the parent's job, which is the parent's own id when its job id is
            // empty.
            child.setProperty(Taskd.K_JOBID, getJobId());
            child.setProperty(Taskd.K_PARENT, m_taskId);
            // Priority, job info and user are copied once, at creation; later changes to the
            // parent do not reach the child.
            child.setProperty(Taskd.K_PRIORITY, m_task.getProperty(Taskd.K_PRIORITY, "0"));
            child.setProperty(Taskd.K_JOBINFO, m_task.getProperty(Taskd.K_JOBINFO, ""));
            child.setProperty(Taskd.K_USER, m_task.getProperty(Taskd.K_USER, ""));
        }
        // Throws UncheckedIOException when the task file cannot be moved into the spool.
        Taskd.queueTask(child);
    }
}
