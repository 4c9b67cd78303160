package mellevex.layout;

/**
 * Element read from the timeline tag; its content renders as an element's.
 */
public class TimeLine extends Element {

    public static final String TAG = "timeline";

    public TimeLine(LayoutPart parent) {
        super(parent);
    }

    /**
     * This class adds nothing to Element but the tag it is read and written under.
     */
    protected String getTagName() {
        return TAG;
    }
}
