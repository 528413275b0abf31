package com.cyrobex.tdlink.ws.model;

/**
 * One row of the meter_profile (or demo_meter_profile) table. The tables have no isdemo column:
 * MeterProfileDao picks the table from its own demo flag.
 */
public class MeterProfile {

	private int mId;

	private String mDeviceType;

	private String mDeviceId;

	private String mDeviceMac;

	private byte[] mLastImport;

	private int mIsDemo;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public String getDeviceType() {
		return mDeviceType;
	}

	public void setDeviceType(String deviceType) {
		this.mDeviceType = deviceType;
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	public void setDeviceId(String deviceId) {
		this.mDeviceId = deviceId;
	}

	public String getDeviceMac() {
		return mDeviceMac;
	}

	public void setDeviceMac(String deviceMac) {
		this.mDeviceMac = deviceMac;
	}

	public byte[] getLastImport() {
		return mLastImport;
	}

	public void setLastImport(byte[] lastImport) {
		this.mLastImport = lastImport;
	}

	public void setIsDemo(int isDemo) {
		this.mIsDemo = isDemo;
	}
}
