package mellevex.layout;

/**
 * Element rendering an iframe.
 */
public class Iframe extends Element {

    public Iframe(LayoutPart parent) {
        super(parent);
    }
}
