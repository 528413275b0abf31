// A stand-in for the scale library's glucose record: the getters ImportService reads. The weight
// scale stand-in never produces one.
package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.Date;
import java.util.List;

public class BloodGlucoseRecord extends AbstractRecord {
	private final Date mMeasureTime;
	private final int mGlucoseValue;
	private final PCLinkLibraryEnum.BloodGlucoseType mType;

	public BloodGlucoseRecord(List<int[]> rawRxCmdList, Date measureTime, int glucoseValue, PCLinkLibraryEnum.BloodGlucoseType type) {
		super(rawRxCmdList);
		mMeasureTime = measureTime;
		mGlucoseValue = glucoseValue;
		mType = type;
	}

	public Date getMeasureTime() {
		return mMeasureTime;
	}

	/** mg/dL */
	public int getGlucoseValue() {
		return mGlucoseValue;
	}

	public PCLinkLibraryEnum.BloodGlucoseType getType() {
		return mType;
	}
}
