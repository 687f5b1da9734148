/*
 * Relays each migration state change for a storage area to the indexing service. Once a migration
 * is FINISHED, it turns each baseline request file in the migration directory into a saved
 * baseline description. For each file, createBaselineRequest renders RDF into cached content:
 * first the top, then one reference per revision picked by computeIncludedResourceRevisions using
 * the cached query and findResourceRevision, then the bottom. saveBaselineDescription stores that
 * content as an application storage area item and records the change with the polling service. A
 * request file is deleted only when its save returns a resource.
 */
package com.ibm.team.jfs.indexing.service.internal;

import com.ibm.team.jfs.app.xml.util.XmlUtil;
import com.ibm.team.jfs.cache.service.CachedContent;
import com.ibm.team.jfs.cache.service.ICachedContentService;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.IPollingService;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.jfs.indexing.service.internal.rdf.BaselineInformationModel;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.internal.impl.ApplicationStorageAreaImpl;
import com.ibm.team.jfs.resource.internal.query.BaseResourceQueryModel;
import com.ibm.team.jfs.resource.service.IHttpResourceService;
import com.ibm.team.jfs.resource.service.internal.util.BaselinesUtil;
import com.ibm.team.jfs.resource.service.internal.util.HttpResourceUtil;
import com.ibm.team.jfs.resource.service.internal.util.ItemResultWrapper;
import com.ibm.team.jfs.resource.service.internal.util.ResourceUtil;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.AbstractMigrationStatusChangeListener;
import com.ibm.team.repository.migration.internal.applicationmigration.MigrationState;
import com.ibm.team.repository.provision.IProvisionService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Timestamp;

/**
 * This class listens to migration state changes and passes them on to the indexing service.
 * In addition, when the conversion is completed, this listener creates baseline requests from the files. 
 *
 */
public class IndexingMigrationStatusListener extends AbstractMigrationStatusChangeListener {
	/**
	 * Built on the first call to query() and reused for every baseline. Its two positional
	 * arguments are the issue timestamp and the context URI, in that order.
	 */
	private IItemQuery itemQuery;

	/**
	 * Size of the handle buffer handed to nextHandles for batched fetching.
	 */
	private static final int QUERY_MAX_AT_ONCE = 50;

	/**
	 * Writes one reference for each resource as it stood at the baseline. The query returns
	 * resources in the baseline's context that were created at or before the issue time. Each one
	 * is then walked back to the revision that was current at that time. A resource is skipped
	 * when no such revision exists or when that revision is archived.
	 */
	private void computeIncludedResourceRevisions(BaselineInformationModel baselineInfo, PrintStream stream)
			throws TeamRepositoryException {
		long start = System.currentTimeMillis();

		IServerQueryService queryService = getService(IServerQueryService.class);
		IRepositoryItemService itemService = getService(IRepositoryItemService.class);

		Timestamp baselineIssued = baselineInfo.getIssued();
		// The argument order must match the order in which query() created its arguments: the
		// issue timestamp first, then the context URI.
		ItemResultWrapper aResult = new ItemResultWrapper(queryService.queryItems(query(), new Object[] {baselineIssued,
						baselineInfo.getContextURI()}));
		IItemHandle[] handles = new IItemHandle[QUERY_MAX_AT_ONCE];
		long baselineTimestamp = baselineIssued.getTime();
		int count = 0;
		try {
			while (aResult.hasNext()) {
				// Each call replaces handles with the next batch from the result, and the returned
				// array is what gets fetched.
				handles = aResult.nextHandles(handles);
				IItem[] resources = itemService.fetchItems(handles, IRepositoryItemService.COMPLETE);
				for (int i = 0; i < resources.length; i++) {
					// Null entries in the fetched array are skipped rather than cast.
					if (resources[i] != null) {
						IResource includedResource = findResourceRevision((IResource) resources[i], baselineTimestamp);
						if (includedResource != null && !includedResource.isArchived()) {
							// The reference is the public repository URL followed by the revision
							// URI. It is escaped with XmlUtil because it is written into the RDF
							// document.
							baselineInfo.renderReference(stream, XmlUtil.xmlSafe(getPublicRepositoryURL()
									+ HttpResourceUtil.getRevisionURI(includedResource)));
							++count;
						}
					}
				}
			}
		} finally {
			// Closing in finally releases the query result even when a fetch or a render throws.
			aResult.close();
		}

		getLog().debug(
				"Computed baseline description in " + (System.currentTimeMillis() - start) + " ms"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Search for baseline request files, for each one initialize the {@link BaselineInformationModel} with its content
	 * and then save the baseline description.
	 * @param storageId Storage ID for which the migration occurs
	 */
	private void createBaselineRequests(String storageId) {
		// The migration directory is located from the context configuration URL and the storage
		// ID. A null file list returns early, so the subdirectory delete below is not attempted.
		String provisionUrl = getService(IProvisionService.class).getContextConfigurationUrl();
		File[] baselineRequestFiles = BaselinesUtil.getMigrationDirFiles(provisionUrl, storageId, getLog());
		if (baselineRequestFiles == null)
			return;

		for (File infoFile : baselineRequestFiles) {
			BaselineInformationModel baselineInfo = new BaselineInformationModel();
			baselineInfo.initFrom(infoFile, getLog());

			// A null result means rendering or saving failed and was already logged. The file is
			// then kept, although the subdirectory delete below is still attempted.
			IResource baselineRequest = createBaselineRequest(baselineInfo);
			if(baselineRequest != null) {
				// A failed delete is only logged as a warning, and processing continues with the
				// next file.
				if (!infoFile.delete()) {
					String msg = NLS
							.bind(Messages
									.getServerString("IndexingMigrationStatusListener.BaselinesInformationFileNotDeleted"), //$NON-NLS-1$
									infoFile.getAbsolutePath());
					getLog().warn(msg);
				}
			}
		}

		BaselinesUtil.deleteMigrationSubDir(storageId, getLog());
	}

	/**
	 * Returns the saved item, or null when content creation, rendering or saving fails.
	 * IOException and TeamRepositoryException are logged here instead of being thrown.
	 */
	private IResource createBaselineRequest(BaselineInformationModel baselineInfo) {
		ICachedContentService contentService = getService(ICachedContentService.class);

		PrintStream printer = null;
		try {
			CachedContent rdfContent = contentService.createCachedContent(-1);
			try {
				try {
					OutputStream rdfOut = rdfContent.getOutputStream();
					// The encoding comes from the model, so the bytes written match the encoding
					// declared when the content is saved.
					printer = new PrintStream(rdfOut, false, baselineInfo.getContentEncoding());

					baselineInfo.renderTop(printer);
					computeIncludedResourceRevisions(baselineInfo, printer);
					baselineInfo.renderBottom(printer);
				} finally {
					// The printer is closed before saving, so everything rendered is flushed into
					// the cached content whose length the save then reads.
					if (printer != null) {
						printer.close();
					}
				}

				return saveBaselineDescription(baselineInfo, rdfContent);
			} finally {
				// The cached content is expired after the save attempt, whether or not the save
				// succeeded.
				rdfContent.expired();
			}
		} catch (IOException e) {
			getLog()
					.error(Messages
							.getServerString("IndexingMigrationStatusListener.CannotCreateCacheContentForBaselineDescription"), e); //$NON-NLS-1$
		} catch (TeamRepositoryException e) {
			getLog().error(e);
		}
		return null;
	}

	/**
	 * Walks the predecessor chain to the first state that has no change ID and was modified at or
	 * before the baseline timestamp. For example, with a baseline at time 100, a state modified at
	 * 150 leads to its predecessor modified at 90 with no change ID, and that state is returned.
	 * Returns null when the chain ends first.
	 */
	private IResource findResourceRevision(IResource resource, long baselineTimestamp) throws TeamRepositoryException {
		IResource includedResource = resource;
		IRepositoryItemService itemService = getService(IRepositoryItemService.class);

		while (ResourceUtil.getChangeId(includedResource) != null || includedResource.modified().getTime() > baselineTimestamp) {
			IAuditableHandle predecessor = includedResource.getPredecessorState();
			if (predecessor == null)
				return null;

			includedResource = (IResource) itemService.fetchState(predecessor, IRepositoryItemService.COMPLETE);
		}

		return includedResource;
	}

	/**
	 * Creates the query that gets executed to find the item state included in the given baseline. This method may be
	 * overridden to change the behavior.
	 * 
	 * @return The created/cached query
	 */
	public IItemQuery query() {
		if (this.itemQuery == null) {
			BaseResourceQueryModel.ResourceQueryModel builder = BaseResourceQueryModel.ResourceQueryModel.ROOT;
			this.itemQuery = IItemQuery.FACTORY.newInstance(builder);

			// The order in which arguments are created fixes the positional parameters: the
			// date-time argument comes first and the string argument second.
			IPredicate storageTimePred = builder.created()._ltOrEq(this.itemQuery.newDateTimeArg());
			IPredicate predicate2 = builder.contextUri()._eq(this.itemQuery.newStringArg());
			// If no time predicate is produced, only the context filter applies.
			IPredicate filter = (storageTimePred == null ? predicate2 : storageTimePred._and(predicate2));

			this.itemQuery.filter(filter);
			// Results come back oldest modification first, so references are rendered in that
			// order.
			this.itemQuery.orderByAsc(builder.modified());
		}

		return this.itemQuery;
	}

	public void migrationStatusChanged(String storageId, MigrationState status) {
		getLog().info(NLS.bind(
				Messages
						.getServerString("IndexingMigrationStatusListener.MigrationStatusChanged"), storageId, new Object[] { status.toString() })); //$NON-NLS-1$
		
		// Pass the migration state on to the indexing service
		getService(IHttpIndexingService.class).setMigrationInProgress(storageId, status);
		
		// Only a finished migration triggers baseline creation; every other state is just
		// forwarded.
		if(status == MigrationState.FINISHED) {
			createBaselineRequests(storageId);
		}
	}

	/**
	 * Saves the given baseline description content as an application storage area in the baseline's context and
	 * records the change.
	 * 
	 * @param baselineInformationModel The information for the baseline being created
	 * @param baselineRdfXmlContent The rendered baseline description
	 * 
	 * @throws TeamRepositoryException
	 */
	private IResource saveBaselineDescription(BaselineInformationModel baselineInformationModel,
			CachedContent baselineRdfXmlContent) throws TeamRepositoryException {
		try {
			IContextManagerService contextService = getService(IContextManagerService.class);
			String contextToSearch = baselineInformationModel.getContextURI();
			// Users outside the context get a TeamRepositoryException. It propagates to
			// createBaselineRequest, which logs it, so the request file is kept.
			boolean hasAccess = contextService.isUserInContextURL(contextToSearch);
			if (hasAccess == false) {
				throw new TeamRepositoryException(Messages
						.getServerString("IndexingMigrationStatusListener.UserNotAuthorizedInContext1")); //$NON-NLS-1$
			}

			IHttpResourceService resourceService = getService(IHttpResourceService.class);
			// Content is stored with the model's type and encoding and with the cached content's
			// length, with no progress monitor.
			IContent baselineRdfXmlIContent = resourceService.saveContent(baselineInformationModel.getContentType(), //
					baselineInformationModel.getContentEncoding(), //
					null, //no progress 
					baselineRdfXmlContent.getLength(), //the content length
					baselineRdfXmlContent); // the content to save
			
			IResource baselineState = resourceService.createApplicationStorageArea(false);

			((ApplicationStorageAreaImpl)baselineState).setAuthKey(baselineInformationModel.getAuthKey());
			
			baselineState.setContextUri(contextToSearch); //URI of the context
			String targetContextUACId = baselineInformationModel.getContextUUID(); //baseline's context UU ID
			
			// A missing context UUID also raises a TeamRepositoryException. This check runs after
			// the content has already been stored.
			if (targetContextUACId == null) {
				throw new TeamRepositoryException(Messages.getClientString("IndexingMigrationStatusListener.UserNotAuthorizedInContext2")); //$NON-NLS-1$
			}
			
			baselineState.setContextId(UUID.valueOf(targetContextUACId));
			baselineState.setUri(baselineInformationModel.getBaselineURI());
			baselineState.setContent(baselineRdfXmlIContent);
			baselineState.setContentType(baselineInformationModel.getContentType());
			baselineState.setArchived(false);
			IRepositoryItemService itemService = getService(IRepositoryItemService.class);
			// saveItem returns the stored state, and that returned item is the one recorded with
			// the polling service and returned.
			baselineState = itemService.saveItem(baselineState);
			getService(IPollingService.class).recordChange(baselineState, baselineInformationModel.getAuthKey());

			getLog().info(NLS.bind(
				Messages
						.getServerString("IndexingMigrationStatusListener.SaveBaselineDescription"), baselineInformationModel.getBaselineURI())); //$NON-NLS-1$
			
			return baselineState;
		} catch (IOException e) {
			getLog().error(Messages.getServerString("IndexingMigrationStatusListener.CannotSaveBaselineDescription"), e); //$NON-NLS-1$
		} catch (LicenseNotGrantedException e) {
			getLog().error(Messages.getServerString("IndexingMigrationStatusListener.LicenseNotGrantedWhileSavingBaselineDescription"), e); //$NON-NLS-1$
		}
		return null;
	}
}
