package com.cyrobex.tdlink.ws.vo;

import com.cyrobex.tdlink.ws.constant.TDLinkEnum;

/**
 * Holds one note with its text, an integer id and a TDLinkEnum.NoteCategory, filled and read
 * through setters and getters with no checks.
 */
public class MedicalRecordNoteVO {

	private String mContent;

	/**
	 * Stays 0 until setMedicalRecordNoteId is called, so a note with no id set reads as id 0.
	 */
	private int mMedicalRecordNoteId;

	private TDLinkEnum.NoteCategory mNoteCategory;

	public String getContent() {
		return mContent;
	}// getContent()

	public int getMedicalRecordNoteId() {
		return mMedicalRecordNoteId;
	}// getMedicalRecordNoteId()

	public TDLinkEnum.NoteCategory getNoteCategory() {
		return mNoteCategory;
	}// getNoteCategory()

	public void setContent(String content) {
		this.mContent = content;
	}// setContent(String)

	public void setMedicalRecordNoteId(int medicalRecordNoteId) {
		this.mMedicalRecordNoteId = medicalRecordNoteId;
	}// setMedicalRecordNoteId(int)

	public void setNoteCategory(TDLinkEnum.NoteCategory noteCategory) {
		this.mNoteCategory = noteCategory;
	}// setNoteCategory(NoteCategory)
}// MedicalRecordNoteVO
