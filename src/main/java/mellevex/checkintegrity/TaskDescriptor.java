package mellevex.checkintegrity;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Properties;

/** Template of the tasks that may hold a reference of a given type: reference pattern plus the rules matching task commands. */

public class TaskDescriptor
{
    private String m_referenceType;
    private String m_referencePattern;
    private TaskDescriptorRule[] m_rules;

    public TaskDescriptor(String referenceType, String referencePattern, TaskDescriptorRule[] rules)
    {
        m_referenceType = referenceType;
        m_referencePattern = referencePattern;
        m_rules = rules;
    }

    /** Non-null when the reference matches this descriptor's type and pattern. */
    public Object isReferenceMatching(String referenceType, String reference)
    {
        throw new UnsupportedOperationException("gap");
    }

    /** A new descriptor with the macros of the patterns replaced; null when that fails. */
    public TaskDescriptor createTaskDescriptor(Properties macros)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void collectLocalTasks(Writer debugOut, String peer, String targetDevice, List<Task> tasks)
            throws IOException
    {
        throw new UnsupportedOperationException("gap");
    }

    public boolean needCollectRemoteTasks(Writer debugOut, String targetDevice) throws IOException
    {
        throw new UnsupportedOperationException("gap");
    }
}
