/* Stand-in for the JFS framework's Formatter (host absent): dates as xsd:dateTime text. */
package com.ibm.team.jfs.internal.http;

import java.util.Date;

import com.ibm.team.jfs.app.http.util.DateFormatterUtil;

public final class Formatter {
	private Formatter() {
	}

	public static String toXmlString(Date date) {
		return DateFormatterUtil.formatTimeXSD(date);
	}
}
