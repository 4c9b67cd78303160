package mellevex.layout;

import mellevex.layout.datasource.pointer.SourcePointer;

/**
 * Area group repeating its children for each study of the data source (tag
 * studyElementIterator), whatever its part type.
 */
public class StudyElementIterator extends AreaGroup {

    public static final String TAG = "studyElementIterator";

    public StudyElementIterator(LayoutPart parent) {
        super(parent);
    }

    protected String getTagName() {
        return TAG;
    }

    /**
     * Each call gives a new TYPESTUDY pointer. The data source's repeat count and pointer for it
     * drive the repetition.
     */
    public SourcePointer getRepeatType() {
        return new SourcePointer(TYPESTUDY);
    }
}
