/*
 * Holds one reading with a glucose value and a slot of PCLinkLibraryEnum.BloodGlucoseType, along
 * with the date, id and upload flag inherited from MedicalRecordVO.
 */
package com.cyrobex.tdlink.ws.vo;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

public class BGRecordVO extends MedicalRecordVO {

	private double mGlucose;

	private PCLinkLibraryEnum.BloodGlucoseType mSlot;

	public double getGlucose() {
		return mGlucose;
	}// getGlucose()

	public PCLinkLibraryEnum.BloodGlucoseType getSlot() {
		return mSlot;
	}// getSlot

	public void setGlucose(double glucose) {
		this.mGlucose = glucose;
	}// setGlucose(double)

	public void setSlot(PCLinkLibraryEnum.BloodGlucoseType slot) {
		this.mSlot = slot;
	}// setSlot(PCLinkLibraryEnum.BloodGlucoseType)
}// BGRecordVO
