/*
 * Tests the main box-list screen, with alice logged in against the test API server before each
 * test. The list comes from the alice_viewlist preference, and tapping a row opens the device
 * screen. Adding a box goes through the QR scanner, whose result is fed back with receiveResult. A
 * serial the server links is stored, keyed and passed to the Wi-Fi setup screen; a refused one is
 * toasted and nothing is stored. An alert passed in the launch intent is shown in a dialog.
 */
package com.yl.ylapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.yl.qr_codescan.MipcaActivityCapture;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmartwifiActivityTest {

    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    @Before
    public void setUp() {
        TestSupport.login("alice");
    }

    /**
     * Clicking add_box starts the scanner for a result. That launch also sits in the plain
     * started-activity queue, and draining it there means later reads see only what linking
     * starts.
     */
    private static SmartwifiActivity scan(String result) throws Exception {
        SmartwifiActivity activity = Robolectric.buildActivity(SmartwifiActivity.class).setup().get();
        activity.findViewById(R.id.add_box).performClick();
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).getNextStartedActivity();
        assertEquals(MipcaActivityCapture.class.getName(), scanner.getComponent().getClassName());
        // The "result" extra carries the scanned text, which is used as the box serial.
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("result", result));
        return activity;
    }

    @Test
    public void listsTheStoredBoxesAndOpensTheTappedOne() {
        PrefsUtil.savePreference("alice_viewlist",
                "[{\"ItemText\":\"SN0001\",\"ItemTitle\":\"Front door\"},{\"ItemText\":\"SN0002\",\"ItemTitle\":\"Garage\"}]");
        SmartwifiActivity activity = Robolectric.buildActivity(SmartwifiActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.box_list);
        // Lays out the adapter's rows so getChildAt returns them.
        shadowOf(list).populateItems();
        assertEquals("Front door", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Garage", ((TextView) list.getChildAt(1)).getText().toString());

        shadowOf(list).performItemClick(1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("SN0002", intent.getStringExtra("sn"));
        assertEquals("Garage", intent.getStringExtra("boxname"));
    }

    @Test
    public void scannedBoxIsLinkedKeyedAndSentToItsWifiSetup() throws Exception {
        SmartwifiActivity activity = scan("SN0001");
        // Linking runs off the main thread, so the test waits until a screen start has been
        // queued.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NetConfigActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("SN0001", intent.getStringExtra("sn"));

        // The linked box is now in the list, which shows exactly one row.
        assertEquals(1, ((ListView) activity.findViewById(R.id.box_list)).getAdapter().getCount());
        assertEquals("0x0101", PrefsUtil.getPreference("SN0001_dev_type"));
        // the key sent to the box is the new key under the built-in one, as the JDK's DES gives it
        assertEquals(TestSupport.des("obPL2aF5dhk=", PrefsUtil.getPreference("SN0001_deskey1")),
                PrefsUtil.getPreference("SN0001_desdeskey1"));
        HttpUtils httpUtils = new HttpUtils(activity);
        // linksync asks the server for the user's boxes; SN0001 in the answer shows the link was
        // made on the server side.
        assertTrue(httpUtils.runCommand("linksync", new String[]{"alice", ""}));
        assertTrue(httpUtils.message, httpUtils.message.contains("SN0001"));
    }

    @Test
    public void failedLinkToastsTheServerMessageAndAddsNothing() throws Exception {
        SmartwifiActivity activity = scan("NOSUCHBOX");
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(ShadowToast.getTextOfLatestToast().isEmpty());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // The box list preference was never written, so it reads back as "".
        assertEquals("", PrefsUtil.getPreference("alice_viewlist"));
    }

    @Test
    public void alertFromAPushShowsItsText() {
        Intent intent = new Intent().putExtra("content", "Front door: illegal unlock").putExtra("warning", "true");
        // Content plus warning "true" makes the screen show the alert dialog while starting. Its
        // positive button dismisses it.
        Robolectric.buildActivity(SmartwifiActivity.class, intent).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Front door: illegal unlock", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.positiveButton).performClick();
        assertFalse(dialog.isShowing());
    }
}
