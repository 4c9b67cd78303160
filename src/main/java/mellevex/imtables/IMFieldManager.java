package mellevex.imtables;

import mellevex.layout.datasource.DBLayoutFactory;

/**
 * Field manager of the study (case) tables.
 */
public class IMFieldManager extends IMBaseFieldManager {

    /**
     * Binds the base field manager to the study table of the layout factory.
     */
    public IMFieldManager() {
        super(DBLayoutFactory.studyTable);
    }
}
