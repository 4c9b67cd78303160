package mellevex.filters;

/**
 * One part (a single search value) of a filter string.
 */
public class IMFilterStringPart {

    private IMFilterString m_filterString;

    public IMFilterStringPart(IMFilterString filterString) {
        m_filterString = filterString;
    }

    public String getContent(boolean flag1, boolean flag2) {
        throw new UnsupportedOperationException("gap");
    }

    public void setContent(String content) {
        throw new UnsupportedOperationException("gap");
    }
}
