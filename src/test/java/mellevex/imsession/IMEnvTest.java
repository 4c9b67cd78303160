/*
 * Tests two lookups. IMEnvBase.getEnv reads fixed test settings. IMEnv.getConfigProperty reads a
 * small config file that the second test writes under TMP. The second test therefore also depends
 * on getEnv, because the file's directory comes from the TMP setting.
 */
package mellevex.imsession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** The environment file (with its fallback to the process environment) and config file reads. */
public class IMEnvTest
{
    @Test
    public void environmentFileValueWinsAndMissingNamesFallBackToProcessEnvironment()
    {
        assertEquals("Dcstudy", IMEnvBase.getEnv("STUDYTBL"));
        // A setting that exists but is empty comes back as the empty string, not null; only a name
        // set nowhere gives null, as the last assertion shows.
        assertEquals("", IMEnvBase.getEnv("JDBC_PASSWORD"));
        // PATH is not in test.env
        assertEquals(System.getenv("PATH"), IMEnvBase.getEnv("PATH"));
        assertNull(IMEnvBase.getEnv("NO_SUCH_MELLEVEX_SETTING_42"));
    }

    @Test
    public void getConfigPropertyReadsQuotedValuesWithAndWithoutDefault() throws IOException
    {
        File dir = new File(IMEnvBase.getEnv("TMP"), "core");
        dir.mkdirs();
        File cfg = new File(dir, "imenv.cfg");
        // Double and single quotes must both be stripped from values, and the comment line must
        // not yield a key.
        Files.write(cfg.toPath(), "# comment\nArchive=\"readonly\"\nDoMerge='true'\n".getBytes(StandardCharsets.UTF_8));

        assertEquals("readonly", IMEnv.getConfigProperty(cfg.getPath(), "Archive"));
        assertEquals("true", IMEnv.getConfigProperty(cfg.getPath(), "DoMerge", "false"));
        assertNull(IMEnv.getConfigProperty(cfg.getPath(), "ExternalStore"));
        assertEquals("Process", IMEnv.getConfigProperty(cfg.getPath(), "ProcessMode", "Process"));
        // A file that does not exist gives the default rather than an error.
        assertEquals("Process", IMEnv.getConfigProperty(dir.getPath() + "/missing.cfg", "ProcessMode", "Process"));
    }
}
