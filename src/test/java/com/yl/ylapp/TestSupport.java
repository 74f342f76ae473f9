package com.yl.ylapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import apiserver.ApiServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Test plumbing: the API server stand-in with the boxes of boxes.json, a user, and waiting for AsyncTasks. */
public final class TestSupport {

    /** Starts the stand-in and points the "baseurl" setting at it. */
    public static ApiServer startServer() throws Exception {
        ApiServer server = new ApiServer(new File("src/test/resources/boxes.json"));
        server.start(0);
        PrefsUtil.savePreference("baseurl", server.baseUrl());
        return server;
    }

    /** The stand-in around each test: started, with "baseurl" pointing at it, and stopped after. */
    public static final class Server extends ExternalResource {
        public ApiServer api;

        @Override
        protected void before() throws Exception {
            api = startServer();
        }

        @Override
        protected void after() {
            api.stop();
        }
    }

    /** The next screen that the activity starts, past the system's permission prompt. */
    public static Intent nextScreen(Activity activity) throws InterruptedException {
        return nextScreen(activity, () -> { });
    }

    /** The same, running eachTurn on every turn of the main looper while it waits. */
    public static Intent nextScreen(Activity activity, Runnable eachTurn) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        waitFor(() -> {
            eachTurn.run();
            Intent next = shadow.peekNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                shadow.getNextStartedActivity();
                return false;
            }
            return next != null;
        });
        return shadow.getNextStartedActivity();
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
