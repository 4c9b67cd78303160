package mellevex.filters;

import mellevex.exception.IMException;

/**
 * Parsed search-style filter string: its parts and whether it is negated.
 */
public class IMFilterString {

    public static boolean isFilterSearchStyle(String filterString) {
        throw new UnsupportedOperationException("gap");
    }

    public void parseFilterString(String filterString) throws IMException {
        throw new UnsupportedOperationException("gap");
    }

    public IMFilterStringPart[] getFilterStringParts() {
        throw new UnsupportedOperationException("gap");
    }

    public boolean isNegated() {
        throw new UnsupportedOperationException("gap");
    }
}
