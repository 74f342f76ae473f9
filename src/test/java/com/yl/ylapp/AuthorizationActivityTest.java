/*
 * Robolectric tests of the consent screen. The tips text carries two clickable spans that open the
 * privacy policy and the user agreement inside the same activity; the back key or the page's back
 * button returns to the tips. Accepting stores false for "needCheckPrivacyPolicyUserAgreement" in
 * the "checkPrivacyPolicyUserAgreement" preferences and finishes. Denying, or pressing back, shows
 * a warning dialog whose positive button only dismisses it.
 */
package com.yl.ylapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AuthorizationActivityTest {

    /**
     * JUnit makes a new test instance for each method, so every test gets its own fresh activity.
     */
    private final AuthorizationActivity activity = Robolectric.buildActivity(AuthorizationActivity.class).setup().get();

    /**
     * Looks the view up again on each call, because the tests read the tips again after coming
     * back from a page.
     */
    private ClickableSpan[] links() {
        Spanned tips = (Spanned) ((TextView) activity.findViewById(R.id.authorization_tv_tips)).getText();
        return tips.getSpans(0, tips.length(), ClickableSpan.class);
    }

    @Test
    public void linksOpenThePolicyAndAgreementPagesAndBackReturns() {
        ClickableSpan[] links = links();
        assertEquals(2, links.length);
        // The span is fired directly with a null view, with no real touch event.
        links[0].onClick(null);
        assertEquals(activity.getString(R.string.privacyPolicy),
                ((TextView) activity.findViewById(R.id.web_tv_title)).getText().toString());
        // Back from a page returns to the tips, which is why links() finds spans again before the
        // second click.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        links()[1].onClick(null);
        assertEquals(activity.getString(R.string.userAgreement),
                ((TextView) activity.findViewById(R.id.web_tv_title)).getText().toString());
        activity.findViewById(R.id.web_btn_back).performClick();
        // Finding both spans again shows that the page's back button returned to the tips.
        assertEquals(2, links().length);
    }

    @Test
    public void acceptStoresTheConsentAndReturns() {
        activity.findViewById(R.id.acceptButton).performClick();
        // The default is true, so a missing key would also fail this check.
        assertFalse(activity.getSharedPreferences("checkPrivacyPolicyUserAgreement", 0)
                .getBoolean("needCheckPrivacyPolicyUserAgreement", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void denyAndBackWarnWithOkAndExit() {
        activity.findViewById(R.id.denyButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.authorization_warn),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertEquals(activity.getString(R.string.exit_app2),
                ((Button) dialog.findViewById(R.id.negativeButton)).getText().toString());
        dialog.findViewById(R.id.positiveButton).performClick();
        // The OK button only dismisses; the negative button carries the exit label.
        assertFalse(dialog.isShowing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // Back at the tips screen shows the warning again rather than finishing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }
}
