// Stand-in for the QR scanner library's ViewfinderView (com.mining.app.zxing.view), the view the
// layout activity_capture lays over the camera preview; a small stand-in, not the library itself.
// It draws a plain square frame in the middle of the preview.
package com.mining.app.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public final class ViewfinderView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.GREEN);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
	}

	@Override
	public void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		int side = Math.min(width, height) * 5 / 8;
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		canvas.drawRect(left, top, left + side, top + side, paint);
	}

	public void drawViewfinder() {
		invalidate();
	}
}
