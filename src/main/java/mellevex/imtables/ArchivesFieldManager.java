package mellevex.imtables;

/**
 * Field manager of the archive tables; its mode is passed to peers as afmMode.
 */
public class ArchivesFieldManager extends IMBaseFieldManager {

    /** Which archive table the manager describes. */
    public enum Mode {
    }

    public Mode getMode() {
        throw new UnsupportedOperationException("gap");
    }
}
