/*
 * Runs in the background and keeps a meter Bluetooth connection listening while MainActivity is
 * resumed, then opens ImportActivity when a meter connects. onStartCommand posts a start message
 * to a background HandlerThread, whose ServiceHandler creates the connection and starts classic
 * listening, plus BLE listening where the device supports it. Bluetooth and screen broadcasts
 * pause or resume the same listening. The connection reports state changes to
 * MeterConnectionHandler on the main looper. Classic connections go straight to
 * bringAppToForeground, while a BLE find starts a one-shot v4BringThread that connects, waits and
 * posts its outcome to v4BringHandler. KNV meters first read a record through getKNVRecordHandler
 * before the import screen opens.
 */
package com.cyrobex.tdlink.ws;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.cyrobex.tdlink.ws.util.SharePreferencesUtils;
import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.connection.util.ConnectionManager;
import com.velveria.pclinklibrary.exceptions.AndroidDeviceBluetoothUtilException;
import com.velveria.pclinklibrary.exceptions.NotSupportBluetoothException;
import com.velveria.pclinklibrary.exceptions.NotSupportMeterException;
import com.velveria.pclinklibrary.interfaces.getStorageDataRecordInterface;
import com.velveria.pclinklibrary.meter.AbstractMeter;
import com.velveria.pclinklibrary.meter.record.WeightScaleRecord;
import com.velveria.pclinklibrary.meter.util.MeterManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class MonitorMeterConnectionService extends Service {
	
	/**
	 * The only message what-value ServiceHandler acts on. The three values below are the outcomes
	 * v4BringThread posts to v4BringHandler.
	 */
	public static final int MESSAGE_START_MONITOR = 0;
	private final static int MESSAGE_STATE_DEVICE_KNV = 1;
	private final static int MESSAGE_STATE_DEVICE_NORMAL = 2;
	private final static int MESSAGE_STATE_FAIL = 3;
	
	private static final String TAG = "MonitorMeterConnectionService";  	
	// Binder given to clients
    private final IBinder mBinder = new LocalBinder();
    
	/**
	 * Null until setupAndroidBluetoothConnection succeeds and never set back to null in this
	 * class, so the connection is created once per service instance.
	 */
	private AndroidBluetoothConnection mMeterConnection;
    private BluetoothAdapter mLocalBluetoothAdapter;

    private BroadcastReceiver mBluetoothStateReceiver;
    private BroadcastReceiver mScreenStateReceiver;
    
    private MeterConnectionHandler mMeterConnectionHandler;
    
    /**
     * Set to false when the adapter lookup throws NotSupportBluetoothException. It gates receiver
     * unregistering and every setup, listen and pause call.
     */
    private boolean mSupportBT;
    
    public class LocalBinder extends Binder {
        MonitorMeterConnectionService getService() {
            // Return this instance so clients can call public methods
            return MonitorMeterConnectionService.this;
        }
    }
	
	public AndroidBluetoothConnection getMeterConnection(){
		return mMeterConnection;
	}
    
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public void onCreate() {
		try{
			// Start requests are handled on this background-priority thread, so connection setup
			// stays off the main thread.
			HandlerThread thread = new HandlerThread("MonitorMeterConnectionServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
	        thread.start();
	        
	        mServiceLooper = thread.getLooper();        
	        // This must exist before onStartCommand runs, because that method posts to it without
	        // a null check.
	        mServiceHandler = new ServiceHandler(mServiceLooper, this);
	        
	        // Created on the main thread with no Looper argument, so connection state changes are
	        // handled on the main looper.
	        mMeterConnectionHandler = new MeterConnectionHandler(this);
	        
	        // Throws on devices without Bluetooth. The receivers below are then never registered
	        // and mLocalBluetoothAdapter stays null.
	        mLocalBluetoothAdapter = BluetoothUtil.getBluetoothAdapter();	        
	        mSupportBT = true;
	        
	        mBluetoothStateReceiver = new BluetoothStateReceiver();
	        IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
	        registerReceiver(mBluetoothStateReceiver, intentFilter);
			
			mScreenStateReceiver = new ScreenStateReceiver();
			IntentFilter mScreenStateFilter = new IntentFilter();
			mScreenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
			mScreenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
			registerReceiver(mScreenStateReceiver, mScreenStateFilter);
		}catch(NotSupportBluetoothException e){
			mSupportBT = false;
			writeLog("not support bt");
		}
	}
	
	@Override
	public void onDestroy() {
		writeLog("service done");
		// Quitting ends the HandlerThread and drops any start messages still queued.
		mServiceLooper.quit();
		// Registered only when Bluetooth is supported.
		if(mSupportBT){
			unregisterReceiver(mBluetoothStateReceiver);
			unregisterReceiver(mScreenStateReceiver);
		}
	}
	
	/**
	 * Static, so the last KNV record outlives this instance. getKNVRecordHandler sets it on every
	 * finish, including to null.
	 */
	public static WeightScaleRecord mWSRecord = null;
	public class BluetoothStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// A missing extra yields ERROR, which matches no case and only logs an empty
				// string.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				String newState = "";
				switch (state) {
				case BluetoothAdapter.STATE_OFF:
				case BluetoothAdapter.STATE_TURNING_OFF:
					newState = "Turning Bluetooth off...";
					pauseListenMode();
					break;
				case BluetoothAdapter.STATE_ON:
					newState = "Bluetooth on";		
					// Bluetooth coming on only reconnects while MainActivity reports itself
					// resumed.
					if(MainActivity.sOnResume){
						setupAndroidBluetoothConnection();
						switchToListenMode();						
					}
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					newState = "Turning Bluetooth on...";
					break;
				}
				
				writeLog(newState);
			}
		}
	};
	
	@SuppressWarnings({ "unused", "deprecation" })
	private class v4BringThread extends Thread{

		@Override
		public void run() {
			// Gives this worker thread a Looper. The quitSafely call below relies on
			// Looper.myLooper() being non-null.
			Looper.prepare();
			
			if(mMeterConnection != null){
				String connectDeviceName = mMeterConnection.getConnectedDeviceName();
				if(connectDeviceName != null){
					// Lowercased first, so any case of "velveria" matches. Such devices get no
					// import and go straight back to BLE listening.
					if(connectDeviceName.toLowerCase().contains("velveria")){
						mMeterConnection.LeDisconnect();
						mMeterConnection.LeListen();
						
						// Posting a result is what makes v4BringHandler clear mV4BringThread,
						// which lets a later BLE find start a new attempt.
						mV4BringHandler.sendEmptyMessage(MESSAGE_STATE_FAIL);				
						return;
					}else{
						boolean isKNV = false;
						// An exact, case-insensitive match on this name picks the 15 s timeout and
						// the record-reading path.
						if(connectDeviceName.equalsIgnoreCase("KNV V125"))
							isKNV = true;
						
						BluetoothDevice device;
						try {
							// Looks up the paired device by the address the BLE connection
							// reports. This throws when the phone has no pairing for that address.
							device = BluetoothUtil.getPairedDevice(mMeterConnection.getConnectedDeviceAddress());
						} catch (AndroidDeviceBluetoothUtilException e) {
							// Not paired with the phone: nothing is connected, and BLE listening goes on.
							mMeterConnection.LeListen();
							mV4BringHandler.sendEmptyMessage(MESSAGE_STATE_FAIL);
							return;
						}
						mMeterConnection.LeConnect(getApplicationContext(), device);
						
						boolean checkTimeout = false;
						long startConnectTime = System.currentTimeMillis();
						// Normal meters get 10000 ms to connect and KNV meters get 15000 ms.
						int maxTime = 10 * 1000;
						if(isKNV)
							maxTime = 15 * 1000;
						
						// wait until the connection state becomes connected (3)
						while(mMeterConnection.getState() != 3){
							// The loop spins without sleeping and rereads the clock each pass. For
							// example, a normal meter still not in state 3 at 10001 ms after the
							// start sets checkTimeout.
							long conntectTime = System.currentTimeMillis();
							if((conntectTime - startConnectTime) > maxTime){
								checkTimeout = true;
								break;
							}
						}
						
						if(checkTimeout){
																			
							// On timeout the partial connection is dropped and BLE listening
							// resumes before the failure is reported.
							mMeterConnection.LeDisconnect();
							mMeterConnection.LeListen();		
							
							mV4BringHandler.sendEmptyMessage(MESSAGE_STATE_FAIL);		
							return;
						}else{
							// Connection is confirmed to the library before the main thread is
							// told which path to take.
							mMeterConnection.LeConnected(device);		
							
							if(isKNV)
								mV4BringHandler.sendEmptyMessage(MESSAGE_STATE_DEVICE_KNV);
							else				
								mV4BringHandler.sendEmptyMessage(MESSAGE_STATE_DEVICE_NORMAL);
						}
					}
				}
			}

			// Quit first, so loop() only delivers what is already queued and the thread ends.
			Looper.myLooper().quitSafely();
			Looper.loop();
		}
	}
	
	private class v4BringHandler extends Handler{
		private final WeakReference<MonitorMeterConnectionService> mService;
		
		public v4BringHandler(MonitorMeterConnectionService service) {
			mService = new WeakReference<MonitorMeterConnectionService>(service);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// The references are cleared before any early return, so even a null or orphaned
			// message frees the slot for the next BLE attempt.
			mV4BringThread = null;
			mV4BringHandler = null;
			
			if(msg == null)
				return;
			
			MonitorMeterConnectionService service = mService.get();
	        if (service == null)
	            return;
			
			switch (msg.what) {
			case MESSAGE_STATE_DEVICE_KNV:
				try {
					// getKNVRecordHandler is passed as the callback whose onFinish receives the
					// record. A null meter or any exception drops the link and resumes BLE
					// listening.
					AbstractMeter mMeter = MeterManager.detectConnectedMeter(mMeterConnection, getKNVRecordHandler);
					
					if(mMeter == null)
						throw new NotSupportMeterException();
				} catch (Exception e) {
					mMeterConnection.LeDisconnect();
					mMeterConnection.LeListen();			
				}
				break;
			case MESSAGE_STATE_DEVICE_NORMAL:
			{
				// Normal BLE meters open the import screen directly, marked as BLE mode, not
				// started by listen mode, and not KNV.
				Intent intent = new Intent(MonitorMeterConnectionService.this, ImportActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				intent.putExtra("METER_MAC_ADDRESS", mMeterConnection.getConnectedDeviceAddress());
				intent.putExtra("START_IMPORT_BY_LISTEN_MODE", false);
				intent.putExtra("BLE_MODE", true);
				intent.putExtra("BLUETOOTH_STACK_FAIL", false);
				intent.putExtra("IS_KNV", false);
				
				MonitorMeterConnectionService.this.startActivity(intent);		
			}
				break;
			case MESSAGE_STATE_FAIL:
				// Every failure path in v4BringThread already called LeListen, so clearing the
				// references above is all that is left.
				break;
			}
		}
	}
	
	
	/**
	 * Handles start requests on the service's background thread.
	 */
	private static final class ServiceHandler extends Handler{
		/**
		 * A weak reference, so queued messages don't keep a destroyed service alive. A cleared
		 * reference makes the message a no-op.
		 */
		private final WeakReference<MonitorMeterConnectionService> mService;
		
		public ServiceHandler(Looper looper, MonitorMeterConnectionService service) {
			super(looper);
			mService = new WeakReference<MonitorMeterConnectionService>(service);
		}
		
		@Override
		public void handleMessage(Message msg) {
			MonitorMeterConnectionService service = mService.get();
	        if (service == null)
	            return;
			
			switch (msg.what) {
			case MESSAGE_START_MONITOR:
				// While MainActivity isn't resumed, the request is dropped. A later Bluetooth-on
				// or screen-on broadcast retries the same two calls.
				if(MainActivity.sOnResume){
					service.setupAndroidBluetoothConnection();
					service.switchToListenMode();
				}					
				break;
			}
		}
	}
	
	private static final class MeterConnectionHandler extends Handler{
		private final WeakReference<MonitorMeterConnectionService> mService;
		
		public MeterConnectionHandler(MonitorMeterConnectionService service) {
			mService = new WeakReference<MonitorMeterConnectionService>(service);
		}
		
		@Override
		public void handleMessage(Message msg) {
			MonitorMeterConnectionService service = mService.get();
	        if (service == null)
	            return;
			
			switch (msg.what) {
			// what 1 carries the connection's new state in arg1. Other arg1 values are ignored.
			case 1: // state change
				Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
				switch (msg.arg1) {				
				case 4: // connected by listen mode
					service.writeLog("get connection by listen mode");
					// The boolean travels on as the BLUETOOTH_STACK_FAIL extra, true only for
					// state 5.
					service.bringAppToForeground(false);
					break;				
				case 5: // bluetooth stack null
					service.writeLog("get bluetooth stack null exception");
					service.bringAppToForeground(true);
					break;
				case 6: // BLE device found
					service.bringAppToForegroundV4(false);
					break;
				}
				break;
			}
		}
	}
	
	/**
	 * Runs when a KNV meter's record is read. A non-null record opens ImportActivity with IS_KNV
	 * true. A null record drops the link and resumes BLE listening.
	 */
	private getStorageDataRecordInterface getKNVRecordHandler = new getStorageDataRecordInterface() {
		
		@Override
		public void onFinish(WeightScaleRecord record) {
			mWSRecord = record;
			if(mWSRecord != null){					

				Intent intent = new Intent(MonitorMeterConnectionService.this, ImportActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				intent.putExtra("METER_MAC_ADDRESS", mMeterConnection.getConnectedDeviceAddress());
				intent.putExtra("START_IMPORT_BY_LISTEN_MODE", false);
				intent.putExtra("BLE_MODE", true);
				intent.putExtra("BLUETOOTH_STACK_FAIL", false);
				intent.putExtra("IS_KNV", true);
				
				startActivity(intent);	
			}
			else{
				mMeterConnection.LeDisconnect();
				mMeterConnection.LeListen();
			}
		}
	};
	
	/**
	 * Both fields are non-null only while a BLE connect attempt is in flight. The handler nulls
	 * them when the attempt reports back.
	 */
	private v4BringHandler mV4BringHandler;
	private v4BringThread mV4BringThread;
	
	private void bringAppToForegroundV4(boolean isBluetoothStackFail){
		startV4BringThread();
	}
	
	private void startV4BringThread(){
		// A second BLE find during a running attempt is ignored.
		if(mV4BringThread == null){
			mV4BringThread = new v4BringThread();
			// The handler is built before the thread starts, so the thread never posts to null. It
			// is built on the calling main thread, so results are handled there.
			mV4BringHandler = new v4BringHandler(this);
			
			mV4BringThread.start();
		}
	}
	
	/**
	 * Classic path: nothing happens when the connection or device name is null. A "velveria" name
	 * resumes classic listening. Other names open ImportActivity in listen mode with BLE_MODE
	 * false.
	 */
	private void bringAppToForeground(boolean isBluetoothStackFail){
		if(mMeterConnection != null){
			String connectDeviceName = mMeterConnection.getConnectedDeviceName();
			if(connectDeviceName != null){
				if(connectDeviceName.toLowerCase().contains("velveria")){
					mMeterConnection.disconnect();
					mMeterConnection.listen();
		
					return;
				}else{
					boolean isKNV = false;
					if(connectDeviceName.equalsIgnoreCase("KNV V125")){
						isKNV = true;
					}
					
					Intent intent = new Intent(this, ImportActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					intent.putExtra("METER_MAC_ADDRESS", mMeterConnection.getConnectedDeviceAddress());
					intent.putExtra("START_IMPORT_BY_LISTEN_MODE", true);
					intent.putExtra("BLE_MODE", false);
					// Only state 5 passes true here. Classic meters, KNV or not, open the import
					// screen in listen mode.
					intent.putExtra("BLUETOOTH_STACK_FAIL", isBluetoothStackFail);
					intent.putExtra("IS_KNV", isKNV);
					
					startActivity(intent);
				}
			}
		}
	}
	
	private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		writeLog("service starting");		
		
		// For each start request, send a message to start monitoring
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.what = MESSAGE_START_MONITOR;
        mServiceHandler.sendMessage(msg);
		
		// START_STICKY asks the system to recreate the service after it is killed. The intent is
		// not read here, so a null redelivered intent is harmless.
		return START_STICKY;
	}
	
	private void writeLog(String content){
	}
	
	public class ScreenStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean scrrenOn = false;
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				// Screen-off pauses listening. Screen-on resumes it only while MainActivity is
				// resumed.
				pauseListenMode();
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				if(MainActivity.sOnResume){
					setupAndroidBluetoothConnection();
					switchToListenMode();
				}
				scrrenOn = true;
			}
			
			if(scrrenOn)
				writeLog("screen on");
			else
				writeLog("screen off");
		}
	};
	
	public void pauseListenMode(){
		// only when the connection is listening (state 1)
		if(mSupportBT && mMeterConnection != null && mLocalBluetoothAdapter.isEnabled() && 
				mMeterConnection.getState() == 1){		
			mMeterConnection.disconnect();
			// BLE listening is stopped too, but only on hardware that reports the BLE feature.
			if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
				mMeterConnection.LeDisconnect();
			writeLog("pause listen mode");
		}
	}
	
	/**
	 * Synchronized because it is reached from ServiceHandler's thread and from main-thread
	 * receivers. Together with the null check, only one connection is created. If creation throws,
	 * the field stays null and a later call retries.
	 */
	public synchronized void setupAndroidBluetoothConnection(){				
		if(mSupportBT && mMeterConnection == null){	
			Log.i(TAG, "setupAndroidBluetoothConnection()");
			
			try{
				mMeterConnection = ConnectionManager.createAndroidBluetoothConnection(mMeterConnectionHandler);
				
				updatePairedList();
			}catch(Exception e){
				
			}
		}
	}
	
	public void updatePairedList() {
		Map<String, String> pairedMeterList = new HashMap<String, String>();
		
		int numberofPairedList = 0;
		// Reads slots BLE_PAIRED_METER_ADDR_0 to BLE_PAIRED_METER_ADDR_9 in order and stops at the
		// first missing or empty slot. For example, slots 0 and 1 set, 2 empty and 3 set give a
		// map of two entries and a count of 2.
		for(int row = 0 ; row < 10 ; row ++){
			String key = "BLE_PAIRED_METER_ADDR_" + String.valueOf(row);
			if(SharePreferencesUtils.checkSharedPreferencesKey(getApplicationContext(), key)){
				String value = SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(), key, "").toString();
				if(!TextUtils.isEmpty(value)){
					pairedMeterList.put(key, value);
					numberofPairedList++;
				}else{
					break;
				}				
			}else{
				break;
			}
		}
		// Needs mMeterConnection non-null. Since this method is public, callers outside setup must
		// create the connection first.
		mMeterConnection.updatePairedList(pairedMeterList, numberofPairedList);
	}
	
	public void switchToListenMode(){
		// only when the connection is idle (state 0)
		if(mSupportBT && mMeterConnection != null && mLocalBluetoothAdapter.isEnabled() && 
				mMeterConnection.getState() == 0){
			
			mMeterConnection.listen();
			if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
				mMeterConnection.LeListen();				
			writeLog("start monitor and listen bt connection");
		}
	}
}
