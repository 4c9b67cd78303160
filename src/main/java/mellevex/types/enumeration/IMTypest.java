package mellevex.types.enumeration;

/**
 * Status (st) type: display texts of the status codes.
 */
public class IMTypest extends IMTypeEnum {

    public String display(String value) {
        throw new UnsupportedOperationException("gap");
    }
}
