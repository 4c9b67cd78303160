package mellevex.imtables;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;

/**
 * Persists the fields, filters and sorts of a cached text result beside its content file:
 * TMP/txt.&lt;id&gt;.meta (Java properties: fields, sorts and filter.&lt;COLID&gt;).
 *
 * <p>A new meta data object holds no fields, no filters and no sorts: the content it describes
 * is neither filtered nor sorted.</p>
 */
public class TextFileMeta {

    /** fields of the content file, in the order of its columns (null = not known) */
    public String[] m_fields;

    private Properties m_filters = new Properties();

    private String[] m_sorts = new String[0];

    private String m_resultID;

    private static final String FIELDS = "fields";
    private static final String SORTS = "sorts";
    private static final String FILTERPREFIX = "filter.";

    public TextFileMeta(String resultID) {
        m_resultID = resultID;
    }

    /** TMP/txt.&lt;id&gt;.meta; null without a result id. */
    private String getFileName() {
        // Example: id 42 under TMP /tmp gives /tmp/txt.42.meta.
        return m_resultID == null ? null : IMEnvBase.getEnv("TMP") + "/txt." + m_resultID + ".meta";
    }

    /** Reads the meta data file; a missing file leaves the meta data as it is. */
    public void load() {
        String fname = getFileName();
        // A missing file is not an error: the fields stay null, with no sorts or filters.
        if (fname == null || !new File(fname).isFile())
            return;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(fname)) {
            p.load(in);
        } catch (IOException e) {
            Helper.ERRORLOG("TextFileMeta.load", "cannot read " + fname + ": " + e);
            return;
        }
        // A missing fields key means not known (null), while an empty one means no fields.
        String fields = p.getProperty(FIELDS);
        m_fields = fields == null ? null : split(fields);
        m_sorts = split(p.getProperty(SORTS, ""));
        // Filters are replaced wholly, so those set before load are dropped.
        m_filters = new Properties();
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith(FILTERPREFIX))
                m_filters.setProperty(key.substring(FILTERPREFIX.length()), p.getProperty(key));
        }
    }

    /** Writes the meta data file. */
    public void save() {
        String fname = getFileName();
        if (fname == null)
            return;
        Properties p = new Properties();
        if (m_fields != null)
            p.setProperty(FIELDS, String.join(" ", m_fields));
        p.setProperty(SORTS, String.join(" ", m_sorts));
        for (String key : m_filters.stringPropertyNames())
            p.setProperty(FILTERPREFIX + key, m_filters.getProperty(key));
        File f = new File(fname);
        // The absolute file is used so that a relative name still has a parent directory to
        // create.
        f.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            // Failures are logged and not thrown; a cache that was not written is then missing at
            // the next load.
            p.store(out, "text result " + m_resultID);
        } catch (IOException e) {
            Helper.ERRORLOG("TextFileMeta.save", "cannot write " + fname + ": " + e);
        }
    }

    /** Removes the meta data file. */
    public void cleanup() {
        String fname = getFileName();
        if (fname != null)
            new File(fname).delete();
    }

    public String getDebug() {
        return "TextFileMeta " + m_resultID + ": fields=" + (m_fields == null ? "null" : Arrays.asList(m_fields))
            + " filters=" + m_filters + " sorts=" + Arrays.asList(m_sorts);
    }

    public String[] getFields() {
        // The array itself is returned; changes by the caller change this meta data.
        return m_fields;
    }

    public Properties getFilters() {
        return m_filters;
    }

    public void setFilters(Properties filters) {
        // Copies the filters, so later changes by the caller do not reach this meta data; null
        // clears them.
        m_filters = new Properties();
        if (filters != null)
            m_filters.putAll(filters);
    }

    public String[] getSorts() {
        return m_sorts;
    }

    public void setSorts(String[] sorts) {
        // Cloned for the same reason; null becomes no sorts.
        m_sorts = sorts == null ? new String[0] : sorts.clone();
    }

    private static String[] split(String s) {
        s = s.trim();
        // Example: " a  b " gives [a, b]; a blank string gives an empty array, not [""].
        return s.length() == 0 ? new String[0] : s.split("\\s+");
    }
}
