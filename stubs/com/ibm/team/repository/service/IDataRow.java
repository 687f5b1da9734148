package com.ibm.team.repository.service;

/* Stand-in for the Jazz framework's data query row (host absent). */
public interface IDataRow {
	String getString(int column);
}
