package com.cyrobex.tdlink.ws.widget.wheel.adapter;

import android.view.View;
import android.view.ViewGroup;

/**
 * Gives WheelView its items as views.
 */
public interface WheelViewAdapter {

	int getItemsCount();

	/**
	 * convertView is an earlier item view to reuse, or null.
	 */
	View getItem(int index, View convertView, ViewGroup parent);
}
