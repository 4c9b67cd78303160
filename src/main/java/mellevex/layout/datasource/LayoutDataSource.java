package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;

/**
 * Supplies the field values a layout renders and tells which of them are editable.
 *
 * <p>A data source has a current record; repeating areas of a layout walk the records of a
 * record source (SourcePointer) with the repeat count and pointer. Subclasses give the values
 * through getValue_; by default nothing is editable and there are no repeating records.</p>
 */
public abstract class LayoutDataSource {

    /** prefix of the form input names of editable fields: _FFP_&lt;table&gt;.&lt;field id&gt; */
    public static final String FORMPREFIX = "_FFP_";

    private IMSession m_session;

    public LayoutDataSource(IMSession session) {
        m_session = session;
    }

    /** The value of the field in the current record, null when it has none. */
    public String getValue(FieldPointer fPoint) {
        // Subclasses override getValue_ only, so every lookup goes through getValue.
        return getValue_(fPoint);
    }

    /** The value hook of the subclasses; none here. */
    protected String getValue_(FieldPointer fPoint) {
        return null;
    }

    public IMSession getSession() {
        return m_session;
    }

    /** The name of the field's form input, "_FFP_&lt;table&gt;.&lt;field id&gt;". */
    public String getFormInputName(FieldPointer fPoint) {
        // With table T and field F the name is "_FFP_T.F". A pointer with no table gives "_FFP_F",
        // with no dot.
        return FORMPREFIX + (fPoint.getTableName() == null ? "" : fPoint.getTableName() + ".") + fPoint.m_sfieldID;
    }

    public boolean isEditable(FieldPointer fPoint) {
        return false;
    }

    public boolean isEditable(SourcePointer sPoint) {
        return false;
    }

    /** Where the records come from ("LOCAL" for this device's database). */
    public String getRecordSource() {
        return "LOCAL";
    }

    /** Number of records of a repeating source. */
    public int getRepeatCount(SourcePointer sPoint) {
        // sPoint is ignored here. A subclass with repeating records overrides the count,
        // getRepeatPointer and setRepeatPointer together.
        return 0;
    }

    /** Index of the current record of a repeating source. */
    public int getRepeatPointer(SourcePointer sPoint) {
        return 0;
    }

    /** Moves a repeating source to the record of the index. */
    public void setRepeatPointer(SourcePointer sPoint, int iPointer) {
    }
}
