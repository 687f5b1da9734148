/* Stand-in for the JFS framework's IndexDescription implementation (host absent): a rule of an XML indexing schema.
 * Nothing reads a rule's fields back (the component answers the rule's XML), so the setters keep nothing. */
package com.ibm.team.jfs.resource.internal.impl;

import com.ibm.team.jfs.resource.internal.IndexDescription;
import com.ibm.team.jfs.resource.internal.IndexType;

public class IndexDescriptionImpl extends ItemImpl implements IndexDescription {
	public void setElement(String element) {
	}

	public void setPropertyGroup(String propertyGroup) {
	}

	public void setPredicate(String predicate) {
	}

	public void setObject(String object) {
	}

	public void setObjectType(IndexType objectType) {
	}

	public void setSecondaryResource(String secondaryResource) {
	}
}
