package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.util.IMProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Properties;
import java.util.TreeSet;

/**
 * A queued task found by TaskFinder: its id and the keys of its spool file (name, command, kind,
 * queue, state, retry, ...). Printed to and read from the task list text exchanged between
 * devices: a "#TASK <id>" line, one key=value line per key (backslash, CR and LF escaped), and an
 * "#ENDTASK" line; any other line between tasks is skipped.
 */

public class Task
{
    static final String TASK_START = "#TASK ";
    static final String TASK_END = "#ENDTASK";
    static final String SPOOL_SUFFIX = ".task";

    private String m_id;
    private Properties m_props;

    Task(String id, Properties props)
    {
        m_id = id;
        m_props = props;
    }

    /** The task of a spool file <id>.task; null when the file is gone or holds no command. */
    static Task readSpoolFile(File file)
    {
        IMProperties props = new IMProperties();
        props.recRead(file.getPath());
        if (props.getProperty("command") == null)
        {
            return null;
        }
        String id = file.getName();
        // The id is the file name without ".task". The caller's filter guarantees that suffix.
        return new Task(id.substring(0, id.length() - SPOOL_SUFFIX.length()), props);
    }

    public String getId()
    {
        return m_id;
    }

    /** A key of the task's spool file (name, command, queue, state, ...); null if it has none. */
    public String getProperty(String key)
    {
        return m_props.getProperty(key);
    }

    /** Reads the next task from the list; null at the end of the input. */
    public static Task readNextTask(BufferedReader in) throws IOException, IMException
    {
        String line;
        // Lines before "#TASK " are skipped. A bare "#TASK" without the blank does not start a
        // task.
        while ((line = in.readLine()) != null && !line.startsWith(TASK_START))
        {
        }
        if (line == null)
        {
            return null;
        }
        String id = line.substring(TASK_START.length()).trim();
        if (id.length() == 0)
        {
            throw new IMException("Task without id in the task list");
        }
        Properties props = new Properties();
        while ((line = in.readLine()) != null)
        {
            if (line.equals(TASK_END))
            {
                return new Task(id, props);
            }
            int eq = line.indexOf('=');
            // A line without '=' or with an empty key throws, so an empty line inside a task is an
            // error. The first '=' splits, so values may hold '='.
            if (eq <= 0)
            {
                throw new IMException("Bad line in task " + id + ": " + line);
            }
            props.setProperty(unescape(line.substring(0, eq)), unescape(line.substring(eq + 1)));
        }
        // Input that ends before #ENDTASK throws rather than giving a partial task.
        throw new IMException("Task " + id + " is cut off in the task list");
    }

    public void print(Writer out) throws IOException
    {
        out.write(TASK_START + m_id + "\n");
        // Keys are sorted so that the same task always prints the same text.
        for (String key : new TreeSet<String>(m_props.stringPropertyNames()))
        {
            out.write(escape(key) + "=" + escape(m_props.getProperty(key)) + "\n");
        }
        out.write(TASK_END + "\n");
        out.flush();
    }

    private static String escape(String s)
    {
        // Backslashes are doubled first, so the backslashes added for CR and LF are not doubled
        // again. For example, a value holding "a", LF, "b" is written as a\nb.
        return s.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String unescape(String s)
    {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // A backslash before any other character gives that character ("\\" gives one
            // backslash). A backslash at the very end stays as it is.
            if (c == '\\' && i + 1 < s.length())
            {
                c = s.charAt(++i);
                if (c == 'n')
                    c = '\n';
                else if (c == 'r')
                    c = '\r';
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
