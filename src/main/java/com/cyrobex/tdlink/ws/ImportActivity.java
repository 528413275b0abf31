/*
 * Hosts the import screen. On creation it cancels the import notification, keeps the screen on and
 * shows ImportFragment under the tag "FRAGMENT_IMPORT_DIALOG". On start it binds
 * MonitorMeterConnectionService, using the meter address and mode flags from the launching intent.
 * When the binding delivers the service, startImportProcess passes those values to the fragment's
 * startImport, but only if the service already holds a meter connection. The fragment reports back
 * through the OnImportListener methods. onImportFinished clears ImportMeterRecordService's saved
 * state, unbinds and opens MainActivity with the last state. Static flags expose whether an import
 * is running and whether the activity is resumed.
 */
package com.cyrobex.tdlink.ws;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.cyrobex.interfaces.OnImportListener;
import com.cyrobex.tdlink.ws.fragment.ImportFragment;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;

public class ImportActivity extends FragmentActivity implements OnImportListener {
    private static final String TAG = "ImportActivity";

    /**
     * Set to true by onImportStarted and to false by onImportFinished; because it is static, other
     * code can read it without an instance.
     */
    public static boolean sStartImport;
    /**
     * True only between onResume and the next onStop; onCreate also resets it to false.
     */
    public static boolean sOnResume;

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected.
     */
    private MonitorMeterConnectionService mMonitorMeterConnectionService;
    /**
     * The address and the three mode flags below are read from the intent extras in onCreate and
     * onStart, and are passed unchanged to the fragment.
     */
    private String mMACAddress;
    private boolean mStartByListenMode;
    /**
     * Guards unbindService, so each bind request is released at most once.
     */
    private boolean mBound = false;
    private boolean mBLEMode;
    private boolean mIsKNV;

    @Override
    public AndroidBluetoothConnection getMeterConnection() {
        AndroidBluetoothConnection meterConnection = null;

        if (mBound && mMonitorMeterConnectionService != null) {
            meterConnection = mMonitorMeterConnectionService.getMeterConnection();
        }

        return meterConnection;
    }

    // Service connection to monitor the connection to the meter
    private ServiceConnection mMonitorMeterConnectionServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            MonitorMeterConnectionService.LocalBinder binder = (MonitorMeterConnectionService.LocalBinder) service;
            mMonitorMeterConnectionService = binder.getService();

            mBound = true;

            // The import starts here rather than in onStart, because only at this point does the
            // service instance exist for startImportProcess to use.
            startImportProcess();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // After the connection to the service is lost, clearing mBound makes a later
            // unbindService do nothing.
            mMonitorMeterConnectionService = null;
            mBound = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sOnResume = false;
        cancelNotification();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Relaunched by ImportMeterRecordService: if it reports the finish state,
            // onImportFinished opens MainActivity and finishes this activity at once. The rest of
            // onCreate still runs.
            boolean isStartByImportervice =  bundle.getBoolean(
                    "START_BY_IMPORT_SERVICE", false);
            if (isStartByImportervice) {
                int state = bundle.getInt("STATE", 0);
                if (state == ImportMeterRecordService.MESSAGE_STATE_FINISH_IMPORT) {
                    onImportFinished();
                }
            }
        }

        setContentView(R.layout.fragment_stack);
        // Keeps the display on during the import; clearKeepScreenOnFlag removes this on an alert
        // or on stop.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A fragment already registered under this tag is attached again instead of a second one
        // being added.
        Fragment frag = getSupportFragmentManager().findFragmentByTag("FRAGMENT_IMPORT_DIALOG");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if (frag == null) {
            Fragment newFragment;

            // The extras are read here only when a new fragment is created; onStart reads the same
            // keys again each time the activity starts.
            boolean stackFail = getIntent().getExtras().getBoolean(
                    "BLUETOOTH_STACK_FAIL");
            mMACAddress = getIntent().getExtras().getString(
                    "METER_MAC_ADDRESS");
            mStartByListenMode = getIntent().getExtras().getBoolean("START_IMPORT_BY_LISTEN_MODE");
            mBLEMode = getIntent().getExtras().getBoolean("BLE_MODE");
            mIsKNV = getIntent().getExtras().getBoolean("IS_KNV");

            newFragment = ImportFragment.newInstance(mMACAddress, mStartByListenMode, mBLEMode,
                    stackFail, mIsKNV);
            ft.add(R.id.fragment_stack, newFragment, "FRAGMENT_IMPORT_DIALOG");
            // Set the transition.
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        } else {
            ft.attach(frag);
        }

        ft.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onImportFinished() {
        sStartImport = false;

        // Need to save the last state in import service in order to further usage
        int lastState = ImportMeterRecordService.sLastState;
        // These static values are reset, so a later import begins with state 0 and an empty
        // message.
        ImportMeterRecordService.sLastState = 0;
        ImportMeterRecordService.sLastMessage = "";
        // Releases the binding before leaving; this does nothing if no bind is pending.
        unbindService();
        cancelNotification();

        Intent intent = new Intent(ImportActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("BACK_FROM_IMPORT_ACTIVITY", true);
        // MainActivity receives the state copied above, because the service's own copy has just
        // been reset to 0.
        intent.putExtra("IMPORT_LAST_STATE", lastState);
        intent.putExtra("IS_KNV", mIsKNV);
        startActivity(intent);
        finish();
    }

    @Override
    public void onImportStarted() {
        sStartImport = true;
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
    }

    @Override
    public void onShowAlertDialog() {
        // While an alert is shown, the screen is allowed to turn off again.
        clearKeepScreenOnFlag();
    }

    @Override
    public void onStop() {
        super.onStop();
        sOnResume = false;
        clearKeepScreenOnFlag();
        // Pairs with the bindService call in onStart, so each start requests a fresh binding.
        unbindService();
    }

    private void bindService() {
        // Bind to the meter connection service
        Intent intent = new Intent(this, MonitorMeterConnectionService.class);
        bindService(intent, mMonitorMeterConnectionServiceConnection, Context.BIND_AUTO_CREATE);
        // This is set at request time, before onServiceConnected runs. getMeterConnection also
        // checks the service instance.
        mBound = true;
    }

    private void cancelNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // cancel matches by id: the id ImportMeterRecordService posts its notification with.
        mNotificationManager.cancel(13872013);
    }

    private void clearKeepScreenOnFlag() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void startImportProcess() {
        if (mBound) {
            AndroidBluetoothConnection meterConnection = mMonitorMeterConnectionService.getMeterConnection();
            // A null connection means the service has no meter link yet; in that case no import
            // starts.
            if (meterConnection != null) {
                Fragment frag = getSupportFragmentManager().findFragmentByTag("FRAGMENT_IMPORT_DIALOG");
                // onCreate adds an ImportFragment under this tag, which is what the cast below
                // relies on.
                if (frag != null) {
                    ((ImportFragment) (frag)).startImport(mMACAddress, mStartByListenMode, mBLEMode, mIsKNV);
                }
            }
        }
    }

    private void unbindService() {
        // mBound means binding was requested; it is released even before onServiceConnected has
        // supplied the service.
        if (mBound) {
            unbindService(mMonitorMeterConnectionServiceConnection);
            mBound = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        sOnResume = true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // If there are no extras, nothing is bound here, so no import starts.
        Bundle bundle = this.getIntent().getExtras();

        if (bundle != null) {
            mMACAddress = getIntent().getExtras().getString(
                    "METER_MAC_ADDRESS");
            mStartByListenMode = getIntent().getExtras().getBoolean("START_IMPORT_BY_LISTEN_MODE");
            mBLEMode = getIntent().getExtras().getBoolean("BLE_MODE");
            mIsKNV = getIntent().getExtras().getBoolean("IS_KNV");
            // The binding completes asynchronously; the import then begins from
            // onServiceConnected.
            bindService();
        }
    }
}
