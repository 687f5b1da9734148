/* Stand-in for the JFS framework's IIndexDescription (host absent): one rule of an XML indexing schema. */
package com.ibm.team.jfs.resource;

import com.ibm.team.repository.common.IItem;

public interface IIndexDescription extends IItem, IIndexDescriptionHandle {
}
