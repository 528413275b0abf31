/*
 * Base for the record types, holding the fields they share: a measurement date, an integer record
 * id and an upload flag. It is abstract, so it is only used through subclasses such as the weight,
 * glucose and pressure records.
 */
package com.cyrobex.tdlink.ws.vo;

import java.util.Date;

public abstract class MedicalRecordVO {

	/**
	 * The getter returns this same Date object, so a caller that changes it changes the record's
	 * date too.
	 */
	private Date mMeasureDate;

	private int mMedicalRecordId;

	private boolean mUploadState;

	public Date getMeasureDate() {
		return mMeasureDate;
	}// getMeasureDate()

	public int getMedicalRecordId() {
		return mMedicalRecordId;
	}// getMedicalRecordId()

	public boolean isUploadState() {
		return mUploadState;
	}// isUploadState

	public void setMeasureDate(Date measureDate) {
		this.mMeasureDate = measureDate;
	}// setMeasureDate(Date)

	public void setMedicalRecordId(int medicalRecordId) {
		this.mMedicalRecordId = medicalRecordId;
	}// setMedicalRecordId(int)

	public void setUploadState(boolean uploadState) {
		this.mUploadState = uploadState;
	}// setUploadState(boolean)
}// MedicalRecordVO
