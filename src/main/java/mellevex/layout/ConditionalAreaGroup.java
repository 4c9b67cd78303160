package mellevex.layout;

import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Area group rendered only when its condition holds (tag conditionalareagroup): the data source's
 * value of the field the property "field" names equals the property "value" (missing = empty).
 * Without a field it is always shown; XML editing always shows it.
 */
public class ConditionalAreaGroup extends AreaGroup {

    public static final String TAG = "conditionalareagroup";

    public static final String FIELD = "field";
    public static final String VALUE = "value";

    private static final Map<String,Object> CONDPROPS;
    private static final List<String> CONDPROPSLIST;
    static {
        // These are copies, so AreaGroup keeps its own properties. add(2) and add(3) put field and
        // value third and fourth in the form, which needs at least two entries in PROPSLIST when
        // the class loads.
        CONDPROPS = new HashMap<String,Object>(VALIDPROPS);
        CONDPROPSLIST = new ArrayList<String>(PROPSLIST);
        CONDPROPS.put(FIELD, "");
        CONDPROPSLIST.add(2, FIELD);
        CONDPROPS.put(VALUE, "");
        CONDPROPSLIST.add(3, VALUE);
    }

    public ConditionalAreaGroup(LayoutPart parent) {
        super(parent);
    }

    protected String getTagName() {
        return TAG;
    }

    public Map<String,Object> getValidProps() {
        return CONDPROPS;
    }

    protected List<String> getPropsList() {
        return CONDPROPSLIST;
    }

    protected boolean isVisible(OperatingMode mode, LayoutDataSource data) {
        if (!super.isVisible(mode, data)) return false;
        String field = getProperty(FIELD);
        // XML editing ignores the condition so the group and its children can still be edited.
        if (XMLEDITING.equals(mode) || field == null) return true;
        String value;
        try {
            value = data.getValue(new FieldPointer(this, field));
        } catch (Exception e) {
            Helper.ERRORLOG("ConditionalAreaGroup", getID() + ": cannot read " + field + ": " + e);
            return false;
        }
        // A null value and an unset value property both count as "". A group without a value
        // property therefore shows when the field is empty or missing.
        return getProperty(VALUE, "").equals(value == null ? "" : value);
    }
}
