// Checks the patient folder through PatientFolderDataSource and its layout, and which priors PriorRetrieveManager marks relevant.
package mellevex.layout.datasource;

import static org.junit.Assert.*;

import mellevex.dcprocessing.*;
import mellevex.imsession.*;
import mellevex.imtables.RelevantResult;
import mellevex.jsputil.PriorToolbox;
import mellevex.layout.LayoutPart;
import mellevex.layout.cache.LayoutCache;
import mellevex.util.*;

import java.io.*;
import java.sql.*;

import org.junit.*;

/**
 * Each test works on five studies of one patient, folder.S1 to folder.S5, which setUp inserts into
 * the study table and tearDown deletes again together with the prior-retrieve configuration file.
 */
public class PatientFolderDataSourceTest {

    /**
     * Only relevantPriors writes this file, and tearDown deletes it, so every test starts without
     * one.
     */
    static final String CFG = IMEnvBase.getEnv("CONF") + "/priorretrieve.cfg";
    IMSession m_session;

    @Before
    public void setUp() throws Exception {
        WebTestSupport.addUser("folder_u2", "LO");
        // Running tearDown first removes rows and a configuration file left by an aborted run, so
        // the inserted study ids are not already present.
        tearDown();
        // S1 is the base; S2 a CT prior, S3 an MR prior, S4 later, S5 a shortcut of S2
        try (Statement st = IMEnv.getDB().createStatement()) {
            // Only S5 names a source study (S2); S2 has an empty SRCSTUDY and the others NULL, and
            // S4's date 20240501 lies after the base's 20240301.
            st.executeUpdate("INSERT INTO " + IMEnvBase.getEnv("STUDYTBL") + " (STYIUID, SRCSTUDY, PID, STYDATE, MODALITY) VALUES"
                + " ('folder.S1',NULL,'folder_P1','20240301','CT'), ('folder.S2','','folder_P1','20230101','CT'),"
                + " ('folder.S3',NULL,'folder_P1','20220101','MR'), ('folder.S4',NULL,'folder_P1','20240501','CT'),"
                + " ('folder.S5','folder.S2','folder_P1','20240401','CT')");
        }
        // The session belongs to folder_u2, carries no request parameters and writes into a
        // StringWriter that nobody reads.
        m_session = new IMSession(WebTestSupport.request("folder_u2", null), WebTestSupport.writer(new StringWriter()));
    }

    @After
    public void tearDown() throws Exception {
        try (Statement st = IMEnv.getDB().createStatement()) {
            st.executeUpdate("DELETE FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE STYIUID LIKE 'folder.S%'");
        }
        new File(CFG).delete();
    }

    /** The page's path: the patient's studies but shortcuts, base found, relevant priors marked, layout rendered. */
    @Test
    public void patientFolder() throws Exception {
        PatientFolderDataSource ds = new PatientFolderDataSource("folder.S1", m_session, false);
        // S5 is left out, so S1 to S4 give four rows.
        assertEquals(4, ds.getRepeatCount(null));
        // Index 3, the last row, holds S3, the oldest of the four studies.
        ds.setRepeatPointer(null, 3);
        // getBaseValue reads the base study whatever the pointer is, while getValue reads the row
        // under the pointer.
        assertEquals("folder.S1 folder.S3", ds.getBaseValue("SYUI") + " " + ds.getValue("SYUI"));
        try {
            // Index 4 equals the row count, so it must throw and leave the pointer at 3.
            ds.setRepeatPointer(null, 4);
            fail();
        } catch (RuntimeException e) {
            assertEquals(3, ds.getRepeatPointer(null));
        }
        // With no configuration file only S2 counts: it is CT like the base and earlier, while S3
        // is MR, S4 is later and S1 is the base itself.
        assertTrue(ds.isRelevant("folder.S2"));
        assertFalse(ds.isRelevant("folder.S3") || ds.isRelevant("folder.S4") || ds.isRelevant("folder.S1"));
        String html = LayoutCache.getSystemLayout(m_session, LayoutPart.PATIENTFOLDERLAYOUT).getHtml("", LayoutPart.VIEWING, ds);
        assertTrue(html, html.contains("folder.S1") && html.contains("folder.S3") && html.contains("folder.S4") && !html.contains("folder.S5"));
        // The third argument true makes the source local only, and then no prior is marked
        // relevant.
        ds = new PatientFolderDataSource("folder.S1", m_session, true);
        assertTrue(ds.isLocalOnly() && !ds.isRelevant("folder.S2"));
        // a shortcut: itself alone and relevant, never local only, the pointer stays
        ds = new PatientFolderDataSource("folder.S5", m_session, true);
        // Unlike index 4 above, index 2 throws nothing here, and the pointer still reads 0.
        ds.setRepeatPointer(null, 2);
        assertTrue(!ds.isLocalOnly() && ds.getRepeatCount(null) == 1 && ds.getRepeatPointer(null) == 0 && ds.isRelevant("folder.S5"));
        assertEquals("folder.S5", ds.getValue("SYUI"));
    }

    /** Same modality by default, any with SameModality false, newest MaxPriors, MaxAgeDays; the file applies. */
    @Test
    public void relevantPriors() throws Exception {
        // The MaxAgeDays case keeps S2 (20230101, 425 days before 20240301) and drops S3
        // (20220101, 790 days before), and MaxPriors 1 keeps the newer of the two.
        String[][] cases = { { "", "S2" }, { "SameModality=\"false\"", "S2 S3" }, { "SameModality=\"false\"\nMaxPriors=\"1\"", "S2" },
            { "SameModality=\"false\"\nMaxAgeDays=\"500\"", "S2" } };
        for (String[] c : cases) {
            IMProperties props = new IMProperties();
            // Empty text loads no keys, so the first case runs on the manager's defaults.
            props.recLoad(new ByteArrayInputStream(c[0].getBytes()));
            // The prior candidates for S1 are fetched anew for each case, with the SYUI, DATE and
            // MODY columns.
            RelevantResult rs = PriorToolbox.getPriorResult(m_session, "folder.S1", PriorToolbox.createTableParams(m_session), 0,
                new String[] { "SYUI", "DATE", "MODY" }, false);
            PriorRetrieveManager manager = new PriorRetrieveManager(new PriorRetrieveConfig(props), "folder.S1");
            manager.process(rs, m_session);
            String found = "";
            // The studies marked for auto-retrieve are collected as " S<n>" parts and trimmed
            // before the comparison, and the case text serves as the failure message.
            for (int i = 1; i <= 5; i++)
                found += manager.isAutoRetrieveStudy("folder.S" + i) ? " S" + i : "";
            assertEquals(c[0], c[1], found.trim());
        }
        // Writing SameModality false to CFG makes a new data source mark the MR study S3 relevant,
        // so the data source reads the file.
        new File(CFG).getParentFile().mkdirs();
        Helper.writeTextFile(CFG, "SameModality=\"false\"\n");
        assertTrue(new PatientFolderDataSource("folder.S1", m_session, false).isRelevant("folder.S3"));
    }
}
