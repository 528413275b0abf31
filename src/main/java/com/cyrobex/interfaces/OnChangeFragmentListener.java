/*
 * Callback for switching to a tagged fragment, with a title, arguments and an optional back-stack
 * entry.
 */
package com.cyrobex.interfaces;

import android.os.Bundle;

public interface OnChangeFragmentListener {
    void changeFragment(String fragmentTag, String title, Bundle args, boolean isAddToBackStack);
}
