package com.ibm.team.jfs.indexing.locale;

import java.util.Locale;

/** The locale the text indexes are analyzed for. */
public interface ILocaleService {

	Locale getLocale();

	boolean isInvalidLocaleConfigured();

	String getInvalidLocaleWarningMessage();
}
