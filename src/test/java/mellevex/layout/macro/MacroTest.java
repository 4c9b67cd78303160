// Checks macro tags: parsing into macro classes, their errors in element content, and the select slave of an enforceValueList field.
package mellevex.layout.macro;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.layout.Element;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.macro.input.GenericDBInputMacro;
import mellevex.layout.macro.input.SelectInputMacro;

import org.junit.Test;

/**
 * Macro tags are parsed against an Element on a layout root named pacsStudyEdit.
 */
public class MacroTest
{
    /**
     * Lets a lambda throw checked exceptions, so calls such as Macro.getMacro can be wrapped.
     */
    interface Op { void run() throws Exception; }

    /**
     * Passes only if op throws IMException. The AssertionError from fail and any other exception
     * are not caught, so they end the test.
     */
    static void assertFails(Op op) throws Exception
    {
        try
        {
            op.run();
            fail("IMException expected");
        }
        catch (IMException expected)
        {
        }
    }

    @Test
    public void parseMacroTags() throws Exception
    {
        Element element = new Element(new LayoutRoot("pacsStudyEdit"));
        List<Macro> macros = new ArrayList<Macro>();
        // One Macro per tag is appended to the list. Attributes can be quoted or not, the > inside
        // the quoted range does not end the tag, and /> also closes one.
        Macro.getMacro("Name: <macro type=input subtype=genericDB content=PNAM rows=\"3\"> and "
                       + "<macro type=input subtype=select range=\"FILE:a>b\" content=MODY/>", macros, element);
        assertEquals(2, macros.size());
        assertEquals(GenericDBInputMacro.class, macros.get(0).getClass());
        assertEquals("3", macros.get(0).getProperty("rows"));
        assertEquals(SelectInputMacro.class, macros.get(1).getClass());
        assertEquals("FILE:a>b", macros.get(1).getProperty("range"));

        // Each bad text fails: one has no tag, one has an unknown subtype, one has no subtype and
        // one has no content.
        for (String bad : new String[] { "no tag", "<macro type=input subtype=nosuch content=PNAM>",
                                         "<macro type=input content=PNAM>", "<macro type=input subtype=genericDB>" })
            assertFails(() -> Macro.getMacro(bad, new ArrayList<Macro>(), element));

        // element content: a broken macro keeps the old content
        element.processContentFormPart("Date: <macro type=input subtype=genericDB content=DATE>");
        assertEquals(1, element.getMacros().size());
        // The tag is unterminated, so processing throws and the element keeps the content it had.
        assertFails(() -> element.processContentFormPart("Date: <macro type=input subtype=genericDB content=DATE"));
        assertEquals("Date: <macro type=input subtype=genericDB content=DATE>", element.getContent());
    }

    @Test
    public void enforcedValueListSlave() throws Exception
    {
        File lists = new File(IMEnvBase.getEnv("CONF") + "/valuelists");
        lists.mkdirs();
        // The list starts with a "#" line, but the rendered select offers only CT and MR.
        Files.write(new File(lists, "MODY").toPath(), "# modalities\nCT\nMR\n".getBytes());
        Element element = new Element(new LayoutRoot("pacsStudyEdit"));
        element.processContentFormPart("<macro type=input subtype=genericDB content=MODY refresh=true>"
                                       + "<macro type=input subtype=genericDB content=PNAM>");
        // Every field reads CT and is editable, and no field pointer is looked at.
        LayoutDataSource data = new LayoutDataSource(null) {
            protected String getValue_(FieldPointer field) { return "CT"; }
            public boolean isEditable(FieldPointer field) { return true; }
        };
        String html = element.getHtml("", LayoutPart.EDITING, data, "r");
        // the enforced field becomes a select of the list, the outer macro's refresh passed on to it
        assertTrue(html, html.contains("<select name=\"qe__FFP_Dcstudy.MODY\" id=\"qe__FFP_Dcstudy.MODY\" onChange=\"isRefreshing=true;"));
        assertTrue(html, html.contains("<option value=\"CT\" selected>CT</option><option value=\"MR\">MR</option></select>"));
        assertTrue(html, html.contains("name=\"qe__FFP_Dcstudy.PNAM\""));
        // In viewing mode each of the two macros prints CT, so with the span wrappers removed the
        // element is just CTCT in a div.
        assertEquals("<div>CTCT</div>\n", element.getHtml("", LayoutPart.VIEWING, data, "r")
                                                    .replaceAll("<span class=\"LayoutInput\">|</span>", ""));
    }
}
