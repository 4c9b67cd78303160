package mellevex.types.enumeration;

import mellevex.types.IMType;
import mellevex.util.LocalizedMessage;

/**
 * Study main status (STAT, column MAINST) shown as text: 0 or no value is an unread study,
 * "Unviewed" (the text IMTypeCHGD compares with); the status codes are shown by the st type.
 */
public class IMTypeSTAT extends IMTypeEnum {

    public String displayText(String value) {
        // The value is trimmed first, so " 0 " also counts as unread.
        if (value == null || value.trim().length() == 0 || "0".equals(value.trim()))
            return LocalizedMessage.getSimpleMessage("STATUS_UNVIEWED");
        // Other values go to the st type, which shows unknown codes as they are.
        return IMType.getTypeFor("st").displayText(value);
    }
}
