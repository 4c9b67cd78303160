// Peer query: the answer of the peer page (QueryDotcomAnswer behind /dotcom/queryDotcom.jsp) parsed by RemoteLimitedResult; format edge cases; down or unknown peers.
package mellevex.imtables;

import static org.junit.Assert.*;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.SchemaTest;
import mellevex.imsession.WebTestSupport;
import mellevex.tables.FieldManager;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RemoteLimitedResultTest {

    /**
     * This patient name holds a quote, an ampersand, an equals sign, a plus, a percent sign and a
     * newline. The answer format must escape each of them for the value to come back unchanged.
     */
    static final String NAME = "O'Brien & Sons=1+1%\nnext";

    /**
     * Runs the given update statements in order on one Statement, which is closed at the end.
     */
    static void sql(String... stmts) throws Exception {
        try (Statement st = IMEnv.getDB().createStatement()) {
            for (String s : stmts)
                st.executeUpdate(s);
        }
    }

    @Before
    public void setUp() throws Exception {
        SchemaTest.loadSchema();
        // tearDown runs first to clear rows left by an earlier failed run, so the inserts below
        // start from a clean state.
        tearDown();
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement("INSERT INTO "
                + IMEnvBase.getEnv("STUDYTBL") + " (STYIUID, PID, PNAME, STYDATE) VALUES (?, 'lists_P1', ?, ?)")) {
            // Three studies of one patient with dates a year apart, so a descending date sort
            // yields S1, S2, S3.
            String[][] rows = { { "lists.S1", NAME, "20240101" }, { "lists.S2", "Müller^Jörg", "20230101" }, { "lists.S3", "Plain", "20220101" } };
            for (String[] r : rows) {
                ps.setString(1, r[0]);
                ps.setString(2, r[1]);
                ps.setString(3, r[2]);
                ps.executeUpdate();
            }
        }
        // lists.S9 has an archive row but no study row, so archives mode meets a row without study
        // fields.
        sql("INSERT INTO " + IMEnvBase.getEnv("ARCHIVETBL") + " VALUES ('lists.S1', 'lists_dir1'), ('lists.S9', 'lists_dir9')",
            "INSERT INTO " + IMEnvBase.getEnv("TARGETTBL") + " (ID, HOST) VALUES ('lists_peer', '127.0.0.1')");
    }

    @After
    public void tearDown() throws Exception {
        sql("DELETE FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE STYIUID LIKE 'lists.%'",
            "DELETE FROM " + IMEnvBase.getEnv("ARCHIVETBL") + " WHERE STYIUID LIKE 'lists.%'",
            "DELETE FROM " + IMEnvBase.getEnv("TARGETTBL") + " WHERE ID='lists_peer'");
    }

    /**
     * The peer page's answer to the query RemoteLimitedResult makes of the params (its fields,
     * getPassSort, getPassFilters, limit and table or afmMode), null when it gives none.
     */
    static String answer(TableParams tp, int limit, String mode, String value) throws Exception {
        // Rebuilds on the test side the request the peer page would get. It holds the fields
        // joined by newlines in cFields, and the sort and filter pairs decoded from URL form. It
        // also holds the limit, and one mode parameter with its value.
        Map<String, String[]> p = new HashMap<String, String[]>();
        p.put("cFields", new String[] { String.join("\n", tp.getFields()) });
        // The sort and filter strings are joined and split on &; empty pieces from a leading or
        // trailing & are skipped. Each pair is cut at its first '=', while an encoded '=' inside a
        // value stays part of the value.
        for (String pair : (tp.getPassSort() + tp.getPassFilters()).split("&")) {
            if (pair.length() > 0)
                p.put(Helper.URLDecodeUTF8(pair.substring(0, pair.indexOf('='))), new String[] { Helper.URLDecodeUTF8(pair.substring(pair.indexOf('=') + 1)) });
        }
        p.put("limit", new String[] { String.valueOf(limit) });
        p.put(mode, new String[] { value });
        StringWriter sw = new StringWriter();
        boolean ok = QueryDotcomAnswer.write(new IMRequest(WebTestSupport.request(null, p)), sw);
        // A successful write must produce output and a refusal must produce none, so null here
        // means the peer gave no answer.
        assertEquals(ok, sw.toString().length() > 0);
        return ok ? sw.toString() : null;
    }

    static TableParams params(String[] fields, String sort, String filterField, String filter) {
        TableParams tp = new TableParams(null, fields, new String[] { sort }, -1, -1);
        Properties f = new Properties();
        f.setProperty(filterField, filter);
        tp.setFilters(f);
        return tp;
    }

    static RemoteLimitedResult parse(FieldManager fm, TableParams tp, int limit, String answer) throws Exception {
        // lists_peer is the target row added in setUp; the answer text is fed to the parser as
        // UTF-8 bytes.
        RemoteLimitedResult rs = new RemoteLimitedResult(fm, tp, null, "lists_peer", limit);
        rs.parseRemoteResult(new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8)));
        return rs;
    }

    @Test
    public void peerAnswersTheQueryOfRemoteLimitedResult() throws Exception {
        TableParams tp = params(new String[] { "SYUI", "PANM", "DATE" }, "d_DATE", "PTID", "lists_P1");
        // The peer answers from the study table with limit 2, and the parser is given the same
        // limit.
        RemoteLimitedResult rs = parse(new IMBaseFieldManager(IMEnvBase.getEnv("STUDYTBL")), tp, 2,
            answer(tp, 2, "table", IMEnvBase.getEnv("STUDYTBL")));
        // two of the three rows: the limit cut the answer
        assertEquals(2, rs.countAll());
        // The limit left S3 out, so the result must not report itself complete.
        assertFalse(rs.isComplete());
        assertTrue(rs.next());
        // The name, with all its special characters, must survive the round trip exactly.
        assertEquals("lists.S1|" + NAME + "|20240101", rs.getValue("SYUI") + "|" + rs.getValue("PANM") + "|" + rs.getValue("DATE"));
        assertTrue(rs.next());
        assertEquals("lists.S2 Müller^Jörg", rs.getValue("SYUI") + " " + rs.getValue("PANM"));
        assertFalse(rs.next());
    }

    @Test
    public void remoteFormatEdgeCasesAndPeersWithoutAnswer() throws Exception {
        FieldManager studies = new IMBaseFieldManager(IMEnvBase.getEnv("STUDYTBL"));
        // no row: the header alone, a complete empty result
        TableParams tp = params(new String[] { "SYUI" }, "a_SYUI", "PTID", "lists_none");
        String header = answer(tp, 5, "table", IMEnvBase.getEnv("STUDYTBL"));
        // The answer is a header line of &name=value pairs, then one such line per row; with no
        // rows, only the header remains.
        assertEquals("&ISCOMPLETE=true\n", header);
        RemoteLimitedResult rs = parse(studies, tp, 5, header);
        assertEquals(0, rs.countAll());
        assertTrue(rs.isComplete());
        assertFalse(rs.next());

        // archives mode: the archive rows with the study fields where the study is known; no value, no pair
        ArchivesFieldManager afm = new ArchivesFieldManager(ArchivesFieldManager.Mode.ARCHIVE);
        tp = params(new String[] { "SYUI", "ARDR", "PTID" }, "a_SYUI", "ARDR", "lists_dir*");
        String text = answer(tp, 0, "afmMode", afm.getMode().name());
        // The S9 line has no PTID pair because no study row supplies it. Rows come in SYUI order
        // from the a_SYUI sort.
        assertEquals("&ISCOMPLETE=true\n&SYUI=lists.S1&ARDR=lists_dir1&PTID=lists_P1\n&SYUI=lists.S9&ARDR=lists_dir9\n", text);
        rs = parse(afm, tp, 0, text);
        assertTrue(rs.next() && rs.next());
        // A field missing from the row falls back to the default passed to getValue.
        assertEquals("lists.S9 lists_dir9 -", rs.getValue("SYUI") + " " + rs.getValue("ARDR") + " " + rs.getValue("PTID", "-"));

        // no answer to an unknown table or mode, nor to fields of none of its tables
        assertNull(answer(tp, 0, "table", "lists_nosuch"));
        assertNull(answer(tp, 0, "afmMode", "NOSUCH"));
        // ARDR is not a field of the study table, so that table cannot answer this query.
        assertNull(answer(params(new String[] { "ARDR" }, "a_SYUI", "SYUI", "x"), 0, "table", IMEnvBase.getEnv("STUDYTBL")));

        // an unknown peer or one marked down: no result, no exception
        rs = new RemoteLimitedResult(studies, tp, null, "lists_unknown", 5);
        // No target row is named lists_unknown, so generateResult must return false instead of
        // throwing.
        assertFalse(rs.generateResult());
        // A file named after the peer in the TASKD_PEERS directory marks that peer as down. It is
        // deleted in finally so that later tests see the peer as up.
        File marker = new File(IMEnvBase.getEnv("TASKD_PEERS"), "lists_peer");
        marker.getParentFile().mkdirs();
        marker.createNewFile();
        try {
            rs = new RemoteLimitedResult(studies, tp, null, "lists_peer", 5);
            assertFalse(rs.generateResult());
            assertFalse(rs.next());
        } finally {
            marker.delete();
        }
    }
}
