/*
 * Plain holder for one named setting. Only the value field that matches conf_value_type means
 * anything, and the setters neither check nor clear the other value fields, so a reader must
 * switch on getConfValueType first.
 */
package com.cyrobex.tdlink.ws.model;

/**
 * One row of the setting table. conf_value_type tells which value column holds the value:
 * 0 int, 1 str, 2 ft, 3 byte (TDLinkConst.SETTING_CONF_VALUE_TYPE_*).
 */
public class Setting {

	private String mConfName;

	private int mConfValueType;

	private int mConfIntValue;

	private String mConfStrValue;

	private float mConfFtValue;

	/**
	 * The array is kept by reference, so later changes to the caller's array show through
	 * getConfByteValue.
	 */
	private byte[] mConfByteValue;

	public String getConfName() {
		return mConfName;
	}

	public void setConfName(String confName) {
		this.mConfName = confName;
	}

	public int getConfValueType() {
		return mConfValueType;
	}

	public void setConfValueType(int confValueType) {
		this.mConfValueType = confValueType;
	}

	public int getConfIntValue() {
		return mConfIntValue;
	}

	public void setConfIntValue(int confIntValue) {
		this.mConfIntValue = confIntValue;
	}

	public String getConfStrValue() {
		return mConfStrValue;
	}

	public void setConfStrValue(String confStrValue) {
		this.mConfStrValue = confStrValue;
	}

	public float getConfFtValue() {
		return mConfFtValue;
	}

	public void setConfFtValue(float confFtValue) {
		this.mConfFtValue = confFtValue;
	}

	public byte[] getConfByteValue() {
		return mConfByteValue;
	}

	public void setConfByteValue(byte[] confByteValue) {
		this.mConfByteValue = confByteValue;
	}
}
