package com.cyrobex.tdlink.ws.widget.wheel.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel adapter whose items show getItemText. An item resource of 0 makes each item a TextView
 * built in code; a text resource of 0 means the item's root is the TextView.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

	private Context mContext;
	private int mItemResource;
	private int mItemTextResource;

	protected AbstractWheelTextAdapter(Context context) {
		this(context, 0, 0);
	}

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		mContext = context;
		mItemResource = itemResource;
		mItemTextResource = itemTextResource;
	}

	public void setItemTextResource(int itemTextResource) {
		mItemTextResource = itemTextResource;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			if (mItemResource == 0) {
				TextView tv = new TextView(mContext);
				tv.setGravity(Gravity.CENTER);
				view = tv;
			} else {
				view = LayoutInflater.from(mContext).inflate(mItemResource, parent, false);
			}
		}
		TextView text = (TextView) (mItemTextResource == 0 ? view : view.findViewById(mItemTextResource));
		text.setText(getItemText(index));
		return view;
	}

	protected abstract CharSequence getItemText(int index);
}
