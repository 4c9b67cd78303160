package mellevex.layout.macro;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.validator.Validator;

import java.io.BufferedReader;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

/**
 * Base of the macros: layout parts embedded in an element's content (e.g. input fields).
 */
public abstract class Macro extends LayoutPart {

    public Macro(LayoutPart parent, Map<String,Object> validProps) {
        super(parent, validProps);
    }

    /** Creates the macro(s) of the given signature and adds them to the list. */
    public static void getMacro(String signature, List macros, LayoutPart parent) throws IMException {
        throw new UnsupportedOperationException("gap");
    }

    public String getFocusID(DBLayoutDataSource source) {
        throw new UnsupportedOperationException("gap");
    }

    protected String getFieldUIName(String colid) {
        throw new UnsupportedOperationException("gap");
    }

    public String getStyleClass(OperatingMode mode) {
        throw new UnsupportedOperationException("gap");
    }

    public void check() throws IMException {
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

    public String generateXML(String indentStr) {
        throw new UnsupportedOperationException("gap");
    }

    public String getPropertiesForm(String indentStr, IMSession session) {
        throw new UnsupportedOperationException("gap");
    }

    public void parseXML(String firstLine, BufferedReader xmlDoc) throws IMException {
        throw new UnsupportedOperationException("gap");
    }

    protected boolean isVisible(OperatingMode mode, LayoutDataSource data) {
        throw new UnsupportedOperationException("gap");
    }
}
