/*
 * Checks the diary built from the scale file's measurements. Rows are shown newest first, and a
 * tapped row opens an edit page in the diary's own fragment stack. Back, or a tap on the diary
 * tab, returns to the list. Leaving the tab and coming back leaves only that list in the stack. A
 * second test checks how the edit page words its date in Chinese.
 */
package com.cyrobex.tdlink.ws;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Collections;

public class DiaryTest extends AppTest {
	@Test
	public void rowsNewestFirstInLbThenTheEditPageAndBack() {
		storeScaleRecords();
		// Settings are read into preferences when the app starts, so this must come before launch.
		setting("WEIGHT_UNIT", "1");
		launch();
		tab(1);
		host.runUntil("the diary", () -> view(R.id.lv_diary) != null && ((ListView) view(R.id.lv_diary)).getChildCount() > 1);
		ListView list = view(R.id.lv_diary);
		// The newest row is first, so 159.0 is the newest measurement and 159.6 the one before it.
		assertEquals("159.0", weight(list.getChildAt(0)));
		assertEquals("159.6", weight(list.getChildAt(1)));

		// The edit page is a child of the diary stack fragment, so it is looked up through that
		// fragment's child manager, taken once here.
		FragmentManager stack = fragment("FRAGMENT_DIARY_STACK").getChildFragmentManager();
		click(list.getChildAt(1));
		host.runUntil("the edit page", () -> stack.findFragmentByTag("FRAGMENT_DIARY_EDIT") != null
				&& "159.6".equals(text(R.id.tv_record)));
		assertEquals(View.VISIBLE, view(R.id.ib_back).getVisibility());
		main.onBackPressed();
		host.runUntil("the list again", () -> stack.findFragmentByTag("FRAGMENT_DIARY_EDIT") == null);
		// Back pops the edit page fully, leaving no entries.
		assertEquals(0, stack.getBackStackEntryCount());

		// a tap on the diary tab also goes back to the list
		click(((ListView) view(R.id.lv_diary)).getChildAt(0));
		host.runUntil("the edit page", () -> stack.findFragmentByTag("FRAGMENT_DIARY_EDIT") != null);
		tab(1);
		host.runUntil("the list again", () -> stack.findFragmentByTag("FRAGMENT_DIARY_EDIT") == null);

		// away and back: still the one list
		tab(0);
		tab(1);
		host.run(300);
		// Removed fragments can leave null slots in getFragments, so these are subtracted; one
		// remaining fragment means no second list was added.
		assertEquals(1, stack.getFragments().size() - Collections.frequency(stack.getFragments(), null));
	}

	/** In Chinese, with a month-name date format, the edit page shows the day once. */
	@Test
	@Config(qualifiers = "+zh")
	public void theEditPagesDateInChinese() {
		// The system date format is set before launch so the app reads it.
		Settings.System.putString(host.app.getContentResolver(), Settings.System.DATE_FORMAT, "dd MMM yyyy");
		storeScaleRecords();
		launch();
		tab(1);
		host.runUntil("the diary", () -> view(R.id.lv_diary) != null && ((ListView) view(R.id.lv_diary)).getChildCount() > 1);
		click(((ListView) view(R.id.lv_diary)).getChildAt(1));
		// Without a unit setting, the second row's weight shows as 72.4.
		host.runUntil("the edit page", () -> "72.4".equals(text(R.id.tv_record)));
		assertEquals("01日 5月 2024年", text(R.id.tv_month));
	}

	private static String weight(View row) {
		return ((TextView) row.findViewById(R.id.tv_weight)).getText().toString();
	}
}
