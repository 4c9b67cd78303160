package mellevex.imtables;

import mellevex.imsession.IMEnvBase;

/**
 * Field manager of the archive tables; its mode is passed to peers as afmMode.
 *
 * <p>A peer asked in a mode (RemoteLimitedResult, /dotcom/queryDotcom.jsp) queries the mode's table
 * with the study fields joined to its rows by the study UID (field SYUI).</p>
 */
public class ArchivesFieldManager extends IMBaseFieldManager {

    /** Which archive table the manager describes. */
    public enum Mode {
        /** the archived studies: $ARCHIVETBL (STYIUID, ARCHDIR) */
        ARCHIVE("ARCHIVETBL");

        /** environment name of the table */
        private final String m_tableEnv;

        /**
         * Each mode names the environment setting that holds its table.
         */
        Mode(String tableEnv) {
            m_tableEnv = tableEnv;
        }
    }

    private Mode m_mode;

    public ArchivesFieldManager(Mode mode) {
        // The table name is looked up in the environment, by the mode's environment name, when the
        // manager is made.
        super(IMEnvBase.getEnv(mode.m_tableEnv));
        m_mode = mode;
    }

    public Mode getMode() {
        return m_mode;
    }
}
