// Device network: next-hop rules of DotcomConfig/DotcomDevice, and Dotcom/DotcomToolbox posting a user's file to a peer.
package mellevex.dotcom;

import static org.junit.Assert.*;

import java.io.File;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.SchemaTest;
import mellevex.jsputil.DotcomToolbox;
import mellevex.util.Helper;

/**
 * Every test here leaves dotcom.cfg and the PEER targets row behind; cleanup removes both after
 * each test.
 */
public class DotcomConfigTest {

    static final String PEER = "web_peer";

    static File cfg() {
        return new File(IMEnvBase.getEnv("CONF"), "dotcom.cfg");
    }

    @After
    public void cleanup() throws Exception {
        cfg().delete();
        // Deletes only the PEER row, so other target rows stay.
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement("DELETE FROM " + IMEnvBase.getEnv("TARGETTBL") + " WHERE ID=?")) {
            ps.setString(1, PEER);
            ps.executeUpdate();
        }
    }

    static void writeCfg(String text) {
        // Creates the CONF folder when it is missing, since the first test may run before anything
        // else has made it.
        cfg().getParentFile().mkdirs();
        Helper.writeTextFile(cfg().getPath(), text);
    }

    @Test
    public void nextHopFollowsTheDeviceTree() throws Exception {
        // top(scheduler) -> a (self) -> b -> c ; top -> d ; another tree x -> y
        writeCfg("self=\"a\"\ntop.scheduler=\"true\"\na.parent=\"top\"\nb.parent=\"a\"\nc.parent=\"b\"\n"
            + "d.parent=\"top\"\ny.parent=\"x\"\n");
        // The config is fetched again after each change of the file, and the results follow
        // whatever file is current.
        DotcomConfig c = DotcomConfig.getConfig();
        assertEquals("a", DotcomConfig.selfId());
        // Toward itself the answer is a; a child or a node below it goes through b, and anything
        // reached over the parent goes through top, even its other child d.
        assertEquals("a", c.getServerNameTowards("a"));
        assertEquals("b", c.getServerNameTowards("b"));
        assertEquals("b", c.getServerNameTowards("c"));
        assertEquals("top", c.getServerNameTowards("top"));
        assertEquals("top", c.getServerNameTowards("d"));
        // y sits in a tree not joined to a, and unknown is in no tree, so neither has a next hop.
        assertNull(c.getServerNameTowards("y"));
        assertNull(c.getServerNameTowards("unknown"));
        assertTrue(c.hasSchedulerAbove());
        DotcomDevice self = DotcomConfig.selfDevice();
        assertTrue(self.isChild("b"));
        assertFalse(self.isChild("c"));
        assertTrue(self.isParent("top"));
        assertFalse(self.isParent("b"));
        // The scheduler flag belongs to top, not to a.
        assertFalse(self.hasScheduler());

        // without the file: this device alone
        cfg().delete();
        c = DotcomConfig.getConfig();
        // With no file, self becomes DEFAULT_SELF and knows no other device.
        assertEquals(DotcomConfig.DEFAULT_SELF, DotcomConfig.selfId());
        assertEquals(DotcomConfig.DEFAULT_SELF, c.getServerNameTowards(DotcomConfig.DEFAULT_SELF));
        assertNull(c.getServerNameTowards("b"));
        assertFalse(c.hasSchedulerAbove());
    }

    @Test
    public void aUsersFileIsPostedToThePeerDevice() throws Exception {
        SchemaTest.loadSchema();
        try {
            // PEER has no targets row yet, so the call fails with an SQLException naming the
            // device.
            Dotcom.getHttpPage(PEER, "/x.jsp", "", null, null);
            fail("device without a targets row");
        } catch (SQLException e) {
            assertTrue(e.getMessage().contains(PEER));
        }

        HttpServer server;
        try {
            // If HTTP_PORT on loopback is taken, Assume marks the test as skipped instead of
            // failed.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(IMEnvBase.getEnv("HTTP_PORT"))), 0);
        } catch (BindException e) {
            Assume.assumeNoException("HTTP_PORT is taken", e);
            return;
        }
        Map<String, String> got = new HashMap<>();
        server.createContext(DotcomToolbox.PROLIFERATE_PATH, ex -> {
            // Splits the form-encoded body on &, keys before the first = and URL-decoded values
            // after it; the handler answers #RESULT: OK.
            for (String kv : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
                got.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
            byte[] ok = "#RESULT: OK\n".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, ok.length);
            ex.getResponseBody().write(ok);
            ex.close();
        });
        server.start();
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement("INSERT INTO " + IMEnvBase.getEnv("TARGETTBL") + " (ID, HOST, PROTOCOL) VALUES (?, '127.0.0.1', 'H')")) {
            ps.setString(1, PEER);
            ps.executeUpdate();
            // PEER is a child of web_self, so the next hop toward PEER is PEER itself.
            writeCfg("self=\"web_self\"\n" + PEER + ".parent=\"web_self\"\n");
            String file = IMEnvBase.getEnv("USERS_DATA") + "/web_dot/preferences.cfg";
            new File(file).getParentFile().mkdirs();
            Helper.writeTextFile(file, "language=\"enUS\"\n");
            DotcomToolbox.proliferateFile(file);
            // cFile is the path below USERS_DATA with the platform separator; cData is the file's
            // text in Base64.
            assertEquals("web_dot" + File.separator + "preferences.cfg", got.get("cFile"));
            assertEquals("language=\"enUS\"\n", new String(Base64.getDecoder().decode(got.get("cData")), StandardCharsets.UTF_8));

            // a removed file is removed on the peer
            new File(file).delete();
            // The folder goes too, so nothing of the file is left before proliferating again.
            new File(file).getParentFile().delete();
            got.clear();
            DotcomToolbox.proliferateFile(file);
            assertEquals("yes", got.get("cDelete"));
        } finally {
            server.stop(0);
        }
    }
}
