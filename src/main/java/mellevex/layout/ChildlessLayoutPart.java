package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.validator.Validator;

import java.io.BufferedReader;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

/**
 * Base of the layout parts that have no children (e.g. RadarElement).
 */
public abstract class ChildlessLayoutPart extends LayoutPart {

    public ChildlessLayoutPart(LayoutPart parent, Map<String,Object> validProps) {
        super(parent, validProps);
    }

    public String generateXML(String indentStr, String tag) {
        throw new UnsupportedOperationException("gap");
    }

    public void parseXML(String firstLine, BufferedReader xmlDoc, String tag) throws IMException {
        throw new UnsupportedOperationException("gap");
    }

    public void checkErrorMessages() throws IMException {
        throw new UnsupportedOperationException("gap");
    }

    public void checkMandatory(Validator validator) {
        throw new UnsupportedOperationException("gap");
    }

    public LayoutPart clone(LayoutPart parent)
        throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
        throw new UnsupportedOperationException("gap");
    }

    public void init() throws IMException {
        throw new UnsupportedOperationException("gap");
    }

    public List<LayoutPart> getChildren() {
        throw new UnsupportedOperationException("gap");
    }

    public void addChild(String location, String layoutType, IMRequest req) throws IMException {
        throw new UnsupportedOperationException("gap");
    }

    public void removeChild(String id) throws IMException {
        throw new UnsupportedOperationException("gap");
    }

    public void fwdChild(String id) throws IMException {
        throw new UnsupportedOperationException("gap");
    }

    public void bckChild(String id) throws IMException {
        throw new UnsupportedOperationException("gap");
    }

    public String getHtml(String indent, OperatingMode mode, LayoutDataSource data, String url) {
        throw new UnsupportedOperationException("gap");
    }
}
