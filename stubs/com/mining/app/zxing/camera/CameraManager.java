// Stand-in for the QR scanner library's CameraManager (com.mining.app.zxing.camera), written from
// its caller com.yl.qr_codescan.MipcaActivityCapture; a small stand-in, not the library itself.
// It drives android.hardware.Camera: opens it, shows its preview and hands out preview frames.
package com.mining.app.zxing.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

public final class CameraManager {

	private static CameraManager cameraManager;

	private Camera camera;
	private Camera.Size previewSize;
	private boolean previewing;

	public static void init(Context context) {
		if (cameraManager == null) {
			cameraManager = new CameraManager();
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	private CameraManager() {
	}

	/**
	 * Opens the camera, shows its preview on the holder and starts the preview.
	 * Throws IOException (or Camera's RuntimeException) when the camera can't be used.
	 */
	public void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("No camera");
			}
			camera.setPreviewDisplay(holder);
			previewSize = camera.getParameters().getPreviewSize();
		}
		if (!previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void closeDriver() {
		if (camera != null) {
			stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
		}
	}

	/**
	 * Asks for the next preview frame: it comes to the handler as message what, with the frame's
	 * NV21 bytes as obj and its width and height as arg1 and arg2.
	 */
	public void requestPreviewFrame(final Handler handler, final int what) {
		if (camera != null && previewing) {
			final int width = previewSize.width;
			final int height = previewSize.height;
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					handler.obtainMessage(what, width, height, data).sendToTarget();
				}
			});
		}
	}
}
