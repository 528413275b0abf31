package com.cyrobex.tdlink.ws.service;

import android.database.sqlite.SQLiteDatabase;

import com.cyrobex.tdlink.ws.dao.MedicalRecordDao;
import com.cyrobex.tdlink.ws.model.MedicalRecord;
import com.cyrobex.tdlink.ws.util.DateUtils;
import com.cyrobex.tdlink.ws.vo.WeightRecordVO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Weight records for the trend chart.
 */
public class AnalysisService {

	// body weight, PCLinkLibraryEnum.MeasurementType.BodyWeight
	private static final String BODY_WEIGHT_TYPE = "8";

	private static AnalysisService sAnalysisService;
	private MedicalRecordDao mMedicalRecordDao;

	/**
	 * The first call creates the instance; later calls return that instance, like
	 * DataService.newInstance.
	 */
	public static synchronized AnalysisService newInstance(SQLiteDatabase db, boolean isDemo) {
		if (sAnalysisService == null)
			sAnalysisService = new AnalysisService(db);

		return sAnalysisService;
	}

	private AnalysisService(SQLiteDatabase db) {
		mMedicalRecordDao = new MedicalRecordDao(db);
	}

	/**
	 * Weight records from the start of startDate to the end of endDate (a null date leaves that
	 * side open), newest measurement first.
	 */
	public List<WeightRecordVO> findWeightRecords(Date startDate, Date endDate, boolean isDemo) {
		String mStartDate = (startDate == null) ? null : DateUtils.getDayBeginToStringObj(startDate);
		String mEndDate = (endDate == null) ? null : DateUtils.getDayEndToStringObj(endDate);

		List<MedicalRecord> medicalRecords = mMedicalRecordDao.findLastestMedicalRecordByMeasureType(BODY_WEIGHT_TYPE,
				mStartDate, mEndDate, isDemo);

		List<WeightRecordVO> weightRecordVOs = new ArrayList<WeightRecordVO>();
		for (MedicalRecord medicalRecord : medicalRecords) {
			WeightRecordVO weightRecordVO = new WeightRecordVO();
			weightRecordVO.setMedicalRecordId(medicalRecord.getId());
			weightRecordVO.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
			weightRecordVO.setUploadState(medicalRecord.getRecStatus() != 0);
			weightRecordVO.setWeight(medicalRecord.getValue1());
			weightRecordVO.setBMI(medicalRecord.getValue3());
			weightRecordVOs.add(weightRecordVO);
		}
		return weightRecordVOs;
	}
}
