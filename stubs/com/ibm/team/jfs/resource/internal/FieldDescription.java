/* Stand-in for the JFS framework's FieldDescription model interface (host absent): one text field of a text schema. */
package com.ibm.team.jfs.resource.internal;

import com.ibm.team.jfs.resource.IIndexDescriptionHandle;
import com.ibm.team.repository.common.IItem;

public interface FieldDescription extends IItem, IIndexDescriptionHandle {
}
