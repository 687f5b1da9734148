/* Stand-in for the JFS framework's IApplicationStorageArea (host absent): a storage area of an application (or a baseline), owned by its OAuth consumer. */
package com.ibm.team.jfs.resource;

public interface IApplicationStorageArea extends IResource {
	/** The OAuth consumer key of the owning application. */
	String getAuthKey();
}
