// Logs page: CollectedLogsResult over a log file the test writes, through TextFileResult's cache, filter, sort and paging, shown through IMTypeeh.
package mellevex.imtables;

import static org.junit.Assert.*;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.WebTestSupport;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CollectedLogsResultTest {

    static final File LOG = new File(IMEnvBase.getEnv("COLLECTED_LOGS_DIR"), "lists_test.log");

    @Before
    public void writeLog() {
        StringBuilder sb = new StringBuilder();
        // lines 1..11: odd ones of taskd, even ones of web
        for (int i = 1; i <= 11; i++)
            sb.append(String.format("Mar %2d 10:00:%02d host%d %s: message %d\n", i, i, i % 3, i % 2 == 1 ? "taskd[7]" : "web", i));
        sb.append("\n<11>Dec 24 18:30:00 hostA web: a rather long message of more than thirty-two characters\n");
        sb.append("not a syslog line\n");
        // No year is given, yet 29 February still counts as a date.
        sb.append("Feb 29 10:00:00 hostB web: leap day\n");
        Helper.writeTextFile(LOG.getPath(), sb.toString());
    }

    @After
    public void removeLog() {
        LOG.delete();
    }

    /** The result as the logs page builds it from its request parameters. */
    static CollectedLogsResult page(String... params) {
        Map<String, String[]> p = new HashMap<String, String[]>();
        for (int i = 0; i < params.length; i += 2)
            p.put(params[i], new String[] { params[i + 1] });
        // The request parameters override the defaults of page 1 and 20 rows.
        TableParams tp = new TableParams(new IMRequest(WebTestSupport.request("lists_u", p)), CollectedLogsResult.FIELDS, null, 1, 20);
        TableDescriptor d = new TableDescriptor("/imadmin/logs.jsp");
        d.setTableParams(tp);
        CollectedLogsResult rs = new CollectedLogsResult(d);
        assertTrue(rs.generateResult());
        return rs;
    }

    static List<String> column(CollectedLogsResult rs, String colid) {
        List<String> vals = new ArrayList<String>();
        while (rs.next())
            vals.add(rs.getValue(colid));
        return vals;
    }

    @Test
    public void logsPageListsTheCollectedLines() throws Exception {
        // Sorted by time, latest first, one row per page: the December line comes first.
        CollectedLogsResult rs = page(TableParams.SORT, "d_" + CollectedLogsResult.TIME, TableParams.PAGESIZE, "1");
        // countAll counts every matching row, not just the page.
        assertEquals(14, rs.countAll());
        assertTrue(rs.next());
        assertEquals("lists_test.log 13 12-24 18:30:00 hostA web", rs.getValue("LGFI") + " " + rs.getValue("LGLN") + " "
            + rs.getValue("LGTI") + " " + rs.getValue("LGHO") + " " + rs.getValue("LGPR"));
        // the long message is shortened by its type (eh) to a link showing it whole
        String cell = IMType.getTypeForColid("LGMS").displayField(rs.getValue("LGMS"), "LGMS", rs, new Properties(), null);
        // The cell shows the first 32 characters, "a rather long message of more th", and links to
        // the whole text.
        assertEquals("<A href=\"javascript:void alert('a rather long message of more than thirty-two characters');\">"
            + "a rather long message of more th</A>", cell);
        // Page size 1, so there is no second row.
        assertFalse(rs.next());
        // 29 February is a date: split, and sorted below December
        rs = page(TableParams.FILTERPREFIX + "LGHO", "hostB");
        assertTrue(rs.next());
        assertEquals("02-29 10:00:00 leap day", rs.getValue("LGTI") + " " + rs.getValue("LGMS"));
        rs = page(TableParams.FILTERPREFIX + "LGMS", "not*");
        assertTrue(rs.next());
        // A line that is not in syslog form is kept whole as the message, with an empty program.
        assertEquals("not a syslog line|", rs.getValue("LGMS") + "|" + rs.getValue("LGPR"));
        rs.setCleanupOnClose(true);
        rs.close();
    }

    @Test
    public void filterSortPagingAndCacheReuse() throws Exception {
        // numbers sort as numbers (11 before 9), the filter keeps the taskd lines, page 2 of 2 rows
        CollectedLogsResult rs = page(TableParams.FILTERPREFIX + "LGPR", "taskd*", TableParams.SORT, "d_LGLN",
            TableParams.PAGE, "2", TableParams.PAGESIZE, "2");
        assertEquals(6, rs.countAll());
        assertEquals("[7, 5]", column(rs, "LGLN").toString());
        String id = rs.getResultID();
        // The cached lines of a result live in TMP as txt.<id>.content.
        File content = new File(IMEnvBase.getEnv("TMP"), "txt." + id + ".content");
        long written = content.lastModified();

        // the same filter and sort again: the cached file is read, not written anew
        content.setLastModified(written - 5000);
        // No paging parameters here, so the default page size shows all six rows.
        rs = page(TableParams.RESULTID, id, TableParams.FILTERPREFIX + "LGPR", "taskd*", TableParams.SORT, "d_LGLN");
        assertEquals(id, rs.getResultID());
        assertEquals("[11, 9, 7, 5, 3, 1]", column(rs, "LGLN").toString());
        assertEquals(written - 5000, content.lastModified());
        // the filter dropped: all lines, not those the cached file kept
        assertEquals(14, page(TableParams.RESULTID, id).countAll());

        // fewer fields, in another order: still the cached file, each value under its own field
        rs = page(TableParams.RESULTID, id, TableParams.FIELDS, "LGMS\nLGLN", TableParams.FILTERPREFIX + "LGPR", "taskd*",
            TableParams.SORT, "a_LGLN");
        assertEquals(id, rs.getResultID());
        assertTrue(rs.next());
        assertEquals("1 message 1", rs.getValue("LGLN") + " " + rs.getValue("LGMS"));

        // a field the cached file lacks: the lines are read again under a new id
        rs = page(TableParams.FIELDS, "LGLN");
        String small = rs.getResultID();
        rs = page(TableParams.RESULTID, small, TableParams.FIELDS, "LGLN\nLGHO", TableParams.SORT, "a_LGLN");
        assertNotEquals(small, rs.getResultID());
        assertTrue(rs.next());
        assertEquals("1 host1", rs.getValue("LGLN") + " " + rs.getValue("LGHO"));
        rs.cleanup();
        // cleanup removes the result's .meta file.
        assertFalse(new File(IMEnvBase.getEnv("TMP"), "txt." + rs.getResultID() + ".meta").exists());
    }
}
