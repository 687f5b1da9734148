package com.ibm.team.repository.common.json;

import java.util.LinkedHashMap;
import java.util.Map;

/* Stand-in for the Jazz framework's JSONObject (host absent): a map written as JSON text by toString(). */
public class JSONObject extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder("{");
		for (Map.Entry<String, Object> e : entrySet()) {
			if (out.length() > 1)
				out.append(',');
			quote(out, e.getKey()).append(':');
			Object v = e.getValue();
			if (v == null || v instanceof Number || v instanceof Boolean || v instanceof JSONObject)
				out.append(v);
			else
				quote(out, v.toString());
		}
		return out.append('}').toString();
	}

	private static StringBuilder quote(StringBuilder out, String s) {
		out.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\')
				out.append('\\').append(c);
			else if (c < 0x20)
				out.append(String.format("\\u%04x", (int) c));
			else
				out.append(c);
		}
		return out.append('"');
	}
}
