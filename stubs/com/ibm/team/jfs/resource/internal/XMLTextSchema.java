/* Stand-in for the JFS framework's XMLTextSchema model interface (host absent): the text indexing schema of a namespace. */
package com.ibm.team.jfs.resource.internal;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;

public interface XMLTextSchema extends IItem {
	/** A FieldsTextDescription. */
	IItemHandle getFields();

	boolean isSetFields();

	/** A DefaultTextDescription. */
	IItemHandle getDefaultText();

	boolean isSetDefaultText();
}
