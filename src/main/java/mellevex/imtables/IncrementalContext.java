package mellevex.imtables;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The sort keys (in order) and their values of the current row, used to query the rows after it.
 */
public class IncrementalContext {

    /** the keys (field ids, or a result's own keys such as "changedFirst") in sort order */
    public List<String> m_order = new ArrayList<String>();

    /** key -> its value in the current row (a key without value is absent) */
    public Properties m_values = new Properties();

    /** Appends a key; a null value is kept as absent. */
    public void add(String key, String value) {
        // A key may be appended twice; its order entries repeat, while its value is the one set
        // last.
        m_order.add(key);
        // A null value leaves any value set earlier for the key in place.
        if (value != null)
            m_values.setProperty(key, value);
    }

    /** Puts a key in front of the others. */
    public void addFirst(String key, String value) {
        // Inserting at index 0 moves every key added before one place back.
        m_order.add(0, key);
        if (value != null)
            m_values.setProperty(key, value);
    }
}
