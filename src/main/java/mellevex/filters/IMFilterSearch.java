package mellevex.filters;

/**
 * Filter box with a search text.
 */
public class IMFilterSearch extends IMFilter {

    public IMFilterSearch(int filterMode) {
        super(filterMode);
    }
}
