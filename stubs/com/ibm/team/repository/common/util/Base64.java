package com.ibm.team.repository.common.util;

/* Stand-in for the Jazz framework's Base64 (host absent). */
public class Base64 {
	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}
}
