// A stand-in for the scale library's weight record: the measurement's values plus the raw frames
// the scale sent, which the app stores and parses (ScaleFile lays them out).
package com.velveria.pclinklibrary.meter.record;

import java.util.Date;
import java.util.List;

public class WeightScaleRecord extends AbstractRecord {
	private final Date mMeasureTime;
	private final float mWeight;
	private final float mBf;
	private final float mBmi;
	private final boolean mIsKnv;

	public WeightScaleRecord(List<int[]> rawRxCmdList, Date measureTime, float weight, float bf, float bmi, boolean isKnv) {
		super(rawRxCmdList);
		mMeasureTime = measureTime;
		mWeight = weight;
		mBf = bf;
		mBmi = bmi;
		mIsKnv = isKnv;
	}

	public Date getMeasureTime() {
		return mMeasureTime;
	}

	/** kg */
	public float getWeight() {
		return mWeight;
	}

	public float getBf() {
		return mBf;
	}

	public float getBmi() {
		return mBmi;
	}

	public boolean IsKnv() {
		return mIsKnv;
	}
}
