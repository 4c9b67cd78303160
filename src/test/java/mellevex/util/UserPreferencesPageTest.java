// The preferences page's steps (IMSession, UserPreferences load/processForm/save, legacy conversion) on real files.
package mellevex.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imsession.WebTestSupport;

public class UserPreferencesPageTest {

    /**
     * Cleanup removes these users together with their data directories.
     */
    static final String U1 = "web_pref1", U2 = "web_pref2";

    @After
    public void cleanup() throws Exception {
        for (String u : new String[] {U1, U2}) {
            WebTestSupport.removeUser(u);
            File dir = new File(IMEnvBase.getEnv("USERS_DATA"), u);
            // listFiles returns null when the directory does not exist. Only files directly inside
            // are deleted, so dir.delete fails if there is a subdirectory.
            File[] files = dir.listFiles();
            if (files != null)
                for (File f : files)
                    f.delete();
            dir.delete();
        }
    }

    /** What the page does for one request: session, load, on submit processForm + save, print a row. */
    static String page(String user, Map<String, String[]> form) throws Exception {
        StringWriter sw = new StringWriter();
        IMSession s = new IMSession(WebTestSupport.request(user, form), WebTestSupport.writer(sw));
        // Keyed by the session's regID, the same id that later lookups by user name use.
        UserPreferences p = new UserPreferences(s.regID);
        p.load();
        // Loading runs on every request. processForm and then save run only on a submit, as the
        // page does.
        if (form != null) {
            p.processForm(s);
            p.save();
        }
        // Prints the header row and one setting row into sw, which is the text the callers search.
        UserPreferences.guiPrintPageHeaderRow(s, "Preferences", "prefForm", null);
        UserPreferences.guiPrintSettingRow(s, "Size", UserPreferences.SELECT_QV_THUMBNAIL, p.getPreference("qv_thumbnail_size"));
        return sw.toString();
    }

    @Test
    public void submittedFormIsSavedAndShownOnTheNextLoad() throws Exception {
        WebTestSupport.addUser(U1, "O");
        Map<String, String[]> form = new HashMap<>();
        // From the later checks, cUPQVSize maps to qv_thumbnail_size, cUPMediaType to
        // burn_media_type and cUPDynamicHelp to webviewer_dynamic_help. The missing cUPAddViewer
        // makes burn_add_viewer "false".
        form.put("cUPQVSize", new String[] {"256x256"});
        form.put("cUPMediaType", new String[] {"DVD"});
        form.put("cUPDynamicHelp", new String[] {"true"});
        // cUPAddViewer (a checkbox, default true) is not sent: unchecked
        page(U1, form);

        File cfg = new File(IMEnvBase.getEnv("USERS_DATA") + "/" + U1 + "/preferences.cfg");
        assertTrue(cfg.exists());
        // A call without a form is a plain load, and it must show the saved size as selected.
        String html = page(U1, null);
        assertTrue(html, html.contains("<OPTION VALUE=\"256x256\" SELECTED>"));
        assertTrue(html, html.contains("getButtonFull(\"saveButton\""));
        // A new instance reads the saved file instead of reusing the page's object.
        UserPreferences p = new UserPreferences(U1);
        p.load();
        assertEquals("DVD", p.getPreference("burn_media_type"));
        assertEquals("false", p.getPreference("burn_add_viewer"));
        assertEquals("true", p.getPreference("webviewer_dynamic_help"));
        // a setting the form does not send and that has no formNull keeps its value
        assertEquals("system", p.getPreference("language"));
    }

    @Test
    public void legacyFilesAreConvertedOnTheFirstPage() throws Exception {
        WebTestSupport.addUser(U2, "O");
        String dir = IMEnvBase.getEnv("USERS_DATA") + "/" + U2;
        new File(dir).mkdirs();
        // These are the older formats: quickview.rec holds the size as cSet, and settings.cfg
        // holds default_page next to unrelated keys.
        Helper.writeTextFile(dir + "/quickview.rec", "cSet=\"64x64\"\n");
        Helper.writeTextFile(dir + "/settings.cfg", "default_page=\"Preferences\"\nother=\"kept\"\n");
        page(U2, null);

        // Conversion deletes quickview.rec and moves default_page out of settings.cfg while
        // keeping the other keys.
        assertFalse(new File(dir + "/quickview.rec").exists());
        String settings = Helper.readTextFile(dir + "/settings.cfg");
        assertFalse(settings, settings.contains("default_page"));
        assertTrue(settings, settings.contains("kept"));
        UserPreferences p = new UserPreferences(U2);
        p.load();
        assertEquals("64x64", p.getPreference("qv_thumbnail_size"));
        assertEquals("Preferences", p.getPreference("default_page"));
        // without quickview.rec the converted default page is kept as well
        new File(IMEnvBase.getEnv("USERS_DATA") + "/" + U1).mkdirs();
        Helper.writeTextFile(IMEnvBase.getEnv("USERS_DATA") + "/" + U1 + "/settings.cfg", "default_page=\"Preferences\"\n");
        // Called twice: the result must not change once the first call has converted the file.
        assertEquals("Preferences", UserPreferences.getPrefValue(U1, "default_page"));
        assertEquals("Preferences", UserPreferences.getPrefValue(U1, "default_page"));
    }

    @Test
    public void unknownPreferenceNamesAreRefused() throws Exception {
        WebTestSupport.addUser(U1, "O");
        IMSession s = new IMSession(WebTestSupport.request(U1, null), WebTestSupport.writer(new StringWriter()));
        UserPreferences p = new UserPreferences(U1);
        // Runnable works here only because none of these calls declares a checked exception. Each
        // must throw IllegalArgumentException that names the key.
        for (Runnable r : new Runnable[] {
                () -> p.getPreference("no_such"),
                () -> UserPreferences.getFormName("no_such"),
                () -> UserPreferences.getDefaultValue("no_such"),
                () -> p.processForm(s, new String[] {"no_such"}) }) {
            try {
                r.run();
                // fail throws AssertionError, which the catch below does not take, so accepting
                // the name fails the test.
                fail("accepted an unknown preference");
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage().contains("no_such"));
            }
        }
    }
}
