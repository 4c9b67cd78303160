package mellevex.util;

import java.util.ResourceBundle;

/**
 * A ResourceBundle.Control that reads .properties bundles as UTF-8: since Java 9 the default
 * control does so (PropertyResourceBundle reads UTF-8), so this one keeps its behaviour.
 */

public class UTF8Control extends ResourceBundle.Control {
}
