/*
 * Launches LoadindActivity and prints it. Any permission request is answered by granting the
 * permissions in the shadow and calling onRequestPermissionsResult with an all-granted array. It
 * then loops: TestSupport.nextScreen waits for the next activity intent, printing new toasts on
 * each looper turn; the intent's class is built by name and set up, and its visible non-empty
 * texts are printed. The loop stops once SmartwifiActivity is showing, and the server is stopped
 * in finally even if a screen fails.
 */
package com.yl.ylapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apiserver.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command, not a test: runs the app from its launcher under Robolectric against
 * the API server stand-in, allows the permissions it asks for, and prints each screen that opens
 * until the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Counts the toasts already printed, so each looper turn reports only new ones.
     */
    private int toastsShown;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApiServer server = TestSupport.startServer();
        try {
            Activity screen = Robolectric.buildActivity(LoadindActivity.class).setup().get();
            print(screen);
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            if (request != null) {
                System.out.println("-- permissions allowed: " + String.join(", ", request.requestedPermissions));
                shadowOf(app).grantPermissions(request.requestedPermissions);
                // A new int array is all zeros, which is PERMISSION_GRANTED for each permission.
                screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[request.requestedPermissions.length]);
            }
            while (!(screen instanceof SmartwifiActivity)) {
                Intent next = TestSupport.nextScreen(screen, this::printToasts);
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                print(screen);
            }
        } finally {
            server.stop();
        }
    }

    private void printToasts() {
        // Only the latest toast's text is available, so when several toasts appear between turns
        // only the last one is printed.
        while (ShadowToast.shownToastCount() > toastsShown) {
            System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
            toastsShown = ShadowToast.shownToastCount();
        }
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
