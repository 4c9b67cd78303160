package mellevex.types.date;

import mellevex.exception.IMException;
import mellevex.types.IMType;
import mellevex.util.Helper;

/**
 * Time (TM) type: values HHMMSS[.ffffff] shown as HH:MM:SS; also checks the two-digit parts of
 * date and time inputs.
 */
public class IMTypeTM extends IMType {

    /**
     * Checks one two-digit input part (day, month, hour, ...): one digit is padded with a leading
     * 0, two digits stay; an empty part gives dft when mandatory, else "". Anything else (letters,
     * more than two digits) is an IMException.
     */
    public static String checkAndFill(String inp, String dft, boolean mandatory) throws IMException {
        // A null input counts as empty, so a missing optional part gives "" and a missing
        // mandatory part gives dft.
        String s = inp == null ? "" : inp.trim();
        if (s.length() == 0)
            return mandatory ? dft : "";
        if (s.length() > 2 || !Helper.containsOnly(s, "0..9"))
            throw new IMException("Invalid value: " + inp);
        // A single digit is padded, e.g. "7" gives "07".
        return s.length() == 1 ? "0" + s : s;
    }

    public String displayText(String value) {
        if (value == null)
            return "";
        String v = value.trim();
        int dot = v.indexOf('.');
        // The fraction is dropped before the check, so "123045.5" shows as "12:30:45".
        if (dot >= 0)
            v = v.substring(0, dot);
        // Only digit strings are DICOM times; anything else is shown as it is.
        if (v.length() < 2 || v.length() > 6 || v.length() % 2 != 0 || !Helper.containsOnly(v, "0..9"))
            return value;
        StringBuilder sb = new StringBuilder(8);
        // Digits are written in pairs joined by ':', e.g. "1230" gives "12:30".
        for (int i = 0; i < v.length(); i += 2) {
            if (i > 0)
                sb.append(':');
            sb.append(v, i, i + 2);
        }
        // "HH" alone is shown as a full hour.
        if (v.length() == 2)
            sb.append(":00");
        return sb.toString();
    }
}
