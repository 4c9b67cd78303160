package mellevex.layout;

/**
 * Mode in which a layout is rendered (viewing, editing, print-friendly, XML editing, ...).
 * The shared modes are the constants of LayoutPart; a mode equals only itself.
 */
public class OperatingMode {

    /**
     * There is no equals, so modes compare by identity. A new mode with the same name equals none
     * of the shared ones.
     */
    private String m_name;

    public OperatingMode(String name) {
        m_name = name;
    }

    /** The name the mode was created with, e.g. "editonly". */
    public String getName() {
        return m_name;
    }

    public String toString() {
        return m_name;
    }
}
