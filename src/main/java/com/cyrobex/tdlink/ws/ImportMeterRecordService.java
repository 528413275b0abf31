/*
 * Runs one import of weight-scale records from a paired meter on a worker thread and reports each
 * stage of it. A caller binds, sets the connection, MAC address and mode flags, then calls
 * startImport. ImportThread either links to the meter over classic Bluetooth or BLE, or takes a
 * record already held by MonitorMeterConnectionService, and stores new records through
 * ImportService. Each stage is posted as a state code to ImportHandler, which updates one
 * notification, sends a matching broadcast and records sLastState/sLastMessage. A successful
 * import can bind UploadRecordService for auto-upload, and FINISH_IMPORT unbinds this service.
 */
package com.cyrobex.tdlink.ws;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.cyrobex.tdlink.ws.constant.TDLinkEnum;
import com.cyrobex.tdlink.ws.exception.BluetoothNotEnabledException;
import com.cyrobex.tdlink.ws.exception.ConnectedDeviceNotCorrectException;
import com.cyrobex.tdlink.ws.exception.NeedSelectMeterException;
import com.cyrobex.tdlink.ws.exception.NoPairMeterException;
import com.cyrobex.tdlink.ws.model.MeterProfile;
import com.cyrobex.tdlink.ws.service.ImportService;
import com.cyrobex.tdlink.ws.util.DbHelper;
import com.cyrobex.tdlink.ws.util.SharePreferencesUtils;
import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exceptions.AndroidDeviceBluetoothUtilException;
import com.velveria.pclinklibrary.exceptions.CommunicationTimeoutException;
import com.velveria.pclinklibrary.exceptions.ExceedRetryTimesException;
import com.velveria.pclinklibrary.exceptions.MeterCmdWrongException;
import com.velveria.pclinklibrary.exceptions.NotSupportBluetoothException;
import com.velveria.pclinklibrary.exceptions.NotSupportMeterException;
import com.velveria.pclinklibrary.interfaces.CharacteristicChangedInterface;
import com.velveria.pclinklibrary.meter.AbstractMeter;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.WeightScaleRecord;
import com.velveria.pclinklibrary.meter.util.MeterManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements CharacteristicChangedInterface so BLE characteristic updates can be gathered into
 * mKNVData once setIsKNV registers this service with the connection.
 */
public class ImportMeterRecordService extends Service implements CharacteristicChangedInterface {
	private final static String TAG = "ImportMeterRecordService";
	/**
	 * Intent extra keys: the first two go on the notification's ImportActivity intent,
	 * IMPORT_MESSAGE on every broadcast and IMPORT_RECORDS in the IMPORTING message bundle.
	 */
	public final static String START_BY_IMPORT_SERVICE = "START_BY_IMPORT_SERVICE";
	public final static String STATE = "STATE";
	public final static String IMPORT_MESSAGE = "IMPORT_MESSAGE";
	public final static String IMPORT_RECORDS = "IMPORT_RECORDS";
	/**
	 * Code 0 only goes to ServiceHandler; codes 1 to 17 are state codes posted to ImportHandler,
	 * and each of them has both a notification text and a broadcast action there.
	 */
	public static final int MESSAGE_BIND_SERVICE = 0;
	public static final int MESSAGE_STATE_READY_START_IMPORT = 1;
	public static final int MESSAGE_STATE_NEED_TO_PAIR_DEVICE = 2;
	public static final int MESSAGE_STATE_UNKNOWN_EXCEPTION = 3;
	public static final int MESSAGE_STATE_NEED_TO_SELECT_ONE_METER_TO_IMPORT = 4;
	public static final int MESSAGE_STATE_CONNECTED_METER_NOT_CORRECT = 5;
	public static final int MESSAGE_STATE_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE = 6;
	public static final int MESSAGE_STATE_EXCEED_RETRY_TIMES = 7;
	public static final int MESSAGE_STATE_NOT_SUPPORT_METER = 8;
	public static final int MESSAGE_STATE_CONNECTING_METER = 9;
	public static final int MESSAGE_STATE_CONNECT_METER_SUCCESS = 10;
	public static final int MESSAGE_STATE_IMPORTING = 11;
	public static final int MESSAGE_STATE_IMPORT_SUCCESSFUL = 12;
	public static final int MESSAGE_STATE_NO_RECORD_TO_IMPORT = 13;
	public static final int MESSAGE_STATE_COMMUICATION_TIMEOUT = 14;
	public static final int MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH = 15;
	public static final int MESSAGE_STATE_FINISH_IMPORT = 16;
	public static final int MESSAGE_STATE_BT_NOT_ENABLED_EXCEPTION = 17;
	/**
	 * Static so activities and other services can read the last reported state and its text
	 * without a binding; ImportHandler writes both on its own thread.
	 */
	public static int sLastState = 0;
	public static String sLastMessage = "";
	/**
	 * Only cleared here, in unBindService after FINISH_IMPORT, and only if the caller has set the
	 * connection to unbind.
	 */
	public static boolean sBound = false;
	/**
	 * Set at the start of a run and cleared in its finally block; startImport refuses to start
	 * another thread while it is true.
	 */
	public static boolean sImportThreadStarted = false;
	/**
	 * True once a notification has been shown for the current run, so later states keep updating
	 * it even after ImportActivity resumes.
	 */
	public static boolean isShowNotify = false;
	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
	private ImportHandler mImportHandler;
	private final IBinder mBinder = new ImportBinder();
	private ImportThread mImportThread;
	private DbHelper mDbHelper;
	private SQLiteDatabase mDb;
	private BluetoothAdapter mLocalBluetoothAdapter;
	private AndroidBluetoothConnection mMeterConnection;
	private boolean mStartByListenMode;
 	private String mMeterMACAddress;
	private AbstractMeter mMeter;
	private ImportService mImportService;
	private NotificationCompat.Builder mBuilder;
	private String mNotificationContent;
	private ServiceConnection mImportMeterRecordServiceConnection;
	private boolean mIsKNV;
	private boolean mBLEMode;
	/**
	 * Raw bytes from BLE notifications, created only when both BLE mode and KNV mode are set
	 * through setIsKNV.
	 */
	private List<Byte> mKNVData;
	

	/**
	 * The posted message only makes the background handler log the bind; the binder is returned at
	 * once.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Message msg = mServiceHandler.obtainMessage();
		msg.what = MESSAGE_BIND_SERVICE;
		mServiceHandler.sendMessage(msg);
		return mBinder;
	}

	/**
	 * Lets a bound client call the setters and startImport on this same instance.
	 */
	public class ImportBinder extends Binder {
		public ImportMeterRecordService getService() {
			return ImportMeterRecordService.this;
		}
	}

	/**
	 * setInstance runs during creation, so the database and ImportService exist before any import.
	 * ImportHandler is built here without a looper, so it uses the looper of the thread running
	 * onCreate, the main thread for a service.
	 */
	@Override
	public void onCreate() {
		HandlerThread thread = new HandlerThread("ImportMeterRecordServiceArguments", android.os.Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		setInstance();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper, this);
		mLocalBluetoothAdapter = BluetoothUtil.getBluetoothAdapter();
		mImportHandler = new ImportHandler(this);
	}

	/**
	 * stopImportThread drops the thread reference only when no run is active, and it does not
	 * interrupt a running import.
	 */
	@Override
	public void onDestroy() {
		stopImportThread();
		mServiceLooper.quit();
		writeLog("import service done");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		writeLog("unbind import service");
		return super.onUnbind(intent);
	}

	/**
	 * Holds the service weakly; a message handled after the service is gone is dropped.
	 */
	private static final class ServiceHandler extends Handler {
		private final WeakReference<ImportMeterRecordService> mService;

		public ServiceHandler(Looper looper, ImportMeterRecordService service) {
			super(looper);
			mService = new WeakReference<ImportMeterRecordService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			ImportMeterRecordService service = mService.get();
			if (service != null) {
				switch (msg.what) {
				case MESSAGE_BIND_SERVICE:
					Log.i(TAG, "bind import service");
					break;
				}
			}
		}

	}

	/**
	 * The connection given here is what unBindService unbinds once FINISH_IMPORT is handled; with
	 * none set, the service stays bound.
	 */
	public void setImportMeterRecordServiceConnection(ServiceConnection importMeterRecordServiceConnection) {
		this.mImportMeterRecordServiceConnection = importMeterRecordServiceConnection;
	}
	
	/**
	 * ImportThread reads all of these setters' values when it runs, so they must be set before
	 * startImport.
	 */
	public void setMeterConnection(AndroidBluetoothConnection meterConnection) {
		this.mMeterConnection = meterConnection;
	}

	public void setMeterMACAddress(String meterMACAddress) {
		this.mMeterMACAddress = meterMACAddress;
	}

	public void setStartByListenMode(boolean startByListenMode) {
		this.mStartByListenMode = startByListenMode;
	}
	
	public void setBLEMode(boolean BLEMode) {
		this.mBLEMode = BLEMode;
	}

	/**
	 * setBLEMode and setMeterConnection must be called first: with BLE off no handler is
	 * registered, and with BLE and KNV on a null connection fails here. Each call with both flags
	 * on starts a new empty byte buffer.
	 */
	public void setIsKNV(boolean isKNV) {
		this.mIsKNV = isKNV;
		if (mBLEMode) {
			if (this.mIsKNV) {
				mMeterConnection.setCharacteristicChangedHandler(this);
				mKNVData = new ArrayList<Byte>();
			}
		}
	}
	
	/**
	 * Called on whatever thread the connection delivers updates on; null values and non-KNV mode
	 * add nothing.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2) 
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		byte[] bytes = characteristic.getValue();
		if (bytes != null) {
			if (mIsKNV) {
				for (byte b : bytes) {
					mKNVData.add(b);
				}
			}
		}
	}
	
	/**
	 * mImportThread is only cleared by stopImportThread, so after one run ends a second call on
	 * the same instance starts nothing until that reference is dropped.
	 */
	public void startImport() {
		if ((mImportThread == null) && !sImportThreadStarted) {
			mImportThread = new ImportThread();
			mImportThread.start();
			writeLog("start import thread");
		}
	}

 	/**
 	 * Reads DEMO_MODE (false when unset) by turning the stored value into text and parsing it,
 	 * then opens the database that ImportService uses for meter profiles and records.
 	 */
 	private void setInstance() {
		Boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(), "DEMO_MODE", false).toString());
		mDbHelper = DbHelper.getDbHelper(getApplicationContext());
		mDb = mDbHelper.openDb();
		mImportService = new ImportService(mDb, isDemo, getApplicationContext());
	}
	
	/**
	 * Handles the state codes on the main looper, in the order ImportThread posts them, and holds
	 * the service weakly.
	 */
	static class ImportHandler extends Handler {
		UploadRecordService mUploadRecordService;
		private final WeakReference<ImportMeterRecordService> mService;
		
		/**
		 * Kept as one instance so the same connection can be passed to bindService and later to
		 * unbindService.
		 */
		private ServiceConnection mUploadRecordServiceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				// Marks the upload service bound with auto-upload on, gives it this connection and
				// starts the upload.
				UploadRecordService.UploadBinder binder = (UploadRecordService.UploadBinder) service;
				mUploadRecordService = binder.getService();
				UploadRecordService.sBound = true;
				UploadRecordService.sAutoUpload = true;
				if (UploadRecordService.sBound) {
					mUploadRecordService.setUploadRecordServiceConnection(this);
					mUploadRecordService.startUpload();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				// Resets the shared upload flags so a later successful import binds the upload
				// service again.
				UploadRecordService.sBound = false;
				UploadActivity.sStartUpload = false;
				UploadRecordService.sAutoUpload = false;
			}
		};

		/**
		 * Each new handler starts with notifications hidden until a state needs one.
		 */
		public ImportHandler(ImportMeterRecordService service) {
			mService = new WeakReference<ImportMeterRecordService>(service);
			ImportMeterRecordService.isShowNotify = false;
		}

		/**
		 * Order matters: showNotification stores the new text in mNotificationContent,
		 * sendBroadcast sends that text, and only then can FINISH_IMPORT unbind the service.
		 */
		@Override
		public void handleMessage(Message msg) {
			if ((msg != null) && (mService != null)) {
				ImportMeterRecordService service = mService.get();
				if (service != null) {
					showNotification(msg, service);
					sendBroadcast(msg, service);
					unBindService(msg, service);
				}
			}
		}

		/**
		 * Maps the state code to an action string. A code with no case here still sends an Intent,
		 * but one without an action.
		 */
		private void sendBroadcast(Message msg, ImportMeterRecordService service) {
			Intent i = new Intent();
			String importMessage = service.mNotificationContent;
			switch (msg.what) {
			case MESSAGE_STATE_READY_START_IMPORT:
				i.setAction("com.cyrobex.tdlink.ws.READY_START_IMPORT");
				break;
			case MESSAGE_STATE_NEED_TO_PAIR_DEVICE:
				i.setAction("com.cyrobex.tdlink.ws.NEED_TO_PAIR_DEVICE");
				break;
			case MESSAGE_STATE_UNKNOWN_EXCEPTION:
				i.setAction("com.cyrobex.tdlink.ws.UNKNOWN_EXCEPTION");
				break;
			case MESSAGE_STATE_NEED_TO_SELECT_ONE_METER_TO_IMPORT:
				i.setAction("com.cyrobex.tdlink.ws.NEED_TO_SELECT_ONE_METER_TO_IMPORT");
				break;
			case MESSAGE_STATE_CONNECTED_METER_NOT_CORRECT:
				i.setAction("com.cyrobex.tdlink.ws.CONNECTED_METER_NOT_CORRECT");
				break;
			case MESSAGE_STATE_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE:
				i.setAction("com.cyrobex.tdlink.ws.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE");
				break;
			case MESSAGE_STATE_EXCEED_RETRY_TIMES:
				i.setAction("com.cyrobex.tdlink.ws.EXCEED_RETRY_TIMES");
				break;
			case MESSAGE_STATE_NOT_SUPPORT_METER:
				i.setAction("com.cyrobex.tdlink.ws.NOT_SUPPORT_METER");
				break;
			case MESSAGE_STATE_CONNECTING_METER:
				i.setAction("com.cyrobex.tdlink.ws.CONNECTING_METER");
				break;
			case MESSAGE_STATE_CONNECT_METER_SUCCESS:
				i.setAction("com.cyrobex.tdlink.ws.CONNECT_METER_SUCCESS");
				break;
			case MESSAGE_STATE_IMPORTING:
				i.setAction("com.cyrobex.tdlink.ws.IMPORTING");
				break;
			case MESSAGE_STATE_IMPORT_SUCCESSFUL:
				i.setAction("com.cyrobex.tdlink.ws.IMPORT_SUCCESSFUL");
				break;
			case MESSAGE_STATE_NO_RECORD_TO_IMPORT:
				i.setAction("com.cyrobex.tdlink.ws.NO_RECORD_TO_IMPORT");
				break;
			case MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH:
				i.setAction("com.cyrobex.tdlink.ws.NOT_SUPPORT_BLUETOOTH");
				break;
			case MESSAGE_STATE_FINISH_IMPORT:
				i.setAction("com.cyrobex.tdlink.ws.FINISH_IMPORT");
				break;
			case MESSAGE_STATE_BT_NOT_ENABLED_EXCEPTION:
				i.setAction("com.cyrobex.tdlink.ws.BT_NOT_ENABLED_EXCEPTION");
				break;
			case MESSAGE_STATE_COMMUICATION_TIMEOUT:
				i.setAction("com.cyrobex.tdlink.ws.COMMUICATION_TIMEOUT");
				break;
			}
			i.putExtra(IMPORT_MESSAGE, importMessage);
			service.getApplicationContext().sendBroadcast(i);
		}

		/**
		 * Chooses the text for the state. For IMPORTING the count comes from the bundle, so a
		 * count of 1 selects the singular plural form with 1 filled in. FINISH_IMPORT reuses the
		 * previous state's text, so the final notification repeats, for example, the
		 * successful-import message.
		 */
		private void showNotification(Message msg, ImportMeterRecordService service) {
			String importTitle = service.getString(R.string.title_import);
			String importContent = "";
			int importRecord;
			switch (msg.what) {
			case MESSAGE_STATE_READY_START_IMPORT:
				importContent = service.getString(R.string.import_process_ready_to_import);
				break;
			case MESSAGE_STATE_NEED_TO_PAIR_DEVICE:
				importContent = service.getString(R.string.confirm_pairing_and_selected_list);
				break;
			case MESSAGE_STATE_UNKNOWN_EXCEPTION:
				importContent = service.getString(R.string.import_failed_confirm_bluetooth_turned_on);
				break;
			case MESSAGE_STATE_NEED_TO_SELECT_ONE_METER_TO_IMPORT:
				importContent = service.getString(R.string.confirm_pairing_and_selected_list);
				break;
			case MESSAGE_STATE_CONNECTED_METER_NOT_CORRECT:
				importContent = service.getString(R.string.confirm_pairing_and_selected_list);
				break;
			case MESSAGE_STATE_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE:
				importContent = service.getString(R.string.confirm_pairing_and_selected_list);
				break;
			case MESSAGE_STATE_EXCEED_RETRY_TIMES:
				importContent = service.getString(R.string.import_failed_confirm_bluetooth_turned_on);
				break;
			case MESSAGE_STATE_NOT_SUPPORT_METER:
				importContent = service.getString(R.string.import_failed_the_meter_is_not_support_in_tdlink_library);
				break;
			case MESSAGE_STATE_CONNECTING_METER:
				importContent = service.getString(R.string.import_process_connecting_meter);
				break;
			case MESSAGE_STATE_CONNECT_METER_SUCCESS:
				importContent = service.getString(R.string.import_process_connect_meter_successful);
				break;
			case MESSAGE_STATE_IMPORTING:
				importRecord = msg.getData().getInt(IMPORT_RECORDS);
				importContent = service.getResources().getQuantityString(R.plurals.importing, importRecord, importRecord);
				break;
			case MESSAGE_STATE_IMPORT_SUCCESSFUL:
				importContent = service.getString(R.string.import_successful);
				// Auto-upload runs only when the AUTO_UPLOAD preference is true, and only on a
				// successful import, not when nothing was found.
				if (getAutoUploadSW(service)) {
					startUpload();
				}
				break;
			case MESSAGE_STATE_NO_RECORD_TO_IMPORT:
				importContent = service.getString(R.string.import_successful_no_record_to_import);
				break;
			case MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH:
				importContent = service.getString(R.string.android_device_not_support_bluetooth);
				break;
			case MESSAGE_STATE_FINISH_IMPORT:
				importContent = service.mNotificationContent;
				break;
			case MESSAGE_STATE_BT_NOT_ENABLED_EXCEPTION:
				importContent = service.getString(R.string.import_failed_confirm_bluetooth_turned_on);
				break;
			case MESSAGE_STATE_COMMUICATION_TIMEOUT:
				importContent = service.getString(R.string.import_failed_confirm_bluetooth_turned_on);
				break;
			}
			// While ImportActivity is not resumed, every state is shown and isShowNotify is set.
			// While it is resumed, a notification is only updated if one was already shown in this
			// run.
			if (ImportActivity.sOnResume == false) {
				if (isShowNotify == false) {
					isShowNotify = true;
				}
				service.showNotification(importTitle, importContent, msg);
			} else {
				if (isShowNotify) {
					service.showNotification(importTitle, importContent, msg);
				}
			}
			// Keeps the text for FINISH_IMPORT and sendBroadcast, and publishes the state so the
			// thread's finally block can decide whether to send FINISH_IMPORT.
			service.mNotificationContent = importContent;
			sLastState = msg.what;
			sLastMessage = importContent;
		}
		
		/**
		 * Only FINISH_IMPORT unbinds, and only when a bind is recorded and its connection was set;
		 * isShowNotify is reset so the next run starts hidden.
		 */
		private void unBindService(Message msg, ImportMeterRecordService service) {
			if (msg.what == MESSAGE_STATE_FINISH_IMPORT) {
				if (sBound) {
					if (service.mImportMeterRecordServiceConnection != null) {
						service.getApplicationContext().unbindService(service.mImportMeterRecordServiceConnection);
						sBound = false;
						isShowNotify = false;
					}
				}
			}
		}
		
		/**
		 * If the upload service last reported FINISH_UPLOAD, its shared state is cleared and it is
		 * unbound, so the bind that follows connects again and restarts the upload.
		 */
		private void startUpload() {
			if (UploadRecordService.sLastState == UploadRecordService.MESSAGE_STATE_FINISH_UPLOAD) {
				UploadRecordService.sLastState = 0;
				UploadRecordService.sLastMessage = "";
				unbindUploadService();
			}
			bindUploadService();
		}

		/**
		 * Binds only when no bind is recorded; BIND_AUTO_CREATE creates the upload service if
		 * needed, and onServiceConnected then starts the upload.
		 */
		private void bindUploadService() {
			if (UploadRecordService.sBound == false) {
				ImportMeterRecordService service = mService.get();

				Intent intent = new Intent(service, UploadRecordService.class);
				service.getApplicationContext().bindService(intent, mUploadRecordServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		/**
		 * Needs both a recorded bind and a connected service instance; otherwise nothing is
		 * unbound.
		 */
		private void unbindUploadService() {
			if (UploadRecordService.sBound) {
				if (mUploadRecordService != null) {
					mUploadRecordService.getApplicationContext().unbindService(mUploadRecordServiceConnection);
					UploadRecordService.sBound = false;
					UploadRecordService.sAutoUpload = false;
				}
			}
		}

		/**
		 * Same parse as DEMO_MODE: the stored value is turned into text and read as a boolean,
		 * false when unset.
		 */
		private Boolean getAutoUploadSW(ImportMeterRecordService service) {
			return Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(service.getApplicationContext(), "AUTO_UPLOAD", false).toString());
		}

	}

	/**
	 * Every call builds a new notification under the same id, so it replaces the previous one
	 * instead of stacking.
	 */
	private void showNotification(String contentTitle, String contentText, Message msg){
		int id = 13872013;
		mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setSmallIcon(R.drawable.ic_notification_launcher);
		mBuilder.setAutoCancel(true);
		Intent resultIntent = new Intent(this, ImportActivity.class);
		resultIntent.putExtra(START_BY_IMPORT_SERVICE, true);
		resultIntent.putExtra(STATE, msg.what);
		// Tapping opens ImportActivity with the state code and a flag marking it as opened from
		// this service; the parent stack gives Back a target.
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(ImportActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		// FLAG_UPDATE_CURRENT with request code 0 makes the existing PendingIntent carry the
		// newest state extra.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		mBuilder.setContentTitle(contentTitle);
		mBuilder.setContentText(contentText);
		// Every state except FINISH_IMPORT shows an indeterminate progress bar; the final
		// notification has none.
		if (msg.what != MESSAGE_STATE_FINISH_IMPORT) {
			mBuilder.setProgress(0, 0, true);
		}
		NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(id, mBuilder.build());
	}

	/**
	 * One full import run: check Bluetooth, connect if needed, read, store, report, then close the
	 * link.
	 */
	private class ImportThread extends Thread {

		@Override
		public void run() {
			// loop() at the end delivers what the run left queued, then ends with this thread.
			Looper.prepare();
			// Read again here so a change to the preference since onCreate applies to this run.
			Boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(), "DEMO_MODE", false).toString());
			List<AbstractRecord> importWSRecords = null;
			sImportThreadStarted = true;
			if (mMeterConnection != null) {
				try {
					// A missing adapter skips this check; a disabled adapter ends the run with
					// BT_NOT_ENABLED_EXCEPTION.
					if (mLocalBluetoothAdapter != null) {
						if (!mLocalBluetoothAdapter.isEnabled()) {
							throw new BluetoothNotEnabledException();
						}
					}
					mImportHandler.sendEmptyMessage(MESSAGE_STATE_READY_START_IMPORT);
					mImportHandler.sendEmptyMessage(MESSAGE_STATE_CONNECTING_METER);
					boolean needToConnectMeter = false;
					// connection states 3 and 4 mean the meter link is already up
					if ((mStartByListenMode == false || mBLEMode == true)
							&& mMeterConnection.getState() != 4
							&& mMeterConnection.getState() != 3) {
						needToConnectMeter = true;
					}
					if (needToConnectMeter) {
						// Connecting needs a selected meter; an empty or null address reports
						// NEED_TO_SELECT_ONE_METER_TO_IMPORT.
						if (TextUtils.isEmpty(mMeterMACAddress)) {
							throw new NeedSelectMeterException();
						}
						long startConnectTime;
						long conntectTime;
						BluetoothDevice device = BluetoothUtil.getPairedDevice(mMeterMACAddress);
						if (mBLEMode) {
							mMeterConnection.LeConnect(getApplicationContext(), device);
						} else {
							mMeterConnection.connect(device);
						}
						// Polls without sleeping until state 3; after more than 10000 ms it
						// reports COMMUICATION_TIMEOUT.
						startConnectTime = System.currentTimeMillis();
						while (mMeterConnection.getState() != 3) {
							conntectTime = System.currentTimeMillis();
							if ((conntectTime - startConnectTime) > 10000) {
								throw new CommunicationTimeoutException();
							}
						}
						// In BLE mode LeConnected runs only after state 3 is reached.
						if (mBLEMode == true) {
							mMeterConnection.LeConnected(device);
						}
					}

					// The KNV path reads nothing from the meter here: it imports the one record
					// held in MonitorMeterConnectionService.mWSRecord. When that is null, the list
					// stays null and the run reports NO_RECORD_TO_IMPORT.
					if (mIsKNV) {
						if (MonitorMeterConnectionService.mWSRecord != null) {
							String deviceType = "knv V125";
							String deviceId = "0000000000000000";
							int meterProfileCount = mImportService.findMeterProfileCount(mMeterMACAddress);
							MeterProfile meterProfile;
							// A meter seen for the first time gets a profile with a fixed type and
							// an all-zero id before the profile is looked up.
							if (meterProfileCount == 0) {
								mImportService.insertMeterProfile(mMeterMACAddress, deviceType, deviceId);
							}
							meterProfile = mImportService.findImportMeterProfile(mMeterMACAddress);
							importWSRecords = new ArrayList<AbstractRecord>();
							importWSRecords.add(MonitorMeterConnectionService.mWSRecord);
							mImportHandler.sendEmptyMessage(MESSAGE_STATE_CONNECT_METER_SUCCESS);
							String lastImportRawDataFromMeter = MonitorMeterConnectionService.mWSRecord.trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToString();
							Message msg = mImportHandler.obtainMessage(MESSAGE_STATE_IMPORTING);
							Bundle bundle = new Bundle();
							bundle.putInt(IMPORT_RECORDS, importWSRecords.size());
							msg.setData(bundle);
							mImportHandler.sendMessage(msg);
							Thread.sleep(1000);
							if (meterProfile == null) {
								meterProfile = mImportService.findImportMeterProfile(mMeterMACAddress);
							}
							// On success the record's raw text becomes the profile's last-import
							// marker, and the demo flag is saved with it.
							TDLinkEnum.ImportStatus importStatus = mImportService.importMedicalRecords(importWSRecords, meterProfile, isDemo);
							if (importStatus.equals(TDLinkEnum.ImportStatus.ImportSuccess)) {
								meterProfile.setLastImport(lastImportRawDataFromMeter.getBytes());
								meterProfile.setIsDemo(isDemo ? 1 : 0);
								mImportService.updateMeterProfile(meterProfile);
							}
							// Cleared after the attempt, successful or not, so the same record is
							// not imported again by a later run.
							MonitorMeterConnectionService.mWSRecord = null;
						}
					} else {
						// Any failure in detection, including an unknown meter, is rethrown as
						// CommunicationTimeoutException, so it is reported as COMMUICATION_TIMEOUT
						// and not as NOT_SUPPORT_METER.
						try {
							mMeter = MeterManager.detectConnectedMeter(mMeterConnection);
							if (mMeter == null) {
								throw new NotSupportMeterException();
							}
						} catch (Exception e) {
							throw new CommunicationTimeoutException();
						}
						mImportHandler.sendEmptyMessage(MESSAGE_STATE_CONNECT_METER_SUCCESS);
						// Sets the meter's clock to the phone's current time before any record is
						// read.
						mMeter.setSystemClock(new Date());
						int numberOfStorageData = mMeter.getStorageNumberAndNewestIndex(PCLinkLibraryEnum.User.CurrentUser).getStorageNumber();
						// A meter storing no records for the current user skips to
						// NO_RECORD_TO_IMPORT.
						if (numberOfStorageData > 0) {
							String lastImportRawDataFromMeter = null;
							boolean isFirstTimeImport = false;
							MeterProfile meterProfile;
							String deviceType = mMeter.getDeviceModel().getProjectCode();
							String deviceId = mMeter.getSerialNumberRecord().getSerialNumber();
							int meterProfileCount = mImportService.findMeterProfileCount(mMeterMACAddress);
							// Marks a first import so the marker comparison below is skipped and
							// the newest record is always taken.
							if (meterProfileCount == 0) {
								isFirstTimeImport = true;
								mImportService.insertMeterProfile(mMeterMACAddress, deviceType, deviceId);
							}
							meterProfile = mImportService.findImportMeterProfile(mMeterMACAddress);
							importWSRecords = new ArrayList<AbstractRecord>();
							// only the newest record is read from the meter
							for (int i = 0; i < 1; i++) {
								AbstractRecord meterRecord = mMeter.getStorageDataRecord(i);
								if (i == 0) {
									// The newest record's raw text is kept as the marker stored on
									// success.
									lastImportRawDataFromMeter = meterRecord.trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToString();
								}
								boolean isNeedToImport = true;
								// If the newest record's raw text matches the stored marker, the
								// loop stops with the list empty. For example, reading an
								// unchanged meter twice gives IMPORT_SUCCESSFUL first and
								// NO_RECORD_TO_IMPORT second.
								if (isFirstTimeImport == false) {
									if ((meterProfile != null) && meterProfile.getLastImport() == null) {
										isNeedToImport = true;
									} else {
										String lastImportRawData = new String(meterProfile.getLastImport());
										if (lastImportRawData.equals(meterRecord.trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToString())) {
											break;
										} else {
											isNeedToImport = true;
										}
									}
								}
								if (isNeedToImport) {
									// Only weight-scale records are kept; any other record still
									// posts IMPORTING, with a count of 0.
									if (meterRecord instanceof WeightScaleRecord) {
										importWSRecords.add(meterRecord);
									}
									Message msg = mImportHandler.obtainMessage(MESSAGE_STATE_IMPORTING);
									Bundle bundle = new Bundle();
									bundle.putInt(IMPORT_RECORDS, importWSRecords.size());
									msg.setData(bundle);
									mImportHandler.sendMessage(msg);
									Thread.sleep(1000);
								}
							}
							if ((importWSRecords != null) && (importWSRecords.size() > 0)) {
								if (meterProfile == null) {
									meterProfile = mImportService.findImportMeterProfile(mMeterMACAddress);
								}
								// The profile is written only on ImportSuccess; on any other
								// status the old marker stays, so the same record is offered again
								// next time.
								TDLinkEnum.ImportStatus importStatus = mImportService.importMedicalRecords(importWSRecords, meterProfile, isDemo);
								if (importStatus.equals(TDLinkEnum.ImportStatus.ImportSuccess)) {
									meterProfile.setLastImport(lastImportRawDataFromMeter.getBytes());
									meterProfile.setIsDemo(isDemo ? 1 : 0);
									mImportService.updateMeterProfile(meterProfile);
								}
							}
						}
					}
					// The outcome rests only on whether records were collected, not on the status
					// returned by importMedicalRecords.
					if ((importWSRecords != null) && (importWSRecords.size() > 0)) {
						mImportHandler.sendEmptyMessage(MESSAGE_STATE_IMPORT_SUCCESSFUL);
					} else {
						mImportHandler.sendEmptyMessage(MESSAGE_STATE_NO_RECORD_TO_IMPORT);
					}
				} catch (NoPairMeterException npme) {
					Log.e(TAG, "NoPairMeterException", npme);
					mImportHandler.sendEmptyMessage(MESSAGE_STATE_NEED_TO_PAIR_DEVICE);
				} catch (NeedSelectMeterException nsme) {
					Log.e(TAG, "NeedSelectMeterException", nsme);
					mImportHandler.sendEmptyMessage(MESSAGE_STATE_NEED_TO_SELECT_ONE_METER_TO_IMPORT);
				} catch (ConnectedDeviceNotCorrectException cdnce) {
					Log.e(TAG, "ConnectedDeviceNotCorrectException", cdnce);
					mImportHandler.sendEmptyMessage(MESSAGE_STATE_CONNECTED_METER_NOT_CORRECT);
				} catch (AndroidDeviceBluetoothUtilException addbe) {
					Log.e(TAG, "AndroidDeviceBluetoothUtilException", addbe);
					mImportHandler.sendEmptyMessage(MESSAGE_STATE_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE);
				} catch (ExceedRetryTimesException erte) {
					Log.e(TAG, "ExceedRetryTimesException", erte);
					mImportHandler.sendEmptyMessage(MESSAGE_STATE_EXCEED_RETRY_TIMES);
				} catch (NotSupportMeterException nsme) {
					Log.e(TAG, "NotSupportMeterException", nsme);
					mImportHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);
				} catch (CommunicationTimeoutException cte) {
					Log.e(TAG, "CommunicationTimeoutException", cte);
					mImportHandler.sendEmptyMessage(MESSAGE_STATE_COMMUICATION_TIMEOUT);
				} catch (NotSupportBluetoothException nsbe) {
					Log.e(TAG, "NotSupportBluetoothException", nsbe);
					mImportHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH);
				} catch (MeterCmdWrongException mcwe) {
					Log.e(TAG, "MeterCmdWrongException", mcwe);
					mImportHandler.sendEmptyMessage(MESSAGE_STATE_UNKNOWN_EXCEPTION);
				} catch (BluetoothNotEnabledException btnee) {
					Log.e(TAG, "BluetoothNotEnabledException", btnee);
					mImportHandler.sendEmptyMessage(MESSAGE_STATE_BT_NOT_ENABLED_EXCEPTION);
				} catch (Exception e) {
					Log.e(TAG, "unknown exception", e);
					mImportHandler.sendEmptyMessage(MESSAGE_STATE_UNKNOWN_EXCEPTION);
				} finally {
					// For meters read through AbstractMeter, the meter is told to turn off while
					// the link is still in state 3 or 4.
					if (mIsKNV == false) {
						if (mMeterConnection != null) {
							if (mMeter != null) {
								if ((mMeterConnection.getState() == 3) || (mMeterConnection.getState() == 4)) {
									mMeter.turnOffMeterOrBluetooth(0);
								}
							}
						}
					}
					// Closes the link only while the adapter is on. In classic mode the LE link is
					// also closed on phones with BLE, and once the state is 0 the connection
					// listens again for incoming classic and LE links.
					if (mMeterConnection != null) {
						if (mLocalBluetoothAdapter != null) {
							if (mLocalBluetoothAdapter.isEnabled()) {
								if (mBLEMode) {
									try {
										mMeterConnection.LeDisconnect();
									} catch (Exception e) {
									}
								} else {
									mMeterConnection.disconnect();
									if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
										mMeterConnection.LeDisconnect();
									}
								}
								if (mMeterConnection.getState() == 0) {
									if (mBLEMode == false) {
										mMeterConnection.listen();
										if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
											mMeterConnection.LeListen();
										}
									}
								}
							}
						}
					}

					// sLastState is written by ImportHandler on its own thread, so the pause gives
					// it time to handle the final state. FINISH_IMPORT, which unbinds this
					// service, follows only a success or an empty import; an error state leaves
					// the service bound.
					mMeter = null;
					try {
						Thread.sleep(100);
					} catch (Exception e) {
					}
					if ((sLastState == MESSAGE_STATE_IMPORT_SUCCESSFUL) ||
							(sLastState == MESSAGE_STATE_NO_RECORD_TO_IMPORT)) {
						mImportHandler.sendEmptyMessage(MESSAGE_STATE_FINISH_IMPORT); 
					}
					sImportThreadStarted = false;
				}
			}
			Looper.myLooper().quitSafely();
			Looper.loop();
		}
	}

	/**
	 * Only drops the reference when no run is active, letting a later startImport create a new
	 * thread.
	 */
	private void stopImportThread() {
		if ((mImportThread != null) && !sImportThreadStarted) {
			mImportThread = null;
			writeLog("stop import thread");
		}
	}

	private void writeLog(String log) {
	}

}
