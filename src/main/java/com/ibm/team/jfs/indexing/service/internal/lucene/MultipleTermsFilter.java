/*
 * Restricts a search to documents matching a field-to-values map. Within one field any listed
 * value matches (OR), and every field must match (AND). getDocIdSet builds one bit set per value,
 * ORs them per field and ANDs the field results together, reusing a single TermDocs cursor that is
 * closed in finally.
 */
package com.ibm.team.jfs.indexing.service.internal.lucene;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.search.DocIdSet;
import org.apache.lucene.search.Filter;
import org.apache.lucene.util.OpenBitSet;

public class MultipleTermsFilter extends Filter {

	private static final long serialVersionUID = 1L;

	private Map<String,String[]> termsAndValues;

  public MultipleTermsFilter(Map<String,String[]> termsAndValues) {
    this.termsAndValues = termsAndValues;
  }

  public DocIdSet getDocIdSet(IndexReader reader) throws IOException {
    OpenBitSet bitSet = null;
    int maxDoc = reader.maxDoc();
    
    TermDocs docs = reader.termDocs();
    try {
    	// a document must match at least one value of every field
      for (Iterator<Entry<String,String[]>> it = termsAndValues.entrySet().iterator(); it.hasNext(); ) {
      	OpenBitSet fieldBitSet = null;
      	
      	Entry<String,String[]> entry =  it.next();
        
      	String field = entry.getKey();
      	String values[] = entry.getValue();
      	
      	// the OR case
        for (int i=0,n=values.length; i<n; i++) {
        	// Each set is sized to maxDoc so every document number the reader returns fits.
        	OpenBitSet fieldValueBitSet = new OpenBitSet(maxDoc);
        	
        	// the same TermDocs cursor is reused for every term
          Term term = new Term(field, values[i]);
          // seek repositions the shared cursor to this term, so documents from the previous term
          // are not carried over.
          docs.seek(term);
          while (docs.next()) {
          	fieldValueBitSet.set(docs.doc());
          }
          
          if ( fieldBitSet == null ) {
        		fieldBitSet = fieldValueBitSet;
        	} else {
        		fieldBitSet.or(fieldValueBitSet);
        	}
        }
        
        // the AND case
        if ( bitSet == null ) {
        	// The first field's set is kept as is and later fields are ANDed into it. For example,
        	// type in {bug, task} and state in {open} keeps only open documents whose type is bug
        	// or task.
        	bitSet = fieldBitSet;
        } else {
        	bitSet.and(fieldBitSet);
        }
      }

      if (bitSet == null) {
      	// no terms to filter on, so all documents match
      	bitSet = new OpenBitSet(maxDoc);
        // The end of the range is exclusive, so bits 0 through maxDoc-1 are set and every document
        // matches.
        bitSet.set(0, maxDoc);
      }
      return bitSet;
    } finally {
      docs.close();
    }
  }
}
