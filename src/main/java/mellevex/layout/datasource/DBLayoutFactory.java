package mellevex.layout.datasource;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

/**
 * Names of the database tables used by layouts, and the default DBLayoutDataSource of a layout type.
 */
public class DBLayoutFactory {

    /** the objects (images) table, $OBJECTTBL */
    public static String objectTable = IMEnvBase.getEnv("OBJECTTBL");

    /** the study table, $STUDYTBL */
    public static String studyTable = IMEnvBase.getEnv("STUDYTBL");

    /** the table of the studies loaded on workstations (STYIUID, WSID, LOADED), $CACHETBL */
    public static String cacheTable = IMEnvBase.getEnv("CACHETBL");

    /**
     * The data source of a layout type over its main table: the study layouts (pacsStudy and its
     * edit types, patientFolder, notify) read the study table, identified by SYUI; the task layouts
     * (job, subjob, task) the tasks table $TASKTBL, identified by 1PID.
     */
    public static DBLayoutDataSource getDefaultDBLDS(IMSession session, String layoutType) {
        // Only the part before the first '.' decides the source, so "pacsStudy.x" gets
        // pacsStudy's. A null type counts as "" and is refused below.
        String shortType = layoutType == null ? "" : layoutType.replaceFirst("\\..*$", "");
        if ("pacsStudy".equals(shortType) || "pacsStudyEdit".equals(shortType)
                || "patientFolder".equals(shortType) || "notify".equals(shortType))
            return new DBLayoutDataSource(session, layoutType, studyTable, "SYUI");
        if ("job".equals(shortType) || "subjob".equals(shortType) || "task".equals(shortType))
            return new DBLayoutDataSource(session, layoutType, IMEnvBase.getEnv("TASKTBL"), "1PID");
        // Any other type has no default source and gets an unchecked exception.
        throw new IllegalArgumentException("No database data source for layout type " + layoutType);
    }
}
