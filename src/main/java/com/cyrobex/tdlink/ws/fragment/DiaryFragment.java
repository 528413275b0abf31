/*
 * Shows the stored medical records in a list. onCreateView runs a fixed sequence: setInstance
 * opens the database through the shared DbHelper and builds the services and DAO, and findViews
 * locates the ListView. initValue then loads the records for the demo or real mode read from
 * shared preferences and hands them to DiaryAdapter.
 */
package com.cyrobex.tdlink.ws.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cyrobex.tdlink.ws.R;
import com.cyrobex.tdlink.ws.adapter.DiaryAdapter;
import com.cyrobex.tdlink.ws.dao.MedicalRecordDao;
import com.cyrobex.tdlink.ws.model.MedicalRecord;
import com.cyrobex.tdlink.ws.service.DataService;
import com.cyrobex.tdlink.ws.service.SettingService;
import com.cyrobex.tdlink.ws.util.DbHelper;
import com.cyrobex.tdlink.ws.util.SharePreferencesUtils;

import java.util.List;

/**
 * Diary界面，以列表展示测量记录
 * 
 */
public class DiaryFragment extends Fragment {

	/**
	 * 从DB中查询出的测量记录
	 */
	private List<MedicalRecord> mRecords;

	/**
	 * DataService对象用于操作数据库表
	 */
	private DataService mDataService;
	private SettingService mSettingService;

	private boolean mIsDemo;

	private DbHelper mDbHelper;

	private SQLiteDatabase mDb;

	private MedicalRecordDao mMedicalRecordDao;

	private ListView mLVDiary;

	private DiaryAdapter mAdapter;
	
	private View mPrevSelectedItem;
	
	public static DiaryFragment newInstance(){
		return new DiaryFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.diary, container, false);
		// Order matters here. initValue needs mDataService from setInstance and mLVDiary from
		// findViews, so calling it earlier would hit null fields.
		setInstance();
		findViews(view);
		setListeners();
		initValue();
		return view;
	}
	
	@Override
	public void onStart(){
		super.onStart();
	}

	@Override
	public void onStop(){
		super.onStop();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}




	private void setInstance() {
		// DEMO_MODE defaults to false when unset. The stored value passes through toString, so
		// only text equal to true, ignoring case, counts as demo mode; for example, "TRUE" gives
		// true and "1" gives false.
		mIsDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", Boolean.valueOf(false)).toString());
		mDbHelper = DbHelper.getDbHelper(getActivity());
		// This single open database is shared by both services and the DAO built below.
		mDb = mDbHelper.openDb();
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", Boolean.valueOf(false))
				.toString());
		mDataService = DataService.newInstance(mDb, isDemo);
		mSettingService = SettingService.newInstance(mDb, isDemo);
		mMedicalRecordDao = new MedicalRecordDao(mDb);
	}

	private void findViews(View view) {
		mLVDiary=(ListView) view.findViewById(R.id.lv_diary);
	}

	private void setListeners() {
	}

	/**
	 * 初始化该界面
	 */
	private void initValue() {
		// Records are loaded once, each time the view is created, and onStart does not reload
		// them. The same demo flag goes to the query and to the adapter, so both work on one mode.
		mRecords=mDataService.findMedicalRecord(mIsDemo);
		mAdapter=new DiaryAdapter(this,mDataService,mIsDemo,mRecords);
		mLVDiary.setAdapter(mAdapter);
	}
}
