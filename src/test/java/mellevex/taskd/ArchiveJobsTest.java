// archive.Get queued by hand and run by Taskd: GetObject children copy and register (retrieve), MergeObject children compare or copy (merge mode).
package mellevex.taskd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import cases.StorescpReg;
import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.SchemaTest;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.ReferenceCounter;

import org.junit.After;
import org.junit.Test;

/**
 * One study's archive files go through a daemon retrieve and then a merge, and cleanUp removes its
 * tasks, rows and files.
 */
public class ArchiveJobsTest
{
    /**
     * The id differs per run, so files, rows and tasks from an earlier run don't collide with this
     * one.
     */
    String m_study = "taskd.7." + System.currentTimeMillis();
    /**
     * The archive copy sits under a subdirectory named taskdtest, the archive name that the test
     * inserts into the archive table.
     */
    File m_arch = new File(IMEnvBase.getEnv("ARCHIVE_DIR") + "/taskdtest/" + m_study);
    File m_repo = new File(IMEnvBase.getEnv("REPOSITORY_DATA") + "/" + m_study);
    /**
     * Retrieved copies land here, named study id, "_", file name.
     */
    File m_tmp = new File(IMEnvBase.getEnv("IMAGE_TMP"));
    File m_cfg = new File(IMEnvBase.getEnv("ARCHIVE_VAR") + "/archive.cfg");

    static void write(File f, String text)
    {
        Helper.writeTextFile(f.getPath(), text);
    }

    // a task file as a user writes it: name, command and kind only
    static void queueByHand(String command) throws Exception
    {
        // The task is written under a .tmp name and only then renamed to .task in the same spool
        // directory, and the rename must succeed.
        File spool = new File(IMEnvBase.getEnv("TASKD_SPOOL"));
        spool.mkdirs();
        File tmp = new File(spool, "byhand" + System.nanoTime() + ".tmp");
        write(tmp, "name=\"ARCHIVE_GET\"\ncommand='" + command + "'\nkind=\"class\"\n");
        assertTrue(tmp.renameTo(new File(spool, tmp.getName().replace(".tmp", ".task"))));
    }

    boolean inTmp(String file)
    {
        return new File(m_tmp, m_study + "_" + file).exists();
    }

    @Test
    public void retrieveAndMergeRunThroughTheDaemon() throws Exception
    {
        SchemaTest.loadSchema();
        TaskdTest.sql("INSERT INTO " + IMEnvBase.getEnv("ARCHIVETBL") + " VALUES (?, 'taskdtest')", m_study);
        // Only a, b and c should be retrieved: obs.dcm is listed in .obsinfo, .hidden starts with
        // a dot, and empty.dcm has no bytes.
        for (String f : new String[] { "a.dcm", "b.dcm", "c.dcm", "obs.dcm", ".hidden" })
            write(new File(m_arch, f), "data of " + f);
        write(new File(m_arch, "empty.dcm"), "");
        write(new File(m_arch, ".obsinfo"), "files=\"obs.dcm\"\n");
        m_tmp.mkdirs();
        // With no archive.cfg the first run is a plain retrieve, and the merge run writes this
        // file later.
        m_cfg.delete();
        StorescpReg.s_registered.clear();
        // The daemon must be stopped in finally, even when an assertion fails.
        Taskd.start();
        try
        {
            // retrieve: one GET_OBJECT per plain file; each copied and registered
            queueByHand("archive.Get -s \"" + m_study + "\"");
            TaskdTest.waitFor("registrations", () -> StorescpReg.s_registered.size() == 3);
            // The children may register in any order, so the list is sorted before the comparison.
            Collections.sort(StorescpReg.s_registered);
            assertEquals(Arrays.asList(m_study + "/a.dcm archive", m_study + "/b.dcm archive", m_study + "/c.dcm archive"),
                    StorescpReg.s_registered);
            assertEquals("data of b.dcm", Helper.readTextFile(m_tmp + "/" + m_study + "_b.dcm"));
            assertFalse(inTmp("obs.dcm") || inTmp("empty.dcm") || inTmp(".hidden"));
            // Removing the copies lets the merge checks below tell what the merge run copied.
            for (String f : new String[] { "a.dcm", "b.dcm", "c.dcm" })
                new File(m_tmp, m_study + "_" + f).delete();

            // merge mode: a is the same in the repository, b differs, c is not there
            write(m_cfg, "Archive=\"readonly\"\nDoMerge=\"true\"\n");
            write(new File(m_repo, "a.dcm"), "data of a.dcm");
            write(new File(m_repo, "b.dcm"), "other data");
            StorescpReg.s_registered.clear();
            // The study id is passed unquoted here, unlike the quoted id of the retrieve.
            queueByHand("archive.Get -m -s " + m_study);
            // the retrieve left the archive peer up; b's failure marks it down
            assertFalse(IMNetScript.isPeerDown("@Archive"));
            // waitFor polls for about 20 seconds until c alone is registered and the archive peer
            // is down.
            TaskdTest.waitFor("merge", () -> StorescpReg.s_registered.size() == 1 && IMNetScript.isPeerDown("@Archive"));
            assertEquals(m_study + "/c.dcm archive", StorescpReg.s_registered.get(0));
            assertTrue(inTmp("c.dcm") && !inTmp("a.dcm") && !inTmp("b.dcm"));
            // only the differing object still holds its merge reference; the holder goes with it
            File refs = new File(IMEnvBase.getEnv("REFERENCES_DIR") + "/ARCHIVEMERGE/" + m_study);
            // The reference file lists the references still held, one per line.
            assertEquals(Arrays.asList("b.dcm"), Files.readAllLines(refs.toPath()));
            // Removing the last reference deletes the holder file.
            ReferenceCounter.removeReference("ARCHIVEMERGE", m_study, "b.dcm");
            assertFalse(refs.exists());
            IMProperties ss = new IMProperties();
            // The repository's storestate.rec must name the archive peer with this node's id as
            // source, owner yes and process mode Process.
            ss.recRead(m_repo + "/.info/storestate.rec");
            assertEquals("@Archive-" + DotcomConfig.selfId() + " yes Process",
                    ss.getProperty("source") + " " + ss.getProperty("owner") + " " + ss.getProperty("processmode"));
        }
        finally
        {
            Taskd.stop();
        }
    }

    @After
    public void cleanUp() throws Exception
    {
        // Deletes any task still queued whose command names this study.
        for (String id : Taskd.listTaskIds())
        {
            IMProperties t = Taskd.readTask(id);
            if (t != null && t.getProperty("command", "").contains(m_study))
                Taskd.delete(id);
        }
        // Done again here in case the test failed before it removed the reference itself.
        ReferenceCounter.removeReference("ARCHIVEMERGE", m_study, "b.dcm");
        TaskdTest.sql("DELETE FROM " + IMEnvBase.getEnv("ARCHIVETBL") + " WHERE STYIUID=?", m_study);
        m_cfg.delete();
        // Both directory trees are removed with rm -rf.
        for (File dir : new File[] { m_arch, m_repo })
            Helper.runCommandEx(new String[] { "rm", "-rf", dir.getPath() }, null);
        new File(m_tmp, m_study + "_c.dcm").delete();
    }
}
