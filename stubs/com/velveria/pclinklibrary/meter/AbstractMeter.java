// A stand-in for the scale library's meter: answers the commands the app sends to a detected
// scale from the scale's stored measurements (ScaleFile).
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;

import java.util.Date;

public abstract class AbstractMeter {
	private final ScaleFile mScale;

	protected AbstractMeter(ScaleFile scale) {
		mScale = scale;
	}

	public void setSystemClock(Date date) {
	}

	public StorageNumber getStorageNumberAndNewestIndex(PCLinkLibraryEnum.User user) {
		return new StorageNumber(mScale.records.size());
	}

	public DeviceModel getDeviceModel() {
		return new DeviceModel(mScale.model);
	}

	public SerialNumber getSerialNumberRecord() {
		return new SerialNumber(mScale.serial);
	}

	/** index 0 is the newest record */
	public AbstractRecord getStorageDataRecord(int index) {
		return mScale.records.get(index);
	}

	public void turnOffMeterOrBluetooth(int type) {
	}

	public static class StorageNumber {
		private final int mStorageNumber;

		StorageNumber(int storageNumber) {
			mStorageNumber = storageNumber;
		}

		public int getStorageNumber() {
			return mStorageNumber;
		}
	}

	public static class DeviceModel {
		private final String mProjectCode;

		DeviceModel(String projectCode) {
			mProjectCode = projectCode;
		}

		public String getProjectCode() {
			return mProjectCode;
		}
	}

	public static class SerialNumber {
		private final String mSerialNumber;

		SerialNumber(String serialNumber) {
			mSerialNumber = serialNumber;
		}

		public String getSerialNumber() {
			return mSerialNumber;
		}
	}
}
