package mellevex.layout.datasource;

import mellevex.imsession.IMSession;

import java.util.Map;

/**
 * Layout data source of a study (study edit pages).
 */
public class StudyDataSource extends LayoutDataSource {

    public StudyDataSource(IMSession session) {
        super(session);
    }

    public Map getExtraPars() {
        throw new UnsupportedOperationException("gap");
    }
}
