package com.yl.qr_codescan;

import android.graphics.Bitmap;

import com.b.a.a.b_2;
import com.b.a.a_2;
import com.b.a.f;
import com.b.a.j;
import com.b.a.s;

import java.util.Hashtable;

public final class QrCodeUtils {

    public static Bitmap encodeToBitmap(String contents, int size) throws s {
        Hashtable<f, String> hints = new Hashtable<f, String>();
        hints.put(f.b, "utf-8");
        j writer = new j();
        b_2 result = writer.a(contents, a_2.a, size, size);
        int width = result.b();
        int height = result.c();
        int[] pixels = new int[width * height];
        // Set modules to opaque black; the rest stay transparent
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (result.a(x, y)) {
                    pixels[y * width + x] = 0xff000000;
                }
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
