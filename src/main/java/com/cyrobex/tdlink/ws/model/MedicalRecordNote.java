/*
 * Plain holder for one note row: the getters return what the setters stored, unchecked.
 */
package com.cyrobex.tdlink.ws.model;

/**
 * One row of the medical_record_note table.
 */
public class MedicalRecordNote {

	private int mId;

	/**
	 * Nothing here checks that this id names an existing record.
	 */
	private int mMedicalRecordId;

	private int mCategory;

	private String mContent;

	private int mIsDemo;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public int getMedicalRecordId() {
		return mMedicalRecordId;
	}

	public void setMedicalRecordId(int medicalRecordId) {
		this.mMedicalRecordId = medicalRecordId;
	}

	public int getCategory() {
		return mCategory;
	}

	public void setCategory(int category) {
		this.mCategory = category;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		this.mContent = content;
	}

	public int getIsDemo() {
		return mIsDemo;
	}

	public void setIsDemo(int isDemo) {
		this.mIsDemo = isDemo;
	}
}
