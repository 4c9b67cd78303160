package mellevex.util;

/** A problem message raised by a task (e.g. a failed or repeatedly retried forward). */

public class DrWatson
{
    private String m_id;
    private int m_arg1;
    private int m_arg2;
    private String m_message;

    public DrWatson(String id, int arg1, int arg2, String message)
    {
        m_id = id;
        m_arg1 = arg1;
        m_arg2 = arg2;
        m_message = message;
    }

    /** The alert as Taskd logs it: id, its two numbers and the message. */
    @Override
    public String toString()
    {
        // E.g. id "FWD", 3, 5 and "failed" give "FWD [3/5]: failed".
        return m_id + " [" + m_arg1 + "/" + m_arg2 + "]: " + m_message;
    }
}
