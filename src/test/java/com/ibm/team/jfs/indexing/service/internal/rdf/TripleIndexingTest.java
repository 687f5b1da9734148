package com.ibm.team.jfs.indexing.service.internal.rdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.URLEncoder;

import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.XMLReader;

import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.team.jazz.host.ServerTestSupport;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.resource.internal.impl.ResourceImpl;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.repository.service.ServiceRegistry;

/** Triple indexing into the store: resources stored through the storage endpoint, then queried with SPARQL. */
public class TripleIndexingTest extends ServerTestSupport {
	private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#", J = "http://jazz.net/xmlns/foundation/1.0/", //$NON-NLS-1$ //$NON-NLS-2$
			DC = "http://purl.org/dc/terms/"; //$NON-NLS-1$

	/**
	 * 200 when the resource already exists, 201 when it is created.
	 */
	private static void put(String path, String contentType, String content) throws Exception {
		int code = call("PUT", "storage/" + path, contentType, content).getResponseCode(); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(path + " " + code, code == 200 || code == 201); //$NON-NLS-1$
	}

	private static String uri(String path) {
		return server.getPublicUriRoot() + "storage/" + path; //$NON-NLS-1$
	}

	/** The objects of a subject and predicate in the live triple index, as SPARQL results XML. */
	private static String objects(String subject, String predicate) throws Exception {
		// Subject and predicate go between angle brackets unescaped, so they must be absolute IRIs
		// without '>'.
		String query = "SELECT ?o WHERE { <" + subject + "> <" + predicate + "> ?o }"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return body(call("GET", "sparql?query=" + URLEncoder.encode(query, "UTF-8"), null, null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@BeforeClass
	public static void storeResources() throws Exception {
		// the rules first: the resources are indexed with them
		put("rules/bugs", "application/com.ibm.team.foundation.indexer+xml", "<rdf:RDF xmlns:rdf=\"" + RDF + "\" xmlns:j=\"" + J + "\">" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				+ "<j:IndexSpecification rdf:about=\"\"><j:namespace>http://example.org/bugs</j:namespace>" //$NON-NLS-1$
				+ "<j:index><j:Property><j:anchor>/bug/title</j:anchor></j:Property></j:index>" //$NON-NLS-1$
				+ "<j:index><j:Property><j:anchor>/bug/link</j:anchor><j:object>@href</j:object><j:objectType>uri</j:objectType></j:Property></j:index>" //$NON-NLS-1$
				+ "</j:IndexSpecification></rdf:RDF>"); //$NON-NLS-1$
		// Marks cats#secret with the indexer "none", which keeps its triples out of the store.
		put("rules/cats", "application/com.ibm.team.foundation.indexer+turtle", "<http://example.org/cats#secret> a <" + RDF + "Property> ; <" + J //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				+ "indexer> \"none\" ."); //$NON-NLS-1$
		// Waits so the rules are in effect before the resources they govern are indexed.
		waitUntilIndexed(false);
		put("rdf/a.rdf", "application/rdf+xml", "<rdf:RDF xmlns:rdf=\"" + RDF + "\" xmlns:dc=\"" + DC + "\"><rdf:Description rdf:about=\"\">" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				+ "<dc:title>rdfxml iguana</dc:title></rdf:Description></rdf:RDF>"); //$NON-NLS-1$
		// Both <> and <a.rdf> are relative and resolve against this resource's URI.
		put("rdf/a.ttl", "text/turtle", "<> <" + DC + "title> \"turtle gecko\" ; <" + DC + "references> <a.rdf> ."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		put("rdf/a.nt", "application/n-triples", "<http://example.org/things/1> <" + DC + "title> \"ntriples tapir\" .\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// Not queried through SPARQL; the reader pool test parses it directly.
		put("rdf/broken.rdf", "application/rdf+xml", "<rdf:RDF xmlns:rdf=\"" + RDF + "\"><rdf:Description"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		put("rdf/broken.ttl", "text/turtle", "<> <" + DC + "title> \"unterminated"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// The extra term makes the statement invalid. The subject is the resource's own URI, under
		// which the syntax error is looked up.
		put("rdf/broken.nt", "application/n-triples", "<" + uri("rdf/broken.nt") + "> <" + DC + "title> \"x\" <oops> .\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		put("bugs/b1.xml", "application/xml", "<bug xmlns=\"http://example.org/bugs\"><title>crash on save</title><link href=\"b2.xml\"/>" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ "<owner>bobcat</owner></bug>"); //$NON-NLS-1$
		put("cats/c1.ttl", "text/turtle", "<> <http://example.org/cats#name> \"jaguar\" ; <http://example.org/cats#secret> \"cougar\" ."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		waitUntilIndexed(false);
	}

	@Test
	public void rdfXmlTurtleAndNTriplesTriplesAreStored() throws Exception {
		assertTrue(objects(uri("rdf/a.rdf"), DC + "title").contains("rdfxml iguana")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(objects(uri("rdf/a.ttl"), DC + "references").contains(uri("rdf/a.rdf"))); // relative to the resource //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(objects("http://example.org/things/1", DC + "title").contains("ntriples tapir")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(objects(uri("rdf/broken.ttl"), J + "indexSyntaxError").contains("TurtleIndexer")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(objects(uri("rdf/broken.nt"), J + "indexSyntaxError").contains("NTriplesIndexer")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void xmlIsIndexedThroughTheXPathRulesOfItsNamespace() throws Exception {
		String bug = uri("bugs/b1.xml"); //$NON-NLS-1$
		assertTrue(objects(bug, RDF + "type").contains("http://example.org/bugs#bug")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(objects(bug, "http://example.org/bugs#title").contains("crash on save")); //$NON-NLS-1$ //$NON-NLS-2$
		// A uri object shows as a <uri> element in the results, and the relative href resolves
		// against b1.xml.
		assertTrue(objects(bug, "http://example.org/bugs#href").contains("<uri>" + uri("bugs/b2.xml") + "</uri>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertFalse(objects(bug, "http://example.org/bugs#owner").contains("bobcat")); // no rule for it //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void systemPropertiesDescribeEachResource() throws Exception {
		String nt = uri("rdf/a.nt"); //$NON-NLS-1$
		assertTrue(objects(nt, DC + "format").contains("application/n-triples")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(objects(nt, DC + "creator").contains(server.getPublicUriRoot() + "users/ADMIN")); //$NON-NLS-1$ //$NON-NLS-2$
		// The parent folder URI, without a trailing slash.
		assertTrue(objects(nt, DC + "isPartOf").contains(uri("rdf"))); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(objects(nt, J + "resourceLocation").contains(nt)); //$NON-NLS-1$
		// The value is typed as a dateTime literal.
		assertTrue(objects(nt, DC + "modified").contains("dateTime")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void aPredicateRuledNoneIsKeptOutOfTheStore() throws Exception {
		// The namespace of a ruled predicate is its IRI up to and including '#'.
		assertTrue(objects("http://example.org/cats#secret", J + "namespace").contains("http://example.org/cats#")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(objects(uri("cats/c1.ttl"), "http://example.org/cats#name").contains("jaguar")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertFalse(objects(uri("cats/c1.ttl"), "http://example.org/cats#secret").contains("cougar")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void deletingAResourceWithoutContentTypeDropsItsTriples() throws Exception {
		put("notes/untyped.txt", "text/plain", "okapi"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		waitUntilIndexed(false);
		// The content type is cleared through the repository, since the PUT above always sets one.
		ResourceImpl untyped = (ResourceImpl) ((ResourceImpl) repository().fetch("notes", "untyped.txt")).getWorkingCopy(); //$NON-NLS-1$ //$NON-NLS-2$
		untyped.setContentType(null);
		repository().saveResource(untyped);
		waitUntilIndexed(false);
		assertTrue(call("DELETE", "storage/notes/untyped.txt", null, null).getResponseCode() < 300); //$NON-NLS-1$ //$NON-NLS-2$
		waitUntilIndexed(false);
		// No resourceLocation triple may remain for the deleted resource.
		assertFalse(objects(uri("notes/untyped.txt"), J + "resourceLocation").contains("untyped.txt")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void theReaderOfContentThatIsNoRdfXmlGoesBackToThePool() throws Exception {
		IndexingContext context = ServiceRegistry.lookup(IHttpIndexingService.class).getIndexingContext();
		// Borrowing and returning first puts this exact reader in the pool, so assertSame below
		// shows the failed parse gave it back.
		XMLReader reader = context.getReaderPool().getReader();
		context.getReaderPool().returnReader(reader);
		try {
			new RDFIndexer().readRdfXml(repository().fetch("rdf", "broken.rdf"), context, null); //$NON-NLS-1$ //$NON-NLS-2$
			fail();
		} catch (RuntimeException expected) { // the parse error
			assertSame(reader, context.getReaderPool().getReader());
			// Returned again so the pool is as other tests expect it.
			context.getReaderPool().returnReader(reader);
		}
	}

	@Test
	public void storageAreaDescriptionsInPlainXmlOrWithSystemIndexersOnly() throws Exception {
		// plain XML larger than a buffer, with or without a charset, names the front side URL
		String xml = "<area><frontsideURL>http://front/end</frontsideURL>" + "<x/>".repeat(3000) + "</area>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		IndexingContext context = ServiceRegistry.lookup(IHttpIndexingService.class).getIndexingContext();
		// null leaves the encoding to be found from the bytes.
		for (String encoding : new String[] { "UTF-8", null }) { //$NON-NLS-1$
			// A fresh stream each round, as the first parse consumes it.
			BufferedInputStream input = new BufferedInputStream(new ByteArrayInputStream(xml.getBytes("UTF-8"))); //$NON-NLS-1$
			assertEquals("http://front/end", new StorageAreaDescription(input, "application/xml", encoding, "storage/area", context).getFrontsideURL()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// the system indexers of a storage area keep to its indexers, all by default
		assertTrue(StorageAreaDescription.validateIndexers(ModelFactory.createDefaultModel().read(new StringReader("<urn:a> a <" //$NON-NLS-1$
				+ JFSConstants.JAZZ_STORAGE_AREA_UPPERCASE + "> ; <" + JFSConstants.JAZZ_SYSTEM_INDEXER + "> 'rdf' ."), null, "TTL"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
