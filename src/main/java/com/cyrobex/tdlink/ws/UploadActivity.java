/*
 * Hosts UploadFragment to show upload progress and keeps the screen on until an alert dialog shows
 * or the activity stops. As the OnUploadListener, onUploadStarted sets the static sStartUpload
 * flag. onUploadFinished resets UploadRecordService's last state and message, cancels the upload
 * notification and returns to MainActivity with that last state. The static sOnResume is true only
 * between onResume and onStop.
 */
package com.cyrobex.tdlink.ws;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager.LayoutParams;

import com.cyrobex.interfaces.OnUploadListener;
import com.cyrobex.tdlink.ws.fragment.UploadFragment;

/**
 * Use to show the progress of upload
 */
public class UploadActivity extends FragmentActivity implements OnUploadListener {
	private final static String TAG = "UploadActivity";
	
	public static boolean sStartUpload = false;
	
	public static boolean sOnResume = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sOnResume = false;
		cancelNotification();
		
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			boolean isStartUploadService = extras.getBoolean("START_BY_UPLOAD_SERVICE", false);
			// When the upload service relaunches this with the finished state, onUploadFinished
			// starts MainActivity and finishes this activity before any layout is set.
			if(isStartUploadService){
				int uploadState = extras.getInt("STATE", 0);
				// 10: upload finished
				if(uploadState == UploadRecordService.MESSAGE_STATE_FINISH_UPLOAD){					
					onUploadFinished();					
				}				
			}
		}
		setContentView(R.layout.fragment_stack);
		getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("FRAGMENT_UPLOAD_DIALOG");
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// The fragment is looked up by tag so a recreated activity reuses it instead of stacking a
		// second copy.
		if(fragment == null){
			fragment = new UploadFragment();
			ft.add(R.id.fragment_stack, fragment, "FRAGMENT_UPLOAD_DIALOG");
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		}else{
			ft.attach(fragment);
		}
		ft.commit();	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}	

	@Override
	public synchronized void onPause() {
		super.onPause();		
	}	
	
	@Override
	public void onShowAlertDialog() {
		clearKeepScreenOnFlag();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Cleared in onStop rather than onPause, so the flag stays true while the activity is
		// paused but still visible.
		sOnResume = false;
		
		clearKeepScreenOnFlag();
	}

	@Override
	public void onUploadFinished() {
		sStartUpload = false;	
		// The last state is captured before the reset, so MainActivity still receives it through
		// UPLOAD_LAST_STATE.
		int lastState = UploadRecordService.sLastState;
		UploadRecordService.sLastState = 0;
		UploadRecordService.sLastMessage = "";
		cancelNotification();
		
		Intent mIntent = new Intent(this, MainActivity.class);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		mIntent.putExtra("BACK_FROM_UPLOAD_ACTIVITY", true);	
		mIntent.putExtra("UPLOAD_LAST_STATE", lastState);
		startActivity(mIntent);		
		this.finish();
	}

	@Override
	public void onUploadStarted() {
		sStartUpload = true;
	}
	
	private void cancelNotification(){
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the notification with this fixed id. Only a notification posted under the same
		// id is removed.
		mNotificationManager.cancel(7831);		
	}
	
	private void clearKeepScreenOnFlag(){
		getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		sOnResume = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
