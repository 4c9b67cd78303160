package mellevex.types.date;

import mellevex.types.IMType;

/**
 * Date-and-time type: a value "DATE_TIME" (DICOM DA and TM joined by '_') shown as the date of
 * the DA type followed by the time of the TM type.
 */
public class IMTypeDA_TM extends IMTypeDate {

    public String displayText(String value) {
        if (value == null)
            return "";
        // Splits at the first '_': "A_B_C" gives date "A" and time "B_C".
        int us = value.indexOf('_');
        if (us < 0)
            return displayTextFromTypes(value, null);
        return displayTextFromTypes(value.substring(0, us), value.substring(us + 1));
    }

    /** The date (DA) and time (TM) shown together; a missing part is left out. */
    public String displayTextFromTypes(String date, String time) {
        // The DA and TM types are looked up on each call; getTypeFor returns cached instances.
        String d = IMType.getTypeFor("DA").displayText(date);
        String t = IMType.getTypeFor("TM").displayText(time);
        if (d.length() == 0)
            return t;
        if (t.length() == 0)
            return d;
        return d + " " + t;
    }
}
