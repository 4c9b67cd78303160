package mellevex.types.date;

import mellevex.types.IMType;

/**
 * Base of the date types.
 */
public class IMTypeDate extends IMType {
}
