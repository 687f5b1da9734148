package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.UUID;

/* Stand-in for the Jazz framework's Contributor (host absent): holds the item id of the ADMIN user. */
public abstract class Contributor implements IContributor {
	public static final UUID ADMIN_UUID = UUID.valueOf("_YNh4MOlsEdq4xpiOKg5hvA");
}
