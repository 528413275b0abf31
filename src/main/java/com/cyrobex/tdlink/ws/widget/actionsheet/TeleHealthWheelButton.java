/*
 * A read-only text field that works as a picker. Clicking it opens a bottom dialog with a wheel of
 * tele-health site names, loaded through SettingService at construction, followed by an "other"
 * entry. Before the wheel is set up, the listener's onUpdateCurrentValue runs, and the value from
 * setValue is then used to preselect the matching site, compared case-insensitively. Picking an
 * entry that differs from that value reports it through onResult, and the dialog's dismiss
 * listener then calls onResult(null, null) on every dismissal. The dialog, adapter and wheel
 * listener are created once and reused.
 */
package com.cyrobex.tdlink.ws.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.cyrobex.tdlink.ws.R;
import com.cyrobex.tdlink.ws.model.TeleHealthSystemUrl;
import com.cyrobex.tdlink.ws.service.SettingService;
import com.cyrobex.tdlink.ws.util.DbHelper;
import com.cyrobex.tdlink.ws.util.SharePreferencesUtils;
import com.cyrobex.tdlink.ws.widget.edittext.AEditText;
import com.cyrobex.tdlink.ws.widget.wheel.OnWheelClickedListener;
import com.cyrobex.tdlink.ws.widget.wheel.WheelView;
import com.cyrobex.tdlink.ws.widget.wheel.adapter.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TeleHealthWheelButton extends AEditText {

	private Dialog dialog;
	private WheelView mPicker;

	/**
	 * Handed to the listener because inside the anonymous listener classes `this` refers to the
	 * listener, not the field.
	 */
	private TeleHealthWheelButton telelhealthWheelBtn;
	
	private DbHelper mDbHelper;
	private SQLiteDatabase mDb;
	private SettingService mSettingService;
	/**
	 * Loaded once in the constructor; its positions match the first entries of the wheel, which
	 * the preselection loop relies on.
	 */
	private List<TeleHealthSystemUrl> mServiceList;
	
	/**
	 * Set through setValue; used both to preselect an entry and to decide whether a picked entry
	 * is new.
	 */
	private String mOldValue;
	
	private ResultListener mResult;
	public interface ResultListener {
		public void onResult(TeleHealthWheelButton target, String teleHealthSite);
		public void onUpdateCurrentValue( TeleHealthWheelButton target );
	}
	
	public TeleHealthWheelButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With focus off, no keyboard opens, and the click handler, which only acts when the view
		// is not focusable, shows the picker.
		setFocusable(false);
		setFocusableInTouchMode(false);
		setOnClickListener( mOnClickListener );
		telelhealthWheelBtn = this;
		setInstance();
	}
	
	private void setInstance(){
		// The stored value is turned into text and parsed, so only the text "true", in any case,
		// turns on demo data.
		boolean bUseDemoData = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(this.getContext(), 
				"DEMO_MODE", false).toString());

		mDbHelper=DbHelper.getDbHelper(this.getContext());
		mDb = mDbHelper.openDb();
		
		// The opened database and the demo flag decide where the site list comes from.
		mSettingService=SettingService.newInstance(mDb,bUseDemoData);
		mServiceList = mSettingService.findCyroBexTeleHealthServiceList(this.getContext());
	}
	
	public void setOnResultListener( ResultListener listener ) 
	{
		mResult = listener;
	}
	
	public void DismissDialog() {
		if (dialog != null)
			dialog.dismiss();
	}
	
	public void setValue( String teleHealtValue ) {
		mOldValue = teleHealtValue;
	}
	
	/**
	 * Runs on any dismissal, whether from an item tap, a touch outside or DismissDialog, so after
	 * a pick the listener gets the site and then a null pair.
	 */
	private DialogInterface.OnDismissListener dialogOnDismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			if( mResult != null ) {
				mResult.onResult(null, null);
			}
		}
	};
	
	private void showActionSheet(View v) {

		if( dialog == null )
		{
			dialog = new Dialog(getContext(), R.style.Theme_ActionSheet);
			
			dialog.setContentView(R.layout.actionsheet_wheel);
			// Attached once, when the dialog is first built.
			dialog.setOnDismissListener( dialogOnDismissListener );
			dialog.setCanceledOnTouchOutside(true);

		} 

		// Runs before initPicker, so a setValue made inside this callback is used for the
		// preselection.
		if( mResult != null )
			mResult.onUpdateCurrentValue(telelhealthWheelBtn);
		
		initPicker();

		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom; 
		
		dialog.show();
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );

	}
	
	private void initPicker() {
		
		mPicker = (WheelView) dialog.findViewById( R.id.wv );
		TeleHealthAdapter mAdapter = (TeleHealthAdapter)mPicker.getViewAdapter();
        // Built only on the first opening: the site names in list order, then the localized
        // "other" entry last.
        if( mAdapter == null ) {
        	// add items to wheel list
        	List<String> array = new ArrayList<String>();
        	for (TeleHealthSystemUrl teleHealthSystemUrl : mServiceList) {
    			array.add(teleHealthSystemUrl.getSiteName());
    		}
        	array.add(getContext().getResources().getString(R.string.other));

        	mAdapter = new TeleHealthAdapter( getContext(), array );
            mPicker.setViewAdapter( mAdapter );
            mPicker.setVisibleItems(3);
        }

        // select the item matching the current value, "other" if none matches
        if( mAdapter.getItemsCount() > 0 ) {
        	// Defaults to the last entry, "other". Example: with sites A and B the wheel reads A,
        	// B, other; the value "b" matches index 1, and "X" stays on 2.
        	int findIdx = mAdapter.getItemsCount() - 1;        	
        	if( mOldValue.length() > 0) {
        		for( int i=0; i < mServiceList.size(); i++ ) { 
        			TeleHealthSystemUrl teleHealthSystemUrl = mServiceList.get(i);
        			if( mOldValue.toLowerCase(Locale.US).equals(teleHealthSystemUrl.getSiteName().toLowerCase(Locale.US)) ){
        				findIdx = i;
        				break;
        			}        				
        		}
        	} else {
        		// An empty value selects index 1 instead of "other".
        		findIdx = 1;
        	}
        	mPicker.setCurrentItem( findIdx );
        }
        
        // set listener
        if( mPicker.getClickingListeners().size() <= 0 ) {
            // The wheel is reused, so this keeps one click listener from being added again on each
            // opening.
            mPicker.addClickingListener( mPickerOnWheelClickedListener );
        }
	}
	
	private OnWheelClickedListener mPickerOnWheelClickedListener = new OnWheelClickedListener() {

		public void onItemClicked(WheelView wheel, int itemIndex) {
            if (itemIndex < wheel.getViewAdapter().getItemsCount() ) 
            {
                TeleHealthAdapter adapter = (TeleHealthAdapter)wheel.getViewAdapter();
                String newValue = adapter.getItemText( itemIndex ).toString();
                // Exact, case-sensitive comparison; re-picking the current value reports nothing
                // for the site, but the dialog still closes.
                if( !newValue.equals(mOldValue) ) {
                	if( mResult != null )
                		mResult.onResult(telelhealthWheelBtn, newValue);
                }
                
                dialog.dismiss();
            }
		}
	};

	public OnClickListener mOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only show the picker when the field is not focusable.
			if( !v.isFocusable() )
				showActionSheet(v);
		}
	};

	/**
	 * Wheel adapter that inflates note_wheel_widget_item for each row and shows the string at that
	 * index in tv_content; getItemText is also read back by the wheel listener.
	 */
	private class TeleHealthAdapter extends AbstractWheelTextAdapter {
		private List<String> mValues;

		public TeleHealthAdapter( Context context, List<String> list ) {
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
