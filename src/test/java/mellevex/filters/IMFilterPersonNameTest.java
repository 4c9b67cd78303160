// Person-name filter: the filter box HTML and a processed form as filter.jsp joins them; the filter-string rules.
package mellevex.filters;

import static org.junit.Assert.*;

import java.io.File;
import java.util.*;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.types.IMType;
import mellevex.util.IMProperties;

import org.junit.Test;

/**
 * The mode in GUI_CONF decides which filter IMType hands out, so the filter is fetched again after
 * every setMode.
 */
public class IMFilterPersonNameTest {

    private static void setMode(String usePersonNameFilter) {
        new File(IMEnv.GUI_CONF).getParentFile().mkdirs();
        IMProperties.setValueInFile(IMEnv.GUI_CONF, "UsePersonNameFilter", usePersonNameFilter);
    }

    // the remConf filter.jsp builds from the field data file
    private static Properties remConf() {
        // Only options 0 and 1 are copied, next to OptionsCounter, as input reads them from conf.
        Properties p = new Properties();
        p.setProperty("UIName", IMType.getFieldConfProperty("PNAM", "label"));
        p.setProperty("OptionsCounter", IMType.getFieldConfProperty("PNAM", "OptionsCounter"));
        for (int i = 0; i < 2; i++)
            p.setProperty("Option_" + i, IMType.getFieldConfProperty("PNAM", "Option_" + i));
        return p;
    }

    private static Map<String, String[]> form(String... kv) {
        // Each key maps to a one-element array, the shape of a request parameter map.
        Map<String, String[]> m = new HashMap<String, String[]>();
        for (int i = 0; i < kv.length; i += 2)
            m.put(kv[i], new String[] {kv[i + 1]});
        return m;
    }

    @Test
    public void filterBoxAndProcessedFormAsTheFilterPageJoinsThem() throws Exception {
        setMode("true");
        IMFilter filter = IMType.getTypeForColid("PNAM").getFilter(0);
        Properties conf = remConf();
        // A null filter string gives the empty box: label, one input per name part, the select
        // with its options and no box checked.
        String html = filter.input("PNAM", "", null, conf);
        assertTrue(html, html.contains("Patient&nbsp;name") && html.contains("name=\"fPNAMpnla\"") && html.contains("name=\"fPNAMpnpr\"")
            && html.contains("<OPTION value=\"UNKNOWN^PATIENT\">") && html.contains("name=\"fPNAMsrcst\"") && !html.contains(" checked"));

        // last name starting with Smi, first name John or Jo; the full form sends every part
        String fs = filter.process("PNAM", form("fPNAMpnla", "Smi", "fPNAMpnfr", "John;Jo", "fPNAMpnmi", "",
            "fPNAMpnpr", "", "fPNAMpnsu", "", "fPNAMsrcst", "1"), conf);
        // With srcst set each alternative gets a trailing *, ; separates alternatives within a
        // part, ^ separates the parts, and empty trailing parts add nothing.
        assertEquals("Smi*^John*;Jo*", fs);
        // The generated string fed back restores the typed values and the checked box.
        html = filter.input("PNAM", "", fs, conf);
        assertTrue(html, html.contains("value=\"Smi\"") && html.contains("value=\"John;Jo\"")
            && html.contains("name=\"fPNAMsrcst\" value=\"1\" checked"));

        // no checkbox: the select decides, negated, and its choice is shown again
        fs = filter.process("PNAM", form("fPNAMpnla", "", "fPNAMpnfr", "", "fPNAMpnmi", "*", "fPNAMpnpr", "*", "fPNAMpnsu", "*",
            "fPNAMsel", "UNKNOWN^PATIENT", "fPNAMselnot", "1"), conf);
        // Every part is empty or a lone *, so the quoted select value stands alone, negated by the
        // selnot box.
        assertEquals("!\"UNKNOWN^PATIENT\"", fs);
        html = filter.input("PNAM", "", fs, conf);
        assertTrue(html, html.contains("<OPTION value=\"UNKNOWN^PATIENT\" selected>") && html.contains("selnot\" value=\"1\" checked"));

        // legacy mode: the plain search box, and its form processed as such
        setMode("false");
        filter = IMType.getTypeForColid("PNAM").getFilter(0);
        html = filter.input("PNAM", "", null, conf);
        assertTrue(html, html.contains("name=\"fPNAM\"") && !html.contains("fPNAMpn"));
        // In legacy mode srcnco=1 makes a negated contains search, !*smi*; without a box the typed
        // text passes unchanged.
        assertEquals("!*smi*", filter.process("PNAM", form("fPNAM", "smi", "fPNAMsrcnco", "1"), conf));
        assertEquals("smi*;\"Jones\"", filter.process("PNAM", form("fPNAM", "smi*;\"Jones\""), conf));
    }

    @Test
    public void personNameStringsParseAndGenerateWithNegationAndStrictness() throws Exception {
        String[][] cases = {
            // string, strictness, negated, last-name parts, first-name parts
            {"Smi*;Smy*^John*", "1", "false", "Smi|Smy", "John"},
            {"!*mit*^", "0", "true", "mit", ""},
            {"Smith^^Q", "2", "false", "Smith", ""},
            {"\"O^Neil\"^Sam*th", "2", "false", "\"O^Neil\"", "Sam*th"},
        };
        for (String[] c : cases) {
            IMFilterPNString f = new IMFilterPNString();
            f.parseFilterString(c[0]);
            // Strictness follows the string: a trailing * gives 1, *…* gives 0, no wildcard gives
            // 2; a leading ! negates everything.
            assertEquals(c[0], Integer.parseInt(c[1]), f.m_globalStrictness);
            assertEquals(c[0], Boolean.parseBoolean(c[2]), f.m_isGloballyNegated);
            // A quoted last name keeps its quotes, and the ^ inside them does not split parts.
            assertEquals(c[0], c[3], join(f.getFilterStringParts(0)));
            assertEquals(c[0], c[4], join(f.getFilterStringParts(1)));
            // Each case must generate back exactly the string it was parsed from.
            assertEquals(c[0], f.generateFilterString());
        }
        // An unquoted ^ makes a person-name string, while a fully quoted one does not.
        assertTrue(IMFilterPNString.isFilterPNStyle("a^b") && !IMFilterPNString.isFilterPNStyle("\"a^b\""));
        assertTrue(IMFilterString.isFilterSearchStyle("smi*") && !IMFilterString.isFilterSearchStyle("!\"shortcut\""));

        // built as process builds it: typed wildcards win, lone '*' and separators in a part
        IMFilterPNString f = new IMFilterPNString();
        f.setNegated(true);
        f.setStrict(IMFilterString.CONTAINS);
        String[] typed = {"Sm^th", "Jo*n", "*", "*", "*"};
        for (int i = 0; i < typed.length; i++) {
            IMFilterStringPart p = new IMFilterStringPart(f);
            p.setContent(typed[i]);
            f.addFilterStringPart(i, p);
        }
        // Contains wraps part 0 in *, a ^ inside a part is written quoted as "^", the typed
        // wildcard in Jo*n keeps that part unwrapped, and parts that are only * are dropped.
        assertEquals("!*Sm\"^\"th*^Jo*n", f.generateFilterString());
        assertTrue(f.isRestrictive(1) && !f.isRestrictive(2));
        // getContent(false, true) gives the %…% pattern with the raw ^; getContent(true, false)
        // gives the plain typed text.
        assertEquals("%Sm^th%", f.getFilterStringParts(0)[0].getContent(false, true));
        assertEquals("Sm^th", f.getFilterStringParts(0)[0].getContent(true, false));
        assertEquals("", new IMFilterPNString().generateFilterString());

        // Six parts, one more than the five name parts, and an unclosed quote must both be refused
        // with IMException.
        for (String bad : new String[] {"a^b^c^d^e^f", "\"Smith^"}) {
            try {
                new IMFilterPNString().parseFilterString(bad);
                fail(bad);
            } catch (IMException expected) {
            }
        }
    }

    /**
     * Joins the plain contents of parts with |, the form the expected values in cases use.
     */
    private static String join(IMFilterStringPart[] parts) {
        StringBuilder sb = new StringBuilder();
        for (IMFilterStringPart p : parts)
            sb.append(sb.length() > 0 ? "|" : "").append(p.getContent(false, false));
        return sb.toString();
    }
}
