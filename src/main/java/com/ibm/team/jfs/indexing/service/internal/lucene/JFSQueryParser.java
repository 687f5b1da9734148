/*
 * Parses Lucene 3.6 query syntax with the given default field and analyzer. For fields in
 * AbstractTextIndexer.NOT_ANALYZED_FIELDS, it builds term, wildcard and prefix queries from the
 * text exactly as typed and bypasses the analyzer, so they match terms stored unchanged.
 */
package com.ibm.team.jfs.indexing.service.internal.lucene;

import com.ibm.team.jfs.indexing.service.internal.text.AbstractTextIndexer;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.Version;

/**
 * The query parser of the text indexes. The fields indexed unanalyzed
 * ({@link AbstractTextIndexer#NOT_ANALYZED_FIELDS}) are searched with their raw terms.
 */
public class JFSQueryParser extends QueryParser {

	public JFSQueryParser(String field, Analyzer analyzer) {
		super(Version.LUCENE_36, field, analyzer);
	}

	@Override
	protected Query getFieldQuery(String field, String queryText, boolean quoted) throws ParseException {
		// For such a field, field:ABC looks up exactly the term ABC. Other fields go through the
		// analyzer, which may lowercase or split the text.
		if (AbstractTextIndexer.NOT_ANALYZED_FIELDS.contains(field)) {
			return new TermQuery(new Term(field, queryText));
		}
		return super.getFieldQuery(field, queryText, quoted);
	}

	@Override
	protected Query getWildcardQuery(String field, String termStr) throws ParseException {
		// The superclass would lowercase the term, since lowercasing expanded terms is on by
		// default. Skipping it keeps the typed case.
		if (AbstractTextIndexer.NOT_ANALYZED_FIELDS.contains(field)) {
			return newWildcardQuery(new Term(field, termStr));
		}
		return super.getWildcardQuery(field, termStr);
	}

	@Override
	protected Query getPrefixQuery(String field, String termStr) throws ParseException {
		// As with wildcards, the prefix keeps its typed case here.
		if (AbstractTextIndexer.NOT_ANALYZED_FIELDS.contains(field)) {
			return newPrefixQuery(new Term(field, termStr));
		}
		return super.getPrefixQuery(field, termStr);
	}
}
