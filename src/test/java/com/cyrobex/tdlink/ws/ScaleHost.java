package com.cyrobex.tdlink.ws;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.connection.util.ConnectionManager;
import com.velveria.pclinklibrary.meter.ScaleFile;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the tests, as a rule: the stand-in scale's file, Bluetooth on with the scale
 * paired, the app's shared state cleared, and the main looper kept running while the app's threads
 * work. After the test the scale file is gone and MainActivity counts as not resumed.
 */
public class ScaleHost extends TemporaryFolder {
	public static final String ADDRESS = "00:11:22:33:44:55";
	private File mFile;
	private final List<String> mLines = new ArrayList<String>();

	public void start(String name, String mode, String... pairedAddresses) throws Exception {
		mFile = newFile();
		mLines.add("name=" + name);
		mLines.add("address=" + ADDRESS);
		mLines.add("mode=" + mode);
		mLines.add("model=WS200");
		mLines.add("serial=SN00000001");
		Files.write(mFile.toPath(), mLines);
		System.setProperty(ScaleFile.FILE_PROPERTY, mFile.getPath());

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		Set<BluetoothDevice> devices = new HashSet<BluetoothDevice>();
		for (String address : pairedAddresses) {
			BluetoothDevice device = adapter.getRemoteDevice(address);
			shadowOf(device).setName(address.equals(ADDRESS) ? name : "other");
			devices.add(device);
		}
		shadowOf(adapter).setBondedDevices(devices);

		Host.freshProcess();
	}

	@Override
	protected void after() {
		System.clearProperty(ScaleFile.FILE_PROPERTY);
		MainActivity.sOnResume = false;
		super.after();
	}

	/** A measurement on the scale: 1 male 175 cm 40 years, BMR 1650, water 55 %, muscle 38.2 %, bone 3.1 kg. */
	public void stepOn(String time, String weightKg) throws IOException {
		mLines.add(time + ", " + weightKg + ", 14.8, 23.6, 1, 1, 175, 40, 1650, 55.0, 38.2, 3.1");
		Files.write(mFile.toPath(), mLines);
	}

	/**
	 * Runs one import as ImportFragment starts it, on a new ImportMeterRecordService, until the
	 * broadcast endAction; returns the import actions broadcast.
	 */
	public static List<String> runImport(AndroidBluetoothConnection connection, String address, boolean ble, boolean knv,
			String endAction) {
		if (connection == null) {
			connection = ConnectionManager.createAndroidBluetoothConnection(new Handler(Looper.getMainLooper()));
		}
		int sent = broadcasts().size();
		ImportMeterRecordService service = Robolectric.buildService(ImportMeterRecordService.class).create().get();
		service.setMeterConnection(connection);
		service.setMeterMACAddress(address);
		service.setStartByListenMode(false);
		service.setBLEMode(ble);
		service.setIsKNV(knv);
		service.startImport();
		runUntil(() -> actions(sent).contains(endAction));
		return actions(sent);
	}

	public static List<Intent> broadcasts() {
		return shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
	}

	/** The app's actions broadcast since the first `from` broadcasts, without the package prefix. */
	public static List<String> actions(int from) {
		List<String> actions = new ArrayList<String>();
		List<Intent> intents = broadcasts();
		for (Intent intent : intents.subList(from, intents.size())) {
			if (intent.getAction() != null && intent.getAction().startsWith("com.cyrobex.tdlink.ws.")) {
				actions.add(intent.getAction().substring("com.cyrobex.tdlink.ws.".length()));
			}
		}
		return actions;
	}

	/** How many threads of the app's class named name (as Outer$Inner) are alive. */
	public static long alive(String name) {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getClass().getName().endsWith("." + name)).count();
	}

	/** Runs the main looper until done, for at most 30 s. */
	public static void runUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out, broadcasts: " + actions(0));
			}
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}
}
