/*
 * Default text-indexing choices: none, elements only, or everything.
 */
package com.ibm.team.jfs.indexing.service;

public enum DefaultTextIndexing {
    None,
    Elements,
    All
}
