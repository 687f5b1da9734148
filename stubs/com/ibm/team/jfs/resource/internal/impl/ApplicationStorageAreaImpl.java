/* Stand-in for the JFS framework's ApplicationStorageAreaImpl (host absent): a resource that is an application's storage area. */
package com.ibm.team.jfs.resource.internal.impl;

import com.ibm.team.jfs.resource.IApplicationStorageArea;

public class ApplicationStorageAreaImpl extends ResourceImpl implements IApplicationStorageArea {
	private String authKey;

	public String getAuthKey() {
		return authKey;
	}

	public void setAuthKey(String authKey) {
		this.authKey = authKey;
	}

	@Override
	public boolean isApplicationStorageArea() {
		return true;
	}
}
