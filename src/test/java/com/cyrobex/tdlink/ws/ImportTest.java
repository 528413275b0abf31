package com.cyrobex.tdlink.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrobex.tdlink.ws.fragment.HomeFragment;

import org.junit.Test;

import java.util.HashSet;

public class ImportTest extends AppTest {
	/** Settings' import button lists the paired scales, not other devices; the one tapped is imported. */
	@Test
	public void manualImportShowsTheRecordOnHome() {
		launch();
		importFromList("WS-SIM");
		host.runUntil("the import's alert", () -> host.top() instanceof ImportActivity && alert() != null);
		answer(DialogInterface.BUTTON_POSITIVE);

		assertHomeShows("72.1", "# P1");
		assertEquals("23.5", text(R.id.tv_bmi));
		assertEquals("55.1", text(R.id.tv_water));
		assertEquals("38.3", text(R.id.tv_muscle));
		assertEquals("3.1", text(R.id.tv_bone));
		assertEquals("1648", text(R.id.tv_bmr));
		// the flag stands over the normal range, between the 18.5 and 25 marks
		float flag = flagX();
		assertTrue(flag > center(R.id.tv_xaxis1) && flag < center(R.id.tv_xaxis2));
	}

	/** A measurement while the app is open is imported by the scale calling in. */
	@Test
	public void listenModeImportShowsTheRecordOnHome() throws Exception {
		launch();
		importByScale("2024-05-03 07:20, 80.0, 20.0, 26.1, 2, 1, 175, 40, 1700, 50.0, 36.0, 3.2");

		assertHomeShows("80.0", "# P2");
	}

	/** A paired scale that does not answer ends in the timeout alert, which outlasts a turn of the phone. */
	@Test
	public void theImportsAlertOutlastsATurn() {
		launch();
		importFromList("TEST-2");
		host.runUntil("the import's alert", () -> host.top() instanceof ImportActivity && alert() != null);
		String shown = message();
		host.top().recreate();
		host.run(300);
		assertNotNull(alert());
		assertEquals(shown, message());
	}

	/** Settings' import button, with a headset and a second scale paired besides the scale; the one named is tapped. */
	private void importFromList(String name) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice headset = adapter.getRemoteDevice("00:AA:BB:CC:DD:EE");
		shadowOf(headset).setName("Headset");
		BluetoothDevice testScale = adapter.getRemoteDevice("00:AA:BB:CC:DD:FF");
		shadowOf(testScale).setName("TEST-2");
		HashSet<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
		bonded.add(headset);
		bonded.add(testScale);
		shadowOf(adapter).setBondedDevices(bonded);

		tab(3);
		click(R.id.btn_import);
		host.runUntil("the list of paired scales", () -> view(R.id.lv_content) != null && ((ListView) view(R.id.lv_content)).getCount() == 2);
		ListView list = view(R.id.lv_content);
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.ctv_item)).getText().toString().equals(name)) list.performItemClick(row, i, i);
		}
	}

	/** Where the BMI flag is drawn, in the flag view's parent. */
	private float flagX() {
		View flagView = view(R.id.fv_bmi_flag);
		Bitmap bitmap = Bitmap.createBitmap(flagView.getWidth(), flagView.getHeight(), Bitmap.Config.ARGB_8888);
		flagView.draw(new Canvas(bitmap));
		for (int x = 0; x < bitmap.getWidth(); x++)
			for (int y = 0; y < bitmap.getHeight(); y++)
				if (Color.alpha(bitmap.getPixel(x, y)) > 0) return flagView.getLeft() + x;
		throw new AssertionError("no BMI flag drawn");
	}

	private float center(int id) {
		View v = view(id);
		return v.getLeft() + v.getWidth() / 2f;
	}

	private void assertHomeShows(String weight, String user) {
		assertTrue(host.top() == main);
		host.runUntil("home", () -> fragment("FRAGMENT_HOME") instanceof HomeFragment && fragment("FRAGMENT_HOME").getView() != null);
		assertEquals(weight, text(R.id.tv_record));
		assertEquals(user, text(R.id.tv_user_no));
	}
}
