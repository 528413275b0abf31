/*
 * Holds one reading with systolic, diastolic and pulse values, an IHB value from PCLinkLibraryEnum
 * and a flag marking the entry as an average, on top of the fields inherited from MedicalRecordVO.
 */
package com.cyrobex.tdlink.ws.vo;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

public class BPRecordVO extends MedicalRecordVO {

	private double mSys;

	private double mDia;

	private double mPulse;

	private PCLinkLibraryEnum.IHB mIHB;

	/**
	 * Read through getAvg rather than an is-prefixed getter, and false until setAvg is called.
	 */
	private boolean mIsAvg;

	public double getDiastolic() {
		return mDia;
	}// getDiastolic()

	public double getPulse() {
		return mPulse;
	}// getPulse()

	public double getSystolic() {
		return mSys;
	}// getSystolic()

	public PCLinkLibraryEnum.IHB getIHB() {
		return mIHB;
	}// getIHB()

	public boolean getAvg() {
		return mIsAvg;
	}// getAvg()

	public void setDiastolic(double dia) {
		this.mDia = dia;
	}// setDiastolic(double)

	public void setPulse(double pulse) {
		this.mPulse = pulse;
	}// setPulse(double)

	public void setSystolic(double sys) {
		this.mSys = sys;
	}// setSystolic(double)

	public void setIHB(PCLinkLibraryEnum.IHB iHB) {
		this.mIHB = iHB;
	}// setIHB(PCLinkLibraryEnum.IHB)

	public void setAvg(boolean isAvg) {
		this.mIsAvg = isAvg;
	}// setAvg(boolean)

}// BPRecordVO
