package com.ibm.team.jfs.indexing.service.internal.lucene;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;
import org.junit.Test;

/**
 * Documents indexed with the indexing-mode analyzer must be found by queries parsed
 * in query mode, as LuceneService indexes and searches.
 */
public class JFSAnalyzerTest {

	private Directory index(boolean cjk, String... contents) throws Exception {
		Directory directory = new RAMDirectory();
		JFSAnalyzer analyzer = new JFSAnalyzer();
		analyzer.setActivateCJKAnalyzer(cjk);
		IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig(Version.LUCENE_36, analyzer));
		for (int i = 0; i < contents.length; i++) {
			Document document = new Document();
			document.add(new Field("uri", "Doc_" + i, Field.Store.YES, Field.Index.NOT_ANALYZED));
			document.add(new Field("content", contents[i], Field.Store.NO, Field.Index.ANALYZED));
			writer.addDocument(document);
		}
		writer.close();
		return directory;
	}

	/** Parses as LuceneService.search does, including the re-parse of queries with umlauts. */
	private Set<String> search(Directory directory, boolean cjk, String queryString) throws Exception {
		JFSAnalyzer analyzer = new JFSAnalyzer(MultiCharacterFilter.Q_QUERY);
		analyzer.setActivateCJKAnalyzer(cjk);
		JFSQueryParser parser = new JFSQueryParser("content", analyzer);
		parser.setDefaultOperator(QueryParser.Operator.AND);
		Query query = parser.parse(queryString);
		if (analyzer.hasUmlaut()) {
			parser = new JFSQueryParser("content", new JFSAnalyzer(MultiCharacterFilter.Q_QUERY_EXPAND_UMLAUT));
			parser.setDefaultOperator(QueryParser.Operator.AND);
			BooleanQuery orQuery = new BooleanQuery();
			orQuery.add(query, BooleanClause.Occur.SHOULD);
			orQuery.add(parser.parse(queryString), BooleanClause.Occur.SHOULD);
			query = orQuery;
		}
		IndexSearcher searcher = new IndexSearcher(directory, true);
		Set<String> uris = new HashSet<String>();
		for (ScoreDoc hit : searcher.search(query, 10).scoreDocs) {
			uris.add(searcher.doc(hit.doc).get("uri"));
		}
		searcher.close();
		return uris;
	}

	private static Set<String> uris(String... uris) {
		return new HashSet<String>(Arrays.asList(uris));
	}

	@Test
	public void caseAndPunctuation() throws Exception {
		Directory directory = index(false, "Mixed CASE Words", "see RTC-1234 (release 4.0.1 of it), \"quoted\" end.");
		assertEquals(uris("Doc_0"), search(directory, false, "mixed WORDS"));
		assertEquals(uris("Doc_1"), search(directory, false, "rtc1234"));
		assertEquals(uris("Doc_1"), search(directory, false, "RTC-1234 release quoted end"));
		assertEquals(uris("Doc_1"), search(directory, false, "4.0.1"));
		assertEquals(uris(), search(directory, false, "401"));
		// fields indexed unanalyzed are searched with their raw terms
		assertEquals(uris("Doc_1"), search(directory, false, "uri:Doc_1"));
		assertEquals(uris("Doc_0", "Doc_1"), search(directory, false, "uri:Doc_*"));
	}

	@Test
	public void umlautsAndMultiCharacters() throws Exception {
		Directory directory = index(false, "Herr M\u00fcller", "Herr Mueller", "Stra\u00dfe");
		assertEquals(uris("Doc_0", "Doc_1"), search(directory, false, "m\u00fcller"));
		assertEquals(uris("Doc_0", "Doc_1"), search(directory, false, "MUELLER"));
		assertEquals(uris("Doc_2"), search(directory, false, "strasse"));
		assertEquals(uris("Doc_2"), search(directory, false, "stra\u00dfe"));
	}

	@Test
	public void cjkBigramsOnlyWhenActivated() throws Exception {
		String tokyo = "\u6771\u4eac\u90fd"; // one word of three ideographs
		String kyoto = "\u4eac\u90fd"; // its last two
		assertEquals(uris("Doc_0"), search(index(true, tokyo), true, kyoto));
		assertEquals(uris(), search(index(false, tokyo), false, kyoto));
	}
}
