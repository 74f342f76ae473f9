/*
 * Robolectric tests of HttpUtils against an ApiServer loaded with the BOXES fixture, whose base
 * URL is stored under "baseurl". runCommand returns true and fills fields such as message, devType
 * or deskeys, or returns false and sets errorMsg to the server's message. When the server cannot
 * be reached, errorMsg becomes the network_error string. The tests walk through users and links,
 * then box info, keys, unlocks and logs, then a server that is down.
 */
package com.yl.ylapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
    /**
     * Fixture: version 7, vendor v1 with a logo URL, SN1 with a type, voltages and one log entry,
     * and SN2 with only a type and vendor.
     */
    private static final String BOXES = "{\"version\":7,\"vendors\":{\"v1\":{\"logourl\":\"http://127.0.0.1/v1.png\"}},"
            + "\"boxes\":{\"SN1\":{\"dev_type\":\"2\",\"vendor_id\":\"v1\",\"voltage\":\"5.8\",\"maxvolt\":\"6.0\",\"minvolt\":\"4.6\","
            + "\"log\":[{\"type\":\"unlock\",\"info\":\"手动开锁\",\"time\":\"2020-05-01 08:00:00\"}]},"
            + "\"SN2\":{\"dev_type\":\"1\",\"vendor_id\":\"v1\"}}}";
    private ApiServer server;
    private HttpUtils http;

    @Before
    public void setUp() throws Exception {
        server = new ApiServer(BOXES);
        // The server is started before its base URL is read, so the stored URL carries the port it
        // actually got.
        server.start(0);
        PrefsUtil.savePreference("baseurl", server.baseUrl());
        http = new HttpUtils(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The failure message names the command and errorMsg, so a broken step shows the server's
     * reason.
     */
    private void ok(String cmd, String... args) {
        assertTrue(cmd + ": " + http.errorMsg, http.runCommand(cmd, args));
    }

    /**
     * Checks both the false return and the exact errorMsg.
     */
    private void fails(String errmsg, String cmd, String... args) {
        assertFalse(cmd, http.runCommand(cmd, args));
        assertEquals(cmd, errmsg, http.errorMsg);
    }

    @Test
    public void usersLinksAndGrants() {
        ok("register", "ann", "pw");
        assertEquals("registered ann", http.message);
        fails("user already exists", "register", "ann", "x");
        // A wrong password and an unknown user get the same message.
        fails("用户名或密码不正确", "login", "ann", "x");
        fails("用户名或密码不正确", "login", "nobody", "pw");
        ok("login", "ann", "pw");
        assertFalse(PrefsUtil.getPreference("access_token").isEmpty());
        ok("update", "pw2");
        ok("soundupdate", "1");
        // All three link commands accept the same arguments: linkdev echoes the serial, the other
        // two echo the nickname, and each rejects the unknown SN9.
        for (String cmd : new String[]{"linkdev", "linkdev2", "linkdev3"}) {
            ok(cmd, "ann", "SN1", "前门 1");
            assertEquals(cmd.equals("linkdev") ? "SN1" : "前门 1", http.message);
            fails("box not exist", cmd, "ann", "SN9", "x");
        }
        ok("linkupdate", "SN1", "后门");
        assertEquals("后门", http.message);
        fails("box not linked", "linkupdate", "SN2", "x");
        // The serial is passed as a quoted JSON string, and the reply is a JSON array.
        ok("linksync", "ann", "\"SN1\"");
        assertEquals("[\"SN1\"]", http.message);
        ok("logout");

        ok("register", "bob", "bob");
        ok("login", "bob", "bob");
        // ann, named as the granting user, never linked SN2, so that grant fails while the grant
        // of SN1 succeeds.
        fails("fromuser has no access to the box", "grant", "bob", "SN2", "x", "ann", "");
        ok("grant", "bob", "SN1", "门", "ann", "");
        assertEquals("门", http.message);
        ok("delinkdev", "bob", "SN1");
        fails("box not linked", "delinkdev", "bob", "SN1");
        // The token is kept so it can be put back after logout clears it.
        String token = PrefsUtil.getPreference("access_token");
        ok("logout");
        assertEquals("", PrefsUtil.getPreference("access_token"));
        // the ended token no longer works
        for (String cmd : new String[]{"update", "soundupdate", "linksync", "logout"}) {
            // It is stored again before each command because each one runs with the ended token,
            // and every command must see it.
            PrefsUtil.savePreference("access_token", token);
            fails("invalid access_token", cmd, "bob", "");
        }
        // ann's password was changed by "update"
        fails("用户名或密码不正确", "login", "ann", "pw");
        ok("login", "ann", "pw2");
    }

    @Test
    public void boxesKeysUnlockAndLogs() throws Exception {
        ok("register", "ann", "ann");
        ok("login", "ann", "ann");
        ok("linkdev3", "ann", "SN1", "SN1");
        ok("boxinfo", "SN1");
        assertEquals("v1", http.vendorId);
        assertEquals("2", http.devType);
        fails("box not exist", "boxinfo", "SN9");
        ok("vendorinfo", "v1");
        assertEquals("http://127.0.0.1/v1.png", http.logoUrl);
        fails("vendor not exist", "vendorinfo", "v9");
        // The reply is voltage, maximum and minimum joined by "-", and the minimum is also stored
        // as "SN1_minvolt"; the unlinked SN2 answers "delink".
        assertEquals("5.8-6.0-4.6", http.query("boxstatus", new String[]{"SN1"}));
        assertEquals("4.6", PrefsUtil.getPreference("SN1_minvolt"));
        assertEquals("delink", http.query("boxstatus", new String[]{"SN2"}));
        // The server time comes back in the form yyyy/MM/dd HH:mm:ss.
        assertTrue(http.query("timeinfo", new String[0]).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // Confirming before any push fails, and pushing for the unlinked SN2 fails.
        fails("deskeys not uploaded", "pushdeskeys_confirm", "SN1");
        fails("box not linked", "pushdeskeys", "SN2");
        ok("pushdeskeys", "SN1");
        PrefsUtil.savePreference("SN1_deskey1", http.deskeys[0]);
        PrefsUtil.savePreference("SN2_deskey1", http.deskeys[1]);
        ok("pushdeskeys_confirm", "SN1");
        fails("box not linked", "unlock", "SN2");
        // unlock_confirm fails with no unlock pending, both before the unlock and again after its
        // confirmation.
        fails("operation waiting", "unlock_confirm", "SN1");
        ok("unlock", "SN1");
        ok("unlock_confirm", "SN1");
        fails("operation waiting", "unlock_confirm", "SN1");

        ok("linkdev", "ann", "SN2");
        // Once SN2 is linked, a box with no voltage data answers "false" and leaves errorMsg null.
        assertEquals("false", http.query("boxstatus", new String[]{"SN2"}));
        assertNull(http.errorMsg); // "status not exist" is not shown

        ok("getlog", "SN1");
        JSONArray log = new JSONObject(http.logResult).getJSONArray("message");
        // The fixture's entry plus the "success" entry written by the unlock.
        assertEquals(2, log.length());
        assertEquals("手动开锁", log.getJSONObject(0).getString("info"));
        assertEquals("success", log.getJSONObject(1).getString("info"));
        ok("allremovelog", "SN1", "week"); // keeps the unlock of today only
        ok("getlog", "SN1");
        log = new JSONObject(http.logResult).getJSONArray("message");
        assertEquals(1, log.length());
        String id = log.getJSONObject(0).getString("id");
        // Removal takes the entry's id and type, and removing the same id a second time fails.
        ok("removelog", "SN1", id, log.getJSONObject(0).getString("type"));
        fails("log not exist", "removelog", "SN1", id, "unlock");
        ok("getlog", "SN1");
        assertEquals(0, new JSONObject(http.logResult).getJSONArray("message").length());
        ok("allremovelog", "SN1", "all");
        fails("box not linked", "getlog", "SN9");
        fails("box not linked", "allremovelog", "SN9", "all");

        ApiServer update = new ApiServer(BOXES);
        update.start(8080); // update.example:8080 is 127.0.0.1 under the test hosts file
        try {
            ok("getverinfo");
            // The version is read from the fixture's "version": 7.
            assertEquals(7, http.remoteVersion);
        } finally {
            update.stop();
        }
    }

    @Test
    public void serverDownGivesNetworkError() throws Exception {
        // The server is started and then stopped, so "baseurl" points at a port where nothing
        // answers.
        ApiServer down = new ApiServer(BOXES);
        down.start(0);
        PrefsUtil.savePreference("baseurl", down.baseUrl());
        down.stop();
        String networkError = RuntimeEnvironment.getApplication().getString(R.string.network_error);
        fails(networkError, "login", "ann", "pw");
        // boxstatus answers "false" and still sets the network error text.
        assertEquals("false", http.query("boxstatus", new String[]{"SN1"}));
        assertEquals(networkError, http.errorMsg);
        assertFalse(http.runCommand("getverinfo", new String[0]));
        assertEquals("false", http.query("openid", new String[]{"code"}));
    }
}
