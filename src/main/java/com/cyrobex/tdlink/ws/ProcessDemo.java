/*
 * Seeds demo data on a background thread when a day or more has passed since the last run, then
 * calls back the owning MainActivity. The constructor opens the database and builds a
 * SettingService from the DEMO_MODE preference. startProcessDemo asks needCreateDemo about the
 * DEMO_UPDATED_DATE preference and starts a CreateDemoThread. That thread claims the static flag,
 * creates the data, stores the new date and posts to CreateDemoHandler. The handler casts the
 * given Context to MainActivity, so that Context must be one, and the instance must be created on
 * a thread with a Looper.
 */
package com.cyrobex.tdlink.ws;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.cyrobex.tdlink.ws.service.SettingService;
import com.cyrobex.tdlink.ws.util.DateUtils;
import com.cyrobex.tdlink.ws.util.DbHelper;
import com.cyrobex.tdlink.ws.util.SharePreferencesUtils;

import java.util.Calendar;

public class ProcessDemo {
	public static final String START_BY_ALARM_RECEIVER = "START_BY_ALARM_RECEIVER";
	
	public static final int MESSAGE_STATE_FINISH_CREATE = 1;
	
	/**
	 * Static and volatile, so it is shared across instances. It is read unlocked here but claimed
	 * only through claimCreateDemo.
	 */
	public static volatile boolean sCreateDemoThreadStarted = false;
	
	private CreateDemoHandler mCreateDemoHandler;
	private CreateDemoThread mCreateDemoThread;
	private Context mContext;
	
	private DbHelper mDbHelper;
	private SQLiteDatabase mDb;
	private SettingService mSettingService;
	
	public ProcessDemo(Context context){
		mContext = context;
		
		setInstance(mContext);
	}
	
	private void setInstance(Context context){
		mContext = context;
		
		mDbHelper = DbHelper.getDbHelper(context);
		mDb = mDbHelper.openDb();
		
		boolean isDemo = false;
		isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "DEMO_MODE", false).toString());
		
		mSettingService = SettingService.newInstance(mDb, isDemo);
	}
	
	@SuppressWarnings("deprecation")
	public void startProcessDemo(){
		// Two callers can both pass this check. claimCreateDemo inside the thread lets just one of
		// them create data.
		if(!sCreateDemoThreadStarted && needCreateDemo()){
			mCreateDemoThread = new CreateDemoThread(mContext);
			// Bound to the calling thread's Looper, so afterCreateDemo runs on that thread.
			mCreateDemoHandler = new CreateDemoHandler(mContext);
			mCreateDemoThread.start();
		}
	}
	
	public void stopProcessDemo(){
		// Only interrupts a live thread while a run is claimed. The interrupt is a request and
		// does not stop the thread by force.
		if(sCreateDemoThreadStarted && mCreateDemoThread != null){
			if(mCreateDemoThread.isAlive()){
				mCreateDemoThread.interrupt();
				mCreateDemoThread = null;
			}
		}
	}
	
	private void createDemoData(Context context){
		mSettingService.createDemoData(context);
	}
	
	public void clearDemoData(Context context){
		boolean isDemo = false;
		isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "DEMO_MODE", false).toString());
		mSettingService.clearDemoData(context, isDemo);
	}
	
	@SuppressWarnings("deprecation")
	private boolean needCreateDemo(){
		// -1 means no demo has ever been recorded as updated.
		long millis = Long.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mContext, "DEMO_UPDATED_DATE", -1L).toString());
		Calendar createDemoCal = Calendar.getInstance();
		Calendar currentCal = Calendar.getInstance();
		
		if(millis == -1){
			// The first run backdates 30 days, so the difference is positive and data gets
			// created. This backdated time is stored under DEMO_CREATE_DATE, not
			// DEMO_UPDATED_DATE.
			createDemoCal.add(Calendar.DATE, -30);
			
			SharePreferencesUtils.setValueToSharedPreferences(mContext, "DEMO_CREATE_DATE", createDemoCal.getTimeInMillis());
		}else{
			createDemoCal.setTimeInMillis(millis);
		}
		
		long diff = DateUtils.calculateDifferenceDays(createDemoCal.getTime(), currentCal.getTime());	
		// A reported difference of 1 on the same day of the month is treated as 0, so no data is
		// created.
		if(diff == 1){
			if(createDemoCal.get(Calendar.DATE) == currentCal.get(Calendar.DATE))
				diff = 0;
		}
		
		if (diff > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Checks and sets sCreateDemoThreadStarted in one step, so only one thread creates the data.
	 */
	private static synchronized boolean claimCreateDemo(){
		if(sCreateDemoThreadStarted) return false;
		sCreateDemoThreadStarted = true;
		return true;
	}
	
    private class CreateDemoThread extends Thread {
    	private Context mContext;
    	
    	public CreateDemoThread(Context context){
    		mContext = context;
    	}
    	
        @Override
        public void run() {        	
        	// A thread that loses the claim returns at once without touching data or preferences.
        	if(claimCreateDemo()){
	        	
        		createDemoData(mContext);
        		
        		Calendar currentCal = Calendar.getInstance();
        		// The date is stored only after the data exists, so a failed run is retried on the
        		// next start.
        		SharePreferencesUtils.setValueToSharedPreferences(mContext, "DEMO_UPDATED_DATE", currentCal.getTimeInMillis());
	    		
	    		mCreateDemoHandler.sendEmptyMessage(MESSAGE_STATE_FINISH_CREATE);
	    		    		
        		// The flag is released after posting, and only by the thread that claimed it.
        		sCreateDemoThreadStarted = false;
        	}
        }
    }
    
	private static class CreateDemoHandler extends Handler{
		private Context mContext;
		
		public CreateDemoHandler(Context context){
			mContext = context;
		}
		
		@Override
		public void handleMessage(Message msg) {
			if(msg == null) return;
	        if(mContext == null) return;      
			
			switch (msg.what) {
			case MESSAGE_STATE_FINISH_CREATE:
				afterCreateDemo();
				break;
			}
		}
		
		public void afterCreateDemo(){			
			// Throws ClassCastException if the Context given to ProcessDemo is not a MainActivity.
			MainActivity activity = (MainActivity)mContext;
			activity.afterUpdatedDemoData();
		}
	}
}
