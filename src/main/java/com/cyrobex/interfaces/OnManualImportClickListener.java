/*
 * Callback that receives a MAC address when a manual import is clicked.
 */
package com.cyrobex.interfaces;

public interface OnManualImportClickListener {
    void OnManualImportClicked(String macAddress);
}
