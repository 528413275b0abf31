/*
 * Reads stored measurement records and their notes, and writes notes. It turns measurement-type
 * enums and Date bounds into the string arguments the two DAOs take, and turns the returned rows
 * into view objects. Every record query forwards the isDemo flag. Record lists go through
 * convertToVO, which builds a WeightRecordVO only for measurement type 8 and leaves null for any
 * other type. Notes are read back as a list padded with nulls to four slots, and
 * findMedicalRecordNoteToString relies on that padding to stop joining. newInstance keeps one
 * shared instance tied to the database of its first call.
 */
package com.cyrobex.tdlink.ws.service;

import android.database.sqlite.SQLiteDatabase;

import com.cyrobex.tdlink.ws.constant.TDLinkEnum;
import com.cyrobex.tdlink.ws.dao.MedicalRecordDao;
import com.cyrobex.tdlink.ws.dao.MedicalRecordNoteDao;
import com.cyrobex.tdlink.ws.model.MedicalRecord;
import com.cyrobex.tdlink.ws.model.MedicalRecordNote;
import com.cyrobex.tdlink.ws.util.DateUtils;
import com.cyrobex.tdlink.ws.vo.MedicalRecordNoteVO;
import com.cyrobex.tdlink.ws.vo.MedicalRecordVO;
import com.cyrobex.tdlink.ws.vo.WeightRecordVO;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class DataService {

	/**
	 * Shared instance handed out by newInstance; the public constructor can still create separate
	 * instances that do not touch it.
	 */
	private static DataService sDataService;
	private MedicalRecordDao mMedicalRecordDao;
	private MedicalRecordNoteDao mMedicalRecordNoteDao;
	
	/**
	 * Only the first call builds the instance, so the db and isDemo passed on later calls are
	 * ignored and the first database stays in use; synchronized stops two threads from each
	 * building one.
	 */
	public static synchronized DataService newInstance(SQLiteDatabase db, boolean isDemo) {
		if (sDataService == null)
			sDataService = new DataService(db, isDemo);
		
		return sDataService;
	}

	public DataService(SQLiteDatabase db, boolean isDemo) {
		mMedicalRecordDao = new MedicalRecordDao(db);
		mMedicalRecordNoteDao = new MedicalRecordNoteDao(db);
	}

	/**
	 * A null measureType is sent to the DAO as a null type string; otherwise the enum's numeric
	 * value goes as its decimal string, the same conversion every measurement-type method here
	 * uses.
	 */
	public List<MedicalRecordVO> findLastestMedicalRecordByMeasureType(PCLinkLibraryEnum.MeasurementType measureType, boolean isDemo) {
		String mType;
		if (measureType == null) {
			mType = null;
		} else {
			mType = String.valueOf(measureType.getValue());
		}
		
		List<MedicalRecord> medicalRecords = mMedicalRecordDao.findLastestMedicalRecordByMeasureType(mType, isDemo);
		
		return convertToVO(medicalRecords);
	}
	
	/**
	 * Null start or end dates become empty strings rather than null; non-null dates are turned
	 * into strings by the DateUtils day-begin helper for the start and the day-end helper for the
	 * end.
	 */
	public List<MedicalRecordVO> findLastestMedicalRecordByMeasureType(PCLinkLibraryEnum.MeasurementType measureType,
			Date startDate, Date endDate, boolean isDemo) {
		
		String mType;
		if (measureType == null) {
			mType = null;
		} else {
			mType = String.valueOf(measureType.getValue());
		}
		
		String mStartDate;
		if (startDate == null) {
			mStartDate = "";
		} else {
			mStartDate = DateUtils.getDayBeginToStringObj(startDate);
		}
		
		String mEndDate;
		if (endDate == null) {
			mEndDate = "";
		} else {
			mEndDate = DateUtils.getDayEndToStringObj(endDate);
		}
		
		List<MedicalRecord> medicalRecords = mMedicalRecordDao.findLastestMedicalRecordByMeasureType(mType, mStartDate, mEndDate, isDemo);
		
		return convertToVO(medicalRecords);
	}	
	
	public List<MedicalRecordVO> findMedicalRecordByMeasureType(PCLinkLibraryEnum.MeasurementType measureType, boolean isDemo) {
		String mType;
		if (measureType == null) {
			mType = null;
		} else {
			mType = String.valueOf(measureType.getValue());
		}
		
		List<MedicalRecord> medicalRecords = mMedicalRecordDao.findMedicalRecordByMeasureType(mType, isDemo);
		
		return convertToVO(medicalRecords);
	}
	
	/**
	 * Same argument handling as the dated findLastest overload, but the strings go to the DAO's
	 * findMedicalRecordByMTypeAndStartDateAndEndDate query.
	 */
	public List<MedicalRecordVO> findMedicalRecordByMeasureType(PCLinkLibraryEnum.MeasurementType measureType,
			Date startDate, Date endDate, boolean isDemo) {
		
		String mType;
		if (measureType == null) {
			mType = null;
		} else {
			mType = String.valueOf(measureType.getValue());
		}
		
		String mStartDate;
		if (startDate == null) {
			mStartDate = "";
		} else {
			mStartDate = DateUtils.getDayBeginToStringObj(startDate);
		}
		
		String mEndDate;
		if (endDate == null) {
			mEndDate = "";
		} else {
			mEndDate = DateUtils.getDayEndToStringObj(endDate);
		}
		
		List<MedicalRecord> medicalRecords = mMedicalRecordDao.findMedicalRecordByMTypeAndStartDateAndEndDate(mType, mStartDate, mEndDate, isDemo);
		
		return convertToVO(medicalRecords);
	}	
	
	/**
	 * The id reaches the DAO as its decimal string, and the row goes through the same conversion
	 * as the list results, so a record whose type is not 8 comes back as null.
	 */
	public MedicalRecordVO findMedicalRecordByMedicalRecordId(int medicalRecordId, boolean isDemo) {
		MedicalRecord medicalRecord = mMedicalRecordDao.findMedicalRecordByMedicalRecordId(String.valueOf(medicalRecordId), isDemo);
		return convertToMedicalRecordVO(medicalRecord);
	}
	
	/**
	 * Returns the DAO entities without conversion, so records of every measurement type are kept,
	 * unlike the VO lists where types other than 8 become null.
	 */
	public List<MedicalRecord> findMedicalRecord(boolean isDemo) {
		return mMedicalRecordDao.findMedicalRecordByMeasureType(null, isDemo);
	} 
	
	/**
	 * Sends null for the type and both dates, where the dated overloads send empty strings for
	 * missing dates.
	 */
	public int findMedicalRecordCount(boolean isDemo) {
		return mMedicalRecordDao.findMedicalRecordCountByMTypeAndStartDateAndEndDate(null, null, null, isDemo);
	}

	public int findMedicalRecordNoteCount(int medicalRecordId, boolean isDemo) {
		return mMedicalRecordNoteDao.findMedicalRecordNoteCountByMedicalRecordId(String.valueOf(medicalRecordId), isDemo);
	}
	
	/**
	 * Only the id is passed; no demo flag is given to this call.
	 */
	public void deleteMedicalRecordNotes(int medicalRecordId) {
		mMedicalRecordNoteDao.deleteMedicalRecord(String.valueOf(medicalRecordId));
	}
	
    /**
     * Stores the enum's getValue() as the category int and the demo flag as 1 or 0, and
     * findMedicalRecordNote maps the int back through its switch; noteCategory must be non-null
     * because getValue() is called on it.
     */
    public void insertNote(int medicalRecordId, TDLinkEnum.NoteCategory noteCategory, String noteContent, boolean isDemo) {

		MedicalRecordNote medicalRecordNote = new MedicalRecordNote();
		medicalRecordNote.setMedicalRecordId(medicalRecordId);
		medicalRecordNote.setCategory(noteCategory.getValue());
		medicalRecordNote.setContent(noteContent);
		medicalRecordNote.setIsDemo(isDemo ? 1 : 0);

        mMedicalRecordNoteDao.insertMedicalRecordNote(medicalRecordNote);
    }

    /**
     * Joins the note contents from findMedicalRecordNote with CRLF between them, and the null
     * padding at the end of that list stops the join. Notes "a" and "b" give "a\r\nb", and a
     * record with no notes gives an empty string.
     */
    public String findMedicalRecordNoteToString(int medicalRecordId, boolean isDemo) {

        List<MedicalRecordNoteVO> medicalRecordNoteVOs = findMedicalRecordNote(medicalRecordId, isDemo);

        StringBuilder sb = new StringBuilder();

        if (!medicalRecordNoteVOs.isEmpty()) {

            Iterator<MedicalRecordNoteVO> iter = medicalRecordNoteVOs.iterator();

            MedicalRecordNoteVO vo = null;

            // The first entry is appended without a separator so the result has no leading line
            // break; a null first entry means there are no real notes.
            if (iter.hasNext()) {
                vo = iter.next();
                if (vo != null) {
                    sb.append(vo.getContent());
                } else {
                    return sb.toString();
                }
            }

            // Each later entry gets CRLF in front; the first null padding slot returns what has
            // been built so far.
            while (iter.hasNext()) {
                vo = iter.next();
                if (vo != null) {
                    sb.append("\r\n");
                    sb.append(vo.getContent());
                } else {
                    return sb.toString();
                }
            }
        }

        return sb.toString();
    }
	
	public List<MedicalRecordNoteVO> findMedicalRecordNote(int medicalRecordId, boolean isDemo) {
		
		List<MedicalRecordNote> medicalRecordNotes = mMedicalRecordNoteDao.findMedicalRecordNoteByMedicalRecordId(String.valueOf(medicalRecordId), isDemo);
		
		// Each stored note becomes a VO carrying its id, its category enum and its content.
		List<MedicalRecordNoteVO> medicalRecordNoteVOs = new ArrayList<MedicalRecordNoteVO>();
		for (MedicalRecordNote medicalRecordNote: medicalRecordNotes) {
			MedicalRecordNoteVO medicalRecordNoteVo = new MedicalRecordNoteVO();
			medicalRecordNoteVo.setMedicalRecordNoteId(medicalRecordNote.getId());
			// Stored ints 1 to 4 map to their categories; any other value, including 0, falls back
			// to Other.
			switch (medicalRecordNote.getCategory()) {
			case 1:
				medicalRecordNoteVo.setNoteCategory(TDLinkEnum.NoteCategory.Diet);
				break;
			case 2:
				medicalRecordNoteVo.setNoteCategory(TDLinkEnum.NoteCategory.Exercise);
				break;
			case 3:
				medicalRecordNoteVo.setNoteCategory(TDLinkEnum.NoteCategory.InsulinAndPill);
				break;
			case 4:
				medicalRecordNoteVo.setNoteCategory(TDLinkEnum.NoteCategory.Medication);
				break;
			default:
				medicalRecordNoteVo.setNoteCategory(TDLinkEnum.NoteCategory.Other);
				break;
			}
			medicalRecordNoteVo.setContent(medicalRecordNote.getContent());
			
			medicalRecordNoteVOs.add(medicalRecordNoteVo);
		}
		
		// pad the list with empty slots up to four notes
		int noteCount = 4;
		// With two notes this is 2, so two nulls are appended and the list has size 4; with more
		// than four notes it is negative, the loop does not run and every note is kept.
		int emptyNoteCount = noteCount - medicalRecordNoteVOs.size();
		
		for (int i = 0; i < emptyNoteCount; i++) {
			medicalRecordNoteVOs.add(null);
		}
		
		return medicalRecordNoteVOs;
	}

	public int findMedicalRecordCountByMeasureType(PCLinkLibraryEnum.MeasurementType measureType, boolean isDemo) {
		String mType;
		if (measureType == null) {
			mType = null;
		} else {
			mType = String.valueOf(measureType.getValue());
		}
		
		return mMedicalRecordDao.findMedicalRecordCountByMTypeAndStartDateAndEndDate(mType, null, null, isDemo);
	}
	
	/**
	 * Uses the same null-to-empty-string date handling as the dated finders; the conversions only
	 * run in a different order, which does not change the result.
	 */
	public int findMedicalRecordCountByMeasureType(PCLinkLibraryEnum.MeasurementType measureType,
			Date startDate, Date endDate, boolean isDemo) {
		
		String mStartDate;
		if (startDate == null) {
			mStartDate = "";
		} else {
			mStartDate = DateUtils.getDayBeginToStringObj(startDate);
		}
		
		String mEndDate;
		if (endDate == null) {
			mEndDate = "";
		} else {
			mEndDate = DateUtils.getDayEndToStringObj(endDate);
		}		
		
		String mType;
		if (measureType == null) {
			mType = null;
		} else {
			mType = String.valueOf(measureType.getValue());
		}
		
		return mMedicalRecordDao.findMedicalRecordCountByMTypeAndStartDateAndEndDate(mType, mStartDate, mEndDate, isDemo);
	}	
	
	/**
	 * Only measurement type 8 produces a VO; any other type leaves the result null, and
	 * convertToVO adds that null to its list.
	 */
	private MedicalRecordVO convertToMedicalRecordVO(MedicalRecord medicalRecord) {
		
		MedicalRecordVO medicalRecordVO = null;
		
		switch (medicalRecord.getMeasurementType()) {
		// body weight
		case 8:
			medicalRecordVO = new WeightRecordVO();
			medicalRecordVO.setMedicalRecordId(medicalRecord.getId());
			// measureDateTime is read as epoch milliseconds, matching ImportService, which stores
			// getMeasureTime().getTime().
			medicalRecordVO.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
			// recStatus 0 maps to false and any other value to true, and ImportService writes 0
			// for new records; value1 and value3 are read as weight and BMI, the slots
			// ImportService fills from a WeightScaleRecord.
			medicalRecordVO.setUploadState(medicalRecord.getRecStatus() == 0 ? false : true);
			((WeightRecordVO)medicalRecordVO).setWeight(medicalRecord.getValue1());
			((WeightRecordVO)medicalRecordVO).setBMI(medicalRecord.getValue3());
			break;

		default:
			break;
		}
		
		return medicalRecordVO;
	}
	
	/**
	 * Adds one entry per DAO row in the same order, nulls included, so positions match the query
	 * results.
	 */
	private List<MedicalRecordVO> convertToVO(List<MedicalRecord> medicalRecords) {
		List<MedicalRecordVO> medicalRecordVOs = new ArrayList<MedicalRecordVO>();
		
		for (MedicalRecord medicalRecord : medicalRecords) {
			medicalRecordVOs.add(convertToMedicalRecordVO(medicalRecord));
		}
			
		return medicalRecordVOs;
	}
}
