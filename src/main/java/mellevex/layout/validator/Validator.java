package mellevex.layout.validator;

/**
 * Called by LayoutPart.checkMandatory when a mandatory column is missing from a layout.
 */
public class Validator {
}
