/*
 * A single callback that signals the settings are completed.
 */
package com.cyrobex.interfaces;

public interface StartDialogFragmentListener {
	public void onSettingCompleted();
}
