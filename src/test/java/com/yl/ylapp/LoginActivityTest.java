/*
 * Drives the login screen against the test API server. Each test types credentials into a freshly
 * built activity, clicks a button and waits for the progress dialog to hide. The tests cover a
 * successful login (saved preferences, push alias, the main screen opening, and autologin when the
 * screen opens again), the empty-field and show-password checks that need no server, and toasts
 * that carry the server's answer.
 */
package com.yl.ylapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Rule
    public final TestSupport.Server server = new TestSupport.Server();
    private final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

    private void click(int button, String username, String password) throws Exception {
        activity.usernameEdit.setText(username);
        activity.passwordEdit.setText(password);
        activity.findViewById(button).performClick();
        // Relies on the click having shown a dialog, since the condition reads the latest one.
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loginSavesTheUserOpensTheMainScreenAndAutologs() throws Exception {
        // TestSupport.login registers alice with the password alice, so the credentials typed
        // below are accepted.
        TestSupport.login("alice");
        click(R.id.btn_user_login, "alice", "alice");
        assertEquals(SmartwifiActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("alice alice true", PrefsUtil.getPreference("username") + " " + PrefsUtil.getPreference("password")
                + " " + PrefsUtil.getPreference("autologin"));
        // A successful login sets the push alias to the username.
        assertEquals("alice", cn.jpush.android.api.JPushInterface.getAlias(RuntimeEnvironment.getApplication()));

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With autologin saved as "true", a new login screen starts the main screen and finishes
        // itself without any click.
        TestSupport.waitFor(again::isFinishing);
        assertEquals(SmartwifiActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyFieldsToastAndTheBoxShowsThePassword() {
        activity.findViewById(R.id.btn_user_login).performClick();
        // Empty fields are rejected on the device with a toast, before any request is made.
        assertEquals("用户名/密码不能为空!", ShadowToast.getTextOfLatestToast());

        activity.showPasswordBox.setChecked(true);
        assertSame(HideReturnsTransformationMethod.getInstance(), activity.passwordEdit.getTransformationMethod());
        activity.showPasswordBox.setChecked(false);
        assertSame(PasswordTransformationMethod.getInstance(), activity.passwordEdit.getTransformationMethod());
    }

    @Test
    public void registerAndWrongPasswordToastTheServersAnswer() throws Exception {
        click(R.id.btn_user_register, "bob", "pw");
        assertEquals("registered bob", ShadowToast.getTextOfLatestToast());
        // Registering the same name again toasts the server's refusal text exactly as it was
        // returned.
        click(R.id.btn_user_register, "bob", "other");
        assertEquals("user already exists", ShadowToast.getTextOfLatestToast());
        click(R.id.btn_user_login, "bob", "other");
        assertEquals("用户名或密码不正确", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A failed login leaves autologin unsaved, which reads back as "".
        assertEquals("", PrefsUtil.getPreference("autologin"));
    }
}
