package mellevex.layout;

/**
 * Area group shown as one tab of a tabbed layout.
 */
public class TabArea extends AreaGroup {

    public TabArea(LayoutPart parent) {
        super(parent);
    }
}
