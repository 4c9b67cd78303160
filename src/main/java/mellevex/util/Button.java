package mellevex.util;

import mellevex.imsession.IMSession;

/** A button of a page or MessageBox: ready HTML, or a link with localized label and hint. */

public class Button
{
    private String m_html;
    private String m_url;
    private String m_labelKey;
    private String m_hintKey;

    /** A button given as ready HTML. */
    public Button(String html)
    {
        m_html = html;
    }

    /** A link button; label and hint are message keys. */
    public Button(String url, String labelKey, String hintKey)
    {
        m_url = url;
        m_labelKey = labelKey;
        m_hintKey = hintKey;
    }

    /** The HTML of the button; the url is written as given, the label and hint in the current locale. */
    String getHtml()
    {
        // Ready HTML wins; the label and hint keys are not used then.
        if ( m_html != null )
            return m_html;
        // With no hint key, or an empty message, the title attribute is left out.
        String hint = m_hintKey == null ? "" : LocalizedMessage.getSimpleMessage( m_hintKey );
        return "<a href=\"" + m_url + "\"" + ( hint.length() > 0 ? " title=\"" + Helper.htmlEncode( hint ) + "\"" : "" )
            + ">" + Helper.htmlEncode( LocalizedMessage.getSimpleMessage( m_labelKey ) ) + "</a>";
    }

    /**
     * JavaScript writing the image img (width, height, extra attributes; 0 leaves a size out):
     * a name without a leading "/" is an image of /cases/art/. The attributes are given as they
     * stand inside a double-quoted JavaScript string. Lynx gets the plain image tag.
     */
    public static String getJsImage2(IMSession session, String img, int width, int height, String attributes)
    {
        if ( session != null && session.isLynx() )
        {
            // Lynx gets a .gif path: "logo" becomes /cases/art/logo.gif.
            String src = ( img.startsWith( "/" ) ? img : "/cases/art/" + img ) + ".gif";
            // A width or height of 0 or less is left out; \" from the JavaScript form becomes a
            // plain quote in the tag.
            return "<img src=\"" + src + "\"" + ( width > 0 ? " width=\"" + width + "\"" : "" )
                + ( height > 0 ? " height=\"" + height + "\"" : "" ) + Helper.replace( attributes, "\\\"", "\"" ) + ">";
        }
        // Without a session, or for other browsers, the page's getImageFull script writes the
        // image.
        return "<script language=\"JavaScript\">getImageFull(\"" + img + "\", " + width + ", " + height + ", \""
            + attributes + "\");</script>";
    }
}
