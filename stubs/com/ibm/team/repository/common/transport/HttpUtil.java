package com.ibm.team.repository.common.transport;

/* Stand-in for the Jazz framework's HttpUtil (host absent): charset names. */
public class HttpUtil {
	public enum CharsetEncoding {
		UTF8("UTF-8");

		private final String name;

		private CharsetEncoding(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
