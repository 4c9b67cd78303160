package mellevex.layout.datasource.pointer;

/**
 * Points at a record source of a layout data source (e.g. the repeating type of an area group).
 */
public class SourcePointer {

    /** the record source: a repeating type such as "study" or a table name */
    private String m_type;

    public SourcePointer(String type) {
        m_type = type;
    }

    public String getType() {
        return m_type;
    }

    public boolean equals(Object o) {
        // Two pointers with null types are equal.
        return o instanceof SourcePointer && java.util.Objects.equals(m_type, ((SourcePointer) o).m_type);
    }

    public int hashCode() {
        return java.util.Objects.hashCode(m_type);
    }

    public String toString() {
        // Returns null when the type is null.
        return m_type;
    }
}
