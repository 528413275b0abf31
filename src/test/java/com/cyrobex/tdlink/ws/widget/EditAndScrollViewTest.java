/*
 * Checks the callbacks of two custom widgets. AEditText must pass itself and its text to its
 * IME-back listener when Back reaches it ahead of the input method. HScrollView must pass each
 * scroll change, with the new and old offsets, to its ScrollViewListener.
 */
package com.cyrobex.tdlink.ws.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;

import com.cyrobex.interfaces.ScrollViewListener;
import com.cyrobex.tdlink.ws.view.HScrollView;
import com.cyrobex.tdlink.ws.widget.edittext.AEditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EditAndScrollViewTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void imeBackReportsTheControlAndItsText() {
		AEditText et = new AEditText(context, null);
		et.setText("after dinner");
		List<Object> got = new ArrayList<Object>();
		// The listener appends the control first and then the text, and the assertions below rely
		// on that order.
		et.setOnEditTextImeBackListener((ctrl, text) -> { got.add(ctrl); got.add(text); });

		// Both the down and the up event are sent, and the two entries expected below mean the
		// listener fires once for the pair.
		et.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		et.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

		assertEquals(2, got.size());
		assertSame(et, got.get(0));
		assertEquals("after dinner", got.get(1));
	}

	@Test
	public void hScrollViewReportsItsScroll() {
		HScrollView sv = new HScrollView(context, null);
		View chart = new View(context);
		// A 1000px-wide child inside a 200px viewport gives the content room to scroll 300px.
		chart.setMinimumWidth(1000);
		sv.addView(chart);
		// The view is measured and laid out explicitly because it is never attached to a window.
		sv.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
		sv.layout(0, 0, 200, 100);
		List<int[]> scrolls = new ArrayList<int[]>();
		sv.setScrollViewListener(new ScrollViewListener() {
			@Override
			public void onScrollChanged(View v, int x, int y, int oldx, int oldy) {
				assertSame(sv, v);
				scrolls.add(new int[] { x, y, oldx, oldy });
			}

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves touches unconsumed; this test sends no touch events.
				return false;
			}
		});

		sv.scrollTo(300, 0);

		assertEquals(1, scrolls.size());
		// One callback is expected, with x=300 and y=0, and old offsets of 0,0 from the starting
		// position.
		assertArrayEquals(new int[] { 300, 0, 0, 0 }, scrolls.get(0));
	}
}
