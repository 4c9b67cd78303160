// Checks the layout editor (parse, edit, write, reparse) and the parsing and tree rules of LayoutPart.
package mellevex.layout;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.imsession.WebTestSupport;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.ReportDataSource;

import org.junit.Test;

/**
 * Parses the sample layout, edits it through the calls the editor uses, writes it and reparses it,
 * then checks part lookup by tag, line and attribute parsing, ids, order, trimming and radar
 * visibility.
 */
public class LayoutEditorTest
{
    /**
     * Holds an unquoted attribute, comments on their own line and inside element content, a tag
     * spread over several lines and a self-closing element, so parsing has to handle each of them.
     */
    static final String LAYOUT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- a comment line -->\n"
        + "<root id=\"top\" layouttype=\"pacsStudyEdit\">\n  <areagroup id=\"head\" placement=horizontal>\n"
        + "    <element id=\"title\" bold=\"true\">\n      Study <!-- inline comment --> details\n    </element>\n"
        + "    <radarelement\n      width=\"100%\"\n      id=\"radar\"\n    />\n  </areagroup>\n"
        + "  <layouttable colcount=\"2\" id=\"fields\">\n    <element id=\"a\">A</element>\n    <element id=\"b\"/>\n"
        + "  </layouttable>\n</root>\n";

    /**
     * Unlike Runnable, lets the lambdas passed to fails() throw checked exceptions.
     */
    interface Op { void run() throws Exception; }

    /**
     * Passes only on IMException; no exception fails the test, and any other exception propagates
     * and fails it too.
     */
    static void fails(Op op) throws Exception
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

    static LayoutRoot parse(String xml) throws IMException
    {
        // The expected layout type is pacsStudyEdit, so a file of another type is refused, as the
        // broken cases show.
        return LayoutCache.readLayout(new BufferedReader(new StringReader(xml)), "pacsStudyEdit");
    }

    /** A request of the parameters name, value, name, value, ... */
    static HttpServletRequest form(String... pairs)
    {
        // LinkedHashMap keeps the form fields in the given order; the request is always for user
        // layout_u2.
        Map<String,String[]> params = new LinkedHashMap<String,String[]>();
        for (int i = 0; i < pairs.length; i += 2) params.put(pairs[i], new String[] { pairs[i + 1] });
        return WebTestSupport.request("layout_u2", params);
    }

    static IMSession session(String user, String rights) throws Exception
    {
        // The user exists only while the session is built and is removed right after, even when
        // construction throws.
        WebTestSupport.addUser(user, rights);
        try
        {
            return new IMSession(WebTestSupport.request(user, null), WebTestSupport.writer(new StringWriter()));
        }
        finally
        {
            WebTestSupport.removeUser(user);
        }
    }

    @Test
    public void editWriteAndReparse() throws Exception
    {
        LayoutRoot root = parse(LAYOUT);
        // The inline comment is dropped and the surrounding lines trimmed, which leaves two spaces
        // between the words.
        assertEquals("Study  details", ((Element)root.getDescendant("title")).getContent());
        IMSession session = session("layout_u2", "AL");
        // An empty anonymous subclass serves as the data source; XMLEDITING makes every part emit
        // its editor controls.
        String html = root.getHtml("", LayoutPart.XMLEDITING, new LayoutDataSource(session) { });
        // every part has its editor label and popup; the first child cannot move back, the last not forward
        assertTrue(html, html.contains("togglePopup(event, 'radar_popup')") && html.contains("id=\"radar_popup\""));
        // radar is the last child of head, so it can only move back; head is the first child of
        // root, so it cannot.
        assertTrue(html, html.contains("doOper('bck', 'radar')") && !html.contains("doOper('fwd', 'radar')"));
        assertFalse(html, html.contains("doOper('bck', 'head')"));
        assertTrue(html, html.contains("addChild('pacsStudyEdit', 'head', false, false)"));

        // a new radar element after the title, edited like any part
        root.getDescendant("head").addChild("title", "pacsStudyEdit", new IMRequest(form("cPartType", "radarelement")));
        LayoutPart radar = root.getDescendant("head").getChildren().get(1);
        assertEquals("radarelement", radar.getID());
        // height is taken, and the unknown parttype value gives the one error message.
        assertEquals(1, radar.processPropertiesForm(form("rty_height", "250px", "rty_parttype", "fancy")).length);

        // one good, one bad value; element content through the same form
        String[] errors = root.getDescendant("head").processPropertiesForm(form("rty_bgcolor", "#FFEEDD", "rty_border", "thick"));
        assertTrue(errors.length == 1 && errors[0].contains("border"));
        assertEquals("#FFEEDD", root.getDescendant("head").getProperty("bgcolor"));
        // The content is trimmed line by line and blank lines are dropped, which the reparse below
        // shows as "Line one\nLine two".
        assertEquals(0, root.getDescendant("b").processPropertiesForm(form("rty_fontsize", "12", "elementContent", "  Line one \n\n Line two")).length);

        // move, delete
        root.getDescendant("fields").fwdChild("a");
        assertEquals("b", root.getDescendant("fields").getChildren().get(0).getID());
        root.bckChild("fields");
        assertEquals("fields", root.getChildren().get(0).getID());
        root.getDescendant("head").removeChild("radar");
        assertNull(root.getDescendant("radar"));
        LayoutRoot moved = root;
        // a is now the last child, so moving it forward throws.
        fails(() -> moved.getDescendant("fields").fwdChild("a"));

        root.check();
        mellevex.layout.validator.Validator validator = mellevex.layout.validator.Validator.forLayoutType("pacsStudyEdit");
        // The validator collects the mandatory fields the layout lacks, and PNAM is the only one.
        root.checkMandatory(validator);
        assertEquals("[PNAM]", validator.getMissingFields().toString());
        // The written text begins with the prefix line and is a fixed point: parsing it and
        // writing it again gives the same text.
        String xml = root.generateXML("");
        assertTrue(xml, xml.startsWith(LayoutPart.FIRST_LINE_PREFIX));
        LayoutRoot again = parse(xml);
        assertEquals(xml, again.generateXML(""));
        assertEquals("Line one\nLine two", ((Element)again.getDescendant("b")).getContent());
        // The radar element added through the form keeps its id and height through the round trip.
        assertEquals("250px", again.getDescendant("radarelement").getProperty("height"));
    }

    @Test
    public void getPartOnEachTag() throws Exception
    {
        // The root serves only as the parent given to each part.
        LayoutRoot root = new LayoutRoot("notify");
        // Pairs of tag and expected class; lower-case and camel-case tag names are accepted, and
        // reporttable maps to the same class as layouttable.
        String[] tags = { "areagroup", "AreaGroup", "reporttable", "LayoutTable", "layouttable", "LayoutTable",
            "conditionalareagroup", "ConditionalAreaGroup", "element", "Element", "radarelement", "RadarElement",
            "datasourcenester", "DataSourceNester", "tabarea", "TabArea", "tabbar", "TabBar", "timeline", "TimeLine",
            "iframe", "Iframe", "studyElementIterator", "StudyElementIterator" };
        for (int i = 0; i < tags.length; i += 2)
        {
            LayoutPart part = LayoutPart.getPart("<" + tags[i] + " id=\"x\">", root);
            assertEquals("mellevex.layout." + tags[i + 1], part.getClass().getName());
            // each reads back what it writes
            part.parseXML("<" + tags[i] + " id=\"p\"/>", null);
            // Each part is parsed from a self-closing tag and written, and the first written line
            // must resolve to the same class again.
            assertEquals(part.getClass(), LayoutPart.getPart(part.generateXML("").split("\n")[0], root).getClass());
        }
        assertEquals(TabBar.class, LayoutPart.getPart("<tabbar/>", root).getClass());
        // A line that is only a comment yields null rather than a part.
        assertNull(LayoutPart.getPart("<!-- <element> -->", root));
        // These are refused: an unknown tag, a class name written in its own case, and a tag with
        // no closing bracket.
        for (String bad : new String[] { "<paragraph>", "<Element>", "<element" })
            fails(() -> LayoutPart.getPart(bad, root));
    }

    @Test
    public void readLineAndParseAttribute() throws Exception
    {
        // Inline comments are removed and the line trimmed, blank lines including CRLF endings are
        // skipped, a line that starts with a comment comes back unchanged, and an unclosed comment
        // throws, after which the reader is at its end.
        BufferedReader reader = new BufferedReader(new StringReader("a <!-- c --> b <!--d-->\r\n\n   \n<!-- whole --> x\nopen <!-- no end\n"));
        assertEquals("a  b", LayoutPart.readLine(reader));
        assertEquals("<!-- whole --> x", LayoutPart.readLine(reader));
        fails(() -> LayoutPart.readLine(reader));
        assertNull(LayoutPart.readLine(reader));

        AreaGroup group = new AreaGroup(new LayoutRoot("notify"));
        Properties props = new Properties();
        // A quoted value may hold an escaped quote and '>'; the call stores one attribute and
        // returns the rest without the leading spaces.
        assertEquals("spacing=1", group.parseAttribute("id=\"a\\\"b>\"  spacing=1", props, group.getValidProps()));
        assertEquals("a\"b>", props.getProperty("id"));
        // An unquoted value ends at '/' or '>', which is returned so the caller can close the tag.
        assertEquals("/>", group.parseAttribute("padding=5/>", props, group.getValidProps()));
        assertEquals("5", props.getProperty("padding"));
        // A value the property refuses is not stored but noted in m_serror, and parsing goes on.
        assertEquals(">", group.parseAttribute("border=thick>", props, group.getValidProps()));
        assertTrue(props.getProperty("border") == null && group.m_serror.contains("thick"));
        // An unknown attribute name, an unclosed quote and a missing '=' throw instead.
        for (String bad : new String[] { "colour=red ", "id=\"open", "noequals" })
            fails(() -> group.parseAttribute(bad, props, group.getValidProps()));

        // a malformed layout file is refused with the parser's message; a bad value only marks its part
        String[] broken = { "<root layouttype=\"pacsStudyEdit\">\n<element id=a>x\n", "/element",
            "<root layouttype=\"pacsStudyEdit\">\n<paragraph>\n</root>\n", "unknown class",
            "<root layouttype=\"notify\">\n</root>\n", "type notify" };
        // Each malformed file must fail with a message containing the text paired with it: the
        // unclosed element, the unknown tag, the wrong layout type.
        for (int i = 0; i < broken.length; i += 2)
        {
            try
            {
                parse(broken[i]);
                fail(broken[i]);
            }
            catch (IMException expected)
            {
                assertTrue(expected.getMessage(), expected.getMessage().contains(broken[i + 1]));
            }
        }
        // An invalid parttype value still parses; the error shows only through checkErrorMessages
        // and the part's m_serror.
        LayoutRoot root = parse("<root layouttype=\"pacsStudyEdit\">\n<areagroup id=g parttype=study/>\n</root>\n");
        fails(() -> root.checkErrorMessages());
        assertTrue(root.getDescendant("g").m_serror.contains("(study)"));
    }

    @Test
    public void idsPrecedenceAndTrim() throws Exception
    {
        LayoutRoot root = parse(LAYOUT);
        Element added = new Element(root.getDescendant("fields"));
        // A preferred id already in the tree gets the next free suffix: a exists, so this gives a
        // (1), and once that part is in the tree the next one gets a (2).
        added.setPrefID("a");
        assertEquals("a (1)", added.getID());
        root.getDescendant("fields").getChildren().add(added);
        Element another = new Element(root);
        another.setPrefID("a");
        assertEquals("a (2)", another.getID());
        // setID refuses an id that another part holds, while setProperty below does not check.
        fails(() -> root.getDescendant("b").setID("a"));
        // a duplicate set directly (as the properties form does) is renamed by check
        root.getDescendant("b").setProperty("id", "title");
        // check throws on the duplicate and renames one of the two parts, so title (1) exists
        // afterwards.
        fails(() -> root.getDescendant("fields").check());
        assertNotNull(root.getDescendant("title (1)"));

        LayoutPart title = root.getDescendant("title");
        // precedes follows document order: a parent precedes its children, and an earlier
        // sibling's subtree precedes the later ones.
        assertTrue(title.precedes(root.getDescendant("a")) && root.getDescendant("head").precedes(title));
        assertFalse(root.getDescendant("a").precedes(title) || title.precedes(root.getDescendant("head")));

        // trimTreeUpToType returns false while no part has the given type.
        assertFalse(root.trimTreeUpToType("viewonly"));
        root.getDescendant("fields").setProperty("parttype", "viewonly");
        // Once fields is viewonly, root keeps only that branch, and fields keeps all three
        // children, including the added a (1).
        assertTrue(root.trimTreeUpToType("viewonly"));
        assertEquals(1, root.getChildren().size());
        assertEquals(3, root.getDescendant("fields").getChildren().size());
    }

    @Test
    public void radarVisibility() throws Exception
    {
        // The radar comes from the sample layout with its width of 100%.
        RadarElement radar = (RadarElement)parse(LAYOUT).getDescendant("radar");
        IMSession session = session("layout_u3", "L");
        LayoutDataSource report = new ReportDataSource(session, new Properties(), false);
        // The last argument is the only difference between report and finalReport, and it changes
        // visibility while editing, as the checks below show.
        LayoutDataSource finalReport = new ReportDataSource(session, new Properties(), true);
        LayoutDataSource plain = new LayoutDataSource(session) { };
        // With no parttype set, the radar does not show on a print-friendly page.
        assertFalse(radar.isVisible(LayoutPart.PRINTFRIENDLY, plain));
        radar.setProperty("parttype", "editonly");
        assertTrue(radar.isVisible(LayoutPart.EDITING, plain) && radar.isVisible(LayoutPart.XMLEDITING, plain));
        assertFalse(radar.isVisible(LayoutPart.VIEWING, plain));
        radar.setProperty("parttype", "viewonly");
        // A viewonly part shows while viewing, and while editing only with finalReport.
        assertTrue(radar.isVisible(LayoutPart.VIEWING, plain) && radar.isVisible(LayoutPart.EDITING, finalReport));
        assertFalse(radar.isVisible(LayoutPart.EDITING, report) || radar.isVisible(LayoutPart.EDITING, plain));

        // right 6 opens the radar; without it the part is a blank
        assertEquals("&nbsp;", radar.getHtml("", LayoutPart.VIEWING, plain, "r"));
        // regRights is set on the session directly; the 620px height in the call does not come
        // from the layout.
        session.regRights = "L6";
        assertTrue(radar.getHtml("", LayoutPart.VIEWING, plain, "r").contains("openRadar( \"100%\", \"620px\" )"));
    }
}
