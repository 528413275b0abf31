package com.cyrobex.tdlink.ws.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.cyrobex.interfaces.HomeFragmentBaseListener;
import com.cyrobex.tdlink.ws.R;

/**
 * The home tab after an import: shows the newest record. When the scale's profile in that record
 * differs from the saved one, it asks whether to take the new profile.
 */
public class HomeFragment extends HomeFragmentBase implements HomeFragmentBaseListener {

	public HomeFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHandler(this);
	}

	@Override
	public void OnInitValue() {
		// Builds the view for the newest record, then puts the header in home mode: back button
		// and month hidden, user and photo shown.
		initUI(0);
		mIBBack.setVisibility(View.GONE);
		mTvMonth.setVisibility(View.GONE);
		mTvUser.setVisibility(View.VISIBLE);
		mIvPhoto.setVisibility(View.VISIBLE);

		if (mRecords.size() > 0 && isDiffProfile()) {
			new AlertDialog.Builder(getActivity())
					.setMessage(R.string.setting_update_new_profile)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							saveProfile();
						}
					}).setNegativeButton(R.string.no, null).show();
		}
	}

}
