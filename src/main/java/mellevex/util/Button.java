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

    /** JavaScript writing the image img (width, height, extra attributes). */
    public static String getJsImage2(IMSession session, String img, int width, int height, String attributes)
    {
        throw new UnsupportedOperationException("gap");
    }
}
