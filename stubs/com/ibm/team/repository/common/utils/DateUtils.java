package com.ibm.team.repository.common.utils;

import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.TimeZone;

/* Stand-in for the Jazz framework's DateUtils (host absent): RFC 3339 timestamps. */
public class DateUtils {
	public static String formatTimeRFC3339(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"); //$NON-NLS-1$
		format.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
		return format.format(date);
	}

	/** Throws java.time.format.DateTimeParseException (unchecked) on malformed input. */
	public static Date parseTimeRFC3339(String time) {
		return new Date(OffsetDateTime.parse(time).toInstant().toEpochMilli());
	}
}
