package mellevex.filters;

/**
 * Filter box with a search text and a selection of values.
 */
public class IMFilterSearchSelect extends IMFilter {

    public IMFilterSearchSelect(int filterMode) {
        super(filterMode);
    }
}
