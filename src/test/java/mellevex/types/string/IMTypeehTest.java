// IMTypeeh shortening of long values (collected-log rows, plain rows) over IMTypeString's encoded display.
package mellevex.types.string;

import static org.junit.Assert.assertEquals;

import mellevex.imtables.CollectedLogsResult;

import org.junit.Test;

public class IMTypeehTest {

    @Test
    public void longValuesAreShortenedToALinkShowingTheWholeText() {
        IMTypeeh eh = new IMTypeeh();
        // A collected-log result turns shortening on; rows without one show plain text below.
        CollectedLogsResult logs = new CollectedLogsResult(null);
        String longText = "it's a <long> message of more than thirty-two characters";
        // Over 32 characters the link text keeps the first 32; in the alert a quote becomes
        // \&#39;, escaped for both script and HTML.
        assertEquals("<A href=\"javascript:void alert('it\\&#39;s a &lt;long&gt; message of more than thirty-two characters');\">"
            + "it&#39;s a &lt;long&gt; message of more th</A>", eh.displayField(longText, "MSG", logs, null, null));
        // a backslash stays a backslash in the script string
        assertEquals("<A href=\"javascript:void alert('wrote C:\\\\temp\\\\new.log, more than 32 characters');\">"
            + "wrote C:\\temp\\new.log, more than</A>", eh.displayField("wrote C:\\temp\\new.log, more than 32 characters", "MSG", logs, null, null));
        // Short text is only escaped, with no link.
        assertEquals("short &amp; sweet", eh.displayField("short & sweet", "MSG", logs, null, null));
        // a row without a study shows the plain string type's text, "-" for nothing
        assertEquals("a &lt;b&gt;", eh.displayField("a <b>", "MSG", null, null, null));
        assertEquals("-", eh.displayField(null, "MSG", null, null, null));
    }
}
