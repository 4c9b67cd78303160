package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.filters.IMFilterPNString;
import mellevex.filters.IMFilterString;
import mellevex.filters.IMFilterStringPart;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.FieldManager;
import mellevex.types.IMType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Field manager reading the field configuration: colid to table, database column, type and label.
 *
 * <p>The configuration is the field data file read through IMType.getFieldConf(): keys
 * &lt;COLID&gt;.table (environment name of the table), .column, .dbtype, .type, .label and, for a
 * calculated field, .calc (its SQL expression) and .depends (the field ids it needs).</p>
 *
 * <p>Filter strings (see IMFilterString: '!' negates, ';' separates alternatives, '*' is a
 * wildcard, quotes make text literal) become SQL conditions (getSqlCondition) or are matched
 * against values (isMatching) the same way. A field of the PN type with a person-name filter
 * string (IMFilterPNString: components separated by '^') is matched component by component
 * against the parts of the name "Last^First^Middle^Prefix^Suffix". A negated filter lets a
 * missing value (NULL) pass.</p>
 */
public class IMBaseFieldManager implements FieldManager {

    /** the manager of the study (case) fields */
    public static IMBaseFieldManager DEFAULTFIELDMANAGER = new IMFieldManager();

    /** the table this manager describes (real table name), null = the fields of all tables */
    private String m_tableName;

    public IMBaseFieldManager() {
        this(null);
    }

    public IMBaseFieldManager(String tableName) {
        m_tableName = tableName;
    }

    private static String prop(String colid, String key) {
        String v = IMType.getFieldConfProperty(colid, key);
        // A blank value counts as absent everywhere in this class.
        return v == null || v.trim().length() == 0 ? null : v.trim();
    }

    /** All field ids of the field data file, sorted. */
    public static Set<String> getAllColids() {
        Set<String> colids = new TreeSet<String>();
        Properties conf = IMType.getFieldConf();
        for (Enumeration e = conf.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            int dot = key.indexOf('.');
            // The field id is the text before the first dot; keys without a dot or starting with
            // one are skipped.
            if (dot > 0)
                colids.add(key.substring(0, dot));
        }
        return colids;
    }

    /** Whether the field data file knows the field id. */
    public static boolean isKnown(String colid) {
        // A "table" key alone does not make a field known; it needs a column or a calculation.
        return colid != null && (prop(colid, "column") != null || prop(colid, "calc") != null);
    }

    /** The field ids of the given table (real table name, e.g. DBLayoutFactory.studyTable), sorted. */
    public static Set<String> getColidSet(String table) {
        Set<String> colids = new TreeSet<String>();
        for (String colid : getAllColids()) {
            // The given table is compared with the resolved real name, not with the environment
            // name.
            if (table != null && table.equals(staticGetTable(colid)) && isKnown(colid))
                colids.add(colid);
        }
        return colids;
    }

    /** The real name of the field's table (its "table" environment name resolved), null if it has none. */
    public static String staticGetTable(String colid) {
        String env = prop(colid, "table");
        return env == null ? null : IMEnvBase.getEnv(env);
    }

    public static String staticGetUiName(String colid) {
        String label = prop(colid, "label");
        return label == null ? colid : label;
    }

    /**
     * The SQL form of the field: its column (two columns "A,B" for a field made of two), or for a
     * calculated field its expression in parentheses; null for an unknown field.
     */
    public static String staticGetDbName(String colid) {
        String calc = prop(colid, "calc");
        if (calc != null)
            return "(" + calc + ")";
        return prop(colid, "column");
    }

    public static boolean staticIsCalculated(String colid) {
        return prop(colid, "calc") != null;
    }

    /** The field ids a calculated field needs (empty for other fields). */
    public static Collection<String> staticGetDependingColids(String colid) {
        List<String> list = new ArrayList<String>();
        String dep = prop(colid, "depends");
        if (dep != null) {
            for (String d : dep.split(",")) {
                // Empty entries, as in "a,,b" or a trailing comma, are skipped.
                if (d.trim().length() > 0)
                    list.add(d.trim());
            }
        }
        return list;
    }

    public String getTableName() {
        return m_tableName;
    }

    public String getDbName(String colid) {
        return staticGetDbName(colid);
    }

    /** VARCHAR, INT or FLOAT; VARCHAR when the file does not say. */
    public String getDbType(String colid) {
        String t = prop(colid, "dbtype");
        // Upper-cased so that "int" in the file reads as INT.
        return t == null ? "VARCHAR" : t.toUpperCase();
    }

    /** Whether the field holds person names whose filters may be person-name filter strings. */
    private static boolean isPersonName(String colid, String filter) {
        return "PN".equals(prop(colid, "type")) && IMFilterPNString.isFilterPNStyle(filter);
    }

    /** A single-quoted SQL literal of the text. */
    private static String sqlLiteral(String text) {
        // The pattern's own backslash escapes must reach LIKE as single backslashes, so the
        // literal doubles them; quotes are doubled as SQL requires.
        return "'" + text.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    /** "(sql LIKE 'p1' OR sql LIKE 'p2' ...)" of the parts; null when there is none. */
    private static String likeAny(String sql, IMFilterStringPart[] parts) {
        if (parts.length == 0)
            return null;
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < parts.length; i++)
            sb.append(i == 0 ? "" : " OR ").append(sql).append(" LIKE ").append(sqlLiteral(parts[i].getContent(false, true)));
        return sb.append(")").toString();
    }

    /**
     * The SQL condition of a filter string on a field whose SQL form is sql (e.g.
     * getDbName(colid)); "1=1" for a filter that restricts nothing. IMException when the filter
     * string cannot be read.
     */
    public String getSqlCondition(String colid, String filter, String sql) throws IMException {
        String cond;
        boolean negated;
        if (isPersonName(colid, filter)) {
            IMFilterPNString pn = new IMFilterPNString();
            pn.parseFilterString(filter);
            negated = pn.isNegated();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < IMFilterPNString.PARTS; i++) {
                if (!pn.isRestrictive(i))
                    continue;
                // component i of "Last^First^Middle^Prefix^Suffix"
                String comp = "SUBSTRING_INDEX(SUBSTRING_INDEX(CONCAT(" + sql + ",'^^^^'),'^'," + (i + 1) + "),'^',-1)";
                sb.append(sb.length() == 0 ? "" : " AND ").append(likeAny(comp, pn.getFilterStringParts(i)));
            }
            // The parentheses keep the AND of components together under the NOT added for a
            // negated filter.
            cond = sb.length() == 0 ? null : "(" + sb + ")";
        } else {
            IMFilterString fs = new IMFilterString();
            fs.parseFilterString(filter);
            negated = fs.isNegated();
            cond = likeAny(sql, fs.getFilterStringParts());
        }
        // A filter with no restrictive part passes every row, even when it is negated.
        if (cond == null)
            return "1=1";
        // In SQL, NOT of a LIKE on NULL is not true, so a missing value is let through explicitly,
        // as isMatching does.
        return negated ? "(" + sql + " IS NULL OR NOT " + cond + ")" : cond;
    }

    /** Whether the text matches a LIKE pattern as getContent(false, true) gives it. */
    private static boolean likeMatches(String pattern, String text, boolean ignoreCase) {
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // A backslash makes the next character literal, as LIKE's escape does; a trailing lone
            // backslash is itself taken literally.
            if (c == '\\' && i + 1 < pattern.length())
                re.append(java.util.regex.Pattern.quote(String.valueOf(pattern.charAt(++i))));
            else if (c == '%')
                re.append(".*");
            else if (c == '_')
                re.append(".");
            else
                re.append(java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        // DOTALL lets '%' match across line breaks, as LIKE does.
        int flags = java.util.regex.Pattern.DOTALL | (ignoreCase ? java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE : 0);
        return java.util.regex.Pattern.compile(re.toString(), flags).matcher(text).matches();
    }

    private static boolean matchesAny(IMFilterStringPart[] parts, String text, boolean ignoreCase) {
        for (IMFilterStringPart part : parts) {
            if (likeMatches(part.getContent(false, true), text, ignoreCase))
                return true;
        }
        return false;
    }

    /**
     * Whether the value passes the filter string of the field, as getSqlCondition would let it
     * through (ignoreCase: letters compared without case, as the database does). A filter that
     * cannot be read lets no value pass.
     */
    public boolean isMatching(String colid, String filter, String value, boolean ignoreCase) {
        try {
            boolean negated;
            boolean match = true;
            boolean restricts = false;
            if (isPersonName(colid, filter)) {
                IMFilterPNString pn = new IMFilterPNString();
                pn.parseFilterString(filter);
                negated = pn.isNegated();
                // The padding plus limit -1 keep trailing empty parts, so comps always has at
                // least five entries; a null value gives five empty strings.
                String[] comps = ((value == null ? "" : value) + "^^^^").split("\\^", -1);
                for (int i = 0; i < IMFilterPNString.PARTS; i++) {
                    if (!pn.isRestrictive(i))
                        continue;
                    restricts = true;
                    // A null value fails every restricting component, as NULL fails LIKE in SQL.
                    match = match && value != null && matchesAny(pn.getFilterStringParts(i), comps[i], ignoreCase);
                }
            } else {
                IMFilterString fs = new IMFilterString();
                fs.parseFilterString(filter);
                negated = fs.isNegated();
                IMFilterStringPart[] parts = fs.getFilterStringParts();
                restricts = parts.length > 0;
                match = value != null && matchesAny(parts, value, ignoreCase);
            }
            // Nothing restricts, so the value passes even under negation, like "1=1".
            if (!restricts)
                return true;
            return negated ? !match : match;
        } catch (IMException e) {
            // Unlike getSqlCondition, which throws, an unreadable filter here rejects the value.
            return false;
        }
    }
}
