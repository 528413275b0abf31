/*
 * Runs the main tabbed screen of home, diary, progress and setting tabs, and keeps a bound
 * MonitorMeterConnectionService for meter listening and connections. TabManager owns one fragment
 * per tab, detaching the old one and attaching or creating the new one whenever the TabHost
 * selection changes or a refresh is forced. While the activity is resumed, a background thread
 * polls the Bluetooth adapter every second and posts messages to a handler on the main thread.
 * That handler either opens the system enable-Bluetooth request or tells the service to switch to
 * listen mode, and onActivityResult writes the user's answer back into the shared flags. onStart
 * binds the service, resets those flags and chooses a tab from the current intent's extras; onStop
 * reverses this.
 */
package com.cyrobex.tdlink.ws;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.cyrobex.interfaces.OnChangeFragmentListener;
import com.cyrobex.interfaces.OnManualImportClickListener;
import com.cyrobex.tdlink.ws.constant.TDLinkEnum;
import com.cyrobex.tdlink.ws.fragment.DiaryEditFragment;
import com.cyrobex.tdlink.ws.fragment.DiaryStackFragment;
import com.cyrobex.tdlink.ws.fragment.HomeFragment;
import com.cyrobex.tdlink.ws.fragment.NoDataFragment;
import com.cyrobex.tdlink.ws.fragment.ProgressFragment;
import com.cyrobex.tdlink.ws.fragment.SettingFragment;
import com.cyrobex.tdlink.ws.service.DataService;
import com.cyrobex.tdlink.ws.service.SettingService;
import com.cyrobex.tdlink.ws.util.DbHelper;
import com.cyrobex.tdlink.ws.util.GuiUtils;
import com.cyrobex.tdlink.ws.util.ServiceUtils;
import com.cyrobex.tdlink.ws.util.SharePreferencesUtils;
import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.exceptions.NotSupportBluetoothException;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends FragmentActivity implements OnManualImportClickListener, OnChangeFragmentListener
{
    private static final String TAG = "MainActivity";
    private static final int REQUEST_ENABLE_BT = 0;
    private static final String TAB = "TAB";
    /**
     * True from onResume until onStop, not cleared in onPause. The polling thread stops once it
     * reads false, and the handler checks it before switching to listen mode.
     */
    public static boolean sOnResume = false;
    /**
     * True while the system enable dialog is open, so the polling thread and the handler do not
     * launch it a second time. Cleared in onActivityResult and in initEnableBTFlags.
     */
    public boolean shownEnableBTRequest;
    public static final int MESSAGE_ENABLE_BT_REQUEST = 0;
    public static final int MESSAGE_ENABLE_BT_MANUAL = 1;
    /**
     * Public and static, so code in other classes can set it. It lets the thread ask for Bluetooth
     * even after a refusal, and onActivityResult consumes it (resets it to false) without setting
     * up the connection here.
     */
    public static boolean sCallFromManualImportEnabledBtRequest = false;
    /**
     * Whether the polling thread may ask the user to enable Bluetooth. onResume sets it to the
     * inverse of mRequestCancel, and a refusal clears it.
     */
    private boolean mEnabledBtRequest;
    /**
     * Remembers a refusal across onResume, so returning from the dialog does not prompt again at
     * once. initEnableBTFlags clears it in onStart, so a stop and start cycle prompts again.
     */
    private boolean mRequestCancel;
    private BluetoothAdapter mLocalBluetoothAdapter;
    private boolean mSupportBT = false;
    private boolean mBound = false;
    private BluetoothEnabledHander mBluetoothEnabledHandler;
    private EnabledBluetoothThread mEnabledBluetoothThread;
    public MonitorMeterConnectionService mMonitorMeterConnectionService;
    /**
     * Set by the polling thread once it sees the adapter off. It stays true until
     * initEnableBTFlags runs, so after Bluetooth comes back on, every poll posts a listen-mode
     * message.
     */
    private boolean mSwitchToListenMode;
    private TabHost mTabHost;
    private TabManager mTabManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
            UpdatePreferece();
            findViews();
            // Tabs must exist before the code below, because the restore branch and TabManager's
            // listener both depend on mTabManager.
            setTabs();
            ServiceUtils.startService(this, MonitorMeterConnectionService.class);
            // Throws NotSupportBluetoothException when the device has no adapter, which skips
            // mSupportBT, handler creation and tab restore below.
            mLocalBluetoothAdapter = BluetoothUtil.getBluetoothAdapter();
            mSupportBT = true;
            mBluetoothEnabledHandler = new BluetoothEnabledHander(this);
            // On recreation the saved tab is selected again, and its fragment is removed and
            // rebuilt because resetTabFragment is true.
            if (savedInstanceState != null)
            {
                String tabId = savedInstanceState.getString(TAB);
                boolean resetTabFragment = true;
                mTabManager.forceRefreshTab(tabId, resetTabFragment);
            }
        }
        catch (NotSupportBluetoothException e)
        {
            mSupportBT = false;
            // Tells the user Bluetooth is unsupported. onStop dismisses it by the same tag.
            DialogFragment dialogFragment = AlertDialogFragment.newInstance();
            dialogFragment.show(getSupportFragmentManager(), "FRAGMENT_ALERT_DIALOG");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
        case REQUEST_ENABLE_BT:
            // Clearing this lets the polling thread post another request on a later pass.
            shownEnableBTRequest = false;
            if (resultCode == Activity.RESULT_OK)
            {
                mRequestCancel = false;
                // When the request came through the manual-import path, only the flag is consumed
                // here, and no connection setup or listen switch runs.
                if (!sCallFromManualImportEnabledBtRequest)
                {
                    setupAndroidBluetoothConnection();
                    switchToListenMode();
                }
                else sCallFromManualImportEnabledBtRequest = false;
            }
            else
            {
                Log.d(TAG, "BT not enabled");
                // A refusal sets both flags so the thread stops prompting until onStart calls
                // initEnableBTFlags.
                mRequestCancel = true;
                mEnabledBtRequest = false;
                sCallFromManualImportEnabledBtRequest = false;
            }
            break;
        default:
            break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent calls, such as those in
        // navigationOrForceRefresTab and findTabHomeKey, read the new extras.
        setIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        String tabId = mTabHost.getCurrentTabTag();
        // onCreate reads this tag back to restore the same tab.
        outState.putString(TAB, tabId);
    }

    @Override
    public void onBackPressed()
    {
        String tabTag = mTabHost.getCurrentTabTag();
        // Back is routed by the visible tab. When the diary stack fragment is not found, nothing
        // further happens here.
        if ("TAB_DIARY".equals(tabTag))
        {
        	Fragment fragment = getSupportFragmentManager().findFragmentByTag("FRAGMENT_DIARY_STACK");
    		if (fragment != null)
    		{
    			FragmentManager fm = fragment.getChildFragmentManager();
    			int backStackCount = fm.getBackStackEntryCount();
    			if (backStackCount > 0)
    			{
	    			Fragment currentVisibleFragment = fm.findFragmentByTag("FRAGMENT_DIARY_EDIT");
	    			// With entries on the diary's child back stack and the edit fragment present,
	    			// the edit fragment handles back itself instead of the activity finishing.
	    			if (currentVisibleFragment != null) ((DiaryEditFragment) currentVisibleFragment).onBackPressedProcess();
	    			else super.onBackPressed();
    			}
    			else super.onBackPressed();
    		}
        }
        else if ("TAB_SETTING".equals(tabTag))
        {
        	SettingFragment fragment = (SettingFragment)getSupportFragmentManager().findFragmentByTag("FRAGMENT_SETTING");
        	if(fragment != null)
        	{
        		// With unsaved changes and no alert shown yet, the setting fragment runs its
        		// leave-page handling with LeavePageState.Back instead of finishing.
        		if(!fragment.mAfterShowAlertDialogFlag && fragment.isModify())
        			fragment.onBackPressed(TDLinkEnum.LeavePageState.Back, null);
        		else
        			super.onBackPressed();
        	}
        	else
        	{
        		super.onBackPressed();
        	}
        }
        else super.onBackPressed();
    }

    @Override
    protected void onStart()
    {
    	Log.i("MainActivity","xxx:99");
        super.onStart();
        // Runs before onResume starts the polling thread, so the flags are reset before any poll
        // reads them.
        bindService();
        initEnableBTFlags();
        navigationOrForceRefresTab();
    }

    @Override
    protected synchronized void onResume()
    {
        super.onResume();

        sOnResume = true;
        // Keeps prompting disabled after a refusal while returning from the system dialog, which
        // resumes this activity again.
        if (!mRequestCancel) mEnabledBtRequest = true;
        else mEnabledBtRequest = false;
        // onStop nulls the thread, so each resume after a stop starts a new one, and a second
        // onResume without a stop reuses the running thread.
        if (mEnabledBluetoothThread == null)
        {
            mEnabledBluetoothThread = new EnabledBluetoothThread();
            mEnabledBluetoothThread.start();
        }
        // Binding is asynchronous, so on the first resume the service may not be connected yet and
        // these calls do nothing. The handler's later listen-mode message covers that case.
        setupAndroidBluetoothConnection();

        switchToListenMode();
    }

    @Override
    public synchronized void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        sOnResume = false;
        // Dismisses the unsupported-Bluetooth alert, if showing, when the screen leaves view.
        GuiUtils.dismissDialogFragment(getSupportFragmentManager(), "FRAGMENT_ALERT_DIALOG");
        mTabManager.processDemo.stopProcessDemo();
        // Unbinding does not clear mMonitorMeterConnectionService; only onServiceDisconnected
        // does. The reference below is therefore still set after unbinding.
        unbindService();
        initEnableBTFlags();
        // The thread is interrupted and the reference dropped, so it stops even when the activity
        // resumes again within its sleep.
        stopEnableBluetoothThread();
        resetTab();
        // While ImportActivity.sStartImport is set, the service's listen mode and connection are
        // left untouched.
        if (mMonitorMeterConnectionService != null && !ImportActivity.sStartImport)
        {
            mMonitorMeterConnectionService.pauseListenMode();
            // The LE disconnect is only tried on devices reporting the BLE feature, and only when
            // a connection exists and its getState() returns 3.
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))  //ble
            {
                if(mMonitorMeterConnectionService.getMeterConnection()!=null && mMonitorMeterConnectionService.getMeterConnection().getState()==3)
                mMonitorMeterConnectionService.getMeterConnection().LeDisconnect();
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        GuiUtils.logoutFacebook(this);
    }

    /**
     * Empty implementation of OnChangeFragmentListener. Tab fragments change through TabManager.
     */
    @Override
    public void changeFragment(String fragmentTag, String title, Bundle args, boolean isAddToBackStack)
    {
    }

    @Override
    public void OnManualImportClicked(String macAddress)
    {
        // Because mBound is set at bind time, this opens ImportActivity with the given address
        // even before the service connection arrives.
        if (mBound) goToImportActivity(macAddress, false);
    }

    private void findViews()
    {
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
    }

    private void bindService()
    {
        Intent intent = new Intent(this, MonitorMeterConnectionService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running.
        bindService(intent, mMonitorMeterConnectionServiceConnection, BIND_AUTO_CREATE);
        // Set before the connection callback, so the service field can still be null. Every caller
        // of the service checks both.
        mBound = true;
    }

    private void unbindService()
    {
        // The guard avoids unbinding twice, which the platform rejects with
        // IllegalArgumentException.
        if (mBound)
        {
            unbindService(mMonitorMeterConnectionServiceConnection);
            mBound = false;
        }
    }

    private void UpdatePreferece()
    {
        DbHelper mDbHelper = DbHelper.getDbHelper(this);
        SQLiteDatabase mDb = mDbHelper.openDb();
        // The stored DEMO_MODE value (default false) comes back as an Object and is parsed through
        // toString. Any text other than "true", in any case, gives false.
        boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(this, "DEMO_MODE", false)
                .toString()).booleanValue();
        // The demo flag selects which settings SettingService writes into preferences for this
        // activity.
        SettingService mSettingService = SettingService.newInstance(mDb, isDemo);
        mSettingService.updateSettingConfigToPreference(this);
    }

    private void initEnableBTFlags()
    {
        // Restores the defaults: prompting allowed, no dialog showing, no pending listen switch
        // and no remembered refusal. Called from both onStart and onStop.
        mEnabledBtRequest = true;
        sCallFromManualImportEnabledBtRequest = false;
        shownEnableBTRequest = false;
        mSwitchToListenMode = false;
        mRequestCancel = false;
    }

    public ProcessDemo getProcessDemo()
    {
        return mTabManager.processDemo;
    }

    public void afterUpdatedDemoData()
    {
        boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(this, "DEMO_MODE", false)
                .toString()).booleanValue();
        // Only in demo mode, and only for the diary or progress tab, the current tab is rebuilt in
        // place. Its fragment is kept because resetTabFragment is false, and onTabChanged runs
        // again.
        if (isDemo)
        {
            String tabTag = mTabHost.getCurrentTabTag();
            if ("TAB_DIARY".equals(tabTag) || "TAB_PROGRESS".equals(tabTag)) mTabManager.forceRefreshTab(tabTag, false);
        }
    }

    private void goToImportActivity(String macAddress, boolean startByListenMode)
    {
        Intent i = new Intent(this, ImportActivity.class);
        // The extras tell ImportActivity which meter to use. The navigation path passes a null
        // address.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        i.putExtra("METER_MAC_ADDRESS", macAddress);
        i.putExtra("START_IMPORT_BY_LISTEN_MODE", startByListenMode);
        startActivity(i);
    }

    private void goToUploadActivity()
    {
        Intent i = new Intent(this, UploadActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(i);
    }

    /**
     * Both helpers need the connected service instance, not just the bind flag.
     */
    private void setupAndroidBluetoothConnection()
    {
        if (mBound && mMonitorMeterConnectionService != null) mMonitorMeterConnectionService.setupAndroidBluetoothConnection();
    }

    private void switchToListenMode()
    {
        if (mBound && mMonitorMeterConnectionService != null) mMonitorMeterConnectionService.switchToListenMode();
    }

    private void stopEnableBluetoothThread()
    {
        if (mEnabledBluetoothThread != null)
        {
            mEnabledBluetoothThread.interrupt();
            mEnabledBluetoothThread = null;
        }
    }

    private void setTabHome()
    {
        // The home tab has two candidate fragments. findTabHomeKey picks one on each change, and
        // each map is keyed by the same key, which is also the fragment tag.
        Map<String, String> fragTagMap = new HashMap<String, String>();
        fragTagMap.put("FRAGMENT_NO_DATA", "FRAGMENT_NO_DATA");
        fragTagMap.put("FRAGMENT_HOME", "FRAGMENT_HOME");
        Map<String, Class<?>> classMap = new HashMap<String, Class<?>>();
        classMap.put("FRAGMENT_NO_DATA", NoDataFragment.class);
        classMap.put("FRAGMENT_HOME", HomeFragment.class);
        Map<String, Bundle> argsMap = new HashMap<String, Bundle>();
        // A null Bundle instantiates the fragment without arguments.
        argsMap.put("FRAGMENT_NO_DATA", null);
        argsMap.put("FRAGMENT_HOME", null);
        mTabManager.addTab(mTabHost, "TAB_HOME", fragTagMap, classMap, argsMap);
    }

    private void setTabDiary()
    {
        Map<String, String> fragTagMap = new HashMap<String, String>();
        fragTagMap.put("FRAGMENT_DIARY_STACK", "FRAGMENT_DIARY_STACK");
        Map<String, Class<?>> classMap = new HashMap<String, Class<?>>();
        classMap.put("FRAGMENT_DIARY_STACK", DiaryStackFragment.class);
        Map<String, Bundle> argsMap = new HashMap<String, Bundle>();
        argsMap.put("FRAGMENT_DIARY_STACK", null);
        mTabManager.addTab(mTabHost, "TAB_DIARY", fragTagMap, classMap, argsMap);
    }

    private void setTabProgress()
    {
        Map<String, String> fragTagMap = new HashMap<String, String>();
        fragTagMap.put("FRAGMENT_PROGRESS", "FRAGMENT_PROGRESS");
        Map<String, Class<?>> classMap = new HashMap<String, Class<?>>();
        classMap.put("FRAGMENT_PROGRESS", ProgressFragment.class);
        Map<String, Bundle> argsMap = new HashMap<String, Bundle>();
        argsMap.put("FRAGMENT_PROGRESS", null);
        mTabManager.addTab(mTabHost, "TAB_PROGRESS", fragTagMap, classMap, argsMap);
    }

    private void setTabSetting()
    {
        Map<String, String> fragTagMap = new HashMap<String, String>();
        fragTagMap.put("FRAGMENT_SETTING", "FRAGMENT_SETTING");
        Map<String, Class<?>> classMap = new HashMap<String, Class<?>>();
        classMap.put("FRAGMENT_SETTING", SettingFragment.class);
        Map<String, Bundle> argsMap = new HashMap<String, Bundle>();
        argsMap.put("FRAGMENT_SETTING", null);
        mTabManager.addTab(mTabHost, "TAB_SETTING", fragTagMap, classMap, argsMap);
    }

    private void setTabs()
    {
        // setup() is required before adding tabs to a TabHost that is not hosted by a TabActivity.
        mTabHost.setup();
        mTabManager = new TabManager(this, mTabHost, R.id.realtabcontent);
        // This order fixes the tab widget's child indices 0 to 3, which onTouch maps back to tags.
        setTabHome();
        setTabDiary();
        setTabProgress();
        setTabSetting();
    }

    private void resetTab()
    {
        String tabTag = mTabHost.getCurrentTabTag();
        mTabManager.resetTabFragment(tabTag);
    }

    public void changeTab(String tag)
    {
        // Callable before findViews has run, in which case it does nothing.
        if (mTabHost != null) mTabHost.setCurrentTabByTag(tag);
    }

    public void setTabBarVisible(int visibility)
    {
        if (mTabHost != null) mTabHost.getTabWidget().setVisibility(visibility);
    }

    public TabHost getTabBar()
    {
        return mTabHost;
    }

    public void navigationOrForceRefresTab()
    {
        // Handles the cases in priority order: return from import, running import, return from
        // upload, running upload, then a plain refresh of the current tab.
        boolean isBackFromImportActiviy = getIntent().getBooleanExtra("BACK_FROM_IMPORT_ACTIVITY", false);
        boolean isBackFromUploadActiviy = getIntent().getBooleanExtra("BACK_FROM_UPLOAD_ACTIVITY", false);
        if (isBackFromImportActiviy)
        {
            // A finished import state is reset to 0, so a later return does not see it as finished
            // again.
            if (ImportMeterRecordService.sLastState == ImportMeterRecordService.MESSAGE_STATE_FINISH_IMPORT) ImportMeterRecordService.sLastState = 0;
            mTabManager.forceRefreshTab("TAB_HOME", false);
            // Cleared only after forceRefreshTab. onTabChanged runs synchronously inside it and
            // still reads this extra as true, so leaving the setting tab skips its confirmation.
            getIntent().putExtra("BACK_FROM_IMPORT_ACTIVITY", false);
        }
        else if (ImportActivity.sStartImport) goToImportActivity(null, false);
        else if (isBackFromUploadActiviy)
        {
            // Example: a state of 0 or a finished or done upload state shows home. Any other
            // nonzero state reopens the setting tab. The extras are reset first, so the next
            // onStart does not repeat this.
            int lastState = getIntent().getIntExtra("UPLOAD_LAST_STATE", 0);
            getIntent().putExtra("BACK_FROM_UPLOAD_ACTIVITY", false);
            getIntent().putExtra("UPLOAD_LAST_STATE", 0);
            if (lastState != UploadRecordService.MESSAGE_STATE_FINISH_UPLOAD && lastState != UploadRecordService.MESSAGE_STATE_UPLOAD_DONE && lastState != 0) mTabManager.forceRefreshTab("TAB_SETTING", false);
            else mTabManager.forceRefreshTab("TAB_HOME", false);
        }
        else if (UploadActivity.sStartUpload) goToUploadActivity();
        else
        {
            // The default path re-runs onTabChanged for the current tab without recreating its
            // fragment.
            String tabId = mTabHost.getCurrentTabTag();
            boolean resetTabFragment = false;
            mTabManager.forceRefreshTab(tabId, resetTabFragment);
        }
    }

    /**
     * Maps each tab tag to a TabInfo and keeps only one tab's fragment attached in the container.
     * mForceRefresh lets a refresh rebuild the current tab even when the selection does not
     * change.
     */
    public static class TabManager implements TabHost.OnTabChangeListener, View.OnTouchListener
    {
        private final HashMap<String, TabInfo> mTabs = new HashMap<String, TabInfo>();
        private final FragmentActivity mActivity;
        private final int mContainerId;
        private final TabHost mTabHost;
        /**
         * The tab whose fragment is attached, null until the first onTabChanged.
         */
        TabInfo mLastTab;
        private SQLiteDatabase mDb;
        private DbHelper mDbHelper;
        private DataService mDataService;
        /**
         * True only for the duration of forceRefreshTab.
         */
        private boolean mForceRefresh = false;
        public ProcessDemo processDemo;

        public TabManager(FragmentActivity activity, TabHost tabHost, int containerId)
        {
            mActivity = activity;
            mTabHost = tabHost;
            mContainerId = containerId;
            setInstance();
            // Registered before any tab is added, because adding the first tab selects it and
            // calls onTabChanged.
            mTabHost.setOnTabChangedListener(this);
            processDemo = new ProcessDemo(mActivity);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Only the press on an already selected diary tab does anything here: it pops the
            // diary's child back stack to its root. Returns false so the widget still handles the
            // click.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                int idx = mTabHost.getTabWidget().indexOfChild(v);
                String tag;
                switch (idx)
                {
                // Indices follow the order of setTabs. Any index above 2 is treated as the setting
                // tab.
                case 0:
                    tag = "TAB_HOME";
                    break;
                case 1:
                    tag = "TAB_DIARY";
                    break;
                case 2:
                    tag = "TAB_PROGRESS";
                    break;
                default:
                    tag = "TAB_SETTING";
                    break;
                }
                TabInfo newTab = mTabs.get(tag);
                if (mLastTab == newTab)
                {
                    if (tag.equals("TAB_DIARY"))
                    {
                        FragmentManager fm = mLastTab.fragment.getChildFragmentManager();
                        clearFragmentBackStack(fm, false);
                    }
                    else if (tag.equals("TAB_SETTING"))
                    {
                        // do nothing
                    }
                    else if (tag.equals("TAB_PROGRESS"))
                    {
                        // do nothing
                    }
                }
            }
            return false;
        }

        @Override
        public void onTabChanged(String tabId)
        {
            TabInfo newTab = mTabs.get(tabId);
            // Reselecting the same tab skips the transaction unless a refresh is forced. The first
            // call always proceeds, since mLastTab is null.
            if (mLastTab != newTab || mForceRefresh)
            {
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                if (mLastTab != null && mLastTab.fragment != null)
                {
                    // Leaving the diary tab queues pops of its whole child back stack.
                    if (needClearBackStack())
                    {
                        FragmentManager fm = mLastTab.fragment.getChildFragmentManager();
                        clearFragmentBackStack(fm, false);
                    }

                    if(mLastTab.tag.equals("TAB_SETTING"))
                    {
                    	// The setting fragment is detached without a prompt when returning from
                    	// import or when its alert has already been shown.
                    	if((tabId != mLastTab.tag) )
                    	{
                    		SettingFragment fragment = (SettingFragment)mActivity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SETTING");
                    		if(fragment != null)
        		        	{
                    			boolean isBackFromImportActiviy = mActivity.getIntent().getBooleanExtra("BACK_FROM_IMPORT_ACTIVITY", false);
                    			if(!isBackFromImportActiviy)
                    			{
                    				if(!fragment.mAfterShowAlertDialogFlag)
                    				{
	    		        				// let the setting page confirm leaving before switching tabs
	    		        				mTabHost.setCurrentTabByTag("TAB_SETTING");
	    		        				fragment.onBackPressed(TDLinkEnum.LeavePageState.Tab, tabId);
	    		        				// Returns without committing, so the built transaction is
	    		        				// dropped and mLastTab stays on setting. The nested
	    		        				// setCurrentTabByTag call above has already re-entered
	    		        				// onTabChanged and started the demo process.
	    		        				return;
                    				}
                    				else
                    				{
                    					ft.detach(mLastTab.fragment);
                    				}
                    			}
                    			else
                    			{
                    				ft.detach(mLastTab.fragment);
                    			}
				        	}
                    	}
                    }
                    else
                    {
                    	ft.detach(mLastTab.fragment);
                    }
                }
                String key = "";
                // For home, findTabHomeKey may also queue removal of the wrong home fragment on ft
                // and null it, so it is recreated below.
                if ("TAB_HOME".equals(tabId)) key = findTabHomeKey(newTab, ft, tabId);
                else if ("TAB_DIARY".equals(tabId)) key = "FRAGMENT_DIARY_STACK";
                else if ("TAB_PROGRESS".equals(tabId)) key = "FRAGMENT_PROGRESS";
                else if ("TAB_SETTING".equals(tabId)) key = "FRAGMENT_SETTING";
                if (newTab.fragment == null)
                {
                    // A fragment is created from the class and arguments for the key and added
                    // under that key's tag, which later findFragmentByTag calls rely on.
                    newTab.fragment = Fragment.instantiate(mActivity, newTab.clssMap.get(key).getName(), newTab.argsMap.get(key));
                    ft.add(mContainerId, newTab.fragment, newTab.tagMap.get(key));
                }
                else
                {
                    ft.attach(newTab.fragment);
                }
                mLastTab = newTab;
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // Unlike commit, this does not throw if the activity's state was already saved.
                // The change is then missing from that saved state.
                ft.commitAllowingStateLoss();
                // Runs the transaction now so the new fragment exists for lookups that follow in
                // the same call.
                mActivity.getSupportFragmentManager().executePendingTransactions();
            }
            // Runs on every call, including reselecting the same tab.
            processDemo.startProcessDemo();
        }

        private void setInstance()
        {
            mDbHelper = DbHelper.getDbHelper(mActivity);
            mDb = mDbHelper.openDb();
            boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "DEMO_MODE", false)
                    .toString()).booleanValue();
            mDataService = DataService.newInstance(mDb, isDemo);
        }

        public void addTab(TabHost tabHost, String tabTag, Map<String, String> tags, Map<String, Class<?>> clss, Map<String, Bundle> args)
        {
            // The indicator carries the tab's title and icon. The dummy factory supplies empty
            // content, because the real view is the fragment in the container.
            TabHost.TabSpec spec = tabHost.newTabSpec(tabTag);
            spec.setIndicator(createTabIndicator(tabTag));
            spec.setContent(new DummyTabFactory(mActivity));
            TabInfo info = new TabInfo(args, clss, tags, tabTag);
            // Fragments restored by the framework under this tab's tags are detached, so only
            // onTabChanged attaches them. info.fragment keeps the lookup for the last key visited,
            // which for a one-key tab is the tab's own fragment.
            for (String key : tags.keySet())
            {
                info.fragment = mActivity.getSupportFragmentManager().findFragmentByTag(tags.get(key));
                if (info.fragment != null && !info.fragment.isDetached())
                {
                    FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                    ft.detach(info.fragment);
                    ft.commit();
                }
            }
            // Stored before tabHost.addTab, because adding the first tab calls onTabChanged, which
            // looks the TabInfo up.
            mTabs.put(tabTag, info);
            tabHost.addTab(spec);
            // The widget just added is the last child, so each tab gets this touch listener at its
            // own index.
            tabHost.getTabWidget().getChildAt(tabHost.getTabWidget().getChildCount() - 1).setOnTouchListener(this);
        }

        private String findTabHomeKey(TabInfo newTab, FragmentTransaction ft, String tabId)
        {
            String key;
            // A finished or successful import shows FRAGMENT_HOME and clears the extras. Later
            // visits pick FRAGMENT_NO_DATA until a new intent sets the state again.
            int lastState = mActivity.getIntent().getIntExtra("IMPORT_LAST_STATE", 0);
            if (lastState == ImportMeterRecordService.MESSAGE_STATE_FINISH_IMPORT || lastState == ImportMeterRecordService.MESSAGE_STATE_IMPORT_SUCCESSFUL)
            {
                mActivity.getIntent().putExtra("IMPORT_LAST_STATE", 0);
                mActivity.getIntent().putExtra("IS_KNV", false);
                key = "FRAGMENT_HOME";
            }
            else
            {
                key = "FRAGMENT_NO_DATA";
            }
            // Example: key FRAGMENT_HOME while a NoDataFragment is held, so that fragment is
            // removed on ft and nulled, and onTabChanged instantiates HomeFragment.
            if (newTab != null && newTab.fragment != null)
            {
                if (key.equals("FRAGMENT_HOME") && (newTab.fragment instanceof NoDataFragment)) resetFragment(newTab, ft);
                else if (key.equals("FRAGMENT_NO_DATA") && (newTab.fragment instanceof HomeFragment)) resetFragment(newTab, ft);
            }
            return key;
        }

        private void clearFragmentBackStack(FragmentManager fm, boolean executePendingTransactions)
        {
            // Pops are queued, so every entry id is read before any pop runs.
            // POP_BACK_STACK_INCLUSIVE pops each entry along with everything above it. Both
            // callers pass false, so the pops run with the next executed transaction.
            int backStackCount = fm.getBackStackEntryCount();
            for (int i = 0; i < backStackCount; i++)
            {
                int backStackId = fm.getBackStackEntryAt(i).getId();
                fm.popBackStack(backStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            if (executePendingTransactions) fm.executePendingTransactions();
        }

        private View createTabIndicator(String tag)
        {
            // Inflated without a parent. The tab widget becomes its parent when the spec is added.
            View tabIndicator = LayoutInflater.from(mActivity).inflate(R.layout.tab_indicator, null);
            int titleResId = 0;
            int drawableResId = 0;
            if ("TAB_HOME".equals(tag))
            {
                titleResId = R.string.tab_home;
                drawableResId = R.drawable.tab_home;
            }
            else if ("TAB_DIARY".equals(tag))
            {
                titleResId = R.string.tab_diary;
                drawableResId = R.drawable.tab_diary;
            }
            else if ("TAB_PROGRESS".equals(tag))
            {
                titleResId = R.string.tab_progress;
                drawableResId = R.drawable.tab_progress;
            }
            else if ("TAB_SETTING".equals(tag))
            {
                titleResId = R.string.tab_setting;
                drawableResId = R.drawable.tab_setting;
            }
            TextView tabTitle = (TextView) tabIndicator.findViewById(R.id.title);
            tabTitle.setText(titleResId);
            ImageView tabIcon = (ImageView) tabIndicator.findViewById(R.id.icon);
            tabIcon.setImageResource(drawableResId);
            return tabIndicator;
        }

        private void forceRefreshTab(String tabId, boolean resetTabFragment)
        {
            // Forces onTabChanged to rebuild even when the tab is already current.
            mForceRefresh = true;
            // The old fragment is removed and executed at once, so onTabChanged sees a null
            // fragment and creates a new instance.
            if (resetTabFragment && mTabs.get(tabId).fragment != null)
            {
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                ft.remove(mTabs.get(tabId).fragment);
                mTabs.get(tabId).fragment = null;
                ft.commit();
                mActivity.getSupportFragmentManager().executePendingTransactions();
            }
            String currentTabTag = mTabHost.getCurrentTabTag();
            // TabHost does not call its listener when the selected tab is already current, so that
            // case calls onTabChanged directly. Example: restoring TAB_DIARY while TAB_HOME is
            // shown goes through setCurrentTabByTag instead.
            if (tabId.equals(currentTabTag)) onTabChanged(tabId);
            else mTabHost.setCurrentTabByTag(tabId);
            mForceRefresh = false;
        }

        private boolean needClearBackStack()
        {
            // Only the diary tab keeps a child back stack that is cleared on leaving.
            return "TAB_DIARY".equals(mLastTab.tag);
        }

        private void resetFragment(TabInfo tabInfo, FragmentTransaction ft)
        {
            // Removal is queued on the caller's transaction. Nulling the field makes onTabChanged
            // instantiate a replacement.
            ft.remove(tabInfo.fragment);
            tabInfo.fragment = null;
        }

        private void resetTabFragment(String tabTag)
        {
            if ("TAB_HOME".equals(tabTag) || "TAB_DIARY".equals(tabTag) || "TAB_PROGRESS".equals(tabTag))
            {
                // do nothing
            }
            else if ("TAB_SETTING".equals(tabTag))
            {
                // do nothing
            }
        }

        /**
         * Per-tab record: class, arguments and fragment tag keyed by fragment key, the tab tag,
         * and the fragment currently owned, which is null until created or after a reset.
         */
        static final class TabInfo
        {
            private final Map<String, Bundle> argsMap;
            private final Map<String, Class<?>> clssMap;
            private final Map<String, String> tagMap;
            private String tag;
            private Fragment fragment;

            public TabInfo(Map<String, Bundle> args, Map<String, Class<?>> clss, Map<String, String> tags, String tag)
            {
                argsMap = args;
                clssMap = clss;
                tagMap = tags;
                this.tag = tag;
            }
        }

        static class DummyTabFactory implements TabHost.TabContentFactory
        {
            private final Context mContext;

            public DummyTabFactory(Context context)
            {
                mContext = context;
            }

            @Override
            public View createTabContent(String tag)
            {
                // A zero-size placeholder, since tab content is drawn by fragments in the
                // container.
                View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }
    }

    /**
     * Alert shown by onCreate when no Bluetooth adapter exists. The OK button's empty listener
     * only lets the dialog dismiss.
     */
    static class AlertDialogFragment extends DialogFragment
    {
        private AlertDialogFragment()
        {
        }

        static AlertDialogFragment newInstance()
        {
            return new AlertDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.confirm).setMessage(R.string.android_device_not_support_bluetooth)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                        }
                    });
            return builder.create();
        }
    }

    /**
     * An inner class, so it reads the activity's flags and adapter directly from the background
     * thread.
     */
    private class EnabledBluetoothThread extends Thread
    {
        public void run()
        {
            try
            {
                // Polls the adapter once a second while the activity is resumed. The loop ends when
                // onStop interrupts it or clears sOnResume. If Bluetooth is unsupported it exits at
                // once, so the handler that onCreate skips creating is never used.
                while (sOnResume && mSupportBT)
                {
                    if (!mLocalBluetoothAdapter.isEnabled())
                    {
                        // Posts a request only when prompting is allowed and no dialog is open,
                        // and marks a pending listen switch for when the adapter is seen on again.
                        if ((mEnabledBtRequest || sCallFromManualImportEnabledBtRequest) && !shownEnableBTRequest) mBluetoothEnabledHandler
                                .sendEmptyMessage(MESSAGE_ENABLE_BT_REQUEST);
                        mSwitchToListenMode = true;
                    }
                    else if (mSwitchToListenMode) mBluetoothEnabledHandler.sendEmptyMessage(MESSAGE_ENABLE_BT_MANUAL);
                    Thread.sleep(1000);
                }
            }
            catch (InterruptedException e)
            {
                // An interrupt from stopEnableBluetoothThread during the sleep ends the thread
                // here.
                Log.d(TAG, "EnabledBluetoothThread sleep fail");
            }
        }
    }

    private static class BluetoothEnabledHander extends Handler
    {
        /**
         * A weak reference, so queued messages do not keep a finished activity alive.
         */
        private final WeakReference<MainActivity> mActivity;

        public BluetoothEnabledHander(MainActivity activity)
        {
            mActivity = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            MainActivity activity = mActivity.get();
            if (activity != null)
            {
                switch (msg.what)
                {
                case MESSAGE_ENABLE_BT_REQUEST:
                    // Checked again on the main thread, because the poller can post more requests
                    // before the first one is handled.
                    if (!activity.shownEnableBTRequest)
                    {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        activity.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                        // Set right after launching, so later queued requests are dropped.
                        activity.shownEnableBTRequest = true;
                    }
                    break;
                case MESSAGE_ENABLE_BT_MANUAL:
                    // Skips the listen switch once onStop has cleared sOnResume.
                    if (sOnResume) activity.switchToListenMode();
                    break;
                default:
                    break;
                }
            }
        }
    }

    private ServiceConnection mMonitorMeterConnectionServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cast to LocalBinder only holds when the service runs in this process.
            MonitorMeterConnectionService.LocalBinder binder = (MonitorMeterConnectionService.LocalBinder) service;
            mMonitorMeterConnectionService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Called when the service connection is lost unexpectedly, not on unbindService, so
            // this is the only place the reference is cleared.
            mMonitorMeterConnectionService = null;
            mBound = false;
        }
    };
}
