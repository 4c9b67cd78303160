package mellevex.layout.cache;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache of parsed layouts. The layout of a type for a user is the user's saved copy
 * ($USERS_DATA/&lt;user&gt;/layouts/&lt;type&gt;.xml), else the shipped default (classpath
 * mellevex/layout/defaults/&lt;type&gt;.xml). Each caller gets its own copy of the cached tree.
 */
public class LayoutCache {

    /** classpath folder of the shipped default layouts */
    public static final String DEFAULTS = "/mellevex/layout/defaults/";

    /** parsed layouts by file or resource, with the modification time they were read at */
    private static final Map<String,Object[]> s_cache = new HashMap<String,Object[]>();

    /**
     * @return a copy of the layout of the type for the session's user
     * @throws IMException for an unknown layout type, a layout that cannot be read or parsed
     */
    public static LayoutRoot getSystemLayout(IMSession session, String layoutType) throws IMException {
        File userFile = getUserLayoutFile(session, layoutType);
        LayoutRoot cached;
        // The user's copy wins only when it exists as a regular file. Otherwise the shipped
        // default is used.
        if (userFile != null && userFile.isFile()) {
            // The cache is keyed by path with the file's modification time, so a changed file is
            // parsed again.
            cached = getCached(userFile.getPath(), userFile.lastModified(), layoutType, null, userFile);
        } else {
            URL url = LayoutCache.class.getResource(DEFAULTS + layoutType + ".xml");
            if (url == null) throw new IMException("No layout of type " + layoutType + " is available.");
            // Resources are cached with time 0, so they are parsed once and then kept.
            cached = getCached(url.toString(), 0, layoutType, url, null);
        }
        try {
            // Each caller gets a clone, so its changes never reach the cached tree shared by all
            // callers.
            return (LayoutRoot)cached.clone(null);
        } catch (Exception e) {
            throw new IMException("Copying the layout " + layoutType + " failed: " + e);
        }
    }

    /**
     * @return the file of the user's copy of the layout type, null when the session has no user
     * @throws IMException for a layout type that is not offered
     */
    public static File getUserLayoutFile(IMSession session, String layoutType) throws IMException {
        // Only types in LAYOUTTYPES are accepted, and null counts as unknown.
        if (layoutType == null || !LayoutPart.LAYOUTTYPES.contains(layoutType))
            throw new IMException("Unknown layout type: " + layoutType);
        String user = session == null ? null : session.getRegID();
        // A user ID containing '/' or starting with '.' gets no file. So the file always lies in
        // one user folder below USERS_DATA.
        if (user == null || user.length() == 0 || user.indexOf('/') >= 0 || user.startsWith(".")) return null;
        return new File(IMEnvBase.getEnv("USERS_DATA") + "/" + user + "/layouts/" + layoutType + ".xml");
    }

    /**
     * Writes the layout as the session user's copy of its type (generateXML).
     * @return the file written
     */
    public static File saveUserLayout(IMSession session, LayoutRoot layout) throws IMException {
        File file = getUserLayoutFile(session, layout.getLayoutType());
        if (file == null) throw new IMException("Only a signed-in user can save a layout.");
        // This creates the user's layouts folder on the first save.
        file.getParentFile().mkdirs();
        // The file is written as UTF-8, matching the UTF-8 that getCached reads with.
        try (Writer out = new OutputStreamWriter(new java.io.FileOutputStream(file), StandardCharsets.UTF_8)) {
            out.write(layout.generateXML(""));
        } catch (IOException ioe) {
            throw new IMException("Writing " + file + " failed: " + ioe.getMessage());
        }
        layout.setXmlFileName(file.getPath());
        return file;
    }

    /**
     * This is synchronized, so a key is parsed and stored by one thread at a time. The whole read
     * runs under the lock.
     */
    private static synchronized LayoutRoot getCached(String key, long modified, String layoutType,
                                                     URL url, File file) throws IMException {
        Object[] entry = s_cache.get(key);
        // A hit needs the same modification time. An entry with another time is replaced below.
        if (entry != null && ((Long)entry[0]).longValue() == modified) return (LayoutRoot)entry[1];
        LayoutRoot root;
        try (InputStream in = url != null ? url.openStream() : new FileInputStream(file)) {
            root = readLayout(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)), layoutType);
        } catch (IOException ioe) {
            throw new IMException("Reading the layout " + key + " failed: " + ioe.getMessage());
        }
        root.setXmlFileName(file != null ? file.getPath() : url.getPath());
        s_cache.put(key, new Object[] { Long.valueOf(modified), root });
        return root;
    }

    /**
     * Parses a layout of the given type (a type named in the file must match).
     */
    public static LayoutRoot readLayout(BufferedReader reader, String layoutType) throws IMException {
        LayoutRoot root = new LayoutRoot(layoutType);
        try {
            root.parseXML(LayoutPart.readLine(reader), reader);
        } catch (IOException ioe) {
            throw new IMException("Reading the layout failed: " + ioe.getMessage());
        }
        // The type named in the file must match the one asked for, or the layout is refused.
        if (!layoutType.equals(root.getLayoutType()))
            throw new IMException("The layout is of type " + Helper.htmlEncode(root.getLayoutType()) + ", not " + layoutType + ".");
        // init runs only after the type check, on a layout that is kept.
        root.init();
        return root;
    }
}
