package mellevex.layout.macro.input;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;

/**
 * Base of the macros rendering an input field for the data source field their content property
 * names.
 */
public abstract class InputMacro extends Macro {

    public static final String CONTENT = "content";

    public InputMacro(LayoutPart parent) {
        // any property is accepted: the input macros read options of their own
        super(parent, null);
    }

    /** Reports the field of the content property. */
    public void checkMandatory(Validator validator) {
        String content = getProperty(CONTENT);
        // Without a content property, nothing is reported.
        if (content == null) return;
        try {
            validator.fieldPresent(new FieldPointer(this, content).m_sfieldID);
        } catch (Exception e) {
            validator.fieldPresent(content);
        }
    }
}
