package com.ibm.team.jfs.indexing.service.internal.lucene;

import com.ibm.team.jfs.cache.service.IQueryPage;

import java.util.Iterator;

/**
 * Class that defines a page from a QueryResults object.  Pages in a QueryResults
 * object correspond with a page in the ui.  A QueryPage is capable of producing
 * an html page for the contents of this page in the ui.
 *
 */
public interface ILuceneQueryPage extends IQueryPage {
	
	/*
	 * Return an iterator over the elements of this page.  Elements are expected
	 * to be returned in the same order in which they would be displayed in
	 * a usual pagination layout.
	 */
	Iterator<LuceneHit> iterator();
}
