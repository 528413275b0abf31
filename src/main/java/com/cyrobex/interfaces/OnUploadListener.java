/*
 * Upload callbacks matching the import ones: started, finished and alert shown.
 */
package com.cyrobex.interfaces;

public interface OnUploadListener {
	public void onUploadStarted();
	public void onUploadFinished();
	public void onShowAlertDialog();
}
