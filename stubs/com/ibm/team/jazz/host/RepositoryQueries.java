/* Stand-in for the Jazz query services (IServerQueryService, IQueryService) of the absent host: evaluates the query
 * descriptors of Queries (see its contract) and item queries over the resource query model against the current states
 * of the stand-in repository's items. Item queries yield handles on those states, data queries rows of strings. */
package com.ibm.team.jazz.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import com.ibm.team.jfs.internal.http.ContentTypes;
import com.ibm.team.jfs.resource.IApplicationStorageArea;
import com.ibm.team.jfs.resource.IXMLSchema;
import com.ibm.team.jfs.resource.internal.XMLTextSchema;
import com.ibm.team.jfs.resource.internal.impl.IndexerImpl;
import com.ibm.team.jfs.resource.internal.impl.ItemImpl;
import com.ibm.team.jfs.resource.internal.impl.ResourceImpl;
import com.ibm.team.jfs.resource.internal.query.BaseResourceQueryModel;
import com.ibm.team.jfs.resource.service.internal.util.Queries;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ItemQuery;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IDataRow;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;

/**
 * Answers item and data queries in memory against the current item states: a descriptor from
 * Queries is recognized only by its name, which picks a fixed selection or filter, and an unknown
 * name throws TeamRepositoryException, whereas the Jazz query service evaluates the query's own
 * expression; model item queries handle only "and", "<=" and equality over created, modified and
 * context URI. A paged query keeps the whole handle list as its token, so fetchPage only slices
 * that list.
 */
public class RepositoryQueries implements IServerQueryService, IQueryService {
	/** What a selection of resource states keeps: URI kinds, rules or not, live only, and how the parameters bound it. */
	private static final int JFS = 1, BASELINES = 2, REINDEX = 4, CHANGES = 8, RULES = 16, NON_RULES = 32, LIVE = 64,
			BETWEEN = 128, SINCE = 256, UNTIL = 512, ON = 1024, LIKE = 2048, ALL = JFS | BASELINES | REINDEX;
	private static final Map<String, Integer> SELECTIONS = new HashMap<String, Integer>();
	static {
		select(ALL | BETWEEN, "getAllJFSResourcesOrBaselinesOrReindexRequestsModifiedBetweenQuery", //$NON-NLS-1$
				"getAllJFSResourcesOrBaselinesOrReindexRequestsModifiedBetweenCount"); //$NON-NLS-1$
		select(REINDEX | BETWEEN, "getAllReindexRequestsModifiedBetweenQuery"); //$NON-NLS-1$
		select(BASELINES | REINDEX | BETWEEN, "getAllJFSBaselinesOrReindexRequestsModifiedBetween", //$NON-NLS-1$
				"getAllJFSBaselinesOrReindexRequestsModifiedBetweenCount"); //$NON-NLS-1$
		select(BASELINES | REINDEX | SINCE, "getAllJFSBaselinesOrReindexRequestsModifiedSince"); //$NON-NLS-1$
		select(ALL | SINCE, "getAllJFSResourcesOrBaselinesOrReindexRequestsModifiedSinceCount", //$NON-NLS-1$
				"queryForLastModifiedResourceOrBaselineOrReindexRequest", //$NON-NLS-1$
				"queryForLastModifiedTimeOfResourceOrBaselineOrReindexRequestSince"); //$NON-NLS-1$
		select(ALL | UNTIL, "getAllJFSResourcesOrBaselinesOrReindexRequestsModifiedUntilCount"); //$NON-NLS-1$
		select(LIVE | JFS | NON_RULES | BASELINES | REINDEX | UNTIL,
				"getAllLiveJFSNonIndexingRuleResourcesOrBaselinesOrReindexRequestsQueryUntil", //$NON-NLS-1$
				"getAllLiveJFSNonIndexingRuleResourcesOrBaselinesOrReindexRequestsCountUntil"); //$NON-NLS-1$
		select(LIVE | JFS | RULES | UNTIL, "getAllLiveJFSIndexingRuleResourcesQueryUntil", //$NON-NLS-1$
				"getAllLiveJFSIndexingRuleResourcesCountUntil"); //$NON-NLS-1$
		select(LIVE | JFS | NON_RULES | UNTIL | LIKE, "getAllLiveJFSNonIndexingRuleResourcesByStorageAreaQueryUntil", //$NON-NLS-1$
				"getAllLiveJFSNonIndexingRuleResourcesByStorageAreaCountUntil"); //$NON-NLS-1$
		select(JFS | RULES | ON, "getAllJFSIndexingRuleResourcesModifiedOn", "getAllJFSIndexingRuleResourcesModifiedOnCount"); //$NON-NLS-1$ //$NON-NLS-2$
		select(JFS | NON_RULES | BASELINES | REINDEX | ON, "getAllJFSNonIndexingRuleResourcesOrBaselinesOrReindexRequestsModifiedOn", //$NON-NLS-1$
				"getAllJFSNonIndexingRuleResourcesOrBaselinesOrReindexRequestsModifiedOnCount"); //$NON-NLS-1$
		select(LIVE | BASELINES | UNTIL, "getAllNonArchivedJFSBaselines"); //$NON-NLS-1$
		select(ALL, "queryForLastModifiedTimeOfResourceOrBaselineOrReindexRequest", //$NON-NLS-1$
				"queryForFirstCreationTimeOfResourceOrBaselineOrReindexRequest", //$NON-NLS-1$
				"queryForLastModifiedResourceOrBaselineOrReindexRequestOfConsumer"); //$NON-NLS-1$
	}

	private static final Comparator<ItemImpl> BY_MODIFIED = new Comparator<ItemImpl>() {
		public int compare(ItemImpl a, ItemImpl b) {
			int c = a.modified().compareTo(b.modified());
			return c != 0 ? c : a.getItemId().getUuidValue().compareTo(b.getItemId().getUuidValue());
		}
	};

	private static void select(int flags, String... names) {
		for (String name : names)
			SELECTIONS.put(name, Integer.valueOf(flags));
	}

	/** The rows or handles of a query, read one by one. */
	private static final class Result implements IItemQueryResult, IDataQueryResult {
		private final Iterator<?> rows;

		Result(List<?> rows) {
			this.rows = rows.iterator();
		}

		public boolean hasNext() {
			return rows.hasNext();
		}

		public IItemHandle nextHandle() {
			return (IItemHandle) rows.next();
		}

		public IDataRow nextDataRow() {
			final String[] row = (String[]) rows.next();
			return new IDataRow() {
				public String getString(int column) {
					return row[column];
				}
			};
		}

		public void close() {
		}
	}

	/** One page of a paged query; its token is the whole result. */
	private static final class Page implements IItemQueryPage {
		private final List<IItemHandle> all;
		private final int position;
		private final int pageSize;

		Page(List<IItemHandle> all, int position, int pageSize) {
			this.all = all;
			this.position = Math.max(0, Math.min(position, all.size()));
			this.pageSize = pageSize;
		}

		public int getResultSize() {
			return all.size();
		}

		public int getSize() {
			return Math.min(pageSize, all.size() - position);
		}

		public List<?> getItemHandles() {
			return all.subList(position, position + getSize());
		}

		public Object getToken() {
			return all;
		}
	}

	private final Repository repository;

	RepositoryQueries(Repository repository) {
		this.repository = repository;
	}

	public IItemQueryResult queryItems(IItemQuery query, Object[] parameters) throws TeamRepositoryException {
		return new Result(handles(query, parameters));
	}

	public IItemQueryPage queryItems(IItemQuery query, Object[] parameters, int pageSize) throws TeamRepositoryException {
		return new Page(handles(query, parameters), 0, pageSize);
	}

	@SuppressWarnings("unchecked")
	public Object fetchPage(Object token, int position, int pageSize) {
		return new Page((List<IItemHandle>) token, position, pageSize);
	}

	public IDataQueryResult queryData(IDataQuery query, Object[] parameters) throws TeamRepositoryException {
		return new Result(rows((Queries.Query) query, parameters));
	}

	private List<IItemHandle> handles(IItemQuery query, Object[] parameters) throws TeamRepositoryException {
		List<? extends ItemImpl> found = query instanceof ItemQuery && ((ItemQuery) query).getModel() instanceof Queries.Query
				? items((Queries.Query) ((ItemQuery) query).getModel(), parameters) : modelItems((ItemQuery) query, parameters);
		List<IItemHandle> handles = new ArrayList<IItemHandle>(found.size());
		for (ItemImpl item : found)
			handles.add(new Repository.Handle(item.getItemId(), item.getStateId()));
		return handles;
	}

	/** The current states a named item query finds. */
	private List<? extends ItemImpl> items(Queries.Query q, Object[] p) throws TeamRepositoryException {
		String name = q.name;
		List<ItemImpl> found = new ArrayList<ItemImpl>();
		if (SELECTIONS.containsKey(name)) {
			List<ResourceImpl> selected = select(q, p);
			if (name.startsWith("queryForLastModified")) //$NON-NLS-1$
				return selected.isEmpty() ? selected : selected.subList(selected.size() - 1, selected.size());
			return selected;
		} else if (name.equals("queryForResourceByURI")) { //$NON-NLS-1$
			ResourceImpl r = repository.current((String) p[0]);
			if (r != null)
				found.add(r);
		} else if (name.equals("getAllSchemasQuery") || name.startsWith("queryForSchema") || name.equals("queryForAllTextSchema") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				|| name.equals("queryForIndexer")) { //$NON-NLS-1$
			for (ItemImpl item : repository.currentItems())
				if (matches(name, item, p))
					found.add(item);
			Collections.sort(found, BY_MODIFIED);
		} else {
			throw new TeamRepositoryException("Unknown item query " + name); //$NON-NLS-1$
		}
		return found;
	}

	private static boolean matches(String name, ItemImpl item, Object[] p) {
		if (name.equals("queryForIndexer")) //$NON-NLS-1$
			return item instanceof IndexerImpl && p[0].equals(((IndexerImpl) item).getName());
		if (name.equals("queryForAllTextSchema")) //$NON-NLS-1$
			return item instanceof XMLTextSchema;
		if (!(item instanceof IXMLSchema))
			return false;
		IXMLSchema schema = (IXMLSchema) item;
		if (name.equals("queryForSchemasByNS")) //$NON-NLS-1$
			return p[0].equals(schema.getNamespace());
		if (name.equals("queryForSchemaByNS")) //$NON-NLS-1$
			return p[0].equals(schema.getUriFriendlyNamespace());
		if (name.equals("queryForSchemaByIndexingRuleResource")) //$NON-NLS-1$
			return schema.getUriFriendlyNamespace() != null && schema.getUriFriendlyNamespace().endsWith("_$$$_" + p[0]); //$NON-NLS-1$
		return true; // getAllSchemasQuery
	}

	/** The rows of a named data query. */
	private List<String[]> rows(Queries.Query q, Object[] p) throws TeamRepositoryException {
		String name = q.name;
		List<String[]> rows = new ArrayList<String[]>();
		if (name.startsWith("getAllAuthKeys") || name.equals("getDeferredConsumerKeysQuery")) { //$NON-NLS-1$ //$NON-NLS-2$
			for (String key : authKeys(name))
				rows.add(new String[] { key });
		} else if (!SELECTIONS.containsKey(name)) {
			throw new TeamRepositoryException("Unknown data query " + name); //$NON-NLS-1$
		} else if (name.equals("getAllNonArchivedJFSBaselines")) { //$NON-NLS-1$
			for (ResourceImpl r : select(q, p))
				rows.add(new String[] { r.getUri() });
		} else if (name.startsWith("queryForLastModifiedTime") || name.startsWith("queryForFirstCreationTime")) { //$NON-NLS-1$ //$NON-NLS-2$
			boolean first = name.startsWith("queryForFirst"); //$NON-NLS-1$
			long time = 0;
			for (ResourceImpl r : select(q, p)) {
				long t = first ? (r.getCreated() != null ? r.getCreated() : r.modified()).getTime() : r.modified().getTime();
				time = time == 0 ? t : first ? Math.min(time, t) : Math.max(time, t);
			}
			if (time != 0)
				rows.add(new String[] { String.valueOf(time) });
		} else {
			int count = select(q, p).size();
			if (q.options.length > 0 && q.options[0] instanceof Integer)
				count = Math.min(count, ((Integer) q.options[0]).intValue());
			rows.add(new String[] { String.valueOf(count) });
		}
		return rows;
	}

	/** The distinct auth keys of application storage areas: all, live storage areas and baselines, or deleted ones only. */
	private Set<String> authKeys(String name) {
		Set<String> all = new LinkedHashSet<String>();
		Set<String> live = new LinkedHashSet<String>();
		Set<String> deleted = new LinkedHashSet<String>();
		for (ItemImpl item : repository.currentItems()) {
			if (!(item instanceof IApplicationStorageArea) || ((IApplicationStorageArea) item).getAuthKey() == null)
				continue;
			IApplicationStorageArea area = (IApplicationStorageArea) item;
			boolean storage = area.getUri().startsWith("storage/"); //$NON-NLS-1$
			all.add(area.getAuthKey());
			if (!area.isArchived() && (storage || area.getUri().startsWith("baselines/"))) //$NON-NLS-1$
				live.add(area.getAuthKey());
			else if (area.isArchived() && storage)
				deleted.add(area.getAuthKey());
		}
		if (name.equals("getAllAuthKeysQuery")) //$NON-NLS-1$
			return all;
		if (!name.equals("getDeferredConsumerKeysQuery")) //$NON-NLS-1$
			return live;
		deleted.removeAll(live);
		return deleted;
	}

	/** The current resource states a selection keeps, ascending by modified. */
	private List<ResourceImpl> select(Queries.Query q, Object[] p) {
		int flags = SELECTIONS.get(q.name).intValue();
		if (q.options.length > 0 && Boolean.TRUE.equals(q.options[0]))
			flags |= CHANGES; // includeChanges
		Pattern like = (flags & LIKE) != 0 ? like((String) p[1]) : null;
		String consumer = q.name.endsWith("OfConsumer") ? (String) p[0] : null; //$NON-NLS-1$
		List<ResourceImpl> found = new ArrayList<ResourceImpl>();
		for (ItemImpl item : repository.currentItems()) {
			if (!(item instanceof ResourceImpl))
				continue;
			ResourceImpl r = (ResourceImpl) item;
			String uri = r.getUri();
			boolean rule = r.getContentType() != null && r.getContentType().startsWith(ContentTypes.CT_APP_INDEXER);
			boolean kind = uri.startsWith("storage/") ? (flags & JFS) != 0 && (flags & (rule ? NON_RULES : RULES)) == 0 //$NON-NLS-1$
					: uri.startsWith("baselines/") ? (flags & BASELINES) != 0 //$NON-NLS-1$
							: uri.startsWith("reindex/") ? (flags & REINDEX) != 0 //$NON-NLS-1$
									: uri.startsWith("changes/") && (flags & CHANGES) != 0; //$NON-NLS-1$
			long m = r.modified().getTime();
			if (kind && ((flags & LIVE) == 0 || !r.isArchived())
					&& ((flags & BETWEEN) == 0 || time(p[0]) <= m && m <= time(p[1]))
					&& ((flags & SINCE) == 0 || m >= time(p[0])) && ((flags & UNTIL) == 0 || m <= time(p[0]))
					&& ((flags & ON) == 0 || m == time(p[0])) && (like == null || like.matcher(uri).matches())
					&& (consumer == null || consumer.equals(repository.authKeyOf(r))))
				found.add(r);
		}
		Collections.sort(found, BY_MODIFIED);
		return found;
	}

	/** A SQL LIKE pattern: '%' any text, '_' any character. */
	private static Pattern like(String pattern) {
		StringBuilder regex = new StringBuilder();
		for (String part : pattern.split("(?=[%_])|(?<=[%_])")) //$NON-NLS-1$
			regex.append(part.equals("%") ? ".*" : part.equals("_") ? "." : Pattern.quote(part)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return Pattern.compile(regex.toString(), Pattern.DOTALL);
	}

	private static long time(Object value) {
		return value instanceof Date ? ((Date) value).getTime() : ((Number) value).longValue();
	}

	/** An item query over the resource query model: its filter with the positional parameters, its order. */
	private List<ResourceImpl> modelItems(ItemQuery query, Object[] p) {
		List<ResourceImpl> found = new ArrayList<ResourceImpl>();
		for (ItemImpl item : repository.currentItems())
			if (item instanceof ResourceImpl && (query.getFilter() == null || test(query.getFilter(), (ResourceImpl) item, p)))
				found.add((ResourceImpl) item);
		final List<IField> order = query.getOrderByAsc();
		Collections.sort(found, new Comparator<ResourceImpl>() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public int compare(ResourceImpl a, ResourceImpl b) {
				for (IField f : order) {
					Comparable x = (Comparable) field(((BaseResourceQueryModel.Field) f).name, a);
					Comparable y = (Comparable) field(((BaseResourceQueryModel.Field) f).name, b);
					int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareTo(y);
					if (c != 0)
						return c;
				}
				return 0;
			}
		});
		return found;
	}

	private static boolean test(Object predicate, ResourceImpl r, Object[] p) {
		BaseResourceQueryModel.Predicate pr = (BaseResourceQueryModel.Predicate) predicate;
		if (pr.operator.equals("and")) //$NON-NLS-1$
			return test(pr.left, r, p) && test(pr.right, r, p);
		Object value = field(((BaseResourceQueryModel.Field) pr.left).name, r);
		Object arg = p[((ItemQuery.Arg) pr.right).index];
		if (pr.operator.equals("<=")) //$NON-NLS-1$
			return value != null && arg != null && time(value) <= time(arg);
		return value == null ? arg == null : value.equals(arg);
	}

	private static Object field(String name, ResourceImpl r) {
		return name.equals("created") ? r.getCreated() : name.equals("modified") ? r.modified() : r.getContextUri(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Used by the stand-in OAuth service: the auth keys the repository knows. */
	Set<String> knownAuthKeys() {
		return authKeys("getAllAuthKeysQuery"); //$NON-NLS-1$
	}
}
