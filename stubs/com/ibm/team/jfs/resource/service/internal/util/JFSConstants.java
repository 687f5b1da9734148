/* Stand-in for the JFS framework's JFSConstants (host absent): the RDF vocabulary (Jazz foundation, Dublin Core, RDF)
 * the indexing code reads and writes, and the layout of an application's index directories. */
package com.ibm.team.jfs.resource.service.internal.util;

public final class JFSConstants {
	private static final String J = "http://jazz.net/xmlns/foundation/1.0/";
	private static final String DC = "http://purl.org/dc/terms/";
	private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

	public static final String RDF_TYPE = RDF + "type";
	public static final String RDF_PROPERTY = RDF + "Property";

	public static final String DC_TITLE = DC + "title";
	public static final String DC_DESCRIPTION = DC + "description";
	public static final String DC_SOURCE = DC + "source";
	public static final String DC_ISSUED = DC + "issued";
	public static final String DC_REFERENCES = DC + "references";
	public static final String DC_REQUIRED = DC + "required";
	public static final String DC_IS_PART_OF = DC + "isPartOf";
	public static final String DC_CREATED = DC + "created";
	public static final String DC_CREATOR = DC + "creator";
	public static final String DC_MODIFIED = DC + "modified";
	public static final String DC_MODIFIED_BY = J + "modifiedBy";
	public static final String DC_CONTENT_TYPE = DC + "format";

	// reindex requests and baselines
	public static final String JAZZ_REINDEX_REQUEST = J + "ReindexRequest";
	public static final String JAZZ_INDEX_SCOPE = J + "indexScope";
	public static final String JAZZ_IN_BASELINE = J + "inBaseline";
	public static final String JAZZ_CLUSTER_NODE_SCOPE = J + "clusterNode";
	public static final String JAZZ_BASELINE = J + "Baseline";

	// indexing rules
	public static final String JAZZ_INDEX_SPECIFICATION = J + "IndexSpecification";
	public static final String JAZZ_NAMESPACE = J + "namespace";
	public static final String JAZZ_ONLY_FOR_TYPE = J + "onlyForType";
	public static final String JAZZ_DEFAULT = J + "default";
	public static final String JAZZ_INDEX = J + "index";
	public static final String JAZZ_PROPERTY = J + "Property";
	public static final String JAZZ_TEXT = J + "Text";
	public static final String JAZZ_ANCHOR = J + "anchor";
	public static final String JAZZ_OBJECT = J + "object";
	public static final String JAZZ_OBJECT_TYPE = J + "objectType";
	public static final String JAZZ_PREDICATE = J + "predicate";
	public static final String JAZZ_MATCH = J + "match";
	public static final String JAZZ_NAME = J + "name";
	public static final String JAZZ_WEIGHT = J + "weight";
	public static final String JAZZ_INDEXER = J + "indexer";
	public static final String JAZZ_STORAGE_AREA = J + "storageArea";

	// storage-area descriptions
	public static final String JAZZ_STORAGE_AREA_UPPERCASE = J + "StorageArea";
	public static final String JAZZ_SYSTEM_INDEXER = J + "systemIndexer";
	public static final String JAZZ_FRONTSIDE_URL = J + "frontsideURL";
	public static final String JAZZ_HISTORY_MODE = J + "historyMode";

	// system properties of indexed resources
	public static final String JAZZ_RESOURCE_CONTEXT = J + "resourceContext";
	public static final String JAZZ_RESOURCE_CONTEXT_ID = J + "resourceContextId";
	public static final String JAZZ_APP_ID = J + "appId";
	public static final String JAZZ_ETAG = J + "etag";
	public static final String JAZZ_RESOURCE_LOCATION = J + "resourceLocation";
	public static final String JAZZ_CONFIGURATION = J + "Configuration";
	public static final String JAZZ_INDEX_CONFIG_ERROR = J + "indexConfigError";
	public static final String JAZZ_INDEX_SYNTAX_ERROR = J + "indexSyntaxError";

	// availability of an index, in progress reports
	public static final String JAZZ_AVAILABILITY_AVAILABLE = J + "availability/available";
	public static final String JAZZ_AVAILABILITY_ABORTED = J + "availability/aborted";
	public static final String JAZZ_AVAILABILITY_MIGRATION_IN_PROGRESS = J + "availability/migration_in_progress";
	public static final String JAZZ_AVAILABILITY_RECOVERING = J + "availability/recovering";
	public static final String JAZZ_AVAILABILITY_SUSPENDING = J + "availability/suspending";
	public static final String JAZZ_AVAILABILITY_RESUMING = J + "availability/resuming";
	public static final String JAZZ_AVAILABILITY_SUSPENDED = J + "availability/suspended";
	public static final String JAZZ_AVAILABILITY_DISCONNECTED = J + "availability/disconnected";

	// bookkeeping of an index: a Lucene document, or a named graph of the triple store
	public static final String JAZZ_INDEX_INFO_TEXT = J + "indexInfo";
	public static final String JAZZ_LAST_PROCESSED_TIMESTAMP_TEXT = J + "lastProcessedTimestamp";
	public static final String JAZZ_LAST_PROCESSED_URI_TEXT = J + "lastProcessedURI";
	public static final String JAZZ_INDEX_VERSION_TEXT = J + "indexVersion";
	public static final String JAZZ_INDEX_INFO_TRIPLE = J + "indexInfo";
	public static final String JAZZ_LAST_PROCESSED_TIMESTAMP = J + "lastProcessedTimestamp";
	public static final String JAZZ_INDEX_VERSION = J + "indexVersion";
	public static final String JAZZ_INDEX_SIZE = J + "indexSize";
	public static final String JAZZ_LAST_PROCESSED_URI = J + "lastProcessedURI";

	/** The index directories of an application, with their kind (0 = triple store, 1 = Lucene) and history flag. */
	public static final String[] INDEX_LOCATION_NAMES = { "jfs-rdfindex", "jfs-rdfhistory", "jfs-textindex", "jfs-texthistory" };
	public static final int[] INDEX_TYPES = { 0, 0, 1, 1 };
	public static final boolean[] HISTORY_INDEX = { false, true, false, true };

	public static final String[] EMPTY_STRING_ARRAY = new String[0];

	private JFSConstants() {
	}
}
