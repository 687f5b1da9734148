/*
 * Runs against the started test server: resources are written over HTTP with put, the test waits
 * with waitUntilIndexed(false), and then checks the text index through the search endpoint and
 * LuceneService, and the triple store through the sparql endpoint. Other tests cover the polling
 * journal, the indexer registry's choice by content type, search pages kept in the database, and
 * the rules service. The helpers share only the consumer key CK, which selects the journal and the
 * live index agents. Any check that reads an index has to come after the wait that follows the
 * write, or it may see the earlier state.
 */
package com.ibm.team.jfs.indexing.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.LogFactory;
import org.apache.lucene.index.IndexReader;
import org.junit.Test;

import com.ibm.team.jazz.host.ServerTestSupport;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.IIndexingRulesService;
import com.ibm.team.jfs.indexing.service.ILuceneService;
import com.ibm.team.jfs.indexing.service.IPollingService;
import com.ibm.team.jfs.indexing.service.RdfRuleProperty;
import com.ibm.team.jfs.indexing.service.internal.lucene.AbstractLuceneQueryResults;
import com.ibm.team.jfs.indexing.service.internal.lucene.InDatabaseQueryResults;
import com.ibm.team.jfs.indexing.service.internal.lucene.LuceneHit;
import com.ibm.team.jfs.indexing.service.internal.lucene.LuceneService;
import com.ibm.team.jfs.indexing.service.internal.rdf.IResourceIndexer;
import com.ibm.team.jfs.indexing.service.internal.rdf.IndexingRuleRdfXmlIndexer;
import com.ibm.team.jfs.indexing.service.internal.rdf.RDFIndexer;
import com.ibm.team.jfs.indexing.service.internal.rdf.SystemPropertiesIndexer;
import com.ibm.team.jfs.indexing.service.internal.rdf.XmlIndexer;
import com.ibm.team.jfs.indexing.service.internal.task.AbstractIndexAgent;
import com.ibm.team.jfs.indexing.service.internal.text.XmlTextIndexer;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.service.internal.IHttpResourceServiceInternal;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.ServiceRegistry;
import com.ibm.team.repository.service.internal.TeamServiceContext;

/** Live indexing, the searches and look-ups over it and the rules service. */
public class LiveIndexingTest extends ServerTestSupport {
	/**
	 * Consumer key under which the tests read the polling journal and look up the live index
	 * agents for search and query.
	 */
	private static final String CK = "internal_consumer"; //$NON-NLS-1$

	/**
	 * Casts to the implementation so the tests can reach members the interface lacks, such as
	 * getIndexerRegistry and getIndexingContext.
	 */
	private static HttpIndexingService indexing() {
		return (HttpIndexingService) ServiceRegistry.lookup(IHttpIndexingService.class);
	}

	/**
	 * Both 200 and 201 pass, because tests write new paths and also rewrite existing ones, as the
	 * zoo test does. The path and the code go into the failure message.
	 */
	private static void put(String path, String contentType, String content) throws Exception {
		int code = call("PUT", "storage/" + path, contentType, content).getResponseCode(); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(path + " " + code, code == 200 || code == 201); //$NON-NLS-1$
	}

	/**
	 * The parameters are sent unencoded, so callers pass a ready query string such as
	 * "q=gnu&pageSize=3".
	 */
	private static String search(String parameters) throws Exception {
		return body(call("GET", "search?" + parameters, null, null)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Only the query is URL-encoded. The Accept header is set before getResponseCode opens the
	 * connection, since HttpURLConnection rejects request properties after that point. With no
	 * Accept header the server's default format is used.
	 */
	private static String sparql(String query, String accept) throws Exception {
		HttpURLConnection c = call("GET", "sparql?query=" + URLEncoder.encode(query, "UTF-8"), null, null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (accept != null)
			c.setRequestProperty("Accept", accept); //$NON-NLS-1$
		// Folds the status, content type and body into one string, e.g. "200
		// application/sparql-results+xml ...", so a caller can check all three with one
		// startsWith.
		return c.getResponseCode() + " " + c.getContentType() + " " + body(c); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Keeps the registry's order, so the assertions also check which indexer comes first.
	 */
	private static List<String> classes(List<IResourceIndexer> indexers) {
		List<String> names = new ArrayList<String>();
		for (IResourceIndexer indexer : indexers)
			names.add(indexer.getClass().getSimpleName());
		return names;
	}

	@Test
	public void aChangeInsideATransactionIsJournaledAtTheOutermostCommit() throws Exception {
		// The last change info is read before and after the transaction to show when the journal
		// moves.
		final IPollingService polling = ServiceRegistry.lookup(IPollingService.class);
		final String before = polling.getLastChangeInfo(null, CK);
		IResource stored = ServiceRegistry.lookup(ITransactionService.class).runInTransaction(false, new ITransactionRunnable<IResource>() {
			public IResource run() throws TeamRepositoryException {
				// Stored inside the still-open transaction, so the journal must not show this
				// change yet.
				IResource resource = repository().store("journal", "a.txt", "text/plain", new ByteArrayInputStream(new byte[1])); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				assertEquals(before, polling.getLastChangeInfo(null, CK));
				return resource;
			}
		});
		// Only after runInTransaction returns and commits does the change appear.
		String after = polling.getLastChangeInfo(null, CK);
		// The change info is the stored state's UUID, a "#", then its modified time in
		// milliseconds, e.g. "<uuid>#1700000000000".
		assertEquals(stored.getStateId().getUuidValue() + "#" + stored.modified().getTime(), after); //$NON-NLS-1$
		// Nothing newer than the latest change exists, so no change is pending after it.
		assertFalse(polling.hasPendingChange(after, CK, 0));
	}

	@Test
	public void bothIndexesFollowAResourceStoredChangedAndDeleted() throws Exception {
		String uri = server.getPublicUriRoot() + "storage/zoo/animal.ttl"; //$NON-NLS-1$
		// Asks the triple store for every title of the resource, so old and new titles are both
		// visible.
		String titles = "SELECT ?t WHERE { <" + uri + "> <http://purl.org/dc/terms/title> ?t }"; //$NON-NLS-1$ //$NON-NLS-2$
		put("zoo/animal.ttl", "text/turtle", "<> <http://purl.org/dc/terms/title> \"zebra\" ."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		waitUntilIndexed(false);
		assertTrue(search("q=zebra").contains(uri)); //$NON-NLS-1$
		assertTrue(sparql(titles, null).contains("zebra")); //$NON-NLS-1$
		// Rewriting the same path must replace the old title in both indexes, not add a second
		// one.
		put("zoo/animal.ttl", "text/turtle", "<> <http://purl.org/dc/terms/title> \"quagga\" ."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		waitUntilIndexed(false);
		assertFalse(search("q=zebra").contains(uri)); //$NON-NLS-1$
		assertTrue(search("q=quagga").contains(uri)); //$NON-NLS-1$
		assertFalse(sparql(titles, null).contains("zebra")); //$NON-NLS-1$
		assertEquals(200, call("DELETE", "storage/zoo/animal.ttl", null, null).getResponseCode()); //$NON-NLS-1$ //$NON-NLS-2$
		waitUntilIndexed(false);
		assertFalse(search("q=quagga").contains(uri)); //$NON-NLS-1$
		// After the delete, no triple has the resource as subject, so the XML results contain no
		// result element.
		assertFalse(sparql("SELECT ?p WHERE { <" + uri + "> ?p ?o }", null).contains("<result>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void indexersAreChosenByContentTypeSystemPropertiesFirst() throws Exception {
		IndexerRegistry registry = indexing().getIndexerRegistry();
		// A custom +xml type gets the system-properties indexer first and then the generic XML
		// indexer.
		List<IResourceIndexer> bugs = registry.getNonTextIndexers("application/x.bug+xml"); //$NON-NLS-1$
		assertEquals(Arrays.asList(SystemPropertiesIndexer.class.getSimpleName(), XmlIndexer.class.getSimpleName()), classes(bugs));
		assertEquals(Arrays.asList(XmlTextIndexer.class.getSimpleName()), classes(registry.getTextIndexers("application/x.bug+xml"))); //$NON-NLS-1$
		// application/*+xml excludes RDF and rules
		assertEquals(Arrays.asList(SystemPropertiesIndexer.class.getSimpleName(), RDFIndexer.class.getSimpleName()),
				classes(registry.getNonTextIndexers("application/rdf+xml; charset=UTF-8"))); //$NON-NLS-1$
		assertEquals(Arrays.asList(SystemPropertiesIndexer.class.getSimpleName(), IndexingRuleRdfXmlIndexer.class.getSimpleName()),
				classes(registry.getNonTextIndexers("application/com.ibm.team.foundation.indexer+xml"))); //$NON-NLS-1$
		// An image type gets only the system-properties indexer and no text indexer.
		assertEquals(Arrays.asList(SystemPropertiesIndexer.class.getSimpleName()), classes(registry.getNonTextIndexers("image/png"))); //$NON-NLS-1$
		assertTrue(registry.getTextIndexers("image/png").isEmpty()); //$NON-NLS-1$
	}

	@Test
	public void javaSearchKeepsTheExtraTermsAndRejectsABadQuery() throws Exception {
		put("east/k.txt", "text/plain", "kudu east"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		put("west/k.txt", "text/plain", "kudu west"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		waitUntilIndexed(false);
		LuceneService lucene = (LuceneService) ServiceRegistry.lookup(ILuceneService.class);
		AbstractIndexAgent agent = indexing().getLiveIndexAgent(IHttpIndexingService.S_SEARCH, CK);
		HashMap<String, String[]> terms = new HashMap<String, String[]>();
		// Restricts the hits to one storage area, so the "kudu" in storage/east must not be found.
		terms.put("storageArea", new String[] { "storage/west" }); //$NON-NLS-1$ //$NON-NLS-2$
		AbstractLuceneQueryResults results = (AbstractLuceneQueryResults) lucene.search("kudu", terms, false, indexing(), agent, null, -1, false); //$NON-NLS-1$
		List<String> found = new ArrayList<String>();
		for (Iterator<LuceneHit> hits = results.iterator(0); hits.hasNext();)
			found.add(hits.next().getResourceUri());
		// Set after iterating: with pageSize 2 and one hit, page 0 holds that single hit.
		results.setPageSize(2);
		assertEquals(1, results.fetchPage(0).getSize()); // a last page holds what remains
		results.close();
		assertEquals(Arrays.asList("storage/west/k.txt"), found); //$NON-NLS-1$
		// An unbalanced parenthesis makes the query unparsable, which the Java API reports as
		// IllegalArgumentException.
		try {
			lucene.search("kudu AND (", new HashMap<String, String[]>(), false, indexing(), agent, null, -1, false); //$NON-NLS-1$
			fail();
		} catch (IllegalArgumentException expected) {
			// a query that does not parse
		}
	}

	@Test
	public void searchEndpointPagesFiltersAndAnswers400ToABadQuery() throws Exception {
		// Four documents contain "gnu": three plain-text files plus one HTML file written below.
		for (int i = 1; i <= 3; i++)
			put("herd/gnu" + i + ".txt", "text/plain", "gnu number " + i); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		put("other/gnu.html", "text/html", "<p>gnu in html</p>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		waitUntilIndexed(false);
		// With pageSize=3 the four hits split into page 0 with 3 entries and page 1 with 1.
		String first = search("q=gnu&pageSize=3"); //$NON-NLS-1$
		String second = search("q=gnu&pageSize=3&page=1"); //$NON-NLS-1$
		// Splitting on "<entry" gives one more piece than there are entries, hence the minus one.
		assertEquals(3, first.split("<entry").length - 1); //$NON-NLS-1$
		assertTrue(first, first.contains("<link rel=\"next\" href=\"" + server.getPublicUriRoot() + "search?q=gnu&amp;pageSize=3&amp;page=1\"/>")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(1, second.split("<entry").length - 1); //$NON-NLS-1$
		// The last page links to no next page.
		assertFalse(second.contains("rel=\"next\"")); //$NON-NLS-1$
		// The format term keeps only the HTML document.
		String html = search("q=gnu&term=format:texthtml"); //$NON-NLS-1$
		assertTrue(html.contains("other/gnu.html") && !html.contains("herd/")); //$NON-NLS-1$ //$NON-NLS-2$
		// A "+" in the URL is a space, so the server parses "gnu AND (" and must answer 400.
		assertEquals(400, call("GET", "search?q=gnu+AND+(", null, null).getResponseCode()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** In a cluster the pages of a search are kept in the database; results read back by their token close, deleting them, as the thread's user. */
	@Test
	public void resultsReadBackFromTheDatabaseCloseAsTheCurrentUser() throws Exception {
		IHttpResourceServiceInternal resources = ServiceRegistry.lookup(IHttpResourceServiceInternal.class);
		// Saves the paging information of a search under token23, as a clustered server does.
		new InDatabaseQueryResults(null, 10, "gnu", "bob", CK, 0, "token23", resources, LogFactory.getLog(getClass())).saveInfo(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		AbstractLuceneQueryResults read = InDatabaseQueryResults.from("token23", resources, LogFactory.getLog(getClass())); //$NON-NLS-1$
		// Sets the thread's user before close, which must leave it as "bob".
		TeamServiceContext.getCurrent().setUserid("bob"); //$NON-NLS-1$
		read.close();
		assertEquals("bob", TeamServiceContext.getCurrent().getUserid()); //$NON-NLS-1$
		// Closing deleted the saved information, so the token no longer resolves.
		assertNull(InDatabaseQueryResults.from("token23", resources, LogFactory.getLog(getClass()))); //$NON-NLS-1$
	}

	@Test
	public void lookUpsAnswerFromTheLiveTextIndex() throws Exception {
		put("look/seen.txt", "text/plain", "seen"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The configuration refers to seen.txt, so seen.txt counts as referenced while the
		// configuration itself does not.
		put("look/conf", "application/rdf+xml", "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:dc=\"http://purl.org/dc/terms/\"" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ " xmlns:j=\"http://jazz.net/xmlns/foundation/1.0/\"><j:Configuration rdf:about=\"\"><dc:references rdf:resource=\"seen.txt\"/>" //$NON-NLS-1$
				+ "</j:Configuration></rdf:RDF>"); //$NON-NLS-1$
		waitUntilIndexed(false);
		LuceneService lucene = (LuceneService) ServiceRegistry.lookup(ILuceneService.class);
		int index = indexing().getLiveIndexAgent(IHttpIndexingService.S_SEARCH, CK).getIndex();
		lucene.persist(index, ILuceneService.ActionType.NORMAL); // readers see what is committed
		// The reader is closed in finally so it is not left open when an assertion fails.
		IndexReader reader = lucene.getIndexReader(index);
		try {
			assertTrue(lucene.exists("storage/look/seen.txt", reader, index)); //$NON-NLS-1$
			// A path that was never stored must not exist in the index.
			assertFalse(lucene.exists("storage/look/unseen.txt", reader, index)); //$NON-NLS-1$
			assertTrue(lucene.isReferenced("storage/look/seen.txt", reader, index)); //$NON-NLS-1$
			assertFalse(lucene.isReferenced("storage/look/conf", reader, index)); //$NON-NLS-1$
		} finally {
			reader.close();
		}
		assertTrue(lucene.getIndexSize(index) > 0);
	}

	@Test
	public void sparqlSelectAnswersXmlOrJsonAndRejectsAMalformedQuery() throws Exception {
		// Two N-Triples files whose titles share the "sparql" prefix used by the filter below.
		put("birds/wren.nt", "application/n-triples", "<http://example.org/wren> <http://purl.org/dc/terms/title> \"sparql wren\" .\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		put("birds/robin.nt", "application/n-triples", "<http://example.org/robin> <http://purl.org/dc/terms/title> \"sparql robin\" .\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		waitUntilIndexed(false);
		// ORDER BY ?t sorts "sparql robin" before "sparql wren", which the XML check tests by
		// position.
		String query = "SELECT ?t WHERE { ?s <http://purl.org/dc/terms/title> ?t FILTER(strstarts(?t, \"sparql\")) } ORDER BY ?t"; //$NON-NLS-1$
		String xml = sparql(query, null);
		assertTrue(xml, xml.startsWith("200 application/sparql-results+xml") && xml.indexOf("<literal>sparql robin</literal>") < xml.indexOf("<literal>sparql wren</literal>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String json = sparql(query, "application/sparql-results+json"); //$NON-NLS-1$
		assertTrue(json, json.startsWith("200 application/sparql-results+json") && json.contains("\"value\": \"sparql wren\"")); //$NON-NLS-1$ //$NON-NLS-2$
		// An unclosed brace is a malformed query and gets a 400.
		assertTrue(sparql("SELECT ?s WHERE {", null).startsWith("400 ")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void rulesServiceAnswersTheStoredRulesAndForgetsChangedOnes() throws Exception {
		// One property rule whose indexer value is filled in by String.format, first "none" and
		// then "all".
		String rule = "<http://example.org/owls#song> a <http://www.w3.org/1999/02/22-rdf-syntax-ns#Property> ; <http://jazz.net/xmlns/foundation/1.0/indexer> \"%s\" ."; //$NON-NLS-1$
		put("rules/owls", "application/com.ibm.team.foundation.indexer+turtle", String.format(rule, "none")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		waitUntilIndexed(false);
		IIndexingRulesService rules = ServiceRegistry.lookup(IIndexingRulesService.class);
		// The application id is taken from the stored rules resource and scopes the rule look-ups.
		String appId = indexing().getIndexingContext().getAppId(repository().fetch("rules", "owls")); //$NON-NLS-1$ //$NON-NLS-2$
		// Index ids of the triple-store agent and the text agent, used for the two kinds of
		// look-up.
		int triples = indexing().getLiveIndexAgent(IHttpIndexingService.S_QUERY, CK).getIndex(), text = indexing().getLiveIndexAgent(IHttpIndexingService.S_SEARCH, CK).getIndex();
		RdfRuleProperty[] stored = rules.getRdfRulePropertieByNS("http://example.org/owls#", appId, triples); //$NON-NLS-1$
		assertEquals("http://example.org/owls#song none", stored[0].getPredicate() + " " + stored[0].getObject()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("none", rules.getTextRdfRuleProperties("http://example.org/owls#", appId, text)[0].getObject()); //$NON-NLS-1$ //$NON-NLS-2$
		// Rewriting the rule after the first look-ups checks that both look-ups return the new
		// value, not the earlier "none".
		put("rules/owls", "application/com.ibm.team.foundation.indexer+turtle", String.format(rule, "all")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		waitUntilIndexed(false);
		assertEquals("all", rules.getRdfRulePropertieByNS("http://example.org/owls#", appId, triples)[0].getObject()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("all", rules.getTextRdfRuleProperties("http://example.org/owls#", appId, text)[0].getObject()); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
