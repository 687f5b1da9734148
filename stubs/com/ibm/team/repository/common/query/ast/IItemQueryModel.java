package com.ibm.team.repository.common.query.ast;

/* Stand-in for the Jazz framework's IItemQueryModel (host absent): the root of a generated query model. */
public interface IItemQueryModel {
}
