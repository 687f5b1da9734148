/* Stand-in for the JFS framework's ContentType model interface (host absent): a media type named in a text schema. */
package com.ibm.team.jfs.resource.internal;

public interface ContentType {
	/** The media type, e.g. "application/xml". */
	String getName();
}
