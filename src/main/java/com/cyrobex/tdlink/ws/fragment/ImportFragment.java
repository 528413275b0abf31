/*
 * Shows a non-cancelable full-screen dialog that drives an import of meter records from a bound
 * ImportMeterRecordService and reflects the service's progress broadcasts on screen. newInstance
 * stores the parameters as arguments, and onStart reads them back and either shows a kept alert
 * again or registers the broadcast receiver. The public startImport then binds the service through
 * the application context, and onServiceConnected passes the connection, MAC address and mode
 * flags to the service before starting it. Each broadcast sets the progress bar and description,
 * and the end states unbind and show AlertDialogFragment, whose OK button hands control back to
 * the host. The static sBound, sLastState and sLastMessage on the service, together with the
 * ALERT_MESSAGE argument, are the state shared across instances and stop/start cycles.
 */
package com.cyrobex.tdlink.ws.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrobex.interfaces.OnImportListener;
import com.cyrobex.tdlink.ws.ImportActivity;
import com.cyrobex.tdlink.ws.ImportMeterRecordService;
import com.cyrobex.tdlink.ws.R;
import com.cyrobex.tdlink.ws.constant.TDLinkConst;
import com.cyrobex.tdlink.ws.util.GuiUtils;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;

/**
 * The host activity must implement OnImportListener, which onAttach enforces for this class and
 * for the nested alert fragment alike.
 */
public class ImportFragment extends FullScreenDialogFragmentBase {
	private RelativeLayout mRootView;
	private TextView mProcessDescription;
	private ProgressBar mImportProgress;
	private BroadcastReceiver mImportReceiver;
	/**
	 * Set only in onServiceConnected, and unbindService does nothing while it is still null.
	 */
	private ImportMeterRecordService mImportMeterRecordService;
	/**
	 * Taken from the host in startImport and passed on to the service as it connects.
	 */
	private AndroidBluetoothConnection mMeterConnection;
	private String mMeterMACAddress;
	/**
	 * Host callbacks used here: getMeterConnection, onShowAlertDialog and onImportStarted; the
	 * alert fragment uses onImportFinished.
	 */
	private OnImportListener mCallBack;
	/**
	 * These three flags are reloaded from the arguments at every onStart and replaced by
	 * startImport; startImport's values are not written back to the arguments.
	 */
	private boolean mStartByListenMode;
	private boolean mBLEMode;
	private boolean mIsKNV;
	private static final String TAG = "ImportRecordDialogFragment";
	/**
	 * Each action below is added to the receiver's filter, and onReceive compares against the same
	 * constants to pick which views to show.
	 */
	public static final String INTENT_READY_START_IMPORT = "com.cyrobex.tdlink.ws.READY_START_IMPORT";
	public static final String INTENT_CONNECT_METER_SUCCESS = "com.cyrobex.tdlink.ws.CONNECT_METER_SUCCESS";
	public static final String INTENT_NO_RECORD_TO_IMPORT = "com.cyrobex.tdlink.ws.NO_RECORD_TO_IMPORT";
    public static final String INTENT_NOT_SUPPORT_BLUETOOTH = "com.cyrobex.tdlink.ws.NOT_SUPPORT_BLUETOOTH";
	public static final String INTENT_CONNECTING_METER = "com.cyrobex.tdlink.ws.CONNECTING_METER";
	public static final String INTENT_IMPORTING = "com.cyrobex.tdlink.ws.IMPORTING";
	public static final String INTENT_IMPORT_SUCCESSFUL = "com.cyrobex.tdlink.ws.IMPORT_SUCCESSFUL";
	public static final String INTENT_NEED_TO_PAIR_DEVICE = "com.cyrobex.tdlink.ws.NEED_TO_PAIR_DEVICE";
	public static final String INTENT_NEED_TO_SELECT_ONE_METER_TO_IMPORT = "com.cyrobex.tdlink.ws.NEED_TO_SELECT_ONE_METER_TO_IMPORT";
	public static final String INTENT_CONNECTED_METER_NOT_CORRECT = "com.cyrobex.tdlink.ws.CONNECTED_METER_NOT_CORRECT";
	public static final String INTENT_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE = "com.cyrobex.tdlink.ws.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE";
	public static final String INTENT_BT_NOT_ENABLED_EXCEPTION = "com.cyrobex.tdlink.ws.BT_NOT_ENABLED_EXCEPTION";
	public static final String INTENT_UNKNOWN_EXCEPTION = "com.cyrobex.tdlink.ws.UNKNOWN_EXCEPTION";
	public static final String INTENT_NOT_SUPPORT_METER = "com.cyrobex.tdlink.ws.NOT_SUPPORT_METER";
	public static final String INTENT_COMMUICATION_TIMEOUT = "com.cyrobex.tdlink.ws.COMMUICATION_TIMEOUT";
	public static final String INTENT_FINISH_IMPORT = "com.cyrobex.tdlink.ws.FINISH_IMPORT";
	public static final String INTENT_EXCEED_RETRY_TIMES = "com.cyrobex.tdlink.ws.EXCEED_RETRY_TIMES";

	/**
	 * Parameters go into the arguments bundle so they survive recreation of the fragment;
	 * ALERT_MESSAGE is not set here and only appears once the receiver stores an alert.
	 */
	public static ImportFragment newInstance(String macAddress, boolean startByListenMode, boolean BLEMode, boolean bluetoothStackFail, boolean isKNV) {
		ImportFragment importRecordDialogFragment = new ImportFragment();

		Bundle args = new Bundle();
		args.putString("METER_MAC_ADDRESS", macAddress);
		args.putBoolean("START_IMPORT_BY_LISTEN_MODE", startByListenMode);
		args.putBoolean("BLE_MODE", BLEMode);
		args.putBoolean("BLUETOOTH_STACK_FAIL", bluetoothStackFail);
		args.putBoolean("IS_KNV", isKNV);
		importRecordDialogFragment.setArguments(args);

		return importRecordDialogFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host of the wrong type fails at attach time with a message naming the activity and
			// the required interface.
			mCallBack = (OnImportListener) activity;
        } catch (ClassCastException e) {
        	throw new ClassCastException(activity.toString() + " must implement " + OnImportListener.class.getName());
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog cannot be dismissed by back or outside touch; the key listener on the root
		// view blocks the other keys as well.
		setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.import_record, container, false);
		findViews(view);
		setViews();
		setListeners();

		// The same drawable serves both determinate and indeterminate modes, so the bar looks the
		// same whichever mode is active.
		mImportProgress.setIndeterminate(false);
		mImportProgress.setProgressDrawable(getResources().getDrawable(R.anim.progress));
		mImportProgress.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress));
		mImportProgress.setMinimumHeight(20);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		//get data
		mMeterMACAddress = getArguments().getString("METER_MAC_ADDRESS");
		mStartByListenMode = getArguments().getBoolean("START_IMPORT_BY_LISTEN_MODE");
		mBLEMode = getArguments().getBoolean("BLE_MODE");
		boolean isBluetoothStackFail = getArguments().getBoolean("BLUETOOTH_STACK_FAIL");
		mIsKNV = getArguments().getBoolean("IS_KNV");
		
		// The receiver lives only between onStart and onStop. An alert of the import dropped at
		// the last stop is shown again instead. When the stack failed, no receiver is registered,
		// and the alert is the only thing the user can act on.
		String alertMessage = getArguments().getString("ALERT_MESSAGE");
		if (alertMessage != null) {
			showAlertDialog(alertMessage);
		} else if (!isBluetoothStackFail) {
			registerImportReceiver();
		} else {
			showAlertDialog(getString(R.string.import_failed_confirm_bluetooth_turned_on));				
		}
	}

	@Override
	public void onStop() {
		super.onStop();	

		// The alert is dropped on every stop. The next onStart shows it again: an alert of the
		// import from the arguments, or the stack-failure alert while that flag is set.
		GuiUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
		// Broadcasts sent while stopped are not received; a terminal message already stored in
		// ALERT_MESSAGE is shown again at the next start.
		unregisterImportReceiver();
	}

	/**
	 * 開始資料傳輸
	 * 
	 * @param macAddress
	 * @param startByListenMode
	 * @param BLEMode
	 * @param isKNV
	 */
	public void startImport(String macAddress, boolean startByListenMode, boolean BLEMode, boolean isKNV) {
		// The import has ended in the alert that onStart showed again; no new run starts behind it.
		if (getArguments().getString("ALERT_MESSAGE") != null) {
			return;
		}
		// If the host returns no connection or the MAC address is empty, nothing is bound and the
		// dialog stays on the views set up in setViews.
		mMeterConnection = mCallBack.getMeterConnection();
		mMeterMACAddress = macAddress;
		mStartByListenMode = startByListenMode;
		mBLEMode = BLEMode;
		mIsKNV = isKNV;

		// 16: the service's last state that ends in an alert instead of binding
		if (ImportMeterRecordService.sLastState != ImportMeterRecordService.MESSAGE_STATE_FINISH_IMPORT) {
			if (mMeterConnection != null && !TextUtils.isEmpty(mMeterMACAddress)) {
				bindService();
			}
		} else {
			// The finished run is not restarted: the binding is dropped and the service's last
			// message is shown as the alert.
			unbindService();
			showAlertDialog(ImportMeterRecordService.sLastMessage);
		}
	}

	/**
	 * 連線至傳輸服務（尚未連線時）
	 */
	private void bindService() {
		// The static flag stops a second bind while any instance is still bound; binding through
		// the application context ties the binding to the application rather than to the activity.
		// With BIND_AUTO_CREATE the service is created if needed, and the result arrives in
		// onServiceConnected below.
		if (!ImportMeterRecordService.sBound) {
			Intent toImportMeterRecordService = new Intent(getActivity(), ImportMeterRecordService.class);
			getActivity().getApplicationContext().bindService(toImportMeterRecordService, mImportMeterRecordServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private void findViews(View view) {
		mImportProgress = (ProgressBar) view.findViewById(R.id.pb_import);
		mProcessDescription = (TextView) view.findViewById(R.id.tv_process_description);
		mRootView = (RelativeLayout) view.findViewById(R.id.root_layout);
	}

	/**
	 * 註冊broadcast receiver。<br/>
	 * 由<code>ImportMeterRecordService</code>物件在傳輸過程中送出的intent來得知目前mProcessDescription頁面所需要顯示的訊息
	 */
	private void registerImportReceiver() {
		// A new receiver is made on each registration, and unregisterImportReceiver clears the
		// field so the two stay paired.
		mImportReceiver = new ImportReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(INTENT_READY_START_IMPORT);
		filter.addAction(INTENT_NEED_TO_PAIR_DEVICE);
		filter.addAction(INTENT_UNKNOWN_EXCEPTION);
		filter.addAction(INTENT_NEED_TO_SELECT_ONE_METER_TO_IMPORT);
		filter.addAction(INTENT_CONNECTED_METER_NOT_CORRECT);
		filter.addAction(INTENT_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE);
		filter.addAction(INTENT_EXCEED_RETRY_TIMES);
		filter.addAction(INTENT_NOT_SUPPORT_METER);
		filter.addAction(INTENT_CONNECTING_METER);
		filter.addAction(INTENT_CONNECT_METER_SUCCESS);
		filter.addAction(INTENT_IMPORTING);
		filter.addAction(INTENT_IMPORT_SUCCESSFUL);
		filter.addAction(INTENT_NO_RECORD_TO_IMPORT);
		filter.addAction(INTENT_COMMUICATION_TIMEOUT);
		filter.addAction(INTENT_NOT_SUPPORT_BLUETOOTH);
		filter.addAction(INTENT_FINISH_IMPORT);
		filter.addAction(INTENT_BT_NOT_ENABLED_EXCEPTION);
		// Only the app's own broadcasts: the sender must hold the app's permission, and from
		// Android 13 the receiver is not exported either.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(mImportReceiver, filter, TDLinkConst.BROADCAST_PERMISSION, null, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(mImportReceiver, filter, TDLinkConst.BROADCAST_PERMISSION, null);
		}
	}

	public class ImportReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// All three flags start false, so an action that matches no branch hides both views
			// and shows no alert.
			String intentAction = intent.getAction();
			boolean isProgressBarVisibility = false;
			boolean isProcessDescriptionVisibility = false;
			boolean isfeedbackDialog = false;
			String stringImportMessage = intent.getExtras().getString("IMPORT_MESSAGE");

			// Broadcasts that arrive while the fragment is not visible change nothing here, not
			// the views, the binding or the stored alert.
			if (isVisible()) {
				// Failure states: the run is over, so the service is unbound and the message is
				// shown as an alert.
				if (intentAction.equals(ImportFragment.INTENT_EXCEED_RETRY_TIMES) || 
						intentAction.equals(ImportFragment.INTENT_COMMUICATION_TIMEOUT) || 
						intentAction.equals(ImportFragment.INTENT_UNKNOWN_EXCEPTION) || 
						intentAction.equals(ImportFragment.INTENT_BT_NOT_ENABLED_EXCEPTION)) { 
					isProgressBarVisibility = false;
					isProcessDescriptionVisibility = true;
					isfeedbackDialog = true;
					
					unbindService();

				} else if (intentAction.equals(ImportFragment.INTENT_NEED_TO_PAIR_DEVICE) || 
						intentAction.equals(ImportFragment.INTENT_NEED_TO_SELECT_ONE_METER_TO_IMPORT) || 
						intentAction.equals(ImportFragment.INTENT_CONNECTED_METER_NOT_CORRECT) || 
						intentAction.equals(ImportFragment.INTENT_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE)) { 
					isProgressBarVisibility = false;
					isProcessDescriptionVisibility = true;
					isfeedbackDialog = true;					
					
				} else if (intentAction.equals(ImportFragment.INTENT_NOT_SUPPORT_METER)) { 
					isProgressBarVisibility = false;
					isProcessDescriptionVisibility = true;
					isfeedbackDialog = true;
					
				} else if (intentAction.equals(ImportFragment.INTENT_NO_RECORD_TO_IMPORT)) { 
					isProgressBarVisibility = false;
					isProcessDescriptionVisibility = true;
					isfeedbackDialog = true;
					
				} else if (intentAction.equals(ImportFragment.INTENT_IMPORT_SUCCESSFUL)) { 
					isProgressBarVisibility = false;
					isProcessDescriptionVisibility = true;
					isfeedbackDialog = true;
					
					unbindService();
					
				} else if (intentAction.equals(ImportFragment.INTENT_NOT_SUPPORT_BLUETOOTH)) { 
					isProgressBarVisibility = false;
					isProcessDescriptionVisibility = true;
					isfeedbackDialog = true;
					
				} else if (intentAction.equals(ImportFragment.INTENT_READY_START_IMPORT)) { 
					isProgressBarVisibility = true;
					isProcessDescriptionVisibility = true;
					isfeedbackDialog = false;
					
				} else if (intentAction.equals(ImportFragment.INTENT_CONNECTING_METER)) { 
					isProgressBarVisibility = true;
					isProcessDescriptionVisibility = true;
					isfeedbackDialog = false;
					
				} else if (intentAction.equals(ImportFragment.INTENT_CONNECT_METER_SUCCESS)) { 
					isProgressBarVisibility = true;
					isProcessDescriptionVisibility = true;
					isfeedbackDialog = false;
					
				} else if (intentAction.equals(ImportFragment.INTENT_IMPORTING)) { 
					isProgressBarVisibility = true;
					isProcessDescriptionVisibility = true;
					isfeedbackDialog = false;
					
				} else if (intentAction.equals(ImportFragment.INTENT_FINISH_IMPORT)) { 
					isProgressBarVisibility = false;
					isProcessDescriptionVisibility = false;
					isfeedbackDialog = false;

					unbindService();

				}

				// Visibility is set only when it differs from the current one, which avoids
				// redundant view updates for repeated progress broadcasts.
				if (isProgressBarVisibility) {
					if (View.VISIBLE != mImportProgress.getVisibility()) {
						mImportProgress.setVisibility(View.VISIBLE);
					}
				} else {
					if (View.INVISIBLE != mImportProgress.getVisibility()) {
						mImportProgress.setVisibility(View.INVISIBLE);
					}
				}

				// The text is set before the visibility check, so a hidden description still holds
				// the latest message.
				mProcessDescription.setText(stringImportMessage);
				if (isProcessDescriptionVisibility) {
					if (View.VISIBLE != mProcessDescription.getVisibility()) {
						mProcessDescription.setVisibility(View.VISIBLE);
					}
				} else {
					if (View.INVISIBLE != mProcessDescription.getVisibility()) {
						mProcessDescription.setVisibility(View.INVISIBLE);
					}
				}

				if (isfeedbackDialog) {
					// showAlertDialog hides both views again, so every alert state ends with
					// progress and description invisible, whatever the flags above say. The
					// message is kept in the arguments for onStart to show it again.
					getArguments().putString("ALERT_MESSAGE", stringImportMessage);
					showAlertDialog(stringImportMessage);
				}
			}

		}
	}

	private void setListeners() {
		// Key events reach this listener only because setViews makes the root focusable in touch
		// mode and gives it focus.
		mRootView.setOnKeyListener(mRootViewKeyResponseOnKeyListener);
	}

	private void setViews() {
		mRootView.setFocusableInTouchMode(true);
		mRootView.requestFocus();
		mImportProgress.setVisibility(View.VISIBLE);
		mProcessDescription.setVisibility(View.VISIBLE);
		// The first text is the service's last message, so a dialog reopened during an import
		// shows the current step at once.
		mProcessDescription.setText(ImportMeterRecordService.sLastMessage);
	}

	/**
	 * 顯示alert對話盒並隱藏進度
	 *
	 * @param message 要顯示的訊息
	 */
	private void showAlertDialog(String message) {
		// The host is told before the views are hidden and the alert is shown.
		mCallBack.onShowAlertDialog();
		mImportProgress.setVisibility(View.INVISIBLE);
		mProcessDescription.setVisibility(View.INVISIBLE);
		DialogFragment alertDialogFragment = AlertDialogFragment.newInstance(message);
		// This is the same tag that onStop dismisses by, so the alert shown here is the one
		// removed at every stop.
		alertDialogFragment.show(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
	}

	// Consumes every key except HOME and POWER while importing
	private View.OnKeyListener mRootViewKeyResponseOnKeyListener = new View.OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean consume = true;
			switch (keyCode) {
			case KeyEvent.KEYCODE_POWER:
			case KeyEvent.KEYCODE_HOME:
				consume = false;
				break;
			}
			return consume;
		}
	};

	/**
	 * alert對話盒，按下確定後結束傳輸
	 */
	public static class AlertDialogFragment extends DialogFragment {
		private String mMessage;
		OnImportListener mCallBack;

		static AlertDialogFragment newInstance(String message) {
			AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
			Bundle args = new Bundle();
			args.putString("MESSAGE", message);
			alertDialogFragment.setArguments(args);

			return alertDialogFragment;
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			try {
				mCallBack = (OnImportListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement " + OnImportListener.class.getName());
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Read in onCreate, before onCreateDialog builds the dialog that uses it.
			mMessage = getArguments().getString("MESSAGE");
			setCancelable(false);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.title_import).setMessage(mMessage).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Ending the import is left to the host; this fragment does not dismiss
					// itself.
					mCallBack.onImportFinished();
				}
			}).setCancelable(false);
			return builder.create();
		}
	}

	/**
	 * 取得傳輸連線服務的連線物件並開始傳輸
	 */
	private ServiceConnection mImportMeterRecordServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is the service's own ImportBinder, which gives direct access to the
			// service object.
			ImportMeterRecordService.ImportBinder binder = (ImportMeterRecordService.ImportBinder) service;
			mImportMeterRecordService = binder.getService();
			ImportMeterRecordService.sBound = true;
			if (ImportMeterRecordService.sBound) {
				// All the parameters copied in startImport are set on the service before its
				// startImport runs, so it starts with the current connection, address and modes.
				mImportMeterRecordService.setImportMeterRecordServiceConnection(this);
				mImportMeterRecordService.setMeterConnection(mMeterConnection);
				mImportMeterRecordService.setMeterMACAddress(mMeterMACAddress);
				mImportMeterRecordService.setStartByListenMode(mStartByListenMode);
				mImportMeterRecordService.setBLEMode(mBLEMode);
				mImportMeterRecordService.setIsKNV(mIsKNV);
				mImportMeterRecordService.startImport();
				// The host is told only after the service's import has been started.
				mCallBack.onImportStarted();				
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Android calls this when the service's connection is lost unexpectedly; the static
			// flags are reset so a later bind can go ahead, and the receiver is removed so no more
			// updates arrive.
			ImportMeterRecordService.sBound = false;
			ImportActivity.sStartImport = false;
			unregisterImportReceiver();
		}
	};

	/**
	 * 解除與傳輸服務的連線
	 */
	private void unbindService() {
		// The service is unbound only if it is marked bound and has connected here; otherwise the
		// call does nothing.
		if (ImportMeterRecordService.sBound) {
			if (mImportMeterRecordService != null) {
				getActivity().getApplicationContext().unbindService(mImportMeterRecordServiceConnection);
				// Clearing the flag lets a later bindService bind again.
				ImportMeterRecordService.sBound = false;
			}
		}
	};

	private void unregisterImportReceiver() {
		// The null check lets onStop and onServiceDisconnected both call this without
		// unregistering the receiver twice.
		if (mImportReceiver != null) {
			getActivity().unregisterReceiver(mImportReceiver);
			mImportReceiver = null;
		}
	}
}
