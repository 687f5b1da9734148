/*
 * Keeps one Lucene IndexWriter over a filesystem index directory for the life of the service.
 * activate picks the directory, creates an empty index when none exists, reads the tuning settings
 * and opens the writer through resetWriter. The synchronized add and delete methods write through
 * that shared writer, flush at once and call optimize, which runs a full merge only every
 * optimizeInterval writes; reset reopens the writer with an empty index. search is not
 * synchronized and opens its own IndexSearcher on the directory for each call, so it sees only
 * flushed changes.
 */
package com.ibm.team.jfs.indexing.service.internal.lucene;

import com.ibm.team.jfs.cache.service.ICacheableQueryResults;
import com.ibm.team.jfs.indexing.service.IJFSLuceneService;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.service.internal.util.Properties;
import com.ibm.team.jfs.resource.service.internal.util.Queries;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Implementation class of the JFS Lucene indexing service.
 */
public class JFSLuceneService extends AbstractService implements IJFSLuceneService {

	/**
	 * Configuration keys read in activate; each one replaces the default in the matching field
	 * only when the property is set.
	 */
	public static final String CFG_LUCENE_MERGE_FACTOR = "lucene.mergefactor"; //$NON-NLS-1$

	public static final String CFG_LUCENE_MAX_BUFFERED_DOCS = "lucene.maxbuffereddocs"; //$NON-NLS-1$

	public static final String CFG_LUCENE_MAX_FIELD_LEN = "lucene.maxfieldlen"; //$NON-NLS-1$

	public static final String CFG_LUCENE_OPTIMIZE_INTERVAL = "lucene.optimizeinterval"; //$NON-NLS-1$

	/**
	 * Field names qualified by the JFS namespace; add writes the OAuth key and context URI under
	 * these names, not under the shorter SYS_PROPERTY names of the interface.
	 */
	private static final String JFS_APP_OAUTH_KEY = Properties.NAMESPACE_JFS.namespacedName("app-oauth-key");

	private static final String JFS_RESOURCE_CONTEXT = Properties.NAMESPACE_JFS.namespacedName("resource-context");

	/**
	 * Instantiated reflectively each time an analyzer is needed: for index creation, for every new
	 * writer and for every search, so indexing and query parsing analyze text the same way.
	 */
	private final Class<?> luceneAnalyzerClass = StandardAnalyzer.class;

	private Directory luceneStorageDirectory;

	private boolean useAllDocCollector = false;

	/**
	 * The single writer shared by add, delete, reset and optimize; it is null before activate and
	 * after deactivate.
	 */
	private IndexWriter writer = null;

	private boolean useCompoundFile = true;

	private int mergeFactor = 10;

	private int maxBufferedDocs = 10;

	private int maxFieldLength = 10000;

	private int optimizeInterval = 10;

	/**
	 * Number of writes since the last optimize; reset to 0 in activate and after every optimize
	 * attempt.
	 */
	public int optimizeCount = 0;

	// --------------------------------------
	// Lifecycle service methods
	// --------------------------------------

	@Override
	public void activate() {
		super.activate();

		String stringDirectoryLocation = getStringConfigProperty(CFG_INDEX_DIRECTORY);
		File luceneFilesysDirectory = new File(stringDirectoryLocation);
		// A configured path that exists but is a plain file is replaced by "jfs-textindex" under
		// java.io.tmpdir; a path that does not exist yet is kept as given.
		if (luceneFilesysDirectory.exists() && !luceneFilesysDirectory.isDirectory()) {
			String tmp = System.getProperty("java.io.tmpdir"); //$NON-NLS-1$
			String sep = System.getProperty("file.separator"); //$NON-NLS-1$

			luceneFilesysDirectory = new File(tmp + sep + "jfs-textindex"); //$NON-NLS-1$
		}
		getLog().info("Using location " + luceneFilesysDirectory.toString() + " for Lucene indexex."); //$NON-NLS-1$ //$NON-NLS-2$

		try {
			luceneStorageDirectory = FSDirectory.getDirectory(luceneFilesysDirectory);

			// Creating and closing a writer with create true leaves an empty index, so searches
			// run before the first add still find an index to open.
			if (!IndexReader.indexExists(luceneFilesysDirectory)) {
				IndexWriter indexWriter = new IndexWriter(luceneStorageDirectory, (Analyzer) luceneAnalyzerClass
						.newInstance(), true);
				indexWriter.close();
			}
		} catch (Exception e) {
			// The failure is only logged; activation goes on to read the remaining settings and
			// open the writer.
			getLog().error("Could not initialize Lucene index directory", e);
		}

		Boolean useAllDocCollectorB = getBooleanConfigProperty(CFG_USE_ALL_DOCS);
		if (useAllDocCollectorB != null && useAllDocCollectorB) {
			useAllDocCollector = true;
		}

		Integer mergeFactorConfig = getIntegerConfigProperty(CFG_LUCENE_MERGE_FACTOR);
		if (mergeFactorConfig != null) {
			mergeFactor = mergeFactorConfig;
		}
		Integer maxBufferedDocsConfig = getIntegerConfigProperty(CFG_LUCENE_MAX_BUFFERED_DOCS);
		if (maxBufferedDocsConfig != null) {
			maxBufferedDocs = maxBufferedDocsConfig;
		}
		Integer maxFieldLengthConfig = getIntegerConfigProperty(CFG_LUCENE_MAX_FIELD_LEN);
		if (maxFieldLengthConfig != null) {
			maxFieldLength = maxFieldLengthConfig;
		}
		Integer optimizeIntervalConfig = getIntegerConfigProperty(CFG_LUCENE_OPTIMIZE_INTERVAL);
		if (optimizeIntervalConfig != null) {
			optimizeInterval = optimizeIntervalConfig;
		}
		optimizeCount = 0;

		try {
			// false keeps the existing index, which the step above has just made sure exists.
			resetWriter(false);
		} catch (Exception e) {
			getLog().error("Opening writer", e); //$NON-NLS-1$
		}
	}

	@Override
	protected void deactivate() {
		try {
			writer.close();
		} catch (Exception e) {
			getLog().error("Error closing Lucene.", e); //$NON-NLS-1$
		}

		luceneStorageDirectory = null;
		writer = null;

		getLog().debug("Lucene indexing service terminated."); //$NON-NLS-1$

		super.deactivate();
	}

	// --------------------------------------
	// IJFSLuceneService
	// --------------------------------------

	/**
	 * {@inheritDoc}
	 */
	public synchronized void add(IResource resource, String content, List<LuceneProperty> properties,
			IndexingContext context) {
		// Null content is rejected before any project area lookup or index work.
		if (content == null) {
			throw new IllegalArgumentException("Lucene content may not be null."); //$NON-NLS-1$
		}

		try {
			UUID scopeHandle = null;
			String projectArea = null;
			// With no context id, the project name is the first path segment after the optional
			// "/jazz/projects/" prefix: "/jazz/projects/Alpha/docs/a.txt" gives "Alpha". A
			// remainder without any "/" makes indexOf return -1 and substring throw, which
			// propagates to the caller.
			if (resource.getContextId() != null) {
				scopeHandle = resource.getContextId();
				projectArea = uuidSafe(resource.getContextId().getUuidValue());
			} else {
				// Resolve the project area from the first path segment of the URI
				String uri = resource.getUri();
				if (uri.startsWith("/jazz/projects/")) {
					uri = uri.substring("/jazz/projects/".length());
				}
				String projectName = uri.substring(0, uri.indexOf("/"));

				IQueryService queryService = (IQueryService) getService(IQueryService.class);
				IItemHandle handle = Queries.getProjectAreaHandle(queryService, projectName);
				scopeHandle = handle.getItemId();
				projectArea = uuidSafe(handle.getItemId().getUuidValue());
			}

			// Both branches take scope and projectArea from the same UUID, so processArea and
			// _scope hold the same escaped, lowercased value.
			String scope = uuidSafe(scopeHandle.getUuidValue());
			String contentType = resource.getContentType();

			getLog().debug(
					"Lucene add: " + resource.getUri() + " ct:" //$NON-NLS-1$ //$NON-NLS-2$
							+ contentType
							+ " scope:" + scope //$NON-NLS-1$
			);

			Document doc = new Document();
			doc.add(new Field("uri", resource.getUri(), Field.Store.YES, Field.Index.UN_TOKENIZED));
			doc.add(new Field("content", content, Field.Store.NO, Field.Index.TOKENIZED));
			// The format is lowercased and stripped of "/", "-", "." and "+":
			// "application/vnd.ms-excel" becomes "applicationvndmsexcel", "text/plain" becomes
			// "textplain".
			doc.add(new Field("format", contentType.toLowerCase().replaceAll("[/\\-\\.\\+]", ""), Field.Store.YES,
					Field.Index.UN_TOKENIZED));
			if (projectArea != null) {
				doc.add(new Field("processArea", projectArea.toLowerCase(), Field.Store.YES, Field.Index.UN_TOKENIZED));
			}
			doc.add(new Field("_scope", scope.toLowerCase(), Field.Store.YES, Field.Index.UN_TOKENIZED));

			// NO_PROPERTIES is null, so this is a null check; each property becomes an unstored
			// tokenized field carrying its own boost.
			if (properties != NO_PROPERTIES) {
				for (LuceneProperty luceneProperty : properties) {
					Field field = new Field(luceneProperty.getName(), luceneProperty.getContent(), Field.Store.NO,
							Field.Index.TOKENIZED);
					field.setBoost(luceneProperty.getBoost());
					doc.add(field);
				}
			}

			// Set JFS Oauth key as field.
			String oauthKey = context.getOAuthKey(resource);
			if (oauthKey != null) {
				doc.add(new Field(JFS_APP_OAUTH_KEY, oauthKey, Field.Store.YES, Field.Index.UN_TOKENIZED));
			}

			// Set resource context URI as field.
			String contextURI = context.getContextURI(resource);
			if (contextURI != null) {
				doc.add(new Field(JFS_RESOURCE_CONTEXT, contextURI, Field.Store.YES, Field.Index.UN_TOKENIZED));
			}

			// Set namespace URI as field.
			String uri = resource.getUri();
			String namespacePrefix = context.namespacePrefix(uri);
			// A reference comparison: isPartOf is added only when namespacePrefix returns a
			// different String object than the URI, even if its content is equal.
			if (namespacePrefix != uri) {
				doc.add(new Field("isPartOf", context.frontsideNamespaceURI(namespacePrefix), Field.Store.YES,
						Field.Index.UN_TOKENIZED));
			}

			try {
				// Flushing after every add makes the document visible to searchers opened
				// afterwards; optimize then counts the write.
				writer.addDocument(doc);
				writer.flush();
				optimize();
			} catch (Exception e) {
				// Write failures are logged and not rethrown, so the caller gets no error.
				getLog().error("Error adding Lucene index for " + resource.getUri(), e); //$NON-NLS-1$ 
			}
		} catch (TeamRepositoryException e) {
			// Raised by the project area lookup; logged, and nothing is indexed.
			getLog().error("Jazz error occured queuing Lucene operation", e);
		}
	}

	/**
	 * With the default interval of 10, calls one to nine return at once and the tenth runs
	 * writer.optimize; the counter returns to 0 in finally even when optimizing fails. An interval
	 * of 1 or less optimizes on every write.
	 */
	private void optimize() {
		optimizeCount++;
		if (optimizeCount < optimizeInterval) {
			return;
		}
		try {
			writer.optimize();
		} catch (Exception e) {
			getLog().error("Error optimizing Lucene.", e); //$NON-NLS-1$
		} finally {
			optimizeCount = 0;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized void delete(IResource resource) {
		// Matches the untokenized uri field exactly; add never removes earlier documents for the
		// same URI, so this one call deletes every copy.
		Term urlTerm = new Term("uri", resource.getUri());
		try {
			writer.deleteDocuments(urlTerm);
			writer.flush();
			optimize();
		} catch (IOException e) {
			getLog().error("Error deleting Lucene index for " + resource.getUri(), e); //$NON-NLS-1$
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized void reset() {
		try {
			// true replaces any existing index with an empty one.
			resetWriter(true);
		} catch (Exception e) {
			getLog().error("Error reseting Lucene indexes", e); //$NON-NLS-1$
		}
	}

	// --------------------------------------
	// Support for JFS resources and Lucene
	// --------------------------------------

	/**
	 * Closes the current writer and opens a new one on the index directory.
	 * 
	 * @param forceCreate
	 *            whether an existing index is replaced by an empty one
	 */
	private void resetWriter(boolean forceCreate) throws Exception {
		// A failed close is logged and the field cleared in finally, so a new writer is still
		// opened.
		if (writer != null) {
			try {
				writer.close();
			} catch (Exception e) {
				getLog().error("Error closing Lucene.", e); //$NON-NLS-1$
			} finally {
				writer = null;
			}
		}
		boolean create = true;
		// A lock left on an existing index is released first so the new writer can take it; create
		// stays true only when no index exists or forceCreate asks for a fresh one.
		if (IndexReader.indexExists(luceneStorageDirectory)) {
			if (IndexReader.isLocked(luceneStorageDirectory)) {
				IndexReader.unlock(luceneStorageDirectory);
			}
			create = forceCreate;
		}
		getLog()
				.debug(
						"Opening IndexWriter(" + luceneStorageDirectory.toString() + ", " + luceneAnalyzerClass.getSimpleName() + "(), " + create + ")"); //$NON-NLS-1$
		writer = new IndexWriter(luceneStorageDirectory, (Analyzer) luceneAnalyzerClass.newInstance(), create);
		// The tuning values read in activate are applied to every writer opened here, including
		// after reset.
		writer.setUseCompoundFile(useCompoundFile);
		writer.setMergeFactor(mergeFactor);
		writer.setMaxBufferedDocs(maxBufferedDocs);
		writer.setMaxFieldLength(maxFieldLength);
	}

	/**
	 * {@inheritDoc}
	 */
	public ICacheableQueryResults<ILuceneQueryPage> search(String queryString,
			HashMap<String, String> extraMandatoryTerms, boolean debug) {
		// Executing the query...
		LuceneQueryResults results = null;
		if (queryString == null) {
			throw new IllegalArgumentException("query may not be null."); //$NON-NLS-1$
		}
		IndexSearcher searcher = null;
		try {
			// Each call gets a new searcher that reflects the index as of this moment; if it
			// cannot be opened the method returns null.
			searcher = new IndexSearcher(luceneStorageDirectory);
		} catch (IOException e) {
			getLog().error("Could not create index searcher", e);
		}
		if (searcher != null) {
			AllDocsCollector collector = null;
			Hits hits = null;
			try {
				Analyzer analyzer = (Analyzer) luceneAnalyzerClass.newInstance();
				QueryParser parser = new QueryParser("content", analyzer); //$NON-NLS-1$
				// With AND as default, "foo bar" is parsed as +content:foo +content:bar, so every
				// word must occur.
				parser.setDefaultOperator(QueryParser.Operator.AND);

				Query query = parser.parse(queryString);
				if (debug) {
					getLog().warn(String.format(">> Parsed query    <%s>", query.toString()));
				}

				// Each extra term becomes a required TermQuery that is not analyzed, so its value
				// must equal the indexed token exactly, for example the lowercased escaped UUID
				// stored in processArea or _scope.
				if (extraMandatoryTerms != null) {
					BooleanQuery bool = new BooleanQuery();
					bool.add(query, BooleanClause.Occur.MUST);
					Iterator<Map.Entry<String, String>> entries = extraMandatoryTerms.entrySet().iterator();
					while (entries.hasNext()) {
						Map.Entry<String, String> entry = entries.next();
						bool.add(new TermQuery(new Term(entry.getKey(), entry.getValue())), BooleanClause.Occur.MUST);
					}
					query = bool;
				}

				// The collector or Hits choice made in activate decides which LuceneQueryResults
				// constructor wraps the searcher.
				if (useAllDocCollector) {
					collector = new AllDocsCollector();
					searcher.search(query, collector);
					results = new LuceneQueryResults(searcher, collector);

					if (debug) {
						getLog().warn(String.format(">> AllDocCollector returned %d results", collector.length()));
					}
				} else {
					hits = searcher.search(query);
					results = new LuceneQueryResults(searcher, hits);
					if (debug) {
						getLog().warn(String.format(">> Lucene.Hits     returned %d results", hits.length()));
					}
				}
				// The label is the raw query string, not the parsed query with extra terms.
				results.setQueryDisplayLabel(queryString);
			} catch (Exception e) {
				// The searcher is closed and the method returns whatever results holds, which is
				// null when the failure came before the results were built.
				getLog().error("Error executing query " + queryString, e);
				try {
					searcher.close();
				} catch (IOException e2) {
					getLog().error("Error closing searcher.", e2);
				}
			}
		}

		return results;
	}

	/**
	 * Replaces "_" with "AA" and "-" with "BB": "_a-b" becomes "AAaBBb". add applies this to every
	 * UUID it writes to processArea and _scope.
	 */
	private String uuidSafe(String uuid) {
		String result = uuid.replace("_", "AA");
		result = result.replace("-", "BB");
		return result;
	}
}
