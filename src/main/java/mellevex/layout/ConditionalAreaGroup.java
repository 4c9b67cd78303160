package mellevex.layout;

/**
 * Area group rendered only when its condition holds.
 */
public class ConditionalAreaGroup extends AreaGroup {

    public ConditionalAreaGroup(LayoutPart parent) {
        super(parent);
    }
}
