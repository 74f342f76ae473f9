// Stand-in for the QR scanner library's CaptureActivityHandler (com.mining.app.zxing.decoding),
// written from its caller com.yl.qr_codescan.MipcaActivityCapture; a small stand-in, not the library
// itself. It asks CameraManager for preview frames, decodes each with ZXing on its own thread and
// hands a result to the activity on the UI thread.
package com.mining.app.zxing.decoding;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.mining.app.zxing.camera.CameraManager;
import com.yl.qr_codescan.MipcaActivityCapture;

import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Loops frames through ZXing: a decode thread decodes each frame CameraManager delivers and posts
 * success or failure to this main-thread handler, which passes the result to the activity or
 * requests the next frame; quitSynchronously stops the preview and thread and drops pending
 * replies.
 */
public final class CaptureActivityHandler extends Handler {

	private static final int DECODE = 1;
	private static final int DECODE_SUCCEEDED = 2;
	private static final int DECODE_FAILED = 3;

	private final MipcaActivityCapture activity;
	private final MultiFormatReader multiFormatReader;
	private final HandlerThread decodeThread;
	private final Handler decodeHandler;

	public CaptureActivityHandler(MipcaActivityCapture activity, Vector<BarcodeFormat> decodeFormats,
			String characterSet) {
		super(Looper.getMainLooper());
		this.activity = activity;
		Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
		if (decodeFormats == null || decodeFormats.isEmpty()) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
		} else {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		}
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		multiFormatReader = new MultiFormatReader();
		multiFormatReader.setHints(hints);

		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message message) {
				if (message.what == DECODE) {
					decode((byte[]) message.obj, message.arg1, message.arg2);
				}
			}
		};
		CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
		activity.drawViewfinder();
	}

	// On the decode thread: the frame's Y plane is its luminance.
	private void decode(byte[] data, int width, int height) {
		Result rawResult = null;
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
				width, height, false);
		try {
			rawResult = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException re) {
			// no code in this frame
		} finally {
			multiFormatReader.reset();
		}
		if (rawResult != null) {
			obtainMessage(DECODE_SUCCEEDED, rawResult).sendToTarget();
		} else {
			obtainMessage(DECODE_FAILED).sendToTarget();
		}
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case DECODE_SUCCEEDED:
			// Passes null for the bitmap, where the library passes a snapshot of the decoded
			// barcode.
			activity.handleDecode((Result) message.obj, null);
			break;
		case DECODE_FAILED:
			CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
			break;
		}
	}

	public void quitSynchronously() {
		CameraManager.get().stopPreview();
		decodeThread.quit();
		try {
			decodeThread.join();
		} catch (InterruptedException e) {
			// continue
		}
		removeMessages(DECODE_SUCCEEDED);
		removeMessages(DECODE_FAILED);
	}
}
