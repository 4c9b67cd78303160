package mellevex.taskd;

/** What the task daemon gives a running task: its job id and the creation of child tasks. */

public class IMScriptContext
{
    public void setChildID(String childName, int id)
    {
        throw new UnsupportedOperationException("gap");
    }

    public String getJobId()
    {
        throw new UnsupportedOperationException("gap");
    }

    /** Queues a child task; kind is e.g. "class". */
    public void createChildTask(String name, String params, String kind)
    {
        throw new UnsupportedOperationException("gap");
    }
}
