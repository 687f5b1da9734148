package com.ibm.team.jfs.rdf.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.team.jfs.common.internal.diagnostic.DiagnosticResult;
import com.ibm.team.jfs.indexing.service.IIndexPropertyManager.IndexProperty;
import com.ibm.team.jfs.indexing.service.RdfRuleProperty;
import com.ibm.team.jfs.indexing.service.RdfSystemRuleProperty;
import com.ibm.team.jfs.indexing.service.XmlIndexDescription;
import com.ibm.team.jfs.indexing.service.XmlRuleProperty;
import com.ibm.team.jfs.indexing.service.internal.IndexPropertyManager;
import com.ibm.team.jfs.indexing.service.internal.task.AbstractIndexAgent;
import com.ibm.team.jfs.indexing.service.internal.task.IndexStoreInfo;
import com.ibm.team.jfs.rdf.api.IRDFService;
import com.ibm.team.jfs.rdf.api.IndexOperation;
import com.ibm.team.jfs.resource.service.internal.IHttpResourceServiceInternal;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.ServiceRegistry;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The triple store, where the end-to-end tests cannot tell a fault: two changes of a resource in one bulk, deletes
 * of names that begin alike, a found timestamp from none, rules that no stored rule uses, the data of a
 * backup, a newer triple index.
 */
public class TDBRDFServiceTest {

	/**
	 * Each test gets a fresh directory, removed after it, so the store registered in setUp starts
	 * empty and no test sees the data of another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private TDBRDFService service;

	/**
	 * The handle that registerIndex gave for the store in the temporary folder; every call to the
	 * service passes it.
	 */
	private int live;

	@Before
	public void setUp() {
		// The proxies go into the registry before the service is created and started, so they are
		// there from its first lookup.
		register(IServerDescriptionService.class, "getPublicUriRoot", "https://localhost:9443/jts"); //$NON-NLS-1$ //$NON-NLS-2$
		register(IJPIMappingService.class, "urlToJpi", "https://localhost:9443/jts/"); //$NON-NLS-1$ //$NON-NLS-2$
		register(IDistributedOperationService.class, "isInCluster", Boolean.FALSE); //$NON-NLS-1$
		register(IHttpResourceServiceInternal.class, "getRepositoryRootId", "root"); //$NON-NLS-1$ //$NON-NLS-2$
		this.service = new TDBRDFService();
		this.service.startService();
		this.live = this.service.registerIndex("internal", this.folder.getRoot().getPath(), "", null); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@After
	public void tearDown() {
		this.service.stopService();
	}

	/** Registers a service whose method answers result, and every other method null. */
	private static <T> void register(Class<T> type, final String method, final Object result) {
		// Any other method answers null, so calling one with a primitive return type (hashCode,
		// equals, a boolean getter) throws NullPointerException on unboxing.
		ServiceRegistry.register(type, type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method called, Object[] args) {
				return called.getName().equals(method) ? result : null;
			}
		})));
	}

	private static Model model(String turtle) {
		return ModelFactory.createDefaultModel().read(new StringReader(turtle), null, "TTL"); //$NON-NLS-1$
	}

	private static String triple(String subject, String predicate, String literal) {
		// Nothing is escaped: the subject must already be a Turtle term (<urn:s> or _:p), and the
		// literal must hold no single quote or line break. For example, triple("<urn:s>", "urn:p",
		// "a") gives "<urn:s> <urn:p> 'a' .\n".
		return subject + " <" + predicate + "> '" + literal + "' .\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * The read runs inside a READ transaction, and end() in finally closes it even when the read
	 * throws. The test relies on the provider being a Jena Dataset.
	 */
	private long size(String graph) {
		Dataset dataset = (Dataset) this.service.getProvider(this.live);
		dataset.begin(ReadWrite.READ);
		try {
			return dataset.getNamedModel(graph).size();
		} finally {
			dataset.end();
		}
	}

	/** A bulk of the triple agent (a backlog of more than two changes) may hold two changes of a resource: they apply in order. */
	@Test
	public void bulkAppliesTheOperationsOfAGraphInOrder() {
		// graphs[i] is the graph of operations[i]. In order, urn:g2 holds a and b, then only c,
		// giving 1, and urn:g3 gets x and then nothing, giving 0. Reversed, they would give 3 and
		// 1.
		String[] graphs = { "urn:g2", "urn:g2", "urn:g3", "urn:g3" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		IndexOperation[] operations = { IndexOperation.insert(model("<urn:s> <urn:p> 'a', 'b' ."), 0, 0), //$NON-NLS-1$
				IndexOperation.replace(model("<urn:s> <urn:p> 'c' ."), 0, 0), //$NON-NLS-1$
				IndexOperation.insert(model("<urn:s> <urn:p> 'x' ."), 0, 0), IndexOperation.delete(0, 0) }; //$NON-NLS-1$
		this.service.bulk(graphs, operations, operations.length, this.live);
		assertEquals(1, size("urn:g2")); //$NON-NLS-1$
		assertEquals(0, size("urn:g3")); //$NON-NLS-1$
	}

	/** Deleting a resource with its revisions, or a storage area, spares the graphs whose names only begin alike. */
	@Test
	public void deletesSpareGraphsWhoseNamesOnlyBeginAlike() {
		// Three of the five names begin with "a/x", and "ab" begins with "a" but lies outside the
		// area "a/".
		for (String graph : new String[] { "a", "a/x", "a/x?revision=1", "a/xy", "ab" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			this.service.insert("urn:r/" + graph, model("<urn:s> <urn:p> 'a' ."), this.live, 0); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// The count is 2: a/x and its revision a/x?revision=1. a/xy shares the prefix and must
		// survive.
		assertEquals(2, this.service.deleteAny("urn:r/a/x", this.live)); //$NON-NLS-1$
		assertEquals(1, size("urn:r/a/xy")); //$NON-NLS-1$
		// Removes a and a/xy; ab must survive.
		this.service.deleteAllInStorageArea("urn:r/a", this.live); //$NON-NLS-1$
		assertEquals(0, size("urn:r/a/xy") + size("urn:r/a")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(1, size("urn:r/ab")); //$NON-NLS-1$
	}

	@Test
	public void persistedTimestampIsFoundOnlineAndOffline() throws Exception {
		this.service.insert("urn:g", model("<urn:s> <urn:p> 'a', 'b' ."), this.live, 0); //$NON-NLS-1$ //$NON-NLS-2$
		List<String> uris = Arrays.asList("storage/a/x?revision=1"); //$NON-NLS-1$
		this.service.persist(1234L, uris, this.live);
		IndexStoreInfo info = this.service.findLastProcessedTimestamp(this.live);
		assertEquals(1234L, info.getLastProcessedTimestamp());
		assertEquals(uris, info.getLastProcessedTimestampURIs());

		// the two quads of data, and timestamp, version, size and URI in the info graph
		String directory = new File(this.folder.getRoot(), IRDFService.INDEX_LOCATION_NAME).getPath();
		IndexPropertyManager properties = new IndexPropertyManager(directory, null);
		assertEquals("6", properties.readPropertyValue(IndexProperty.INDEX_SIZE)); //$NON-NLS-1$
		// The timestamp is stored as RFC 3339 text and is compared here in milliseconds.
		assertEquals(1234L, DateUtils.parseTimeRFC3339(properties.readPropertyValue(IndexProperty.INDEX_LAST_PERSISTED)).getTime());

		// After disconnecting, the timestamp and URIs are read from the directory alone, not from
		// the open store.
		this.service.disconnect(this.live);
		info = this.service.getIndexStoreInfo(directory, null);
		assertEquals(1234L, info.getLastProcessedTimestamp());
		assertEquals(uris, info.getLastProcessedTimestampURIs());
	}

	@Test
	public void rulesComeFromRuleTriples() {
		String ns = "http://purl.org/dc/terms/"; //$NON-NLS-1$
		// title is an application rule with a storage area. creator is a system rule with none.
		// urn:spec describes an XML index with one property, the blank node _:p.
		this.service.insert("urn:rules", model(triple("<" + ns + "title>", JFSConstants.JAZZ_INDEXER, "rdf") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ triple("<" + ns + "title>", JFSConstants.JAZZ_STORAGE_AREA, "area") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ triple("<" + ns + "title>", JFSConstants.JAZZ_NAMESPACE, ns) //$NON-NLS-1$ //$NON-NLS-2$
				+ triple("<" + ns + "creator>", JFSConstants.JAZZ_SYSTEM_INDEXER, "all") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ triple("<" + ns + "creator>", JFSConstants.JAZZ_NAMESPACE, ns) //$NON-NLS-1$ //$NON-NLS-2$
				+ "<urn:spec> <" + JFSConstants.RDF_TYPE + "> <" + JFSConstants.JAZZ_INDEX_SPECIFICATION + "> ; <" + JFSConstants.JAZZ_INDEX + "> _:p .\n" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ triple("<urn:spec>", JFSConstants.JAZZ_NAMESPACE, "urn:ns") + triple("<urn:spec>", JFSConstants.JAZZ_ONLY_FOR_TYPE, "application/xml") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ "_:p <" + JFSConstants.RDF_TYPE + "> <" + JFSConstants.JAZZ_PROPERTY + "> .\n" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ triple("_:p", JFSConstants.JAZZ_ANCHOR, "/a") + triple("_:p", JFSConstants.JAZZ_PREDICATE, "urn:p") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ triple("_:p", JFSConstants.JAZZ_OBJECT, "b") + triple("_:p", JFSConstants.JAZZ_OBJECT_TYPE, "int")), this.live, 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// the rules of another application are left out
		this.service.insert("urn:other", model(triple("<" + ns + "date>", JFSConstants.JAZZ_INDEXER, "none") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ triple("<" + ns + "date>", JFSConstants.JAZZ_NAMESPACE, ns) + triple("<urn:other>", JFSConstants.JAZZ_APP_ID, "other")), this.live, 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		Map<String, RdfRuleProperty> rules = new HashMap<String, RdfRuleProperty>();
		// Keyed by predicate. The date rule carries the application id "other", not "mine", so
		// only 2 of the 3 rules come back.
		for (RdfRuleProperty rule : this.service.getRdfRulePropertieByNS(ns, "mine", this.live)) { //$NON-NLS-1$
			rules.put(rule.getPredicate(), rule);
		}
		assertEquals(2, rules.size());
		RdfRuleProperty title = rules.get(ns + "title"); //$NON-NLS-1$
		assertEquals(Arrays.asList("rdf", "area", Boolean.FALSE), Arrays.asList(title.getObject(), title.getStorageArea(), title instanceof RdfSystemRuleProperty)); //$NON-NLS-1$ //$NON-NLS-2$
		RdfRuleProperty creator = rules.get(ns + "creator"); //$NON-NLS-1$
		assertEquals(Arrays.asList("all", null, Boolean.TRUE), Arrays.asList(creator.getObject(), creator.getStorageArea(), creator instanceof RdfSystemRuleProperty)); //$NON-NLS-1$

		XmlIndexDescription[] descriptions = this.service.getXmlIndexDescriptions("urn:ns", "mine", this.live, null); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(1, descriptions.length);
		assertEquals("application/xml", descriptions[0].getOnlyForType()); //$NON-NLS-1$
		XmlRuleProperty property = descriptions[0].getProperties()[0];
		assertEquals(Arrays.asList("/a", "urn:p", "b", XmlRuleProperty.ObjectType.INT), Arrays.asList(property.getAnchor(), property.getPredicate(), property.getObject(), property.getObjectType())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void backupHoldsTheStoreFilesAndProperties() throws Exception {
		this.service.insert("urn:g", model("<urn:s> <urn:p> 'a' ."), this.live, 0); //$NON-NLS-1$ //$NON-NLS-2$
		// The timestamp 5 passed here is the one the restored store reports below. The returned
		// size must equal what backupIndexes adds to the progress under the same id.
		long size = this.service.getBackupIndexSize(this.live, "backup", 5L, new ArrayList<String>()); //$NON-NLS-1$
		Map<String, Long> progress = new HashMap<String, Long>();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		this.service.backupIndexes(zip, this.live, progress, "backup"); //$NON-NLS-1$
		// Closing the stream finishes the last entry, so the bytes read back form a complete
		// archive.
		zip.close();
		this.service.clearBackup(this.live, "backup"); //$NON-NLS-1$
		assertEquals(Long.valueOf(size), progress.get("backup")); //$NON-NLS-1$

		// restored elsewhere, the store has the data and the timestamp
		File restored = this.folder.newFolder("restored"); //$NON-NLS-1$
		List<String> names = new ArrayList<String>();
		ZipInputStream input = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		// copyToFile creates the parent folders and leaves the zip stream open, which the next
		// getNextEntry needs.
		for (ZipEntry entry; (entry = input.getNextEntry()) != null;) {
			names.add(entry.getName());
			FileUtils.copyToFile(input, new File(restored, entry.getName()));
		}
		// Entry names start with the name of the temporary folder, not its full path.
		String prefix = this.folder.getRoot().getName() + '/' + IRDFService.INDEX_LOCATION_NAME + '/';
		assertTrue(names.contains(prefix + IndexPropertyManager.INDEX_PROPERTIES_FILE));
		assertTrue(names.contains(prefix + "GSPO.dat")); //$NON-NLS-1$
		assertEquals(5L, this.service.getIndexStoreInfo(new File(restored, prefix).getPath(), null).getLastProcessedTimestamp());
	}

	@Test
	public void indexWithNewerVersionCannotConnect() throws Exception {
		File root = this.folder.newFolder("app"); //$NON-NLS-1$
		// Writes a version one above the current one before the index is registered, so
		// registering finds a newer index.
		new IndexPropertyManager(new File(root, IRDFService.INDEX_LOCATION_NAME).getPath(), null).writePropertyValue(IndexProperty.INDEX_VERSION, String.valueOf(AbstractIndexAgent.INDEX_VERSION + 1));
		int index = this.service.registerIndex("app", root.getPath(), "", "appId"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(this.service.cannotConnect(index));
		assertFalse(this.service.isConnectableIndexes(index));
		// A store that cannot connect reports -1, not 0, as its size.
		assertEquals(-1, this.service.getTripleIndexSize(index));
		DiagnosticResult result = new DiagnosticResult();
		this.service.diagnose(index, result);
		assertEquals("ERROR", result.getStatus()); //$NON-NLS-1$
		// Only the index with the newer version is flagged; another handle is not.
		assertFalse(this.service.cannotConnect(index + 1));
	}
}
