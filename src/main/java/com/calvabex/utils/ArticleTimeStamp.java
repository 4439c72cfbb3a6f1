package com.calvabex.utils;

import android.content.Context;

import com.calvabex.mflib_common.R;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class format the date for the article/story whenever any date is show on the app. This formatting is
 * based on the scrippsDateFormat boolean resource.
 */
public class ArticleTimeStamp {
    
	/**
	 * Function to format date as per the required output date format.
	 * @param articleTime : Timestamp object to format
	 * @param dateFormat : Format to apply on the input timestamp
	 * @return Formatted Date
	 */
	private static String formatTimeStamp(Timestamp articleTime, String dateFormat) {	
    	// Locale.US keeps day and month names and AM/PM in English on any device. The zone used is
    	// the device default, which SimpleDateFormat uses unless told otherwise.
    	SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(articleTime);
    	return sdf.format(cal.getTime());
	}

	/**
	 * Method to convert any time to local time
	 * @param date Input time
	 * @param timeZone Time zone of the input time
	 * @return Local time, or the input time if it could not be parsed
	 */
	public static Timestamp convertToLocalTime(Timestamp date, String timeZone) {
		try{
			String dateString = date.toString();
			// Timestamp.toString() ends with fractional seconds (".0" at least), which the parse
			// pattern below has no field for, so they are stripped first.
			dateString = dateString.replaceFirst("\\.\\d+$", "" );
			// The wall-clock fields are now read as if they were in timeZone, which must be an
			// offset such as "-0500". With the device on UTC showing 10:00:00 and "-0500", the
			// result is 15:00:00 UTC.
			dateString = dateString + " " + timeZone;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZ", Locale.US);
			sdf.setTimeZone(TimeZone.getDefault());
			Date localDate = sdf.parse(dateString);
			date = new Timestamp(localDate.getTime());
		}catch(Exception ex){
			
		}
		// If anything throws, including a null date or an unparseable zone, the input is returned
		// unchanged.
		return date;
	}
    
	/**
	 * Function to change the format on timestamp for article view OR Timeline
	 */
	public static String getTimeStamp(Context mContext, Timestamp articleTime, boolean isStoryView) {
		String HOUR_FORMAT = "h:mm a zzz";
		String LONG_FORMAT = "EEE MMM dd, yyyy h:mm a zzz";
		String SHORT_FORMAT = "EEE, MMM dd";
		String storyDate = "";
		if (articleTime == null) {
    		return "";
    	}
		boolean enableCaps = false;
		long MILLISECONDS_PER_SECOND = 1000;

		boolean formatDate = mContext.getResources().getBoolean(R.bool.scrippsDateFormat);
		Timestamp timeNow = new Timestamp(Calendar.getInstance().getTime().getTime());
		// A future articleTime gives negative ages, so it lands in the "under 12 hours" or "1 min
		// ago" branches.
		long secondsAgo = (timeNow.getTime() - articleTime.getTime()) / MILLISECONDS_PER_SECOND;
		long minutesAgo = secondsAgo / 60;
		long hoursAgo = minutesAgo / 60;
		if (!formatDate) {
			if (hoursAgo < 12) {
				storyDate = formatTimeStamp(articleTime, HOUR_FORMAT);
			} else {
				if (isStoryView) {
					storyDate = formatTimeStamp(articleTime, LONG_FORMAT);					
				} else {
					storyDate = formatTimeStamp(articleTime, SHORT_FORMAT);					
				}				
			}
			if (isStoryView) {
				return "Published " + storyDate;
			}
			return storyDate;
		} else {
			if (minutesAgo < 60) {
				// Both 0 and 1 minute read "1 min ago".
				if (minutesAgo < 2) {
					storyDate = "1 min ago";				
				} else {
					storyDate = String.valueOf(minutesAgo) + " mins ago";				
				}
				// Only relative text is upper-cased, and before the prefix, so the story view
				// shows "Updated 5 MINS AGO".
				enableCaps = isStoryView;
			} else {
				if (hoursAgo < 12) {
					storyDate = formatTimeStamp(articleTime, HOUR_FORMAT);
				} else {
					storyDate = formatTimeStamp(articleTime, SHORT_FORMAT);
				}
			}
			if (enableCaps) {
				storyDate = storyDate.toUpperCase(Locale.US);
			}

			if (isStoryView) {
				storyDate = "Updated " + storyDate;
			}
			return storyDate;
		}
	}

	/**
	 * Function to change the color of the timestamp
	 */
	public static String getTimeStampColor(Context mContext, Timestamp articleTime) {
		String red = "#ff0000";
		String grey = "#808080";
		long MILLISECONDS_PER_MINUTE = 60000;
		long minutesAgo;
		String color = grey;
		boolean formatDate = mContext.getResources().getBoolean(R.bool.scrippsDateFormat);
		if (formatDate && articleTime != null) {
			Timestamp timeNow = new Timestamp(Calendar.getInstance().getTime().getTime());
			minutesAgo = (timeNow.getTime() - articleTime.getTime()) / MILLISECONDS_PER_MINUTE;
			// Anything up to 30 minutes old, or dated in the future, is red. With the flag off or
			// a null time the color stays grey.
			if (minutesAgo <= 30) {
				color = red;
			}
		}
		return color;
	}

}
