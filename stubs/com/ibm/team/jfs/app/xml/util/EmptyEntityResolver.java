/* Stand-in for the JFS framework's com.ibm.team.jfs.app.xml.util.EmptyEntityResolver (host absent): the same resolver as com.ibm.team.jfs.app.xml.EmptyEntityResolver, every external entity read as empty text. */
package com.ibm.team.jfs.app.xml.util;

public class EmptyEntityResolver extends com.ibm.team.jfs.app.xml.EmptyEntityResolver {
}
