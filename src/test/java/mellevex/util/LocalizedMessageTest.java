/*
 * Sets the locale "enUS", then checks a plain message lookup, a compound message with one argument
 * filled in, and the joining of a list.
 */
package mellevex.util;

import static org.junit.Assert.assertEquals;

import java.text.Format;
import java.util.Arrays;

import org.junit.Test;

/** Simple and compound message lookup in the en_US Messages bundle. */
public class LocalizedMessageTest
{
    @Test
    public void simpleMessage()
    {
        // Each test sets the locale itself because the test order is not fixed.
        LocalizedMessage.setLocale("enUS");
        assertEquals("Back", LocalizedMessage.getSimpleMessage("BUTTON_BACK_TITLE"));
    }

    @Test
    public void compoundMessageFillsArguments()
    {
        LocalizedMessage.setLocale("enUS");
        String msg = LocalizedMessage.getCompoundMessage("EXCEPTION_CONTEXT_MISSING_TIP",
                new Format[] { null }, new Object[] { "Back" }, false);
        assertEquals("The page lacks the information it needs. Press Back and try again.", msg);
        // Three items are joined with commas and a final "and", with no comma before the "and".
        assertEquals("a, b and c", LocalizedMessage.getListAsLocalizedString(Arrays.asList("a", "b", "c")));
    }
}
