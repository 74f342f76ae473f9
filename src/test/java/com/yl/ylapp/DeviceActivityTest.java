package com.yl.ylapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.yl.qr_codescan.QrCodeUtils;



import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {

    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    private static DeviceActivity open(String sn) {
        Intent intent = new Intent().putExtra("sn", sn).putExtra("boxname", "Porch");
        return Robolectric.buildActivity(DeviceActivity.class, intent).setup().get();
    }

    private static int key(DeviceActivity activity) {
        // Reports which drawable resource the key button's background was made from, so the tests
        // can check key_on and key_off by resource id.
        return shadowOf(activity.findViewById(R.id.device_op).getBackground()).getCreatedFromResId();
    }

    @Test
    public void showsTheBoxWithItsKeyToItsMaster() {
        // With this device type stored, the key button is enabled for the default master
        // authorization.
        PrefsUtil.savePreference("SN0001_dev_type", "0x0101");
        DeviceActivity activity = open("SN0001");
        assertEquals("Porch", ((TextView) activity.findViewById(R.id.device_title)).getText().toString());
        // Opening a box that has no stored authorization stores "master" for it.
        assertEquals("master", PrefsUtil.getPreference("SN0001_authorization"));
        assertTrue(activity.findViewById(R.id.device_op).isEnabled());
    }

    @Test
    public void slaveHasNoShareAccessAndNoKeyNorBoxWithoutSwitch() {
        // A slave loses the share button and the key even though no device type is stored.
        PrefsUtil.savePreference("SN0001_authorization", "slave");
        DeviceActivity slave = open("SN0001");
        assertEquals(View.GONE, slave.findViewById(R.id.accredit_device).getVisibility());
        assertFalse(slave.findViewById(R.id.device_op).isEnabled());

        PrefsUtil.savePreference("SN0002_dev_type", "0x0102");
        DeviceActivity noSwitch = open("SN0002");
        assertFalse(noSwitch.findViewById(R.id.device_op).isEnabled());
    }

    @Test
    public void firstUnlockSetsPasswordAndLightsKeyOnceDesCommandIsConfirmed() throws Exception {
        TestSupport.login("alice");
        HttpUtils http = new HttpUtils(RuntimeEnvironment.getApplication());
        assertTrue(http.runCommand("linkdev3", new String[]{"alice", "SN0001", "Porch"}));
        // A random key from HttpUtils becomes the box's first DES key, under the same key name
        // that adding a box uses.
        String deskey = http.randomKey();
        PrefsUtil.savePreference("SN0001_deskey1", deskey);
        DeviceActivity activity = open("SN0001");
        activity.findViewById(R.id.device_op).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.EditText_Pwd1)).setText("2580");
        ((EditText) dialog.findViewById(R.id.EditText_Pwd2)).setText("2580");
        // Both entries match, so the password is saved at once, before any server call.
        dialog.findViewById(R.id.btn_password_confirm).performClick();
        assertEquals("2580", PrefsUtil.getPreference("SN0001_unlockpassword"));

        // The key lights while the encrypted "unlock+1*" command is pending, and goes off once it
        // is confirmed.
        TestSupport.waitFor(() -> key(activity) == R.drawable.key_on);
        // the stand-in confirms only a confirmation that carries the command it kept
        assertEquals(TestSupport.des(deskey, "unlock+1*"), PrefsUtil.getPreference("lastcommand"));
        TestSupport.waitFor(() -> key(activity) == R.drawable.key_off);
    }

    @Test
    public void laterUnlockChecksThePasswordAndToastsTheRefusal() throws Exception {
        TestSupport.login("alice"); // SN0001 not linked
        PrefsUtil.savePreference("SN0001_unlockpassword", "2580");
        DeviceActivity activity = open("SN0001");
        activity.findViewById(R.id.device_op).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText password = dialog.findViewById(R.id.EditText_Pwd3);
        password.setText("0000");
        dialog.findViewById(R.id.btn_auth_confirm).performClick();
        // A wrong password keeps the dialog open and shows the problem text inside it.
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.password_incorrect),
                ((TextView) dialog.findViewById(R.id.TextView_PwdProblem)).getText().toString());

        password.setText("2580");
        dialog.findViewById(R.id.btn_auth_confirm).performClick();
        // The unlock request runs off the main thread, so the test waits for its toast, which
        // shows the server's error message.
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("box not linked", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareAccessQrCodeDecodesToTheDesAuthCode() throws Exception {
        TestSupport.login("李雷");
        HttpUtils http = new HttpUtils(RuntimeEnvironment.getApplication());
        String before = http.query("timeinfo", null);
        open("SN0001").findViewById(R.id.accredit_device).performClick();
        assertNull(ShadowDialog.getLatestDialog()); // the click returns before the server answers
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        String after = http.query("timeinfo", null);

        // The QR text is split on "-" into version, serial, username and server time, each
        // encrypted under the fixed key below.
        String[] fields = decode(((BitmapDrawable) ShadowDialog.getLatestDialog().findViewById(R.id.iv_qr_image)
                .getBackground()).getBitmap()).split("-");
        String key = "obPL2aF5dhk=";
        assertEquals(TestSupport.des(key, "v1"), fields[0]);
        assertEquals(TestSupport.des(key, "SN0001"), fields[1]);
        assertEquals(TestSupport.des(key, "李雷"), fields[2]);
        // the server's time (the click takes far less than a second)
        assertTrue(fields[3].equals(TestSupport.des(key, before)) || fields[3].equals(TestSupport.des(key, after)));
    }

    @Test
    public void qrCodeKeepsNonAsciiText() throws Exception {
        // A round trip through the app's encoder keeps Chinese text intact.
        assertEquals("李雷", decode(QrCodeUtils.encodeToBitmap("李雷", 300)));
    }

    /**
     * Copies the square bitmap's pixels, turns fully transparent ones white, and decodes the
     * result with zxing's QR reader.
     */
    private static String decode(Bitmap qr) throws Exception {
        int size = qr.getWidth();
        int[] pixels = new int[size * size];
        qr.getPixels(pixels, 0, size, 0, 0, size, size);
        // The top byte of each ARGB pixel is its alpha, so a value of 0 after >>> 24 means fully
        // transparent.
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = pixels[i] >>> 24 == 0 ? 0xffffffff : pixels[i]; // transparent reads as white
        }
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(size, size, pixels)))).getText();
    }
}
