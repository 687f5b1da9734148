package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.query.ast.IDateTimeArg;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringArg;

/* Stand-in for the Jazz framework's IItemQuery (host absent): an item query (model, filter, order, positional arguments). */
public interface IItemQuery {
	IItemQueryFactory FACTORY = new IItemQueryFactory() {
		public IItemQuery newInstance(IItemQueryModel model) {
			return new ItemQuery(model);
		}
	};

	IDateTimeArg newDateTimeArg();

	IStringArg newStringArg();

	IItemQuery filter(IPredicate predicate);

	IItemQuery orderByAsc(IField field);
}
