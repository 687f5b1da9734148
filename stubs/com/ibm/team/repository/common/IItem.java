package com.ibm.team.repository.common;

/* Stand-in for the Jazz framework's IItem (host absent): an item with its state. */
public interface IItem extends IItemHandle {
}
