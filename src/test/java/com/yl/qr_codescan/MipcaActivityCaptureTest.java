/*
 * Robolectric tests of the QR scanner screen, which feed preview frames through the shadow camera.
 * One test checks that a blank frame leads to a request for another frame and that a frame holding
 * a QR code ends the activity with RESULT_OK and the decoded text in the "result" extra. The other
 * checks that the back button finishes the screen. Each test builds a fully set-up activity in
 * setUp and tears it down in tearDown.
 */
package com.yl.qr_codescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mining.app.zxing.camera.CameraManager;
import com.yl.ylapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MipcaActivityCaptureTest {

    /**
     * A frame holds W*H luminance bytes followed by half as many chroma bytes, so each buffer is
     * 640*480*3/2 = 460800 bytes.
     */
    private static final int W = 640, H = 480; // the shadow camera's preview size

    private ActivityController<MipcaActivityCapture> controller;
    private MipcaActivityCapture activity;

    @Before
    public void setUp() {
        // the beep sound's data source
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        controller = Robolectric.buildActivity(MipcaActivityCapture.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Runs the rest of the lifecycle so that each test ends with its activity destroyed.
        controller.pause().stop().destroy();
    }

    @Test
    public void frameWithoutCodeAsksForAnotherAndQrCodeComesBackAsResult() throws Exception {
        SurfaceView preview = activity.findViewById(R.id.preview_view);
        // Calls the surface callback by hand, which opens the camera and starts the preview.
        activity.surfaceCreated(preview.getHolder());
        // The camera object is read from the CameraManager singleton's private field.
        Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
        assertTrue(shadowOf(camera).isPreviewing());

        // An all-zero frame has no code in it, so its decode fails and the scanner asks for the
        // next frame.
        frame(camera, new byte[W * H * 3 / 2]);

        byte[] qr = new byte[W * H * 3 / 2];
        // The whole luminance plane is set to 255 so the background reads as white; the chroma
        // bytes stay zero.
        Arrays.fill(qr, 0, W * H, (byte) 255);
        BitMatrix code = new QRCodeWriter().encode("box 42", BarcodeFormat.QR_CODE, 400, 400);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                if (code.get(x, y)) {
                    // The 400x400 code is centred at x offset (640-400)/2 = 120 and y offset
                    // (480-400)/2 = 40; module (0,0) lands at index 40*640+120 = 25720, and dark
                    // modules are set to 0.
                    qr[(40 + y) * W + 120 + x] = 0;
                }
            }
        }
        // the code's frame only reaches the decoder once the blank one was decoded and a new frame asked for
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            frame(camera, qr);
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("box 42", shadowOf(activity).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void backButtonFinishes() {
        assertNotNull(activity.getViewfinderView());
        activity.findViewById(R.id.button_back).performClick();
        assertTrue(activity.isFinishing());
    }

    // Hands the frame to the callback asked for, if any; like a camera's one-shot callback, it serves one frame.
    private static void frame(Camera camera, byte[] data) {
        shadowOf(camera).invokePreviewCallback(data);
        // Clearing the callback makes the next frame reach nothing until the scanner registers a
        // callback again.
        camera.setOneShotPreviewCallback(null);
    }
}
