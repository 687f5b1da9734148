package com.ibm.team.repository.common;

import org.apache.commons.logging.Log;

/* Stand-in for the Jazz framework's LogFactory (host absent): hands out commons-logging logs. */
public class LogFactory {
	public static Log getLog(String name) {
		return org.apache.commons.logging.LogFactory.getLog(name);
	}
}
