/*
 * Renders a pie-shaped arc into an off-screen square bitmap. It configures a PieView and draws it
 * onto a Canvas backed by that bitmap, without attaching the view to a window.
 */
package com.cyrobex.tdlink.ws.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import com.cyrobex.tdlink.ws.view.PieView;

public class PieUtils {

	public static Bitmap drawPie(Context context, int r, float startAngle, float lastAngle) {
		int Size = r;
		int tmpSize = 0;
		int BgColor = context.getResources().getColor(android.R.color.transparent);
		// r is used as the full side length, not as a radius, and tmpSize adds no padding.
		Bitmap mBackgroundImage = Bitmap.createBitmap(Size + tmpSize , Size + tmpSize, Bitmap.Config.ARGB_8888);

		PieView pieView = new PieView(context);
		pieView.setLayoutParams(new FrameLayout.LayoutParams(
		Size + tmpSize, Size + tmpSize));
		pieView.setGeometry(Size, Size, 0, 0, 0, 0);
		pieView.setSkinParams(BgColor);
		pieView.setData(startAngle, lastAngle);
		pieView.invalidate();

		Canvas cvs= new Canvas(mBackgroundImage);
		// Drawing straight onto the canvas paints the unattached view into the bitmap before it is
		// returned.
		pieView.draw(cvs);
		return mBackgroundImage;
	}
}
