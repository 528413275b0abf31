// A stand-in for the scale library's callback that hands over a KNV scale's newest record (or null).
package com.velveria.pclinklibrary.interfaces;

import com.velveria.pclinklibrary.meter.record.WeightScaleRecord;

public interface getStorageDataRecordInterface {
	void onFinish(WeightScaleRecord record);
}
