package com.ibm.team.repository.service;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/* Stand-in for the Jazz framework's ClientMessages (host absent): a key of a bundle loaded with the owner's class loader. */
public class ClientMessages {
	public static String getString(Class<?> owner, String bundleName, String key) {
		try {
			return ResourceBundle.getBundle(bundleName, Locale.getDefault(), owner.getClassLoader()).getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
