package mellevex.imtables;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnvBase;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Peer side of RemoteLimitedResult (/dotcom/queryDotcom.jsp): runs the asked query on a local
 * table and writes the answer RemoteLimitedResult.parseRemoteResult reads.
 *
 * <p>Request: the TableParams parameters cFields (newline-separated field ids), cSort and
 * cFilter_&lt;COLID&gt;; limit (rows; below 1 = all); and table=&lt;table name&gt; (a table of the
 * field data) or afmMode=&lt;ArchivesFieldManager.Mode&gt; (the mode's table, with the study fields
 * joined by the study UID). Asked fields of no such table are left out.</p>
 *
 * <p>Answer: a header line "&amp;ISCOMPLETE=true|false" (false when the limit cut rows off), then one
 * line per row of "&amp;COLID=value" pairs, values UTF-8 URL-encoded, a field without value left
 * out.</p>
 */
public class QueryDotcomAnswer {

    /** Writes the answer to the request; false (nothing written) when it cannot be answered. */
    public static boolean write(IMRequest request, Writer out) throws IOException {
        String afmMode = request.getVal("afmMode", "");
        String table;
        String idColid = null;
        Set<String> colids = new TreeSet<String>();
        // An afmMode takes precedence: the table parameter is then ignored.
        if (afmMode.length() > 0) {
            ArchivesFieldManager afm;
            try {
                // valueOf throws IllegalArgumentException for a name that is not a mode; that is
                // answered with false, not an exception.
                afm = new ArchivesFieldManager(ArchivesFieldManager.Mode.valueOf(afmMode));
            } catch (IllegalArgumentException e) {
                Helper.DEBUG("QueryDotcomAnswer", "unknown archives mode " + afmMode);
                return false;
            }
            table = afm.getTableName();
            // The answer may name the mode table's fields and the study fields, which the data
            // source joins through SYUI.
            colids.addAll(IMBaseFieldManager.getColidSet(table));
            colids.addAll(IMBaseFieldManager.getColidSet(DBLayoutFactory.studyTable));
            idColid = "SYUI";
        } else {
            table = request.getVal("table", "");
            // the users and their groups are no data of the device network
            if (table.equals(IMEnvBase.getEnv("ACCESSTBL")) || table.equals(IMEnvBase.getEnv("GROUPSTBL")))
                return false;
            // An unknown or empty table name gives an empty set, which ends in the idColid check
            // below.
            colids.addAll(IMBaseFieldManager.getColidSet(table));
            // any column of the table will do: only fields of this table are asked
            for (String c : colids) {
                if (idColid == null && !IMBaseFieldManager.staticIsCalculated(c))
                    idColid = c;
            }
        }
        if (idColid == null) {
            Helper.DEBUG("QueryDotcomAnswer", "no fields of table " + table);
            return false;
        }

        // A missing or non-numeric limit stays -1, meaning all rows.
        int limit = -1;
        try {
            limit = Integer.parseInt(request.getVal("limit", "-1").trim());
        } catch (NumberFormatException e) {
            // no limit
        }
        // With a limit, this asks for page 1 with the limit as page size, e.g. limit 50 gives rows
        // 1..50; otherwise -1 and -1 ask for every row.
        TableParams params = new TableParams(request, null, null, limit > 0 ? 1 : -1, limit > 0 ? limit : -1);
        List<String> fields = new ArrayList<String>();
        // Keeps the asked order but drops duplicates and fields outside colids; the answer's
        // columns follow this list.
        for (String f : params.getFields()) {
            if (colids.contains(f) && !fields.contains(f))
                fields.add(f);
        }
        if (fields.isEmpty()) {
            Helper.DEBUG("QueryDotcomAnswer", "no field of table " + table + " asked");
            return false;
        }
        params.setFields(fields.toArray(new String[0]));
        TableDescriptor descriptor = new TableDescriptor(RemoteLimitedResult.QUERY_DOTCOM_PATH);
        descriptor.setTableParams(params);
        DBLDSWrapperNatSqlResult rs = new DBLDSWrapperNatSqlResult(descriptor,
            new DBLayoutDataSource(null, "dotcom", table, idColid), 1, false, false);
        try {
            if (!rs.generateResult()) {
                Helper.DEBUG("QueryDotcomAnswer", "query of " + table + " failed: " + rs.getErrorMessages());
                return false;
            }
            // countAll counts every matching row, not only the page, so 60 matches with limit 50
            // give ISCOMPLETE=false.
            boolean complete = limit <= 0 || rs.countAll() <= limit;
            StringBuilder sb = new StringBuilder("&ISCOMPLETE=" + complete + "\n");
            while (rs.next()) {
                for (String f : fields) {
                    String v = rs.getValue(f);
                    // A null value is left out of the line; the reader treats an absent pair as no
                    // value.
                    if (v != null)
                        sb.append('&').append(f).append('=').append(Helper.URLEncodeUTF8(v));
                }
                sb.append('\n');
            }
            // The whole answer is built before writing, so a failure during next() or getValue
            // writes nothing.
            out.write(sb.toString());
            return true;
        } finally {
            // Closed on every path, including the false return after a failed query.
            rs.close();
        }
    }
}
