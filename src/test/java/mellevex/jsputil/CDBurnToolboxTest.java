// Burning through the drive stand-in: session list, prepareBurn on each medium state, confirm, burn, erase; media ids and compilation parameters.
package mellevex.jsputil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imsession.WebTestSupport;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives CDBurnToolbox against session directories written under TMP and a drive directory whose
 * files describe the medium; tearDown empties both after each test.
 */
public class CDBurnToolboxTest
{
    /**
     * Root under which the session directories mediasession_<id> and the cdlog files are created
     * and, after each test, removed.
     */
    static final String TMP = IMEnvBase.getEnv("TMP");
    /**
     * Directory whose file medium holds the medium type and whose file medium.iso holds what is
     * written on it; with neither file the drive is empty.
     */
    static final String DRIVE = IMEnvBase.getEnv("CD_DRIVE");
    /**
     * Shared by all pages of a test; page() empties it, so after a call it holds only that call's
     * output.
     */
    final StringWriter m_out = new StringWriter();

    @BeforeClass
    public static void addUsers() throws Exception
    {
        // Both users get empty rights; cdtester owns every session written by session(), and
        // cdother owns none.
        WebTestSupport.addUser("cdtester", "");
        WebTestSupport.addUser("cdother", "");
    }

    @AfterClass
    public static void removeUsers() throws Exception
    {
        WebTestSupport.removeUser("cdtester");
        WebTestSupport.removeUser("cdother");
    }

    /** A page of the user with the given parameters (name, value, ...); its output starts anew. */
    IMSession page(String user, String... params) throws Exception
    {
        Map<String,String[]> map = new HashMap<String,String[]>();
        // Parameters come in name, value pairs; an odd count runs past the end of the array.
        for (int i = 0; i < params.length; i += 2)
            map.put(params[i], new String[] { params[i + 1] });
        m_out.getBuffer().setLength(0);
        return new IMSession(WebTestSupport.request(user, map), WebTestSupport.writer(m_out));
    }

    /** A finished ISO session of user cdtester, as the component leaves it. */
    static void session(String id, boolean done)
    {
        String dir = TMP + "/mediasession_" + id;
        // The owner and the ISO extension are read by the listing and by prepareBurn; the image
        // content is compared with the drive after burning.
        Helper.writeTextFile(dir + "/sessionparams", "User=\"cdtester\"\nDate=\"20240102\"\nTime=\"101500\"\nExtension=\"iso\"\n");
        Helper.writeTextFile(dir + "/session.log", "Creating ISO file\n");
        Helper.writeTextFile(dir + "/content/cdimage.iso", "image of " + id);
        // Without the done marker the session counts as still in progress, as the second test
        // shows.
        if (done)
            Helper.writeTextFile(dir + "/cdimage.done", "DONE\n");
    }

    /** Puts a medium of the given type (null: none) into the drive, written or blank. */
    static void medium(String type, boolean written)
    {
        // Both files are deleted first so that each call sets the drive state from scratch.
        new File(DRIVE + "/medium").delete();
        new File(DRIVE + "/medium.iso").delete();
        if (type != null)
            Helper.writeTextFile(DRIVE + "/medium", type + "\n");
        if (written)
            Helper.writeTextFile(DRIVE + "/medium.iso", "old data");
    }

    /**
     * Asserts the boolean from prepareBurn and returns the page text, so callers can look for
     * messages and links.
     */
    String prepare(String id, boolean expected) throws Exception
    {
        assertEquals(expected, CDBurnToolbox.prepareBurn(page("cdtester"), id, "burncd.jsp"));
        return m_out.toString();
    }

    @After
    public void tearDown()
    {
        // Removes everything the tests create under TMP, including the cdlog files of the id test.
        for (File f : new File(TMP).listFiles((d, n) -> n.startsWith("mediasession_") || n.startsWith("cdlog")))
            Helper.runCommandEx(new String[] { "rm", "-rf", f.getPath() }, null);
        medium(null, false);
    }

    @Test
    public void listedSessionIsBurnedOntoABlankMediumAfterTheRewritableOneIsErased() throws Exception
    {
        session("b1", true);
        CDBurnToolbox.printMediaListTable(page("cdtester"), "burncd.jsp", "index.jsp");
        // The listing offers a popup link that carries the session id and both return pages.
        assertTrue(m_out.toString(), m_out.toString().contains("'burncd.jsp?cNoHeader=yes&id=b1&cBack=close.html&cBack2=index.jsp'"));

        medium(null, false);
        // Three refusals follow: an empty drive, a written medium that cannot be erased, and a
        // written rewritable one; only the last offers the erase page.
        assertTrue(prepare("b1", false).contains(LocalizedMessage.getSimpleMessage("EXCEPTION_CDBURNTOOLBOX_NO_MEDIUM_FOUND_IN_DRIVE")));
        medium("CD-R", true);
        String text = prepare("b1", false);
        assertTrue(text.contains(LocalizedMessage.getSimpleMessage("EXCEPTION_CDBURNTOOLBOX_NEMPTY_NON_RW_MEDIUM")));
        assertFalse(text.contains("erase.jsp"));
        medium("CD-RW", true);
        text = prepare("b1", false);
        assertTrue(text.contains(LocalizedMessage.getSimpleMessage("EXCEPTION_CDBURNTOOLBOX_NEMPTY_RW_MEDIUM")));
        assertTrue(text.contains("erase.jsp"));

        // A fast erase leaves the rewritable medium blank, so the next prepareBurn succeeds.
        CDBurnToolbox.doErase(page("cdtester", "cType", "fast"));
        assertTrue(m_out.toString().contains("Finished."));
        assertFalse(new File(DRIVE + "/medium.iso").exists());

        prepare("b1", true);
        CDBurnToolbox.confirmBurn(page("cdtester", "id", "b1"), "burncd.jsp");
        assertTrue(m_out.toString().contains("<input type=\"hidden\" name=\"id\" value=\"b1\">"));
        CDBurnToolbox.doBurn("b1", false);
        File burnLog = new File(TMP + "/mediasession_b1/burn.log");
        // Polls the burn log up to 100 times at 100 ms, about ten seconds, because the burn
        // finishes later; String.valueOf turns a log that is not yet written into "null" instead
        // of failing.
        for (int i = 0; i < 100 && !String.valueOf(Helper.readTextFile(burnLog.getPath())).contains("done."); i++)
            Thread.sleep(100);
        assertEquals("image of b1", Helper.readTextFile(DRIVE + "/medium.iso"));
        // the drive refuses the written medium at once
        try
        {
            // The medium now holds the image, so a second burn throws IMException.
            CDBurnToolbox.doBurn("b1", false);
            fail("burning a written medium");
        }
        catch (IMException expected)
        {
        }
    }

    @Test
    public void listShowsCheckLinksToOwnersOnlyAndPrepareNeedsTheImage() throws Exception
    {
        session("l1", false);
        // Another user sees no Check link, and an unfinished session shows as in progress.
        CDBurnToolbox.printMediaListTable(page("cdother"), "burncd.jsp", "index.jsp");
        assertFalse(m_out.toString().contains("[Check]"));
        assertTrue(m_out.toString().contains(LocalizedMessage.getSimpleMessage("CD_BURNCD_SESSION_IN_PROGRESS")));

        // Without its image file the session is refused, even for its owner.
        new File(TMP + "/mediasession_l1/content/cdimage.iso").delete();
        assertTrue(prepare("l1", false).contains("ISO file not found."));
        // tearDown runs early to remove the session; with none left the listing prints nothing at
        // all.
        tearDown();
        CDBurnToolbox.printMediaListTable(page("cdtester"), "burncd.jsp", "index.jsp");
        assertEquals("", m_out.toString());
    }

    @Test
    public void mediaIdsAndCompilationParameters() throws Exception
    {
        String a = CDBurnToolbox.genMediaID();
        String b = CDBurnToolbox.genMediaID();
        assertNotEquals(a, b);
        // Ids differ between calls, fit in 16 characters and end in two upper-case alphanumeric
        // groups after underscores, the last one to four characters long.
        assertTrue(a, a.length() <= 16 && a.matches("[A-Z0-9_]*_[0-9A-Z]+_[0-9A-Z]{1,4}"));

        // The date and time fields of the first line are dropped; cdlogM10.log shares the prefix,
        // so M1 must read its own file, and M2 has no file, which gives null.
        Helper.writeTextFile(TMP + "/cdlogM1.log", "20240102 101500 mediaID=X1 type=CD\nresult: DONE\n");
        Helper.writeTextFile(TMP + "/cdlogM10.log", "20240102 101500 other\n");
        assertEquals("mediaID=X1 type=CD", CDBurnToolbox.getCompilationParams("M1"));
        assertNull(CDBurnToolbox.getCompilationParams("M2"));
    }
}
