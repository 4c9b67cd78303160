package mellevex.types.enumeration;

import mellevex.types.IMType;

/**
 * Base of the enumerated types (a fixed list of values).
 */
public class IMTypeEnum extends IMType {
}
