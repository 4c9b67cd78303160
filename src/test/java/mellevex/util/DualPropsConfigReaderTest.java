/*
 * Reads two files of quoted key=value lines through DualPropsConfigReader. A key is taken from the
 * first file, then from the second, then from the given default. checkAndLoad returns 1 when it
 * (re)loads and 2 when nothing changed.
 */
package mellevex.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import mellevex.imsession.IMEnvBase;

import org.junit.Before;
import org.junit.Test;

/** DualPropsConfigReader: the first file wins, and a changed file is reloaded (checkAndLoad status). */
public class DualPropsConfigReaderTest
{
    private File m_first;
    private File m_second;

    @Before
    public void setUp() throws IOException
    {
        File dir = new File(IMEnvBase.getEnv("TMP"), "core/dual");
        dir.mkdirs();
        m_first = new File(dir, "first.conf");
        m_second = new File(dir, "second.conf");
        // Fixed modification times let the later rewrite, stamped 2000000, count as changed even
        // if both writes fall within one timestamp tick.
        write(m_first, "maxburn=\"5\"\n", 1000000L);
        write(m_second, "maxburn=\"100\"\nmaxinprocess=\"7\"\n", 1000000L);
    }

    private static void write(File f, String text, long mtime) throws IOException
    {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // The result of setLastModified is not checked, so a file system that refuses it would
        // break the reload test.
        f.setLastModified(mtime);
    }

    @Test
    public void firstFileTakesPrecedence()
    {
        DualPropsConfigReader reader = new DualPropsConfigReader(m_first.getPath(), m_second.getPath());
        assertEquals("5", reader.getProperty("maxburn", "1"));
        assertEquals("7", reader.getProperty("maxinprocess", "1"));
        // A key found in neither file returns the default.
        assertEquals("1", reader.getProperty("maxspace", "1"));
        // getProperties gives the same merged view, with the first file's value winning.
        assertEquals("5", reader.getProperties().getProperty("maxburn"));
        assertEquals("7", reader.getProperties().getProperty("maxinprocess"));
    }

    @Test
    public void changedFileIsReloadedAndReportedAsLoaded() throws IOException
    {
        DualPropsConfigReader reader = new DualPropsConfigReader(m_first.getPath(), m_second.getPath());
        assertEquals(1, reader.checkAndLoad());   // first load
        assertEquals(2, reader.checkAndLoad());   // nothing changed
        write(m_first, "maxburn=\"6\"\n", 2000000L);
        // After the first file's time moved forward, the reader reloads and reports 1 again.
        assertEquals(1, reader.checkAndLoad());   // reloaded
        assertEquals("6", reader.getProperty("maxburn", "1"));
        assertEquals(2, reader.checkAndLoad());
    }
}
