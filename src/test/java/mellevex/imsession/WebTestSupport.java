/*
 * Fakes the servlet request and JSP writer that a page uses, and adds or removes rows of the users
 * table, so tests can build sessions and results without a servlet container. request returns a
 * dynamic proxy whose answers come from one parameter map, which also carries headers and the
 * request URI. writer forwards all output to a plain Writer. addUser loads the schema before
 * writing its row, so it can be the first database call a test makes.
 */
package mellevex.imsession;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

/** Test-side stand-ins for a page's request and output, and users table rows (no container needed). */
public class WebTestSupport {

    /** A request of the signed-in user with the given parameters; header "User-Agent" from params key "User-Agent" if given. */
    public static HttpServletRequest request(String user, Map<String, String[]> params) {
        // A null map is replaced by an empty one, so every lookup below can call containsKey or
        // get without a null check. A map the caller passes in is used as is, so the caller's
        // later changes to it show through.
        Map<String, String[]> p = params == null ? new HashMap<>() : params;
        // Each request object gets its own attribute map, shared only by its getAttribute and
        // setAttribute.
        Map<String, Object> attrs = new HashMap<>();
        return (HttpServletRequest) Proxy.newProxyInstance(WebTestSupport.class.getClassLoader(),
            new Class<?>[] {HttpServletRequest.class}, (proxy, m, a) -> {
                switch (m.getName()) {
                case "getRemoteUser": return user;
                // Only the first value of a parameter is returned, so every array in the map must
                // hold at least one element.
                case "getParameter": return p.containsKey(a[0]) ? p.get(a[0])[0] : null;
                case "getParameterValues": return p.get(a[0]);
                case "getParameterMap": return p;
                case "getParameterNames": return Collections.enumeration(p.keySet());
                // Headers share the parameter map: putting "User-Agent" into params sets both a
                // parameter and the header of that name.
                case "getHeader": return p.containsKey(a[0]) ? p.get(a[0])[0] : null;
                case "getServerName": return "localhost";
                case "getServerPort": return 80;
                case "getScheme": return "http";
                case "getMethod": return "POST";
                case "getContextPath": return "";
                // A "URI" entry in params overrides the default path /test.jsp.
                case "getRequestURI": return p.containsKey("URI") ? p.get("URI")[0] : "/test.jsp";
                case "getQueryString": return null;
                case "getAttribute": return attrs.get(a[0]);
                case "setAttribute": attrs.put((String) a[0], a[1]); return null;
                // hashCode, equals and toString also reach this handler, so they are answered
                // explicitly; identity semantics let the proxy work as a map key.
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == a[0];
                case "toString": return "test request of " + user;
                // Any other method returns null. A method with a primitive return type would then
                // make the proxy throw NullPointerException, so such a method needs its own case,
                // as getServerPort has.
                default: return null;
                }
            });
    }

    /** A JspWriter that appends everything to w. */
    public static JspWriter writer(Writer w) {
        // The writer has buffer size 0 and autoFlush off; every write goes straight to w. That is
        // why getRemaining reports 0 and the clear methods do nothing.
        return new JspWriter(0, false) {
            public void write(char[] c, int off, int len) throws IOException { w.write(c, off, len); }
            public void newLine() throws IOException { w.write("\n"); }
            public void print(boolean b) throws IOException { w.write(String.valueOf(b)); }
            public void print(char c) throws IOException { w.write(c); }
            public void print(int i) throws IOException { w.write(String.valueOf(i)); }
            public void print(long l) throws IOException { w.write(String.valueOf(l)); }
            public void print(float f) throws IOException { w.write(String.valueOf(f)); }
            public void print(double d) throws IOException { w.write(String.valueOf(d)); }
            public void print(char[] s) throws IOException { w.write(s); }
            // String.valueOf writes a null String as "null" instead of failing.
            public void print(String s) throws IOException { w.write(String.valueOf(s)); }
            public void print(Object o) throws IOException { w.write(String.valueOf(o)); }
            public void println() throws IOException { newLine(); }
            public void println(boolean x) throws IOException { print(x); newLine(); }
            public void println(char x) throws IOException { print(x); newLine(); }
            public void println(int x) throws IOException { print(x); newLine(); }
            public void println(long x) throws IOException { print(x); newLine(); }
            public void println(float x) throws IOException { print(x); newLine(); }
            public void println(double x) throws IOException { print(x); newLine(); }
            public void println(char[] x) throws IOException { print(x); newLine(); }
            public void println(String x) throws IOException { print(x); newLine(); }
            public void println(Object x) throws IOException { print(x); newLine(); }
            public void clear() { }
            public void clearBuffer() { }
            public void flush() throws IOException { w.flush(); }
            // close only flushes, so w stays open and the test can still read it afterwards.
            public void close() throws IOException { w.flush(); }
            public int getRemaining() { return 0; }
        };
    }

    /** Loads the schema and (re)creates the users table row id with the given RIGHTS. */
    public static void addUser(String id, String rights) throws Exception {
        // Loading the schema first makes sure the users table exists; the schema may be loaded
        // again on a database that already holds it.
        SchemaTest.loadSchema();
        // Removing the row first turns the insert into a replace, so a test can call addUser twice
        // for one id with different rights.
        removeUser(id);
        // The table name comes from ACCESSTBL and the values are bound; a null rights value stores
        // NULL in RIGHTS.
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement("INSERT INTO " + IMEnvBase.getEnv("ACCESSTBL") + " (ID, USERNAME, RIGHTS) VALUES (?, ?, ?)")) {
            ps.setString(1, id);
            ps.setString(2, id);
            ps.setString(3, rights);
            ps.executeUpdate();
        }
    }

    /**
     * Deleting a row that does not exist simply affects no rows, so this can run in cleanup
     * whether or not addUser ran.
     */
    public static void removeUser(String id) throws Exception {
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement("DELETE FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID=?")) {
            ps.setString(1, id);
            ps.executeUpdate();
        }
    }
}
