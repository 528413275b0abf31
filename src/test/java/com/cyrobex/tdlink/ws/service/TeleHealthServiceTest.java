/*
 * Tests TeleHealthService against a database opened by DataTestSupport and a local HTTP server.
 * One test checks how checkUploadParams sorts the URL parameter into its error codes. The other
 * stores a meter profile and five rows of data type 8, runs an upload, and then checks three
 * things: the progress messages the Handler received, the request bodies the server captured, and
 * that no row is left pending. tearDown resets shared singletons after each test so that state
 * does not carry over to the next one.
 */
package com.cyrobex.tdlink.ws.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.cyrobex.tdlink.ws.constant.TDLinkEnum.UploadParamErrorCode;
import com.cyrobex.tdlink.ws.dao.MedicalRecordDao;
import com.cyrobex.tdlink.ws.dao.MeterProfileDao;
import com.cyrobex.tdlink.ws.model.MeterProfile;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TeleHealthServiceTest {

	@After
	public void tearDown() throws Exception {
		DataTestSupport.resetSingletons();
	}

	@Test
	public void checkUploadParamsTellsEmptyUrlFromInvalidOne() {
		TeleHealthService service = new TeleHealthService(DataTestSupport.openDb());
		HashMap<String, Object> params = new HashMap<String, Object>();

		// The same map is reused and each put replaces the previous URL, so each assertion sees
		// exactly one value for the key.
		params.put("TELEHEALTH_URL", "");
		assertEquals(UploadParamErrorCode.UnknownURL, service.checkUploadParams(params));
		params.put("TELEHEALTH_URL", "not a url");
		assertEquals(UploadParamErrorCode.InvalidURL, service.checkUploadParams(params));
		params.put("TELEHEALTH_URL", "http://127.0.0.1:8080/DeliverData/GetGatewayData.aspx");
		// Only TELEHEALTH_URL is in the map, so getting NoError here shows that the check needs no
		// other key.
		assertEquals(UploadParamErrorCode.NoError, service.checkUploadParams(params));
	}

	@Test
	public void uploadSendsOnlyNotUploadedRecordsWithTheirMeterProfile() throws Exception {
		SQLiteDatabase db = DataTestSupport.openDb();
		MeterProfile profile = new MeterProfile();
		profile.setDeviceType("3261");
		profile.setDeviceId("DEV-7");
		profile.setDeviceMac("00:11:22:33:44:55");
		MeterProfileDao profiles = new MeterProfileDao(db, false);
		profiles.insertMeterProfile(profile);
		// The profile's database id is read back by its MAC so that the rows below can refer to
		// it.
		int profileId = profiles.findMeterProfileByDeviceMac("00:11:22:33:44:55").getId();
		long now = System.currentTimeMillis();
		// Going by the trailing comments, only the 70.5 and 73.5 rows are pending, not demo and
		// tied to an existing profile, so they alone should be sent.
		DataTestSupport.insert(db, 8, now, 70.5, 0, false, profileId);
		DataTestSupport.insert(db, 8, now, 71.5, 1, false, profileId); // already uploaded
		DataTestSupport.insert(db, 8, now, 72.5, 0, true, profileId); // demo
		DataTestSupport.insert(db, 8, now, 73.5, 0, false, profileId);
		DataTestSupport.insert(db, 8, now, 74.5, 0, false, profileId + 1); // no such meter profile

		final List<Integer> states = new ArrayList<Integer>();
		// The callback records msg.what and returns the true that List.add gives back, which marks
		// each message as handled.
		Handler handler = new Handler(Looper.getMainLooper(), msg -> states.add(msg.what));
		// The list is synchronized because an HttpServer with no executor runs its handler on its
		// own dispatcher thread, while the test thread reads the list.
		final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
		// Port 0 lets the operating system pick a free port, which is read back when
		// TELEHEALTH_URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			bodies.add(new String(exchange.getRequestBody().readAllBytes(), "US-ASCII"));
			// A length of -1 declares an empty response body, so the client gets a bare 200.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			TeleHealthService service = new TeleHealthService(db);
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("TELEHEALTH_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/up");
			params.put("GATEWAY_ID", "G1");
			params.put("GATEWAY_TYPE", "T1");
			params.put("TELE_HEALTH_SYSTEM_URL", service.findTeleHealthUrlInfo());

			service.uploadMedicalRecordToTelHealthSystem(params, handler, false, RuntimeEnvironment.getApplication());
		} finally {
			// The server stops before any assertion runs, so the test expects every HTTP request
			// to be made by the time the upload call returns; the finally frees the port even if
			// the call throws.
			server.stop(0);
		}
		// Robolectric keeps posted messages queued on the paused main looper, and states stays
		// empty until idle delivers them.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(1, 2, 2, 3), states); // uploading, one done (twice), upload done

		// The test expects one request per pending row, in the order the rows were inserted, and
		// the profile's type and id lines separated by CRLF.
		assertEquals(2, bodies.size());
		assertTrue(bodies.get(0), bodies.get(0).contains("DeviceType=3261\r\nDeviceID=DEV-7\r\n"));
		assertTrue(bodies.get(0), bodies.get(0).contains("DataType=8\r\nValue1=70.5\r\n"));
		assertTrue(bodies.get(1), bodies.get(1).contains("Value1=73.5\r\n"));
		// both are now marked uploaded
		assertEquals(0, new MedicalRecordDao(db).findNotUploadedMedicalRecord(false).size());
	}
}
