package mellevex.filters;

/**
 * Filter box with a search text: the base box of IMFilter (text with strictness and negation
 * checkboxes).
 */
public class IMFilterSearch extends IMFilter {

    /**
     * Input and processing are inherited unchanged from IMFilter.
     */
    public IMFilterSearch(int filterMode) {
        super(filterMode);
    }
}
