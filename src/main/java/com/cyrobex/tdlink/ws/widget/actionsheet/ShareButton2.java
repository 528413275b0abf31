/*
 * An image button that, when clicked, opens a bottom-anchored dialog holding a three-entry wheel
 * (Facebook, email, cancel) and reports the tapped entry to a registered ResultListener. The
 * dialog is created on the first click and reused after that. Each opening re-runs initPicker,
 * which builds the adapter and wheel click listener only once and resets the selection to the
 * first entry. Tapping an entry maps its index to a ShareBtnResult, calls the listener if one is
 * set, then dismisses the dialog.
 */
package com.cyrobex.tdlink.ws.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.cyrobex.tdlink.ws.R;
import com.cyrobex.tdlink.ws.constant.TDLinkEnum;
import com.cyrobex.tdlink.ws.widget.wheel.OnWheelClickedListener;
import com.cyrobex.tdlink.ws.widget.wheel.WheelView;
import com.cyrobex.tdlink.ws.widget.wheel.adapter.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

public class ShareButton2 extends ImageButton {

	/**
	 * Stays null until the first click, which is why DismissDialog checks it; after that the same
	 * dialog, with its wheel and adapter, is shown again on every click.
	 */
	private Dialog dialog;
	private WheelView mPicker;

	/**
	 * Handed to the listener because inside the anonymous listener classes `this` refers to the
	 * listener, not the button.
	 */
	private ShareButton2 shareBtn;
	
	/**
	 * May stay null; a tap on the wheel then only closes the dialog.
	 */
	private ResultListener mResult;
	public interface ResultListener {
		public void onResult(ShareButton2 target, TDLinkEnum.ShareBtnResult result);
	}
	
	public ShareButton2(Context context){
		super(context);
		// Every constructor wires the click handler, so the button opens the sheet however it is
		// created.
		setOnClickListener( mOnClickListener );
		shareBtn = this;
	}
	
	public ShareButton2(Context context, AttributeSet attrs){
		super(context, attrs);
		setOnClickListener( mOnClickListener );
		shareBtn = this;
	}
	
	public ShareButton2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnClickListener( mOnClickListener );
		shareBtn = this;
	}
	
	public void DismissDialog() {
		if (dialog != null)
			dialog.dismiss();
	}
	
	public void setOnResultListener( ResultListener listener ) 
	{
		mResult = listener;
	}


	/**
	 * Builds the dialog once, refreshes the picker, then shows it pinned to the bottom at full
	 * screen width.
	 */
	private void showActionSheet(View v) {

		if( dialog == null )
		{
			dialog = new Dialog(getContext(), R.style.Theme_ActionSheet);
			
			dialog.setContentView(R.layout.actionsheet_wheel);
			dialog.setCanceledOnTouchOutside(true);

		} 

		initPicker();

		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom; 
		
		dialog.show();
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );

	}
	
	/**
	 * The list is rebuilt on each call but only used when the wheel has no adapter yet; later
	 * openings keep the first adapter.
	 */
	private void initPicker() {
		List<String> list = new ArrayList<String>();
		list.add(getContext().getResources().getString(R.string.actionsheet_facebook));
		list.add(getContext().getResources().getString(R.string.actionsheet_email));
		list.add(getContext().getResources().getString(R.string.cancel));
		
		mPicker = (WheelView) dialog.findViewById( R.id.wv );
		ListAdapter mListAdapter = (ListAdapter)mPicker.getViewAdapter();
        if( mListAdapter == null ) {
        	mListAdapter = new ListAdapter( getContext(), list );
            mPicker.setViewAdapter( mListAdapter );
            mPicker.setVisibleItems(3);
        }

        // select the first item
        if( mListAdapter.getItemsCount() > 0 ) {
        	// Resets the wheel to the first entry on every opening.
        	mPicker.setCurrentItem(0);
        }
        
        // set listener
        if( mPicker.getClickingListeners().size() <= 0 ) {
            mPicker.addClickingListener( mPickerOnWheelClickedListener );
        }
	}
	
	private OnWheelClickedListener mPickerOnWheelClickedListener = new OnWheelClickedListener() {

		// Only in-range indices count; with three items, 0 gives Facebook, 1 Email and 2 Cancel.
		public void onItemClicked(WheelView wheel, int itemIndex) {
            if (itemIndex < wheel.getViewAdapter().getItemsCount() ) 
            {
                if( mResult != null ) {
                	switch( itemIndex ) {
                	case 0: //Facebook
                		mResult.onResult( shareBtn, TDLinkEnum.ShareBtnResult.Facebook );
                		break;
                	case 1: //Email
                		mResult.onResult( shareBtn, TDLinkEnum.ShareBtnResult.Email );
                		break;
                	case 2: //Cancel
                		mResult.onResult( shareBtn, TDLinkEnum.ShareBtnResult.Cancel );
                		break;
                	}
                }
                // Dismisses for any in-range tap, whether or not a listener was set.
                dialog.dismiss();
                
            }
		}
	};

	private OnClickListener mOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			showActionSheet(v);
		}
	};

	/**
	 * Wheel adapter that inflates note_wheel_widget_item for each row and puts the string at that
	 * index into its tv_content view.
	 */
	private class ListAdapter extends AbstractWheelTextAdapter {
		private List<String> mValues;

		public ListAdapter( Context context, List<String> list ) {
			super( context, R.layout.note_wheel_widget_item, 0 );
			mValues = list;
			
            setItemTextResource(R.id.tv_content);
            
		}

		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
            return super.getItem(index, convertView, parent);
		}

		@Override
		public int getItemsCount() {
			return mValues.size();
		}

		@Override
		protected CharSequence getItemText(int index) {
			return mValues.get(index);
		}

	}
}
