package com.ibm.team.repository.common.query.ast;

/* Stand-in for the Jazz framework's IStringArg (host absent): a string query argument. */
public interface IStringArg {
}
