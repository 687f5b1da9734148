package com.ibm.team.repository.common.query.ast;

/* Stand-in for the Jazz framework's IField (host absent): a queryable property of a query model. */
public interface IField {
}
