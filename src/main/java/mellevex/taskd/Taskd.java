package mellevex.taskd;

import java.util.Properties;

/** The task daemon: runs the queued tasks; static entry points for TaskInfoObject (RMI) and SendMan. */

public class Taskd
{
    /** Writes the info of the matching tasks; returns a TaskInfo.TASKINFO_* code. */
    public static int writeInfo(String[] files, String varPrefix, Properties props, String parsableStr)
    {
        throw new UnsupportedOperationException("gap");
    }

    public static boolean changeRelPriority(String url, int cmd, String user, String pwd)
    {
        throw new UnsupportedOperationException("gap");
    }

    public static boolean suspend(String url, String user, String pwd)
    {
        throw new UnsupportedOperationException("gap");
    }

    public static boolean schedule(String url)
    {
        throw new UnsupportedOperationException("gap");
    }

    public static boolean schedule(String url, String user, String pwd)
    {
        throw new UnsupportedOperationException("gap");
    }

    public static boolean delete(String url)
    {
        throw new UnsupportedOperationException("gap");
    }

    public static boolean delete(String url, String user, String pwd)
    {
        throw new UnsupportedOperationException("gap");
    }

    public static String getJobInfo(String jobId)
    {
        throw new UnsupportedOperationException("gap");
    }

    public static String getRelPriority(String jobId)
    {
        throw new UnsupportedOperationException("gap");
    }
}
