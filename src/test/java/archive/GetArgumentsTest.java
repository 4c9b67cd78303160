/*
 * Checks that Get.parseArguments turns -f, -m and -s into the forced, merge and study entries of
 * the given Properties, and returns false on an unknown option or on -s without a value.
 */
package archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

/** Option parsing (GetOpt) through archive.Get's parseArguments. */
public class GetArgumentsTest
{
    @Test
    public void validOptionsAreParsed()
    {
        Properties args = new Properties();
        // -fm sets both flags at once, and the study is the word after -s.
        assertTrue(new Get().parseArguments(new String[] { "-fm", "-s", "1.2.3" }, args));
        assertEquals("true", args.getProperty("forced"));
        assertEquals("true", args.getProperty("merge"));
        assertEquals("1.2.3", args.getProperty("study"));

        args = new Properties();
        // The value may also be glued to the option, and an option not given leaves its key unset.
        assertTrue(new Get().parseArguments(new String[] { "-s1.2.4" }, args));
        assertEquals("1.2.4", args.getProperty("study"));
        assertNull(args.getProperty("forced"));
    }

    @Test
    public void unknownOptionFails()
    {
        assertFalse(new Get().parseArguments(new String[] { "-x", "-s", "1.2.3" }, new Properties()));
    }

    @Test
    public void missingArgumentFails()
    {
        // -s is the last word, so it has no value.
        assertFalse(new Get().parseArguments(new String[] { "-f", "-s" }, new Properties()));
    }
}
