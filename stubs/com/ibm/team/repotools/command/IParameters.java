package com.ibm.team.repotools.command;

/* Stand-in for the Jazz repotools IParameters (host absent): the parameters a command declares. */
public interface IParameters {
}
