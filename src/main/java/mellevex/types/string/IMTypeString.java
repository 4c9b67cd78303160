package mellevex.types.string;

import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.types.IMType;

import java.util.Properties;

/**
 * Plain string type.
 */
public class IMTypeString extends IMType {

    public String displayField(String value, String expression, Result rsObj, Properties props, IMSession session) {
        throw new UnsupportedOperationException("gap");
    }

    public String inputOldValue(String fieldName, String value, boolean emptyInit) {
        throw new UnsupportedOperationException("gap");
    }
}
