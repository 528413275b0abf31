// A stand-in for the scale library's meter detection: a link that is up (state 3 or 4) reaches the
// scale, whose stored measurements are read afresh from its file.
package com.velveria.pclinklibrary.meter.util;

import android.os.Handler;
import android.os.Looper;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.interfaces.getStorageDataRecordInterface;
import com.velveria.pclinklibrary.meter.AbstractMeter;
import com.velveria.pclinklibrary.meter.ScaleFile;
import com.velveria.pclinklibrary.meter.record.WeightScaleRecord;

public class MeterManager {

	public static AbstractMeter detectConnectedMeter(AndroidBluetoothConnection connection) {
		if (connection.getState() != 3 && connection.getState() != 4) {
			return null;
		}
		return new AbstractMeter(ScaleFile.read()) {
		};
	}

	/** The KNV scale sends its newest record by itself; it reaches cb on the main thread. */
	public static AbstractMeter detectConnectedMeter(AndroidBluetoothConnection connection, final getStorageDataRecordInterface cb) {
		final AbstractMeter meter = detectConnectedMeter(connection);
		if (meter != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					boolean hasRecord = meter.getStorageNumberAndNewestIndex(null).getStorageNumber() > 0;
					cb.onFinish(hasRecord ? (WeightScaleRecord) meter.getStorageDataRecord(0) : null);
				}
			});
		}
		return meter;
	}
}
