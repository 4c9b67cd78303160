package mellevex.layout.datasource;

import mellevex.imsession.IMSession;

/**
 * Layout data source of a report.
 */
public class ReportDataSource extends LayoutDataSource {

    public ReportDataSource(IMSession session) {
        super(session);
    }

    public boolean isFinal() {
        throw new UnsupportedOperationException("gap");
    }
}
