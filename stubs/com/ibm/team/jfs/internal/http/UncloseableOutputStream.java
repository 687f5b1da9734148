/* Stand-in for the JFS framework's UncloseableOutputStream (host absent): shields a stream from close(), which only flushes. */
package com.ibm.team.jfs.internal.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class UncloseableOutputStream extends FilterOutputStream {
	public UncloseableOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	@Override
	public void close() throws IOException {
		flush();
	}
}
