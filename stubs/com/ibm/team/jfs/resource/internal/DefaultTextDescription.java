/* Stand-in for the JFS framework's DefaultTextDescription model interface (host absent): what text a schema indexes by default. */
package com.ibm.team.jfs.resource.internal;

import java.util.List;

import com.ibm.team.repository.common.IItem;

public interface DefaultTextDescription extends IItem {
	List<ContentType> getForTypes();

	DefaultTextIndexType getIndex();
}
