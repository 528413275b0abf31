/*
 * Supplies labels for a wheel picker over integer values from mMinValue to mMaxValue in steps of
 * mInterval. The values are treated as mg/dL. When the glucose unit setting is mmol/L, each label
 * is converted before it is formatted.
 */
package com.cyrobex.tdlink.ws.adapter;

import android.content.Context;

import com.cyrobex.tdlink.ws.constant.TDLinkEnum.GlucoseUnit;
import com.cyrobex.tdlink.ws.util.MathUtils;
import com.cyrobex.tdlink.ws.util.MedicalRecordUtils;
import com.cyrobex.tdlink.ws.widget.wheel.adapter.AbstractWheelTextAdapter;

public class TargetValueWheelPickerAdapter extends AbstractWheelTextAdapter {
    private static final int DEFAULT_MIN_VALUE = 0;
    public static final int DEFAULT_MAX_VALUE = 9;
    private static final int INTERVAL = 1;

    private int mMinValue;
    private int mMaxValue;
    private int mInterval;
    private String mFormat;
    private GlucoseUnit mGlucoseUnit;

    /**
     * Constructor
     * @param context the current context
     */
    public TargetValueWheelPickerAdapter(Context context) {
        this(context, DEFAULT_MIN_VALUE, DEFAULT_MAX_VALUE);
    }

    public TargetValueWheelPickerAdapter(Context context, int minValue, int maxValue) {
        this(context, minValue, maxValue, INTERVAL, null);
    }

    public TargetValueWheelPickerAdapter(Context context, int minValue, int maxValue, int interval) {
        this(context, minValue, maxValue, interval, null);
    }

    public TargetValueWheelPickerAdapter(Context context, int minValue, int maxValue, int interval, String format) {
        super(context);

        this.mMinValue = minValue;
        this.mMaxValue = maxValue;
        this.mInterval = interval;
        this.mFormat = format;

        // The unit setting is read only once, at construction. The format argument is overwritten
        // for both mgdL and mmolL, so it takes effect only for any other unit.
        this.mGlucoseUnit = MedicalRecordUtils.getGlucoseUnitSetting(context);

        switch(mGlucoseUnit) {
        case mgdL:
            this.mFormat = "###";
            break;
        case mmolL:
            this.mFormat = "#0.0";
            break;
        default:
            break;
        }
    }

    @Override
    public int getItemsCount() {
        // With a minimum of 40, a maximum of 300 and an interval of 10, the count is 260/10+1 = 27
        // items; integer division drops a partial last step.
        return((mMaxValue - mMinValue) / mInterval + 1);
    }

    @Override
    public CharSequence getItemText(int index) {
        CharSequence s = null;

        // An index outside the range returns null.
        if (index >= 0 && index < getItemsCount()) {
            double value = getItemValue(index);
            if (mGlucoseUnit.equals(GlucoseUnit.mmolL)) {
                value = MedicalRecordUtils.convertMgdlToMmol(value);
            }

            s = MathUtils.convertValueToString(value, mFormat);
        }

        return s;
    }

    public int getItemValue(int index) {
        // Index 0 maps to mMinValue; with a minimum of 40 and an interval of 10, index 3 gives 70.
        return(mMinValue + mInterval * index);
    }
}
