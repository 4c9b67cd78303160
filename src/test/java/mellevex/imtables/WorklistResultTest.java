// Checks the worklist through WorklistResult over study rows the test inserts, and the query rules under it.
package mellevex.imtables;

import static org.junit.Assert.*;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imsession.WebTestSupport;
import mellevex.tables.SingleRowResult;
import mellevex.util.Helper;

import java.io.File;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each test works on five study rows with ids under tables., all in folder tables_f with 3 images
 * each, seen by user tables_u1 with rights LO. Every worklist request carries the folder
 * parameter, and the tests expect exactly these rows.
 */
public class WorklistResultTest {

    static final String USER = "tables_u1";
    static final String FOLDER = "tables_f";
    /**
     * Read once when the class loads, so the environment must already name the study table at that
     * point.
     */
    static final String STUDYTBL = IMEnvBase.getEnv("STUDYTBL");

    // id, patient id, name, date, modality, CHANGED, MAINST, description
    static final String[][] ROWS = {
        { "tables.S1", "tables_P1", "Smith^John", "20240110", "CT", "None", "50", "Head" },
        { "tables.S2", "tables_P1", "Smith^John", "20230501", "CT", "None", "0", "Chest" },
        { "tables.S3", "tables_P1", "Smith^John", "20220101", "MR", "None", "0", "Knee" },
        { "tables.S4", "tables_P2", "Smithers^Anna", "20240201", "CT", "Changed", "50", "O'Brien \"quoted\"" },
        { "tables.S5", "tables_P3", "Jones^Bob", "20240301", "US", "Changed", "0", "Abdomen" },
    };

    @Before
    public void setUp() throws Exception {
        // addUser also loads the schema, so the tables exist before the rows below are written.
        WebTestSupport.addUser(USER, "LO");
        deleteRows();
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement("INSERT INTO " + STUDYTBL
                + " (STYIUID, PID, PNAME, STYDATE, MODALITY, CHANGED, MAINST, STYDESC, NUMOFIMG, FOLDER) VALUES (?,?,?,?,?,?,?,?,3,?)")) {
            for (String[] r : ROWS) {
                // The eight values of a row fill placeholders 1 to 8 in column order; NUMOFIMG is
                // the literal 3, and placeholder 9 is the folder.
                for (int i = 0; i < r.length; i++)
                    ps.setString(i + 1, r[i]);
                ps.setString(9, FOLDER);
                ps.executeUpdate();
            }
        }
        // The user's global restriction file is removed, so a restriction written by one test
        // cannot limit the next.
        new File(IMEnvBase.getEnv("USERS_DATA") + "/" + USER + "/filters/.access.rec").delete();
    }

    @After
    public void tearDown() throws Exception {
        deleteRows();
        new File(IMEnvBase.getEnv("USERS_DATA") + "/" + USER + "/filters/.access.rec").delete();
        WebTestSupport.removeUser(USER);
    }

    private static void deleteRows() throws Exception {
        try (Statement st = IMEnv.getDB().createStatement()) {
            st.executeUpdate("DELETE FROM " + STUDYTBL + " WHERE STYIUID LIKE 'tables.%'");
            // The cache table rows of these studies are cleared too, since fieldDataLookups
            // inserts some.
            st.executeUpdate("DELETE FROM " + IMEnvBase.getEnv("CACHETBL") + " WHERE STYIUID LIKE 'tables.%'");
        }
    }

    private static IMSession session(String... params) throws Exception {
        Map<String, String[]> map = new HashMap<String, String[]>();
        // The folder goes in first; a params pair with the same key replaces it. Params come as
        // name, value pairs.
        map.put(WorklistTableParams.FOLDER, new String[] { FOLDER });
        for (int i = 0; i < params.length; i += 2)
            map.put(params[i], new String[] { params[i + 1] });
        return new IMSession(WebTestSupport.request(USER, map), WebTestSupport.writer(new StringWriter()));
    }

    private static WorklistResult worklist(String... params) throws Exception {
        IMSession s = session(params);
        // WorklistTableParams reads its settings from the session's request, so the parameters
        // given here decide filter, sort, paging and modes.
        return new WorklistResult(s, new WorklistTableParams(s));
    }

    private static List<String> ids(WorklistResult wr) {
        List<String> ids = new ArrayList<String>();
        // Walks from the current position to the end, so it lists only the rows after any next
        // calls already made.
        while (wr.next())
            ids.add(wr.getValue("SYUI"));
        return ids;
    }

    private static List<String> list(String... ids) {
        return java.util.Arrays.asList(ids);
    }

    /** The page's list with a person-name filter, sort, page and expansion of a row's priors. */
    @Test
    public void worklistFiltersSortsPagesAndExpandsPriors() throws Exception {
        // Smi*^ matches last names starting with Smi, which gives S1 to S4, four rows. Sorted by
        // patient id and then by date descending, page 1 of size 3 holds the three tables_P1
        // studies, newest first.
        WorklistResult wr = worklist("cFilter_PANM", "Smi*^", "cSort", "a_PTID\nd_DATE", "cPage", "1", "cPageSize", "3",
            "cExpMode", "prior");
        assertTrue(wr.generateResult());
        assertEquals(4, wr.countAll());
        assertEquals(list("tables.S1", "tables.S2", "tables.S3"), ids(wr));
        // reset rewinds to before the first row, so the next call lands on S1.
        assertEquals("Head", wr.reset() && wr.next() ? wr.getValue("STDE") : null);
        // Prior expansion of S1 gives the other studies of its patient, S2 and then S3, by date
        // descending.
        SingleRowResult[] priors = wr.expandRow(wr.m_dataSource.getSession(), false);
        assertEquals(2, priors.length);
        assertEquals("tables.S2", priors[0].getValue("SYUI"));
        assertEquals("tables.S3", priors[1].getRowID());
        assertEquals("LOCAL", priors[1].getValue("RSRC"));
        wr.close();

        // Page 2 of the same query holds only the fourth row, S4.
        wr = worklist("cFilter_PANM", "Smi*^", "cSort", "a_PTID\nd_DATE", "cPage", "2", "cPageSize", "3", "cExpMode", "relevant");
        wr.generateResult();
        assertEquals(list("tables.S4"), ids(wr));
        wr.close();

        // relevant priors: same modality only
        wr = worklist("cFilter_SYUI", "\"tables.S1\"", "cExpMode", "relevant");
        wr.generateResult();
        wr.next();
        // Only S2 remains here: S3 is an MR study, while S1 is CT.
        priors = wr.expandRow(wr.m_dataSource.getSession(), true);
        assertEquals(1, priors.length);
        assertEquals("tables.S2", priors[0].getValue("SYUI"));
        wr.close();

        // an empty list and a bad filter give no rows and say why, no exception
        wr = worklist("cFilter_PANM", "Nobody^");
        assertTrue(wr.generateResult());
        assertFalse(wr.next());
        assertEquals(0, wr.countAll());
        // An unmatched opening quote makes the filter invalid. generateResult returns false, and
        // the error starts with the field's display name.
        wr = worklist("cFilter_STDE", "\"open");
        assertFalse(wr.generateResult());
        assertFalse(wr.next());
        assertTrue(wr.getErrorMessages().toString(), wr.getErrorMessages().get(0).startsWith("Description:"));
    }

    /** The pages share one database connection: showing the list again and again opens no new one. */
    @Test
    public void renderingKeepsOneConnection() throws Exception {
        // Counts the server's connected threads before and after twenty full renderings; equal
        // counts mean the renderings leave no extra connection open.
        int before = threadsConnected();
        for (int i = 0; i < 20; i++) {
            WorklistResult wr = worklist("cExpMode", "prior");
            assertTrue(wr.generateResult());
            wr.countAll();
            while (wr.next()) {
                // Each rendering also makes the per-row lookups a page makes.
                mellevex.types.enumeration.IMTypeCHGD.isIndicatedAsChanged(wr.getValue("SYUI"));
                wr.isInAccessList(wr.getValue("SYUI"));
            }
            wr.close();
        }
        assertEquals(before, threadsConnected());
    }

    private static int threadsConnected() throws Exception {
        try (Statement st = IMEnv.getDB().createStatement();
             java.sql.ResultSet rs = st.executeQuery("SHOW STATUS LIKE 'Threads_connected'")) {
            rs.next();
            return rs.getInt(2);
        }
    }

    /** Filter strings become SQL conditions (negation, quotes, alternatives, name parts) that agree with isMatching. */
    @Test
    public void filterStringsToSql() throws Exception {
        // Each case gives a field, a filter string and the ids expected in SYUI order; an empty
        // string means that no row matches.
        String[][] cases = {
            // field, filter, expected ids
            { "MODY", "CT", "tables.S1 tables.S2 tables.S4" },
            { "MODY", "!CT;MR", "tables.S5" },
            { "STDE", "O'Brien*", "tables.S4" },
            { "STDE", "*\"\"quoted\"\"*", "tables.S4" },
            { "STDE", "\"*\"", "" },
            { "PANM", "Smith*", "tables.S1 tables.S2 tables.S3 tables.S4" },
            { "PANM", "Smith^", "tables.S1 tables.S2 tables.S3" },
            { "PANM", "!Smith*^J*", "tables.S4 tables.S5" },
            { "PANM", "*i*^*o*", "tables.S1 tables.S2 tables.S3" },
            { "DRVD", "!\"shortcut\"", "tables.S1 tables.S2 tables.S3 tables.S4 tables.S5" },
        };
        IMBaseFieldManager fm = IMBaseFieldManager.DEFAULTFIELDMANAGER;
        for (String[] c : cases) {
            // Page size 10 puts all five rows on one page, so the id list is complete.
            WorklistResult wr = worklist("cFilter_" + c[0], c[1], "cSort", "a_SYUI", "cPageSize", "10");
            assertTrue(c[1], wr.generateResult());
            assertEquals(c[0] + " " + c[1], c[2], String.join(" ", ids(wr)));
            wr.close();
            for (String[] r : ROWS) {
                // Takes the value each row holds for the filtered field from ROWS: index 4 is the
                // modality, 2 the name and 7 the description. Other fields get the empty string,
                // so DRVD's negated exact filter must match all five rows in memory as it does in
                // SQL.
                String value = "MODY".equals(c[0]) ? r[4] : "PANM".equals(c[0]) ? r[2] : "STDE".equals(c[0]) ? r[7] : "";
                // isMatching must agree with the SQL result on every row, so filtering in memory
                // and in the database keep the same rows.
                assertEquals(c[1] + " on " + value, c[2].contains(r[0]), fm.isMatching(c[0], c[1], value, true));
            }
        }
        // A lone ! negates nothing and gives the always-true condition 1=1.
        assertEquals("1=1", fm.getSqlCondition("MODY", "!", "MODALITY"));
        // The literal % is escaped for LIKE and the trailing * becomes %, giving the pattern
        // 50\%%. NOT is paired with IS NULL, so rows with no value also pass the negated filter.
        assertEquals("(MODALITY IS NULL OR NOT (MODALITY LIKE '50\\\\%%'))", fm.getSqlCondition("MODY", "!50%*", "MODALITY"));
    }

    /** The user's global restriction (.access.rec) limits every list; one that cannot be read shows nothing. */
    @Test
    public void globalRestriction() throws Exception {
        String file = IMEnvBase.getEnv("USERS_DATA") + "/" + USER + "/filters/.access.rec";
        new File(file).getParentFile().mkdirs();
        // MODY="CT" limits this user to CT studies: S1, S2 and S4.
        Helper.writeTextFile(file, "MODY=\"CT\"\n");
        WorklistResult wr = worklist("cSort", "a_SYUI", "cExpMode", "prior");
        wr.generateResult();
        assertEquals(list("tables.S1", "tables.S2", "tables.S4"), ids(wr));
        assertTrue(wr.isInAccessList("tables.S4"));
        assertFalse(wr.isInAccessList("tables.S3"));
        // the priors of a study are restricted too: S3 (MR) is left out
        wr.reset();
        wr.next();
        // Under the restriction, S1's priors are S2 only, since S3 is MR.
        assertEquals(1, wr.expandRow(wr.m_dataSource.getSession(), false).length);
        // An unknown field in the restriction file makes the list fail as a whole. There are no
        // rows, and isInAccessList answers false even for S4.
        Helper.writeTextFile(file, "MODY=\"CT\"\nXXXX=\"a\"\n");
        wr = worklist();
        assertFalse(wr.generateResult());
        assertEquals(list("Unknown filter field: XXXX"), wr.getErrorMessages());
        assertFalse(wr.next());
        assertFalse(wr.isInAccessList("tables.S4"));
    }

    /** Changed rows first (CHGD 'true' with STAT > 0), and the incremental clause gives exactly the rows after a row. */
    @Test
    public void changedFirstAndIncrementalClause() throws Exception {
        // Changed rows come first, then modality ascending; the context order checked below shows
        // date and id breaking the remaining ties.
        WorklistResult wr = worklist("cChangedFirst", "true", "cSort", "a_MODY", "cPageSize", "10");
        wr.generateResult();
        List<String> all = ids(wr);
        // S4 is changed and viewed; S5 changed but unviewed counts as unchanged
        assertEquals(list("tables.S4", "tables.S2", "tables.S1", "tables.S3", "tables.S5"), all);
        // For each row position, that row's context turned into a WHERE clause must give exactly
        // the rows after it in this order, and none after the last row.
        for (int row = 0; row < all.size(); row++) {
            wr.reset();
            // next is called row+1 times, so the cursor stands on the row at index row.
            for (int i = 0; i <= row; i++)
                wr.next();
            IncrementalContext ctx = wr.getIncrementalContext();
            assertEquals(list("changedFirst", "MODY", "DATE", "SYUI"), ctx.m_order);
            WorklistResult after = worklist("cChangedFirst", "true", "cSort", "a_MODY", "cPageSize", "10");
            // A fresh query with the same sort, narrowed by the clause built from the context,
            // must return the tail of the full list.
            after.addToWhereClause(new QueryPart(after.getIncrementalClauseFrom(0, ctx)));
            after.generateResult();
            assertEquals("after " + all.get(row), all.subList(row + 1, all.size()), ids(after));
            after.close();
        }
    }

    /** Neighbour rows in the whole table and findRowByID in the result. */
    @Test
    public void neighbourRowsAndFindRowByID() throws Exception {
        WorklistResult wr = worklist("cSort", "a_DATE");
        wr.generateResult();
        // findRowByID returns the ids before and after the found row and leaves the cursor on it.
        // By date ascending the order is S3, S2, S1, S4, S5, so S2 sits between S3 and S1.
        assertArrayEquals(new String[] { "tables.S3", "tables.S1" }, wr.findRowByID("tables.S2"));
        assertEquals("tables.S2", wr.getValue("SYUI"));
        // S5 is last, so its next neighbour is null; an unknown id gives null instead of an array.
        assertArrayEquals(new String[] { "tables.S4", null }, wr.findRowByID("tables.S5"));
        assertNull(wr.findRowByID("tables.none"));
        Properties values = new Properties();
        values.setProperty("SYUI", "tables.S1");
        values.setProperty("DATE", "20240110");
        // No generateResult is called here. The neighbours come from the sort values alone: a row
        // dated 20240110 with id S1 lies between S2 and S4.
        assertArrayEquals(new String[] { "tables.S2", "tables.S4" }, worklist("cSort", "a_DATE").getNeighbourRowsByValues(values));
    }

    /** A row limit caps countAll and the rows over all pages; isComplete tells whether rows were cut. */
    @Test
    public void rowLimit() throws Exception {
        // A limit of 4 keeps S1 to S4 by id. Page 2 of size 3 then holds only S4, and the result
        // is incomplete because a fifth row exists.
        WorklistResult wr = worklist("cRowLimit", "4", "cSort", "a_SYUI", "cPage", "2", "cPageSize", "3");
        wr.generateResult();
        assertEquals(4, wr.countAll());
        assertFalse(wr.isComplete());
        assertEquals(list("tables.S4"), ids(wr));
        // A limit equal to the row count cuts nothing, so the result is complete.
        wr = worklist("cRowLimit", "5", "cSort", "a_SYUI");
        wr.generateResult();
        assertEquals(5, wr.countAll());
        assertTrue(wr.isComplete());
    }

    /** The field data covers every field id the code names; calculated fields and their tables. */
    @Test
    public void fieldDataLookups() throws Exception {
        String[] named = { "SYUI", "PNAM", "N___", "MODY", "PANM", "DATE", "SSUI", "STAT", "PRST", "NIMG", "NIST", "CHGD",
            "NSRC", "SONR", "STDE", "RSRC", "DRVD", "LOAD" };
        for (String colid : named) {
            // Each named id must be known and must map to a database name.
            assertTrue(colid, IMBaseFieldManager.isKnown(colid));
            assertNotNull(colid, IMBaseFieldManager.staticGetDbName(colid));
        }
        assertTrue(IMBaseFieldManager.getColidSet(STUDYTBL).containsAll(list("SYUI", "CHGD", "DRVD", "PANM")));
        // LOAD is known, but it is not in the study table's field set.
        assertFalse(IMBaseFieldManager.getColidSet(STUDYTBL).contains("LOAD"));
        assertTrue(IMBaseFieldManager.staticIsCalculated("DRVD"));
        // DRVD depends on SSUI and SYUI, in that order.
        assertEquals(list("SSUI", "SYUI"), new ArrayList<String>(IMBaseFieldManager.staticGetDependingColids("DRVD")));
        assertEquals("INT", IMBaseFieldManager.DEFAULTFIELDMANAGER.getDbType("STAT"));
        assertEquals("Patient name", IMBaseFieldManager.staticGetUiName("PANM"));
        // An unknown id is returned as its own UI name.
        assertEquals("XXXX", IMBaseFieldManager.staticGetUiName("XXXX"));
        // local only joins the cache table on the study id
        try (Statement st = IMEnv.getDB().createStatement()) {
            // The values are given by position for all three columns: S2 under tables_ws, S3 under
            // another id.
            st.executeUpdate("INSERT INTO " + IMEnvBase.getEnv("CACHETBL") + " VALUES ('tables.S2','tables_ws',1),('tables.S3','other',1)");
        }
        // With local only and cWSID tables_ws, only the study with a cache row under that id, S2,
        // is listed.
        WorklistResult wr = worklist("cLocalOnly", "true", "cWSID", "tables_ws");
        wr.generateResult();
        assertEquals(list("tables.S2"), ids(wr));
    }
}
