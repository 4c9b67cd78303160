package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.layout.datasource.pointer.FieldPointer;

import java.util.Properties;

/**
 * Layout data source of a report: its field values by field id, and whether the report is final
 * (signed, no longer editable).
 */
public class ReportDataSource extends LayoutDataSource {

    private final Properties m_values;

    private final boolean m_final;

    public ReportDataSource(IMSession session, Properties values, boolean isFinal) {
        super(session);
        m_values = values;
        m_final = isFinal;
    }

    protected String getValue_(FieldPointer fPoint) {
        // The lookup uses the field id alone and ignores the pointer's table. A missing id gives
        // null.
        return m_values.getProperty(fPoint.m_sfieldID);
    }

    public boolean isFinal() {
        return m_final;
    }
}
