// A stand-in for the scale library's Bluetooth link to the scale (ScaleFile). States: 0 idle,
// 1 listening, 2 connecting, 3 connected, 4 connected by listen mode; the handler gets
// what=1, arg1=state for 4, and arg1=6 when a paired BLE scale is found while scanning. A connect
// reaches 3 only when the device is the scale and the scale speaks that kind of link (classic or
// BLE); otherwise it stays connecting. While listening, a measurement newer than the last one
// reported is the scale being stepped on: a classic scale dials in once (state 4), a BLE scale
// whose address is in the paired list is found once (message 6). A link belongs to the scale file
// named when it was created, and stops watching when that file is gone.
package com.velveria.pclinklibrary.connection;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.velveria.pclinklibrary.interfaces.CharacteristicChangedInterface;
import com.velveria.pclinklibrary.meter.ScaleFile;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AndroidBluetoothConnection {
	private final Handler mHandler;
	private final String mScalePath = ScaleFile.path();
	private volatile int mState = 0;
	private volatile boolean mListening;
	private volatile boolean mLeListening;
	private volatile List<String> mPairedAddresses = new ArrayList<String>();
	private volatile String mConnectedDeviceName;
	private volatile String mConnectedDeviceAddress;
	private long mLastReportedTime;
	private Thread mScaleWatcher;

	public AndroidBluetoothConnection(Handler handler) {
		mHandler = handler;
		// measurements taken before the link existed were reported to no one
		mLastReportedTime = ScaleFile.read(mScalePath).newestTime();
	}

	public int getState() {
		return mState;
	}

	public String getConnectedDeviceName() {
		return mConnectedDeviceName;
	}

	public String getConnectedDeviceAddress() {
		return mConnectedDeviceAddress;
	}

	public void updatePairedList(Map<String, String> pairedMeterList, int count) {
		mPairedAddresses = new ArrayList<String>(pairedMeterList.values());
	}

	public void setCharacteristicChangedHandler(CharacteristicChangedInterface handler) {
	}

	public void connect(BluetoothDevice device) {
		open(device, false);
	}

	public void LeConnect(Context context, BluetoothDevice device) {
		open(device, true);
	}

	public void LeConnected(BluetoothDevice device) {
	}

	public void disconnect() {
		close();
	}

	public void LeDisconnect() {
		close();
	}

	public void listen() {
		mListening = true;
		startListening();
	}

	public void LeListen() {
		mLeListening = true;
		startListening();
	}

	private void open(BluetoothDevice device, boolean ble) {
		ScaleFile scale = ScaleFile.read(mScalePath);
		mListening = false;
		mLeListening = false;
		mState = (device.getAddress().equalsIgnoreCase(scale.address) && scale.isBle() == ble) ? 3 : 2;
	}

	private void close() {
		mListening = false;
		mLeListening = false;
		mState = 0;
	}

	private synchronized void startListening() {
		mState = 1;
		if (mScaleWatcher == null || !mScaleWatcher.isAlive()) {
			mScaleWatcher = new Thread("scale watcher") {
				@Override
				public void run() {
					while (mListening || mLeListening) {
						try {
							watchScale();
						} catch (UncheckedIOException e) {
							return;
						} catch (RuntimeException e) {
							// a line still being written: read it again next time
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			};
			mScaleWatcher.setDaemon(true);
			mScaleWatcher.start();
		}
	}

	private void watchScale() {
		ScaleFile scale = ScaleFile.read(mScalePath);
		if (scale.newestTime() <= mLastReportedTime) {
			return;
		}
		mLastReportedTime = scale.newestTime();
		if (!scale.isBle() && mListening) {
			mConnectedDeviceName = scale.name;
			mConnectedDeviceAddress = scale.address;
			mListening = false;
			mLeListening = false;
			mState = 4;
			mHandler.obtainMessage(1, 4, 0).sendToTarget();
		} else if (scale.isBle() && mLeListening && containsIgnoreCase(mPairedAddresses, scale.address)) {
			mConnectedDeviceName = scale.name;
			mConnectedDeviceAddress = scale.address;
			mHandler.obtainMessage(1, 6, 0).sendToTarget();
		}
	}

	private static boolean containsIgnoreCase(List<String> list, String s) {
		for (String item : list) {
			if (item.equalsIgnoreCase(s)) {
				return true;
			}
		}
		return false;
	}
}
