/*
 * Checks SettingService against a fresh database: the seeded settings and tele-health sites, the
 * copy of settings into the shared preferences, and changed values written back into the setting
 * rows. It also covers creating and clearing demo data. Each test opens the database through
 * DataTestSupport, and tearDown closes it and resets the singletons. Values reach the preferences
 * only through updateSettingConfigToPreference, so a test calls it again after each change it
 * wants to read back.
 */
package com.cyrobex.tdlink.ws.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.cyrobex.tdlink.ws.constant.DbConst;
import com.cyrobex.tdlink.ws.model.TeleHealthSystemUrl;
import com.cyrobex.tdlink.ws.util.SharePreferencesUtils;
import com.cyrobex.tdlink.ws.vo.MedicalRecordVO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingServiceTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		DataTestSupport.resetSingletons();
	}

	@Test
	public void freshDatabaseHoldsSeededSettingsAndTeleHealthSites() {
		SQLiteDatabase db = DataTestSupport.openDb();

		// Height comes back as an integer and the gender and unit as strings, matching how each is
		// stored.
		Map<String, Object> settings = SettingService.newInstance(db, false).findAllSettingAndUserProfileConfig();
		assertEquals(170, settings.get("HEIGHT"));
		assertEquals("0", settings.get("GENDER_TYPE"));
		assertEquals("0", settings.get("WEIGHT_UNIT"));
		assertEquals(0, settings.get("WEIGHT_TARGET"));

		List<TeleHealthSystemUrl> sites = new TeleHealthService(db).findTeleHealthUrlInfo();
		// Sites come back in the order of DbConst's two arrays, eight of them.
		assertEquals(8, sites.size());
		for (int i = 0; i < 8; i++) {
			assertEquals(DbConst.TELE_HEALTH_SITE_NAMES[i], sites.get(i).getSiteName());
			assertEquals(DbConst.TELE_HEALTH_URLS[i], sites.get(i).getUrl());
		}
		// Site 0 is encrypted and carries a key, while site 5 has neither.
		assertTrue(sites.get(0).isEncryption());
		assertEquals("PLACEHOLDER_KEY0", new String(sites.get(0).getEncryptionKey()));
		assertFalse(sites.get(5).isEncryption());
		assertNull(sites.get(5).getEncryptionKey());
	}

	@Test
	public void settingsGoToPreferencesAndChangedOnesBackToTheDatabase() {
		// MainActivity.UpdatePreferece on first start: USER_NO, AGE, FIRST_NAME have no row yet
		SettingService service = SettingService.newInstance(DataTestSupport.openDb(), false);
		// Only settings that have a row are copied; USER_NO and FIRST_NAME have none yet, so their
		// keys stay absent.
		service.updateSettingConfigToPreference(mContext);

		// Each default differs from the seeded value, so a match proves the preference was
		// written.
		assertEquals(170, (int) (Integer) SharePreferencesUtils.getValueFromSharedPreferences(mContext, "HEIGHT", 1));
		assertEquals("0", SharePreferencesUtils.getValueFromSharedPreferences(mContext, "GENDER_TYPE", "x"));
		assertFalse(SharePreferencesUtils.checkSharedPreferencesKey(mContext, "USER_NO"));
		assertFalse(SharePreferencesUtils.checkSharedPreferencesKey(mContext, "FIRST_NAME"));
		// the seeded target 0 leaves the preference unset
		assertFalse(SharePreferencesUtils.checkSharedPreferencesKey(mContext, "WEIGHT_TARGET"));

		// HomeFragmentBase / SettingFragment write their maps back, string and integer apart
		HashMap<String, String> strings = new HashMap<String, String>();
		strings.put("FIRST_NAME", "Ann");
		strings.put("WEIGHT_UNIT", "1");
		// Strings and integers go through separate overloads of updateSettingConfig.
		service.updateSettingConfig(strings);
		HashMap<String, Integer> ints = new HashMap<String, Integer>();
		ints.put("USER_NO", 3);
		ints.put("HEIGHT", 181);
		ints.put("WEIGHT_TARGET", 65);
		service.updateSettingConfig(ints);

		// USER_NO and FIRST_NAME had no row before but now reach the preferences, so
		// updateSettingConfig stores rows for keys missing from the database.
		service.updateSettingConfigToPreference(mContext);
		assertEquals("Ann", SharePreferencesUtils.getValueFromSharedPreferences(mContext, "FIRST_NAME", ""));
		assertEquals("1", SharePreferencesUtils.getValueFromSharedPreferences(mContext, "WEIGHT_UNIT", "0"));
		assertEquals(3, SharePreferencesUtils.getValueFromSharedPreferences(mContext, "USER_NO", 0));
		assertEquals(181, SharePreferencesUtils.getValueFromSharedPreferences(mContext, "HEIGHT", 170));
		// The default 72 differs from 65, so the nonzero target is now copied.
		assertEquals(65, SharePreferencesUtils.getValueFromSharedPreferences(mContext, "WEIGHT_TARGET", 72));
	}

	@Test
	public void demoDataIsListedInDemoModeAndCleared() {
		SQLiteDatabase db = DataTestSupport.openDb();
		// ProcessDemo.needCreateDemo on first demo start: created 30 days ago
		Calendar created = Calendar.getInstance();
		created.add(Calendar.DATE, -30);
		SharePreferencesUtils.setValueToSharedPreferences(mContext, "DEMO_CREATE_DATE", created.getTimeInMillis());
		// One real, non-demo record is inserted so the counts below can show that demo data is
		// kept apart.
		DataTestSupport.insert(db, 8, System.currentTimeMillis(), 70, 0, false, 1);

		// The service is made in demo mode, and createDemoData starts from the creation date
		// stored above.
		SettingService service = SettingService.newInstance(db, true);
		service.createDemoData(mContext);

		DataService dataService = DataService.newInstance(db, true);
		List<MedicalRecordVO> demo = dataService.findMedicalRecordByMeasureType(null, true);
		// Sixty demo records come back; the first is marked uploaded and is newer than the last.
		assertEquals(60, demo.size());
		assertTrue(demo.get(0).isUploadState());
		assertTrue(demo.get(0).getMeasureDate().after(demo.get(59).getMeasureDate()));
		// The real record is still counted on its own.
		assertEquals(1, dataService.findMedicalRecordCount(false));

		// Clearing empties the demo count and leaves the real record.
		service.clearDemoData(mContext, true);
		assertEquals(0, dataService.findMedicalRecordCount(true));
		assertEquals(1, dataService.findMedicalRecordCount(false));
	}
}
