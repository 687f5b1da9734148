package com.ibm.team.jfs.indexing.locale.internal;

import java.util.Arrays;
import java.util.Locale;

import com.ibm.team.jfs.indexing.locale.ILocaleService;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;

/**
 * The locale of the text indexes: the configuration property <code>locale</code> (a language tag
 * such as <code>tr</code> or <code>de-CH</code>), or the locale of the JVM when it is empty or invalid.
 */
public class LocaleService extends AbstractService implements ILocaleService {

	private String configuredLocale() {
		String locale = getStringConfigProperty("locale"); //$NON-NLS-1$
		return locale == null ? "" : locale.trim(); //$NON-NLS-1$
	}

	public Locale getLocale() {
		return isInvalidLocaleConfigured() || configuredLocale().length() == 0 ? Locale.getDefault() : Locale.forLanguageTag(configuredLocale());
	}

	public boolean isInvalidLocaleConfigured() {
		String locale = configuredLocale();
		return locale.length() > 0 && !Arrays.asList(Locale.getAvailableLocales()).contains(Locale.forLanguageTag(locale));
	}

	public String getInvalidLocaleWarningMessage() {
		return NLS.bind(Messages.getServerString("LocaleService.InvalidLocale"), configuredLocale()); //$NON-NLS-1$
	}
}
