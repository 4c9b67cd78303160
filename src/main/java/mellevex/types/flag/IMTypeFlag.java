package mellevex.types.flag;

import mellevex.types.IMType;

/**
 * Base of the flag types (a value is a set of one-character flags).
 */
public class IMTypeFlag extends IMType {
}
