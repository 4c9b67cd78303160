package mellevex.util;

import javax.servlet.jsp.JspWriter;
import java.io.IOException;

/** An HTML message box with a title, a message and buttons. */

public class MessageBox
{
    private String m_title;
    private String m_width;

    public MessageBox(String title, String width)
    {
        m_title = title;
        m_width = width;
    }

    public void setMessage(String message)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void addButton(Button button)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void print(JspWriter out) throws IOException
    {
        throw new UnsupportedOperationException("gap");
    }
}
