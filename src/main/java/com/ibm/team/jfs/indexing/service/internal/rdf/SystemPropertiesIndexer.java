/*
 * Writes system metadata about one resource as RDF, using the resource's frontside URI as the
 * subject. Location, application id and context id go straight into the collector's shared
 * combined model. Modifier, creator, dates, containing storage area, content type, context and
 * ETag are built in a temporary model. Application storage areas have that temporary model merged
 * into the combined model. Other resources have it added through an RDFPropertySelector only when
 * their storage area's system index scope includes the rdf bit (2). Any exception is passed to the
 * problem handler and logged rather than thrown.
 */
package com.ibm.team.jfs.indexing.service.internal.rdf;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.service.internal.util.HttpResourceUtil;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Generates the appropriate property to store indexed properties equal to
 * resource properties. Respect storage area indexing policy.
 * 
 */
public class SystemPropertiesIndexer extends AbstractResourceIndexer {

	/**
	 * removeAll is called with a null subject, so every statement with this predicate in the model
	 * is dropped, whatever its subject, before the single new value is added.
	 */
	private static void resetProperty(Model index, Resource subjectNode, String predicateURI, RDFNode objectNode) {
		Property property = index.createProperty(predicateURI);
		index.removeAll(null, property, null);
		index.add(subjectNode, property, objectNode);
	}

	public void collectStatements(IResource resource, int flags, IndexingContext context, ModelCollector collector,
			int index, String appId, boolean isPrivate) {

		try {

			boolean addSystemProperties;
			com.ibm.team.jfs.resource.internal.Resource primaryResource = (com.ibm.team.jfs.resource.internal.Resource) resource;
			String resourceURI = resource.getUri();

			// temporary Model and partial combined model for processing purpose
			Model removableSystemModel = RDFUtil.createFreshModel(); // target
																	// of this
			                                                        // indexer
			Model combinedModel = collector.getCombinedModel(); // used to pass
			                                                    // information
			                                                    // to other
			                                                    // indexers

			Resource subjectNode = combinedModel.createResource(context.frontsideResourceURI(resourceURI));

			// *****************************************************
			// Set properties in common resources
			// *****************************************************

			// resource location, with the revision for versioned resources
			String locationJPI = context.completeStorageJPI(resourceURI);

			// For history indexing the location points at a revision, for example
			// "<jpi>?revision=<state uuid>".
			if ((flags & F_HISTORY) != 0) {
				String revision = resource.getStateId().getUuidValue();
				locationJPI += "?revision=" + revision;
			}
			resetProperty(combinedModel, subjectNode, JFSConstants.JAZZ_RESOURCE_LOCATION, combinedModel.createResource(locationJPI));

			IContributorHandle modifierHandle = primaryResource.getModifiedBy();
			String userURI = null;

			if ((modifierHandle != null) && (addSystemProperties = true)) {
				try {
					// A lookup failure is reported and logged, and creator processing continues;
					// userURI stays null, so the creator then gets its own lookup.
					userURI = getService(IContributorService.class).getURIForContributor(modifierHandle);
					String userJPI = getService(IJPIMappingService.class).urlToJpi(userURI);
					resetProperty(removableSystemModel, subjectNode, JFSConstants.DC_MODIFIED_BY,
							removableSystemModel.createResource(userJPI));
				} catch (Exception e) {
					collector.getProblemHandler().handleConfigError(this, e);
					logException(resource, e);
				}
			}

			IContributorHandle creatorHandle = primaryResource.getCreator();
			if ((creatorHandle != null) && (addSystemProperties = true)) {
				// Reuse the URI of the modifier to avoid a service call if
				// possible
				if ((userURI != null) && modifierHandle.getItemId().equals(creatorHandle.getItemId())) {
					String userJPI = getService(IJPIMappingService.class).urlToJpi(userURI);
					resetProperty(removableSystemModel, subjectNode, JFSConstants.DC_CREATOR,
							removableSystemModel.createResource(userJPI));
				} else {
					try {
						userURI = getService(IContributorService.class).getURIForContributor(creatorHandle);
						String userJPI = getService(IJPIMappingService.class).urlToJpi(userURI);
						resetProperty(removableSystemModel, subjectNode, JFSConstants.DC_CREATOR,
								removableSystemModel.createResource(userJPI));
					} catch (Exception e) {
						collector.getProblemHandler().handleConfigError(this, e);
						logException(resource, e);
					}

				}
			}

			// Modified

			Timestamp modified = primaryResource.getModified();

			// The timestamp's milliseconds are converted to a java.sql.Date before the literal is
			// made.
			if ((modified != null) && (addSystemProperties = true)) {
				resetProperty(removableSystemModel, subjectNode, JFSConstants.DC_MODIFIED,
						RDFUtil.createDateLiteral(removableSystemModel, new Date(modified.getTime())));
			}

			// Created

            Timestamp created = primaryResource.getCreated();
			if ((created != null) && (addSystemProperties = true)) {
				resetProperty(removableSystemModel, subjectNode, JFSConstants.DC_CREATED,
						RDFUtil.createDateLiteral(removableSystemModel, new Date(created.getTime())));
			} else if (addSystemProperties = true) {
				resetProperty(removableSystemModel, subjectNode, JFSConstants.DC_CREATED,
						RDFUtil.createDateLiteral(removableSystemModel, new Date(modified.getTime())));

			}

			// Only resources that are not application storage areas get an isPartOf link to the
			// frontside URI of their storage area.
			if( !primaryResource.isApplicationStorageArea() && (addSystemProperties = true) ) {
				resetProperty(removableSystemModel, subjectNode, JFSConstants.DC_IS_PART_OF,
						removableSystemModel.createResource(context.frontsideStorageAreaURI(context
								.storageAreaPrefix(primaryResource.getUri()))));

			}

			// *****************************************************
			// Set Application specific properties
			// *****************************************************

			// application Id (always index)
			if (appId != null) {
				// The application id goes into the combined model, so it is kept even when the
				// system properties are not published.
				resetProperty(combinedModel, subjectNode, JFSConstants.JAZZ_APP_ID, combinedModel.createLiteral(appId));
			}

			// ContentType

			String contentType = primaryResource.getContentType();
			if (contentType != null && (addSystemProperties = true)) {
				resetProperty(removableSystemModel, subjectNode, JFSConstants.DC_CONTENT_TYPE,
						removableSystemModel.createLiteral(contentType));
			}

			// context

			String contextJPI = context.getContextJPI(primaryResource);
			
			if (contextJPI != null  && (addSystemProperties = true)) {
				resetProperty(removableSystemModel, subjectNode, JFSConstants.JAZZ_RESOURCE_CONTEXT,
						removableSystemModel.createResource(contextJPI));
			}

			String contextID = context.getContextID(primaryResource);
			
			
			if (contextID != null && (addSystemProperties = true)) {
				resetProperty(combinedModel, subjectNode, JFSConstants.JAZZ_RESOURCE_CONTEXT_ID,
						combinedModel.createLiteral(contextID));
			}

			// ETAG
			if (addSystemProperties = true) {
				resetProperty(removableSystemModel, subjectNode, JFSConstants.JAZZ_ETAG,
						removableSystemModel.createLiteral(HttpResourceUtil.getETag(primaryResource)));
			}
			// *****************************************************
			// Merge system properties into the collector
			// *****************************************************

        	StorageAreaDescription storageDescription = context.getStorageAreaDescription(context
            		.storageAreaPrefix(resourceURI));

            // if storage area: check for the rdf system indexer
            if (primaryResource.isApplicationStorageArea() || (storageDescription.getSystemIndexScope() & 2) != 0) {
                // Application storage areas always publish. Other resources publish only when the
                // rdf bit is set, which the default scope of 3 includes unless the description
                // narrowed it.
                addSystemProperties = true;
            } else {
                addSystemProperties = false;
            }

            // A storage area's own properties are merged into the combined model where other
            // indexers can see them; for other resources when the rdf bit is off, the temporary
            // model is discarded.
            if (addSystemProperties &&
            		!primaryResource.isApplicationStorageArea()) { 
              collector.add(removableSystemModel,
              		new RDFPropertySelector(context, false, true,
            				index, appId,
            				context.storageAreaName(context.storageAreaPrefix(primaryResource.getUri()))));
            } else if(primaryResource.isApplicationStorageArea() ) {
                collector.getCombinedModel().add(removableSystemModel);
            }

		} catch (Exception e) {
			collector.getProblemHandler().handleConfigError(this, e);
			logException(resource, e);
		}
	}
}
