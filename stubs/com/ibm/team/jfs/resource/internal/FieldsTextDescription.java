/* Stand-in for the JFS framework's FieldsTextDescription model interface (host absent): the text fields of a namespace. */
package com.ibm.team.jfs.resource.internal;

import java.util.List;

import com.ibm.team.repository.common.IItem;

public interface FieldsTextDescription extends IItem {
	String getNamespace();

	List<FieldDescription> getFields();

	List<ContentType> getForTypes();

	boolean isSetForTypes();
}
