package com.ibm.team.jfs.indexing.service.internal;

import com.ibm.team.jfs.app.xml.PooledXmlReader;
import com.ibm.team.jfs.app.xml.binding.BindingFactory;
import com.ibm.team.jfs.app.xml.util.EmptyEntityResolver;
import com.ibm.team.jfs.indexing.service.IIndexingRulesService;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.jfs.indexing.service.internal.rdf.StorageAreaDescription;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.internal.Resource;
import com.ibm.team.jfs.resource.internal.ResourcePackage;
import com.ibm.team.jfs.resource.service.IResourceService;
import com.ibm.team.jfs.resource.service.internal.IResourceServiceInternal;
import com.ibm.team.jfs.resource.service.internal.util.Queries;
import com.ibm.team.jfs.resource.service.internal.util.ResourceUtil;
import com.ibm.team.repository.common.ContentNotFound;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.AuditableHandle;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.util.Base64;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IInternalContentService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.XMLReader;

public class IndexingContext implements StorageAreaDescription.Context {
	/**
	 * An empty storage area description, to be used in place of null results
	 */
	private static final StorageAreaDescription NO_DESCRIPTION = new StorageAreaDescription();

	/** The API key to be used for non-secure storage areas */
	public static final String NO_AUTH_KEY = IContext.PUBLIC.getUuidValue();

	private static final String[] PROPERTIES_AUTHKEY = new String[] {
       ResourcePackage.eINSTANCE.getApplicationStorageArea_AuthKey().getName()
	};

	/** The configured repository URI */
	private String repositoryURL;

	/** The JPI of the repository URI */
	private String repositoryJPI;

	/** The indexing service for this context */
	private HttpIndexingService indexingService;

	private BindingFactory bindingFactory;

	/**
	 * Map from storage-relative storage area URIs to frontside namespaces to expand in RDF
	 * relative URIs.
	 */
	private Map<String,String> frontSideURLCache;

	/**
	 * Map from storage-relative storage area URIs to our metadata describing those namespaces.
	 */
	private Map<String,StorageAreaDescription> storageAreaCache;

	/**
	 * Map from API keys to hashed API keys
	 */
	private Map<String, String> keyToHashCache;

	private PooledXmlReader xmlReaderPool;

	private Map<String,String> appIdCache;

	private ConsumerKeyCache consumerKeyCache;

	private IRepositoryItemService itemService;

	private IServerQueryService serverQueryService;

	private IInternalContentService contentService;

	private IResourceServiceInternal resourceService;

	private IIndexingRulesService indexingRulesService;

	private IJPIMappingService jpiMappingService;

	private ITransactionService transactionService;

	public IndexingContext(HttpIndexingService indexingService) {
		super();
		this.indexingService = indexingService;

		resourceService = indexingService.getService(IResourceServiceInternal.class);
		contentService = indexingService.getService(IInternalContentService.class);
		itemService  = indexingService.getService(IRepositoryItemService.class);
		indexingRulesService =
		indexingService.getService(IIndexingRulesService.class);

	    serverQueryService =
		indexingService.getService(IServerQueryService.class);

	    transactionService =
		indexingService.getService(ITransactionService.class);

	    jpiMappingService =
		indexingService.getService(IJPIMappingService.class);

		repositoryURL = indexingService.getPublicRepositoryURL();
		try {
			repositoryJPI = jpiMappingService.urlToJpi(repositoryURL);
		} catch (TeamRepositoryException e) {
			// If the mapping fails, the public URL stands in for the JPI, so every JPI built by
			// this context is then URL-based.
			repositoryJPI = repositoryURL;
			getLog().error("", e); //$NON-NLS-1$
		}

		frontSideURLCache = new ConcurrentLRUCache<String, String>(50, 100, 0.75f, true);
		storageAreaCache = new ConcurrentLRUCache<String, StorageAreaDescription>(100, 1000, 0.75f, true);
		// Plain LinkedHashMaps wrapped for synchronized access. Unlike the LRU caches above,
		// nothing here removes entries.
		appIdCache = Collections.synchronizedMap(new LinkedHashMap<String,String>(20));
		keyToHashCache = Collections.synchronizedMap(new LinkedHashMap<String,String>(20));
		consumerKeyCache = new ConsumerKeyCache(indexingService);
	}

	public IJPIMappingService getJpiMappingService() {
		return jpiMappingService;
	}

	/**
	 * This is a quick & dirty method to delete a file if even if there are still locks on it.
	 * It will attempt to delete the file up to 5 times with a pause of 250ms between each. Between
	 * each attempt, gc is suggested. Either it will work on one of those iterations or it fails
	 * and an exception will be thrown.
	 */
	public static void delete(File file) throws IOException {
		final int maxAttempt = 5;
		// At most 5 delete attempts with a 250 ms wait before each retry, so about one second of
		// waiting before the IOException.
		for (int i = 1; i <= maxAttempt; i++) {
			if(file.delete())
				break;

			if (i == maxAttempt) {
                throw new IOException("Could not delete " + file.getCanonicalPath()); //$NON-NLS-1$
            }

			// Wait, hoping garbage collection will unlock it & try again
			try {
				// An interrupt only shortens this wait; the remaining attempts still run.
				Thread.sleep(250);
				System.gc();
			} catch (InterruptedException e) {
				//Nothing to do
			}
		}
	}

	public static void rmdir(File dir, String lastChild) throws IOException {
		// listFiles returns null when dir is not a directory or cannot be read; then nothing is
		// deleted, including dir itself.
		final File[] files = dir.listFiles();
		if (files == null)
			return;

		File lastFileToDelete = null;

		for (File file : files) {
			// The child named lastChild is deleted only after all its siblings. A null lastChild
			// defers nothing.
			if (lastChild != null && lastChild.equals(file.getName()))
				lastFileToDelete = file;
			else if (file.isDirectory())
				rmdir(file, null);
			else
				delete(file);
		}
		if (lastFileToDelete != null) {
			if (lastFileToDelete.isDirectory())
				rmdir(lastFileToDelete, null);
			else
				delete(lastFileToDelete);
		}

		// The directory is removed last, once it is empty.
		delete(dir);
	}

	public void clearFrontSideURLCache(String storageRelativeNamespaceURI) {
		// Cached front-side URIs are built from storage area descriptions and are keyed by
		// resource URI, not by area. So the whole frontSideURLCache is cleared even when only one
		// description is removed.
		synchronized(storageAreaCache) {
			if (storageRelativeNamespaceURI == null) {
				storageAreaCache.clear();
			} else {
				storageAreaCache.remove(storageRelativeNamespaceURI);
			}
		}
		frontSideURLCache.clear();
	}
	@Override
	public String completeStorageJPI(String relativeResourceURI) {
		return repositoryJPI + relativeResourceURI;
	}
	@Override
	public String completeStorageURI(String relativeResourceURI) {
		return repositoryURL + relativeResourceURI;
	}

	public InputStream contentAsInputStream(IResource resource) {
		try {
			// A missing content returns null without logging; other retrieval failures are logged
			// and also return null.
			return resourceService.retrieveContent(resource.getContent(), null);
		} catch (ContentNotFound cnf) {
			return null;
		} catch (TeamRepositoryException e) {
			getLog().error(Messages.getServerString("IndexingContext.ErrorRetrievingContent1"), e); //$NON-NLS-1$
		} catch (IOException e) {
			getLog().error(Messages.getServerString("IndexingContext.ErrorRetrievingContent1"), e); //$NON-NLS-1$
		}
		return null;
	}

	public String contentAsString(IResource resource) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		IContent content = resource.getContent();

		try {
			contentService.retrieveApplicationManagedContent(content, baos);
		} catch (TeamRepositoryException e) {
			getLog().error(Messages.getServerString("IndexingContext.ErrorRetrievingContent2"), e); //$NON-NLS-1$
			return null;
		}

		try {
			String encoding = content.getCharacterEncoding();
			// With no stored encoding the bytes are decoded with the platform default charset.
			if (encoding == null)
				return baos.toString();
			return baos.toString(encoding);
		} catch (UnsupportedEncodingException e) {
			getLog().error(Messages.getServerString("IndexingContext.ErrorRetrievingContent3"), e); //$NON-NLS-1$
			return null;
		}
	}

	public String frontsideResourceURI(String storageRelativeResourceURI) {
		String frontsideURI = frontSideURLCache.get(storageRelativeResourceURI);
		if (frontsideURI == null) {
			String storageAreaPrefix = storageAreaPrefix(storageRelativeResourceURI);

			// Identity comparison on purpose: storageAreaPrefix hands back the argument itself
			// when the URI lies outside any storage area, and only that case skips the prefix
			// split below. equals() would also be true for a different String object holding the
			// same text, so it cannot stand in for this check.
			if (storageAreaPrefix == storageRelativeResourceURI) { // Yes, intentional {@link ==} comparison
				frontsideURI = frontsideStorageAreaURI(storageRelativeResourceURI);
				frontSideURLCache.put(storageRelativeResourceURI, frontsideURI);
				return frontsideURI;
			}

			String frontsideNamespaceURI = frontsideStorageAreaURI(storageAreaPrefix);

			// The part of the URI after the storage area prefix is appended unchanged to the
			// area's front-side URL.
			final String resourceFragment = storageRelativeResourceURI.substring(storageAreaPrefix.length());
			frontsideURI = frontsideNamespaceURI + resourceFragment;
			frontSideURLCache.put(storageRelativeResourceURI, frontsideURI);
		}

		return frontsideURI;
	}

	/**
	 * Take the storage-relative storage area URI and return what, if anything, is stored
	 * in storage for it. Will return the URI itself if no frontside data in storage.
	 */
	public String frontsideStorageAreaURI(String storageRelativeStorageAreaURI) {
		StorageAreaDescription storageAreaDescription = getStorageAreaDescription(storageRelativeStorageAreaURI);
		// NO_DESCRIPTION is a sentinel and must be compared by identity. A description that was
		// actually read is always a different instance, even if its fields are empty.
		if (storageAreaDescription == NO_DESCRIPTION) {
			// Unknown storage areas fall back to the repository JPI plus the relative URI.
			return completeStorageJPI(storageRelativeStorageAreaURI); // Should this be URL, not JPI?
		}

		return storageAreaDescription.getFrontsideURL();
	}

	public String getAppId(IResource resource) {
		final String storageAreaURI = ConsumerKeyCache.getStorageAreaURI(resource, getLog());
		String appId = appIdCache.get(storageAreaURI);
		if (appId == null) {
			final String consumerKey = getConsumerKey(storageAreaURI, resource);
			// The app id is the hash of the storage area's consumer key, cached per storage area
			// URI.
			appId = secureHash(consumerKey);

			appIdCache.put(storageAreaURI, appId);
		}
		return appId;
	}

	public BindingFactory getBindingFactory() throws ParserConfigurationException {
	    if (bindingFactory == null) {
	        bindingFactory = new BindingFactory();
	    }
        return bindingFactory;
    }

	public String getConsumerKey(IResource resource) {
		return consumerKeyCache.getConsumerKey(resource);
	}

	private String getConsumerKey(String storageAreaURI, IResource resource) {
		return consumerKeyCache.getConsumerKey(storageAreaURI, resource);
    }

	public String getContextID(IResource resource) {
		UUID contextID = resource.getContextId();
		if (contextID == null)
			return null;
		return contextID.getUuidValue();
	}

	public String getContextJPI(IResource resource) {
		String contextURI = resource.getContextUri();
		if (contextURI == null)
			return null;
		// The public context is appended as is, with no slash stripped.
		if ("_PUBLIC_CONTEXT".equals(contextURI)) //$NON-NLS-1$
			return repositoryJPI + contextURI;

		// It's for a user, not for a project area
		if (contextURI.startsWith("/users/")) { //$NON-NLS-1$
			try {
				Resource internalResource = (Resource)resource;
				UUID contextId = internalResource.getContextId();
				IContributorHandle handle;
				// The modifier or creator handle is reused when its id matches the context id.
				// Otherwise a bare contributor handle is built from the id.
				if (contextId.equals(internalResource.getModifiedBy().getItemId()))
					handle = internalResource.getModifiedBy();
				else if (contextId.equals(internalResource.getCreator().getItemId()))
					handle = internalResource.getCreator();
				else
					handle = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(contextId, null);

				IContributorService contributorService = indexingService
						.getService(IContributorService.class);
				String uri = contributorService.getURIForContributor(handle);
				IJPIMappingService mappingService =
				indexingService.getService(IJPIMappingService.class);

				return mappingService.urlToJpi(uri);
			} catch (TeamRepositoryException e) {
				getLog().error(Messages.getServerString("IndexingContext.UnableToRetreiveContextUserUri"), e); //$NON-NLS-1$
			}
			return null;
		}

		// The leading slash is dropped before appending, so "/x/y" becomes repositoryJPI + "x/y".
		// This relies on repositoryJPI ending in a slash.
		return repositoryJPI + contextURI.substring(1);
	}

	public IIndexingRulesService getIndexingRulesService() {
		return indexingRulesService;
	}

	/**
	 * @return the indexing service for this context
	 */
	public HttpIndexingService getIndexingService() {
		return indexingService;
	}

	public Log getLog() {
		return indexingService.getLog();
	}

	/**
	 * @return the PooledXmlReader (safely) configure for our use. Be sure to release it back quickly.
	 */
	@Override
	public PooledXmlReader getReaderPool() {
		if (xmlReaderPool == null) {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setValidating(true);
			xmlReaderPool = new PooledXmlReader(factory) {
				@Override
				protected XMLReader createNewReader() throws SAXException, ParserConfigurationException {
					final XMLReader reader = super.createNewReader();
					// External entities and DTD lookups are turned off so parsing never fetches
					// outside resources.
					reader.setEntityResolver(new EmptyEntityResolver());
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
					reader.setFeature("http://xml.org/sax/features/namespaces", true); //$NON-NLS-1$
					reader.setFeature("http://xml.org/sax/features/namespace-prefixes", false); //$NON-NLS-1$
					reader.setFeature("http://xml.org/sax/features/resolve-dtd-uris", false); //$NON-NLS-1$
					reader.setFeature("http://xml.org/sax/features/validation", false); //$NON-NLS-1$
					try {
						// Not every parser recognises this feature, so an unrecognised-feature
						// error is ignored.
						reader.setFeature("http://xml.org/sax/features/xmlns-uris", true); //$NON-NLS-1$
					} catch (SAXNotRecognizedException snre) {
					  // Fall through... this will be true anyway
					}
					return reader;
				}
			};
		}
		return xmlReaderPool;
	}

	public String getRepositoryJPI() {
		return repositoryJPI;
	}

	public String getRepositoryURL() {
		return repositoryURL;
	}

	public IResource getResource(String storageRelativeResourceURI)
			throws TeamRepositoryException {
		IItemHandle handle = Queries.queryForResourceByURI(serverQueryService, getLog(), storageRelativeResourceURI);

		if (handle == null)
			return null;

		return resourceService.basicFetchResource(handle, null);
	}
	public IResourceService getResourceService() {
		return resourceService;
	}

	public IResource getRevisionSpecificResource(IResource resource, String revision) {
        IAuditableHandle handle = resource.getStateHandle();
        UUID stateId = null;
        try {
        	// The revision must be a UUID string; anything else logs a warning and yields null.
        	stateId = UUID.valueOf(revision);
        } catch (IllegalArgumentException e) {
        	getLog().warn(NLS.bind(Messages.getServerString("IndexingContext.UnableToRetreiveResourceRevision"), //$NON-NLS-1$
    				new Object[] { resource.getUri(), "?revision=", revision }),  //$NON-NLS-1$
    				e);
        	return null;
        }

        ((AuditableHandle) handle).setStateId(stateId);

        try {
	        IResource state = (IResource)itemService.fetchState(handle, IRepositoryItemService.COMPLETE);
	        if (state != null) {
	        	// A state that carries a change id is not returned as a revision.
	        	if (ResourceUtil.getChangeId(state) != null) {
	        		return null;
	        	}
	        }
	        return state;
        } catch (ItemNotFoundException e) {
        	// Logged only at debug level: a missing state is expected for storage areas that keep
        	// no history.
        	getLog().debug(NLS.bind("Resource revision {0}{1}{2} does not exist or the resource belongs to a no-history storage area", //$NON-NLS-1$
    				new Object[] { resource.getUri(), "?revision=", revision }),  //$NON-NLS-1$
    				e);
        	return null;
        } catch (Exception e) {
        	getLog().warn(NLS.bind(Messages.getServerString("IndexingContext.UnableToRetreiveResourceRevision"), //$NON-NLS-1$
    				new Object[] { resource.getUri(), "?revision=", revision }),  //$NON-NLS-1$
    				e);
        	return null;
        }
	}

	/**
	 * Get a storage area description for the resource at this namespace URI. Note that this
	 * method (like everything in this class) assumes the storage-relative URI,
	 * i.e. starting with <code>storage/..</code>.  It may return the NO_DESCRIPTION
	 * instance, but never null.
	 *
	 * @return A StorageAreaDescription, never null
	 */
	public StorageAreaDescription getStorageAreaDescription(String storageRelativeStorageAreaURI) {
		StorageAreaDescription storageAreaDescription =
			storageAreaCache.get(storageRelativeStorageAreaURI);
		if (storageAreaDescription == null) {
			storageAreaDescription = readStorageAreaDescription(storageRelativeStorageAreaURI);
			// NO_DESCRIPTION is cached too, so a missing or unreadable storage area is not fetched
			// again until clearFrontSideURLCache drops it.
			storageAreaCache.put(storageRelativeStorageAreaURI, storageAreaDescription);
		}

		return storageAreaDescription;
	}

	public ITransactionService getTransactionService() {
		return transactionService;
	}

	public boolean isValidURI(String uri) {
		// Only null is rejected; every other string passes.
		if (uri == null) {
			return false;
		}

		// Currently accept everything it seems
		return true;
	}

	private StorageAreaDescription readStorageAreaDescription(
			String storageRelativeStorageAreaURI) {
		InputStream input = null;
		try {
			IResource namespaceResource = getResource(storageRelativeStorageAreaURI);

			if (namespaceResource == null)
				return NO_DESCRIPTION;

			IContent content = namespaceResource.getContent();

			input = getResourceService().retrieveContent(content, null);

			return new StorageAreaDescription(input, content.getContentType(),
					content.getCharacterEncoding(), storageRelativeStorageAreaURI,
					this);
		} catch (Exception e) {
			// A null input here means the failure happened before the content stream was opened. A
			// non-null input means the content came back but the description could not be built
			// from it.
			if (input == null) {	// The content itself could not be retrieved
				getLog().warn(NLS.bind(Messages.getServerString("IndexingContext.UnableToRetreiveFrontsideURLAndContent"), //$NON-NLS-1$
						storageRelativeStorageAreaURI), e);
			} else {
				getLog().warn(NLS.bind(Messages.getServerString("IndexingContext.UnableToRetreiveFrontsideURL"), //$NON-NLS-1$
						storageRelativeStorageAreaURI), e);
			}
		} finally {
			// The stream is closed even on success, so StorageAreaDescription must finish reading
			// its input inside its constructor.
			if (input != null) {
				try {
					input.close();
				} catch (IOException ignored) {
					// fall through
				}
			}
		}

		return NO_DESCRIPTION;
	}

	public String secureHash(String consumerKey) {
		// A null key is treated as the public key, so secured-less and null keys share one hash
		// and one cache entry.
		if (consumerKey == null)
			consumerKey = NO_AUTH_KEY;

		// It's expensive to look it up, can't deny it
		String hash = keyToHashCache.get(consumerKey);
		if (hash != null)
			return hash;

		hash = secureHashNoCache(consumerKey);

		keyToHashCache.put(consumerKey, hash);

		return hash;
	}

	public static String secureHashNoCache(String consumerKey) {
		if (consumerKey == null)
			consumerKey = NO_AUTH_KEY;

		String hash = consumerKey;

		MessageDigest md = null;
		try {
			// Java platforms must support SHA-256 and UTF-8, so the fallback to the raw key is not
			// reached on a conforming runtime.
			md = MessageDigest.getInstance("SHA-256"); //$NON-NLS-1$
		} catch (NoSuchAlgorithmException e) {
			hash = consumerKey;
		}

		if (md != null) {
			try {
				byte[] hashBytes = md.digest(consumerKey.getBytes("UTF-8")); //$NON-NLS-1$
				// 32 digest bytes become 44 Base64 characters with standard padding.
				byte[] base64 = Base64.encode(hashBytes);
				hash = new String(base64, "UTF-8"); //$NON-NLS-1$
			} catch (UnsupportedEncodingException e) {
				hash = consumerKey;
			}
		}

		return hash;
	}

	public void setConsumerKey(String appId, String consumerKey) {
		consumerKeyCache.setConsumerKey(appId, consumerKey);
	}

	public void setStorageAreaConsumerKey(String storageAreaUri, String consumerKey) {
		consumerKeyCache.setStorageAreaConsumerKey(storageAreaUri, consumerKey);

	}

	/**
	 * Should a resource with this storage-relative URI be indexed? Resources outside
	 * of any storage area are always indexed.
	 */
	public boolean shouldIndex(String storageRelativeURI, int indexScope) {
		String storageAreaPrefix = storageAreaPrefix(storageRelativeURI);

		// Same identity test as in frontsideResourceURI: the argument coming back unchanged means
		// the URI is outside storage, so it is always indexed.
		if (storageAreaPrefix == storageRelativeURI) // "yes, intentional == comparison..."
			return true;

		return shouldIndexStorageArea(storageAreaPrefix,indexScope);
	}

	/**
	 * Should resources of this storage area be indexed for the given scope? Storage areas
	 * without a description are always indexed.
	 */
	public boolean shouldIndexStorageArea(String storageRelativeStorageAreaURI, int indexScope) {
		StorageAreaDescription storageAreaDescription = getStorageAreaDescription(storageRelativeStorageAreaURI);

		if (storageAreaDescription == NO_DESCRIPTION) {
			return true;
		}

		// Scopes are bit flags and any shared bit is enough. Area scope 0b011 with request 0b010
		// is indexed; with request 0b100 it is not.
		if ((storageAreaDescription.getIndexScope() & indexScope) != 0)
			return true;

		return false;
	}

	/**
	 * Return the name of the storage area, given a storage-relative resource URI
	 */
	public String storageAreaName(String storageRelativeURI) {
		final int lastSlash = storageRelativeURI.lastIndexOf("/"); //$NON-NLS-1$
		// A URI whose last slash is at index 7, e.g. "storage/foo", names the area directly, so
		// "foo" is returned.
		if (lastSlash + 1 == "storage/".length()) { //$NON-NLS-1$
			return storageRelativeURI.substring(lastSlash + 1); // Should be in "/storage", which IS the storage area
		}

		// Otherwise the name is the text between "storage/" and the last slash: "storage/a/b/res"
		// gives "a/b". A URI whose last slash comes before index 8, or that has no slash, makes
		// substring throw, and the URI itself is returned.
		try {
			return storageRelativeURI.substring(
					"storage/".length(), //$NON-NLS-1$
					lastSlash);
		} catch (Exception e) {
			getLog().warn(NLS.bind(Messages.getServerString("IndexingContext.InvalidStorageRelativeURI"), storageRelativeURI)); //$NON-NLS-1$
			return storageRelativeURI;
		}
	}

	/**
	 * Return the storage-relative storage area for this URI. If this URI is actually
	 * outside of storage, the original URI is returned.
	 */
	public String storageAreaPrefix(String storageRelativeURI) {
	    return ConsumerKeyCache.storageAreaPrefix(storageRelativeURI, getLog());
	}

	public boolean isHistoryEnabled(IResource resource) {
		String storageAreaURI = ConsumerKeyCache.getStorageAreaURI(resource, getLog());
		return isHistoryEnabled(storageAreaURI);
	}

	public boolean isHistoryEnabled(String storageAreaUri) {
		StorageAreaDescription storageAreaDescription = getStorageAreaDescription(storageAreaUri);
		// History counts as enabled when the mode is unset or "single"; any other mode disables
		// it.
		return storageAreaDescription.getHistoryMode() == null || "single".equals(storageAreaDescription.getHistoryMode()); //$NON-NLS-1$

	}
}
