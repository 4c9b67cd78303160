// Date input of IMTypeDA: convertInput filling and errors (parts checked by IMTypeTM.checkAndFill), yearCheckAndFill.
package mellevex.types.date;

import static org.junit.Assert.*;

import java.util.Properties;

import mellevex.exception.IMException;
import mellevex.util.Helper;

import org.junit.Test;

public class IMTypeDATest {

    /**
     * Properties.setProperty rejects null, so callers pass "" for a part left empty.
     */
    private static String convert(String yr, String mo, String dy) throws IMException {
        Properties p = new Properties();
        p.setProperty("yr", yr);
        p.setProperty("mo", mo);
        p.setProperty("dy", dy);
        return new IMTypeDA().convertInput(p);
    }

    @Test
    public void convertInputFillsPartsAndReportsErrors() throws Exception {
        // Used as the year that convertInput fills in when the year field is empty.
        String year = Helper.getTimeDate().substring(0, 4);
        assertEquals("20240305", convert("2024", "3", "05"));
        // a day asks for a month and a year, a month for a year
        assertEquals(year + "0105", convert("", "", "5"));
        assertEquals(year + "11", convert("", "11", ""));
        // A year alone stays a bare year, and no input at all gives "" rather than an error.
        assertEquals("1999", convert("1999", "", ""));
        assertEquals("", convert("", "", ""));
        // Each row holds yr, mo, dy and the expected message. Several bad parts are reported
        // together, one line each. A year that is too long is cut to four characters ("99999"
        // gives "9999"), and a non-numeric year is padded on the left to four. A non-digit or
        // three-digit month or day gives "Invalid value" with no trailing newline.
        String[][] bad = {{"2024", "13", "32", "Invalid month: 13\nInvalid day: 32\n"}, {"99999", "1", "1", "Invalid year: 9999\n"},
            {"ab", "1", "1", "Invalid year:   ab\n"}, {"2024", "x1", "1", "Invalid value: x1"}, {"2024", "1", "123", "Invalid value: 123"}};
        for (String[] b : bad) {
            try {
                convert(b[0], b[1], b[2]);
                // If no exception is thrown, the failure message is the error that was expected.
                fail(b[3]);
            } catch (IMException e) {
                assertEquals(b[3], e.getMessage());
            }
        }
    }

    @Test
    public void yearCheckAndFillCompletesShortYears() {
        int y = Integer.parseInt(Helper.getTimeDate().substring(0, 4));
        String next = String.valueOf(y + 1), far = String.valueOf(y + 2);
        // The next year's last two digits complete to the next year, not to the previous century.
        assertEquals(next, IMTypeDA.yearCheckAndFill(next.substring(2), false));
        // more than a year ahead goes back a century
        assertEquals(String.valueOf(y + 2 - 100), IMTypeDA.yearCheckAndFill(far.substring(2), false));
        // With true as the second argument, an empty year becomes the current year.
        assertEquals(String.valueOf(y), IMTypeDA.yearCheckAndFill("", true));
        assertEquals("", IMTypeDA.yearCheckAndFill(null, false));
        // A year longer than four characters keeps its first four. A non-digit year is padded on
        // the left with spaces.
        assertEquals("2024", IMTypeDA.yearCheckAndFill("20245", false));
        assertEquals("  x1", IMTypeDA.yearCheckAndFill("x1", false));
    }
}
