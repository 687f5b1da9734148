/* Stand-in for the JFS framework's StreamUtil (host absent): stream copying. */
package com.ibm.team.jfs.resource.service.internal.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtil {
	private StreamUtil() {
	}

	/** Copies the rest of {@code in} to {@code out}; returns the number of bytes. */
	public static long copyAllBytes(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		long total = 0;
		for (int n; (n = in.read(buffer)) > 0; total += n)
			out.write(buffer, 0, n);
		return total;
	}
}
