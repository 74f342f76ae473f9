package com.yl.ylapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import apiserver.ApiServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.RuntimeEnvironment;

/** Test plumbing: the API server stand-in with the boxes of boxes.json, a user, and waiting for AsyncTasks. */
public final class TestSupport {

    /** Starts the stand-in and points the "baseurl" setting at it. */
    public static ApiServer startServer() throws Exception {
        ApiServer server = new ApiServer(new File("src/test/resources/boxes.json"));
        server.start(0);
        PrefsUtil.savePreference("baseurl", server.baseUrl());
        return server;
    }

    /** What the native desencrypt must give: the JDK's DES/ECB/PKCS5Padding over UTF-8, as base64. */
    public static String des(String base64Key, String data) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(base64Key), "DES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    /** Registers and logs in a user as the app does, so "username" and "access_token" are set. */
    public static void login(String username) {
        HttpUtils httpUtils = new HttpUtils(RuntimeEnvironment.getApplication());
        httpUtils.runCommand("register", new String[]{username, username});
        if (!httpUtils.runCommand("login", new String[]{username, username})) {
            throw new AssertionError(httpUtils.errorMsg);
        }
        PrefsUtil.savePreference("username", username);
    }

    /**
     * Runs the main looper, its clock 100 ms on each turn so that delayed posts come too, until the
     * condition holds (AsyncTasks work on their own threads).
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
