package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.query.ast.IItemQueryModel;

/* Stand-in for the Jazz framework's IItemQueryFactory (host absent): creates item queries over a query model. */
public interface IItemQueryFactory {
	IItemQuery newInstance(IItemQueryModel model);
}
