package mellevex.types.flag;

/**
 * Tree of the user rights, rendered as the rights input of IMTypeur.
 */
public class RightsTree {

    private IMTypeur m_type;

    private boolean m_forConv;

    public RightsTree(IMTypeur type, boolean forConv) {
        m_type = type;
        m_forConv = forConv;
    }

    public void removeRight(String right, boolean flag) {
        throw new UnsupportedOperationException("gap");
    }

    public String toHTML(String value, String fieldName) {
        throw new UnsupportedOperationException("gap");
    }
}
