package com.ibm.team.jfs.indexing.service;

/**
 * IndexPropertyManager allows reading and writing to a filesystem property
 * file which can be used to store any necessary assortment of data within a
 * controlled and generic structure.
 */
public interface IIndexPropertyManager {

	public boolean versionMatches() throws IndexPropertyException;

	public String readPropertyValue(IndexProperty propertyKey)
			throws IndexPropertyException;

	public void writePropertyValue(IndexProperty propertyKey, String value)
			throws IndexPropertyException;

	/**
	 * Keys and values are given as parallel arrays.
	 */
	public void writePropertyValues(IndexProperty[] keys, String[] values)
			throws IndexPropertyException;

	public static enum IndexProperty {
		JENA_FILE_MODE, INDEX_SIZE, INDEX_LAST_PERSISTED, INDEX_VERSION, PUBLIC_URL, TDB_TYPE, VVCGC_LAST_RUN, INDEX_REPOSITORY_ROOT_ID;
	}

	/**
	 * Held as a float. 1.1f is not equal to the double 1.1, so comparisons against it should stay
	 * in float.
	 */
	public static final float VERSION = (float) 1.1;

	/**
	 * Declares no constructors, so it carries no message or cause.
	 */
	public static class IndexPropertyException extends Exception {
	}
}
