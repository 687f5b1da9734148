/* Stand-in for the JFS framework's Queries (host absent): the repository queries of the indexing code. Each is a Query
 * named as the method that makes it; the host's query services evaluate it with the positional parameters its caller
 * passes (Timestamps, and a storage-area LIKE pattern "area/%"). Item queries yield the current state handles of JFS
 * resources ("storage/..."), baselines ("baselines/...") and reindex requests ("reindex/..."), ascending by modified;
 * "Between" and "Since" include the start, "Until" and "On" include the end. Data queries yield rows of strings (times
 * in milliseconds). Indexing rules are the "storage/..." resources of a content type starting with ContentTypes.CT_APP_INDEXER;
 * "Live" means not archived; the consumer of a resource is the auth key of its application storage area. */
package com.ibm.team.jfs.resource.service.internal.util;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;

import com.ibm.team.jfs.resource.IIndexerHandle;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.IXMLSchema;
import com.ibm.team.jfs.resource.internal.XMLTextSchema;
import com.ibm.team.jfs.resource.service.internal.IResourceServiceInternal;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.oauth.IOAuthProviderService;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;

public final class Queries {
	/** A query by name, with options fixed when it was made (e.g. whether to include "changes/..." states). */
	public static final class Query implements IDataQuery, IItemQueryModel {
		public final String name;
		public final Object[] options;

		Query(String name, Object... options) {
			this.name = name;
			this.options = options;
		}
	}

	private Queries() {
	}

	private static IItemQuery items(String name, Object... options) {
		return IItemQuery.FACTORY.newInstance(new Query(name, options));
	}

	// data queries: distinct auth keys of application storage areas (all, or unarchived areas and baselines) -> [authKey]
	public static IDataQuery getAllAuthKeysQuery() {
		return new Query("getAllAuthKeysQuery");
	}

	public static IDataQuery getAllAuthKeysFromUnarchivedStorageAreasAndBaselinesQuery() {
		return new Query("getAllAuthKeysFromUnarchivedStorageAreasAndBaselinesQuery");
	}

	/** () -> [authKey] of archived storage areas whose key no live storage area or baseline has (their indexes await deletion). */
	public static IDataQuery getDeferredConsumerKeysQuery() {
		return new Query("getDeferredConsumerKeysQuery");
	}

	/** (until) -> [baseline URI] of the baselines not archived. */
	public static IDataQuery getAllNonArchivedJFSBaselines() {
		return new Query("getAllNonArchivedJFSBaselines");
	}

	// (from, to)
	public static IItemQuery getAllJFSResourcesOrBaselinesOrReindexRequestsModifiedBetweenQuery(boolean includeChanges) {
		return items("getAllJFSResourcesOrBaselinesOrReindexRequestsModifiedBetweenQuery", includeChanges);
	}

	public static IDataQuery getAllJFSResourcesOrBaselinesOrReindexRequestsModifiedBetweenCount(boolean includeChanges) {
		return new Query("getAllJFSResourcesOrBaselinesOrReindexRequestsModifiedBetweenCount", includeChanges);
	}

	public static IItemQuery getAllReindexRequestsModifiedBetweenQuery() {
		return items("getAllReindexRequestsModifiedBetweenQuery");
	}

	public static IItemQuery getAllJFSBaselinesOrReindexRequestsModifiedBetween() {
		return items("getAllJFSBaselinesOrReindexRequestsModifiedBetween");
	}

	public static IDataQuery getAllJFSBaselinesOrReindexRequestsModifiedBetweenCount() {
		return new Query("getAllJFSBaselinesOrReindexRequestsModifiedBetweenCount");
	}

	// (since)
	public static IItemQuery getAllJFSBaselinesOrReindexRequestsModifiedSince() {
		return items("getAllJFSBaselinesOrReindexRequestsModifiedSince");
	}

	public static IDataQuery getAllJFSResourcesOrBaselinesOrReindexRequestsModifiedSinceCount() {
		return new Query("getAllJFSResourcesOrBaselinesOrReindexRequestsModifiedSinceCount");
	}

	/** (until) -> the count, counting no further than {@code limit}. */
	public static IDataQuery getAllJFSResourcesOrBaselinesOrReindexRequestsModifiedUntilCount(int limit) {
		return new Query("getAllJFSResourcesOrBaselinesOrReindexRequestsModifiedUntilCount", limit);
	}

	// (until): live (not archived) states; indexing rules are the resources of a type starting with ContentTypes.CT_APP_INDEXER
	public static IItemQuery getAllLiveJFSNonIndexingRuleResourcesOrBaselinesOrReindexRequestsQueryUntil() {
		return items("getAllLiveJFSNonIndexingRuleResourcesOrBaselinesOrReindexRequestsQueryUntil");
	}

	public static IDataQuery getAllLiveJFSNonIndexingRuleResourcesOrBaselinesOrReindexRequestsCountUntil() {
		return new Query("getAllLiveJFSNonIndexingRuleResourcesOrBaselinesOrReindexRequestsCountUntil");
	}

	public static IItemQuery getAllLiveJFSIndexingRuleResourcesQueryUntil() {
		return items("getAllLiveJFSIndexingRuleResourcesQueryUntil");
	}

	public static IDataQuery getAllLiveJFSIndexingRuleResourcesCountUntil() {
		return new Query("getAllLiveJFSIndexingRuleResourcesCountUntil");
	}

	// (until, uriLike)
	public static IItemQuery getAllLiveJFSNonIndexingRuleResourcesByStorageAreaQueryUntil() {
		return items("getAllLiveJFSNonIndexingRuleResourcesByStorageAreaQueryUntil");
	}

	public static IDataQuery getAllLiveJFSNonIndexingRuleResourcesByStorageAreaCountUntil() {
		return new Query("getAllLiveJFSNonIndexingRuleResourcesByStorageAreaCountUntil");
	}

	// (modified): exactly that time
	public static IItemQuery getAllJFSIndexingRuleResourcesModifiedOn() {
		return items("getAllJFSIndexingRuleResourcesModifiedOn");
	}

	public static IDataQuery getAllJFSIndexingRuleResourcesModifiedOnCount() {
		return new Query("getAllJFSIndexingRuleResourcesModifiedOnCount");
	}

	public static IItemQuery getAllJFSNonIndexingRuleResourcesOrBaselinesOrReindexRequestsModifiedOn() {
		return items("getAllJFSNonIndexingRuleResourcesOrBaselinesOrReindexRequestsModifiedOn");
	}

	public static IDataQuery getAllJFSNonIndexingRuleResourcesOrBaselinesOrReindexRequestsModifiedOnCount() {
		return new Query("getAllJFSNonIndexingRuleResourcesOrBaselinesOrReindexRequestsModifiedOnCount");
	}

	/** () the XML indexing schemas. */
	public static IItemQuery getAllSchemasQuery() {
		return items("getAllSchemasQuery");
	}

	/** The number in row 0, column 0 of a count query; 0 without rows. */
	public static int count(IServerQueryService service, IDataQuery countQuery, Object[] parameters) throws TeamRepositoryException {
		String value = first(service, countQuery, parameters);
		return value == null ? 0 : Integer.parseInt(value);
	}

	/** (uri) the current item of that storage-relative URI, or null. */
	public static IItemHandle queryForResourceByURI(IServerQueryService service, Log log, String uri) throws TeamRepositoryException {
		return first(service, items("queryForResourceByURI"), uri);
	}

	public static IItemHandle queryForResourceByURI(IQueryService service, Log log, String uri) throws TeamRepositoryException {
		List<?> handles = service.queryItems(items("queryForResourceByURI"), new Object[] { uri }, 1).getItemHandles();
		return handles.isEmpty() ? null : (IItemHandle) handles.get(0);
	}

	/** (since) the newest resource, baseline or reindex request modified since then, or null. */
	public static IResource queryForLastModifiedResourceOrBaselineOrReindexRequest(IServerQueryService service,
			IRepositoryItemService itemService, long since) throws TeamRepositoryException {
		IItemHandle h = first(service, items("queryForLastModifiedResourceOrBaselineOrReindexRequest"), new Timestamp(since));
		return h == null ? null : (IResource) itemService.fetchItem(h, IRepositoryItemService.COMPLETE);
	}

	/** (consumerKey, null for the internal consumer) the newest one whose index is that consumer's, or null. */
	public static IResource queryForLastModifiedResourceOrBaselineOrReindexRequest(IServerQueryService service,
			IResourceServiceInternal resourceService, IOAuthProviderService oauth, String consumerKey) throws TeamRepositoryException {
		IItemHandle h = first(service, items("queryForLastModifiedResourceOrBaselineOrReindexRequestOfConsumer"), consumerKey);
		return h == null ? null : resourceService.basicFetchResource(h, null);
	}

	/** The modified time of the newest resource, baseline or reindex request; 0 if none. */
	public static long queryForLastModifiedTimeOfResourceOrBaselineOrReindexRequest(IServerQueryService service,
			IResourceServiceInternal resourceService) throws TeamRepositoryException {
		return time(first(service, new Query("queryForLastModifiedTimeOfResourceOrBaselineOrReindexRequest")));
	}

	/** The same, among those modified since {@code since}; 0 if none. */
	public static long queryForLastModifiedTimeOfResourceOrBaselineOrReindexRequestSince(IServerQueryService service,
			IResourceServiceInternal resourceService, long since) throws TeamRepositoryException {
		return time(first(service, new Query("queryForLastModifiedTimeOfResourceOrBaselineOrReindexRequestSince"),
				new Timestamp(since)));
	}

	/** The creation time of the oldest resource, baseline or reindex request; 0 if none. */
	public static long queryForFirstCreationTimeOfResourceOrBaselineOrReindexRequest(IServerQueryService service,
			IResourceServiceInternal resourceService) throws TeamRepositoryException {
		return time(first(service, new Query("queryForFirstCreationTimeOfResourceOrBaselineOrReindexRequest")));
	}

	/** (name) the indexer item of that name, or null. */
	public static IIndexerHandle queryForIndexer(IQueryService service, Log log, String name) {
		try {
			List<?> handles = service.queryItems(items("queryForIndexer"), new Object[] { name }, 1).getItemHandles();
			return handles.isEmpty() ? null : (IIndexerHandle) handles.get(0);
		} catch (TeamRepositoryException e) {
			log.error(name, e);
			return null;
		}
	}

	/** (namespace) the XML indexing schemas of a namespace. */
	public static IXMLSchema[] queryForSchemasByNS(IQueryService service, IRepositoryItemService itemService, String namespace)
			throws TeamRepositoryException {
		return all(service, itemService, items("queryForSchemasByNS"), namespace).toArray(new IXMLSchema[0]);
	}

	/** (uriFriendlyNamespace) the XML indexing schema, or null. */
	public static IXMLSchema queryForSchemaByNS(IQueryService service, IRepositoryItemService itemService, String uriFriendlyNamespace)
			throws TeamRepositoryException {
		List<IXMLSchema> found = all(service, itemService, items("queryForSchemaByNS"), uriFriendlyNamespace);
		return found.isEmpty() ? null : found.get(0);
	}

	/** (uriFriendlyResourceURI) the schema made from that rule resource (uriFriendlyNamespace ends "_$$$_" + it), or null. */
	public static IXMLSchema queryForSchemaByIndexingRuleResource(IQueryService service, IRepositoryItemService itemService,
			String uriFriendlyResourceURI) throws TeamRepositoryException {
		List<IXMLSchema> found = all(service, itemService, items("queryForSchemaByIndexingRuleResource"), uriFriendlyResourceURI);
		return found.isEmpty() ? null : found.get(0);
	}

	/** () the text indexing schemas. */
	public static List<XMLTextSchema> queryForAllTextSchema(IQueryService service, IRepositoryItemService itemService)
			throws TeamRepositoryException {
		return all(service, itemService, items("queryForAllTextSchema"));
	}

	private static String first(IServerQueryService service, IDataQuery query, Object... parameters) throws TeamRepositoryException {
		IDataQueryResult result = service.queryData(query, parameters);
		try {
			return result.hasNext() ? result.nextDataRow().getString(0) : null;
		} finally {
			result.close();
		}
	}

	private static IItemHandle first(IServerQueryService service, IItemQuery query, Object... parameters) throws TeamRepositoryException {
		IItemQueryResult result = service.queryItems(query, parameters);
		try {
			return result.hasNext() ? result.nextHandle() : null;
		} finally {
			result.close();
		}
	}

	private static long time(String value) {
		return value == null ? 0 : Long.parseLong(value);
	}

	/** The current states of every item a paged query finds. */
	@SuppressWarnings("unchecked")
	private static <T> List<T> all(IQueryService service, IRepositoryItemService itemService, IItemQuery query, Object... parameters)
			throws TeamRepositoryException {
		List<IItemHandle> handles = new ArrayList<IItemHandle>();
		IItemQueryPage page = service.queryItems(query, parameters, 512);
		while (true) {
			for (Object h : page.getItemHandles())
				handles.add((IItemHandle) h);
			if (page.getSize() == 0 || handles.size() >= page.getResultSize())
				break;
			page = (IItemQueryPage) service.fetchPage(page.getToken(), handles.size(), 512);
		}
		List<T> result = new ArrayList<T>();
		for (IItem item : itemService.fetchItems(handles.toArray(new IItemHandle[handles.size()]), IRepositoryItemService.COMPLETE))
			if (item != null)
				result.add((T) item);
		return result;
	}
}
