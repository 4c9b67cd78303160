package mellevex.layout.macro.input;

import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;

import java.util.List;

/**
 * Input macro for a foreign (or join) ID, offering the display columns of the referenced table.
 */
public class ForeignIDInputMacro extends GenericDBInputMacro {

    protected String m_sIDTableName;

    protected String m_sIDColid;

    protected boolean m_bdisplayAll;

    protected List m_lDispTableNames;

    protected String m_sDispIDColid;

    protected List m_lDispColids;

    protected List m_lAdjustColids;

    public ForeignIDInputMacro(LayoutPart part) {
        super(part);
    }

    /** @return String[] rows: [1] display of all columns, [2] short display */
    protected List getDispVals(String id, DBLayoutDataSource source) {
        throw new UnsupportedOperationException("gap");
    }

    protected String getqueryURL(LayoutDataSource source) {
        throw new UnsupportedOperationException("gap");
    }

    protected String checkForAddNew(OperatingMode mode, LayoutDataSource source, String formInputIDName) {
        throw new UnsupportedOperationException("gap");
    }
}
