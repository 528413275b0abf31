package com.cyrobex.tdlink.ws;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.cyrobex.tdlink.ws.constant.TDLinkConst;
import com.cyrobex.tdlink.ws.constant.TDLinkEnum;
import com.cyrobex.tdlink.ws.exception.NoInternetException;
import com.cyrobex.tdlink.ws.exception.UploadException;
import com.cyrobex.tdlink.ws.exception.UploadParamsException;
import com.cyrobex.tdlink.ws.service.TeleHealthService;
import com.cyrobex.tdlink.ws.util.DbHelper;
import com.cyrobex.tdlink.ws.util.InternetUtils;
import com.cyrobex.tdlink.ws.util.SharePreferencesUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Bound service that uploads the records not yet uploaded to the tele-health URL of the settings
 * on a worker thread, and reports each step as a notification and a broadcast, as
 * ImportMeterRecordService does for an import. Every run ends with FINISH_UPLOAD, which releases
 * the binding.
 */
public class UploadRecordService extends Service {
	private final static String TAG = "UploadRecordService";
	public final static String START_BY_UPLOAD_SERVICE = "START_BY_UPLOAD_SERVICE";
	public final static String STATE = "STATE";
	public final static String UPLOAD_MESSAGE = "UPLOAD_MESSAGE";
	// in the order of UploadFragment's actions; TeleHealthService sends 1, 2, 3 and 5
	public static final int MESSAGE_STATE_UPLOADING = 1;
	public static final int MESSAGE_STATE_ONE_RECORD_UPLOAD_DONE = 2;
	public static final int MESSAGE_STATE_UPLOAD_DONE = 3;
	public static final int MESSAGE_STATE_UPLOAD_FAIL = 4;
	public static final int MESSAGE_STATE_NO_RECORD_TO_UPLOAD = 5;
	public static final int MESSAGE_STATE_UPLOAD_PARAMS_ERROR = 6;
	public static final int MESSAGE_STATE_UPLOAD_EXCEPTION = 7;
	public static final int MESSAGE_STATE_NO_INTERNET = 8;
	public static final int MESSAGE_STATE_KEEP_SCREEN_ON = 9;
	public static final int MESSAGE_STATE_FINISH_UPLOAD = 10;
	public static final int MESSAGE_STATE_CONNECT_FAIL = 11;
	/**
	 * Last state and text shown by UploadHandler, kept so a screen opened later can show where the
	 * upload stopped.
	 */
	public static int sLastState = 0;
	public static String sLastMessage = "";
	public static boolean sBound = false;
	public static boolean sAutoUpload = false;
	private final IBinder mBinder = new UploadBinder();
	private UploadHandler mUploadHandler;
	private volatile UploadThread mUploadThread;
	private ServiceConnection mUploadRecordServiceConnection;
	private String mNotificationContent = "";

	public class UploadBinder extends Binder {
		public UploadRecordService getService() {
			return UploadRecordService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		mUploadHandler = new UploadHandler(this);
	}

	public void setUploadRecordServiceConnection(ServiceConnection uploadRecordServiceConnection) {
		this.mUploadRecordServiceConnection = uploadRecordServiceConnection;
	}

	/**
	 * One upload thread at a time; a call while a run is active is ignored.
	 */
	public void startUpload() {
		if (mUploadThread == null) {
			mUploadThread = new UploadThread();
			mUploadThread.start();
		}
	}

	/**
	 * Runs on the main looper. Turns each state message into a notification, a broadcast and the
	 * last state, in that order, and unbinds at FINISH_UPLOAD.
	 */
	static class UploadHandler extends Handler {
		private final WeakReference<UploadRecordService> mService;

		public UploadHandler(UploadRecordService service) {
			super(Looper.getMainLooper());
			mService = new WeakReference<UploadRecordService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			UploadRecordService service = mService.get();
			if (service != null) {
				String uploadMessage = getUploadMessage(msg, service);
				service.showNotification(uploadMessage, msg.what);
				sendBroadcast(msg, uploadMessage, service);
				// A failed run keeps its failure state past FINISH_UPLOAD, so that MainActivity
				// opens the settings tab once its alert is closed.
				if (msg.what != MESSAGE_STATE_FINISH_UPLOAD || sLastState == MESSAGE_STATE_UPLOAD_DONE
						|| sLastState == MESSAGE_STATE_NO_RECORD_TO_UPLOAD) {
					sLastState = msg.what;
				}
				if (msg.what != MESSAGE_STATE_FINISH_UPLOAD) {
					sLastMessage = uploadMessage;
				} else {
					unBindService(service);
				}
				service.mNotificationContent = uploadMessage;
			}
		}

		/**
		 * FINISH_UPLOAD keeps the text of the state that ended the run.
		 */
		private String getUploadMessage(Message msg, UploadRecordService service) {
			switch (msg.what) {
			case MESSAGE_STATE_UPLOADING:
				return service.getString(R.string.upload_message_uploading);
			case MESSAGE_STATE_ONE_RECORD_UPLOAD_DONE:
				int uploadRecords = msg.getData().getInt("UPLOAD_RECORDS");
				int uploadRecordSize = msg.getData().getInt("UPLOAD_RECORD_SIZE");
				return service.getResources().getQuantityString(R.plurals.upload_message_upload_records, uploadRecords, uploadRecords, uploadRecordSize);
			case MESSAGE_STATE_UPLOAD_DONE:
				return service.getString(R.string.upload_message_upload_successful);
			case MESSAGE_STATE_UPLOAD_FAIL:
				if (TDLinkEnum.UploadStatusEnum.NoMappingAccount.getValue().equals(msg.obj)) {
					return service.getString(R.string.upload_message_no_mapping_result);
				}
				return service.getString(R.string.upload_message_upload_fail);
			case MESSAGE_STATE_NO_RECORD_TO_UPLOAD:
				return service.getString(R.string.upload_message_no_record_to_upload);
			case MESSAGE_STATE_UPLOAD_PARAMS_ERROR:
				if (msg.obj == TDLinkEnum.UploadParamErrorCode.UnknownURL) {
					return service.getString(R.string.upload_message_url_is_empty);
				}
				return service.getString(R.string.upload_message_url_error);
			case MESSAGE_STATE_UPLOAD_EXCEPTION:
				return service.getString(R.string.upload_message_upload_fail);
			case MESSAGE_STATE_NO_INTERNET:
				return service.getString(R.string.connet_to_internet);
			case MESSAGE_STATE_CONNECT_FAIL:
				return service.getString(R.string.upload_message_connection_fail);
			default:
				return service.mNotificationContent;
			}
		}

		/**
		 * Every broadcast carries UPLOAD_MESSAGE, which UploadFragment reads from the extras.
		 */
		private void sendBroadcast(Message msg, String uploadMessage, UploadRecordService service) {
			String[] actions = { "UPLOADING", "ONE_RECORD_UPLOAD_DONE", "UPLOAD_DONE", "UPLOAD_FAIL", "NO_RECORD_TO_UPLOAD",
					"UPLOAD_PARAMS_ERROR", "UPLOAD_EXCEPTION", "NO_INTERNET", "KEEP_SCREEN_ON", "FINISH_UPLOAD", "CONNECT_FAIL" };
			Intent i = new Intent("com.cyrobex.tdlink.ws." + actions[msg.what - 1]);
			i.putExtra(UPLOAD_MESSAGE, uploadMessage);
			service.getApplicationContext().sendBroadcast(i);
		}

		/**
		 * The run is over: the binding is released so the next bind starts a new run.
		 */
		private void unBindService(UploadRecordService service) {
			if (sBound && service.mUploadRecordServiceConnection != null) {
				service.getApplicationContext().unbindService(service.mUploadRecordServiceConnection);
			}
			sBound = false;
			sAutoUpload = false;
		}
	}

	/**
	 * The notification is posted while UploadActivity is not resumed; it opens UploadActivity with
	 * the state.
	 */
	private void showNotification(String contentText, int state) {
		if (UploadActivity.sOnResume) {
			return;
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.ic_notification_launcher);
		builder.setAutoCancel(true);
		Intent resultIntent = new Intent(this, UploadActivity.class);
		resultIntent.putExtra(START_BY_UPLOAD_SERVICE, true);
		resultIntent.putExtra(STATE, state);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(UploadActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		builder.setContentTitle(getString(R.string.data_upload));
		builder.setContentText(contentText);
		if (state != MESSAGE_STATE_FINISH_UPLOAD) {
			builder.setProgress(0, 0, true);
		}
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(7831, builder.build());
	}

	/**
	 * One upload run. Records uploaded before a failure stay marked, so only the rest are sent
	 * again next time.
	 */
	private class UploadThread extends Thread {

		@Override
		public void run() {
			Context context = getApplicationContext();
			try {
				boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "DEMO_MODE", false).toString());
				if (!InternetUtils.isOnLine(context)) {
					throw new NoInternetException();
				}
				TeleHealthService teleHealthService = new TeleHealthService(DbHelper.getDbHelper(context).openDb());
				HashMap<String, Object> uploadInformation = new HashMap<String, Object>();
				uploadInformation.put("TELEHEALTH_URL", SharePreferencesUtils.getValueFromSharedPreferences(context, "TELEHEALTH_URL", "").toString());
				uploadInformation.put("GATEWAY_ID", TDLinkConst.GATEWAY_ID_VALUE);
				uploadInformation.put("GATEWAY_TYPE", TDLinkConst.GATEWAY_TYPE_VALUE);
				uploadInformation.put("TELE_HEALTH_SYSTEM_URL", teleHealthService.findTeleHealthUrlInfo());
				TDLinkEnum.UploadParamErrorCode errorCode = teleHealthService.checkUploadParams(uploadInformation);
				if (errorCode != TDLinkEnum.UploadParamErrorCode.NoError) {
					throw new UploadParamsException(errorCode);
				}
				teleHealthService.uploadMedicalRecordToTelHealthSystem(uploadInformation, mUploadHandler, isDemo, context);
			} catch (NoInternetException nie) {
				mUploadHandler.sendEmptyMessage(MESSAGE_STATE_NO_INTERNET);
			} catch (UploadParamsException upe) {
				mUploadHandler.obtainMessage(MESSAGE_STATE_UPLOAD_PARAMS_ERROR, upe.getErrorCode()).sendToTarget();
			} catch (UploadException ue) {
				Log.e(TAG, "UploadException", ue);
				mUploadHandler.obtainMessage(MESSAGE_STATE_UPLOAD_FAIL, ue.getResponseResultCode()).sendToTarget();
			} catch (IOException ioe) {
				// connect timeouts, refused connections and unknown hosts alike
				Log.e(TAG, "IOException", ioe);
				mUploadHandler.sendEmptyMessage(MESSAGE_STATE_CONNECT_FAIL);
			} catch (Exception e) {
				Log.e(TAG, "unknown exception", e);
				mUploadHandler.sendEmptyMessage(MESSAGE_STATE_UPLOAD_EXCEPTION);
			} finally {
				mUploadThread = null;
				mUploadHandler.sendEmptyMessage(MESSAGE_STATE_FINISH_UPLOAD);
			}
		}
	}
}
