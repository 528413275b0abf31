/*
 * Carries chart statistics as total, normal, low and high counts plus separate averages for
 * systolic, diastolic and pulse, set and read one by one. No setter validates its value or relates
 * the counts to one another.
 */
package com.cyrobex.tdlink.ws.vo;

public class BPStatisticsChartVO {

	/**
	 * All counts are doubles, so ratios between them need no cast.
	 */
	private double mTotalCount;

	private double mNormalCount;

	private double mLowCount;

	private double mHighCount;

	/**
	 * Each of the three averages has its own setter, so one can be updated without touching the
	 * others.
	 */
	private double mAvgSystolic;

	private double mAvgDiastolic;

	private double mAvgPulse;

	public double getAvgSystolic() {
		return mAvgSystolic;
	}

	public double getAvgDiastolic() {
		return mAvgDiastolic;
	}

	public double getAvgPulse() {
		return mAvgPulse;
	}

	public double getHighCount() {
		return mHighCount;
	}

	public double getLowCount() {
		return mLowCount;
	}

	public double getNormalCount() {
		return mNormalCount;
	}

	public double getTotalCount() {
		return mTotalCount;
	}

	public void setAvgSystolic(double avg) {
		this.mAvgSystolic = avg;
	}

	public void setAvgDiastolic(double avg) {
		this.mAvgDiastolic = avg;
	}

	public void setAvgPulse(double avg) {
		this.mAvgPulse = avg;
	}

	public void setHighCount(double highCount) {
		this.mHighCount = highCount;
	}

	public void setLowCount(double lowCount) {
		this.mLowCount = lowCount;
	}

	public void setNormalCount(double normalCount) {
		this.mNormalCount = normalCount;
	}

	public void setTotalCount(double totalCount) {
		this.mTotalCount = totalCount;
	}
}// BPStatisticsChartVO
