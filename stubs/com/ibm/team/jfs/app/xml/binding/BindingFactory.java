/* Stand-in for the JFS framework's XML binding factory (host absent): only created, never used, by the indexing code. */
package com.ibm.team.jfs.app.xml.binding;

public class BindingFactory {
}
