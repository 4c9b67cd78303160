package mellevex.checkintegrity;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Template of the tasks that may hold a reference of a given type: the reference name
 * pattern, e.g. "forward_$$DEVICE$$", plus the rules matching the commands of those tasks in the
 * task spool (TASKD_SPOOL, one <id>.task file per task).
 */

public class TaskDescriptor
{
    private static final Pattern MACRO = Pattern.compile("\\$\\$(\\w+)\\$\\$");

    private String m_referenceType;
    private String m_referencePattern;
    private TaskDescriptorRule[] m_rules;
    // Set by collectLocalTasks when the search answers a peer's request (collectTasks.jsp).
    private String m_answeredPeer;

    public TaskDescriptor(String referenceType, String referencePattern, TaskDescriptorRule[] rules)
    {
        m_referenceType = referenceType;
        m_referencePattern = referencePattern;
        m_rules = rules;
    }

    /**
     * Non-null when the reference is of this descriptor's type and its name fits the pattern:
     * then the values its macros take in the name (e.g. DEVICE=pacs1 for "forward_pacs1").
     */
    public Properties isReferenceMatching(String referenceType, String reference)
    {
        // A descriptor without a type never matches, and neither does a null reference.
        if (m_referenceType == null || !m_referenceType.equals(referenceType) || reference == null)
        {
            return null;
        }
        List<String> names = new ArrayList<String>();
        StringBuilder regex = new StringBuilder();
        Matcher m = MACRO.matcher(m_referencePattern);
        int last = 0;
        while (m.find())
        {
            // Literal text is quoted and each macro becomes a greedy (.+). With
            // "fwd_$$FILE$$_$$DEVICE$$", "fwd_a_b_c" gives FILE=a_b and DEVICE=c.
            regex.append(Pattern.quote(m_referencePattern.substring(last, m.start()))).append("(.+)");
            names.add(m.group(1));
            last = m.end();
        }
        // A pattern without macros matches only the identical name and gives an empty, non-null
        // Properties.
        regex.append(Pattern.quote(m_referencePattern.substring(last)));
        Matcher r = Pattern.compile(regex.toString()).matcher(reference);
        if (!r.matches())
        {
            return null;
        }
        Properties values = new Properties();
        for (int i = 0; i < names.size(); i++)
        {
            // A macro used twice in the pattern must take the same value both times; otherwise
            // there is no match.
            String previous = values.getProperty(names.get(i));
            if (previous != null && !previous.equals(r.group(i + 1)))
            {
                return null;
            }
            values.setProperty(names.get(i), r.group(i + 1));
        }
        return values;
    }

    /**
     * The macro values read from a reference name by the first of TaskFinder's descriptors that
     * it matches (the order TaskFinder chooses in); null when none does. Pages add them to the
     * macros of the search.
     */
    public static Properties readReferenceMacros(String referenceType, String reference)
    {
        // The first matching descriptor wins, so the order of m_knownTasks decides between
        // overlapping patterns.
        for (TaskDescriptor d : TaskFinder.m_knownTasks)
        {
            Properties values = d.isReferenceMatching(referenceType, reference);
            if (values != null)
            {
                return values;
            }
        }
        return null;
    }

    /**
     * A new descriptor with the macros of the patterns replaced; null when that fails: no
     * macros, or a macro of the reference name without a value. A macro of the rules without a
     * value matches any value.
     */
    public TaskDescriptor createTaskDescriptor(Properties macros)
    {
        if (macros == null)
        {
            return null;
        }
        // Name macros without a value are left in place (missing is null), so the check below can
        // find them.
        String name = replaceMacros(m_referencePattern, macros, false, null);
        if (MACRO.matcher(name).find())
        {
            return null;
        }
        TaskDescriptorRule[] rules = new TaskDescriptorRule[m_rules.length];
        for (int i = 0; i < m_rules.length; i++)
        {
            // In the rules a macro without a value becomes ANY_VALUE, so the search is widened
            // rather than failing.
            rules[i] = m_rules[i].fill(macros);
        }
        return new TaskDescriptor(m_referenceType, name, rules);
    }

    /**
     * Replaces each $$NAME$$ with its non-empty value in macros; for a grep pattern the value is
     * escaped so it stands for itself. A macro without a value is replaced by missing, or left
     * as it is when missing is null.
     */
    static String replaceMacros(String s, Properties macros, boolean grep, String missing)
    {
        StringBuffer sb = new StringBuffer();
        Matcher m = MACRO.matcher(s);
        while (m.find())
        {
            String value = macros.getProperty(m.group(1));
            // An empty value counts as no value.
            if (value == null || value.length() == 0)
            {
                value = missing != null ? missing : m.group();
            }
            else if (grep)
            {
                // Escapes exactly the characters toRegex treats as special (backslash, '.', '[',
                // ']', '*', '^', '$'). For example, "pacs.1" becomes "pacs\.1", so the dot matches
                // only a dot.
                value = value.replaceAll("([\\\\.\\[\\]*^$])", "\\\\$1");
            }
            // quoteReplacement keeps a '$' or backslash in the value from being read as a group
            // reference by appendReplacement.
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Appends the tasks of this device's spool that match one of the rules, in the order of
     * their ids. A peer given means the search answers that device's request.
     */
    public void collectLocalTasks(Writer debugOut, String peer, String targetDevice, List<Task> tasks)
            throws IOException
    {
        // Set on every call. needCollectRemoteTasks reads the value of the last collectLocalTasks
        // call, so it must be called after it.
        m_answeredPeer = peer;
        debug(debugOut, "Collect local tasks for " + m_referenceType + " reference " + m_referencePattern
                + (peer != null ? " asked by peer " + peer : "")
                + (targetDevice != null && targetDevice.length() > 0 ? ", target device " + targetDevice : ""));
        String spool = IMEnvBase.getEnv("TASKD_SPOOL");
        // A missing or unreadable spool folder, or an unset TASKD_SPOOL, gives null here.
        File[] files = spool == null ? null : new File(spool).listFiles(new FilenameFilter()
        {
            public boolean accept(File dir, String name)
            {
                return name.endsWith(Task.SPOOL_SUFFIX);
            }
        });
        if (files == null)
        {
            debug(debugOut, "No task spool folder: " + spool);
            return;
        }
        // Sorted by path, so ids are ordered as text: "10.task" comes before "9.task".
        Arrays.sort(files);
        int found = 0;
        for (File file : files)
        {
            // A file removed after the listing, or one without a command, yields null and is
            // skipped.
            Task task = Task.readSpoolFile(file);
            if (task == null)
            {
                continue;
            }
            for (TaskDescriptorRule rule : m_rules)
            {
                if (rule.matches(task))
                {
                    debug(debugOut, "Task " + task.getId() + " (" + task.getProperty("command") + ") matches rule " + rule);
                    tasks.add(task);
                    found++;
                    // The task is added at most once, even when several rules match it.
                    break;
                }
            }
        }
        debug(debugOut, found + " local task(s) found among " + files.length);
    }

    /**
     * Whether the next device towards the target device may hold more of these tasks: yes when
     * there is a target device, unless this search answers a peer's request: the answer holds
     * this device's own tasks, so a request never goes round (as with a loopback peer).
     */
    public boolean needCollectRemoteTasks(Writer debugOut, String targetDevice) throws IOException
    {
        // An answer to a peer never forwards the request, so a request cannot bounce between two
        // devices or loop back to the asker.
        if (m_answeredPeer != null)
        {
            debug(debugOut, "Answering peer " + m_answeredPeer + ": no remote tasks collected");
            return false;
        }
        if (targetDevice == null || "".equals(targetDevice))
        {
            debug(debugOut, "No target device: no remote tasks collected");
            return false;
        }
        return true;
    }

    private static void debug(Writer debugOut, String message) throws IOException
    {
        if (debugOut != null)
        {
            debugOut.write(message);
            debugOut.write("\n");
            debugOut.flush();
        }
    }
}
