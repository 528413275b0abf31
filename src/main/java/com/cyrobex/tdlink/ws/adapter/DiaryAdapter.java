/*
 * Binds a list of MedicalRecord entries to the rows of a diary list, adding blank rows so the list
 * always shows at least ten lines. getView fills each row with the date, the time, the weight in
 * the user's chosen unit, the note, a person number and a kal value. The person number and kal
 * value are parsed from the record's comma-separated raw data. A year-month header appears only
 * where the month changes from the row before. Tapping a filled row stores its position,
 * highlights it and pushes a DiaryEditFragment for that position; tapping a blank row clears the
 * selection, with getView and the click listener sharing the selected position and the last
 * highlighted row view.
 */
package com.cyrobex.tdlink.ws.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrobex.tdlink.ws.R;
import com.cyrobex.tdlink.ws.constant.TDLinkEnum.WeightUnit;
import com.cyrobex.tdlink.ws.fragment.DiaryEditFragment;
import com.cyrobex.tdlink.ws.model.MedicalRecord;
import com.cyrobex.tdlink.ws.service.DataService;
import com.cyrobex.tdlink.ws.util.DateUtils;
import com.cyrobex.tdlink.ws.util.MathUtils;
import com.cyrobex.tdlink.ws.util.MedicalRecordUtils;
import com.cyrobex.tdlink.ws.util.SharePreferencesUtils;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class DiaryAdapter extends BaseAdapter {
    /**
     * -1 means no row is selected; the click listener sets it, and getView reads it to choose each
     * row's background colour.
     */
    private int mSelectedItem = -1;
    private LayoutInflater mInflater;
    private Fragment mFragment;
    private DataService mDataService;
    private boolean mIsDemo;
    private List<MedicalRecord> mRecords;
    /**
     * Minimum number of rows shown; getCount adds blank rows up to this number.
     */
    private int mRowCount = 10;
    private DiaryEditFragment mDiaryEditFragment;
    /**
     * Row view that was last highlighted, kept so the click listener can reset its background to
     * white before it highlights another row.
     */
    private View mPrevSelectedItem = null;

    public DiaryAdapter(Fragment fragment, DataService dataService, boolean isDemo,
            List<MedicalRecord> records) {
        this.mFragment = fragment;
        this.mDataService = dataService;
        this.mIsDemo = isDemo;
        this.mRecords = records;
        // The inflater comes from the fragment's activity, so the fragment must be attached when
        // the adapter is built.
        mInflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mSelectedItem = -1;
    }

    @Override
    public int getCount() {
        // Returns the larger of the record count and mRowCount: 3 records give 10 rows, and 14
        // records give 14 rows; a null list gives 10.
        int itemCount = mRowCount;

        if (mRecords != null) {
            if (mRecords.size() >= mRowCount) {
                itemCount = mRecords.size();
            } else {
                itemCount = mRowCount;
            }
        }

        return itemCount;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the record; getItemId does the same.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // Inflates the row and looks up its children only once, then reuses the holder stored in
        // the view's tag when the view is recycled.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.diary_content, null);

            viewHolder.mTVMonth = (TextView) convertView.findViewById(R.id.tv_month);
            viewHolder.mRLRow = (RelativeLayout) convertView.findViewById(R.id.rl_row);
            viewHolder.mTVDate = (TextView) convertView.findViewById(R.id.tv_date);
            viewHolder.mTVTime = (TextView) convertView.findViewById(R.id.tv_time);
            viewHolder.mTVWeight = (TextView) convertView.findViewById(R.id.tv_weight);
            viewHolder.mTVWeightUnit = (TextView) convertView.findViewById(R.id.tv_weight_unit);
            viewHolder.mLLKal = (LinearLayout) convertView.findViewById(R.id.ll_kal);
            viewHolder.mTVKal = (TextView) convertView.findViewById(R.id.tv_kal);
            viewHolder.mIVEdit = (ImageView) convertView.findViewById(R.id.iv_edit);
            viewHolder.mTVPerson = (TextView) convertView.findViewById(R.id.tv_person);
            viewHolder.mTVNote = (TextView) convertView.findViewById(R.id.tv_note);
            viewHolder.mDummy = convertView.findViewById(R.id.v_dummy);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The background is set on every bind because a recycled view may still carry the
        // highlight of another position; storing the view lets the click listener remove the
        // highlight later.
        if (position == this.mSelectedItem) {
            viewHolder.mRLRow.setBackgroundColor(mFragment.getActivity().getResources()
                    .getColor(R.color.diary_listitem_selected));
            mPrevSelectedItem = convertView;
        } else {
            viewHolder.mRLRow.setBackgroundColor(mFragment.getActivity().getResources()
                    .getColor(android.R.color.white));
        }

        // Stored so the click listener can tell which list position was tapped.
        viewHolder.position = position;

        int recordListSize = mRecords.size();

        // Positions past the end of the record list are blank rows used only for padding.
        if (position < recordListSize) {
            MedicalRecord record = mRecords.get(position);

            viewHolder.mLLKal.setVisibility(View.VISIBLE);
            viewHolder.mIVEdit.setVisibility(View.VISIBLE);

            boolean diffMonth = false;

            Calendar recordCal = Calendar.getInstance();
            recordCal.setTimeInMillis(record.getMeasureDateTime());

            //检查是否跨月
            if (position > 0) {
                Calendar preRecordCal = Calendar.getInstance();
                preRecordCal.setTimeInMillis(mRecords.get(position - 1).getMeasureDateTime());

                // The header shows when the year or month differs from the previous record, so
                // March followed by April shows it; comparing the year keeps January of two
                // different years apart, and the first row always gets a header.
                diffMonth = ((recordCal.get(Calendar.YEAR) != preRecordCal.get((Calendar.YEAR))) ||
                        (recordCal.get(Calendar.MONTH) != preRecordCal.get(Calendar.MONTH)));
            } else {
                diffMonth = true;
            }

            viewHolder.mTVMonth.setVisibility(diffMonth ? View.VISIBLE : View.GONE);
            viewHolder.mDummy.setVisibility(diffMonth ? View.VISIBLE : View.GONE);

            Locale locale = mFragment.getActivity().getResources().getConfiguration().locale;
            viewHolder.mTVMonth.setText(DateUtils.getYearMonthString(mFragment.getActivity(), locale, recordCal.getTime()));
            // Defaults to kg and switches to lb only when the saved WEIGHT_UNIT preference equals
            // "1".
            WeightUnit tdLinkWeightUnit = WeightUnit.kg;
            viewHolder.mTVWeightUnit.setText(R.string.setting_kg);

            //使用者設定的
            if (SharePreferencesUtils.checkSharedPreferencesKey(mFragment
                    .getActivity(), "WEIGHT_UNIT")) {
                String strUnit = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
                        mFragment.getActivity(), "WEIGHT_UNIT",
                        "0"));

                if ("1".equals(strUnit)) {
                    viewHolder.mTVWeightUnit.setText(R.string.setting_lb);
                    tdLinkWeightUnit = WeightUnit.lb;
                }
            }

            viewHolder.mTVDate.setText(DateUtils.getMonthString(mFragment.getActivity(), locale, recordCal.getTime()));
            viewHolder.mTVTime.setText(DateUtils.getTimeString(mFragment.getActivity(), recordCal.getTime()));
            viewHolder.mTVWeight.setText(defineRecordText(tdLinkWeightUnit,
                    MeasurementType.BodyWeight, record.getValue1()));
            // The note is fetched from DataService by record id and demo flag on each bind; an
            // empty note shows the pen icon, any other note shows the write icon.
            String strNotes = mDataService.findMedicalRecordNoteToString(record.getId(), mIsDemo);
            viewHolder.mTVNote.setText(strNotes);
            viewHolder.mIVEdit.setImageResource(TextUtils.isEmpty(strNotes) ? R.drawable.icon_pen : R.drawable.icon_write);

            int user = 0;
            int kal = 0;

            // Slot 1: raw data holds 4 KNV33 values followed by 11 KNV55 values
            if (record.getMeasureSlot() == 1) {
                String rawData = record.getRawData();

                String[] strs = rawData.split(",");

                if (strs.length == 15) {
                    List<Integer> knvData33 = new ArrayList<>();
                    List<Integer> knvData55 = new ArrayList<>();

                    int i=0;
                    for(i=0; i < 4; i++) {
                        knvData33.add(Integer.valueOf(strs[i]));
                    }

                    for(int j=0; j < 11; j++) {
                        knvData55.add(Integer.valueOf(strs[i++]));
                    }

                    // Stored person index 0 is shown as P1.
                    user = knvData33.get(0) + 1;

                    // Values 4 and 5 of the KNV55 data are the high and low bytes, so 7 and 208
                    // give 7*256+208 = 2000; both being 255 means no value and shows 0.
                    kal = ((knvData55.get(4) == 255) && (knvData55.get(5) == 255)) ? 0 :
                            ((knvData55.get(4) << 8) | knvData55.get(5)) ;
                }
            } else {
                // In other slots, index 7 is used as the person number without change, and indexes
                // 20 and 21 form kal as high and low bytes. The raw data therefore needs at least
                // 22 numeric entries, and a non-numeric entry makes Integer.valueOf throw
                // NumberFormatException. Null raw data shows person 1 and kal 0.
                String rawData = record.getRawData();

                if (rawData != null) {
                    String[] strs = rawData.split(",");

                    List<Integer> data = new ArrayList<>();

                    for(int i=0; i < strs.length; i++) {
                        data.add(Integer.valueOf(strs[i]));
                    }

                    user = data.get(7);
                    kal = (data.get(20) == 0) && (data.get(21) == 0) ?
                            0 : (data.get(20) << 8) | data.get(21);
                } else {
                    user = 1;
                }
            }

            // Produces text such as "# P2".
            viewHolder.mTVPerson.setText(String.format("# P%d", user));
            viewHolder.mTVKal.setText(String.valueOf(kal));
        } else {
            // Every field is cleared because a recycled view may still hold a record's text; the
            // empty weight text is also how the click listener recognises a blank row.
            viewHolder.mTVMonth.setText("");
            viewHolder.mTVDate.setText("");
            viewHolder.mTVTime.setText("");
            viewHolder.mTVWeight.setText("");
            viewHolder.mTVWeightUnit.setText("");
            viewHolder.mTVKal.setText("");
            viewHolder.mTVPerson.setText("");
            viewHolder.mTVNote.setText("");
            viewHolder.mTVMonth.setVisibility(View.GONE);
            viewHolder.mDummy.setVisibility(View.GONE);

            viewHolder.mLLKal.setVisibility(View.INVISIBLE);
            viewHolder.mIVEdit.setVisibility(View.GONE);

            // With no records at all, the first blank row still shows the header for the current
            // month.
            if ((position == 0) && (recordListSize == 0)) {
                Calendar recordCal = Calendar.getInstance();
                viewHolder.mTVMonth.setVisibility(View.VISIBLE);
                viewHolder.mDummy.setVisibility(View.VISIBLE);
                Locale locale = mFragment.getActivity().getResources().getConfiguration().locale;
                viewHolder.mTVMonth.setText(DateUtils.getYearMonthString(mFragment.getActivity(), locale, recordCal.getTime()));
            }
        }

        // One listener serves every row and finds the tapped row through the view's tag.
        convertView.setOnClickListener(mDiaryListItemOnClickListener);

        return convertView;
    }

    private View.OnClickListener mDiaryListItemOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only rows with weight text, meaning rows bound to a record, can be selected and
            // opened for editing.
            if (((ViewHolder) v.getTag()).mTVWeight.length() > 0) {
                if (mSelectedItem != ((ViewHolder) v.getTag()).position) {
                    mSelectedItem = ((ViewHolder) v.getTag()).position;
                }

                // The edit fragment receives the list position, not the record id.
                mDiaryEditFragment = DiaryEditFragment.newInstance(mSelectedItem);

                // Replaces the fragment_stack container through the parent fragment's child
                // manager; addToBackStack lets the back button return to the diary.
                FragmentTransaction fragmentTransaction = mFragment.getParentFragment().getChildFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_stack, mDiaryEditFragment, "FRAGMENT_DIARY_EDIT");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            } else {
                mSelectedItem = -1;
            }

            // The old highlight is removed here by hand because getView recolours a row only when
            // it is bound again.
            if (mPrevSelectedItem != null) {
                // 已经存在有为选择的item, 首先将颜色还原
                ViewHolder vh = (ViewHolder)mPrevSelectedItem.getTag();
                vh.mRLRow.setBackgroundColor(mFragment.getActivity().getResources()
                        .getColor(android.R.color.white));
            }

            if (mSelectedItem != -1) {
                // 改变选择的item背景色
                mPrevSelectedItem = v;
                ViewHolder vh = (ViewHolder)mPrevSelectedItem.getTag();
                vh.mRLRow.setBackgroundColor(mFragment.getActivity().getResources()
                        .getColor(R.color.diary_listitem_selected));
            } else {
                mPrevSelectedItem = null;
            }
        }
    };

    /**
     * Caches a row's child views and the position last bound to it.
     */
    private static class ViewHolder {
        private TextView mTVMonth;
        private RelativeLayout mRLRow;
        private TextView mTVDate;
        private TextView mTVTime;
        private TextView mTVWeight;
        private TextView mTVWeightUnit;
        private LinearLayout mLLKal;
        private TextView mTVKal;
        private ImageView mIVEdit;
        private TextView mTVPerson;
        private TextView mTVNote;
        private View mDummy;

        private int position;
    }

    private String defineRecordText(WeightUnit tdLinkWeightUnit,
            MeasurementType tdLinkMeasurementType, double value) {
        // Only BodyWeight produces text; any other measurement type gives an empty string.
        String recordText = "";

        switch (tdLinkMeasurementType) {
        case BodyWeight:
            recordText = defineWSRecordText(tdLinkWeightUnit, value);
            break;
        default:
            break;
        }

        return recordText;
    }

    private String defineWSRecordText(WeightUnit tdLinkWeightUnit, double value) {
        String recordText;

        switch (tdLinkWeightUnit) {
        case kg:
            // The stored value is treated as kg and shown with one decimal; for lb it is converted
            // from kg first.
            recordText = MathUtils.convertValueToString(value, "##0.0");
            break;
        case lb:
            recordText = MathUtils.convertValueToString(MedicalRecordUtils
                    .convertKgToLb(value), "#0.0");
            break;
        default:
            recordText = "";
            break;
        }

        return recordText;
    }
}
