/*
 * Turns records read from a meter into database rows, stamping each one with the id of a meter
 * profile registered per device MAC. importMedicalRecords walks the list from its end and converts
 * each non-null glucose, blood-pressure or weight record into a MedicalRecord whose numbered value
 * slots depend on the record kind. The profile passed in is dereferenced for each record, so
 * insertMeterProfile and findImportMeterProfile have to supply it before an import.
 * updateMeterProfile writes the profile back only once it carries a last-import value.
 */
package com.cyrobex.tdlink.ws.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cyrobex.tdlink.ws.constant.TDLinkEnum;
import com.cyrobex.tdlink.ws.dao.MedicalRecordDao;
import com.cyrobex.tdlink.ws.dao.MeterProfileDao;
import com.cyrobex.tdlink.ws.model.MedicalRecord;
import com.cyrobex.tdlink.ws.model.MeterProfile;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.BloodGlucoseRecord;
import com.velveria.pclinklibrary.meter.record.BloodPressureRecord;
import com.velveria.pclinklibrary.meter.record.WeightScaleRecord;

import java.util.List;

public class ImportService {

	private MeterProfileDao mMeterProfileDao;
	private MedicalRecordDao mMedicalRecordDao;
	private Context mContext;

	public ImportService(SQLiteDatabase db, boolean isDemo, Context context) {
		mMeterProfileDao = new MeterProfileDao(db, isDemo);
		mMedicalRecordDao = new MedicalRecordDao(db);
		mContext = context;
	}

	/**
	 * A null or empty MAC skips the lookup and returns null, which cannot be passed on to
	 * importMedicalRecords because that method reads the profile's id for every non-null record.
	 */
	public MeterProfile findImportMeterProfile(String mac) {
		MeterProfile meterProfile = null;
		
		if(!TextUtils.isEmpty(mac)){
			meterProfile = mMeterProfileDao.findMeterProfileByDeviceMac(mac);
		}
		
		return meterProfile;
	}
	
	/**
	 * Unlike findImportMeterProfile, this sends the MAC to the DAO without an empty check.
	 */
	public int findMeterProfileCount(String mac) {
		return mMeterProfileDao.findMeterProfileCountByDeviceMac(mac);
	}

	public TDLinkEnum.ImportStatus importMedicalRecords(List<AbstractRecord> meterRecords,
			MeterProfile meterProfile, boolean isDemo) {

		TDLinkEnum.ImportStatus importStatus = TDLinkEnum.ImportStatus.NoNeedImport;

		// newest records come last, so insert them in reverse order
		for (int i = meterRecords.size() - 1; i >= 0; i--) {
			// Null entries are skipped; every other record is converted, stamped with the demo
			// flag as 1 or 0, and inserted one row at a time.
			AbstractRecord meterRecord = meterRecords.get(i);
			if (meterRecord != null) {
				MedicalRecord medicalRecord = convertToMedicalRecord(
						meterProfile, meterRecord);
				medicalRecord.setIsDemo(isDemo ? 1 : 0);
				mMedicalRecordDao.insertMedicalRecord(medicalRecord);
			}
		}
		// Any call that finishes the loop returns ImportSuccess, including one with an empty list
		// or a list of only nulls.
		return TDLinkEnum.ImportStatus.ImportSuccess;
	}

	/**
	 * Fills the generic value slots according to the record kind. Glucose puts the reading in
	 * value1 and its type code in value4. Blood pressure puts systolic, diastolic and pulse in
	 * value1 to value3, irregular heartbeat as 1 (0 when Normal) in value4, and averaged as 1 in
	 * value5. Weight puts weight, body fat and BMI in value1 to value3. Any other subclass gets no
	 * measurement time or type.
	 */
	private MedicalRecord convertToMedicalRecord(MeterProfile meterProfile,
			AbstractRecord meterRecord) {

		MedicalRecord medicalRecord = new MedicalRecord();

		medicalRecord.setMeterProfileId(meterProfile.getId());
		medicalRecord.setRawData(meterRecord
				.trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToString());
		// 0 marks a newly imported record; DataService reads 0 as not uploaded.
		medicalRecord.setRecStatus(0);

		if (meterRecord instanceof BloodGlucoseRecord) {

			medicalRecord.setMeasureDateTime(((BloodGlucoseRecord) meterRecord)
					.getMeasureTime().getTime());
			medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.BG
					.getValue());
			medicalRecord.setValue1(((BloodGlucoseRecord) meterRecord)
					.getGlucoseValue());
			medicalRecord.setValue4(((BloodGlucoseRecord) meterRecord).getType()
					.getValue());

		} else if (meterRecord instanceof BloodPressureRecord) {

			medicalRecord.setMeasureDateTime(((BloodPressureRecord) meterRecord)
					.getMeasureTime().getTime());
			medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.BP
					.getValue());
			medicalRecord.setValue1(((BloodPressureRecord) meterRecord)
					.getSystolicValue());
			medicalRecord.setValue2(((BloodPressureRecord) meterRecord)
					.getDiastolicValue());
			medicalRecord.setValue3(((BloodPressureRecord) meterRecord)
					.getPulseValue());
			medicalRecord
					.setValue4(((BloodPressureRecord) meterRecord).getIHB() == PCLinkLibraryEnum.IHB.Normal ? 0
							: 1);
			medicalRecord
					.setValue5(((BloodPressureRecord) meterRecord).isAvg() ? 1
							: 0);

		} else if (meterRecord instanceof WeightScaleRecord) {
			
			medicalRecord.setMeasureDateTime(((WeightScaleRecord) meterRecord).getMeasureTime().getTime());
			medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.BodyWeight.getValue());
			medicalRecord.setValue1(((WeightScaleRecord) meterRecord).getWeight());
			medicalRecord.setValue2(((WeightScaleRecord) meterRecord).getBf());
			medicalRecord.setValue3(((WeightScaleRecord) meterRecord).getBmi());			
			
	        // In this case the raw data set above is replaced by the two joined packets and the
	        // measure slot is set to 1; getRawRxCmdList() has to hold at least two packets or
	        // get(1) throws.
	        if (((WeightScaleRecord) meterRecord).IsKnv()) {
	        	
				// join the first two raw command packets into one raw data string
				int[] rxCmdListBf = ((WeightScaleRecord) meterRecord).getRawRxCmdList().get(0);
				int[] rxCmdListBmi = ((WeightScaleRecord) meterRecord).getRawRxCmdList().get(1);
	            // Packets of 10 and 12 ints give a 22-int array, with the first packet at indices
	            // 0 to 9 and the second at 10 to 21, and idx ends at 22.
	            int[] rxCmdList = new int[rxCmdListBf.length + rxCmdListBmi.length];
	            int idx = 0;
	            
	            for(int i = 0;i < rxCmdListBf.length;i++)
	            {
	                rxCmdList[idx] = rxCmdListBf[i];
	                idx++;
	            }
	            
	            for(int i = 0;i < rxCmdListBmi.length;i++)
	            {
	                rxCmdList[idx] = rxCmdListBmi[i];
	                idx++;
	            }
	            medicalRecord.setRawData(((WeightScaleRecord) meterRecord).convertRawRxCmdToFormatString(rxCmdList));
				medicalRecord.setMeasureSlot(1);
				medicalRecord.setValue3(((WeightScaleRecord) meterRecord).getBmi());
	        }


		}

		return medicalRecord;

	}

	// MeterProfile
	public void insertMeterProfile(String deviceMac, String deviceType,
			String deviceId) {
		
		// Inserts only when no profile with this MAC exists, so repeated calls for the same device
		// add just one row; no id or last-import value is set on the new profile here.
		int meterProfileCount = mMeterProfileDao.findMeterProfileCountByDeviceMac(deviceMac);

		if (meterProfileCount == 0) {
			MeterProfile meterProfile = new MeterProfile();
			meterProfile.setDeviceType(deviceType);
			meterProfile.setDeviceId(deviceId);
			meterProfile.setDeviceMac(deviceMac);
	
			mMeterProfileDao.insertMeterProfile(meterProfile);
		} 
	}

	/**
	 * Skipped when the profile is null or has no last-import value, so lastImport has to be set
	 * before an update is written.
	 */
	public void updateMeterProfile(MeterProfile meterProfile) {
		if (meterProfile != null && meterProfile.getLastImport() != null) {
			mMeterProfileDao.updateMeterProfile(meterProfile);	
		}
	}
}
