/* Stand-in for the JFS framework's generated resource query model (host absent): the resource properties that queries
 * filter and order on, and the conditions built from them, kept for the query service to evaluate. */
package com.ibm.team.jfs.resource.internal.query;

import com.ibm.team.repository.common.query.ast.IDateTimeArg;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringArg;

public class BaseResourceQueryModel {
	/** The model of resources; ROOT is the queried resource. */
	public static final class ResourceQueryModel implements IItemQueryModel {
		public static final ResourceQueryModel ROOT = new ResourceQueryModel();

		public Field created() {
			return new Field("created");
		}

		public Field contextUri() {
			return new Field("contextUri");
		}

		public Field modified() {
			return new Field("modified");
		}
	}

	/** A resource property, named as its getter. */
	public static final class Field implements IField {
		public final String name;

		Field(String name) {
			this.name = name;
		}

		public IPredicate _ltOrEq(IDateTimeArg arg) {
			return new Predicate(this, "<=", arg);
		}

		public IPredicate _eq(IStringArg arg) {
			return new Predicate(this, "=", arg);
		}
	}

	/** A condition: a Field compared with an argument, or ("and") two conditions. */
	public static final class Predicate implements IPredicate {
		public final Object left;
		public final String operator;
		public final Object right;

		Predicate(Object left, String operator, Object right) {
			this.left = left;
			this.operator = operator;
			this.right = right;
		}

		public IPredicate _and(IPredicate other) {
			return new Predicate(this, "and", other);
		}
	}
}
