// The rules of the archive tasks: Get's refusals and file choice, GetObject/MergeObject argument and copy errors.
package archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.SchemaTest;
import mellevex.taskd.IMScriptContext;
import mellevex.taskd.TaskdTest;
import mellevex.util.Helper;

import org.junit.After;
import org.junit.Test;

public class ArchiveRulesTest
{
    /**
     * The time suffix makes the study unique per run, so the table row and folders never meet
     * those of an earlier run; cleanUp removes them by this value.
     */
    String m_study = "taskd.8." + System.currentTimeMillis();
    File m_arch = new File(IMEnvBase.getEnv("ARCHIVE_DIR") + "/taskdrules/" + m_study);
    /**
     * Deleted before getRefusals and after each test; the object test writes it to switch the
     * archive mode.
     */
    File m_cfg = new File(IMEnvBase.getEnv("ARCHIVE_VAR") + "/archive.cfg");

    /** Records the child tasks instead of queuing them. */
    static class Children extends IMScriptContext
    {
        List<String> m_tasks = new ArrayList<String>();

        /**
         * Records name and params in place of queuing, so the tests can count the child tasks;
         * kind is ignored.
         */
        public void createChildTask(String name, String params, String kind) { m_tasks.add(name + " " + params); }
    }

    /** Task arguments as parseArguments leaves them: key, value, ... */
    static Properties args(String... kv)
    {
        Properties p = new Properties();
        // The arguments come in key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < kv.length; i += 2)
            p.setProperty(kv[i], kv[i + 1]);
        return p;
    }

    @Test
    public void getRefusals() throws Exception
    {
        SchemaTest.loadSchema();
        Get get = new Get();
        Children ctx = new Children();
        m_cfg.delete();
        // Forced without a study gives -1, and so does a study with no archive row; in merge mode
        // that unknown study gives 1.
        assertEquals(-1, get.runCommand(args("forced", "true"), 0, ctx));
        assertEquals(-1, get.runCommand(args("study", m_study), 0, ctx));
        assertEquals(1, get.runCommand(args("merge", "true", "study", m_study), 0, ctx));
        // a row whose folder is missing: the archive is taken as unmounted
        TaskdTest.sql("INSERT INTO " + IMEnvBase.getEnv("ARCHIVETBL") + " VALUES (?, 'taskdrules')", m_study);
        assertEquals(1, get.runCommand(args("study", m_study), 0, ctx));
        // With the folder present, a study-wide obsolete record makes Get refuse with -1 and queue
        // nothing.
        Helper.writeTextFile(m_arch + "/a.dcm", "x");
        Helper.writeTextFile(m_arch + "/.obsinfo", "study=\"true\"\n");
        assertEquals(-1, get.runCommand(args("study", m_study), 0, ctx));
        assertTrue(ctx.m_tasks.isEmpty());
        // Forced overrides the obsolete mark: 0, and exactly one child task is queued.
        assertEquals(0, get.runCommand(args("forced", "true", "study", m_study), 0, ctx));
        assertEquals(1, ctx.m_tasks.size());
    }

    @Test
    public void objectTasksRefuseMissingArgumentsAndFailedCopies() throws Exception
    {
        GetObject get = new GetObject();
        MergeObject merge = new MergeObject();
        Children ctx = new Children();
        // GetObject without archdir and MergeObject without file both give -1.
        assertEquals(-1, get.runCommand(args("study", m_study, "file", "a.dcm"), 0, ctx));
        assertEquals(-1, merge.runCommand(args("study", m_study, "archdir", m_arch.getPath()), 0, ctx));
        // the archive folder is gone: the copy fails, is retried, and leaves nothing behind
        new File(IMEnvBase.getEnv("IMAGE_TMP")).mkdirs();
        Properties a = args("study", m_study, "file", "a.dcm", "archdir", m_arch.getPath());
        // The archive folder has not been written in this test, so the copy cannot succeed.
        assertEquals(1, get.runCommand(a, 0, ctx));
        Helper.writeTextFile(m_cfg.getPath(), "Archive=\"readonly\"\nDoMerge=\"true\"\n");
        assertEquals(1, merge.runCommand(a, 0, ctx));
        // IMAGE_TMP was created above, so list returns an array and not null.
        String[] left = new File(IMEnvBase.getEnv("IMAGE_TMP")).list((d, n) -> n.startsWith(m_study));
        assertEquals(0, left.length);
        // not in merge mode any more
        Helper.writeTextFile(m_cfg.getPath(), "Archive=\"external\"\nDoMerge=\"true\"\n");
        Helper.writeTextFile(m_arch + "/a.dcm", "x");
        // The file exists now, but the external mode gives 1 as well.
        assertEquals(1, merge.runCommand(a, 0, ctx));
        assertTrue(ctx.m_tasks.isEmpty());
    }

    @After
    public void cleanUp() throws Exception
    {
        m_cfg.delete();
        TaskdTest.sql("DELETE FROM " + IMEnvBase.getEnv("ARCHIVETBL") + " WHERE STYIUID=?", m_study);
        // The DATA repository copy of the study goes too, as the tasks may have made one.
        Helper.runCommandEx(new String[] { "rm", "-rf", m_arch.getPath(),
                IMEnvBase.getEnv("REPOSITORY_DATA") + "/" + m_study }, null);
    }
}
