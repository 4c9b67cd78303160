package mellevex.layout;

/**
 * Element rendering a time line (timeline tag).
 */
public class TimeLine extends Element {

    public TimeLine(LayoutPart parent) {
        super(parent);
    }
}
