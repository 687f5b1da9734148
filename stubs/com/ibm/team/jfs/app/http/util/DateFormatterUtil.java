/* Stand-in for the JFS framework's DateFormatterUtil (host absent): xsd:dateTime and RFC 822 dates, in UTC. */
package com.ibm.team.jfs.app.http.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public final class DateFormatterUtil {
	private static final String XSD = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	private static final String RFC822 = "EEE, dd MMM yyyy HH:mm:ss z";

	private DateFormatterUtil() {
	}

	private static SimpleDateFormat format(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f;
	}

	public static String formatTimeXSD(Date date) {
		return format(XSD).format(date);
	}

	public static String formatTimeRFC822(Date date) {
		return format(RFC822).format(date);
	}

	/** Accepts any xsd:dateTime (fraction and zone optional; no zone means UTC). */
	public static Timestamp parseTimeXSD(String text) throws ParseException {
		try {
			XMLGregorianCalendar c = DatatypeFactory.newInstance().newXMLGregorianCalendar(text.trim());
			if (c.getTimezone() == DatatypeConstants.FIELD_UNDEFINED)
				c.setTimezone(0);
			return new Timestamp(c.toGregorianCalendar().getTimeInMillis());
		} catch (IllegalArgumentException e) {
			throw new ParseException(text, 0);
		} catch (DatatypeConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Timestamp parseTimeRFC822(String text) throws ParseException {
		return new Timestamp(format(RFC822).parse(text.trim()).getTime());
	}
}
