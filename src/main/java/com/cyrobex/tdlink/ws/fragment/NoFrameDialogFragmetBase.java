package com.cyrobex.tdlink.ws.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.cyrobex.tdlink.ws.R;

public class NoFrameDialogFragmetBase extends DialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the dialog is built: no frame, no title; the subclasses size their content.
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_NoBorderDialog);
	}
}
