/*
 * Pairs one BPRecordVO with three screen points, one each for the systolic, diastolic and pulse
 * marks of that record on a chart. Each point is set as an x and y pair through its own setter and
 * read back one coordinate at a time. The record reference is stored as given, so changes a caller
 * makes to that record show through this object.
 */
package com.cyrobex.tdlink.ws.vo;

public class BPTrendChartVO {

	private BPRecordVO mBPRecordVO;

	/**
	 * These coordinates are 0 until the matching set...Position call, so a point never set is read
	 * as the origin.
	 */
	private float mSysXPosition;

	private float mSysYPosition;

	private float mDiaXPosition;

	private float mDiaYPosition;

	private float mPulseXPosition;

	private float mPulseYPosition;

	public BPRecordVO getBPRecordVO() {
		return mBPRecordVO;
	}// getBPRecordVO()

	public float getSysXPosition() {
		return this.mSysXPosition;
	}// getSysXPosition()

	public float getSysYPosition() {
		return this.mSysYPosition;
	}// getSysYPosition()

	public float getDiaXPosition() {
		return this.mDiaXPosition;
	}// getDiaXPosition()

	public float getDiaYPosition() {
		return this.mDiaYPosition;
	}// getDiaYPosition()

	public float getPulseXPosition() {
		return this.mPulseXPosition;
	}// getPulseXPosition()

	public float getPulseYPosition() {
		return this.mPulseYPosition;
	}// getPulseYPosition()

	public void setBPRecordVO(BPRecordVO bpRecordVO) {
		this.mBPRecordVO = bpRecordVO;
	}// setBPRecordVO(BPRecordVO)

	/**
	 * Both coordinates are written together, so a point is never half updated by these setters.
	 */
	public void setSysPosition(float sysXPosition, float sysYPosition) {
		this.mSysXPosition = sysXPosition;
		this.mSysYPosition = sysYPosition;
	}// setSysPosition(float, float)

	public void setDiaPosition(float diaXPosition, float diaYPosition) {
		this.mDiaXPosition = diaXPosition;
		this.mDiaYPosition = diaYPosition;
	}// setDiaPosition(float, float)

	public void setPulsePosition(float pulseXPosition, float pulseYPosition) {
		this.mPulseXPosition = pulseXPosition;
		this.mPulseYPosition = pulseYPosition;
	}// setPulsePosition(float, float)
}// BPTrendChartVO
