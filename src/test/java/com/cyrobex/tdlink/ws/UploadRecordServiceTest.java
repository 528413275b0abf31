/*
 * Runs UploadRecordService without the UI against a local TeleHealthServer. setUp writes the scale
 * file with two measurements and points the custom tele-health URL at the server's port. It also
 * registers a service built by Robolectric, so that bindService hands that service's binder to the
 * connection. runUpload binds and starts an upload, runs the main looper until FINISH_UPLOAD is
 * broadcast, and returns only that run's actions. The tests cover a posted pair followed by an
 * empty rerun, empty and malformed URLs, a refused connection, and an upload chained after an
 * import.
 */
package com.cyrobex.tdlink.ws;

import static com.cyrobex.tdlink.ws.ScaleHost.ADDRESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import com.cyrobex.tdlink.ws.service.ImportService;
import com.cyrobex.tdlink.ws.util.DbHelper;
import com.cyrobex.tdlink.ws.util.SharePreferencesUtils;
import com.velveria.pclinklibrary.meter.ScaleFile;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import telehealth.TeleHealthServer;

@RunWith(RobolectricTestRunner.class)
public class UploadRecordServiceTest {
	@Rule
	public ScaleHost mScale = new ScaleHost();
	private final Application mApp = RuntimeEnvironment.getApplication();
	private TeleHealthServer mServer;

	@Before
	public void setUp() throws Exception {
		// Port 0 leaves the choice of port to the server; the URL below reads it back with
		// getPort().
		mServer = new TeleHealthServer(0, null);
		mScale.start("WS-SIM", "classic", ADDRESS);
		mScale.stepOn("2024-05-01 07:30", "72.4");
		mScale.stepOn("2024-05-02 07:25", "71.9");
		SharePreferencesUtils.setValueToSharedPreferences(mApp, "IS_CUSTOM_TELEHEALTH_URL", true);
		SharePreferencesUtils.setValueToSharedPreferences(mApp, "TELEHEALTH_URL", "http://127.0.0.1:" + mServer.getPort() + "/upload");
		UploadRecordService service = Robolectric.buildService(UploadRecordService.class).create().get();
		// Without this, bindService under Robolectric has no binder to pass to onServiceConnected,
		// and the upload never starts.
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, UploadRecordService.class), service.onBind(null));
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private SQLiteDatabase db() {
		return DbHelper.getDbHelper(mApp).openDb();
	}

	/**
	 * Two records are inserted under a meter profile made for the scale's address, read from the
	 * scale file written in setUp.
	 */
	private void storeScaleRecords() {
		ImportService importService = new ImportService(db(), false, mApp);
		importService.insertMeterProfile(ADDRESS, "WS200", "SN00000001");
		importService.importMedicalRecords(new ArrayList<AbstractRecord>(ScaleFile.read().records), importService.findImportMeterProfile(ADDRESS), false);
	}

	/** Binds and starts an upload as UploadFragment does; returns the upload actions broadcast. */
	private List<String> runUpload() {
		// Broadcasts sent before this run are counted first and skipped, so a second call sees
		// only its own actions.
		int sent = ScaleHost.broadcasts().size();
		mApp.bindService(new Intent(mApp, UploadRecordService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				UploadRecordService.sBound = true;
				UploadRecordService service = ((UploadRecordService.UploadBinder) binder).getService();
				// sBound is set as the fragment sets it, and must be false again once
				// FINISH_UPLOAD is out, as asserted below.
				service.setUploadRecordServiceConnection(this);
				service.startUpload();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		ScaleHost.runUntil(() -> ScaleHost.actions(sent).contains("FINISH_UPLOAD"));
		assertFalse(UploadRecordService.sBound);
		return ScaleHost.actions(sent);
	}

	private int notUploaded() {
		// rec_status 0 marks a record not yet uploaded; a successful post changes it.
		return db().rawQuery("SELECT _id FROM medical_record WHERE rec_status = 0", null).getCount();
	}

	@Test
	public void recordsNotYetUploadedArePostedOnceThroughTheCustomUrl() {
		storeScaleRecords();

		// One ONE_RECORD_UPLOAD_DONE for each of the two stored records, then the summary actions.
		assertEquals(Arrays.asList("UPLOADING", "ONE_RECORD_UPLOAD_DONE", "ONE_RECORD_UPLOAD_DONE", "UPLOAD_DONE", "FINISH_UPLOAD"), runUpload());
		List<String> held = mServer.getRecords();
		assertEquals(2, held.size());
		// The form carries the scale's serial, the first measurement's time split into fields,
		// data type 8, and the line's weight and third value.
		assertTrue(held.get(0), held.get(0).contains("DeviceID=SN00000001&ExtensionID=0&Year=2024&Month=5&Day=1&Hour=7&Minute=30&Second=0&DataType=8&Value1=72.4&Value3=23.6"));
		assertTrue(held.get(1), held.get(1).contains("Day=2&Hour=7&Minute=25&Second=0&DataType=8&Value1=71.9"));
		assertEquals(0, notUploaded());
		assertEquals(mApp.getString(R.string.upload_message_upload_successful), UploadRecordService.sLastMessage);

		// Both rows are now marked uploaded, so the rerun finds nothing and the server still holds
		// two posts.
		assertEquals(Arrays.asList("UPLOADING", "NO_RECORD_TO_UPLOAD", "FINISH_UPLOAD"), runUpload());
		assertEquals(2, mServer.getRecords().size());
	}

	@Test
	public void anEmptyOrInvalidUrlEndsInTheUrlError() {
		storeScaleRecords();
		SharePreferencesUtils.setValueToSharedPreferences(mApp, "TELEHEALTH_URL", "");
		// No UPLOADING here: the URL is checked before any connection is tried.
		assertEquals(Arrays.asList("UPLOAD_PARAMS_ERROR", "FINISH_UPLOAD"), runUpload());
		assertEquals(mApp.getString(R.string.upload_message_url_is_empty), UploadRecordService.sLastMessage);

		SharePreferencesUtils.setValueToSharedPreferences(mApp, "TELEHEALTH_URL", "not a url");
		assertEquals(Arrays.asList("UPLOAD_PARAMS_ERROR", "FINISH_UPLOAD"), runUpload());
		assertEquals(mApp.getString(R.string.upload_message_url_error), UploadRecordService.sLastMessage);
		assertEquals(2, notUploaded());
	}

	@Test
	public void aRefusedConnectionEndsInConnectFail() {
		storeScaleRecords();
		// Stopping the server first leaves nothing listening on its port.
		mServer.stop();

		assertEquals(Arrays.asList("UPLOADING", "CONNECT_FAIL", "FINISH_UPLOAD"), runUpload());
		assertEquals(2, notUploaded());
	}

	@Test
	public void aSuccessfulImportUploadsByItselfWithAutoUpload() {
		SharePreferencesUtils.setValueToSharedPreferences(mApp, "AUTO_UPLOAD", true);

		// No records are stored beforehand, so anything posted comes from this import. The test
		// waits for FINISH_UPLOAD because the upload follows the import.
		List<String> actions = ScaleHost.runImport(null, ADDRESS, false, false, "FINISH_UPLOAD");
		assertTrue(actions.toString(), actions.containsAll(Arrays.asList("IMPORT_SUCCESSFUL", "UPLOAD_DONE")));
		// Only one post is made, and it carries the later 71.9 kg reading.
		assertEquals(1, mServer.getRecords().size());
		assertTrue(mServer.getRecords().get(0).contains("Value1=71.9"));
		assertEquals(0, notUploaded());
	}
}
