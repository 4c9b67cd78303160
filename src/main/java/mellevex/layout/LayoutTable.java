package mellevex.layout;

/**
 * Layout part rendering its children as a table (tags reporttable and layouttable).
 */
public class LayoutTable extends AreaGroup {

    public LayoutTable(LayoutPart parent) {
        super(parent);
    }
}
