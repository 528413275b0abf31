package com.cyrobex.tdlink.ws.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

public class MathUtils {
    /** pattern1 ###
     */
    public  static final String PATTERN_1 = "###";
	/** pattern2 #0.0
	 */
	public  static final String PATTERN_2 = "#0.0";
	/** pattern3 ##
	 */
	public  static final String PATTERN_3 = "##";
    /** pattern4 ##0.0
	 */
	public  static final String PATTERN_4 = "##0.0";

    public static double calcPercent(double p1, double p2) {
        // Returns a ratio, not a value times 100, so 1 and 4 give 0.25. If either input is zero or
        // negative the result is 0, which also avoids dividing by zero.
        double percent = 0f;

        if (!(p1 <= 0 || p2 <= 0)) {
            percent = p1 / p2;
        }

        return percent;
    }
	
    public static int convertPercentToInt(double num, int digits) {
        String strPercent = convertPercentToString(num, digits, false);
        // A digits value above 0 adds a fraction, which the cast drops, and inputs of 10 or more
        // format with a grouping comma ("1,000"), which is taken out first.
        return (int) Double.parseDouble(strPercent.replace(",", ""));
    }
    
	public static String convertPercentToString(double num, int digits, boolean percentSymbol) {
        NumberFormat nfp = NumberFormat.getPercentInstance(Locale.US);
        // FLOOR truncates. 0.129 gives "12.9%" with 1 digit and "12%" with 0. The value goes in as
        // its decimal text, so 0.29 gives "29%", not the "28%" of the inexact double times 100.
        nfp.setRoundingMode(RoundingMode.FLOOR);

        if (digits > 0) {
        	nfp.setMaximumFractionDigits(digits);
        	nfp.setMinimumFractionDigits(digits);
        }
        else {
			nfp.setParseIntegerOnly(true);
        }

        String strPercent = nfp.format(BigDecimal.valueOf(num));

        if (!percentSymbol) {
		    strPercent = strPercent.replace("%", "");
        }

		return strPercent;
	}
	
	public static double convertStringToValue(String str) {
		Locale locale = Locale.getDefault();
		NumberFormat nf = NumberFormat.getInstance(locale);
		// Returns -1 on any failure, including null input, the same as a parsed "-1".
		double v = -1;
		
		try {
			v = nf.parse(str).doubleValue();
		} catch (Exception e) {
			// Do not process
		}
		
		return v;
	}
	
	public static float convertImperialToMetric(int ft, int in) {
		int total_inches = ft * 12 + in;
		// Example: 5 ft 7 in is 67 in, which is 170.18 cm and rounds to 170.2.
		return (float) MathUtils.round(total_inches * 2.54, 1);
	}
	
	public static HashMap<String, Integer> convertMetricToImperial(int cm) {
		HashMap<String, Integer> imperialMap = new HashMap<String, Integer>();
		// Both values truncate. 170 cm gives 5.58, so 5 ft. The 17.6 cm remainder gives 6.93, so 6
		// in.
		int feet = (int) ((cm / 30.48));
		int inches = (int) (((cm % 30.48) / 2.54));
		imperialMap.put("FT", feet);
		imperialMap.put("IN", inches);
		return imperialMap;
	}
	
	public static String convertValueToString(double value, String pattern) {
		DecimalFormat df = new DecimalFormat(pattern);
		df.setRoundingMode(RoundingMode.HALF_UP);
		return df.format(value);
	}
	
	public static void quick(int[] numbers) {
		sort(numbers, 0, numbers.length - 1);
	}

	public static double round(double base, int precision) {
		double target;

		if (precision > 0) {
			// Adds 0.5, then truncates. 170.18 at precision 1 gives 1702.3, then 1702, then 170.2.
			// A negative precision throws.
			target = ((long) ((base * Math.pow(10, precision)) + 0.5)) / Math.pow(10, precision);
		} else if (precision == 0) {
			target = Math.round(base);
		} else {
			throw new RuntimeException("scale parameter must be positive or zero");
		}

		return target;
	}

	private static void sort(int numbers[], int lo0, int hi0) {
		int i, j, pivot;

		// In-place quicksort with numbers[lo0] as the pivot. A range of 0 or 1 elements ends the
		// recursion, and an empty array arrives with hi0 = -1.
		if (lo0 < hi0) {
			i = lo0;
			j = hi0 + 1;

			while (true) {
				// advance i past elements smaller than the pivot
				while ((i + 1 < numbers.length) && (numbers[++i] < numbers[lo0])) {
				}

				// move j back past elements greater than the pivot
				while ((j - 1 > -1) && (numbers[--j] > numbers[lo0])) {
				}

				if (i < j) {
					swap(numbers, i, j);
				} else {
					break;
				}
			}

			// j is the pivot's final slot. Elements to its left are no greater and elements to its
			// right no smaller.
			pivot = j;
			swap(numbers, lo0, pivot);

			sort(numbers, lo0, pivot - 1);
			sort(numbers, pivot + 1, hi0);
		}
	}

	private static void swap(int[] numbers, int i, int j) {
		int t;

		t = numbers[i];
		numbers[i] = numbers[j];
		numbers[j] = t;
	}
}
