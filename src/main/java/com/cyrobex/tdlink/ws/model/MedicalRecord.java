/*
 * Plain holder for one measurement row: each getter returns exactly what its setter stored, with
 * no checks, defaults or conversion. The shown readers use only some of the fields, so the meaning
 * of a value slot depends on the measurement type.
 */
package com.cyrobex.tdlink.ws.model;

/**
 * One row of the medical_record table.
 */
public class MedicalRecord {

	private int mId;

	private int mMeasurementType;

	/**
	 * AnalysisService passes this straight to new Date(long), so it holds milliseconds since the
	 * epoch.
	 */
	private long mMeasureDateTime;

	/**
	 * For body-weight rows AnalysisService reads value1 as the weight and value3 as the BMI.
	 */
	private double mValue1;

	private double mValue2;

	private double mValue3;

	private double mValue4;

	private double mValue5;

	private int mMeasureSlot;

	private int mMeterProfileId;

	private String mRawData;

	private int mRecStatus;

	private int mIsDemo;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public int getMeasurementType() {
		return mMeasurementType;
	}

	public void setMeasurementType(int measurementType) {
		this.mMeasurementType = measurementType;
	}

	public long getMeasureDateTime() {
		return mMeasureDateTime;
	}

	public void setMeasureDateTime(long measureDateTime) {
		this.mMeasureDateTime = measureDateTime;
	}

	public double getValue1() {
		return mValue1;
	}

	public void setValue1(double value1) {
		this.mValue1 = value1;
	}

	public double getValue2() {
		return mValue2;
	}

	public void setValue2(double value2) {
		this.mValue2 = value2;
	}

	public double getValue3() {
		return mValue3;
	}

	public void setValue3(double value3) {
		this.mValue3 = value3;
	}

	public double getValue4() {
		return mValue4;
	}

	public void setValue4(double value4) {
		this.mValue4 = value4;
	}

	public double getValue5() {
		return mValue5;
	}

	public void setValue5(double value5) {
		this.mValue5 = value5;
	}

	public int getMeasureSlot() {
		return mMeasureSlot;
	}

	public void setMeasureSlot(int measureSlot) {
		this.mMeasureSlot = measureSlot;
	}

	public int getMeterProfileId() {
		return mMeterProfileId;
	}

	public void setMeterProfileId(int meterProfileId) {
		this.mMeterProfileId = meterProfileId;
	}

	public String getRawData() {
		return mRawData;
	}

	public void setRawData(String rawData) {
		this.mRawData = rawData;
	}

	/**
	 * AnalysisService treats any non-zero status as uploaded, not only 1.
	 */
	public int getRecStatus() {
		return mRecStatus;
	}

	/**
	 * 0 = not uploaded, 1 = uploaded.
	 */
	public void setRecStatus(int recStatus) {
		this.mRecStatus = recStatus;
	}

	public int getIsDemo() {
		return mIsDemo;
	}

	public void setIsDemo(int isDemo) {
		this.mIsDemo = isDemo;
	}
}
