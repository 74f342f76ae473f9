/*
 * Encodes a string as a square QR code bitmap with ZXing, using a UTF-8 character-set hint; set
 * modules become opaque black and all other pixels transparent.
 */
package com.yl.qr_codescan;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;

public final class QrCodeUtils {

    public static Bitmap encodeToBitmap(String contents, int size) throws WriterException {
        Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result = writer.encode(contents, BarcodeFormat.QR_CODE, size, size, hints);
        // The width and height are read back from the matrix instead of reusing size, so the
        // bitmap always matches what the writer produced.
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        // Set modules to opaque black; the rest stay transparent
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (result.get(x, y)) {
                    // Pixels are stored row by row; for example, with width 200, module (3, 2)
                    // lands at index 2*200+3 = 403.
                    pixels[y * width + x] = Color.BLACK;
                }
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A stride equal to width means each row starts right after the previous one in pixels.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
