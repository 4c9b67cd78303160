package mellevex.layout.datasource.pointer;

import mellevex.exception.IMException;
import mellevex.imtables.IMBaseFieldManager;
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

    /**
     * Pointer for the field named by a macro's content property: "TABLE.COLID", or "COLID" for a
     * field of the table the field data gives it.
     */
    public FieldPointer(LayoutPart part, String content) throws IMException {
        if (content == null || content.trim().length() == 0)
            throw new IMException("Empty field reference in " + part);
        content = content.trim();
        // lastIndexOf splits at the last dot, so "A.B.COL" gives table "A.B" and field "COL". A
        // leading dot (dot 0) keeps the whole text as the field id, and a trailing dot leaves an
        // empty id, which is rejected below.
        int dot = content.lastIndexOf('.');
        if (dot > 0) {
            m_stableName = content.substring(0, dot);
            m_sfieldID = content.substring(dot + 1);
        } else {
            m_sfieldID = content;
            m_stableName = IMBaseFieldManager.staticGetTable(content);
        }
        if (m_sfieldID.length() == 0)
            throw new IMException("Empty field id in \"" + content + "\" of " + part);
    }

    public FieldPointer(FieldPointer other) {
        m_stableName = other.m_stableName;
        m_sfieldID = other.m_sfieldID;
    }

    public String getTableName() {
        return m_stableName;
    }

    public boolean equals(Object o) {
        // The class check stops a FieldPointer from equalling a StrictFieldPointer with the same
        // table and field, so equals stays symmetric.
        if (!(o instanceof FieldPointer) || o.getClass() != getClass())
            return false;
        FieldPointer p = (FieldPointer) o;
        return java.util.Objects.equals(m_stableName, p.m_stableName) && java.util.Objects.equals(m_sfieldID, p.m_sfieldID);
    }

    public int hashCode() {
        return java.util.Objects.hash(m_stableName, m_sfieldID);
    }

    public String toString() {
        // With no table, only the field id is printed.
        return (m_stableName == null ? "" : m_stableName + ".") + m_sfieldID;
    }
}
