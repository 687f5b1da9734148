package com.ibm.team.repository.common.util;

/* Stand-in for the Jazz framework's NLS (host absent): Eclipse-NLS binding of {n} placeholders; '' is a quote, '...' quotes text. */
public class NLS {
	public static String bind(String message, Object binding) {
		return bind(message, new Object[] { binding });
	}

	public static String bind(String message, Object binding, Object... bindings) {
		Object[] all = new Object[bindings == null ? 1 : bindings.length + 1];
		all[0] = binding;
		if (bindings != null)
			System.arraycopy(bindings, 0, all, 1, bindings.length);
		return bind(message, all);
	}

	public static String bind(String message, Object[] bindings) {
		if (message == null)
			return "No message available."; //$NON-NLS-1$
		if (bindings == null)
			bindings = new Object[0];
		StringBuilder out = new StringBuilder(message.length() + 16);
		int length = message.length();
		for (int i = 0; i < length; i++) {
			char c = message.charAt(i);
			if (c == '{') {
				int end = message.indexOf('}', i);
				int n = -1;
				try {
					n = end < 0 ? -1 : Integer.parseInt(message.substring(i + 1, end).trim());
				} catch (NumberFormatException e) {
					// not a placeholder: kept as text
				}
				if (n < 0) {
					out.append(c);
					continue;
				}
				out.append(n < bindings.length ? String.valueOf(bindings[n]) : "<missing argument>"); //$NON-NLS-1$
				i = end;
			} else if (c == '\'' && i + 1 < length) {
				int end = message.charAt(i + 1) == '\'' ? i + 1 : message.indexOf('\'', i + 1);
				if (end < 0) {
					out.append(message.substring(i + 1));
					break;
				}
				out.append(end == i + 1 ? "'" : message.substring(i + 1, end)); //$NON-NLS-1$
				i = end;
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}
}
