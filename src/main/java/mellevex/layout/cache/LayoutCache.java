package mellevex.layout.cache;

import mellevex.imsession.IMSession;
import mellevex.layout.LayoutRoot;

/**
 * Cache of parsed layouts.
 */
public class LayoutCache {

    public static LayoutRoot getSystemLayout(IMSession session, String layoutType) {
        throw new UnsupportedOperationException("gap");
    }
}
