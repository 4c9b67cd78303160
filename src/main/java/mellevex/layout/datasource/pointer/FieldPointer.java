package mellevex.layout.datasource.pointer;

import mellevex.layout.LayoutPart;

/**
 * Points at one field (table and field id) of a layout data source.
 */
public class FieldPointer {

    public String m_sfieldID;

    private String m_stableName;

    public FieldPointer(String tableName, String fieldID) {
        m_stableName = tableName;
        m_sfieldID = fieldID;
    }

    /** Pointer for the field named by a macro's content property. */
    public FieldPointer(LayoutPart part, String content) {
        throw new UnsupportedOperationException("gap");
    }

    public FieldPointer(FieldPointer other) {
        m_stableName = other.m_stableName;
        m_sfieldID = other.m_sfieldID;
    }
}
