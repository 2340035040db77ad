package com.mitemex.android.bibleis.utils;

import com.mitemex.android.bibleis.services.AudioService;

/**
 * Values shared by the analytics events.
 */
public class AnalyticsUtils {

	/**
	 * The local UTC offset, such as "-0500". The same value the audio events carry.
	 */
	public static String getTimeZoneOffset() {
		return AudioService.getTimeZoneOffset();
	}
}
