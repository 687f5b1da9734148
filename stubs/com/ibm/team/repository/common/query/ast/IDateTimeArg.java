package com.ibm.team.repository.common.query.ast;

/* Stand-in for the Jazz framework's IDateTimeArg (host absent): a timestamp query argument. */
public interface IDateTimeArg {
}
