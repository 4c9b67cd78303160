package mellevex.types.string;

import mellevex.types.IMType;

/**
 * Plain string type: the value shown as it is. Its display (displayField HTML-encodes the text),
 * input (text box with the old value in inputOldValue) and search filter are IMType's own, the
 * behaviour every other type starts from.
 */
public class IMTypeString extends IMType {
}
