// Type lookup by name and by field id (field data file); display texts of PN, DA_TM and STAT values.
package mellevex.types;

import static org.junit.Assert.*;

import mellevex.exception.IMException;
import mellevex.types.string.IMTypeString;

import org.junit.Test;

public class IMTypeTest {

    @Test
    public void typesResolveByNameAndFieldIdAndShowTheirValues() throws Exception {
        // assertSame compares identity, so looking up "PN" by name and "PNAM" by field id must
        // return one shared type object, not two equal ones.
        assertSame(IMType.getTypeFor("PN"), IMType.getTypeForColid("PNAM"));
        // Empty, null, unknown and path-like names all fall back to the plain string type.
        // String.valueOf turns null into "null", so the failure message still names the case.
        for (String plain : new String[] {"", null, "nonsense", "../x"})
            assertEquals(String.valueOf(plain), IMTypeString.class, IMType.getTypeFor(plain).getClass());
        // An unknown field id throws IMException instead of falling back the way an unknown name
        // does.
        try {
            IMType.getTypeForColid("NOPE");
            fail();
        } catch (IMException expected) {
        }
        // The ^-separated parts are family, given, middle, prefix and suffix, shown as "family,
        // prefix given middle, suffix".
        assertEquals("Smith, Dr John Q, Jr", IMType.getTypeFor("PN").displayText("Smith^John^Q^Dr^Jr"));
        // Empty parts add no stray spaces, and the part after = is not shown.
        assertEquals("Doe, Jane", IMType.getTypeFor("PN").displayText("Doe^Jane^^^=ideographic"));
        // The date half is checked against DA's own text, so this line does not fix a date format,
        // only the appended hh:mm:ss.
        assertEquals(IMType.getTypeFor("DA").displayText("20240305") + " 14:30:00", IMType.getTypeFor("DA_TM").displayText("20240305_143000"));
        assertEquals("Recorded", IMType.getTypeFor("STAT").displayFieldText("60", "STAT", null, null));
    }
}
