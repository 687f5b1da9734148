package com.ibm.team.repository.common;

/* Stand-in for the Jazz framework's IContext (host absent): the id of the public (unrestricted) context. */
public interface IContext {
	UUID PUBLIC = UUID.valueOf("_AAAAAAAAAAAAAAAAAAAAAA");
}
