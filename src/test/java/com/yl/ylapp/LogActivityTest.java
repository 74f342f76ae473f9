/*
 * Checks the box log screen against the test API server. Each test logs alice in, links box
 * SN0001, stores the user's role for that box, opens the screen with the serial as an extra and
 * waits for the loading dialog to close. Each rendered row is flattened into one string of result
 * text, icon resource name, text colour and time, so a single assertEquals checks both order and
 * content. The default time zone is pinned around each test so the shown times do not depend on
 * the machine.
 */
package com.yl.ylapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import apiserver.ApiServer;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {

    /**
     * Captured when the instance is built, before setUp changes it, so tearDown can put it back.
     * TimeZone.setDefault is JVM-wide, so later test classes would otherwise see New York times.
     */
    private final TimeZone zone = TimeZone.getDefault();
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    @Before
    public void setUp() {
        // Log times are shown in the device zone, and the expected strings in
        // listsTheBoxLogInTheLocalZone hold only for this zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * First waits until the latest dialog is hidden, which marks the end of the fetch. It assumes
     * some dialog has already been shown. One more looper turn then runs the colour changes posted
     * after layout.
     */
    private static void settle() throws Exception {
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        TestSupport.waitFor(() -> true); // colours posted on layout
    }

    /**
     * The "SN0001_authorization" preference holds "master" or "slave" and is saved before the
     * activity is built. The box is linked with the user, serial and box name through the same
     * command path the app uses.
     */
    private static LogActivity open(String authorization) throws Exception {
        TestSupport.login("alice");
        new HttpUtils(YLApplication.getInstance()).runCommand("linkdev3", new String[]{"alice", "SN0001", "Door"});
        PrefsUtil.savePreference("SN0001_authorization", authorization);
        LogActivity activity = Robolectric.buildActivity(LogActivity.class, new Intent().putExtra("sn", "SN0001")).setup().get();
        settle();
        return activity;
    }

    /** "result|icon|colour|time;" a row. */
    private static String rows(LogActivity activity) {
        String rows = "";
        for (int i = 0; i < activity.logList.getChildCount(); i++) {
            View row = activity.logList.getChildAt(i);
            TextView result = row.findViewById(R.id.LogResult);
            ImageView icon = row.findViewById(R.id.LogImage);
            // getCreatedFromResId gives the drawable's resource id, which is turned into its entry
            // name, for example key_on. toHexString of the ARGB text colour keeps the leading
            // alpha byte, for example ffff0000.
            rows += result.getText() + "|" + activity.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId())
                    + "|" + Integer.toHexString(result.getCurrentTextColor()) + "|" + ((TextView) row.findViewById(R.id.LogTime)).getText() + ";";
        }
        return rows;
    }

    @Test
    public void listsTheBoxLogInTheLocalZone() throws Exception {
        // Two entries in server order. The second has the music_on icon and ffff0000 text; both
        // times are rendered in the pinned zone.
        assertEquals("Manual unlock|key_on|ff22ac38|2026-11-30 19:00:00;Illegal unlock|music_on|ffff0000|2026-12-10 07:30:00;",
                rows(open("master")));
    }

    @Test
    public void longPressDeletesAnEntryForTheMasterOnly() throws Exception {
        LogActivity slave = open("slave");
        // A slave's long press is not consumed (it returns false) and opens no confirmation
        // dialog.
        assertFalse(slave.logList.getOnItemLongClickListener().onItemLongClick(slave.logList, null, 0, 0));
        assertFalse(ShadowDialog.getLatestDialog() instanceof NormalDialog);

        LogActivity master = open("master");
        master.logList.getOnItemLongClickListener().onItemLongClick(master.logList, null, 0, 0);
        // Confirming deletes the first row. settle then waits for the list to be fetched again.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        settle();
        assertEquals("Illegal unlock|music_on|ffff0000|2026-12-10 07:30:00;", rows(master));
        // A freshly opened activity fetches from the server again, so one row shows the entry was
        // removed there too, not only from the local list.
        assertEquals(1, open("master").logList.getChildCount()); // the server's log too
    }

    @Test
    public void refetchClearsTheListAtOnceAndFillsItOnTheUiThread() throws Exception {
        LogActivity activity = open("master");
        // Building the task is enough to empty the list. The one-turn waitFor lets the ListView
        // lay out the emptied adapter before the count is read.
        LogActivity.FetchLogsTask fetch = activity.new FetchLogsTask(activity); // as after a delete
        TestSupport.waitFor(() -> true);
        assertEquals(0, activity.logList.getChildCount()); // no stale rows while it fetches
        // get() returns once the background work is done. The UI-thread delivery is still queued
        // on the main looper, so the adapter must still be empty until settle runs it.
        fetch.execute((Object[]) new String[0]).get();
        assertEquals(0, activity.adapter.getCount()); // the worker thread left the adapter's lists alone
        settle();
        assertEquals(2, activity.logList.getChildCount());
    }

    /**
     * Builds one log entry as single-quoted JSON. %tF %<tT formats the same GMT+8 time as
     * yyyy-MM-dd HH:mm:ss, daysAgo before now, so the server's cut-off relative to its own clock
     * applies.
     */
    private static String entry(String info, int daysAgo) {
        return String.format("{'info':'%s','time':'%tF %<tT'}", info, ZonedDateTime.now(ZoneId.of("GMT+8")).minusDays(daysAgo));
    }

    @Test
    public void menuKeepsAMonthAWeekOrNothing() throws Exception {
        // start(0) takes a free port, so "baseurl" has to be pointed at the replacement server.
        server.api.stop(); // the server cuts by its clock: times relative to now
        server.api = new ApiServer("{'boxes':{'SN0001':{'log':[" + entry("success", 40) + "," + entry("failed", 20) + ","
                + entry("timeout", 3) + "," + entry("", 1) + "]}}}");
        server.api.start(0);
        PrefsUtil.savePreference("baseurl", server.api.baseUrl());
        LogActivity activity = open("master");
        // Expected rows with the time removed. The regex in the loop strips each "|2xxx-…" up to
        // the row's ';'. An empty info shows as "Unknown result".
        String f = "Unlock failed|key_off|ffff0000;", t = "Unlock timed out|key_off|ffff0000;", u = "Unknown result|key_off|ffff0000;";
        // Entries are 40, 20, 3 and 1 days old. All four are kept at first, the month cut drops
        // the 40-day one, the week cut drops the 20-day one, and "nothing" leaves an empty list.
        String[] kept = {"Unlocked|key_on|ff22ac38;" + f + t + u, f + t + u, t + u, ""};
        for (int i = 0; i < 4; i++) { // menu ids 2, 3, 1 keep a month, a week, nothing
            assertEquals(kept[i], rows(activity).replaceAll("\\|2\\d{3}-[^;]*", ""));
            // The fourth state is only checked; no menu item follows it.
            if (i < 3) {
                shadowOf(activity).clickMenuItem(new int[]{2, 3, 1}[i]);
                settle();
            }
        }
    }
}
