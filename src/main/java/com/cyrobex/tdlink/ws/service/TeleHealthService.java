/*
 * Uploads stored measurement records not yet marked as uploaded to a tele-health server, one HTTP
 * POST per record, and reports progress to a caller's Handler. The constructor builds both DAOs on
 * one shared database. checkUploadParams validates the target URL beforehand, and
 * findTeleHealthUrlInfo supplies the stored URL list that the upload expects in its parameter map.
 * The upload picks encryption settings for the URL and builds a CRLF-separated key=value body per
 * record, optionally AES-encrypted. It posts each body, reads a short result code and lets
 * isUploadSuccessful decide whether the record is marked or the run stops with an UploadException.
 */
package com.cyrobex.tdlink.ws.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Patterns;

import com.cyrobex.tdlink.ws.UploadRecordService;
import com.cyrobex.tdlink.ws.constant.TDLinkEnum;
import com.cyrobex.tdlink.ws.dao.MedicalRecordDao;
import com.cyrobex.tdlink.ws.dao.TeleHealthSystemURLDao;
import com.cyrobex.tdlink.ws.exception.UploadException;
import com.cyrobex.tdlink.ws.model.TeleHealthSystemUrl;
import com.cyrobex.tdlink.ws.util.AES128Utils;
import com.cyrobex.tdlink.ws.util.MySSLSocketFactory;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;

public class TeleHealthService {
	private MedicalRecordDao mMedicalRecordDao;
	private TeleHealthSystemURLDao mTeleHealthSystemURLDao;

	public TeleHealthService(SQLiteDatabase db) {
		mMedicalRecordDao = new MedicalRecordDao(db);
		mTeleHealthSystemURLDao = new TeleHealthSystemURLDao(db);
	}

	/**
	 * Returns UnknownURL when TELEHEALTH_URL is absent or empty, InvalidURL when it fails the
	 * platform WEB_URL pattern, else NoError; a non-string value is checked in its String.valueOf
	 * form.
	 */
	public TDLinkEnum.UploadParamErrorCode checkUploadParams(Map<String, Object> telHealthUploadParamMap) {
		TDLinkEnum.UploadParamErrorCode errorCode = TDLinkEnum.UploadParamErrorCode.NoError;
		Object url = telHealthUploadParamMap.get("TELEHEALTH_URL");
		String teleHealthUrl = url == null ? null : String.valueOf(url);
		
		if (errorCode.equals(TDLinkEnum.UploadParamErrorCode.NoError) ){
			if (!TextUtils.isEmpty(teleHealthUrl)) {
				if (teleHealthUrl == null || teleHealthUrl.length() == 0) {
					errorCode = TDLinkEnum.UploadParamErrorCode.InvalidURL;
				} 
				if (!Patterns.WEB_URL.matcher(teleHealthUrl).matches()) {
					errorCode = TDLinkEnum.UploadParamErrorCode.InvalidURL;
				} 
			} else {
		    	errorCode = TDLinkEnum.UploadParamErrorCode.UnknownURL;
			}
		}
		
		return errorCode;
	}
	
	public List<TeleHealthSystemUrl> findTeleHealthUrlInfo() {
		return mTeleHealthSystemURLDao.findTeleHealthInfo();
	}
	
	/**
	 * Expects TELEHEALTH_URL, GATEWAY_ID, GATEWAY_TYPE and a non-null TELE_HEALTH_SYSTEM_URL list
	 * in the map; a missing string key becomes the text "null". Sends UPLOADING first,
	 * ONE_RECORD_UPLOAD_DONE after each accepted record, then UPLOAD_DONE, or NO_RECORD_TO_UPLOAD
	 * when nothing is pending.
	 */
	public void uploadMedicalRecordToTelHealthSystem(
			HashMap<String, Object> telHealthUploadInformation, Handler mHandler, boolean isDemo, Context context) throws ClientProtocolException, IOException {
		String teleHealthUrl = String.valueOf(telHealthUploadInformation.get("TELEHEALTH_URL"));
		String gatewayId = String.valueOf(telHealthUploadInformation.get("GATEWAY_ID"));
		String gatewayType = String.valueOf(telHealthUploadInformation.get("GATEWAY_TYPE"));
		List<TeleHealthSystemUrl> teleHealthSystemUrls = (List<TeleHealthSystemUrl>) telHealthUploadInformation.get("TELE_HEALTH_SYSTEM_URL");		
		boolean usingEncryption = false;
		byte[] encryptionKey = null;
 
		// Encryption flag and key come from the first stored entry whose URL equals the target
		// exactly; with no match the body goes out as plain text unless the host override below
		// applies.
		for (TeleHealthSystemUrl teleHealthSystemUrl : teleHealthSystemUrls) {
			String url = teleHealthSystemUrl.getUrl();
			if (url.equals(teleHealthUrl)) {
				usingEncryption = teleHealthSystemUrl.isEncryption();
				encryptionKey = teleHealthSystemUrl.getEncryptionKey();
				break;
			}
		}
		
		// Targets containing this host force encryption with a fixed 16-byte key, overriding the
		// stored entry; the first string also contains the second, so this order decides which key
		// applies.
		if (teleHealthUrl.contains("http://192.168.30.33/TDCareV1.07/")) {
			usingEncryption = true;
			encryptionKey = new byte[] {
			   'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C',
			   'E', 'H', 'O', 'L', 'D', 'E', 'R', '1'
			};
		} else if (teleHealthUrl.contains("192.168.30.33")) {
			usingEncryption = true;
			encryptionKey = new byte[] {
			   'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C',
			   'E', 'H', 'O', 'L', 'D', 'E', 'R', '2'
			};			
		}
		
		
		String separator = "\r\n";
		mHandler.sendEmptyMessage(UploadRecordService.MESSAGE_STATE_UPLOADING);
		// Each pending record is an Object array read by position: id, data type,
		// epoch-millisecond time, three float values, two int values, slot, device type, device
		// id.
		List<Object[]> uploadRecords = mMedicalRecordDao.findNotUploadedMedicalRecord(isDemo);
		int uploadCount = 0;
		
		HttpParams httpParameters = new BasicHttpParams();
		Locale locale = context.getResources().getConfiguration().locale; 

		// Set the time out in milliseconds until a connection is established.
		int timeoutConnection = 30 * 1000;
		// Connect timeout is 30 s, raised to 120 s only when the device locale equals zh_TW; the
		// read timeout stays 5 s either way.
		if (locale.equals(Locale.TAIWAN)) {
			timeoutConnection = 120 * 1000;
		} 
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 5 * 1000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);		
		
		if (uploadRecords.size() > 0) {
			for (Object[] record : uploadRecords) {
				// Fields are parsed from their String form, so a null column becomes "null" and
				// its NumberFormatException aborts the whole run.
				int recordId = Integer.parseInt(String.valueOf(record[0])); 
				int dataType = Integer.parseInt(String.valueOf(record[1]));
				// Date fields below are taken in the device's default time zone.
				Calendar recordDate = Calendar.getInstance();
				recordDate.setTimeInMillis(Long.parseLong(String.valueOf(record[ 2])));
				float value1 = Float.parseFloat(String.valueOf(record[3]));
				float value2 = Float.parseFloat(String.valueOf(record[4]));
				float value3 = Float.parseFloat(String.valueOf(record[5]));
				int value4 = Integer.parseInt(String.valueOf(record[6]));
				int value5 = Integer.parseInt(String.valueOf(record[7]));
				int slot = Integer.parseInt(String.valueOf(record[8]));
				String deviceType = String.valueOf(record[9]);
				String deviceId = String.valueOf(record[10]);

				StringBuilder httpParams = new StringBuilder();
				httpParams.append("GatewayType=" + gatewayType + separator);
				httpParams.append("GatewayID=" + gatewayId + separator);
				httpParams.append("DeviceType=" + deviceType + separator);
				httpParams.append("DeviceID=" + deviceId + separator);
				httpParams.append("ExtensionID=" + 0 + separator);
				httpParams.append("Year=" + recordDate.get(Calendar.YEAR)  + separator);
				// Calendar months are zero-based, so March (2) is sent as Month=3.
				httpParams.append("Month=" + (recordDate.get(Calendar.MONTH) + 1) + separator);
				httpParams.append("Day=" + recordDate.get(Calendar.DATE) + separator);
				httpParams.append("Hour=" + recordDate.get(Calendar.HOUR_OF_DAY) + separator);
				httpParams.append("Minute=" + recordDate.get(Calendar.MINUTE) + separator);
				httpParams.append("Second=" + recordDate.get(Calendar.SECOND) + separator);
				httpParams.append("DataType=" + dataType + separator);
				// Only the fields each type uses are sent: BG ends with Slot and no trailing
				// separator, BP truncates its floats to ints and sends value4 as Value6, body
				// weight keeps floats such as 72.5; other types send just the header lines.
				if (dataType == PCLinkLibraryEnum.MeasurementType.BG.getValue()) {
					httpParams.append("Value1=" + (int)value1 + separator);
					httpParams.append("Value4=" + value4  + separator);
					httpParams.append("Slot=" + slot);
				} else if (dataType == PCLinkLibraryEnum.MeasurementType.BP.getValue()) {
					httpParams.append("Value1=" + (int)value1 + separator);
					httpParams.append("Value2=" + (int)value2 + separator);
					httpParams.append("Value3=" + (int)value3 + separator);
					httpParams.append("Value5=" + value5 + separator);
					httpParams.append("Value6=" + value4 + separator);
				} else if (dataType == PCLinkLibraryEnum.MeasurementType.BodyWeight.getValue()) {
					httpParams.append("Value1=" + value1 + separator);
					httpParams.append("Value3=" + value3 + separator);					
				}
				
				HttpPost httpPost = new HttpPost(teleHealthUrl);
				ByteArrayEntity byteArrayEntity = null;
				// The x-encryption header marks the body as AES output; the plain branch encodes
				// with the platform default charset.
				if (usingEncryption) {
					httpPost.addHeader("x-encryption", "aes-128");
					byteArrayEntity = new ByteArrayEntity(AES128Utils.doEncrypt(encryptionKey, httpParams.toString()));
				} else {
					byteArrayEntity = new ByteArrayEntity(httpParams.toString().getBytes());
				}
				
				byteArrayEntity.setContentType("text/plain;charset=US-ASCII");
				httpPost.setEntity(byteArrayEntity);
				
				
				// A new client is built per record from the shared timeout parameters and shut
				// down once its reply is read.
				HttpClient httpClient = MySSLSocketFactory.createMyHttpClient(
						httpParameters);

				HttpResponse httpResponse = null;
				try {
					httpResponse = httpClient.execute(httpPost);	
				} catch (ConnectTimeoutException e) {
					throw new ConnectTimeoutException();
				}

				String responseResultCode = "";		
				
				// Encrypted replies are decrypted whole; plain replies are read only when their
				// declared length is 1 to 4 bytes, so a longer or unknown-length (-1) body leaves
				// the code empty, which counts as accepted on HTTP 200.
				if (usingEncryption) {
					responseResultCode = AES128Utils.doDecrypt(encryptionKey, EntityUtils.toByteArray(httpResponse.getEntity()));
				} else {
					if (httpResponse.getEntity().getContentLength() > 0 && httpResponse.getEntity().getContentLength() <= 4) {
						BufferedInputStream bis = new BufferedInputStream(httpResponse.getEntity().getContent());
						ByteArrayBuffer baf = new ByteArrayBuffer(4);
						int current = 0 ;
						while ((current = bis.read()) != -1) baf.append((byte)current);
						responseResultCode = new String(baf.toByteArray());
					}
				}
				// The reply is read; its connection and this record's client are released.
				httpClient.getConnectionManager().shutdown();


				if (!isUploadSuccessful(httpResponse.getStatusLine().getStatusCode(), responseResultCode)) {
				   String errMsg = httpResponse.getStatusLine().toString() + ", responseResult:" + responseResultCode;
				   throw new UploadException(errMsg,
		           httpResponse.getStatusLine().getStatusCode(), 
		           responseResultCode, deviceId); 
				}

				// Marking happens only after acceptance, so a rejection midway leaves this and
				// later records pending for the next call.
				mMedicalRecordDao.updateMedicalRecordRecStatus(recordId);
				uploadCount ++;
				
				if (uploadCount > 0) {
					Bundle bundle = new Bundle();
					Message msg = mHandler.obtainMessage(UploadRecordService.MESSAGE_STATE_ONE_RECORD_UPLOAD_DONE);
					bundle.clear();
					// Progress reports total pending and done so far, e.g. 2 of 5.
					bundle.putInt("UPLOAD_RECORD_SIZE", uploadRecords.size());
					bundle.putInt("UPLOAD_RECORDS", uploadCount);
					msg.setData(bundle);

					mHandler.sendMessage(msg);
				} 
			}

			mHandler.sendEmptyMessage(UploadRecordService.MESSAGE_STATE_UPLOAD_DONE);
		} else {
			mHandler.sendEmptyMessage(UploadRecordService.MESSAGE_STATE_NO_RECORD_TO_UPLOAD);
		}
	}			
	
	/**
	 * On 200, an empty code, Successful, AlreadyExistRecord or MeasureDateFormatInvaild count as
	 * accepted, so the record is marked and not resent, while NoMappingAccount or any other code
	 * fails; 400 also counts as accepted, and every other status fails.
	 */
	private boolean isUploadSuccessful(int httpResponseStatusCode, String responseResultCode) {
		boolean isUploadSuccessful = false;
		
		switch(httpResponseStatusCode) {
		case HttpStatus.SC_OK:
			if (responseResultCode.length() == 0) {
				isUploadSuccessful = true;
			} else if (responseResultCode.equals(TDLinkEnum.UploadStatusEnum.NoMappingAccount.getValue())) {
				isUploadSuccessful = false;
			} else if (responseResultCode.equals(TDLinkEnum.UploadStatusEnum.Successful.getValue())) {
				isUploadSuccessful = true;
			} else if (responseResultCode.equals(TDLinkEnum.UploadStatusEnum.AlreadyExistRecord.getValue())) {
				isUploadSuccessful = true;
			} else if (responseResultCode.equals(TDLinkEnum.UploadStatusEnum.MeasureDateFormatInvaild.getValue())) {
				isUploadSuccessful = true;
			} else {
				isUploadSuccessful = false;
			}
			break;
		case HttpStatus.SC_BAD_REQUEST:
			isUploadSuccessful = true;
			break;
		case HttpStatus.SC_INTERNAL_SERVER_ERROR:
			isUploadSuccessful = false;
			break;
		default:
			isUploadSuccessful = false;
		}
		return isUploadSuccessful;
	}
}
