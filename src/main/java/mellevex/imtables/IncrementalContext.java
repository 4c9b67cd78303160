package mellevex.imtables;

import java.util.List;
import java.util.Properties;

/**
 * The sort keys (in order) and their values of the current row, used to query the rows after it.
 */
public class IncrementalContext {

    public List<String> m_order;

    public Properties m_values;

    public void addFirst(String key, String value) {
        throw new UnsupportedOperationException("gap");
    }
}
