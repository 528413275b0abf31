/*
 * Shows one record, chosen by index, inside the screen layout inherited from HomeFragmentBase. The
 * index travels through the fragment arguments and is read back in onCreate, which also registers
 * this fragment as its own HomeFragmentBaseListener through setHandler. OnInitValue builds the UI
 * for that index and switches the header to back-button-and-month mode. onBackPressedProcess
 * leaves by popping the parent's child back stack.
 */
package com.cyrobex.tdlink.ws.fragment;

import android.os.Bundle;
import android.view.View;

import com.cyrobex.interfaces.HomeFragmentBaseListener;

public class DiaryEditFragment extends HomeFragmentBase implements HomeFragmentBaseListener {

	private int mRecordIdx;

	public static DiaryEditFragment newInstance(int recordIdx) {
		return new DiaryEditFragment(recordIdx);
	}

	public DiaryEditFragment() {
	}

	public DiaryEditFragment(int recordIdx) {
		this.mRecordIdx = recordIdx;
		// Kept in the arguments too, so a fragment the framework recreates shows the same record.
		Bundle args = new Bundle();
		args.putInt("RECORD_IDX", recordIdx);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reading from the arguments also covers the no-argument constructor the framework uses
		// when recreating the fragment. If no arguments were ever set, getArguments returns null
		// and this line throws.
		mRecordIdx = getArguments().getInt("RECORD_IDX");
		setHandler(this);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void OnInitValue() {
		initUI(mRecordIdx);
		mTvUser.setVisibility(View.GONE);
		mIvPhoto.setVisibility(View.GONE);
		mIBBack.setVisibility(View.VISIBLE);
		mTvMonth.setVisibility(View.VISIBLE);
	}

	public void onBackPressedProcess() {
		getParentFragment().getChildFragmentManager().popBackStack();
	}

}
