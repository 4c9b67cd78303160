package mellevex.util;

import javax.servlet.jsp.JspWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** An HTML message box with a title, a message and buttons. */

public class MessageBox
{
    private String m_title;
    private String m_width;
    private String m_message = "";
    private List<Button> m_buttons = new ArrayList<Button>();

    public MessageBox(String title, String width)
    {
        m_title = title;
        m_width = width;
    }

    /** The message, as HTML. */
    public void setMessage(String message)
    {
        m_message = message;
    }

    public void addButton(Button button)
    {
        m_buttons.add( button );
    }

    /** A centered table of the box's width: the title, the message, then the buttons in a row. */
    public void print(JspWriter out) throws IOException
    {
        // The width goes into the attribute as given, e.g. "400" or "80%".
        out.println( "<center><table class=\"MessageBox\" border=1 cellspacing=0 cellpadding=8 width=\"" + m_width + "\">" );
        out.println( "<tr><th class=\"BgShadow\">" + Helper.htmlEncode( m_title ) + "</th></tr>" );
        // Unlike the title, the message is written as is, so callers encode any plain text it
        // holds.
        out.println( "<tr><td class=\"BgContrast\">" + m_message + "</td></tr>" );
        out.print( "<tr><td align=\"center\">" );
        for ( Button b : m_buttons )
            out.print( "&nbsp;" + b.getHtml() + "&nbsp;" );
        out.println( "</td></tr>" );
        out.println( "</table></center>" );
    }
}
