package mellevex.types.date;

/**
 * Date-and-time type (a DA value together with a TM value).
 */
public class IMTypeDA_TM extends IMTypeDate {

    public String displayTextFromTypes(String date, String time) {
        throw new UnsupportedOperationException("gap");
    }
}
