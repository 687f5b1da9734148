/* Stand-in for the JFS framework's CachedContent (host absent): a temporary blob, written once, then read. */
package com.ibm.team.jfs.cache.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CachedContent {
	private ByteArrayOutputStream data = new ByteArrayOutputStream();

	public OutputStream getOutputStream() {
		return data();
	}

	/** A fresh stream over what was written; streams opened before {@link #expired()} stay readable. */
	public InputStream getInputStream() {
		return new ByteArrayInputStream(data().toByteArray());
	}

	public long getLength() {
		return data().size();
	}

	/** Releases the content. */
	public synchronized void expired() {
		data = null;
	}

	private synchronized ByteArrayOutputStream data() {
		if (data == null)
			throw new IllegalStateException("cached content expired");
		return data;
	}
}
