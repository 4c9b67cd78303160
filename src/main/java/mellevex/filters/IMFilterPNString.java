package mellevex.filters;

import mellevex.exception.IMException;

/**
 * Parsed person-name filter string: parts per name component, strictness and negation.
 */
public class IMFilterPNString extends IMFilterString {

    public int m_globalStrictness;

    public boolean m_isGloballyNegated;

    public static boolean isFilterPNStyle(String filterString) {
        throw new UnsupportedOperationException("gap");
    }

    public void parseFilterString(String filterString) throws IMException {
        throw new UnsupportedOperationException("gap");
    }

    public boolean isRestrictive(int part) {
        throw new UnsupportedOperationException("gap");
    }

    public IMFilterStringPart[] getFilterStringParts(int part) {
        throw new UnsupportedOperationException("gap");
    }

    public void setNegated(boolean negated) {
        throw new UnsupportedOperationException("gap");
    }

    public void setStrict(int strictness) {
        throw new UnsupportedOperationException("gap");
    }

    public void addFilterStringPart(int part, IMFilterStringPart stringPart) {
        throw new UnsupportedOperationException("gap");
    }

    public String generateFilterString() {
        throw new UnsupportedOperationException("gap");
    }
}
