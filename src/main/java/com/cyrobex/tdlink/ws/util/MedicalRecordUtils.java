/*
 * Converts and formats glucose, blood pressure and weight readings for display, and computes BMI.
 * Unit choices come from shared preferences under GLUCOSE_UNIT, PRESSURE_UNIT and WEIGHT_UNIT,
 * where "0" selects the base unit (mg/dL, mmHg, kg). The formatters take a base-unit number,
 * convert it with the matching converter when the other unit is chosen, and render it through
 * MathUtils with a pattern. BMI reads the stored HEIGHT preference.
 */
package com.cyrobex.tdlink.ws.util;

import android.content.Context;
import android.content.res.Resources;

import com.cyrobex.tdlink.ws.constant.PreferenceDefaultValue;
import com.cyrobex.tdlink.ws.constant.TDLinkEnum.GlucoseUnit;
import com.cyrobex.tdlink.ws.constant.TDLinkEnum.PressureUnit;
import com.cyrobex.tdlink.ws.constant.TDLinkEnum.WeightUnit;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;

/**
 * Medical record util.
 */
public class MedicalRecordUtils {

	/**
	 * Divides by 18 and truncates rather than rounds to one decimal: 100 mg/dL gives 5.555…, times
	 * 10 is 55.55, floored to 55, so 5.5.
	 */
	public static double convertMgdlToMmol(double mgdl) {
		return Math.floor((mgdl / 18) * 10) / 10;
	}

	/**
	 * Divides by 7.5 and truncates to one decimal, so 125 mmHg gives 16.66… and then 16.6.
	 */
	public static double convertMmhgToKpa(double mmHg) {
		return Math.floor((mmHg / 7.5) * 10) / 10;
	}

	/**
	 * Floors to a whole number: 16.6 kPa times 7.5 is 124.5, returned as 124.0, so a round trip
	 * from 125 mmHg does not come back to 125.
	 */
	public static double convertKpaToMmhg(double kPa) {
		return Math.floor(kPa * 7.5);
	}

	/**
	 * Rounds half-up to one decimal: 70 kg gives 154.32…, then 1543 / 10.0 = 154.3.
	 */
	public static double convertKgToLb(double kg) {
		return Math.round((kg * 2.20462262) * 10) / 10.0;
	}

	public static double convertLbToKg(double lb) {
		// Rounds to the nearest whole kilogram, so 154.3 lb gives 69.99… and then 70.
		return Math.round((lb / 2.20462262));
	}

	public static double calculateBmi(Context context, float weight) {
		// HEIGHT is read as an Integer and treated as centimetres by the division by 100 below.
		int Height = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(context,
				"HEIGHT", PreferenceDefaultValue.HEIGHT);

		double tBMI = 0.0;
		// A zero or negative height leaves the result at 0.0 instead of dividing by zero.
		if (Height > 0) {
			tBMI = (weight / Math.pow(Height / 100.0, 2));
			// Rounds to one decimal: 70 kg at 175 cm gives 70 / 3.0625 = 22.857…, then 229 / 10 =
			// 22.9.
			tBMI = (double) Math.round(tBMI * 10) / 10;
		}

		return tBMI;
	}

	public static BloodGlucoseType getBloodGlucoseType(int type) {
		BloodGlucoseType bt = null;

		// Codes 0 to 3 map to the four types, and any other code returns null, which callers must
		// handle.
		switch (type) {
		case 0:
			bt = BloodGlucoseType.General;
			break;
		case 1:
			bt = BloodGlucoseType.AC;
			break;
		case 2:
			bt = BloodGlucoseType.PC;
			break;
		case 3:
			bt = BloodGlucoseType.QC;
			break;
		default:
			break;
		}
		return bt;
	}

	public static GlucoseUnit getGlucoseUnitSetting(Context context) {
		GlucoseUnit gu = GlucoseUnit.mgdL;

		// String.valueOf lets a stored value of any type be compared as text, and anything other
		// than "0" selects mmol/L.
		String glucoseUnit = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
				context, "GLUCOSE_UNIT", "0"));

		if (glucoseUnit.equals("0")) {
			gu = GlucoseUnit.mgdL;
		} else {
			gu = GlucoseUnit.mmolL;
		}

		return gu;
	}

	public static String getGlucoseValue(double value, GlucoseUnit glucoseUnit, Resources res) {
		String displayValue = "";

		switch (glucoseUnit) {
		case mgdL:
			displayValue = MathUtils.convertValueToString(value, "###");
			break;
		case mmolL:
			// The input is taken as mg/dL, and only this case converts it before formatting.
			double convertValue = convertMgdlToMmol(value);
			displayValue = MathUtils.convertValueToString(convertValue, "#0.0");
			break;
		}
		return displayValue;
	}

	public static PressureUnit getPressureUnitSetting(Context context) {
		PressureUnit pu = PressureUnit.mmHg;

		// Any stored value other than "0" selects kPa.
		String pressureUnit = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
				context, "PRESSURE_UNIT", "0"));

		if (pressureUnit.equals("0")) {
			pu = PressureUnit.mmHg;
		} else {
			pu = PressureUnit.Kpa;
		}
		return pu;
	}

	public static String getPressureValue(double value, PressureUnit pressureUnit, Resources res) {
		String displayValue = "";
		switch (pressureUnit) {
		case mmHg:
			displayValue = MathUtils.convertValueToString(value, "###");
			break;
		case Kpa:
			// The input is taken as mmHg, and the kPa value is truncated to one decimal before
			// formatting.
			double convertValue = convertMmhgToKpa(value);
			displayValue = MathUtils.convertValueToString(convertValue, "#0.0");
			break;
		}

		return displayValue;
	}

	public static WeightUnit getWeightUnitSetting(Context context) {
		WeightUnit wu = WeightUnit.kg;

		// Any stored value other than "0" selects pounds.
		String weightUnit = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
				context, "WEIGHT_UNIT", "0"));

		if (weightUnit.equals("0")) {
			wu = WeightUnit.kg;
		} else {
			wu = WeightUnit.lb;
		}
		return wu;
	}

	public static String getWeightValue(double value, WeightUnit weightUnit, Resources res) {
		String displayValue = "";
		switch(weightUnit) {
		case kg:
			displayValue = MathUtils.convertValueToString(value, "##0.0");
			break;
		case lb:
			// The input is taken as kilograms, and only this case converts it.
			double convertValue = convertKgToLb(value);
			displayValue = MathUtils.convertValueToString(convertValue, "#0.0");
			break;
		}
		return displayValue;
	}

	/**
	 * Works like the overload above, but the caller's pattern formats both the kg and the lb
	 * value.
	 */
	public static String getWeightValue(double value, WeightUnit weightUnit, Resources res, String pattern) {
		String displayValue = "";
		switch(weightUnit) {
		case kg:
			displayValue = MathUtils.convertValueToString(value, pattern);
			break;
		case lb:
			double convertValue = convertKgToLb(value);
			displayValue = MathUtils.convertValueToString(convertValue, pattern);
			break;
		}
		return displayValue;
	}

	public static String getBmiValue(Context context, float weight) {
		// A zero or missing height still yields a string, built from the 0.0 BMI.
		return MathUtils.convertValueToString(calculateBmi(context, weight), "#0.0");
	}
}
