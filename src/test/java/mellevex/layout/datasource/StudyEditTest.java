// Checks the study edit page: the pacsStudyEdit layout rendered for a study through its input macros in both modes, and a saved change.
package mellevex.layout.datasource;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import mellevex.exception.IMContextException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imsession.WebTestSupport;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.cache.LayoutCache;

import org.junit.After;
import org.junit.Test;

/**
 * One study, layout_st1, is rendered and saved by user layout_u1, with layout_rd1 as its reader.
 */
public class StudyEditTest
{
    static final String STUDY = "layout_st1", USER = "layout_u1", READER = "layout_rd1";

    /**
     * Values bind to the ? marks in order, from 1. A statement not starting with SELECT returns
     * its update count as text. A query returns its first row's first four columns joined by "|",
     * so it must name at least four columns and find a row, and a null column is joined as "null".
     */
    static String sql(String statement, String... values) throws Exception
    {
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(statement))
        {
            for (int i = 0; i < values.length; i++) ps.setString(i + 1, values[i]);
            if (!statement.startsWith("SELECT")) return String.valueOf(ps.executeUpdate());
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3) + "|" + rs.getString(4);
        }
    }

    /**
     * The arguments alternate name and value, and each value becomes a one-element array; an odd
     * count throws at form[i + 1].
     */
    static IMSession session(String... form) throws Exception
    {
        Map<String,String[]> params = new HashMap<String,String[]>();
        for (int i = 0; i < form.length; i += 2) params.put(form[i], new String[] { form[i + 1] });
        return new IMSession(WebTestSupport.request(USER, params), WebTestSupport.writer(new StringWriter()));
    }

    @After
    public void tearDown() throws Exception
    {
        // Runs after the test whether it passed or failed, removing the study row and both users.
        sql("DELETE FROM Dcstudy WHERE STYIUID=?", STUDY);
        WebTestSupport.removeUser(USER);
        WebTestSupport.removeUser(READER);
    }

    @Test
    public void editSaveAndView() throws Exception
    {
        WebTestSupport.addUser(USER, "ELA");
        WebTestSupport.addUser(READER, "L");
        // The display name set here is what the reader field must show instead of the reader's id.
        sql("UPDATE Dcaccess SET USERNAME='Dr Reader' WHERE ID=?", READER);
        // Deleting first keeps a row left by an aborted run from clashing with the insert.
        sql("DELETE FROM Dcstudy WHERE STYIUID=?", STUDY);
        sql("INSERT INTO Dcstudy (STYIUID, PNAME, MODALITY, STYDATE, NUMOFIMG, READER) VALUES (?, 'OLD^NAME', 'CT', '20200101', 3, ?)", STUDY, READER);
        File lists = new File(IMEnvBase.getEnv("CONF") + "/valuelists");
        lists.mkdirs();
        // The MODY value list holds CT and MR, the options of the modality select.
        Files.write(new File(lists, "MODY").toPath(), "CT\nMR\n".getBytes());
        // Removes any copy of the layout file in the user's own data directory, so the run starts
        // without one.
        new File(IMEnvBase.getEnv("USERS_DATA") + "/" + USER + "/layouts/pacsStudyEdit.xml").delete();

        IMSession session = session();
        LayoutRoot layout = LayoutCache.getSystemLayout(session, LayoutPart.STUDYEDITLAYOUT);
        // Editable inputs take the name qe__FFP_Dcstudy. plus the field code, and the date is
        // split into _mo, _dy and _yr fields that have no qe__ prefix.
        String html = layout.getHtml("", LayoutPart.EDITING, new StudyDataSource(session, STUDY));
        assertTrue(html, html.contains("name=\"qe__FFP_Dcstudy.PNAM\" id=\"qe__FFP_Dcstudy.PNAM\" value=\"OLD^NAME\""));
        assertTrue(html, html.contains("name=\"_FFP_Dcstudy.DATE_yr\"") && html.contains("<select name=\"qe__FFP_Dcstudy.MODY\""));
        // read-only fields are text; the reader shows its display value and the selector link
        assertFalse(html, html.contains("_FFP_Dcstudy.SYUI") || html.contains("_FFP_Dcstudy.NIMG"));
        assertTrue(html, html.contains(">" + STUDY + "<") && html.contains("value=\"Dr Reader\""));
        assertTrue(html, html.contains("/scheduler/valueSelectorPopupTable.jsp?cTable=Dcaccess"));

        // The form sets the date from month 3, day 15 and year 2024, posts a forged SYUI for a
        // read-only field, and leaves the reader empty.
        String[] form = { "qe__FFP_Dcstudy.PNAM", "NEW^NAME", "_FFP_Dcstudy.DATE_mo", "3", "_FFP_Dcstudy.DATE_dy", "15",
            "_FFP_Dcstudy.DATE_yr", "2024", "qe__FFP_Dcstudy.MODY", "MR", "qe__FFP_Dcstudy.SYUI", "forged", "qe__FFP_Dcstudy.RDER", "" };
        IMSession saving = session(form);
        // save returns the list of rejected fields, which prints as "[]" when there are none.
        assertEquals("[]", new StudyDataSource(saving, STUDY).save(layout, saving.request).toString());
        // The date is stored as yyyymmdd, 20240315, built from the three parts. The row is still
        // found by its old STYIUID, so the forged SYUI changed nothing.
        assertEquals("NEW^NAME|20240315|MR|", sql("SELECT PNAME, STYDATE, MODALITY, READER FROM Dcstudy WHERE STYIUID=?", STUDY));

        html = layout.getHtml("", LayoutPart.VIEWING, new StudyDataSource(session, STUDY));
        // The "<input" check is made on lower-cased HTML, so upper-case tags fail it too.
        assertFalse(html, html.toLowerCase().contains("<input") || html.contains("<select"));
        assertTrue(html, html.contains(">MR<") && html.contains("NEW"));
        // a reader no longer in the users table shows as nothing
        sql("UPDATE Dcstudy SET READER='layout_gone' WHERE STYIUID=?", STUDY);
        assertTrue(layout.getHtml("", LayoutPart.VIEWING, new StudyDataSource(session, STUDY)).contains(">&nbsp;<"));

        // a rejected value stores nothing; a missing study is a context error
        form[3] = "13";
        form[1] = "OTHER";
        saving = session(form);
        // The one rejected field gives a result list of size one.
        assertEquals(1, new StudyDataSource(saving, STUDY).save(layout, saving.request).size());
        assertTrue(sql("SELECT PNAME, STYDATE, MODALITY, READER FROM Dcstudy WHERE STYIUID=?", STUDY).startsWith("NEW^NAME|"));
        try
        {
            new StudyDataSource(session, null);
            fail("a missing study id is a context error");
        }
        catch (IMContextException expected)
        {
        }
    }
}
