package com.cyrobex.tdlink.ws.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrobex.tdlink.ws.R;

/**
 * The diary tab: hosts DiaryFragment in its own child stack, where the diary's edit page is
 * pushed and popped.
 */
public class DiaryStackFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_stack, container, false);

		// The list is the stack's root, added without a back-stack entry, so only an open edit
		// page counts as an entry. Detach/attach re-runs this while the children survive.
		FragmentManager fm = getChildFragmentManager();
		if (fm.findFragmentById(R.id.fragment_stack) == null) {
			fm.beginTransaction().add(R.id.fragment_stack, DiaryFragment.newInstance(), "FRAGMENT_DIARY_HOME").commit();
		}
		return view;
	}

}
