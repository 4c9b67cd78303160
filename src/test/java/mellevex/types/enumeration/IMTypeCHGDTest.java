// Changed indication of IMTypeCHGD in its presentation modes against study rows (main status through the STAT type), and the main status mapping of IMTypesi.
package mellevex.types.enumeration;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.sql.Statement;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.SchemaTest;

import org.junit.Test;

public class IMTypeCHGDTest {

    @Test
    public void presentationModesAgainstStudyRows() throws Exception {
        // The schema is loaded first so that STUDYTBL and the database connection exist.
        SchemaTest.loadSchema();
        String t = IMEnvBase.getEnv("STUDYTBL");
        try (Statement st = IMEnv.getDB().createStatement()) {
            // Deletes rows left over from an interrupted run so they do not mix with the rows
            // inserted below.
            st.executeUpdate("DELETE FROM " + t + " WHERE STYIUID LIKE 'types_s%'");
            st.executeUpdate("INSERT INTO " + t + " (STYIUID, MAINST, CHANGED) VALUES ('types_s0', 0, 'New'), ('types_s1', 60, 'Changed'),"
                + " ('types_s2', 80, 'New'), ('types_s3', 100, 'None')");
        }
        try {
            // Creates the directory of IMEnv.GUI_CONF before the presentation setting is changed.
            new File(IMEnv.GUI_CONF).getParentFile().mkdirs();
            // unviewed, changed, new, unchanged, missing
            String[] ids = {"types_s0", "types_s1", "types_s2", "types_s3", "types_sX"};
            // Each pair is a mode and its expected pattern over ids. ANYCHANGE marks the changed
            // and new rows (s1, s2) and NEWONLY marks only s2. The status-0 row is never marked
            // even though its CHANGED is 'New'. An unknown mode marks nothing, and a missing study
            // always gives '-'.
            String[][] modes = {
                {IMTypeCHGD.NONE, "-----"}, {IMTypeCHGD.ANYCHANGE, "-XX--"}, {IMTypeCHGD.NEWONLY, "--X--"}, {"bogus", "-----"}};
            for (String[] m : modes) {
                IMTypeCHGD.setChangedPresentation(m[0]);
                // The setting must read back exactly as set, even an unknown value such as
                // "bogus".
                assertEquals(m[0], IMTypeCHGD.getChangedPresentation());
                StringBuilder sb = new StringBuilder();
                for (String id : ids)
                    sb.append(IMTypeCHGD.isIndicatedAsChanged(id) ? 'X' : '-');
                assertEquals(m[0], m[1], sb.toString());
            }
        } finally {
            // Runs in finally so other tests see mode NONE and no test rows, even after a failed
            // assertion.
            IMTypeCHGD.setChangedPresentation(IMTypeCHGD.NONE);
            try (Statement st = IMEnv.getDB().createStatement()) {
                st.executeUpdate("DELETE FROM " + t + " WHERE STYIUID LIKE 'types_s%'");
            }
        }
    }

    @Test
    public void mainStatusMapping() {
        IMTypesi si = new IMTypesi();
        // A null status shows "Created", a known name is title-cased, and numeric 100 shows
        // "Approved". An unknown name such as DRAFT is returned as given.
        assertEquals("Created", si.displayText(null));
        assertEquals("Transcribed", si.displayText("TRANSCRIBED"));
        assertEquals("Approved", si.displayText("100"));
        assertEquals("DRAFT", si.displayText("DRAFT"));
        // getPBStatus maps a name to its numeric code and an unknown name to "0".
        // getStatusFromPBStatus maps a code back to an upper-case name.
        assertEquals("60", IMTypesi.getPBStatus("RECORDED"));
        assertEquals("0", IMTypesi.getPBStatus("DRAFT"));
        assertEquals("CREATED", si.getStatusFromPBStatus("0"));
        assertEquals("APPROVED", si.getStatusFromPBStatus("100"));
    }
}
