package mellevex.types.enumeration;

import mellevex.util.LocalizedMessage;

import java.util.MissingResourceException;

/**
 * Status (st) type: the main status codes 50, 60, 80 and 100 shown as their names (Created,
 * Recorded, Transcribed, Approved); other values are shown as they are.
 */
public class IMTypest extends IMTypeEnum {

    public String display(String value) {
        if (value == null)
            return "";
        // Codes are looked up trimmed, yet an unknown code is returned untrimmed.
        String id = IMTypesi.MAIN_STATUS_2_STATUS_ID.get(value.trim());
        if (id == null)
            return value;
        try {
            // Without a message for the status, its id is shown instead of failing.
            return LocalizedMessage.getSimpleMessage("STATUS_" + id);
        } catch (MissingResourceException e) {
            return id;
        }
    }

    public String displayText(String value) {
        return display(value);
    }
}
