package mellevex.checkintegrity;

/** One rule of a TaskDescriptor: the task queue, a level and the command/argument patterns a task must match. */

public class TaskDescriptorRule
{
    private String m_queue;
    private int m_level;
    private String[] m_patterns;

    public TaskDescriptorRule(String queue, int level, String[] patterns)
    {
        m_queue = queue;
        m_level = level;
        m_patterns = patterns;
    }
}
