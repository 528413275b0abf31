/*
 * A base dialog fragment that removes the title bar and applies the full-screen dialog theme in
 * onCreate, before the dialog is built.
 */
package com.cyrobex.tdlink.ws.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.cyrobex.tdlink.ws.R;

public class FullScreenDialogFragmentBase extends DialogFragment {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_FullScreenDialog);
	}
}
