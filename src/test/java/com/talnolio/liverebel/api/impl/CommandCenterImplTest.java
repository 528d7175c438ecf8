/*
 * JUnit 4 tests of CommandCenterImpl over real HTTP. Before each test a fresh CommandCenterStub
 * server starts on a free local port with user admin, key key and servers s1 and s2, and a new
 * client connects to it; after each test the server stops, so no state carries over. Tests build
 * tiny zip archives in a temporary folder, named APP-VERSION.ext because the expected application
 * and version ids come from the file name. They then assert on replies, thrown exception types and
 * the active version per server.
 */
package com.talnolio.liverebel.api.impl;

import com.sun.net.httpserver.HttpServer;
import com.talnolio.liverebel.api.ApplicationInfo;
import com.talnolio.liverebel.api.CommandCenter;
import com.talnolio.liverebel.api.Conflict;
import com.talnolio.liverebel.api.ConnectException;
import com.talnolio.liverebel.api.DuplicationException;
import com.talnolio.liverebel.api.Error;
import com.talnolio.liverebel.api.UploadInfo;
import com.talnolio.liverebel.api.update.PausedUpdate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.CommandCenterStub;

import static org.junit.Assert.*;

/**
 * Each call of the API through CommandCenterImpl against the Command Center stand-in of stubs/.
 */
public class CommandCenterImplTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer stub;
    private String url;
    private CommandCenter commandCenter;

    @Before
    public void start() throws IOException {
        // Port 0 lets the system choose a free port; the actual one is read back on the next line.
        stub = CommandCenterStub.start(0, "admin", "key", "s1", "s2");
        url = "http://localhost:" + stub.getAddress().getPort();
        commandCenter = new CommandCenterImpl(url, "admin", "key", false);
    }

    @After
    public void stop() {
        stub.stop(0);
    }

    /**
     * Writes a zip with empty entries of the given names. Only the names matter, as the compare
     * assertions depend on which entries one version has that another lacks.
     */
    private File war(String name, String... entries) throws IOException {
        File file = new File(folder.getRoot(), name);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        for (String entry : entries) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.closeEntry();
        }
        zip.close();
        return file;
    }

    /**
     * Fetches application shop anew on each call, so assertions see the state after the preceding
     * request.
     */
    private Map<String, String> active() {
        return commandCenter.getApplication("shop").getActiveVersionPerServer();
    }

    /**
     * Pairs the arguments as key, value. No arguments give an empty map, which is used to assert
     * that nothing is active.
     */
    private static Map<String, String> map(String... serversAndVersions) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < serversAndVersions.length; i += 2) {
            map.put(serversAndVersions[i], serversAndVersions[i + 1]);
        }
        return map;
    }

    @Test
    public void connect() {
        assertTrue(commandCenter.isAlive());
        // The constructor is expected to contact the server. An extra path segment makes it fail
        // with ConnectException, and a wrong key with the API Error.
        assertThrows(ConnectException.class, () -> new CommandCenterImpl(url + "/extra", "admin", "key", false));
        assertThrows(IllegalArgumentException.class, () -> new CommandCenterImpl(url, null, "key", false));
        assertThrows(Error.class, () -> new CommandCenterImpl(url, "admin", "wrong", false));
        // Once the server is down, isAlive is expected to return false rather than throw.
        stub.stop(0);
        assertFalse(commandCenter.isAlive());
    }

    @Test
    public void servers() throws IOException {
        assertEquals(Arrays.asList("s1", "s2"), Arrays.asList(commandCenter.getServers().keySet().toArray()));
        commandCenter.removeServer("s1");
        assertEquals(Collections.singleton("s2"), commandCenter.getServers().keySet());
        assertThrows(NotFound.class, () -> commandCenter.removeServer("s9"));
        stub.stop(0);
        // Checks that an id with a space and a slash can still be removed; URLEncodingUtil encodes
        // it as web%201%2Fa, one path segment.
        stub = CommandCenterStub.start(0, "admin", "key", "web 1/a");
        commandCenter = new CommandCenterImpl("http://localhost:" + stub.getAddress().getPort(), "admin", "key", false);
        commandCenter.removeServer("web 1/a");
        assertTrue(commandCenter.getServers().isEmpty());
    }

    @Test
    public void applications() throws IOException {
        commandCenter.upload(war("shop-1.0.war", "index.html"));
        commandCenter.upload(war("shop-1.1.war", "index.html"));
        assertEquals(Collections.singleton("shop"), commandCenter.getApplications().keySet());
        assertNotNull(commandCenter.getApplication("shop").getVersionsMap().get("1.0").getAddedOn());
        // An unknown application is expected to give null rather than an exception.
        assertNull(commandCenter.getApplication("cart"));
        commandCenter.removeVersion("shop", "1.0");
        assertEquals(Collections.singleton("1.1"), commandCenter.getApplication("shop").getVersions());
        commandCenter.remove("shop");
        assertNull(commandCenter.getApplication("shop"));
    }

    @Test
    public void upload() throws IOException {
        UploadInfo info = commandCenter.upload(war("shop-1.0.war", "index.html"));
        assertEquals("shop", info.getApplicationId());
        assertEquals("1.0", info.getVersionId());
        assertThrows(DuplicationException.class, () -> commandCenter.upload(war("shop-1.0.war", "index.html")));
        assertThrows(IllegalArgumentException.class, () -> commandCenter.upload(folder.getRoot()));

        // The version id 1.1 is taken from the diff archive's file name, not passed as an
        // argument.
        assertEquals("1.1", commandCenter.upload("shop", "1.0", war("diff-1.1.zip", "new.html")).getVersionId());
        // 1.1 keeps index.html of 1.0: compatible; 1.0 lacks new.html of 1.1: incompatible
        assertEquals("compatible", commandCenter.compare("shop", "1.0", "1.1", false).getCompatibility());
        assertEquals("incompatible", commandCenter.compare("shop", "1.1", "1.0", false).getCompatibility());
    }

    @Test
    public void compare() throws IOException {
        commandCenter.upload(war("shop-1.0.war", "index.html", "about.html"));
        commandCenter.upload(war("shop-1.1.war", "index.html", "about.html", "new.html"));
        commandCenter.upload(war("shop-2.0.war", "index.html"));
        // 1.1 contains every entry of 1.0, so the result is compatible. 2.0 lacks about.html and
        // new.html of 1.1, so the result is incompatible.
        assertEquals("compatible", commandCenter.compare("shop", "1.0", "1.1", true).getCompatibility());
        assertEquals("incompatible", commandCenter.compare("shop", "1.1", "2.0", true).getCompatibility());
        // Comparing a version with itself, an unknown application or an unknown version is
        // expected to fail with IllegalArgumentException rather than NotFound.
        assertThrows(IllegalArgumentException.class, () -> commandCenter.compare("shop", "1.0", "1.0", true));
        assertThrows(IllegalArgumentException.class, () -> commandCenter.compare("cart", "1.0", "1.1", true));
        assertThrows(IllegalArgumentException.class, () -> commandCenter.compare("shop", "1.0", "3.0", true));
    }

    @Test
    public void deployAndUndeploy() throws IOException {
        commandCenter.upload(war("shop-1.0.war", "index.html"));
        commandCenter.deploy("shop", "1.0", "/shop", Arrays.asList("s1"));
        assertEquals(map("s1", "1.0"), active());
        // The URL joins the server id with the deploy path /shop.
        assertEquals(Collections.singleton("http://s1/shop"), commandCenter.getApplication("shop").getUrls());
        // Version current with no servers is expected to redeploy the active version where it is
        // active, leaving the map as it was.
        commandCenter.deploy("shop", "current", null, null);
        assertEquals(map("s1", "1.0"), active());
        commandCenter.undeploy("shop", null);
        assertEquals(map(), active());
    }

    @Test
    public void update() throws IOException {
        commandCenter.upload(war("shop-1.0.war", "index.html"));
        commandCenter.upload(war("shop-1.1.war", "index.html"));
        commandCenter.deploy("shop", "1.0", null, Arrays.asList("s1", "s2"));
        // The on call limits the update to s1, so s2 keeps 1.0.
        commandCenter.update("shop", "1.1").on("s1").execute();
        assertEquals(map("s1", "1.1", "s2", "1.0"), active());
        commandCenter.undeploy("shop", Arrays.asList("s1"));
        // Without on, the update goes where shop is active, which after undeploying s1 is only s2.
        commandCenter.update("shop", "1.1").execute();
        assertEquals(map("s2", "1.1"), active());
    }

    @Test
    public void pausedUpdates() throws IOException {
        commandCenter.upload(war("shop-1.0.war", "index.html"));
        commandCenter.upload(war("shop-1.1.war", "index.html"));
        commandCenter.deploy("shop", "1.0", null, Arrays.asList("s1"));

        commandCenter.update("shop", "1.1").executePaused();
        assertEquals(map("s1", "1.0"), active());
        Long resumed = commandCenter.getRunningPausedUpdateIds().get(0);
        assertNotNull(commandCenter.getPausedUpdate(resumed));
        assertTrue(commandCenter.resumeUpdate(resumed));
        assertEquals(map("s1", "1.1"), active());
        // Once resumed, the update is no longer paused, so asking for it as paused is expected to
        // give Conflict.
        assertThrows(Conflict.class, () -> commandCenter.getPausedUpdate(resumed));

        PausedUpdate paused = commandCenter.update("shop", "1.0").executePaused();
        // Index 0 is the new update, as the resumed one is no longer listed as paused.
        Long cancelled = commandCenter.getRunningPausedUpdateIds().get(0);
        assertTrue(commandCenter.cancelUpdate(cancelled));
        assertEquals(map("s1", "1.1"), active());
        assertEquals(Collections.emptyList(), commandCenter.getRunningPausedUpdateIds());
        // The handle from executePaused fails after its update is cancelled.
        assertThrows(Conflict.class, paused::resume);

        // An id never issued gives null and false instead of exceptions.
        assertNull(commandCenter.getPausedUpdate(99L));
        assertFalse(commandCenter.resumeUpdate(99L));
        assertFalse(commandCenter.cancelUpdate(99L));
    }

    @Test
    public void failover() throws IOException {
        // A second server on another free port serves as the primary to register with.
        HttpServer primary = CommandCenterStub.start(0, "admin", "key");
        assertNull(commandCenter.getLastFailoverSyncTime());
        // A null host is expected to be refused with false.
        assertFalse(commandCenter.registerAsFailover(null, primary.getAddress().getPort(), "token"));
        assertTrue(commandCenter.registerAsFailover("localhost", primary.getAddress().getPort(), "token"));
        assertTrue(commandCenter.checkPrimaryAlive());
        commandCenter.syncWithFailover();
        assertNotNull(commandCenter.getLastFailoverSyncTime());
        primary.stop(0);
        // With the primary stopped, the check gives false and a sync is expected to fail with
        // Conflict.
        assertFalse(commandCenter.checkPrimaryAlive());
        assertThrows(Conflict.class, commandCenter::syncWithFailover);
    }

    @Test
    public void editModeUpdate() throws IOException {
        commandCenter.upload(war("shop-1.0.war", "index.html"));
        commandCenter.deploy("shop", "1.0", null, Arrays.asList("s1", "s2"));
        // The edit mode is enabled for shop on s1 only. Finishing it registers 1.0-hotfix as a new
        // version active on s1, while s2 keeps 1.0.
        assertEquals("shop", commandCenter.enableNinjaMode("s1", "shop").getId());
        ApplicationInfo application = commandCenter.finishNinjaUpdate("s1", "shop", "1.0-hotfix");
        assertTrue(application.getVersions().contains("1.0-hotfix"));
        assertEquals(map("s1", "1.0-hotfix", "s2", "1.0"), application.getActiveVersionPerServer());
        // Finishing ends the mode, so a second finish is expected to give Conflict.
        assertThrows(Conflict.class, () -> commandCenter.finishNinjaUpdate("s1", "shop", "1.0-hotfix2"));
    }

    @Test
    public void licensing() throws IOException {
        // An empty licence file is expected to be refused. Seats are expected to count the
        // servers: 2, then 1 after removing s2.
        assertFalse(commandCenter.uploadLicense(folder.newFile("licence.lic")));
        assertEquals(2, commandCenter.countSeats());
        commandCenter.removeServer("s2");
        assertEquals(1, commandCenter.countSeats());
        assertEquals(0, commandCenter.deleteAllLicenses());
    }
}
