package com.cyrobex.tdlink.ws.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.cyrobex.interfaces.OnManualImportClickListener;
import com.cyrobex.tdlink.ws.MainActivity;
import com.cyrobex.tdlink.ws.R;
import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.exceptions.NotSupportBluetoothException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * @function: A dialog that lists the paired Bluetooth meters for manual import
 *
 */
public class ListViewDialog extends Dialog {
    /**
     * Get Meter List Success
     */
    private static final int MESSAGE_STATE_GET_METER_LIST_SUCCESS = 0;
    /**
     * Get Meter List Fail
     */
    private static final int MESSAGE_STATE_GET_METER_LIST_FAIL = 1;
    /**
     * Not Support Bluetooth
     */
    private static final int MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH = 2;
    /**
     * Please Wait
     */
    private static final int MESSAGE_STATE_PLEASE_WAIT = 3;
    /**
     * No Paired Meter
     */
    private static final int MESSAGE_STATE_NO_PAIRED_METER = 4;

    /**
     * The key of paired meter
     */
    private static final String PAIRED_METER_BUNDLE_KEY = "PAIRED_METER";

    /**
     * The paired devices
     */
    private List<BluetoothDevice> mPairedDevices;

    /**
     * The {@link ListView} of dialog layout
     */
    private ListView mListView = null;

    /**
     * The flag of get paired meter
     */
    public boolean getPairedMeter;

    /**
     * The {@link Button} of cancel dialog layout
     */
    private Button mCancel;

    /**
     * The {@link ProgressDialog} shown while searching the paired meters.
     */
    public ProgressDialog getMeterProgressDialog;

    /**
     * The activity
     */
    private FragmentActivity mActivity;

    /**
     * A constructor
     *
     * @param context The context
     */
    public ListViewDialog(Context context) {
        super(context);
        // The context must be a FragmentActivity. A picked meter also casts it to
        // OnManualImportClickListener, so the activity must implement that too.
        mActivity = (FragmentActivity) context;
    }

    /**
     * @see android.app.Dialog#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * This hook is called whenever the dialog is to be shown.
     * <p />
     * The dialog is only shown after the paired meters have been found.
     */
    @Override
    public void show() {
        // show() runs twice per import. The first call starts the background search without
        // displaying anything. The handler then sets getPairedMeter and calls show() again to
        // display the list. Layout and listeners are set on both passes.
        setContentView(R.layout.listview_dialog);
        findViews();
        setListeners();

        // Without a Bluetooth adapter, show() does nothing at all.
        BluetoothAdapter localBluetoothAdapter = BluetoothUtil.getBluetoothAdapter();

        /* Check local DUT support Bluetooth or not */
        if (localBluetoothAdapter != null) {
            final boolean isEnabled = localBluetoothAdapter.isEnabled();

			/*
             * Check local DUT Bluetooth status is ON or not.
			 * If Bluetooth is ON, then starts Paired Device Dialog.
			 */
            if (!isEnabled) {

                // With Bluetooth off, only this flag is set. No search starts and the dialog is
                // not shown.
                MainActivity.sCallFromManualImportEnabledBtRequest = true;

            } else {
                if (!getPairedMeter) {
                    getPairedMeter = false;
                    searchPairedMeter();
                } else {
                    // The flag is reset before displaying, so the next outside call to show()
                    // starts a fresh search.
                    getPairedMeter = false;
                    super.show();
                }
            }
        }
    }

    /**
     * To find information message text button views
     */
    private void findViews() {
        mListView = (ListView) findViewById(R.id.lv_content);
        mCancel = (Button) findViewById(R.id.btn_cancel);
    }

    /**
     * To set information message listeners
     */
    private void setListeners() {
        mListView.setOnItemClickListener(mListViewOnItemClickListener); // Paired Device Dialog that listen user action on Paired Device Selecting List.

        mCancel.setOnClickListener(mCancelOnClickListener); // Paired Device Dialog that listen user action on Paired Device dialog Cancel Button.
    }

	/* ************************************************************************
     * Listeners
	 * *************************************************************************/

    /**
     * Listening user action on Paired Device Selecting list that is embedded as user interface of Paired Device Dialog.
     */
    private AdapterView.OnItemClickListener mListViewOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            CheckedTextView checkedView = (CheckedTextView) view.findViewById(R.id.ctv_item);

            // The row position indexes mPairedDevices directly, so the rows must stay in the same
            // order as that list.
            BluetoothDevice pairedDevice = mPairedDevices.get(position);
            String macAddress = pairedDevice.getAddress();
            // Empty and "N/A" addresses are not passed on. The dialog closes either way.
            if (!macAddress.equals("N/A") && !TextUtils.isEmpty(macAddress)) {
                OnManualImportClickListener callBack = ((OnManualImportClickListener) mActivity);
                callBack.OnManualImportClicked(macAddress);
            }

            dismiss();
        }
    };

    /**
     * Listening user click Paired Device Dialog Cancel button.
     */
    private View.OnClickListener mCancelOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };

    /**
     * 進入此清單點選即連線輸入，故將列表取消
     */
    private void initValue() {

        if (mListView.getAdapter() != null && mListView.getAdapter().getCount() > 0) {
            mListView.removeAllViews();
        }

        // The rows are built from the paired meters the search kept, and keep the same order.
        List<String> array = new ArrayList<String>();
        for (int i = 0; i < mPairedDevices.size(); i++) {
            BluetoothDevice pairedDevice = mPairedDevices.get(i);
            array.add(pairedDevice.getName());
        }

        // With exactly one paired device, the choice is made without asking. Its address goes
        // straight to the activity and the dialog closes.
        if (array.size() == 1) {
            String macAddress = mPairedDevices.get(0).getAddress();
            if (!macAddress.equals("N/A") && !TextUtils.isEmpty(macAddress)) {
                OnManualImportClickListener callBack = ((OnManualImportClickListener) mActivity);
                callBack.OnManualImportClicked(macAddress);
            }

            dismiss();
        } else {
            ListAdapter adapter = new ListAdapter(getContext(), array);
            mListView.setAdapter(adapter);
            mListView.setSelection(0);
        }
    }

    /**
     * The {@link Thread} of search paired meter
     */
    private SearchPairedMeterThread mSearchPairedMeterThread;

    /**
     * The {@link Handler} receiving the results of the search paired meter work
     */
    private PairedMeterHandler mPairedMeterHandler = new PairedMeterHandler(this);

    /**
     * To search paired meter
     */
    private void searchPairedMeter() {
        // The handler clears this field after every result, so each search creates a new Thread. A
        // Thread can be started only once, so a search still running is not started again.
        if (mSearchPairedMeterThread == null) {
            mSearchPairedMeterThread = new SearchPairedMeterThread();
            mSearchPairedMeterThread.start();
        }
    }

    /**
     * A class of {@link Thread} is used to do the work of get paired meters.
     */
    private class SearchPairedMeterThread extends Thread {
        /**
         * @see java.lang.Thread#run()
         */
        @Override
        public void run() {
            try {
                // The wait message is posted first so the spinner appears on the main thread while
                // this thread reads the paired devices.
                mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_PLEASE_WAIT);

                Message msg;
                Bundle bundle = new Bundle();

                /* The block work is used to get all paired devices from the local Bluetooth adapter destination. */
				/* ******************************************************************* */
                mPairedDevices = BluetoothUtil.getPairedDevices();
                ArrayList<String> meters = new ArrayList<String>();
                List<BluetoothDevice> meterDevices = new ArrayList<BluetoothDevice>();
                Locale locale = getContext().getResources().getConfiguration().locale;

                // A device is kept if checkMeterSeries accepts its lower-cased name, or if the
                // name contains "test-". Kept entries are stored as "name/address".
                for (BluetoothDevice pairedDevice : mPairedDevices) {
                    if (pairedDevice.getName() == null) continue;
                    if (BluetoothUtil.checkMeterSeries(pairedDevice.getName().toLowerCase(locale))) {
                        meters.add(pairedDevice.getName() + "/" + pairedDevice.getAddress());
                        meterDevices.add(pairedDevice);
                    } else {
                        // Devices whose name contains "test-" are listed as well.
                        if (pairedDevice.getName().toLowerCase(locale).contains("test-")) {
                            meters.add(pairedDevice.getName() + "/" + pairedDevice.getAddress());
                            meterDevices.add(pairedDevice);
                        }
                    }
                }

				/* ******************************************************************* */

				/* Get all paired device then to show the list to user. */
                if (mPairedDevices.size() > 0) {
                    // Success is sent whenever any device is paired, even if none passed the
                    // filter. The handler then finds an empty list and shows the pairing hint.
                    msg = mPairedMeterHandler.obtainMessage(MESSAGE_STATE_GET_METER_LIST_SUCCESS);
                    // The list rows and the picked row index the kept meters only.
                    mPairedDevices = meterDevices;

                    bundle.clear();
                    bundle.putStringArrayList(PAIRED_METER_BUNDLE_KEY, meters);
                    msg.setData(bundle);
                    mPairedMeterHandler.sendMessage(msg);
                } else {
                    /* There is no paired device. */
                    mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_NO_PAIRED_METER);
                }
            } catch (NotSupportBluetoothException notSupportBluetoothException) {
                // An unsupported adapter and any other failure both end in the same "not support
                // bluetooth" alert in the handler.
                Log.e(ListViewDialog.class.getName(), "not support bluetooth", notSupportBluetoothException);
                mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH);
            } catch (Exception exception) {
                Log.e(ListViewDialog.class.getName(), "get paried meter error", exception);
                mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_GET_METER_LIST_FAIL);
            }
        }
    }

    /**
     * A class of {@link Handler} is used to deal with the callback action of get paired meter work.
     */
    private class PairedMeterHandler extends Handler {
        /** The reference to the outer object. */
        private final WeakReference<ListViewDialog> mDialog;

        /**
         * A constructor
         *
         * @param dialog The dialog
         */
        public PairedMeterHandler(ListViewDialog dialog) {
            // The weak reference lets a pending message arrive after the dialog is gone. Such
            // messages are then ignored below.
            mDialog = new WeakReference<ListViewDialog>(dialog);
        }

        /**
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(Message msg) {
            final ListViewDialog dialog = mDialog.get();

            if (dialog != null) {
                switch (msg.what) {
                    case MESSAGE_STATE_GET_METER_LIST_SUCCESS:
                        CharSequence[] entries = null;
                        CharSequence[] entryValues = null;

                        // Each entry is "name/address". Splitting on "/" gives the name at index 0
                        // and the address at index 1. Entries keep both parts; values hold only
                        // the address in lower case.
                        ArrayList<String> meters = msg.getData().getStringArrayList(PAIRED_METER_BUNDLE_KEY);
                        Locale locale;

                        if (meters.size() > 0) {
                            locale = mActivity.getResources().getConfiguration().locale;

                            List<String> entryList = new ArrayList<String>();
                            List<String> entryValueList = new ArrayList<String>();
                            String meterInformation[];

                            for (String meter : meters) {
								/* Be caution that the order of entries should be match with entryValues. */

                                meterInformation = meter.split("/");
                                entryList.add(meterInformation[0] + "/" + meterInformation[1]);
                                entryValueList.add(meterInformation[1].toLowerCase(locale));
                            }

                            // entries and entryValues stay null when the meter list is empty. That
                            // sends the flow to the pairing alert below.
                            if (entryList.size() > 0) {
                                entries = new CharSequence[entryList.size()];
                                entryList.toArray(entries);
                            }

                            if (entryValueList.size() > 0) {
                                entryValues = new CharSequence[entryValueList.size()];
                                entryValueList.toArray(entryValues);
                            }
                        }

						/* The pair device total task is processed is complete. */
                        closeProcessDialog(dialog);
                        // The spinner is closed and the thread reference released before anything
                        // else is shown, so a later search builds a new thread.
                        stopSearchPairedMeterThread(dialog);

						/* Check the entries and entryValues list is valid or not. */
                        if (entries != null && entryValues != null) {
                            /* Get all paired device then show the list for user selection. */
                            dialog.getPairedMeter = true;
                            // getPairedMeter is now true, so this show() call skips the search and
                            // displays the dialog. initValue then fills the rows, or picks the
                            // only device and dismisses at once.
                            dialog.show();
                            initValue();
                        } else {
                            /* There is no paired device. */
                            dialog.getPairedMeter = false;
                            showAlertDialog(dialog, mActivity.getString(R.string.confirm_pairing_and_selected_list));
                            break;
                        }
                        break;

                    // Both failure kinds show the same not-supported message.
                    case MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH:
                    case MESSAGE_STATE_GET_METER_LIST_FAIL:
                        dialog.getPairedMeter = false;
                        closeProcessDialog(dialog);
                        showAlertDialog(dialog, mActivity.getString(R.string.android_device_not_support_bluetooth));
                        stopSearchPairedMeterThread(dialog);
                        break;

                    case MESSAGE_STATE_PLEASE_WAIT:
                        showProcessDialog(dialog);
                        break;

                    // This is the last case, so it needs no break.
                    case MESSAGE_STATE_NO_PAIRED_METER:
                        /* There is no paired device. */
                        dialog.getPairedMeter = false;
                        closeProcessDialog(dialog);
                        showAlertDialog(dialog, mActivity.getString(R.string.confirm_pairing_and_selected_list));

                        stopSearchPairedMeterThread(dialog);
                }
            }
        }

        /**
         * To close the process dialog(ProgressDialog)
         *
         * @param dialog The dialog
         */
        private void closeProcessDialog(ListViewDialog dialog) {
            // The progress dialog exists only after a wait message has been handled.
            if (dialog.getMeterProgressDialog != null) {
                dialog.getMeterProgressDialog.dismiss();
            }
        }

        /**
         * To show the alert dialog
         *
         * @param dialog  The dialog
         * @param message The message
         */
        private void showAlertDialog(ListViewDialog dialog, String message) {
            final android.support.v4.app.DialogFragment dialogFragment = AlertDialogFragment.newInstance(message);
            FragmentManager fm = mActivity.getSupportFragmentManager();
            // The alert is shown through the activity's support FragmentManager under a fixed tag.
            dialogFragment.show(fm, "FRAGMENT_ALERT_DIALOG");
        }

        /**
         * To show the process dialog(ProgressDialog)
         *
         * @param dialog The dialog
         */
        private void showProcessDialog(ListViewDialog dialog) {
            // One progress dialog is created and reused across searches. It is not cancelable, so
            // it stays up until a result message closes it.
            if (dialog.getMeterProgressDialog == null) {
                dialog.getMeterProgressDialog = new ProgressDialog(mActivity);
            }

            dialog.getMeterProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.getMeterProgressDialog.setMessage(mActivity.getString(R.string.search_meter_please_wait));
            dialog.getMeterProgressDialog.setCancelable(false);
            dialog.getMeterProgressDialog.show();
        }

        /**
         * To stop the search paired meter thread
         *
         * @param dialog The dialog
         */
        private void stopSearchPairedMeterThread(ListViewDialog dialog) {
            // The thread's run ends right after it posts its result, so only the reference needs
            // clearing.
            if (mSearchPairedMeterThread != null) {
                mSearchPairedMeterThread = null;
            }
        }
    }

    /**
     * A {@link BaseAdapter} for displaying a list of names.
     */
    public class ListAdapter extends BaseAdapter {
        private List<String> mList;
        private LayoutInflater inflater = null;

        public ListAdapter(Context context, List<String> list) {
            this.mList = list;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            // This returns the position, not the device name.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {

            View vi = convertView;
            // Recycled rows are reused, and only their text is reset.
            if (convertView == null)
                vi = inflater.inflate(R.layout.listview_dialog_content, null);

            final CheckedTextView chkBshow = (CheckedTextView) vi.findViewById(R.id.ctv_item);
            chkBshow.setText(mList.get(position).toString());

            return vi;
        }


    }

    /**
     * The dialog
     */
    public static class AlertDialogFragment extends DialogFragment {

        // The message to show
        private String mMessage;

        /**
         * A factory method is used to create the instance of this fragment which contains the right arguments.
         *
         * @param message The message
         */
        public static AlertDialogFragment newInstance(String message) {
            AlertDialogFragment f = new AlertDialogFragment();

            Bundle args = new Bundle();
            // The message is stored in the arguments so it survives fragment recreation. onCreate
            // reads it back with getString under the same key.
            args.putSerializable("MESSAGE", message);

            f.setArguments(args);

            return f;
        }

        /**
         * Reads the message from the arguments given when the fragment was created.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            mMessage = getArguments().getString("MESSAGE");
        }

        /**
         * Creates an {@link AlertDialog} with the import title, the message and an OK button.
         *
         * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.title_import).setMessage(mMessage)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                // The OK button does nothing more; the AlertDialog closes itself
                                // on click.
                                public void onClick(DialogInterface dialog, int id) {
                                    // pass or dismiss
                                }
                            }

                    );

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}
