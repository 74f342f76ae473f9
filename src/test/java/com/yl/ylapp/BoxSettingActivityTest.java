package com.yl.ylapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BoxSettingActivityTest {

    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    @Before
    public void setUp() {
        TestSupport.login("alice");
    }

    private static BoxSettingActivity open() {
        // Supplies the two extras the screen reads, serial and box name.
        Intent intent = new Intent().putExtra("sn", "SN0001").putExtra("boxname", "Porch");
        return Robolectric.buildActivity(BoxSettingActivity.class, intent).setup().get();
    }

    /** Fields: name, old, new and confirmed password. */
    private static Intent save(BoxSettingActivity activity, String... fields) {
        // Fields are matched to these ids by position, so every call passes four values.
        int[] ids = {R.id.new_box_name, R.id.original_password, R.id.new_password, R.id.new_confirm_password};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) activity.findViewById(ids[i])).setText(fields[i]);
        }
        activity.findViewById(R.id.new_name_save).performClick();
        // Returns null when the save started no activity, which is what the rejected cases expect.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertOpensBox(Intent intent, String boxName) {
        assertEquals(DeviceActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("SN0001", intent.getStringExtra("sn"));
        assertEquals(boxName, intent.getStringExtra("boxname"));
    }

    @Test
    public void renameUpdatesViewListAndServerAndReopensTheBox() throws Exception {
        // The box is linked first so that the server has a nickname for the rename to change.
        assertTrue(new HttpUtils(RuntimeEnvironment.getApplication())
                .runCommand("linkdev3", new String[]{"alice", "SN0001", "Porch"}));
        // %s fills SN0001's title; the SN0002 entry and the order must survive unchanged, because
        // the whole stored string is compared exactly, including the raw non-ASCII name.
        String list = "[{\"ItemText\":\"SN0002\",\"ItemTitle\":\"Garage\"},{\"ItemText\":\"SN0001\",\"ItemTitle\":\"%s\"}]";
        PrefsUtil.savePreference("alice_viewlist", String.format(list, "Porch"));
        BoxSettingActivity activity = open();
        assertOpensBox(save(activity, "书房", "", "", ""), "书房");
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.setting_su, "书房"), ShadowToast.getTextOfLatestToast());
        assertEquals(String.format(list, "书房"), PrefsUtil.getPreference("alice_viewlist"));
        // the stand-in answers linkupdate with the nickname it now keeps
        TestSupport.waitFor(() -> "书房".equals(activity.httpUtils.message));
    }

    @Test
    public void eachRejectedInputToastsItsReason() {
        PrefsUtil.savePreference("SN0001_unlockpassword", "2580");
        BoxSettingActivity activity = open();
        // Rows in order: a comma in the name, a wrong old password, an empty old password while
        // one is set, a colon in the new password, a mismatched confirmation, and all fields
        // empty.
        String[][] cases = {
                {"Porch,1", "", "", ""},
                {"Porch", "1111", "1234", "1234"},
                {"Porch", "", "1234", "1234"},
                {"Porch", "2580", "12:34", "12:34"},
                {"Porch", "2580", "1234", "1243"},
                {"", "", "", ""},
        };
        int[] toasts = {R.string.string_requirement, R.string.password_incorrect, R.string.password_incorrect,
                R.string.string_requirement,
                R.string.passwordConfirm, R.string.all_empty};
        for (int i = 0; i < cases.length; i++) {
            assertNull(save(activity, cases[i]));
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        // None of the rejected saves may touch the stored password.
        assertEquals("2580", PrefsUtil.getPreference("SN0001_unlockpassword"));
    }

    @Test
    public void passwordChangeIsSavedAndBackReturnsToTheBox() {
        PrefsUtil.savePreference("SN0001_unlockpassword", "2580");
        BoxSettingActivity activity = open();
        // The old password 2580 matches, so 1234 is saved and the box reopens under its unchanged
        // name.
        assertOpensBox(save(activity, "Porch", "2580", "1234", "1234"), "Porch");
        assertEquals("1234", PrefsUtil.getPreference("SN0001_unlockpassword"));

        // A fresh screen checks the back button on its own.
        activity = open();
        activity.findViewById(R.id.name_back).performClick();
        assertOpensBox(shadowOf(activity).getNextStartedActivity(), "Porch");
        assertTrue(activity.isFinishing());
    }
}
