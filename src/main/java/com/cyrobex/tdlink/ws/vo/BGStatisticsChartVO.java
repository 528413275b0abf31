/*
 * Carries chart statistics as a total, normal, low and high count and an average, filled through
 * setters and read back through getters. No setter checks its input, so nothing here keeps the
 * category counts in line with the total.
 */
package com.cyrobex.tdlink.ws.vo;

public class BGStatisticsChartVO {

	/**
	 * Held as a double, so dividing another count by it gives a fractional share without a cast.
	 */
	private double mTotalCount;

	private double mNormalCount;

	private double mLowCount;

	private double mHighCount;

	private double mAvg;
	
	public double getAvg() {
		return mAvg;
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
	
	public void setAvg(double avg) {
		this.mAvg = avg;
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
}// BGStatisticsChartVO
