package mellevex.imtables;

import java.util.Properties;

/**
 * Persists the fields, filters and sorts of a cached text result (TMP/txt.&lt;id&gt;.*).
 */
public class TextFileMeta {

    public String[] m_fields;

    private String m_resultID;

    public TextFileMeta(String resultID) {
        m_resultID = resultID;
    }

    public void load() {
        throw new UnsupportedOperationException("gap");
    }

    public void save() {
        throw new UnsupportedOperationException("gap");
    }

    public void cleanup() {
        throw new UnsupportedOperationException("gap");
    }

    public String getDebug() {
        throw new UnsupportedOperationException("gap");
    }

    public String[] getFields() {
        throw new UnsupportedOperationException("gap");
    }

    public Properties getFilters() {
        throw new UnsupportedOperationException("gap");
    }

    public void setFilters(Properties filters) {
        throw new UnsupportedOperationException("gap");
    }

    public String[] getSorts() {
        throw new UnsupportedOperationException("gap");
    }

    public void setSorts(String[] sorts) {
        throw new UnsupportedOperationException("gap");
    }
}
