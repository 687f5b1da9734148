package com.ibm.team.repository.common;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Base64;

/* Stand-in for the Jazz framework's UUID (host absent): 128 random bits written "_" + 22 URL-safe Base64 characters. */
public final class UUID implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String value;

	private UUID(String value) {
		this.value = value;
	}

	public static UUID generate() {
		java.util.UUID u = java.util.UUID.randomUUID();
		byte[] bytes = ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
		return new UUID("_" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes));
	}

	public static UUID valueOf(String value) {
		if (value == null || value.length() != 23 || value.charAt(0) != '_')
			throw new IllegalArgumentException("Not a UUID: " + value);
		if (Base64.getUrlDecoder().decode(value.substring(1)).length != 16) // throws IllegalArgumentException on bad characters
			throw new IllegalArgumentException("Not a UUID: " + value);
		return new UUID(value);
	}

	public String getUuidValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UUID && ((UUID) o).value.equals(value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}
}
