/*
 * Tests drive the indexing-rules REST endpoint with the HTTP helpers of ServerTestSupport, then
 * check the server side through IXMLIndexingSchemaService, the query helpers in Queries and
 * ISchemaIndexerService, all looked up from ServiceRegistry. A rule set is addressed by its
 * namespace with each ':' and '/' turned into '_', so urn:jfs:post is served at
 * indexing-rules/urn_jfs_post. Each test that creates rules uses its own urn:jfs namespace, so no
 * test needs another test's schema to exist or to be gone. Two tests skip HTTP and work on the
 * item store and on an IndexingRulesService whose text index service is swapped for a proxy.
 */
package com.ibm.team.jfs.indexing.service.internal.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.LogFactory;
import org.junit.Test;

import com.ibm.team.jazz.host.ServerTestSupport;
import com.ibm.team.jfs.indexing.service.ILuceneService;
import com.ibm.team.jfs.indexing.service.ISchemaIndexerService;
import com.ibm.team.jfs.indexing.service.IXMLIndexingSchemaService;
import com.ibm.team.jfs.resource.IIndexDescription;
import com.ibm.team.jfs.resource.IXMLSchema;
import com.ibm.team.jfs.resource.internal.IndexDescription;
import com.ibm.team.jfs.resource.internal.Indexer;
import com.ibm.team.jfs.resource.internal.Resource;
import com.ibm.team.jfs.resource.internal.ResourceFactory;
import com.ibm.team.jfs.resource.internal.XMLSchema;
import com.ibm.team.jfs.resource.service.internal.util.Queries;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ServiceRegistry;

/** The indexing-rules REST service, the schema item store, the rule look-up and the seeded rules. */
public class SchemaIndexerServiceTest extends ServerTestSupport {
	/**
	 * Content type that rule uploads must carry: a POST with text/plain and a PUT with text/xml
	 * are both refused with 400.
	 */
	private static final String XML = "application/xml"; //$NON-NLS-1$
	private static final String ATOM = "indexing-rules/http___www.w3.org_2005_Atom"; //$NON-NLS-1$

	private static String spec(String ns, String element) {
		return "<jrsi:indexSpecification xmlns:jrsi=\"http://jazz.net/xmlns/indexing/v0.6\" namespace=\"" + ns + "\">" //$NON-NLS-1$ //$NON-NLS-2$
				+ "<jrsi:index element=\"" + element + "\"/>" //$NON-NLS-1$ //$NON-NLS-2$
				+ "<jrsi:index element=\"/bug/link\"><jrsi:property predicate=\"./@rel\" object=\"./@href\" objectType=\"uri\"/></jrsi:index>" //$NON-NLS-1$
				+ "<jrsi:secondaryResource element=\"/bug/attachment\"><jrsi:index element=\"./name\"/></jrsi:secondaryResource>" //$NON-NLS-1$
				+ "</jrsi:indexSpecification>"; //$NON-NLS-1$
	}

	/**
	 * Looked up anew on each call rather than held in a field.
	 */
	private static IXMLIndexingSchemaService schemas() {
		return ServiceRegistry.lookup(IXMLIndexingSchemaService.class);
	}

	/**
	 * Returns only the status code; the body is left unread.
	 */
	private static int status(String method, String path, String contentType, String body) throws Exception {
		return call(method, path, contentType, body).getResponseCode();
	}

	@Test
	public void newRepositoryListsTheSeededSchemas() throws Exception {
		HttpURLConnection c = call("GET", "indexing-rules", null, null); //$NON-NLS-1$ //$NON-NLS-2$
		String feed = body(c);
		assertEquals(200, c.getResponseCode());
		assertTrue(c.getContentType().startsWith("application/atom+xml")); //$NON-NLS-1$
		assertTrue(feed, feed.contains("<title>http://www.w3.org/2005/Atom</title>")); //$NON-NLS-1$
		assertTrue(feed, feed.contains("<title>http://jazz.net/xmlns/v0.6</title>")); //$NON-NLS-1$
		IXMLSchema atom = schemas().getSchemasByNS("http://www.w3.org/2005/Atom")[0]; //$NON-NLS-1$
		// The seeded Atom rules hold eight index descriptions.
		assertEquals(8, schemas().getIndexDescriptionsFor(atom).length);
		// The indexer is looked up with the namespace string itself as its name.
		assertNotNull(Queries.queryForIndexer(ServiceRegistry.lookup(IQueryService.class), LogFactory.getLog(getClass()), "http://jazz.net/xmlns/v0.6")); //$NON-NLS-1$
	}

	@Test
	public void getReadsOneSchemaWithItsValidators() throws Exception {
		HttpURLConnection c = call("GET", ATOM, null, null); //$NON-NLS-1$
		String xml = body(c);
		assertEquals(200, c.getResponseCode());
		assertTrue(xml, xml.contains("namespace=\"http://www.w3.org/2005/Atom\"")); //$NON-NLS-1$
		assertNotNull(c.getHeaderField("ETag")); //$NON-NLS-1$
		assertTrue(c.getLastModified() > 0);
		// HEAD must report the same ETag as GET but send an empty body.
		HttpURLConnection head = call("HEAD", ATOM, null, null); //$NON-NLS-1$
		assertEquals(c.getHeaderField("ETag"), head.getHeaderField("ETag")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("", body(head)); //$NON-NLS-1$
		HttpURLConnection json = call("GET", ATOM, null, null); //$NON-NLS-1$
		json.setRequestProperty("Accept", "text/json"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(json.getContentType(), json.getContentType().startsWith("text/xml")); // the XML is what is sent //$NON-NLS-1$
		// A namespace path with no schema behind it gives 404.
		assertEquals(404, status("GET", "indexing-rules/urn_unknown", null, null)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void postCreatesSchemaIndexerAndDescriptions() throws Exception {
		HttpURLConnection c = call("POST", "indexing-rules", XML, spec("urn:jfs:post", "/bug/title")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(body(c), 201, c.getResponseCode());
		// Location carries the server's context root and the namespace path form.
		assertEquals("/jazz/indexing-rules/urn_jfs_post", c.getHeaderField("Location")); //$NON-NLS-1$ //$NON-NLS-2$
		IXMLSchema schema = schemas().getSchemasByNS("urn:jfs:post")[0]; //$NON-NLS-1$
		IIndexDescription[] d = schemas().getIndexDescriptionsFor(schema);
		assertEquals(4, d.length); // title, link's property, the secondary resource and its index
		// The indexer handle is looked up under the /jazz/ context root.
		assertNotNull(schemas().getIndexerHandleFor(schema, "/jazz/")); //$NON-NLS-1$
		String rules = body(call("GET", "indexing-rules/urn_jfs_post", null, null)); //$NON-NLS-1$ //$NON-NLS-2$
		// The stored rules read back through GET keep all three parts of the spec.
		assertTrue(rules, rules.contains("/bug/title") && rules.contains("./@rel") && rules.contains("/bug/attachment")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void postRejectsWhatTheRulesForbid() throws Exception {
		// Refusals in order: a body that is not XML, an element path with a position predicate, a
		// content type other than application/xml, a namespace already taken by seeded rules, and
		// a POST to a single schema's path (405); none of them may leave a schema behind, as
		// checked below.
		assertEquals(400, status("POST", "indexing-rules", XML, "not xml")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(400, status("POST", "indexing-rules", XML, spec("urn:jfs:bad", "/bug[1]"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(400, status("POST", "indexing-rules", "text/plain", spec("urn:jfs:bad", "/bug"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertEquals(400, status("POST", "indexing-rules", XML, spec("http://www.w3.org/2005/Atom", "/bug"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(405, status("POST", "indexing-rules/urn_jfs_bad", XML, spec("urn:jfs:bad", "/bug"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(0, schemas().getSchemasByNS("urn:jfs:bad").length); //$NON-NLS-1$
	}

	@Test
	public void putReplacesTheSchema() throws Exception {
		assertEquals(201, status("POST", "indexing-rules", XML, spec("urn:jfs:put", "/bug/title"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The ETag is read before the replacement so the change in version can be seen afterwards.
		String etag = call("HEAD", "indexing-rules/urn_jfs_put", null, null).getHeaderField("ETag"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		HttpURLConnection c = call("PUT", "indexing-rules/urn_jfs_put", XML, spec("urn:jfs:put", "/bug/summary")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(body(c), 200, c.getResponseCode());
		HttpURLConnection get = call("GET", "indexing-rules/urn_jfs_put", null, null); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(body(get).contains("/bug/summary")); //$NON-NLS-1$
		assertFalse(etag.equals(get.getHeaderField("ETag"))); //$NON-NLS-1$
		// Still four descriptions: only the first index element changed, so the old descriptions
		// are replaced rather than added to.
		assertEquals(4, schemas().getIndexDescriptionsFor(schemas().getSchemasByNS("urn:jfs:put")[0]).length); //$NON-NLS-1$
		// A charset parameter on the content type is accepted, and this PUT also restores the
		// original rule.
		assertEquals(200, status("PUT", "indexing-rules/urn_jfs_put", XML + "; charset=UTF-8", spec("urn:jfs:put", "/bug/title"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	@Test
	public void putRefusesWrongTargetsAndHeaders() throws Exception {
		String body = spec("urn:jfs:none", "/bug"); //$NON-NLS-1$ //$NON-NLS-2$
		// Content type is checked before existence: text/xml gives 400 even though the schema does
		// not exist, while the same body as application/xml gives 404.
		assertEquals(400, status("PUT", "indexing-rules/urn_jfs_none", "text/xml", body)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(404, status("PUT", "indexing-rules/urn_jfs_none", XML, body)); //$NON-NLS-1$ //$NON-NLS-2$
		// Seeded rules cannot be replaced (403), and a progress path does not take PUT (405).
		assertEquals(403, status("PUT", ATOM, XML, spec("http://www.w3.org/2005/Atom", "/bug"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(405, status("PUT", "indexing-rules/progress/p", XML, body)); //$NON-NLS-1$ //$NON-NLS-2$
		// An unquoted If-Match header gives 400 even with no body and a target that does not
		// exist, so the header is checked before the target.
		HttpURLConnection c = callBytes("PUT", "indexing-rules/urn_jfs_none", XML, null); //$NON-NLS-1$ //$NON-NLS-2$
		c.setRequestProperty("If-Match", "unquoted"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(400, c.getResponseCode());
	}

	@Test
	public void deleteRemovesSchemaIndexerAndRuleXml() throws Exception {
		assertEquals(201, status("POST", "indexing-rules", XML, spec("urn:jfs:delete", "/bug/title"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		IQueryService queries = ServiceRegistry.lookup(IQueryService.class);
		// The indexer name is derived from the namespace in the same way the service derives it,
		// so the lookups below find the one the POST created.
		String indexerName = SchemaIndexerService.getIndexerName("urn:jfs:delete"); //$NON-NLS-1$
		assertNotNull(Queries.queryForIndexer(queries, LogFactory.getLog(getClass()), indexerName));
		assertEquals(200, status("DELETE", "indexing-rules/urn_jfs_delete", null, null)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(404, status("GET", "indexing-rules/urn_jfs_delete", null, null)); //$NON-NLS-1$ //$NON-NLS-2$
		assertNull(Queries.queryForIndexer(queries, LogFactory.getLog(getClass()), indexerName));
		// Deleting also removes the stored rule resource at its /jazz/ URI, not just the schema
		// and indexer.
		assertNull(Queries.queryForResourceByURI(queries, LogFactory.getLog(getClass()), "/jazz/indexing-rules/urn_jfs_delete")); //$NON-NLS-1$
		assertEquals(0, schemas().getSchemasByNS("urn:jfs:delete").length); //$NON-NLS-1$
		// A second delete finds nothing (404); seeded rules are protected (403) and the collection
		// itself does not take DELETE (405).
		assertEquals(404, status("DELETE", "indexing-rules/urn_jfs_delete", null, null)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(403, status("DELETE", ATOM, null, null)); //$NON-NLS-1$
		assertEquals(405, status("DELETE", "indexing-rules", null, null)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void progressResourceIsReadAndDeleted() throws Exception {
		byte[] text = "50%".getBytes("UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
		// The progress resource is written straight to the item store rather than through REST, in
		// the public context, so the GET below reads an item the endpoint did not create.
		Resource progress = (Resource) ResourceFactory.eINSTANCE.createResource().getWorkingCopy();
		progress.setContextId(IContext.PUBLIC);
		progress.setUri("/jazz/indexing-rules/progress/p1"); //$NON-NLS-1$
		progress.setContentType("text/plain"); //$NON-NLS-1$
		// The length passed is the byte count of the encoded text, three for "50%".
		progress.setContent(ServiceRegistry.lookup(IContentService.class).storeContent2("text/plain", "UTF-8", //$NON-NLS-1$ //$NON-NLS-2$
				new ByteArrayInputStream(text), text.length, null));
		ServiceRegistry.lookup(IRepositoryItemService.class).saveItem(progress);
		HttpURLConnection c = call("GET", "indexing-rules/progress/p1", null, null); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("50%", body(c)); //$NON-NLS-1$
		// The stored content type is what GET sends back.
		assertTrue(c.getContentType().startsWith("text/plain")); //$NON-NLS-1$
		// Progress resources answer GET and DELETE but not HEAD, which gives 501.
		assertEquals(501, status("HEAD", "indexing-rules/progress/p1", null, null)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(200, status("DELETE", "indexing-rules/progress/p1", null, null)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(404, status("GET", "indexing-rules/progress/p1", null, null)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void ruleUploadedAndDeletedThroughTheServiceApi() throws Exception {
		ISchemaIndexerService rules = ServiceRegistry.lookup(ISchemaIndexerService.class);
		// Rules uploaded through the service API are keyed by the storage path they came from as
		// well as their namespace.
		rules.uploadIndexingRule("storage/rules/bug.xml", new ByteArrayInputStream(spec("urn:jfs:upload", "/bug/title").getBytes("UTF-8"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		IXMLSchema schema = schemas().getSchemasByNS("urn:jfs:upload")[0]; //$NON-NLS-1$
		// The path form is the namespace form, then "_$$$_", then the upload path with '/' turned
		// into '_' and the dot kept: urn_jfs_upload plus _$$$_ plus storage_rules_bug.xml.
		assertEquals("urn_jfs_upload_$$$_storage_rules_bug.xml", schema.getUriFriendlyNamespace()); //$NON-NLS-1$
		assertEquals(4, schemas().getIndexDescriptionsFor(schema).length);
		assertEquals(200, status("GET", "indexing-rules/" + schema.getUriFriendlyNamespace(), null, null)); //$NON-NLS-1$ //$NON-NLS-2$
		// Deletion goes by the same storage path used for upload and removes both the schema and
		// its indexer.
		rules.deleteIndexingRule("storage/rules/bug.xml"); //$NON-NLS-1$
		assertEquals(0, schemas().getSchemasByNS("urn:jfs:upload").length); //$NON-NLS-1$
		assertNull(schemas().getIndexerHandleFor(schema, "/jazz/")); //$NON-NLS-1$
	}

	@Test
	public void concurrentRuleLookupsPersistTheTextIndexOnce() throws Exception {
		// Counts persist calls across both threads.
		final AtomicInteger persists = new AtomicInteger();
		// The proxy returns null for every method, so only persist is counted and any method with
		// a primitive return type would fail when called through it; the 500 ms sleep holds the
		// first persist open while the other lookup arrives.
		final ILuceneService lucene = (ILuceneService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ILuceneService.class }, (proxy, method, args) -> {
			if ("persist".equals(method.getName())) { //$NON-NLS-1$
				persists.incrementAndGet();
				Thread.sleep(500); // a slow commit, while the other lookup comes in
			}
			return null;
		});
		// Hands the counting proxy back for any requested service type instead of the real text
		// index service.
		final IndexingRulesService rules = new IndexingRulesService() {
			@Override
			public <T> T getService(Class<T> type) {
				return type.cast(lucene);
			}
		};
		// One lookup runs on a second thread and the other on this one, so the two overlap.
		Thread other = new Thread(() -> rules.getTextRuleProperties("urn:a", "text/xml", "app", 7)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		other.start();
		rules.getTextRdfRuleProperties("urn:b", "app", 7); //$NON-NLS-1$ //$NON-NLS-2$
		// Joined before the assertion so both lookups have finished; a count of one shows the
		// second lookup did not persist again.
		other.join();
		assertEquals(1, persists.get());
	}

	@Test
	public void itemStoreKeepsItsCacheInStep() throws Exception {
		IXMLIndexingSchemaService service = schemas();
		assertEquals(0, service.getSchemasByNS("urn:jfs:store").length); //$NON-NLS-1$
		// Builds the schema item directly, bypassing the REST service, to check that saving
		// through the schema service updates its cache at once.
		XMLSchema schema = (XMLSchema) ResourceFactory.eINSTANCE.createXMLSchema().getWorkingCopy();
		schema.setContextId(IContext.PUBLIC);
		schema.setNamespace("urn:jfs:store"); //$NON-NLS-1$
		schema.setUriFriendlyNamespace("urn_jfs_store"); //$NON-NLS-1$
		IndexDescription d = (IndexDescription) ResourceFactory.eINSTANCE.createIndexDescription().getWorkingCopy();
		d.setElement("/a"); //$NON-NLS-1$
		// The description is saved first so the schema refers to a stored item whose item id can
		// be compared below.
		IndexDescription savedRule = ServiceRegistry.lookup(IRepositoryItemService.class).saveItem(d);
		schema.getIndexDescriptions().add(savedRule);
		IXMLSchema saved = service.saveXMLSchema(schema);
		assertEquals(1, service.getSchemasByNS("urn:jfs:store").length); //$NON-NLS-1$
		assertEquals(savedRule.getItemId(), service.getIndexDescriptionsFor(saved)[0].getItemId());
		Indexer indexer = (Indexer) ResourceFactory.eINSTANCE.createIndexer().getWorkingCopy();
		indexer.setName(SchemaIndexerService.getIndexerName(saved)); // as the REST service and the seeding name it
		ServiceRegistry.lookup(IRepositoryItemService.class).saveItem(indexer); // not cached: found by its name
		// The indexer was stored with the item service, not the schema service, yet is found under
		// /jazz/.
		assertNotNull(service.getIndexerHandleFor(saved, "/jazz/")); //$NON-NLS-1$
		// Removing the indexer and then the schema through the service must each show at once in
		// the following lookups.
		service.deleteIndexerFor(saved, "/jazz/"); //$NON-NLS-1$
		assertNull(service.getIndexerHandleFor(saved, "/jazz/")); //$NON-NLS-1$
		service.deleteXMLSchema(saved);
		assertEquals(0, service.getSchemasByNS("urn:jfs:store").length); //$NON-NLS-1$
	}
}
