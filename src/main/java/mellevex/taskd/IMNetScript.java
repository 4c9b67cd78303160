package mellevex.taskd;

import java.util.Properties;

/** Base class of the class tasks that talk to a peer (device or archive). */

public abstract class IMNetScript extends IMScript
{
    public static boolean isPeerDown(String peer)
    {
        throw new UnsupportedOperationException("gap");
    }

    /** The peer (or peers, space-separated) the task talks to. */
    protected abstract String getPeer(Properties arguments);

    /** Value of a task info field (e.g. "1PST" study, "1PPE" peer). */
    protected String getProperty(String name, Properties arguments)
    {
        throw new UnsupportedOperationException("gap");
    }
}
