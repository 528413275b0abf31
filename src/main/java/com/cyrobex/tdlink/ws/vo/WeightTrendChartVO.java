/*
 * Pairs one WeightRecordVO with the x and y screen position where it is plotted on a weight trend
 * chart.
 */
package com.cyrobex.tdlink.ws.vo;

public class WeightTrendChartVO {

	private WeightRecordVO mWeightRecordVO;

	private float mXPosition;

	private float mYPosition;

	public WeightRecordVO getWeightRecordVO() {
		return mWeightRecordVO;
	}// getWeightRecordVO()

	public float getXPosition() {
		return this.mXPosition;
	}// getXPosition()

	public float getYPosition() {
		return this.mYPosition;
	}// getYPosition()

	public void setWeightRecordVO(WeightRecordVO weightRecordVO) {
		this.mWeightRecordVO = weightRecordVO;
	}// setWeightRecordVO(WeightRecordVO)

	/**
	 * Writes both coordinates together; before the first call both getters return 0.
	 */
	public void setPosition(float xPosition, float yPosition) {
		this.mXPosition = xPosition;
		this.mYPosition = yPosition;
	}// setPosition(float, float)
}// WeightTrendChartVO
