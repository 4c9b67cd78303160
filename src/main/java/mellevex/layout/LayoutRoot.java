package mellevex.layout;

import mellevex.layout.datasource.LayoutDataSource;

/**
 * Root area of a layout (it has no parent); knows the layout type and the file it was read from.
 */
public class LayoutRoot extends AreaGroup {

    public LayoutRoot() {
        super(null);
    }

    public LayoutRoot getRoot() {
        throw new UnsupportedOperationException("gap");
    }

    public String getLayoutType() {
        throw new UnsupportedOperationException("gap");
    }

    public String getShortXmlFileName() {
        throw new UnsupportedOperationException("gap");
    }

    public boolean shouldStretch() {
        throw new UnsupportedOperationException("gap");
    }

    public String getHtml(String indent, OperatingMode mode, LayoutDataSource data) {
        throw new UnsupportedOperationException("gap");
    }
}
