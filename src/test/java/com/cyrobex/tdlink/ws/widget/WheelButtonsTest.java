/*
 * Checks two wheel-picker buttons. Clicking a button opens a dialog that holds a WheelView, and
 * tapping a row must report the chosen value to the button's listener and close the dialog. The
 * helpers open the dialog and fake a tap as a down/up pair at a computed height.
 */
package com.cyrobex.tdlink.ws.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.cyrobex.tdlink.ws.R;
import com.cyrobex.tdlink.ws.constant.TDLinkEnum.ShareBtnResult;
import com.cyrobex.tdlink.ws.widget.actionsheet.ShareButton2;
import com.cyrobex.tdlink.ws.widget.actionsheet.WeightWheelButton;
import com.cyrobex.tdlink.ws.widget.wheel.WheelView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WheelButtonsTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** Opens the button's wheel and returns it, laid out in its dialog. */
	private WheelView open(android.view.View button) {
		// Idling the main looper runs whatever the click posted, so the dialog is showing before
		// it is looked up.
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return (WheelView) dialog.findViewById(R.id.wv);
	}

	/** Taps the row that many rows below the centre of a wheel showing that many rows. */
	private static void tapRow(WheelView wheel, int visibleRows, int rowsBelowCentre) {
		float x = wheel.getWidth() / 2f;
		// Each row is height/visibleRows tall, measured from the vertical centre; for example, a
		// 300px wheel with 3 rows and rowsBelowCentre 1 is tapped at 150 + 100 = 250.
		float y = wheel.getHeight() / 2f + rowsBelowCentre * wheel.getHeight() / (float) visibleRows;
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, read as a tap rather than a drag.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void shareWheelReportsTheTappedItem() {
		ShareButton2 share = new ShareButton2(activity);
		List<ShareBtnResult> results = new ArrayList<ShareBtnResult>();
		share.setOnResultListener((target, result) -> results.add(result));

		WheelView wheel = open(share);
		// There are three share targets and the wheel starts at item 0; tapping one row below the
		// centre picks item 1, which the test expects to be Email.
		assertEquals(3, wheel.getViewAdapter().getItemsCount());
		assertEquals(0, wheel.getCurrentItem());
		tapRow(wheel, 3, 1);

		assertEquals(Arrays.asList(ShareBtnResult.Email), results);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void weightWheelReportsTheTappedWeight() {
		WeightWheelButton weight = new WeightWheelButton(activity);
		List<String> results = new ArrayList<String>();
		weight.setOnResultListener(new WeightWheelButton.ResultListener() {
			@Override
			public void onResult(WeightWheelButton wheel, int kg, int lb) {
				results.add(kg + "kg " + lb + "lb");
			}

			@Override
			public void onUpdateCurrentValue(WeightWheelButton wheel) {
				// The button calls this to get its starting value, and the next assertions expect
				// 70 kg to place the wheel on item 69.
				wheel.setCurrentValues(70, false);
			}
		});

		WheelView wheel = open(weight);
		// With 180 rows and 70 kg at item 69, item i stands for i+1 kg.
		assertEquals(180, wheel.getViewAdapter().getItemsCount());
		assertEquals(69, wheel.getCurrentItem()); // 70 kg
		tapRow(wheel, 5, 1);

		// One row below 70 kg is 71 kg, which is about 156.5 lb; the expected 157 rather than 156
		// shows the pound value is rounded, not truncated.
		assertEquals("71kg 157lb", results.get(0));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
