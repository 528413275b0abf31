// A stand-in for the scale library's blood pressure record: the getters ImportService reads. The
// weight scale stand-in never produces one.
package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.Date;
import java.util.List;

public class BloodPressureRecord extends AbstractRecord {
	private final Date mMeasureTime;
	private final int mSystolicValue;
	private final int mDiastolicValue;
	private final int mPulseValue;
	private final PCLinkLibraryEnum.IHB mIHB;
	private final boolean mIsAvg;

	public BloodPressureRecord(List<int[]> rawRxCmdList, Date measureTime, int systolicValue, int diastolicValue, int pulseValue,
			PCLinkLibraryEnum.IHB ihb, boolean isAvg) {
		super(rawRxCmdList);
		mMeasureTime = measureTime;
		mSystolicValue = systolicValue;
		mDiastolicValue = diastolicValue;
		mPulseValue = pulseValue;
		mIHB = ihb;
		mIsAvg = isAvg;
	}

	public Date getMeasureTime() {
		return mMeasureTime;
	}

	public int getSystolicValue() {
		return mSystolicValue;
	}

	public int getDiastolicValue() {
		return mDiastolicValue;
	}

	public int getPulseValue() {
		return mPulseValue;
	}

	public PCLinkLibraryEnum.IHB getIHB() {
		return mIHB;
	}

	public boolean isAvg() {
		return mIsAvg;
	}
}
