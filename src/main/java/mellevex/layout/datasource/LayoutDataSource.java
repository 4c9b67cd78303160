package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.layout.datasource.pointer.FieldPointer;

/**
 * Supplies the field values a layout renders and tells which of them are editable.
 */
public abstract class LayoutDataSource {

    private IMSession m_session;

    public LayoutDataSource(IMSession session) {
        m_session = session;
    }

    public String getValue(FieldPointer fPoint) {
        throw new UnsupportedOperationException("gap");
    }

    public IMSession getSession() {
        throw new UnsupportedOperationException("gap");
    }

    public String getFormInputName(FieldPointer fPoint) {
        throw new UnsupportedOperationException("gap");
    }

    public boolean isEditable(FieldPointer fPoint) {
        throw new UnsupportedOperationException("gap");
    }
}
