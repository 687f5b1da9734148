package com.ibm.team.repository.common.util;

/* Stand-in for the Jazz framework's NLS (host absent): Eclipse-NLS binding of {n} placeholders (org.eclipse.osgi.util.NLS). */
public class NLS {
	public static String bind(String message, Object binding) {
		return org.eclipse.osgi.util.NLS.bind(message, binding);
	}

	public static String bind(String message, Object binding, Object... bindings) {
		Object[] all = new Object[bindings == null ? 1 : bindings.length + 1];
		all[0] = binding;
		if (bindings != null)
			System.arraycopy(bindings, 0, all, 1, bindings.length);
		return bind(message, all);
	}

	public static String bind(String message, Object[] bindings) {
		return org.eclipse.osgi.util.NLS.bind(message, bindings);
	}
}
