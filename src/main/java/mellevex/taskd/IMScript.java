package mellevex.taskd;

import mellevex.util.DrWatson;

import java.util.List;
import java.util.Properties;

/** Base class of the class tasks run by the task daemon: argument parsing, the command, its hooks. */

public abstract class IMScript
{
    /** Splits a command line into its arguments (double quotes group). */
    public static List<String> parseCommandLine(String commandLine)
    {
        throw new UnsupportedOperationException("gap");
    }

    /** Parses the task's arguments into arguments; false when they are invalid. */
    protected abstract boolean parseArguments(String[] argv, Properties arguments);

    /** Runs the task: 0 done, above 0 retried later, below 0 failed for good. */
    protected abstract int runCommand(Properties arguments, int retry, IMScriptContext context);

    protected abstract String getDisplayName(Properties arguments);

    protected abstract List<String> getResources(Properties arguments);

    protected abstract String toPrintString(Properties arguments);

    /** Runs when the task ends. */
    protected void cleanup(Properties arguments)
    {
        throw new UnsupportedOperationException("gap");
    }

    /** The problem message for this result of the run, or null. */
    protected DrWatson getWatsonMessage(Properties arguments, int retry, int result)
    {
        throw new UnsupportedOperationException("gap");
    }

    /** Opens the batch of tasks sharing a Batch. resource; result as for runCommand. */
    protected int batchOpen(Properties arguments, int retry)
    {
        throw new UnsupportedOperationException("gap");
    }

    protected boolean batchClose(Properties arguments, int retry)
    {
        throw new UnsupportedOperationException("gap");
    }
}
