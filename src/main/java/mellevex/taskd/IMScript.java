package mellevex.taskd;

import mellevex.util.DrWatson;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Base class of the class tasks run by the task daemon: argument parsing, the command, its hooks.
 * Taskd makes one instance per task, calls parseArguments on the task's command line (after the
 * class name), then runCommand with the number of runs so far; tasks that name a "Batch." resource
 * run between batchOpen and batchClose on one worker thread.
 */

public abstract class IMScript
{
    /**
     * Splits a command line into its arguments at blanks. A double-quoted part is kept whole
     * (blanks included) and its quotes are dropped; "" gives an empty argument; a backslash
     * inside quotes keeps the next character as it is (\" and \\).
     */
    public static List<String> parseCommandLine(String commandLine)
    {
        // A null line gives no arguments. Outside quotes a backslash is an ordinary character, and
        // an unclosed quote runs to the end of the line.
        List<String> args = new ArrayList<String>();
        if (commandLine == null)
            return args;
        StringBuilder arg = new StringBuilder();
        boolean inArg = false;
        boolean quoted = false;
        for (int i = 0; i < commandLine.length(); i++)
        {
            char c = commandLine.charAt(i);
            // Inside quotes, a backslash before any character other than '"' or '\\' is kept along
            // with that character.
            if (quoted)
            {
                if (c == '"')
                    quoted = false;
                else if (c == '\\' && i + 1 < commandLine.length()
                        && (commandLine.charAt(i + 1) == '"' || commandLine.charAt(i + 1) == '\\'))
                    arg.append(commandLine.charAt(++i));
                else
                    arg.append(c);
            }
            else if (c == '"')
            {
                quoted = true;
                // Setting inArg at the opening quote makes "" still yield an empty argument. A
                // quote inside a word joins it: ab"c d" gives "abc d".
                inArg = true;
            }
            else if (Character.isWhitespace(c))
            {
                if (inArg)
                {
                    args.add(arg.toString());
                    arg.setLength(0);
                    inArg = false;
                }
            }
            else
            {
                arg.append(c);
                inArg = true;
            }
        }
        // The last argument has no blank after it to end it. For example, a "b c" "" gives [a, b
        // c, ""].
        if (inArg)
            args.add(arg.toString());
        return args;
    }

    /** Parses the task's arguments into arguments; false when they are invalid. */
    protected abstract boolean parseArguments(String[] argv, Properties arguments);

    /** Runs the task: 0 done, above 0 retried later, below 0 failed for good. */
    protected abstract int runCommand(Properties arguments, int retry, IMScriptContext context);

    protected abstract String getDisplayName(Properties arguments);

    protected abstract List<String> getResources(Properties arguments);

    protected abstract String toPrintString(Properties arguments);

    /** Runs when the task ends (done, failed for good or deleted); nothing by default. */
    protected void cleanup(Properties arguments)
    {
    }

    /** The problem message for this result of the run, or null (the default). */
    protected DrWatson getWatsonMessage(Properties arguments, int retry, int result)
    {
        return null;
    }

    /** Opens the batch of tasks sharing a Batch. resource; result as for runCommand (0 by default). */
    protected int batchOpen(Properties arguments, int retry)
    {
        return 0;
    }

    /** Closes the batch opened by batchOpen, on the same thread; true by default. */
    protected boolean batchClose(Properties arguments, int retry)
    {
        return true;
    }

    /**
     * Task-list field values the script knows (field ids of fields.properties): 1PDN display
     * name, 1PPS print string, 1PRE resources (blank-separated); null for any other field.
     */
    String getInfoProperty(String name, Properties arguments)
    {
        if ("1PDN".equals(name))
            return getDisplayName(arguments);
        if ("1PPS".equals(name))
            return toPrintString(arguments);
        if ("1PRE".equals(name))
        {
            List<String> res = getResources(arguments);
            // Null resources give "", not null, so the row gets an empty value.
            return res == null ? "" : String.join(" ", res);
        }
        return null;
    }
}
