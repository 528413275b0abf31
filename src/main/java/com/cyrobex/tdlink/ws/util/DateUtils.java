/*
 * Converts between times, dates and strings, and formats dates using the device's date and time
 * settings. The day-boundary helpers all copy the input into a Calendar in the default time zone,
 * then pass it to setBeginTime or setEndTime before reading it back as a Date, a long or a decimal
 * string. The string builders start from getSystemDateFormat and format the date once for each
 * field of interest. They use the resulting FieldPosition indices to cut out or reorder that part
 * of the text.
 */
package com.cyrobex.tdlink.ws.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
	/**
	 * The two day constants frame a time-of-day in millis and are used by isAcrossOneDay.
	 */
	public static final long MINUTE_IN_MILLIS 		= 60 * 1000;
	public static final long SECOND_IN_MILLIS 		= 1000;
	public static final long DAY_BEGIN_IN_MILLIS 	= 0;
	public static final long DAY_IN_MILLIS 			= 24 * 60 * 60 * 1000;

	public static long calculateDefferenceInMinutes(long timeA, long timeB) {
		return Math.abs(timeB - timeA) / MINUTE_IN_MILLIS;
	}
	
	public static long calculateDifferenceDays(Date defferenceFrom, Date defferenceTo) {
		long defferenceFromMillesecond = defferenceFrom.getTime();
		long defferenceToMillesecond = defferenceTo.getTime();
		long daysInMilli = 1000 * 60 * 60 * 24;
		// Divides elapsed millis by a fixed 24-hour day; the integer division truncates toward
		// zero.
		long differenceDays = (defferenceToMillesecond - defferenceFromMillesecond) / daysInMilli;
		// Adding 1 counts both ends. For example, two midnights 48 hours apart give 2 + 1 = 3, and
		// two equal instants give 1.
		differenceDays = differenceDays + 1;
		return differenceDays;
	}

	public static int calculateDifferenceWeeks(Date defferenceFrom, Date defferenceTo) {
		int defferenceDays = (int) calculateDifferenceDays(defferenceFrom, defferenceTo);
		int defferenceWeeks = 0;
		
		// for firstWeek
		if (defferenceDays <= 7) {
			defferenceWeeks = 1;
		} else {
			// for lastWeek
			if (defferenceDays % 7 == 0) {
				defferenceWeeks = defferenceDays / 7;
			} else {
				// Rounds up to whole weeks: 14 days gives 2 and 15 days gives 3.
				defferenceWeeks = defferenceDays / 7 + 1;
			}
		}
		
		return defferenceWeeks;
	}

	public static long calculateTimeInMillis(int hour, int minute) {
		// The hours are multiplied as an int before widening. For example, 1 h 30 min gives 90
		// minutes, which is 5,400,000 ms.
		long minutes = hour * 60;
		minutes = minutes + minute;
		return minutes * MINUTE_IN_MILLIS;
	}
	
	public static Date convertStringToDate(String value, String format) {
		Date dateObj;
		try {
			// Locale.US makes month and weekday names parse as English whatever the device
			// language is.
			SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
			dateObj = sdf.parse(value);
		} catch (ParseException e) {
			// An unparseable value surfaces as an unchecked RuntimeException that wraps the
			// ParseException.
			throw new RuntimeException(e);
		}
		return dateObj;
	}
	
	public static Date getCurrentDateToDateObj() {
		// Today at 00:00:00.000 in the default time zone.
		Calendar cal = Calendar.getInstance();
		setBeginTime(cal);
		return cal.getTime();
	}

	public static long getCurrentDateToLongObj() {
		Calendar cal = Calendar.getInstance();
		setBeginTime(cal);
		return cal.getTimeInMillis();
	}

	public static String getCurrentDateToStringObj() {
		Calendar cal = Calendar.getInstance();
		setBeginTime(cal);
		return String.valueOf(cal.getTimeInMillis());
	}

	public static String getCurrentMillisecond() {
		return System.currentTimeMillis() + "";
	}

	public static String getDateString(Context context, Locale locale, Date dateObj, boolean isContainTime, boolean isContainSecond) {
		SimpleDateFormat sdf = getSystemDateFormat(context, locale, dateObj, isContainTime, isContainSecond);
		return sdf.format(dateObj);
	}

	public static String getDateToMillisecondString(long dateLong) {
		return String.valueOf(dateLong);
	}

	public static Date getDayBeginToDateObj(Date dateObj) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateObj);
		setBeginTime(cal);
		return cal.getTime();
	}

	public static Date getDayBeginToDateObj(long dateLong) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dateLong);
		setBeginTime(cal);
		return cal.getTime();
	}

	public static long getDayBeginToLongObj(Date dateObj) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateObj);
		setBeginTime(cal);
		return cal.getTimeInMillis();
	}

	public static String getDayBeginToStringObj(Date dateObj) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateObj);
		setBeginTime(cal);
		return String.valueOf(cal.getTimeInMillis());
	}

	public static Date getDayEndToDateObj(Date dateObj) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateObj);
		setEndTime(cal);
		return cal.getTime();
	}

	public static Date getDayEndToDateObj(long dateLong) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dateLong);
		setEndTime(cal);
		return cal.getTime();
	}

	public static long getDayEndToLongObj(Date dateObj) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateObj);
		setEndTime(cal);
		return cal.getTimeInMillis();
	}

	public static String getDayEndToStringObj(Date dateObj) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateObj);
		setEndTime(cal);
		return String.valueOf(cal.getTimeInMillis());
	}

	public static String getMonthDateString(Context context, Date dateObj) {
		// Takes the locale's short date format only to learn whether it puts the month or the day
		// first.
		SimpleDateFormat monthDateFormat = (SimpleDateFormat) android.text.format.DateFormat.getDateFormat(context);
		
		StringBuffer sb = new StringBuffer();
		FieldPosition monthFieldPos = new FieldPosition(java.text.DateFormat.MONTH_FIELD);
		FieldPosition dateFieldPos = new FieldPosition(java.text.DateFormat.DATE_FIELD);

		// get position
		monthDateFormat.format(dateObj, sb, monthFieldPos);
		// Clears the buffer so that the second format call records the day field's offsets from
		// the start again.
		sb.delete(0, sb.length());
		monthDateFormat.format(dateObj, sb, dateFieldPos);
		
		// The month begins after the day, so day-first order is kept; for example, a M/d/y-style
		// format gives "MM/dd".
		if (monthFieldPos.getBeginIndex() > dateFieldPos.getBeginIndex()) {
			monthDateFormat.applyPattern("dd/MM");
		} else {
			monthDateFormat.applyPattern("MM/dd");
		}
		
		return monthDateFormat.format(dateObj);
	}

	public static String getTimeString(Context context, Date dateObj) {
		SimpleDateFormat timeFormat = DateUtils.getSystemTimeFormat(context);
		return timeFormat.format(dateObj);
	}

	public static String getYearString(Context context, Locale locale, Date dateObj) {
		SimpleDateFormat fullDateFormat = getSystemDateFormat(context, locale, dateObj, false, false);
		
		StringBuffer sb = new StringBuffer();
		FieldPosition yearFieldPos = new FieldPosition(java.text.DateFormat.YEAR_FIELD);
		
		// get position
		fullDateFormat.format(dateObj, sb, yearFieldPos);

		// The year field's offsets in the full date text give the year text alone.
		int startIndex = yearFieldPos.getBeginIndex();
		int endIndex = yearFieldPos.getEndIndex();
		return sb.substring(startIndex, endIndex);
	}

	public static String getYearMonthString(Context context, Locale locale, Date dateObj) {
		SimpleDateFormat fullDateFormat = getSystemDateFormat(context, locale, dateObj, false, false);
		
		StringBuffer sb = new StringBuffer();
		FieldPosition yearFieldPos = new FieldPosition(java.text.DateFormat.YEAR_FIELD);
		FieldPosition monthFieldPos = new FieldPosition(java.text.DateFormat.MONTH_FIELD);
		
		// get position
		fullDateFormat.format(dateObj, sb, yearFieldPos);
		sb.delete(0, sb.length());
		fullDateFormat.format(dateObj, sb, monthFieldPos);

		// Takes the text from the first of the year and month fields to the end of the last one,
		// in whichever order the pattern has them.
		int startIndex = yearFieldPos.getBeginIndex();
		int endIndex = monthFieldPos.getEndIndex();
		
		if (startIndex > monthFieldPos.getBeginIndex()) {
			startIndex = monthFieldPos.getBeginIndex();
			endIndex = yearFieldPos.getEndIndex();
		}
		
		// include the character after the last field unless it is "/"
		if (endIndex + 1 <= sb.length()) {
			endIndex = endIndex + 1;
			String slash = sb.substring(endIndex - 1, endIndex);

			if (slash.toString().equals("/")) {
				endIndex = endIndex - 1;
			}
		}
		
		return sb.substring(startIndex, endIndex);
	}

	public static String getMonthString(Context context, Locale locale, Date dateObj) {
		SimpleDateFormat fullDateFormat = getSystemDateFormat(context, locale, dateObj, false, false);
		StringBuffer sb = new StringBuffer();
		FieldPosition monthFieldPos = new FieldPosition(java.text.DateFormat.MONTH_FIELD);
		FieldPosition dateFieldPos = new FieldPosition(java.text.DateFormat.DATE_FIELD);
		
		// get position
		fullDateFormat.format(dateObj, sb, monthFieldPos);
		sb.delete(0, sb.length());
		fullDateFormat.format(dateObj, sb, dateFieldPos);

		// Uses the same span logic as getYearMonthString, but across the month and day fields.
		int startIndex = monthFieldPos.getBeginIndex();
		int endIndex = dateFieldPos.getEndIndex();
		
		if (startIndex > dateFieldPos.getBeginIndex()) {
			startIndex = dateFieldPos.getBeginIndex();
			endIndex = monthFieldPos.getEndIndex();
		}
		
		// include the character after the last field unless it is "/"
		if (endIndex + 1 <= sb.length()) {
			endIndex = endIndex + 1;
			String slash = sb.substring(endIndex - 1, endIndex);
			
			if (slash.toString().equals("/")) {
				endIndex = endIndex - 1;
			}
		}
		
		return sb.substring(startIndex, endIndex);
	}
	
	public static boolean is24HourFormat(Context context) {
		return android.text.format.DateFormat.is24HourFormat(context);
	}

	public static boolean isAcrossOneDay(long startTime, long endTime) {
		boolean isAcrossOneDay = false;
		
		// Both values are millis since the start of a day. The start must be later than the end
		// and both must fall inside one day: 22:00 (79,200,000) to 06:00 (21,600,000) is true, and
		// an end of exactly 0 gives false.
		if (startTime > endTime && startTime < DAY_IN_MILLIS
				&& endTime > DAY_BEGIN_IN_MILLIS && endTime < DAY_IN_MILLIS) {
			isAcrossOneDay = true;
		}

		return isAcrossOneDay;
	}

	/**
	 * dateObj is used only to find the Chinese unit characters below. The returned format is built
	 * from a new pattern string on each call.
	 */
	private static SimpleDateFormat getSystemDateFormat(Context context, Locale locale, Date dateObj, boolean isContainTime, boolean isContainSecond) {
		String dateFormatString = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
		SimpleDateFormat dateFormat;
		
		// With no system setting, the locale's default date format supplies both the format and
		// the pattern that the later steps edit.
		if (TextUtils.isEmpty(dateFormatString)) {
			dateFormat = (SimpleDateFormat) android.text.format.DateFormat.getDateFormat(context);
			dateFormatString = dateFormat.toLocalizedPattern();
		} else {
			dateFormat = new SimpleDateFormat(dateFormatString, locale);
		}

		String manufacturerName = Build.MANUFACTURER.toLowerCase(Locale.US);
		
		if (manufacturerName.contains("samsung") || manufacturerName.contains("sony")) {
			// On these manufacturers, dashes in the system pattern become slashes.
			String systemFormat = dateFormatString.replace("-", "/");
			dateFormat.applyLocalizedPattern(systemFormat);
		}
		
		String dayOfWeekFormantFront = ", EE";
		String dayOfWeekFormantBack = "EE, ";
		
		// Removes a leading or trailing weekday (EE) from the pattern so that only the date fields
		// remain.
		if (dateFormatString.contains(dayOfWeekFormantFront)) {
			String systemFormat = dateFormatString.replace(dayOfWeekFormantFront,"");
			dateFormat.applyLocalizedPattern(systemFormat);
		}
		
		if (dateFormatString.contains(dayOfWeekFormantBack)) {
			String systemFormat = dateFormatString.replace(dayOfWeekFormantBack,"");
			dateFormat.applyLocalizedPattern(systemFormat);
		}
		
		// Chinese dates with a named month are changed into numeric fields, each followed by its
		// unit character.
		if (dateFormatString.contains("MMM") && locale.getLanguage().equals(Locale.CHINESE.getLanguage())) {
			SimpleDateFormat sysChineseDateformat = (SimpleDateFormat)java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL, locale);
			StringBuffer sb = new StringBuffer();
			
			FieldPosition yearFieldPosition = new FieldPosition(java.text.DateFormat.YEAR_FIELD);
			FieldPosition monthFieldPosition = new FieldPosition(java.text.DateFormat.MONTH_FIELD);
			FieldPosition dateFieldPosition = new FieldPosition(java.text.DateFormat.DATE_FIELD);
			
			sysChineseDateformat.format(dateObj, sb, yearFieldPosition);
			sb.delete(0, sb.length());
			sysChineseDateformat.format(dateObj, sb, monthFieldPosition);
			sb.delete(0, sb.length());
			sysChineseDateformat.format(dateObj, sb, dateFieldPosition);
			
			// Each unit is the single character that the FULL Chinese format prints right after
			// the field.
			String yearUnit = sb.substring(yearFieldPosition.getEndIndex(), yearFieldPosition.getEndIndex() + 1);
			String monthUnit = sb.substring(monthFieldPosition.getEndIndex(), monthFieldPosition.getEndIndex() + 1);
			String dateUnit = sb.substring(dateFieldPosition.getEndIndex(), dateFieldPosition.getEndIndex() + 1);
			
			// append the Chinese units and change MMM to M
			dateFormatString = dateFormat.toLocalizedPattern();
			dateFormatString = dateFormatString.replace("yyyy", "yyyy" + yearUnit);
			dateFormatString = dateFormatString.replace("MMM", "M" + monthUnit);
			// "$0" puts back each whole run of d, so d and dd both keep their width and gain the
			// unit.
			dateFormatString = dateFormatString.replaceAll("d+", "$0" + dateUnit);
			
			dateFormat.applyLocalizedPattern(dateFormatString);
		}
		
		if (isContainTime) {
			SimpleDateFormat timeFormat = DateUtils.getSystemTimeFormat(context);
			
			if (isContainSecond) {
				String timeFormatString = timeFormat.toLocalizedPattern();
				// Seconds are added after the minutes; for example, "h:mm a" becomes "h:mm:ss a".
				timeFormatString = timeFormatString.replace("mm", "mm:ss");
				timeFormat.applyLocalizedPattern(timeFormatString);
			}
			
			dateFormatString = dateFormat.toLocalizedPattern();
			// The date and time patterns are joined by one space.
			dateFormatString = dateFormatString + " " + timeFormat.toLocalizedPattern();
			dateFormat.applyLocalizedPattern(dateFormatString);
		}
		
		return dateFormat;
	}

	private static SimpleDateFormat getSystemTimeFormat(Context context) {
		return (SimpleDateFormat) android.text.format.DateFormat.getTimeFormat(context);
	}
	
	private static void setBeginTime(Calendar cal) {
		// Sets the calendar to 00:00:00.000 in its own time zone, keeping the date.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	private static void setEndTime(Calendar cal) {
		// Sets the calendar to 23:59:59.999, the last millisecond of the same day.
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
	}
}
