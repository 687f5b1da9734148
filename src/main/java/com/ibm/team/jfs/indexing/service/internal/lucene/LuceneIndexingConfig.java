/*
 * Answers text-indexing configuration questions from the XML text schemas stored in the
 * repository. The constructor loads the text schemas once through a query. Each lookup then walks
 * that cached list and fetches the schema's default-text or fields description on demand through
 * the item service. A failed load or fetch is logged and not rethrown, so lookups fall back to
 * their defaults instead of failing.
 */
package com.ibm.team.jfs.indexing.service.internal.lucene;

import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.jfs.resource.internal.ContentType;
import com.ibm.team.jfs.resource.internal.DefaultTextDescription;
import com.ibm.team.jfs.resource.internal.DefaultTextIndexType;
import com.ibm.team.jfs.resource.internal.FieldDescription;
import com.ibm.team.jfs.resource.internal.FieldsTextDescription;
import com.ibm.team.jfs.resource.internal.XMLTextSchema;
import com.ibm.team.jfs.resource.service.internal.util.Queries;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;

public class LuceneIndexingConfig implements ILuceneIndexingConfig {

	/**
	 * Starts as an empty list, so lookups still return their defaults if the query in the
	 * constructor throws.
	 */
	private List<XMLTextSchema> schemas = new ArrayList<XMLTextSchema>();
	private IRepositoryItemService itemService = null;
	
	private Log log = null;

	public LuceneIndexingConfig(Log log, IQueryService queryService, IRepositoryItemService itemService) {
		this.log = log;
		this.itemService = itemService;
		try {
			schemas = Queries.queryForAllTextSchema(queryService, itemService);	
		} catch (Exception e) {
			log.error(Messages.getServerString("LuceneIndexingConfig.ErrorReadingFTIndex"), e); //$NON-NLS-1$
		}
	}

	/**
	 * The first schema in list order decides the rule if its default-text description names this
	 * content type and has one of the three known index types. A schema whose description cannot
	 * be fetched is skipped. With no match, for example an unlisted content type, the result is
	 * Elements.
	 */
	public DefaultTextIndexing getDefaultTextIndexingRuleForContentType(
			String contentType) {

		for (XMLTextSchema schema: schemas) {
			if (schema.isSetDefaultText() && schema.getDefaultText() != null) {
				DefaultTextDescription defaults = null;
				try {
					defaults = (DefaultTextDescription)itemService.fetchItem(schema.getDefaultText(), IRepositoryItemService.COMPLETE);
				} catch (TeamRepositoryException e) {
					log.error(Messages.getServerString("LuceneIndexingConfig.ErrorFetchingDefaultText"), e); //$NON-NLS-1$
					continue;
				}
				List<ContentType> contentTypes = defaults.getForTypes();
				for (ContentType idxContentType : contentTypes) {
					if (idxContentType.getName().equals(contentType)) {
						if (defaults.getIndex().equals(DefaultTextIndexType.ALL_LITERAL)) {
							return DefaultTextIndexing.All;
						} else if (defaults.getIndex().equals(DefaultTextIndexType.ELEMENTS_LITERAL)) {
							return DefaultTextIndexing.Elements;
						} else if (defaults.getIndex().equals(DefaultTextIndexType.NONE_LITERAL)) {
							return DefaultTextIndexing.None;
						}
					}
				}
			}	
		}
		return DefaultTextIndexing.Elements;
	}
	
	/**
	 * Returns the fields of the first schema whose fields description has the given namespace and
	 * either lists this content type or lists no types. A description limited to other types is
	 * passed over and the search goes on. For a description with no types the fields are copied,
	 * and null is returned if there are none; if nothing matches, the result is an empty list.
	 */
	public List<FieldDescription> getTextIndex(String namespace, String contentType) {
		List<FieldDescription> returnFields = new ArrayList<FieldDescription>();
		for (XMLTextSchema schema: schemas) {
			if (schema.isSetFields() && schema.getFields() != null) {
				FieldsTextDescription fields = null;
				try {
					fields = (FieldsTextDescription)itemService.fetchItem(schema.getFields(), IRepositoryItemService.COMPLETE);
				} catch (TeamRepositoryException e) {
					log.error(Messages.getServerString("LuceneIndexingConfig.ErrorFetchingFields"), e); //$NON-NLS-1$
					continue;
				}
				if (fields.getNamespace().equals(namespace)) {
					List<ContentType> contentTypes = fields.getForTypes();
					// An unset or empty type list means the fields apply to every content type in
					// the namespace.
					if (fields.isSetForTypes() && fields.getForTypes().size() != 0) {
						for (ContentType idxContentType : contentTypes) {
							if (idxContentType.getName().equals(contentType)) {
								return fields.getFields();
							}
						}
					} else {
						List<FieldDescription> fieldHandles = fields.getFields();
						for (FieldDescription field : fieldHandles) {
							returnFields.add(field);
						}
						return returnFields.size() == 0 ? null : returnFields;
					}
				}
			}
		}
		return returnFields;
	}
}
