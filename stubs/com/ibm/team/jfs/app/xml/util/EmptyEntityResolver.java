/* Stand-in for the JFS framework's com.ibm.team.jfs.app.xml.util.EmptyEntityResolver (host absent): resolves every external entity to empty text, so no DTD or network is read. */
package com.ibm.team.jfs.app.xml.util;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class EmptyEntityResolver implements EntityResolver {
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}
}
