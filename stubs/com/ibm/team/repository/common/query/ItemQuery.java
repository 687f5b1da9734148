package com.ibm.team.repository.common.query;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.repository.common.query.ast.IDateTimeArg;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringArg;

/* Stand-in for the Jazz framework's item query implementation (host absent): keeps what the query is built from. */
public class ItemQuery implements IItemQuery {
	/** A positional argument: its index in the parameters given to queryItems. */
	public static final class Arg implements IDateTimeArg, IStringArg {
		public final int index;

		Arg(int index) {
			this.index = index;
		}
	}

	private final IItemQueryModel model;
	private IPredicate filter;
	private final List<IField> orderByAsc = new ArrayList<IField>();
	private int argCount;

	public ItemQuery(IItemQueryModel model) {
		this.model = model;
	}

	public IDateTimeArg newDateTimeArg() {
		return new Arg(argCount++);
	}

	public IStringArg newStringArg() {
		return new Arg(argCount++);
	}

	public IItemQuery filter(IPredicate predicate) {
		filter = predicate;
		return this;
	}

	public IItemQuery orderByAsc(IField field) {
		orderByAsc.add(field);
		return this;
	}

	public IItemQueryModel getModel() {
		return model;
	}

	public IPredicate getFilter() {
		return filter;
	}

	public List<IField> getOrderByAsc() {
		return orderByAsc;
	}
}
