package com.yl.ylapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.KeyEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class LoadindActivityTest {

    /**
     * The request must list exactly these permissions in this order, as assertArrayEquals checks.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE};

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    @Test
    public void firstStartAsksPermissionsRegistersTheWifiMacAndOpensTheMainScreen() throws Exception {
        // no serial number here: the username is the Wi-Fi MAC and ANDROID_ID
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "id9");
        LoadindActivity activity = Robolectric.buildActivity(LoadindActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);

        shadowOf(app).grantPermissions(PERMISSIONS);
        // A zero-filled array means every entry is PERMISSION_GRANTED, which is 0.
        int[] granted = new int[PERMISSIONS.length];
        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS, granted);

        assertEquals(SmartwifiActivity.class.getName(), TestSupport.nextScreen(activity).getComponent().getClassName());
        // The MAC without colons, "aabbccddeeff", followed by "id9"; the login afterwards shows it
        // was registered with itself as its password.
        assertEquals("aabbccddeeffid9", PrefsUtil.getPreference("username"));
        assertTrue(new HttpUtils(app).runCommand("login", new String[]{"aabbccddeeffid9", "aabbccddeeffid9"}));
    }

    @Test
    public void returningPhoneSetsItsJpushAliasAndBackExits() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        // A saved "loginsaved" flag plus a username marks a returning phone.
        PrefsUtil.savePreference("loginsaved", "true");
        PrefsUtil.savePreference("username", "phone3");
        LoadindActivity activity = Robolectric.buildActivity(LoadindActivity.class).setup().get();
        assertEquals("phone3", cn.jpush.android.api.JPushInterface.getAlias(app));
        assertEquals(SmartwifiActivity.class.getName(), TestSupport.nextScreen(activity).getComponent().getClassName());

        // exitApp ends the process: stop it there
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        });
        try {
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            fail("did not exit");
        } catch (SecurityException expected) {
            assertTrue(activity.isFinishing());
        } finally {
            // The default is restored so later tests are not affected.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void huaweiWithoutItsServiceFallsBackToTheJpushAlias() throws Exception {
        ShadowBuild.setManufacturer("HUAWEI");
        shadowOf(app).grantPermissions(PERMISSIONS);
        PrefsUtil.savePreference("loginsaved", "true");
        PrefsUtil.savePreference("username", "phone7");
        LoadindActivity activity = Robolectric.buildActivity(LoadindActivity.class).setup().get();

        assertEquals("phone7", cn.jpush.android.api.JPushInterface.getAlias(app));
        assertEquals(SmartwifiActivity.class.getName(), TestSupport.nextScreen(activity).getComponent().getClassName());
    }

    @Test
    public void deniedPermissionsStillOpenTheMainScreen() throws Exception {
        LoadindActivity activity = Robolectric.buildActivity(LoadindActivity.class).setup().get();
        // The third result is denied, so the screen toasts perms_denied but still opens the main
        // screen.
        activity.onRequestPermissionsResult(124, PERMISSIONS, new int[]{0, 0, PackageManager.PERMISSION_DENIED, 0});
        assertEquals(app.getString(R.string.perms_denied), ShadowToast.getTextOfLatestToast());
        assertEquals(SmartwifiActivity.class.getName(), TestSupport.nextScreen(activity).getComponent().getClassName());
    }

    @Test
    public void unreachableServerIsRetriedThroughDnsThenReported() throws Exception {
        // Stopped so that startup cannot reach the API; it is started again at the end for the
        // rule's teardown.
        server.api.stop();
        shadowOf(app).grantPermissions(PERMISSIONS);
        Robolectric.buildActivity(LoadindActivity.class).setup();
        String exiting = app.getString(R.string.exiting);
        // Waits until the toast contains the exiting text, then checks that it starts with the
        // network error text.
        TestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(exiting));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.network_error)));
        // the retry cleared "baseurl" and resolved api.example (127.0.0.1 in the test hosts file)
        assertEquals("http://127.0.0.1/api/v1.5/app", PrefsUtil.getPreference("baseurl"));
        server.api.start(0);
    }

    @Test
    public void chinaAsksPrivacyConsentFirst() throws Exception {
        // A Chinese-mainland locale is what sends startup to the consent screen.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        LoadindActivity activity = Robolectric.buildActivity(LoadindActivity.class).setup().get();
        assertEquals(AuthorizationActivity.class.getName(), TestSupport.nextScreen(activity).getComponent().getClassName());
        // null shows that no permission was requested before consent.
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
    }
}
