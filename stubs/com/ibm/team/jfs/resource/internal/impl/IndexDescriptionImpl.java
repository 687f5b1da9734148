/* Stand-in for the JFS framework's IndexDescription implementation (host absent): the fields of an XML index rule. */
package com.ibm.team.jfs.resource.internal.impl;

import com.ibm.team.jfs.resource.internal.IndexDescription;
import com.ibm.team.jfs.resource.internal.IndexType;

public class IndexDescriptionImpl extends ItemImpl implements IndexDescription {
	private String element;
	private String propertyGroup;
	private String predicate;
	private String object;
	private IndexType objectType;
	private String secondaryResource;

	public String getElement() {
		return element;
	}

	public void setElement(String element) {
		this.element = element;
	}

	public String getPropertyGroup() {
		return propertyGroup;
	}

	public void setPropertyGroup(String propertyGroup) {
		this.propertyGroup = propertyGroup;
	}

	public String getPredicate() {
		return predicate;
	}

	public void setPredicate(String predicate) {
		this.predicate = predicate;
	}

	public String getObject() {
		return object;
	}

	public void setObject(String object) {
		this.object = object;
	}

	public IndexType getObjectType() {
		return objectType;
	}

	public void setObjectType(IndexType objectType) {
		this.objectType = objectType;
	}

	public String getSecondaryResource() {
		return secondaryResource;
	}

	public void setSecondaryResource(String secondaryResource) {
		this.secondaryResource = secondaryResource;
	}
}
