/*
 * Pairs one BGRecordVO with the x and y screen position where it is plotted on a trend chart.
 */
package com.cyrobex.tdlink.ws.vo;

public class TrendChartVO {

	private BGRecordVO mBGRecordVO;

	private float mXPosition;

	private float mYPosition;

	public BGRecordVO getBGRecordVO() {
		return mBGRecordVO;
	}// getBGRecordVO()

	public float getXPosition() {
		return this.mXPosition;
	}// getXPosition()

	public float getYPosition() {
		return this.mYPosition;
	}// getYPosition()

	public void setBGRecordVO(BGRecordVO bgRecordVO) {
		this.mBGRecordVO = bgRecordVO;
	}// setBGRecordVO(BGRecordVO)

	/**
	 * Sets both coordinates in one call; until it runs, both read as 0.
	 */
	public void setPosition(float xPosition, float yPosition) {
		this.mXPosition = xPosition;
		this.mYPosition = yPosition;
	}// setPosition(float, float)

}// TrendChartVO
