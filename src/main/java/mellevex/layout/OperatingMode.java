package mellevex.layout;

/**
 * Mode in which a layout is rendered (viewing, editing, print-friendly, XML editing, ...).
 */
public class OperatingMode {

    private String m_name;

    public OperatingMode(String name) {
        m_name = name;
    }
}
