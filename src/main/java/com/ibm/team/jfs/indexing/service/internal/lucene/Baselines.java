/*
 * Restricts search hits to resources contained in a set of baselines. createFrom marks in a bit
 * set every document indexed under each baseline URL. includes then accepts a URI when any
 * document referencing it is one of those marked documents. Bit positions are doc ids of the given
 * reader, so both calls must use the same reader.
 */
package com.ibm.team.jfs.indexing.service.internal.lucene;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.util.OpenBitSet;

public class Baselines {
	private IndexReader indexReader;
	private OpenBitSet baselines;
	
	private Baselines(IndexReader indexReader) {
		this.indexReader = indexReader;
	}
	
	/**
	 * Returns null as soon as any baseline URL matches no document.
	 */
	public static Baselines createFrom(String[] baselineUrls, IndexReader indexReader) throws IOException {
		int length = baselineUrls.length;
		OpenBitSet baselines = new OpenBitSet(length);
		for (int i = 0; i < baselineUrls.length; i++) {
			Term term = new Term("baselineDescription", baselineUrls[i]); //$NON-NLS-1$
			TermDocs tdocs = indexReader.termDocs(term);
			boolean found = false;
			while (tdocs.next()) {
				found = true;
				baselines.set(tdocs.doc());
			}
			if (!found) {
				return null;
			}
		}
		
		Baselines result = new Baselines(indexReader);
		result.baselines = baselines;

		return result;
	}

	/**
	 * Returns true at the first matching marked document, and false when the URI is referenced by
	 * none.
	 */
	public boolean includes(String uri) throws IOException {
		Term term = new Term("reference", uri); //$NON-NLS-1$
		TermDocs tdocs = indexReader.termDocs(term);
        while (tdocs.next()) {
            if (baselines.get(tdocs.doc())) {
            	return true;
            }
        }
        return false;		
	}
}
