// IMSession: the signed-in user's rights from the users table, and the missing-context errors a page shows.
package mellevex.imsession;

import static org.junit.Assert.*;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import mellevex.exception.IMContextException;
import mellevex.types.flag.IMTypeur;

public class IMSessionTest {

    static final String U = "web_sess1";

    @After
    public void cleanup() throws Exception {
        WebTestSupport.removeUser(U);
    }

    /**
     * Builds a session for a fake request, with a writer into a throwaway buffer. params may be
     * null, because the request helper replaces null with an empty map.
     */
    static IMSession session(String user, Map<String, String[]> params) throws Exception {
        return new IMSession(WebTestSupport.request(user, params), WebTestSupport.writer(new StringWriter()));
    }

    @Test
    public void rightsComeFromTheUsersRowThroughTheForcedRights() throws Exception {
        WebTestSupport.addUser(U, "A");
        IMSession s = session(U, null);
        assertEquals(U, s.regID);
        // The stored RIGHTS are expected to pass through IMTypeur.applyForcedRights, so regRights
        // can hold more letters than the row itself.
        assertEquals(IMTypeur.applyForcedRights("A"), s.regRights);
        assertTrue(s.hasRight("A"));
        // implied by A
        assertTrue(s.hasRight(IMTypeur.DELETE_RIGHT));
        assertFalse(s.hasRight(IMTypeur.BILLING_RIGHT));

        // addUser deletes and reinserts the row, so RIGHTS is now NULL. The session must then
        // grant nothing, not even the open right.
        WebTestSupport.addUser(U, null);
        s = session(U, null);
        assertFalse(s.hasRight("A"));
        assertFalse(s.hasRight(IMTypeur.OPEN_RIGHT));
    }

    /** A user with the group rights right has the rights of his group (AGROUP), read at each sign-in. */
    @Test
    public void groupRightsReplaceTheUsersOwn() throws Exception {
        WebTestSupport.addUser(U, IMTypeur.USE_GROUP_RIGHTS + "O");
        try (java.sql.Statement st = IMEnv.getDB().createStatement()) {
            String groups = IMEnvBase.getEnv("GROUPSTBL");
            // Table names come from the environment, so the SQL is built by concatenation; the
            // values are fixed test strings.
            st.executeUpdate("UPDATE " + IMEnvBase.getEnv("ACCESSTBL") + " SET AGROUP='web_sessgrp' WHERE ID='" + U + "'");
            st.executeUpdate("REPLACE INTO " + groups + " (ID, RIGHTS) VALUES ('web_sessgrp', 'AE')");
            assertEquals(IMTypeur.applyForcedRights("AE"), session(U, null).regRights);
            // A change to the group's rights is expected to show in the next session built, since
            // rights are read when the session is created.
            st.executeUpdate("UPDATE " + groups + " SET RIGHTS='E' WHERE ID='web_sessgrp'");
            IMSession s = session(U, null);
            assertFalse(s.hasRight("A"));
            assertTrue(s.hasRight("E"));
            st.executeUpdate("DELETE FROM " + groups + " WHERE ID='web_sessgrp'");
            // Once the group row is gone, the session ends with only the forced rights of an empty
            // string, not the user's own O.
            assertEquals(IMTypeur.applyForcedRights(""), session(U, null).regRights);
        }
    }

    @Test
    public void missingUserIsAContextError() throws Exception {
        // Two requests must fail the same way: one with no remote user, and one whose user has no
        // row, since cleanup removed it.
        for (String user : new String[] {null, U}) {
            try {
                session(user, null);
                fail("session without a user row for " + user);
            } catch (IMContextException e) {
                assertEquals("/cases/index.jsp", e.getReturnUrl());
                assertTrue(e.getMessage(), e.getMessage().contains("Back"));
            }
        }
    }

    @Test
    public void lynxGetsPlainButtons() throws Exception {
        WebTestSupport.addUser(U, "O");
        Map<String, String[]> p = new HashMap<>();
        p.put("User-Agent", new String[] {"Lynx/2.9.0 libwww-FM/2.14"});
        assertTrue(session(U, p).isLynx());
        // For Lynx, getJsButton is expected to return the bare button name instead of script
        // markup.
        assertEquals("saveButton", mellevex.util.JSHelper.getJsButton(session(U, p), "saveButton", "Save"));
        p.put("User-Agent", new String[] {"Mozilla/5.0"});
        assertFalse(session(U, p).isLynx());
    }
}
