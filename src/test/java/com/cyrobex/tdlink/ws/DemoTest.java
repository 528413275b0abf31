/*
 * Checks demo mode from start to end. Switching it on in settings fills the diary and the progress
 * goal; clearing it from the about page and then switching it off empties both.
 */
package com.cyrobex.tdlink.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrobex.tdlink.ws.service.DataService;

import org.junit.Test;

public class DemoTest extends AppTest {
	@Test
	public void demoRecordsComeAndGo() {
		launch();
		tab(3);
		click(R.id.sw_demo);
		tab(1);
		// Switching demo mode brings up an alert on the diary tab; answer throws if none is
		// showing.
		answer(DialogInterface.BUTTON_POSITIVE);
		host.runUntil("demo rows", () -> shownRecords() >= 10);
		tab(2);
		host.runUntil("the goal", () -> view(R.id.tv_percent) != null && !text(R.id.tv_percent).equals("0"));

		// cleared in demo mode, then off
		tab(3);
		click(R.id.tv_about);
		click(R.id.btn_demo);
		// The clear is checked in the database, not on screen.
		assertEquals(0, new DataService(db(), true).findMedicalRecordCount(true));
		click(R.id.sw_demo);
		tab(1);
		answer(DialogInterface.BUTTON_POSITIVE);
		// The view check guards the period before the diary list exists again after the tab
		// switch.
		host.runUntil("no rows", () -> view(R.id.lv_diary) != null && shownRecords() == 0);
		tab(2);
		host.runUntil("no goal", () -> "0".equals(text(R.id.tv_percent)));
	}

	/** The diary's rows showing a weight (the rest are blank padding). */
	private int shownRecords() {
		// Only the list's current child views are counted, so rows not laid out are never seen.
		ListView list = view(R.id.lv_diary);
		int n = 0;
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (((TextView) row.findViewById(R.id.tv_weight)).length() > 0) n++;
		}
		return n;
	}
}
