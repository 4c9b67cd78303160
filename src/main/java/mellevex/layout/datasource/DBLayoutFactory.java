package mellevex.layout.datasource;

import mellevex.imsession.IMSession;

/**
 * Names of the database tables used by layouts, and the default DBLayoutDataSource of a layout type.
 */
public class DBLayoutFactory {

    public static String objectTable;

    public static String studyTable;

    public static String cacheTable;

    public static DBLayoutDataSource getDefaultDBLDS(IMSession session, String layoutType) {
        throw new UnsupportedOperationException("gap");
    }
}
