/*
 * Collects static view helpers: text measurement, unit conversion, dialog dismissal, soft keyboard
 * control and screen size. It also shares a view snapshot through FBLoginActivity or through
 * ShareUtils mail support. The share methods turn the view into a Bitmap through ShareUtils, hand
 * it on, and recycle it once it has been passed along. Every method works only on its arguments.
 */
package com.cyrobex.tdlink.ws.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.cyrobex.tdlink.ws.FBLoginActivity;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public class GuiUtils {

	public static float calTextHeight(Paint textPaint) {
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// Ascent is negative and descent positive, so, for example, -20 and 5 give a height of 15.
		return Math.abs(fm.ascent + fm.descent);
	}

	public static float calTextWidth(String str, Paint textPaint) {
		return textPaint.measureText(str);
	}
	
	public static float convertTypeValueToPixel(Context context, float typeValue, int type) {
		Resources resources = context.getResources();
		// type is a TypedValue COMPLEX_UNIT_* constant; for example, 25 dip at density 2.0 gives
		// 50 px.
		return TypedValue.applyDimension(type, typeValue, resources.getDisplayMetrics());
	}
	
	public static void dismissDialogFragment(FragmentManager fm, String tag) {
		// The cast throws if the tag names a fragment that is not a DialogFragment; an absent tag
		// gives null and nothing happens.
		DialogFragment df = (DialogFragment)fm.findFragmentByTag(tag);

		if (df != null) {
			// Dismissing with state loss allowed also works after the host has saved its state.
			df.dismissAllowingStateLoss();
			// Runs the removal now, so a dialog shown next under the same tag does not find the
			// old one.
			fm.executePendingTransactions();
		}
	}

	public static int getStatusBarHeight(Context context) {
		// A fixed 25 dp is used; the system's actual status bar size is not read.
		return Math.round(convertTypeValueToPixel(context, 25, TypedValue.COMPLEX_UNIT_DIP));
	}
	
	public static void setKeypadVisibility(Context context, EditText inputNote, int keyboardStatus) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Visibility values other than the three View constants do nothing.
		switch (keyboardStatus) {
		case View.VISIBLE:
			imm.showSoftInput(inputNote, InputMethodManager.SHOW_IMPLICIT);
			break;
		case View.INVISIBLE:
		case View.GONE:
			imm.hideSoftInputFromWindow(inputNote.getWindowToken(), 0);
			break;
		}
	}
	
	@SuppressLint("NewApi")
	public static HashMap<String, Integer> getScreenResolution(Context context) {
        int Measuredheight;
        int Measuredwidth;

	    // Display.getSize exists from API 13; older devices use the width and height getters.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
	        Point size = new Point();
	        WindowManager w = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
	        w.getDefaultDisplay().getSize(size);
	        Measuredwidth = size.x;
	        Measuredheight = size.y;
	    }
	    else {
	        Display d = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	        Measuredwidth = d.getWidth();
	        Measuredheight = d.getHeight();
	    }
	    
	    HashMap<String, Integer> screenResolutionMap = new HashMap<String, Integer>();
	    screenResolutionMap.put("SCREEN_HEIGHT", Measuredheight);
	    screenResolutionMap.put("SCREEN_WIDTH", Measuredwidth);

	    return screenResolutionMap;
	}
	
	public static void shareToFacebook(Context context, View shareView) {
		Bitmap bmp= ShareUtils.ConverViewToBitmap(shareView);
		Intent i = new Intent(context, FBLoginActivity.class);
		i.putExtra("FB_SEND_MSG", "Image");
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 50 has no effect on it.
		bmp.compress(Bitmap.CompressFormat.PNG, 50, bs);
		// The bytes are copied into the intent here, so the bitmap can be recycled right after the
		// activity starts.
		i.putExtra("FB_SEND_IMG", bs.toByteArray());
		context.startActivity(i);
		bmp.recycle();
	}
	
	public static void logoutFacebook(Context context) {
		Intent i = new Intent(context, FBLoginActivity.class);
		i.putExtra("FB_LOGOUT", "FB_LOGOUT");
		context.startActivity(i);
	}
	
	public static boolean shareToMail(Context context, View shareView, String dialogTitle) {
		Bitmap bmp = ShareUtils.ConverViewToBitmap(shareView);
		// The return value is the flag from ShareUtils.sendBmpToMail; the bitmap is recycled after
		// that call returns.
		boolean sendMailFlag = ShareUtils.sendBmpToMail(context, bmp, dialogTitle);
		bmp.recycle();;
		return sendMailFlag;
	}
}
