/* Stand-in for the JFS framework's XmlUtil (host absent): escaping of text for XML. */
package com.ibm.team.jfs.app.xml.util;

public final class XmlUtil {
	private XmlUtil() {
	}

	/** Escapes &amp; &lt; &gt; &quot; and &apos; (null stays null). */
	public static String xmlSafe(String text) {
		if (text == null)
			return null;
		StringBuilder b = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			case '\'': b.append("&apos;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}
}
