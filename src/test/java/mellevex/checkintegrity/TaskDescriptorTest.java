// Rules of the integrity check: reference names and macros, grep-style argument patterns, the task list text, when to ask the next device.
package mellevex.checkintegrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Properties;

import mellevex.exception.IMException;

import org.junit.Test;

/**
 * Checks TaskDescriptor and TaskDescriptorRule on hand-built Task objects and on text written by
 * Task.print, without any spool or server.
 */
public class TaskDescriptorTest
{
    /**
     * Task "t1" with the given command and queue. A null childId leaves childid unset, the case
     * the bare-argument match below still accepts.
     */
    static Task task(String command, String queue, String childId)
    {
        Properties p = new Properties();
        p.setProperty("command", command);
        p.setProperty("queue", queue);
        if (childId != null)
            p.setProperty("childid", childId);
        return new Task("t1", p);
    }

    static Properties macros(String... kv)
    {
        // Takes key/value pairs in turn, e.g. macros("DEVICE", "dev1"); an odd count throws
        // ArrayIndexOutOfBoundsException.
        Properties p = new Properties();
        for (int i = 0; i < kv.length; i += 2)
            p.setProperty(kv[i], kv[i + 1]);
        return p;
    }

    @Test
    public void referenceNamesGiveTheirMacrosAndFillTheDescriptor()
    {
        // archive_<qrdev>@<device>_get gives both macros. With no @, the whole middle is the
        // device with its underscores kept, so archive_dev_1_get gives dev_1. archive_get gives an
        // empty set, while a forward_ name under STUDYDIR gives null.
        assertEquals(macros("QRDEV", "qr1", "DEVICE", "dev1"), TaskDescriptor.readReferenceMacros("STUDYDIR", "archive_qr1@dev1_get"));
        assertEquals(macros("DEVICE", "dev_1"), TaskDescriptor.readReferenceMacros("STUDYDIR", "archive_dev_1_get"));
        assertEquals(macros(), TaskDescriptor.readReferenceMacros("STUDYDIR", "archive_get"));
        assertNull(TaskDescriptor.readReferenceMacros("STUDYDIR", "forward_dev1"));

        // In the grep-style pattern, \"* allows any number of quotes, and \< \> require word
        // boundaries around the value once $$DEVICE$$ is replaced.
        TaskDescriptor template = new TaskDescriptor("OBJECTFILE", "forward_$$DEVICE$$", new TaskDescriptorRule[] {
            new TaskDescriptorRule(null, 0, new String[] { "cases.ObjectForward", " -H \\\"*\\<$$DEVICE$$\\>\\\"*" }) });
        // Without DEVICE, or with no macros at all, no descriptor is created.
        assertNull(template.createTaskDescriptor(macros("STUDY", "1.2")));
        assertNull(template.createTaskDescriptor(null));
        TaskDescriptor filled = template.createTaskDescriptor(macros("DEVICE", "pacs1"));
        // A matching reference gives an empty macro set, a non-matching one null.
        assertEquals(macros(), filled.isReferenceMatching("OBJECTFILE", "forward_pacs1"));
        assertNull(filled.isReferenceMatching("OBJECTFILE", "forward_pacs2"));
    }

    @Test
    public void argumentPatternsMatchQuotedOrBareWholeValues()
    {
        // The rule needs queue "net" and child ID 2. Only STUDY is filled, yet tasks with a.dcm
        // and b.dcm both pass the OBJECT pattern.
        TaskDescriptorRule rule = new TaskDescriptorRule("net", 2, new String[] {
            "cases.ObjectForward", "-s \\\"*\\<$$STUDY$$\\>\\\"*", "-o \\\"*\\<$$OBJECT$$\\>\\\"*" })
            .fill(macros("STUDY", "1.2.3"));
        // Matches quoted or bare values, with options in any order; without a childid property the
        // task still matches.
        assertTrue(rule.matches(task("cases.ObjectForward -s \"1.2.3\" -o \"a.dcm\"", "net", "2")));
        assertTrue(rule.matches(task("cases.ObjectForward -o b.dcm -s 1.2.3", "net", null)));
        // 1.2.30 fails at the word end \>, and 1x2x3 shows the dots are taken literally. The wrong
        // queue, the wrong child ID and another class each fail too.
        assertFalse(rule.matches(task("cases.ObjectForward -s \"1.2.30\" -o \"a.dcm\"", "net", "2")));
        assertFalse(rule.matches(task("cases.ObjectForward -s \"1x2x3\" -o \"a.dcm\"", "net", "2")));
        assertFalse(rule.matches(task("cases.ObjectForward -s \"1.2.3\" -o \"a.dcm\"", "cpu", "2")));
        assertFalse(rule.matches(task("cases.ObjectForward -s \"1.2.3\" -o \"a.dcm\"", "net", "1")));
        assertFalse(rule.matches(task("cases.Dcreg -s \"1.2.3\" -o \"a.dcm\"", "net", "2")));
    }

    @Test
    public void taskListTextReadsBackAndRefusesACutOffTask() throws Exception
    {
        // The command holds both quote kinds, and jobinfo holds a newline and a backslash; both
        // must come back unchanged.
        Properties p = macros("command", "archive.Get -s \"1.2\" -f 'x'", "jobinfo", "two\nlines \\ end", "state", "waiting");
        StringWriter out = new StringWriter();
        // A result line precedes the tasks, as in a page answer, and readNextTask reads past it.
        out.write("#RESULT: OK\n");
        new Task("100_a", p).print(out);
        new Task("100_b", macros("command", "x")).print(out);
        BufferedReader in = new BufferedReader(new StringReader(out.toString()));
        Task t = Task.readNextTask(in);
        assertEquals("100_a", t.getId());
        assertEquals(p.getProperty("command"), t.getProperty("command"));
        assertEquals(p.getProperty("jobinfo"), t.getProperty("jobinfo"));
        // Tasks come back in written order, then null at the end.
        assertEquals("100_b", Task.readNextTask(in).getId());
        assertNull(Task.readNextTask(in));

        String text = out.toString();
        try
        {
            // The text is cut just before the first "state=", inside 100_a, so the first task is
            // incomplete and must raise IMException. The empty catch is the passing path.
            Task.readNextTask(new BufferedReader(new StringReader(text.substring(0, text.indexOf("state=")))));
            fail("cut-off task read");
        }
        catch (IMException e)
        {
        }
    }

    @Test
    public void onlyASearchWithATargetDeviceNotAnsweringAPeerAsksTheNextDevice() throws Exception
    {
        // The first known descriptor is filled for study 9.9.9. A null second argument to
        // collectLocalTasks is the case of not answering a peer.
        TaskDescriptor d = TaskFinder.m_knownTasks[0].createTaskDescriptor(macros("STUDY", "9.9.9", "OBJECT", "none"));
        d.collectLocalTasks(null, null, "far", new ArrayList<Task>());
        // With target "far", remote collection is wanted; with an empty target it is not.
        assertTrue(d.needCollectRemoteTasks(null, "far"));
        assertFalse(d.needCollectRemoteTasks(null, ""));
        d.collectLocalTasks(null, "127.0.0.1", "far", new ArrayList<Task>());
        assertFalse(d.needCollectRemoteTasks(null, "far"));
    }
}
