/*
 * Runs uploads through the UI: a custom URL is typed on the settings tab, the upload button is
 * pressed, and the alert that UploadActivity shows is answered. A success returns to the home tab
 * of MainActivity and a failed connection lands on the settings tab. Empty or malformed URLs show
 * their alert without any server. One test also checks that another package's broadcast of the
 * fail action leaves the alert unchanged.
 */
package com.cyrobex.tdlink.ws;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.cyrobex.tdlink.ws.constant.DbConst;
import com.cyrobex.tdlink.ws.fragment.UploadFragment;

import java.net.ServerSocket;

import org.junit.Test;

import telehealth.TeleHealthServer;

public class UploadTest extends AppTest {
	@Test
	public void recordsReachTheServerThenHome() throws Exception {
		TeleHealthServer server = new TeleHealthServer(0, null);
		try {
			storeScaleRecords();
			uploadTo("http://127.0.0.1:" + server.getPort() + "/upload");
			// The upload runs on its own, so the test waits until UploadActivity is on top with
			// its alert.
			host.runUntil("the upload's alert", () -> host.top() instanceof UploadActivity && alert() != null);
			answer(DialogInterface.BUTTON_POSITIVE);
			host.runUntil("home", () -> host.top() == main && "TAB_HOME".equals(main.getTabBar().getCurrentTabTag()));
			assertEquals(2, server.getRecords().size());
			// later, the app left on the diary tab comes back on it
			tab(1);
			host.home();
			host.reopen();
			assertEquals("TAB_DIARY", main.getTabBar().getCurrentTabTag());
		} finally {
			server.stop();
		}
	}

	@Test
	public void aFailedUploadLandsOnTheSettingsTab() throws Exception {
		int closedPort;
		// The port is free while the socket holds it, and nothing listens on it once the socket
		// closes, so the upload's connection fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		storeScaleRecords();
		uploadTo("http://127.0.0.1:" + closedPort + "/upload");
		host.runUntil("the upload's alert", () -> host.top() instanceof UploadActivity && alert() != null);
		assertEquals(main.getString(R.string.upload_message_connection_fail), message());
		// another app's broadcast of an upload action is not taken for the upload's
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		// Installing a package gives a context whose broadcasts come from another app.
		shadowOf(host.app.getPackageManager()).installPackage(other);
		host.app.createPackageContext(other.packageName, 0).sendBroadcast(
				new Intent(UploadFragment.INTENT_UPLOAD_FAIL).putExtra("UPLOAD_MESSAGE", "not from the app"));
		host.run();
		// The message is still the connection failure, so the foreign fail action was not taken.
		assertEquals(main.getString(R.string.upload_message_connection_fail), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		host.runUntil("settings", () -> host.top() == main && "TAB_SETTING".equals(main.getTabBar().getCurrentTabTag()));
	}

	@Test
	public void anEmptyOrInvalidUrlGivesItsAlert() {
		storeScaleRecords();
		uploadTo("");
		// No waiting is needed: the empty URL's alert is there right after the click.
		assertEquals(main.getString(R.string.upload_message_url_is_empty), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		customUrl("not a url");
		click(R.id.btn_upload);
		assertEquals(main.getString(R.string.upload_message_url_error), message());
	}

	/** A URL of one's own in settings, then the upload button. */
	private void uploadTo(String url) {
		launch();
		tab(3);
		customUrl(url);
		click(R.id.btn_upload);
	}

	/** "other" on the tele-health wheel, then the URL typed in its place. */
	private void customUrl(String url) {
		click(R.id.btn_tele_service);
		// One past the last named site is the "other" entry, which lets a URL be typed into the
		// same control.
		pick(DbConst.TELE_HEALTH_SITE_NAMES.length);
		host.run(300);
		TextView field = view(R.id.btn_tele_service);
		field.requestFocus();
		field.setText(url);
		field.clearFocus();
		host.run();
	}
}
