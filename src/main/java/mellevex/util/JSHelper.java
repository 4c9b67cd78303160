/*
 * Builds HTML and JavaScript snippets as strings: escaped JavaScript string literals, JSON text,
 * script calls that draw buttons and images, and script include tags. jsEncode and toJSON yield
 * text fit for a double-quoted JavaScript string, while protect does the lighter escape used for
 * button labels and hints. Button overloads form chains: short forms pass zero width and height or
 * reuse the alt text as status hint, link forms wrap the button in an anchor, and localized forms
 * look texts up in LocalizedMessage before calling getJsDynamicButton. When sess.isLynx() is true,
 * some helpers return plain text or a submit input instead.
 */
package mellevex.util;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

public class JSHelper 
{
    /**
     * Paths relative to the document root, meant for printJsInclude or getJsInclude, which append
     * them to DOCUMENT_ROOT; each starts with a slash so that join forms a path.
     */
    public static final String TABLESCRIPTS_JS = "/cases/js/TableScripts.js";
    public static final String LAYOUTSCRIPTS_JS = "/cases/js/LayoutScripts.js";
    public static final String JQUERY_JS = "/cases/js/jquery.js";
    public static final String PATIENTFOLDERSCRIPTS_JS = "/cases/js/patientFolderScripts.js";
    public static final String TIMELINESCRIPTS_JS = "/cases/js/TimelineScripts.js";
    public static final String IMTIMELINESCRIPTS_JS = "/cases/js/IMTimelineScripts.js";
    public static final String IMIFRAME_JS = "/cases/js/IMIframe.js";
    public static final String IMPOPUP_JS = "/cases/js/imPopup.js";
    public static final String PASSWD_JS = "/cases/js/passwd.js";
    public static final String RGBCOLOR_JS = "/cases/js/rgbcolor.js";
    public static final String USERRIGHTSSCRIPTS_JS = "/imadmin/js/UserRightsScripts.js";
    public static final String SETTINGSSCRIPTS_JS = "/imadmin/js/SettingsScripts.js";
    public static final String RICHTEXT_JS = "/cases/js/richtext.js";
    
    /**
     * Returns a backslash, the letter u and four lowercase hex digits for c, padding with leading
     * zeros: 0x3A9 gives hex 3a9, padded to 03a9. Only chars above 255 reach it, so at most one
     * zero is added.
     */
    private static String jsEncode(char c)
    {
        String x16 = Integer.toHexString(c);
        while (x16.length() < 4)
            x16 = "0" + x16;
        
        return "\\u" + x16;
    }
    
    /**
     * Backslash is doubled first so the backslashes added by the later replacements are not
     * doubled again; then double quote, slash and the control chars b, n, f, r, t get backslash
     * escapes. Other control chars and chars 128 to 255 pass through unchanged.
     */
    public static String jsEncode(String text)
    {
        String out = text;
        out = Helper.replace(out, "\\", "\\\\");
        out = Helper.replace(out, "\"", "\\\"");
        out = Helper.replace(out, "/", "\\/");
        out = Helper.replace(out, "\b", "\\b");
        out = Helper.replace(out, "\n", "\\n");
        out = Helper.replace(out, "\f", "\\f");
        out = Helper.replace(out, "\r", "\\r");
        out = Helper.replace(out, "\t", "\\t");
        
        // Walks from the end so that swapping a char for its longer six-char escape does not shift
        // the indexes still to be visited.
        for (int i = out.length() - 1; i >= 0; i--)
        {
            if (out.charAt(i) > 255)
                out = out.substring(0, i) + jsEncode(out.charAt(i)) + out.substring(i + 1);
        }
        
        return out;
    }

    /**
     * Recurses through the value: null becomes null, a JsonObject writes itself, numbers and
     * booleans use toString, and anything else becomes its quoted toString escaped by jsEncode.
     */
    public static String toJSON(Object val)
    {
        if (val == null)
            return "null";
        else if (val instanceof JsonObject)
            return ((JsonObject)val).toJSON();
        else if (val instanceof Collection<?>)
            val = ((Collection<?>)val).toArray();
        // A plain if rather than else if, so the array made from a Collection just above falls
        // into this branch; a primitive array such as int[] is not an Object[] and ends in the
        // quoted string branch.
        if (val instanceof Object[])
        {
            StringBuilder sb = new StringBuilder();
            // Each element gets a leading comma and space, and substring(2) drops the first one: a
            // list of 1 and "a" gives [ 1, "a" ], an empty one gives [].
            for (Object p : (Object[])val)
                sb.append(", " + toJSON(p));
            if (sb.length() > 0)
                return "[ " + sb.substring(2) + " ]";
            return "[]";
        }
        else if (val instanceof Map<?,?>)
        {
            Map<?,?> m = (Map<?,?>)val;
            StringBuilder sb = new StringBuilder();
            // Keys go through toJSON too, so an Integer key 5 is written bare as 5 : value while a
            // String key is quoted.
            for (Object k : m.keySet())
                sb.append(", " + toJSON(k) + " : " + toJSON(m.get(k)));
            if (sb.length() > 0)
                return "{ " + sb.substring(2) + " }";
            return "{}";
        }
        else if (val instanceof Number || val instanceof Boolean)
            return val.toString();
        else
            return "\"" + jsEncode(val.toString()) + "\"";
    }

    /**
     * Backslash goes first so the added escapes are not doubled; apostrophes become backquotes so
     * the text can sit in the single-quoted ws('...') argument the button helpers build. Line
     * breaks are left as they are.
     */
    public static String protect(String ret)
    {
        ret = Helper.replace(ret, "\\", "\\\\");
        ret = Helper.replace(ret, "\"", "\\\"");
        ret = Helper.replace(ret, "'", "`");
        
        return ret;
    }
    
    public static String getJsImage( IMSession sess, String img, String hint )
    {
        return getJsImage(sess, img, 0, 0, hint);
    }
    
    /**
     * The hint goes into alt and title with backslash-escaped quotes, as text inside a JavaScript
     * string; it is not run through protect here.
     */
    public static String getJsImage( IMSession sess, String img, int w, int h, String hint )
    {
        return Button.getJsImage2(sess, img, w, h, " alt=\\\"" + hint + "\\\" " + "title=\\\"" + hint + "\\\"");
    }
    
    public static String getJsImageLink( IMSession sess, String url, String img, String hint )
    {
        return getJsImageLink(sess, url, img, 0, 0, hint);
    }
    
    public static String getJsImageLink( IMSession sess, String url, String img, int w, int h, String hint )
    {
        StringBuffer bf = new StringBuffer();
        bf.append( "<a href=\"JavaScript:" + url + "\">" );
        
        bf.append(getJsImage(sess, img, w, h, hint));
        
        bf.append( "</a>" );
        return bf.toString();
    }
    
    public static String getJsButton( IMSession sess, String btn, String hint )
    {
        return getJsButton(sess, btn, 0, 0, hint, hint);
    }
    
    public static String getJsButton( IMSession sess, String btn, int w, int h, String alt )
    {
        return getJsButton(sess, btn, w, h, alt, alt);
    }
    
    /**
     * For btn ok, w 20, h 10, alt Save and a null statusHint the script calls getButtonFull("ok",
     * 20, 10, " alt=\"Save\" title=\"Save\""); a null statusHint leaves out onMouseOver, and btn
     * itself is not escaped. When sess.isLynx() is true, btn is returned bare.
     */
    public static String getJsButton( IMSession sess, String btn, int w, int h, String alt, String statusHint )
    {
        if (!sess.isLynx())
            return "<script language=\"JavaScript\">getButtonFull(\"" + btn + "\", " + w + ", " + h + ", " + 
                "\" alt=\\\"" + protect(alt) + "\\\" title=\\\"" + protect(alt) + "\\\"" +
                (statusHint != null ? " onMouseOver=\\\"ws('" + protect(statusHint) + "'); return true;\\\"" : "") + 
                "\");</script>";
        else
            return btn;
    }
    
    public static String addJsButtonTo( IMSession sess, String to, String btn, int w, int h, String alt, String statusHint )
    {
        if (!sess.isLynx())
            return "<script language=\"JavaScript\">addButtonFullTo(\"" + to + "\", \"" + btn + "\", " + w + ", " + h + ", " + 
                "\" alt=\\\"" + protect(alt) + "\\\" title=\\\"" + protect(alt) + "\\\"" +
                (statusHint != null ? " onMouseOver=\\\"ws('" + protect(statusHint) + "'); return true;\\\"" : "") + 
                "\");</script>";
        else
            return btn;
    }
    
    public static String getJsButtonLink( IMSession sess, String url, String btn, int w, int h, String alt )
    {
        return JSHelper.getJsButtonLink(sess, url, btn, w, h, alt, alt);
    }
    
    public static String getJsButtonLink( IMSession sess, String url, String btn, int w, int h, String alt, String statusHint )
    {
        // Prefixes JavaScript: so the anchor runs url as script; getJsButtonSLink puts its url
        // into href as given.
        return JSHelper.getJsButtonSLink(sess, "JavaScript:" + url, btn, w, h, alt, statusHint);
    }
    
    public static String getJsButtonSLink( IMSession sess, String url, String btn, int w, int h, String alt )
    {
        return getJsButtonSLink(sess, url, btn, w, h, alt, alt);
    }
    
    public static String getJsButtonSLink( IMSession sess, String url, String btn, int w, int h, String alt, String statusHint )
    {
        StringBuffer bf = new StringBuffer();
        bf.append( "<a href=\"" + url + "\">" );
        
        bf.append(JSHelper.getJsButton(sess, btn, w, h, alt, statusHint));
        
        bf.append( "</a>" );
        return bf.toString();
    }
    
    public static String getJsSafeButtonSLink( IMSession sess, String url, String btn, int w, int h, String alt )
    {
        return getJsSafeButtonSLink(sess, url, btn, w, h, alt, alt);
    }
    
    public static String getJsSafeButtonSLink( IMSession sess, String url, String btn, int w, int h, String alt, String statusHint )
    {
        StringBuffer bf = new StringBuffer();
        // The id joins lnk., the time in milliseconds and Helper.getCounter(); it is written on
        // the anchor and passed to addJsButtonTo, so the script refers to this anchor.
        String id = "lnk." + System.currentTimeMillis() + "." + Helper.getCounter();
        
        bf.append( "<a href=\"" + url + "\" id=\"" + id + "\">" );
        
        bf.append(addJsButtonTo(sess, id, btn, w, h, alt, statusHint));
        
        bf.append( "</a>" );
        return bf.toString();
    }

    public static String getJsLocalizedButton( String btn, String defaultAlt, boolean enabled )
    {
        return getJsLocalizedButton(btn, defaultAlt, enabled, null);
    }
    
    public static String getJsDynamicButton( String btn, String alt, boolean enabled )
    {
        return getJsDynamicButton(btn, alt, enabled, null);
    }
    
    public static String getJsLocalizedButton( String btn, String defaultAlt, boolean enabled, Properties rparams )
    {   
        return getJsLocalizedButton(btn, defaultAlt, enabled, rparams, true);
    }
    
    /**
     * The label is localized and URL-encoded as UTF-8, so Save all becomes Save+all, while
     * defaultAlt is only localized; an unknown key makes getSimpleMessage throw
     * MissingResourceException.
     */
    public static String getJsLocalizedButton( String btn, String defaultAlt, boolean enabled, Properties rparams, boolean wrap )
    {
        try
        {
            btn = URLEncoder.encode(LocalizedMessage.getSimpleMessage(btn), "UTF-8");
            defaultAlt = LocalizedMessage.getSimpleMessage(defaultAlt);
            return getJsDynamicButton(btn, defaultAlt, enabled, rparams, wrap);
        }
        catch (UnsupportedEncodingException e)
        {
             throw new RuntimeException("UTF-8 encoding not supported by URLEncoder.");
        }
    }
    
    public static String getJsDynamicButton( String btn, String alt, boolean enabled, Properties rparams )
    {   
        return getJsDynamicButton(btn, alt, enabled, rparams, true);
    }
    
    /**
     * Each rparams entry becomes key="value" with the value passed through Helper.htmlEncode and
     * the key as given; Properties iteration does not follow insertion order, so attribute order
     * may vary.
     */
    public static String getJsDynamicButton( String btn, String alt, boolean enabled, Properties rparams, boolean wrap )
    {
        StringBuilder ex = new StringBuilder("");
        
        if (rparams != null)
        {
            for (Object tmp : rparams.keySet())
            {
                String key = tmp.toString();
                String value = Helper.htmlEncode(rparams.getProperty(key));
                ex.append(" " + key + "=\"" + value + "\"");    
            }
        }
        
        // wrap true gives a whole script tag ending in a newline, wrap false only the statement:
        // btn Save, alt Go, null rparams and enabled false give writeDynamicButton("Save", "Go",
        // "", false);
        if (wrap)
            return "<SCRIPT language=\"JavaScript\">" + 
                "writeDynamicButton(" +
                    "\"" + protect(btn) + "\", " +
                    "\"" + protect(alt) + "\", " +
                    "\"" + protect(ex.toString()) + "\", " +
                    enabled + 
                ");" +
            "</SCRIPT>\n";
        else
            return "writeDynamicButton(" +
                    "\"" + protect(btn) + "\", " +
                    "\"" + protect(alt) + "\", " +
                    "\"" + protect(ex.toString()) + "\", " +
                    enabled + 
                ");";
    }
    
    /**
     * btn is localized and encoded before the branch, so an unknown key throws in both branches
     * although the Lynx branch uses only name and value; name and value go in unescaped.
     */
    public static String getJsInputLocalizedButton( IMSession sess, String btn, String name, String value )
    {
        try
        {
            btn = URLEncoder.encode(LocalizedMessage.getSimpleMessage(btn), "UTF-8");
            if (!sess.isLynx())
                return "<script language=\"JavaScript\">" + 
                        "getInputLocalizedButton(" +
                            "\"" + btn + "\", " +
                            "\"" + name + "\", " +
                            "\"" + value + "\"" + 
                        ");" +
                    "</script>";
            else
                return "<input type=\"submit\" name=\"" + name + "\" value=\"" + value + "\">";
        }
        catch (UnsupportedEncodingException e)
        {
             throw new RuntimeException("UTF-8 encoding not supported by URLEncoder.");
        }
    }
    
    public static String getJSVarDef( String name, String value )
    {
        return "<SCRIPT language=\"JavaScript\">" + getPureJSVarDef(name, value) + "</SCRIPT>\n";
    }
    
    /**
     * value sits between double quotes as given, so quotes, backslashes and line breaks must
     * already be escaped, for example by jsEncode.
     */
    public static String getPureJSVarDef( String name, String value )
    {
        return "var " + name + "=\"" + value + "\";";
    }
    
    /**
     * Throws RuntimeException when DOCUMENT_ROOT plus url names no existing file; the ver query
     * carries the file's modification time, so the URL changes whenever the file does and a
     * browser cache keyed on the URL fetches the new script.
     */
    public static void printJsInclude( Writer w, String url ) throws IOException
    {
        File js = new File(IMEnvBase.getEnv("DOCUMENT_ROOT") + url);
        
        if (!js.exists())
            throw new RuntimeException("Invalid JS include: " + url);
        
        w.write("<script language=\"JavaScript\" src=\"" + url + "?ver=" + js.lastModified() + "\"></script>\n");
    }
    
    public static String getJsInclude( String url ) throws IOException
    {
        StringWriter w = new StringWriter();
        printJsInclude(w, url);
        return w.toString();
    }
}
