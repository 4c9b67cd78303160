package mellevex.layout;

/**
 * Area group repeating its children for each study.
 */
public class StudyElementIterator extends AreaGroup {

    public StudyElementIterator(LayoutPart parent) {
        super(parent);
    }
}
