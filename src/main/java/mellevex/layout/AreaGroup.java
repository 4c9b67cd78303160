package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.layout.validator.Validator;

import java.io.BufferedReader;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * Layout part grouping child parts into an area; may repeat its children over a record source.
 */
public class AreaGroup extends LayoutPart {

    public AreaGroup(LayoutPart parent) {
        // valid properties: later work
        super(parent, null);
    }

    public SourcePointer getRepeatType() {
        throw new UnsupportedOperationException("gap");
    }

    public int getRepeatPosition() {
        throw new UnsupportedOperationException("gap");
    }

    public String getType() {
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

    public String generateXML(String indentStr) {
        throw new UnsupportedOperationException("gap");
    }

    public String getHtml(String indent, OperatingMode mode, LayoutDataSource data, String url) {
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
