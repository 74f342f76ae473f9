/*
 * Runs WXEntryActivity under Robolectric and feeds its onResp a SendAuth.Resp built by reply(),
 * once with errCode 0 and once with a non-zero code, then checks the latest toast, the stored
 * openid and that the activity is finishing.
 */
package com.yl.ylapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.yl.ylapp.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    /**
     * Every reply carries the same auth code, so only errCode differs between the two tests.
     */
    private static SendAuth.Resp reply(int errCode) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = "authcode1";
        return resp;
    }

    @Test
    public void successfulReplyLooksUpTheOpenidAndReportsTheNetworkError() throws Exception {
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        activity.onResp(reply(0));
        // the lookup's public host is unreachable here, so it ends in the network-error toast
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        // The failed lookup must leave the openid preference reading as an empty string.
        assertEquals("", PrefsUtil.getPreference("openid"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedReplyOnlyFinishes() throws Exception {
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        activity.onResp(reply(-2));
        TestSupport.waitFor(() -> true);
        // A null latest-toast text means the non-zero errCode showed no toast at all.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
