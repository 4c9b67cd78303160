package mellevex.layout;

/**
 * Element rendering the bar of tabs of the tab areas.
 */
public class TabBar extends Element {

    public TabBar(LayoutPart parent) {
        super(parent);
    }
}
