/*
 * Indexes an RDF/XML resource in two phases. The first reads the model; for a "storage/" resource
 * that has a configuration-typed subject, it also indexes that subject's dc references in chunks,
 * then selects statements with RDFTextPropertySelector and lets RDFTextExtractor build one content
 * field per subject. The second adds system property fields for the resource and for each
 * extracted subject. Failures in either phase go to the problem handler and are not thrown, and
 * the second phase runs even when the first fails.
 */
package com.ibm.team.jfs.indexing.service.internal.text;

import com.hp.hpl.jena.rdfxml.xmlinput.FatalParsingErrorException;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.team.jfs.cache.service.CachedContent;
import com.ibm.team.jfs.cache.service.ICachedContentService;
import com.ibm.team.jfs.indexing.service.IIndexingRulesService;
import com.ibm.team.jfs.indexing.service.ILuceneService;
import com.ibm.team.jfs.indexing.service.internal.HttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.IndexingProblemHandler;
import com.ibm.team.jfs.indexing.service.internal.rdf.StorageAreaDescription;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.WhitespaceTokenizer;
import org.apache.lucene.document.Field;

public class RDFTextIndexer extends AbstractTextIndexer{
		
	/**
	 * Adds stored, unanalyzed system fields under one subject. The context and isPartOf fields are
	 * added only for application storage areas or when bit 1 of the area's system index scope is
	 * set.
	 */
	protected void addResourceProperties(IResource resource, String subject,
			FieldCollector fieldCollector, IndexingContext context, String appId) {
		String contentType = resource.getContentType();
		String uri = resource.getUri();
		boolean addAllSystemProperties = true;
		StorageAreaDescription storageDescription = context.getStorageAreaDescription(context.storageAreaPrefix(uri));
		if (!resource.isApplicationStorageArea() && (storageDescription.getSystemIndexScope() & 1) == 0) {
			addAllSystemProperties = false;
		}

		getLog().debug("Lucene add: " + uri + " ct:" + contentType);
		fieldCollector.addField(subject, new Field("uri", uri, Field.Store.YES, Field.Index.NOT_ANALYZED), true);
		// A null subject falls back to the front-side URI computed from the resource URI.
		fieldCollector.addField(subject, new Field("frontSideUri", subject == null ? context.frontsideResourceURI(uri) : subject , Field.Store.YES, Field.Index.NOT_ANALYZED), true);
		if (appId != null) {
			fieldCollector.addField(subject, new Field(JFSConstants.JAZZ_APP_ID, appId, Field.Store.YES, Field.Index.NOT_ANALYZED), true);
		}
		if (addAllSystemProperties) {
			String contextJPI = context.getContextJPI(resource);
			if (contextJPI != null) {
				fieldCollector.addField(subject, new Field(JFSConstants.JAZZ_RESOURCE_CONTEXT, contextJPI, Field.Store.YES, Field.Index.NOT_ANALYZED), true);
			}
		}
		String contextID = context.getContextID(resource);
		if (contextID != null) {
			// The context ID is stored after uuidSafe and lower-casing.
			String safeContextID = uuidSafe(contextID).toLowerCase();
			fieldCollector.addField(subject, new Field(JFSConstants.JAZZ_RESOURCE_CONTEXT_ID, safeContextID, Field.Store.YES, Field.Index.NOT_ANALYZED), true);
		}
		
		if (addAllSystemProperties) {
			String storageAreaPrefix = context.storageAreaPrefix(uri);
			// Compared by reference: the storage-area fields are skipped when storageAreaPrefix
			// hands back the very same uri object.
			if (storageAreaPrefix != uri) {
				fieldCollector.addField(subject, new Field("storageArea", storageAreaPrefix, Field.Store.YES, Field.Index.NOT_ANALYZED), true);
				int lastSlash = subject.lastIndexOf('/', subject.length() - 1);
				if (lastSlash != -1) {
					String frontsideStorageAreaURI = subject.substring(0, lastSlash);			
					fieldCollector.addField(subject, new Field("isPartOf", frontsideStorageAreaURI, Field.Store.YES, Field.Index.NOT_ANALYZED), true);
				}
			}
		}
	}
	
	/**
	 * Errors never propagate: parse failures become syntax errors, everything else config errors
	 * plus a log entry, and subjects stays null so only the resource's own properties are added.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void collectFields(IResource resource, int flags,
			IndexingContext context, IndexingProblemHandler problemHandler,
			FieldCollector fieldCollector, int liveIndex, String appId, boolean isPrivate) {
		Set<String> subjects = null;
		try {
			Model model = readRdf(resource, context, problemHandler);
			// Only resources under "storage/" are checked for a configuration subject and its
			// references.
			if (resource.getUri().startsWith("storage/")) {
				// is configuration resource, extract resource references property
				Resource configuration = getRdfTypeSuject(model, model.createResource(JFSConstants.JAZZ_CONFIGURATION));
				if (configuration != null) {
					collectConfigurationReferences(configuration, model, fieldCollector,resource, context, liveIndex);
				}
			}
			StmtIterator stmtIterator = null;
			try {
				String storageArea = context.storageAreaName(resource.getUri());
				stmtIterator = model.listStatements(new RDFTextPropertySelector(getService(IIndexingRulesService.class), appId, liveIndex, storageArea));
				// The content's encoding and raw length go to the extractor, which uses them for
				// its readers and for sizing each subject's cached content.
				subjects = RDFTextExtractor.extractFrom(stmtIterator, resource.getContent().getCharacterEncoding(), this, problemHandler, fieldCollector, getService(ICachedContentService.class), resource.getContent().getRawLength());
			} finally {
				// The model is closed here whether or not extraction succeeded.
				model.close();
				if (stmtIterator != null) {
					stmtIterator.close();
				}
			}
		} catch (FatalParsingErrorException e) {
			// A fatal RDF/XML parse error is reported as a syntax error and, unlike other
			// failures, is not logged.
			problemHandler.handleSyntaxError(this, e);
		} catch (Exception e) {
			problemHandler.handleConfigError(this, e);
			logException(resource, e);
		}
		
		// Runs after extraction whether it succeeded or not.
		try {
			addResourceProperties(resource, fieldCollector, context, appId);
			
			if (subjects != null) {	
				// Removing from this live key set keeps the front-side URI out of the loop, so
				// only the other subjects get their own set of properties here.
				subjects.remove(context.frontsideResourceURI(resource.getUri()));
				for (String subject : subjects) {
					addResourceProperties(resource, subject, fieldCollector, context, appId);
				}
			}
		} catch (Exception e) {
			problemHandler.handleConfigError(this, e);
			logException(resource, e);
		}
	}

	/**
	 * Indexes the references of a JFS_Configuration resource.
	 * 
	 * The references are streamed into cached content chunks of at most the
	 * maximum field length of the index; the first chunk is added to the given
	 * field collector, each further chunk is added to the index as its own document.
	 * 
	 * @param configuration
	 * @param model residing in memory
	 * @param fieldCollector
	 * @param context
	 * @param liveIndex
	 * @throws IOException 
	 * @throws TeamRepositoryException 
	 */
	private void collectConfigurationReferences(Resource configuration, Model model, FieldCollector fieldCollector, IResource resource, IndexingContext context, int liveIndex) throws IOException, TeamRepositoryException {
		String configurationJPI = configuration.getURI();
		HttpIndexingService indexingService = context.getIndexingService();
		ILuceneService luceneService = indexingService.getService(ILuceneService.class);
		// The index's maximum field length sets how many references go into each chunk.
		ReferenceCollector refCollector = new ReferenceCollector(indexingService.getService(ICachedContentService.class), luceneService.getMaxFieldLength(liveIndex));
		try {
			refCollector.startColllecting();
			StmtIterator stmtIterator = model.listStatements(configuration, model.createProperty(JFSConstants.DC_REFERENCES), (RDFNode)null);
			int repoLocationLength = context.getRepositoryJPI().length();
			try {
				while (stmtIterator.hasNext()) {
					Statement statement = stmtIterator.next();
					String ref = statement.getObject().asResource().getURI();
					String repoReltativeRef = ref.substring(repoLocationLength);
					// refCollector might throw an exception
					refCollector.addReference(repoReltativeRef);
				}
			} finally {
				stmtIterator.close();
			}			
		} finally {
			// stopCollecting runs even after a failure, so the chunk currently being written is
			// closed.
			refCollector.stopCollecting();
		}
		
		// copy resource references to a stream that can be used by indexing service
		collectConfigurationReferences(configurationJPI, refCollector.getResourceReferences(), fieldCollector);
		
		// add an extra document for each extra chunk of references
		List<CachedContent> extraResourceReferences = refCollector.getExtraResourceReferences();
		// The list is null when every reference fitted into the first chunk.
		if (extraResourceReferences != null) {
			Iterator<CachedContent> iterator = extraResourceReferences.iterator();
			while (iterator.hasNext()) {
				// Each extra chunk gets its own field collector and is added to the Lucene index
				// directly as a separate document for the same resource.
				FieldCollector extraFieldCollector = new FieldCollector(resource, context);
				CachedContent resourceReferences = iterator.next();
				collectConfigurationReferences(configurationJPI, resourceReferences, extraFieldCollector);
				// add the entire document to the index
				luceneService.add(extraFieldCollector, resource, liveIndex);				
			}
		}  
	}
	
	/**
	 * @param configurationJPI
	 * @param resourceReferences
	 * @param fieldCollector
	 * @throws IOException
	 */
	private void collectConfigurationReferences(String configurationJPI,CachedContent resourceReferences, FieldCollector fieldCollector) throws IOException {
		// The input stream is taken before the content is marked expired.
		InputStream inputStream = resourceReferences.getInputStream();
		resourceReferences.expired();	
		boolean success = false;
		try {
			// Tokenizing on whitespace splits the references on the single spaces
			// ReferenceCollector writes between them; both sides use the platform default charset.
			fieldCollector.addField(new Field("reference", new WhitespaceTokenizer(new InputStreamReader(inputStream))));
			fieldCollector.addField(new Field("baselineDescription", configurationJPI, Field.Store.YES, Field.Index.NOT_ANALYZED), true);
			success = true;
		} finally {
			// On success the stream stays open for the field's tokenizer to read during indexing;
			// it is closed here only when adding the fields failed.
			if (!success) {
				inputStream.close();
			}
		}
	}

	
	/**
	 * Returns the first subject the model lists with an rdf:type of the given object, or null when
	 * there is none; the iterator is closed on both paths.
	 */
	private Resource getRdfTypeSuject(Model model, RDFNode object) {
		StmtIterator iterator = model.listStatements(null, model.createProperty(JFSConstants.RDF_TYPE), object);
		try {
			if (!iterator.hasNext()) {
				return null;
			}
			Statement statement = iterator.next();
			return statement.getSubject();
		} finally {
			iterator.close();
		}
	}
   
	/**
	 * returns a Model containing a resource of RDF or RDF/XML media types.
	 * 
	 * @param resource
	 * @param context
	 * @param problemHandler
	 * @return
	 * @throws Exception 
	 */
	protected Model readRdf(IResource resource, IndexingContext context, IndexingProblemHandler problemHandler) throws Exception {
		// Always parses the content as RDF/XML.
		return readRdfXml(resource, context, problemHandler);
	}
}
