/*
 * The page keeps two parallel lists, mPairedAddr and mPairedName, plus mFoundDevices for this
 * session's scan results, and the adapter shows the paired rows first and the found rows after
 * them. The lists are loaded from preferences in onCreateView, and every later change goes through
 * savePairedList, which writes the keys, refreshes the list and notifies the service. Scanning
 * starts and stops only through the search button and onStop, and mSearching guards both the stop
 * call and late scan callbacks.
 */
package com.cyrobex.tdlink.ws.preference;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrobex.interfaces.OnSearchBLEClickListener;
import com.cyrobex.tdlink.ws.MainActivity;
import com.cyrobex.tdlink.ws.MonitorMeterConnectionService;
import com.cyrobex.tdlink.ws.R;
import com.cyrobex.tdlink.ws.constant.PreferenceKey;
import com.cyrobex.tdlink.ws.fragment.FullScreenDialogFragmentBase;
import com.cyrobex.tdlink.ws.util.SharePreferencesUtils;
import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Settings' "pair BLE meter" page. It lists the BLE meters kept in BLE_PAIRED_METER_ADDR_n /
 * BLE_PAIRED_METER_NAME_n (n = 0..9, contiguous from 0), searches with the adapter's LE scan,
 * adds a meter found by the search when it is tapped and deletes one with its delete button.
 * Every change is handed to MonitorMeterConnectionService, whose LE listening uses the list.
 */
public class MeterPreferenceDialog extends FullScreenDialogFragmentBase implements OnSearchBLEClickListener {

	/**
	 * The cap on stored pairs, shared by loading, saving and adding, so raising it also adds keys
	 * from _10 upward.
	 */
	private static final int MAX_PAIRED_METER = 10;

	private Button mBtnBack;
	private Button mBtnSearch;
	private ProgressBar mPbSearch;
	private ListView mLvMeter;

	/**
	 * Index i of both lists describes the same meter, so every add and remove must touch both
	 * lists.
	 */
	private final List<String> mPairedAddr = new ArrayList<String>();
	private final List<String> mPairedName = new ArrayList<String>();
	/**
	 * Devices seen in the current scan that are not paired; cleared when a new search starts.
	 */
	private final List<BluetoothDevice> mFoundDevices = new ArrayList<BluetoothDevice>();
	private MeterAdapter mAdapter;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * True only between a successful startLeScan and stopSearch; the scan callback drops results
	 * while it is false.
	 */
	private boolean mSearching;

	public static MeterPreferenceDialog newInstance() {
		MeterPreferenceDialog f = new MeterPreferenceDialog();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.setting_meter, container, false);

		mBtnBack = (Button) view.findViewById(R.id.btn_back);
		mBtnSearch = (Button) view.findViewById(R.id.btn_search);
		mPbSearch = (ProgressBar) view.findViewById(R.id.pb_search);
		mLvMeter = (ListView) view.findViewById(R.id.lv_background);

		mBtnBack.setOnClickListener(mOnClickListener);
		mBtnSearch.setOnClickListener(mOnClickListener);

		// startSearch checks this for null and for Bluetooth being on before it scans.
		mBluetoothAdapter = BluetoothUtil.getBluetoothAdapter();
		loadPairedList();
		mAdapter = new MeterAdapter(inflater);
		mLvMeter.setAdapter(mAdapter);
		setSearching(false);
		return view;
	}

	@Override
	public void onStop() {
		super.onStop();
		stopSearch();
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back:
				dismiss();
				break;
			case R.id.btn_search:
				if (mSearching) stopSearch();
				else startSearch();
				break;
			default:
				break;
			}
		}
	};

	@SuppressWarnings("deprecation")
	private void startSearch() {
		// Scanning needs Bluetooth on; the main activity asks the user to turn it on.
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) return;
		mFoundDevices.clear();
		mAdapter.notifyDataSetChanged();
		// startLeScan returns false when the scan cannot start; the page then stays idle and the
		// button keeps its search text.
		if (mBluetoothAdapter.startLeScan(mLeScanCallback)) setSearching(true);
	}

	@SuppressWarnings("deprecation")
	private void stopSearch() {
		// mSearching becomes true only after startSearch passed its null check, so the adapter is
		// non-null here.
		if (mSearching) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			setSearching(false);
		}
	}

	private void setSearching(boolean searching) {
		mSearching = searching;
		mPbSearch.setVisibility(searching ? View.VISIBLE : View.INVISIBLE);
		mBtnSearch.setText(searching ? R.string.meter_stop : R.string.meter_search);
	}

	/**
	 * Scan results arrive on a Bluetooth thread; meters not yet listed are added on the main
	 * thread.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Results can still arrive after the dialog has been detached; with no activity they
			// are dropped.
			if (getActivity() == null) return;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String name = device.getName();
					// Filtering runs on the UI thread, where mSearching and the lists are changed.
					// It skips results after a stop, devices with no name, and names that
					// BluetoothUtil.checkMeterSeries rejects in lower case.
					if (!mSearching || TextUtils.isEmpty(name)
							|| !BluetoothUtil.checkMeterSeries(name.toLowerCase(Locale.getDefault()))) return;
					// A scan reports the same device many times; this check and the loop below
					// keep each address once, and meters already paired are never offered.
					if (mPairedAddr.contains(device.getAddress())) return;
					for (BluetoothDevice found : mFoundDevices) {
						if (found.getAddress().equals(device.getAddress())) return;
					}
					mFoundDevices.add(device);
					mAdapter.notifyDataSetChanged();
				}
			});
		}
	};

	@Override
	public void OnSearchBLEClicked(BluetoothDevice bluetoothDevice) {
		// At ten pairs a tap does nothing, and the device stays in the found part of the list.
		if (mPairedAddr.size() >= MAX_PAIRED_METER) return;
		mFoundDevices.remove(bluetoothDevice);
		mPairedAddr.add(bluetoothDevice.getAddress());
		mPairedName.add(bluetoothDevice.getName());
		savePairedList();
	}

	/**
	 * The row position equals the paired index because paired rows come first. Later rows shift
	 * up, and savePairedList rewrites every key so the slots stay contiguous.
	 */
	private void deletePairedMeter(int index) {
		mPairedAddr.remove(index);
		mPairedName.remove(index);
		savePairedList();
	}

	/**
	 * Reads the keys from 0 up to the first missing or empty address, as the service does.
	 */
	private void loadPairedList() {
		mPairedAddr.clear();
		mPairedName.clear();
		for (int row = 0; row < MAX_PAIRED_METER; row++) {
			String addr = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(),
					PreferenceKey.BLE_PAIRED_METER_ADDR_ + row, "").toString();
			// Loading stops at the first empty address, so a gap would hide every pair after it;
			// savePairedList never leaves one.
			if (TextUtils.isEmpty(addr)) break;
			mPairedAddr.add(addr);
			mPairedName.add(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(),
					PreferenceKey.BLE_PAIRED_METER_NAME_ + row, "").toString());
		}
	}

	/**
	 * Rewrites the keys contiguously from 0 and empties the one after the last, then hands the
	 * list to the service.
	 */
	private void savePairedList() {
		for (int row = 0; row < MAX_PAIRED_METER; row++) {
			boolean used = row < mPairedAddr.size();
			SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
					PreferenceKey.BLE_PAIRED_METER_ADDR_ + row, used ? mPairedAddr.get(row) : "");
			SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
					PreferenceKey.BLE_PAIRED_METER_NAME_ + row, used ? mPairedName.get(row) : "");
			// Example: with three pairs, rows 0 to 2 get their values, row 3 is written empty and
			// the loop stops. Keys 4 and up may keep old values, but loading never reads past the
			// empty row 3.
			if (!used) break;
		}
		mAdapter.notifyDataSetChanged();

		// The host must be MainActivity. The service is only told when it exists and has a meter
		// connection; otherwise only the preferences change.
		MonitorMeterConnectionService service = ((MainActivity) getActivity()).mMonitorMeterConnectionService;
		if (service != null && service.getMeterConnection() != null) service.updatePairedList();
	}

	/**
	 * The paired meters with their delete buttons, followed by the meters the search found.
	 */
	private class MeterAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;

		MeterAdapter(LayoutInflater inflater) {
			mInflater = inflater;
		}

		@Override
		public int getCount() {
			// getView splits positions at mPairedAddr.size(): paired rows first, then found
			// devices.
			return mPairedAddr.size() + mFoundDevices.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself; getView reads each row straight from the lists.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so both branches below reset the delete button's visibility and
			// the row's click listener.
			if (convertView == null) convertView = mInflater.inflate(R.layout.listview_content_delete, parent, false);
			TextView tvName = (TextView) convertView.findViewById(R.id.tv_content);
			Button btnDel = (Button) convertView.findViewById(R.id.btn_del);

			if (position < mPairedAddr.size()) {
				String name = mPairedName.get(position);
				// Falls back to the address when the stored name is empty.
				tvName.setText(TextUtils.isEmpty(name) ? mPairedAddr.get(position) : name);
				btnDel.setVisibility(View.VISIBLE);
				btnDel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The position is captured when the row is bound; notifyDataSetChanged
						// after each delete rebinds the rows, so the index stays current.
						deletePairedMeter(position);
					}
				});
				convertView.setOnClickListener(null);
			} else {
				// Example: with 2 paired and 3 found, position 3 shows mFoundDevices.get(1).
				final BluetoothDevice device = mFoundDevices.get(position - mPairedAddr.size());
				tvName.setText(device.getName());
				btnDel.setVisibility(View.GONE);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						OnSearchBLEClicked(device);
					}
				});
			}
			return convertView;
		}
	}
}
