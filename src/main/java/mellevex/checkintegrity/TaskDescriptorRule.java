package mellevex.checkintegrity;

import java.util.Properties;
import java.util.regex.Pattern;

/**
 * One rule of a TaskDescriptor: the queue a matching task runs in (null: any queue), the child id
 * its job gives it (IMScriptContext.setChildID; 0: any), and grep-style patterns (the command,
 * then the arguments, with $$NAME$$ macros) that must all be found in the task's command line.
 * In the patterns \< and \> stand at the edges of a word, \"* allows the quotes around a value.
 */

public class TaskDescriptorRule
{
    // Matches any one value: the stand-in for a macro the search gives no value for.
    private static final String ANY_VALUE = "[^ \"][^ \"]*";

    private String m_queue;
    private int m_childId;
    private String[] m_patterns;
    private Pattern[] m_regexps;

    public TaskDescriptorRule(String queue, int childId, String[] patterns)
    {
        m_queue = queue;
        m_childId = childId;
        m_patterns = patterns;
    }

    /** This rule with its macros filled in; a macro without a value matches any value. */
    TaskDescriptorRule fill(Properties macros)
    {
        String[] patterns = new String[m_patterns.length];
        for (int i = 0; i < m_patterns.length; i++)
        {
            patterns[i] = TaskDescriptor.replaceMacros(m_patterns[i], macros, true, ANY_VALUE);
        }
        return new TaskDescriptorRule(m_queue, m_childId, patterns);
    }

    /**
     * True when the task runs in this rule's queue (a task file without a queue is not told
     * apart), carries its child id when the task has one, and every pattern is found in its
     * command line.
     */
    boolean matches(Task task)
    {
        String queue = task.getProperty("queue");
        // No check when the rule has no queue or the task has no or an empty queue.
        if (m_queue != null && queue != null && queue.length() > 0 && !m_queue.equals(queue))
        {
            return false;
        }
        String childId = task.getProperty("childid");
        // The child id is compared as trimmed decimal text: " 2" matches 2, but "02" does not.
        if (m_childId != 0 && childId != null && childId.trim().length() > 0
                && !String.valueOf(m_childId).equals(childId.trim()))
        {
            return false;
        }
        String command = task.getProperty("command");
        if (command == null)
        {
            return false;
        }
        // Compiled on the first match and kept; m_patterns does not change after construction.
        if (m_regexps == null)
        {
            Pattern[] regexps = new Pattern[m_patterns.length];
            for (int i = 0; i < m_patterns.length; i++)
            {
                regexps[i] = Pattern.compile(toRegex(m_patterns[i]));
            }
            m_regexps = regexps;
        }
        for (Pattern p : m_regexps)
        {
            // find, not matches: a pattern may occur anywhere in the command line.
            if (!p.matcher(command).find())
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The Java regular expression of a grep-style pattern: \< and \> become "not inside a
     * longer word", another backslashed character stands for itself; '.', '*', '^', '$' and
     * bracket expressions keep their meaning; everything else is literal.
     */
    static String toRegex(String grep)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < grep.length(); i++)
        {
            char c = grep.charAt(i);
            if (c == '\\' && i + 1 < grep.length())
            {
                char n = grep.charAt(++i);
                // \< means "not preceded by a word character" and \> means "not followed by one",
                // so "\<pacs1\>" does not match inside "pacs10".
                if (n == '<')
                    sb.append("(?<!\\w)");
                else if (n == '>')
                    sb.append("(?!\\w)");
                else
                    sb.append(literal(n));
            }
            else if (c == '.' || c == '*' || c == '^' || c == '$')
            {
                sb.append(c);
            }
            else if (c == '[' && grep.indexOf(']', i + 2) != -1)
            {
                int end = grep.indexOf(']', i + 2);
                sb.append('[');
                if (grep.charAt(i + 1) == '^')
                {
                    sb.append('^');
                    i++;
                }
                for (i++; i < end; i++)
                {
                    // Characters inside a set are literal, so "a-z" is the three characters 'a',
                    // '-' and 'z', not a range.
                    sb.append(literal(grep.charAt(i)));
                }
                sb.append(']');
            }
            else
            {
                sb.append(literal(c));
            }
        }
        return sb.toString();
    }

    // A character standing for itself in a Java regular expression.
    private static String literal(char c)
    {
        // Letters and digits stay plain because a backslash before them has special meanings such
        // as \w. Java reads a backslash before any other character as that character.
        return Character.isLetterOrDigit(c) ? String.valueOf(c) : "\\" + c;
    }

    public String toString()
    {
        return "queue=" + m_queue + " childid=" + m_childId + " " + String.join(" ", m_patterns);
    }
}
