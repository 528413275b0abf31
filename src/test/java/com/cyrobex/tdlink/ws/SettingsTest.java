/*
 * Drives the settings tab through its controls and checks what gets stored. The first test sets
 * every control, leaves for the home tab and, after the yes on the save prompt, reads each value
 * back from the shared preferences and from the setting rows of the database. The second opens the
 * reset area under the about text and clears the stored records. Both start from launch() and
 * tab(3), the settings tab.
 */
package com.cyrobex.tdlink.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import com.cyrobex.tdlink.ws.constant.DbConst;
import com.cyrobex.tdlink.ws.dao.SettingDao;
import com.cyrobex.tdlink.ws.model.Setting;
import com.cyrobex.tdlink.ws.widget.edittext.AEditText;

import org.junit.Test;

public class SettingsTest extends AppTest {
	/** Each control, then leaving the tab: the prompt's yes saves them all. */
	@Test
	public void editsAreSavedOnLeaving() {
		launch();
		tab(3);
		click(R.id.rb_lb);
		click(R.id.rb_female);
		type(R.id.et_fname, "Ann");
		type(R.id.et_lname, "Lee");
		click(R.id.btn_weight);
		// Pounds were chosen just above, so the 70 kg pick shows as 154 on the button: 70 × 2.2046
		// ≈ 154.3.
		pick(69); // 70 kg
		assertEquals("154", text(R.id.btn_weight));
		click(R.id.btn_bmi);
		pick(64); // the BMI of 65 kg
		// The button shows a BMI, so multiplying by 1.7² (the seeded 170 cm height) and rounding
		// gets the weight back. For 65 kg the BMI is about 22.5, and 22.5 × 2.89 ≈ 65.
		assertEquals("65", String.valueOf(Math.round(Double.parseDouble(text(R.id.btn_bmi)) * 1.7 * 1.7)));
		click(R.id.btn_tele_service);
		pick(0);
		assertEquals(DbConst.TELE_HEALTH_SITE_NAMES[0], text(R.id.btn_tele_service));
		click(R.id.btn_tele_service);
		pick(DbConst.TELE_HEALTH_SITE_NAMES.length); // other: a URL of one's own
		host.run(300);
		type(R.id.btn_tele_service, "http://127.0.0.1:8080/up");
		click(R.id.sw_auto_upload);
		click(R.id.sw_demo);

		tab(0);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("TAB_HOME", main.getTabBar().getCurrentTabTag());
		assertEquals("1", pref("WEIGHT_UNIT", ""));
		assertEquals("1", pref("GENDER_TYPE", ""));
		assertEquals("Ann", pref("FIRST_NAME", ""));
		assertEquals("Lee", pref("LAST_NAME", ""));
		// The target is stored in kilograms, 65, even though the unit preference is pounds.
		assertEquals(65, pref("WEIGHT_TARGET", 0));
		assertEquals("http://127.0.0.1:8080/up", pref("TELEHEALTH_URL", ""));
		assertEquals(true, pref("IS_CUSTOM_TELEHEALTH_URL", false));
		assertEquals(true, pref("AUTO_UPLOAD", false));
		assertEquals(true, pref("DEMO_MODE", false));
		for (Setting s : new SettingDao(db()).findAllSetting()) {
			if (s.getConfName().equals("WEIGHT_UNIT")) assertEquals("1", s.getConfStrValue());
			if (s.getConfName().equals("GENDER_TYPE")) assertEquals("1", s.getConfStrValue());
			if (s.getConfName().equals("FIRST_NAME")) assertEquals("Ann", s.getConfStrValue());
			if (s.getConfName().equals("LAST_NAME")) assertEquals("Lee", s.getConfStrValue());
			if (s.getConfName().equals("WEIGHT_TARGET")) assertEquals(65, s.getConfIntValue());
		}
	}

	/** The about text names the version; under it, reset deletes the records. */
	@Test
	public void aboutAndReset() {
		storeScaleRecords();
		launch();
		tab(3);
		assertTrue(text(R.id.tv_about), text(R.id.tv_about).contains("1.0"));
		click(R.id.tv_about);
		assertEquals(View.VISIBLE, view(R.id.ll_reset).getVisibility());
		click(R.id.btn_reset);
		assertEquals(0, records().size());
	}

	/**
	 * Focus is taken before setText and dropped after it, as a user's edit would be. host.run()
	 * then lets the work this queues finish before the next step.
	 */
	private void type(int id, String text) {
		AEditText field = view(id);
		field.requestFocus();
		field.setText(text);
		field.clearFocus();
		host.run();
	}
}
