package com.cyrobex.tdlink.ws;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyrobex.tdlink.ws.model.MedicalRecord;
import com.cyrobex.tdlink.ws.service.DataService;
import com.cyrobex.tdlink.ws.service.ImportService;
import com.cyrobex.tdlink.ws.service.SettingService;
import com.cyrobex.tdlink.ws.util.DbHelper;
import com.cyrobex.tdlink.ws.util.SharePreferencesUtils;
import com.cyrobex.tdlink.ws.widget.wheel.WheelView;
import com.velveria.pclinklibrary.meter.ScaleFile;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The jobs' tests: each runs the app from MainActivity in a Host, on a copy of the stand-in
 * scale's sample file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = { RealTabHost.class, RealTabHost.Spec.class })
public abstract class AppTest {
	protected Host host;
	protected MainActivity main;
	private Path mScale;

	@Before
	public void start() throws IOException {
		mScale = Files.createTempFile("scale", ".txt");
		Files.copy(Paths.get("stubs/scale-sample.txt"), mScale, StandardCopyOption.REPLACE_EXISTING);
		System.setProperty(ScaleFile.FILE_PROPERTY, mScale.toString());
		host = new Host();
	}

	@After
	public void close() throws IOException {
		if (host != null) host.close();
		System.clearProperty(ScaleFile.FILE_PROPERTY);
		Files.delete(mScale);
	}

	protected MainActivity launch() {
		main = host.launch();
		return main;
	}

	protected SQLiteDatabase db() {
		return DbHelper.getDbHelper(host.app).openDb();
	}

	protected Object pref(String key, Object otherwise) {
		return SharePreferencesUtils.getValueFromSharedPreferences(host.app, key, otherwise);
	}

	/** The records the app holds, newest first. */
	protected List<MedicalRecord> records() {
		return new DataService(db(), false).findMedicalRecord(false);
	}

	/** The scale file's measurements, stored as an import of them stores them. */
	protected void storeScaleRecords() {
		ImportService service = new ImportService(db(), false, host.app);
		ScaleFile scale = ScaleFile.read();
		service.insertMeterProfile(scale.address, scale.model, scale.serial);
		service.importMedicalRecords(new ArrayList<AbstractRecord>(scale.records), service.findImportMeterProfile(scale.address), false);
	}

	/** A setting as the app keeps it in its database, read into preferences when it starts. */
	protected void setting(String key, Object value) {
		new SettingService(db(), false).updateSettingConfig(Collections.singletonMap(key, value));
	}

	/** Steps on the scale while the app listens, and follows the import to its end on home. */
	protected void importByScale(String measurement) throws IOException {
		host.run(300);
		stepOnScale(measurement);
		host.runUntil("the import's alert", () -> host.top() instanceof ImportActivity && alert() != null);
		answer(DialogInterface.BUTTON_POSITIVE);
		host.runUntil("home", () -> host.top() == main && fragment("FRAGMENT_HOME") != null && fragment("FRAGMENT_HOME").getView() != null
				&& text(R.id.tv_user_no).length() > 0);
	}

	/** Turns the wheel of the action sheet shown to the item at index and taps it. */
	protected void pick(int index) {
		WheelView wheel = view(R.id.wv);
		wheel.setCurrentItem(index);
		host.run();
		float y = wheel.getHeight() / 2f;
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, wheel.getWidth() / 2f, y, 0));
		host.run();
	}

	/** Changes a line of the scale file. */
	protected void scaleFile(String line, String to) throws IOException {
		String text = new String(Files.readAllBytes(mScale), StandardCharsets.US_ASCII);
		Files.write(mScale, text.replace(line, to).getBytes(StandardCharsets.US_ASCII));
	}

	/** Steps on the scale: a new newest measurement (a line of the scale file). */
	protected void stepOnScale(String measurement) throws IOException {
		Files.write(mScale, (measurement + "\n").getBytes(StandardCharsets.US_ASCII), StandardOpenOption.APPEND);
	}

	/** A touch on the tab at index (home, diary, progress, settings). */
	protected void tab(int index) {
		View v = main.getTabBar().getTabWidget().getChildTabViewAt(index);
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		host.run();
	}

	protected void click(int id) {
		click(view(id));
	}

	protected void click(View v) {
		v.performClick();
		host.run();
	}

	@SuppressWarnings("unchecked")
	protected <T extends View> T view(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View v = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
		return (T) (v != null ? v : host.top().findViewById(id));
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	protected Fragment fragment(String tag) {
		return main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** The alert shown, or null. */
	protected AlertDialog alert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	protected String message() {
		return ((TextView) alert().findViewById(android.R.id.message)).getText().toString();
	}

	protected void answer(int button) {
		click(alert().getButton(button));
	}
}
