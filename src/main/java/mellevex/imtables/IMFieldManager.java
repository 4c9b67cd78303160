package mellevex.imtables;

/**
 * Field manager of the study (case) tables.
 */
public class IMFieldManager extends IMBaseFieldManager {
}
