package com.ibm.team.jfs.indexing.service;

import com.ibm.team.jfs.cache.service.ICacheableQueryResults;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.lucene.ILuceneQueryPage;
import com.ibm.team.jfs.indexing.service.internal.lucene.LuceneProperty;
import com.ibm.team.jfs.resource.IResource;

import java.util.HashMap;
import java.util.List;

/**
 * The Lucene indexing service.
 * <p>
 * The service exports text indexing as well as text indexing with additional
 * properties (called fields in Lucene terms).
 * </p>
 * <p>
 * The record format in Lucene for a JFS resource:
 * <ul>
 * <li>uri - the URI of the resource, stored and not tokenized.</li>
 * <li>content - the indexed contents of the resource (the body of the text
 * document, or a derivate). Not stored.</li>
 * <li>format - the content type in lower case with the characters
 * <code>/ - . +</code> removed. Stored.</li>
 * <li>processArea and _scope - the escaped UUID of the owning context.
 * Stored.</li>
 * <li>the OAuth key and resource context of the resource, if the indexing
 * context supplies them. Stored.</li>
 * <li>isPartOf - the frontside namespace URI, if the URI has a namespace
 * prefix. Stored.</li>
 * <li>Custom indexed fields. These are tokenized text fields built from the
 * supplied properties. Not stored.</li>
 * </ul>
 * </p>
 */
public interface IJFSLuceneService {

	/**
	 * Value to pass as the property list to index a resource without any
	 * additional properties.
	 */
	public static final List<LuceneProperty> NO_PROPERTIES = null;

	/**
	 * Name of the configuration property that configures the Lucene index
	 * directory as a local system path.
	 */
	public static final String CFG_INDEX_DIRECTORY = "lucene.directory"; //$NON-NLS-1$

	/**
	 * Name of the configuration property that selects the all-documents
	 * collector instead of Lucene hits for query results.
	 */
	public static final String CFG_USE_ALL_DOCS = "lucene.alldocscollector.enabled"; //$NON-NLS-1$

	/**
	 * Name of the Lucene field for the actual content.
	 */
	public static final String SYS_PROPERTY_CONTENT = "content"; //$NON-NLS-1$

	/**
	 * Name of the Lucene field for the reference to the namespace URI.
	 */
	public static final String SYS_PROPERTY_IS_PART_OF = "isPartOf"; //$NON-NLS-1$

	/**
	 * Name of the Lucene field for the OAuth key of a resource context.
	 */
	public static final String SYS_PROPERTY_APP_OAUTH_KEY = "oauthKey"; //$NON-NLS-1$

	/**
	 * Name of the Lucene field to store the context URI.
	 */
	public static final String SYS_PROPERTY_RESOURCE_CONTEXT = "resourceContext"; //$NON-NLS-1$

	/**
	 * Name of the Lucene field to store weighted hints.
	 */
	public static final String SYS_PROPERTY_WEIGHTED = "weighted"; //$NON-NLS-1$

	/**
	 * Name of the Lucene field to store the format of an item.
	 */
	public static final String SYS_PROPERTY_FORMAT = "format"; //$NON-NLS-1$

	/**
	 * Name of the Lucene field to store the resource URI.
	 */
	public static final String SYS_PROPERTY_URI = "uri"; //$NON-NLS-1$

	/**
	 * Name of the Lucene field to store the process area.
	 */
	public static final String SYS_PROPERTY_PROCESS_AREA = "processArea"; //$NON-NLS-1$

	/**
	 * Name of the Lucene field to store the scope.
	 */
	public static final String SYS_PROPERTY_SCOPE = "_scope"; //$NON-NLS-1$

	/**
	 * Adds a resource to the Lucene indices.
	 * 
	 * @param resource
	 *            the resource to update the index for.
	 * @param content
	 *            the text to index. The content may be an interpreted derivate
	 *            of the resource.
	 * @param properties
	 *            additional properties on the resource to index as separate
	 *            fields, or {@link #NO_PROPERTIES}.
	 * @param context
	 *            a context object that is used to resolve the OAuth key,
	 *            context URI and namespace of the resource.
	 */
	void add(IResource resource, String content, List<LuceneProperty> properties, IndexingContext context);

	/**
	 * Remove a resource from the Lucene indices.
	 * 
	 * @param resource
	 *            the resource to remove the index for.
	 */
	void delete(IResource resource);

	/**
	 * Reset the indices to a new empty state
	 */
	void reset();

	/**
	 * Search the Lucene indexes.
	 * 
	 * @param queryString
	 *            the Lucene query string.
	 * @param extraMandatoryTerms
	 *            a map of terms that will need to match the hits as well. If
	 *            it is null nothing is added. The key of the map is the name of
	 *            the field that needs matched, the entry is the value that the
	 *            field needs to have. The filter is added as an AND to the
	 *            queryString.
	 * @param debug
	 *            boolean to enable debug output.
	 * @return The result set.
	 */
	ICacheableQueryResults<ILuceneQueryPage> search(String queryString, HashMap<String, String> extraMandatoryTerms,
			boolean debug);
}
