package mellevex.layout.macro.input;

import mellevex.layout.LayoutPart;
import mellevex.layout.macro.Macro;

/**
 * Base of the macros rendering an input field for a data source field.
 */
public abstract class InputMacro extends Macro {

    public InputMacro(LayoutPart parent) {
        // valid properties: later work
        super(parent, null);
    }
}
