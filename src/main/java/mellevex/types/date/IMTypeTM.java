package mellevex.types.date;

import mellevex.exception.IMException;
import mellevex.types.IMType;

/**
 * Time (TM) type.
 */
public class IMTypeTM extends IMType {

    public static String checkAndFill(String inp, String dft, boolean mandatory) throws IMException {
        throw new UnsupportedOperationException("gap");
    }
}
