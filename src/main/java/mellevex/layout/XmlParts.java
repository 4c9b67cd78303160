package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Properties;

/**
 * Helpers shared by the layout parts of this package: reading an opening tag with its attributes,
 * creating a part of the same class, and the frame a part gets in XML editing mode.
 */
final class XmlParts
{
  /**
   * This class only holds static helpers and is never instantiated.
   */
  private XmlParts()
  {
  }

  /**
   * The tag name at the start of a line such as "&lt;element id=x&gt;", or null when the line does
   * not start with a tag.
   */
  static String tagName(String line)
  { if (line == null) return null;
    line = line.trim();
    if (!line.startsWith("<")) return null;
    int end = 1;
    while (end < line.length() && Character.isLetterOrDigit(line.charAt(end))) end++;
    // A lone "<", "</x>" or "<!--" has no name and gives null.
    if (end == 1) return null;
    return line.substring(1, end);
  }

  /**
   * Parses the attributes of the opening tag that starts firstLine into props; while the tag is
   * open, further lines are read, a line end separating attributes like a blank.
   * @return the trimmed text after the closing '&gt;' (maybe empty), or null when the tag closes
   * with "/&gt;"
   */
  static String readOpeningTag(LayoutPart part, String firstLine, BufferedReader reader, Properties props)
     throws IMException
  { String tag = tagName(firstLine);
    if (tag == null) throw new IMException(Helper.htmlEncode("Malformed XML element: \"" + firstLine + "\""));
    // firstLine is trimmed again here, because tagName trimmed only its own copy. The offset skips
    // '<' and the name.
    String rest = firstLine.trim().substring(tag.length() + 1).trim();
    while (true)
    { if (rest.startsWith("/>"))
      { if (rest.length() > 2) throw new IMException(Helper.htmlEncode("Unexpected text after <" + tag + " .../>: \"" + rest + "\""));
        return null;
      }
      if (rest.startsWith(">")) return rest.substring(1).trim();
      // A blank rest means the tag continues on the next line. Input ending before '>' is an
      // error.
      if (rest.length() == 0)
      { rest = readLine(reader);
        if (rest == null) throw new IMException(Helper.htmlEncode("The layout ends inside the tag <" + tag + ">."));
        continue;
      }
      // The appended blank ends an attribute at a line end, the same as a blank between
      // attributes. The result is the text still to parse.
      rest = part.parseAttribute(rest + " ", props, part.getValidProps());
    }
  }

  /**
   * LayoutPart.readLine with read failures turned into IMException.
   */
  static String readLine(BufferedReader reader) throws IMException
  { try
    { return LayoutPart.readLine(reader);
    }
    catch (IOException ioe)
    { throw new IMException("Reading the layout failed: " + ioe.getMessage());
    }
  }

  /**
   * Skips the rest of a comment that starts at line and does not end on it.
   */
  static void skipComment(String line, BufferedReader reader) throws IMException
  { while (line.indexOf("-->") < 0)
    { line = readLine(reader);
      // Reaching the end of the layout inside a comment is an error, not a silent stop.
      if (line == null) throw new IMException("Unclosed comment at the end of the layout.");
    }
  }

  /**
   * Checks the properties of part and that no other part of its layout has its ID; a duplicate is
   * renamed to the next free "id (n)" before the exception.
   */
  static void checkPropertiesAndID(LayoutPart part) throws IMException
  { part.checkProperties();
    String id = part.getID();
    // The part is renamed before the exception, so a caller that keeps it after catching still
    // holds a unique ID.
    if (part.getRoot().getDescendant(id, part) != null)
    { part.setPrefID(id);
      throw new IMException(Helper.htmlEncode("Duplicate ID: \"" + id + "\"!"));
    }
  }

  /**
   * A new part of the same class as part, below parent, made through its (LayoutPart) constructor.
   */
  static LayoutPart newInstance(LayoutPart part, LayoutPart parent)
     throws InstantiationException, IllegalAccessException, java.lang.reflect.InvocationTargetException
  { try
    { return part.getClass().getConstructor(LayoutPart.class).newInstance(parent);
    }
    catch (NoSuchMethodException nsme)
    { throw new InstantiationException(part.getClass().getName() + " has no constructor (LayoutPart).");
    }
  }

  /**
   * The frame of a part in XML editing mode: its editor label above its body.
   */
  static String editingFrame(String indent, String borderColor, String labelColor, String label, String body)
  { String inner = LayoutPart.indent(indent);
    // label and body are inserted as given and should end in a line break, because the next line
    // starts with its indent.
    return indent + "<table cellspacing=0 cellpadding=2 width=\"100%\" style=\"border: "
           + LayoutPart.XML_BORDER_WIDTH + "px solid " + borderColor + "\">\n"
           + inner + "<tr><td style=\"background-color: " + labelColor + "\">\n" + label
           + inner + "</td></tr>\n"
           + inner + "<tr><td>\n" + body
           + inner + "</td></tr>\n"
           + indent + "</table>\n";
  }
}
