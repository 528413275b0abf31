/*
 * Shows a full-screen, non-cancellable progress dialog for record uploads that a bound
 * UploadRecordService runs, and reports the result in a child alert. On start it registers a
 * receiver for the service's broadcast actions. It then either binds the service, whose connection
 * starts the upload and tells the host activity, or shows the stored final message when the upload
 * has already ended. The receiver turns each action into progress-bar and label visibility plus an
 * optional alert. State is shared through static fields on UploadRecordService and UploadActivity,
 * and the host activity must implement OnUploadListener.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrobex.interfaces.OnImportListener;
import com.cyrobex.interfaces.OnUploadListener;
import com.cyrobex.tdlink.ws.R;
import com.cyrobex.tdlink.ws.UploadActivity;
import com.cyrobex.tdlink.ws.UploadRecordService;
import com.cyrobex.tdlink.ws.constant.TDLinkConst;
import com.cyrobex.tdlink.ws.util.GuiUtils;

public class UploadFragment extends FullScreenDialogFragmentBase
{
	/**
	 * Host activity callback, set in onAttach and used by the service connection and
	 * showAlertDialog.
	 */
	private OnUploadListener mCallBack;
	
	private final static String TAG = "UploadRecordDialogFragment";

	/**
	 * The eleven actions the receiver listens for; each broadcast carries its text in the
	 * "UPLOAD_MESSAGE" extra.
	 */
	public static final String INTENT_UPLOADING = "com.cyrobex.tdlink.ws.UPLOADING";
	public static final String INTENT_ONE_RECORD_UPLOAD_DONE = "com.cyrobex.tdlink.ws.ONE_RECORD_UPLOAD_DONE";
	public static final String INTENT_UPLOAD_DONE = "com.cyrobex.tdlink.ws.UPLOAD_DONE";
	public static final String INTENT_UPLOAD_FAIL = "com.cyrobex.tdlink.ws.UPLOAD_FAIL";
	public static final String INTENT_NO_RECORD_TO_UPLOAD = "com.cyrobex.tdlink.ws.NO_RECORD_TO_UPLOAD";
	public static final String INTENT_UPLOAD_PARAMS_ERROR = "com.cyrobex.tdlink.ws.UPLOAD_PARAMS_ERROR";
	public static final String INTENT_UPLOAD_EXCEPTION = "com.cyrobex.tdlink.ws.UPLOAD_EXCEPTION";
	public static final String INTENT_NO_INTERNET = "com.cyrobex.tdlink.ws.NO_INTERNET";	
	public static final String INTENT_KEEP_SCREEN_ON = "com.cyrobex.tdlink.ws.KEEP_SCREEN_ON";
	public static final String INTENT_FINISH_UPLOAD = "com.cyrobex.tdlink.ws.FINISH_UPLOAD";
	public static final String INTENT_CONNECT_FAIL = "com.cyrobex.tdlink.ws.CONNECT_FAIL";
	
	private RelativeLayout mRootView;
	private ProgressBar mUploadProgress;
	private TextView mProcessDescription;
	private UploadRecordService mUploadRecordService;
	private BroadcastReceiver mUploadReceiver;
	/**
	 * Consumes every key except power and home, so back and other keys do nothing while the dialog
	 * is up. It only fires while the root view has focus, which setViews requests.
	 */
	private View.OnKeyListener mRootViewKeyResponseOnKeyListener = new View.OnKeyListener() {
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean consume;
			
			switch (keyCode) {
			
			case KeyEvent.KEYCODE_POWER:
			case KeyEvent.KEYCODE_HOME:
				consume = false;				
				break;
			default:
				consume = true;
			}
			
			return consume;
		}
	};
	
	/**
	 * Fails fast with a ClassCastException naming the required interface if the host activity does
	 * not implement OnUploadListener.
	 */
	public void onAttach(Activity activity) 
    {
        super.onAttach(activity);
        
        try 
        {
            mCallBack = (OnUploadListener) activity;
        }        
        catch (ClassCastException e) 
        {
            throw new ClassCastException(activity.toString()
                    + " must implement " + OnUploadListener.class.getName());
        }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    // Back presses and outside touches cannot dismiss the dialog; it closes only through the
	    // host's callbacks.
	    this.setCancelable(false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		View v = inflater.inflate(R.layout.upload_record, container, false);
		
		// findViews must run first because setViews and setListeners use the view fields it fills.
		findViews(v);
		setViews();
		setListeners();

		// Determinate bar with the app's progress drawable and a minimum height of 20 pixels.
		mUploadProgress.setIndeterminate(false);		
		mUploadProgress.setProgressDrawable(getResources().getDrawable(
				R.anim.progress));

		mUploadProgress.setIndeterminateDrawable(getResources().getDrawable(
				R.anim.progress));
		mUploadProgress.setMinimumHeight(20);
		
		return v;	    
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();	
		
		// Registering before binding means broadcasts sent once the upload starts are already
		// caught.
		registerUploadReceiver();
		
		// Binds only while the upload is unfinished. If the stored state is
		// MESSAGE_STATE_FINISH_UPLOAD, or the last message equals the success text, the result is
		// already known: the service is released and the message is shown at once.
		if (UploadRecordService.sLastState != UploadRecordService.MESSAGE_STATE_FINISH_UPLOAD 
    			&& !getString(R.string.upload_message_upload_successful).equals(UploadRecordService.sLastMessage)){
    		bindService();
    			
    	}else{
    		unbindService();
    		showAlertDialog(UploadRecordService.sLastMessage);
    	}
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();
		
		// Dismisses the child alert before unregistering. The next onStart shows it again if the
		// stored state or message still marks the upload finished.
		GuiUtils.dismissDialogFragment(this.getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
		unregisterUploadReciver();
	}

	
	private ServiceConnection mUploadRecordServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to UploadRecordService: cast the IBinder and get the service instance
			UploadRecordService.UploadBinder binder = (UploadRecordService.UploadBinder) service;
			// Binding succeeded: keep the service instance, mark it bound and clear sAutoUpload,
			// so the upload runs from this screen.
			mUploadRecordService = binder.getService();
			UploadRecordService.sBound = true;
			UploadRecordService.sAutoUpload = false;
			if (UploadRecordService.sBound) {
				// Hands this same connection object to the service, then starts the upload and
				// tells the host it has begun.
				mUploadRecordService.setUploadRecordServiceConnection(this);
				mUploadRecordService.startUpload();
				mCallBack.onUploadStarted();
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Resets the shared flags and stops listening, because no more progress broadcasts are
			// expected from a lost service.
			UploadRecordService.sBound = false;
			UploadActivity.sStartUpload = false;
			UploadRecordService.sAutoUpload = false;
			unregisterUploadReciver();
		}
	};
	
	private void bindService(){
    	// The sBound guard prevents a second binding. The application context is used because
    	// unbindService must unbind with that same context.
    	if (!UploadRecordService.sBound) {
			Intent intent = new Intent(getActivity(),UploadRecordService.class);
			getActivity().getApplicationContext().bindService(intent,
					mUploadRecordServiceConnection, Context.BIND_AUTO_CREATE);

		}
    }
	
	private void findViews(View v){
		mUploadProgress = (ProgressBar) v.findViewById(R.id.pb_tele_health_upload);
		mProcessDescription = (TextView) v.findViewById(R.id.tv_process_description);
		mRootView = (RelativeLayout) v.findViewById(R.id.root_layout);
	}
	
	public class UploadReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isShowProgressBar = false;
			boolean isShowProgressDescription = false;
			boolean isShowDialog = false;

			Bundle bundle = intent.getExtras();
			// The message text is read before the visibility check; it becomes the label text and
			// the alert text.
			String uploadMessage = bundle.getString("UPLOAD_MESSAGE");
			
			// Broadcasts that arrive while the fragment is not visible are dropped. setViews shows
			// sLastMessage the next time the view is built.
			if(UploadFragment.this.isVisible()){
				// Progress actions show the bar and label. Done and fail hide the bar but keep the
				// label and raise the alert. Error actions hide both and raise the alert.
				// Keep-screen-on only hides both, and finish-upload also unbinds.
				if (action.equals(INTENT_UPLOADING)) {					
					isShowProgressBar = true;
					isShowProgressDescription = true;
					isShowDialog = false;						
				} else if (action.equals(INTENT_ONE_RECORD_UPLOAD_DONE)) {					
					isShowProgressBar = true;
					isShowProgressDescription = true;
					isShowDialog = false;						
				} else if (action.equals(INTENT_UPLOAD_DONE)) {					
					isShowProgressBar = false;
					isShowProgressDescription = true;
					isShowDialog = true;						
				} else if (action.equals(INTENT_UPLOAD_FAIL)) {						
					isShowProgressBar = false;
					isShowProgressDescription = true;
					isShowDialog = true;						
				} else if (action.equals(INTENT_NO_RECORD_TO_UPLOAD)) {
					isShowProgressBar = false;
					isShowProgressDescription = false;
					isShowDialog = true;						
				} else if (action.equals(INTENT_UPLOAD_PARAMS_ERROR)) {
					isShowProgressBar = false;
					isShowProgressDescription = false;
					isShowDialog = true;						
				} else if (action.equals(INTENT_UPLOAD_EXCEPTION)) {
					isShowProgressBar = false;
					isShowProgressDescription = false;
					isShowDialog = true;						
				} else if (action.equals(INTENT_NO_INTERNET)) {									
					isShowProgressBar = false;
					isShowProgressDescription = false;
					isShowDialog = true;						
				} else if (action.equals(INTENT_KEEP_SCREEN_ON)){
					isShowProgressBar = false;
					isShowProgressDescription = false;
					isShowDialog = false;
					
				} else if(action.equals(INTENT_FINISH_UPLOAD)){
					
					isShowProgressBar = false;
					isShowProgressDescription = false;
					isShowDialog = false;					
					unbindService();
					
					
				} else if(action.equals(INTENT_CONNECT_FAIL)){					
			
					isShowProgressBar = false;
					isShowProgressDescription = false;
					isShowDialog = true;	
				}
				
			
				
				// Visibility is changed only when it differs from the wanted state.
				if (isShowProgressBar) {
					if (mUploadProgress.getVisibility() != View.VISIBLE) {
						mUploadProgress.setVisibility(View.VISIBLE);
					}
				} else {
					if (mUploadProgress.getVisibility() != View.INVISIBLE) {
						mUploadProgress.setVisibility(View.INVISIBLE);
					}
				}
				
				if (isShowProgressDescription) {
					if (mProcessDescription.getVisibility() != View.VISIBLE) {
						mProcessDescription.setVisibility(View.VISIBLE);
					}
				} else {
					if (mProcessDescription.getVisibility() != View.INVISIBLE) {
						mProcessDescription.setVisibility(View.INVISIBLE);
					}
				}
				// The text is set even when the label is hidden, so it always holds the latest
				// message.
				mProcessDescription.setText(uploadMessage);
				
				
				// showAlertDialog hides both views again, whatever was chosen above.
				if(isShowDialog){
					showAlertDialog(uploadMessage);
				}
				
				
			}
			
			
		}
	
	}
	
	
	
	private void registerUploadReceiver(){
		// A new receiver is built on each start; unregisterUploadReciver clears it on stop, so
		// each registration is paired with one unregistration.
		mUploadReceiver = new UploadReceiver();
		IntentFilter f = new IntentFilter();
		f.addAction(INTENT_UPLOADING);
		f.addAction(INTENT_ONE_RECORD_UPLOAD_DONE);
		f.addAction(INTENT_UPLOAD_DONE);
		f.addAction(INTENT_UPLOAD_FAIL);
		f.addAction(INTENT_NO_RECORD_TO_UPLOAD);
		f.addAction(INTENT_NO_INTERNET);
		f.addAction(INTENT_UPLOAD_PARAMS_ERROR);
		f.addAction(INTENT_UPLOAD_EXCEPTION);			
		f.addAction(INTENT_KEEP_SCREEN_ON);
		f.addAction(INTENT_FINISH_UPLOAD);		
		f.addAction(INTENT_CONNECT_FAIL);
		// Only the app's own broadcasts: the sender must hold the app's permission, and from
		// Android 13 the receiver is not exported either.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// On Android 13 and later the flag must be passed explicitly; both branches require
			// the sender to hold the app's broadcast permission.
			getActivity().registerReceiver(mUploadReceiver, f, TDLinkConst.BROADCAST_PERMISSION, null, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(mUploadReceiver, f, TDLinkConst.BROADCAST_PERMISSION, null);
		}
	}
	
	private void setListeners(){
		mRootView.setOnKeyListener(mRootViewKeyResponseOnKeyListener);
	}
	
	private void setViews(){
		// Focus in touch mode lets the root view receive key events for the key listener.
		mRootView.setFocusableInTouchMode(true);
		mRootView.requestFocus();
		
		mUploadProgress.setVisibility(View.VISIBLE);		
		mProcessDescription.setVisibility(View.VISIBLE);
		// Starts from the service's last known message, so a recreated view does not appear blank.
		mProcessDescription.setText(UploadRecordService.sLastMessage);
	}
	
private void showAlertDialog(String message){
		
		// Tells the host first, then hides the progress views. The tag must match the one onStop
		// uses to dismiss the alert.
		mCallBack.onShowAlertDialog();
		
		mUploadProgress.setVisibility(View.INVISIBLE);				
		mProcessDescription.setVisibility(View.INVISIBLE);
		
		DialogFragment newFragment = AlertDialogFragment.newInstance(message);
			    
	    newFragment.show(this.getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");	
	}
	
	/**
	 * A static nested class, with the message stored in the arguments bundle, so the framework can
	 * recreate the alert with its text.
	 */
	public static class AlertDialogFragment extends DialogFragment 
	{
		OnUploadListener mCallBack;
		
		private String mMessage;	
		
		static AlertDialogFragment newInstance(String message) 
		{
			AlertDialogFragment f = new AlertDialogFragment();
	
	        Bundle args = new Bundle();
	        args.putString("MESSAGE", message);
	        f.setArguments(args);
	
	        return f;
	    }

		@Override
		public void onAttach(Activity activity) 
		{
			super.onAttach(activity);
			
			try 
			{
				mCallBack = (OnUploadListener) activity;
			}
			catch (ClassCastException e) 
			{
				throw new ClassCastException(activity.toString()
						+ " must implement " + OnImportListener.class.getName());
			}
		}
	
		@Override
	    public void onCreate(Bundle savedInstanceState) 
		{
		    super.onCreate(savedInstanceState);
		    
		    mMessage = getArguments().getString("MESSAGE");
		    // Only the OK button can close this alert.
		    this.setCancelable(false);
		}
				
					
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) 
		{
	        // Use the Builder class for convenient dialog construction
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	         
	        builder.setTitle(R.string.data_upload)
	        	   .setMessage(mMessage)
	               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   // OK hands control back to the host, which decides what happens after
	                	   // the upload.
	                	   mCallBack.onUploadFinished();	                		   
	                   }
	               }).setCancelable(false);	        
	        
	        // Create the AlertDialog object and return it
	        return builder.create();
	    }
	}
	
	private void unbindService(){
    	// Unbinds only when a bound service instance exists, then clears the shared flags so the
    	// next bindService can bind again.
    	if (UploadRecordService.sBound && mUploadRecordService!=null){
    		getActivity().getApplicationContext().unbindService(mUploadRecordServiceConnection);			
    		UploadRecordService.sBound = false;	
    		UploadRecordService.sAutoUpload = false;
    	}
    }
	
	private void unregisterUploadReciver(){
    	// Nulling the field makes a second call do nothing, for example onStop after
    	// onServiceDisconnected.
    	if (mUploadReceiver != null) {
    		getActivity().unregisterReceiver(mUploadReceiver);			
    		mUploadReceiver = null;
    	}
    }
}
