/*
 * Seeds a new repository with its starting indexing items: two bare indexers named by namespace,
 * plus a full rule set for each of the Atom and redirect namespaces. For each of those two
 * namespaces it stores an index-specification XML text as content and wraps it in a public
 * Resource with the admin contributor as creator. It then builds an XMLSchema that points at that
 * resource and holds one IndexDescription per indexed element, and registers an Indexer named
 * after the schema namespace. initializeNewRepository is the only entry point; it runs four
 * builders in a fixed order against one initializer context, and each item is registered under its
 * own constant UUID. The helpers derive indexer names and resource URIs from a namespace string,
 * flattening URL punctuation with onewayQuoteUrl.
 */
package com.ibm.team.jfs.indexing.service.internal.schema;

import com.ibm.team.jfs.resource.IXMLSchema;
import com.ibm.team.jfs.resource.internal.IndexDescription;
import com.ibm.team.jfs.resource.internal.IndexType;
import com.ibm.team.jfs.resource.internal.Indexer;
import com.ibm.team.jfs.resource.internal.Resource;
import com.ibm.team.jfs.resource.internal.ResourceFactory;
import com.ibm.team.jfs.resource.internal.XMLSchema;
import com.ibm.team.jfs.resource.service.internal.util.Properties;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.service.AbstractRepositoryComponentInitializer;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryInitializerContext;

import java.io.ByteArrayInputStream;
import java.sql.Timestamp;

/**
 * Hooks into repository creation by overriding initializeNewRepository; all other members are
 * private helpers it reaches.
 */
public class SchemaRuleCreationBootstrap extends AbstractRepositoryComponentInitializer {

	/**
	 * Namespace of the Atom rule set; it is used raw as the schema namespace and the indexer name
	 * suffix, and flattened for URIs.
	 */
	private static final String SCHEMA_DEFAULT_ATOM = "http://www.w3.org/2005/Atom"; //$NON-NLS-1$
	/**
	 * Namespace shared by the redirect rule set and the system indexer, whose name is this string
	 * with no prefix.
	 */
	private static final String SCHEMA_DEFAULT_JFS_REDIRECT = "http://jazz.net/xmlns/v0.6"; //$NON-NLS-1$
	
	/**
	 * Each item created below is paired with exactly one of these constants, and all twenty values
	 * are distinct; reusing one for a second item would give two items the same key.
	 */
	private static final UUID SYSTEM_INDEXER_SENTINEL = UUID.valueOf("_niIKYMsMEd2NOZaQbPeWGQ"); //$NON-NLS-1$
	private static final UUID PROPERTIES_INDEXER_SENTINEL = UUID.valueOf("_niIKYcsMEd2NOZaQbPeWGQ"); //$NON-NLS-1$
	
	private static final UUID REDIRECT_INDEXER_SENTINEL = UUID.valueOf("_niIKYssMEd2NOZaQbPeWGQ"); //$NON-NLS-1$
	private static final UUID REDIRECT_INDEXER_SENTINEL_1 = UUID.valueOf("_niIKY8sMEd2NOZaQbPeWGQ"); //$NON-NLS-1$
	private static final UUID REDIRECT_INDEXER_SENTINEL_2 = UUID.valueOf("_niIKZMsMEd2NOZaQbPeWGQ"); //$NON-NLS-1$
	private static final UUID REDIRECT_INDEXER_SENTINEL_3 = UUID.valueOf("_niIKZcsMEd2NOZaQbPeWGQ"); //$NON-NLS-1$
	private static final UUID REDIRECT_INDEXER_SENTINEL_4 = UUID.valueOf("_niIKZssMEd2NOZaQbPeWGQ"); //$NON-NLS-1$
	private static final UUID REDIRECT_INDEXER_SENTINEL_5 = UUID.valueOf("_niIKZ8sMEd2NOZaQbPeWGQ"); //$NON-NLS-1$
	
	private static final UUID ATOM_INDEXER_SENTINEL = UUID.valueOf("_niIKaMsMEd2NOZaQbPeWGQ"); //$NON-NLS-1$
	private static final UUID ATOM_INDEXER_SENTINEL_1 = UUID.valueOf("_niIKacsMEd2NOZaQbPeWGQ"); //$NON-NLS-1$
	private static final UUID ATOM_INDEXER_SENTINEL_2 = UUID.valueOf("_niIKassMEd2NOZaQbPeWGQ"); //$NON-NLS-1$
	private static final UUID ATOM_INDEXER_SENTINEL_3 = UUID.valueOf("_niIKa8sMEd2NOZaQbPeWGQ"); //$NON-NLS-1$
	private static final UUID ATOM_INDEXER_SENTINEL_4 = UUID.valueOf("_niIKbMsMEd2NOZaQbPeWGQ"); //$NON-NLS-1$
	private static final UUID ATOM_INDEXER_SENTINEL_5 = UUID.valueOf("_niIKbcsMEd2NOZaQbPeWGQ"); //$NON-NLS-1$
	private static final UUID ATOM_INDEXER_SENTINEL_6 = UUID.valueOf("_niRUUMsMEd2NOZaQbPeWGQ"); //$NON-NLS-1$
	private static final UUID ATOM_INDEXER_SENTINEL_7 = UUID.valueOf("_niRUUcsMEd2NOZaQbPeWGQ"); //$NON-NLS-1$
	private static final UUID ATOM_INDEXER_SENTINEL_8 = UUID.valueOf("_niRUUssMEd2NOZaQbPeWGQ"); //$NON-NLS-1$
	private static final UUID ATOM_INDEXER_SENTINEL_9 = UUID.valueOf("_niRUU8sMEd2NOZaQbPeWGQ"); //$NON-NLS-1$
	
	private static final UUID ATOM_XML_SENTINEL = UUID.valueOf("_niRUVMsMEd2NOZaQbPeWGQ"); //$NON-NLS-1$
	private static final UUID REDIRECT_XML_SENTINEL = UUID.valueOf("_niRUVcsMEd2NOZaQbPeWGQ"); //$NON-NLS-1$
	
	/**
	 * Stores the Atom index specification, then builds its schema from eight IndexDescriptions
	 * (sentinels 1 to 8), registers the schema (ATOM_INDEXER_SENTINEL) and finally an Indexer
	 * (sentinel 9).
	 */
	private void createAtomIndexer(IRepositoryInitializerContext initializerContext)
		throws TeamRepositoryException
	{
		// Each jrsi:index names an element path; child jrsi:property entries pair a predicate
		// attribute with an object attribute, and objectType marks URI values.
		String atomIndexer = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + //$NON-NLS-1$
				"<jrsi:indexSpecification xmlns:jrsi=\"http://jazz.net/xmlns/indexing/v0.6\"" + //$NON-NLS-1$
				" namespace=\"http://www.w3.org/2005/Atom\">" + //$NON-NLS-1$
				"<jrsi:index element=\"/entry/title\"/>" + //$NON-NLS-1$
				"<jrsi:index element=\"/entry/subtitle\"/>" + //$NON-NLS-1$
				"<jrsi:index element=\"/entry/link\">" + //$NON-NLS-1$
					"   <jrsi:property predicate=\"./@rel\" object=\"./@href\" objectType=\"uri\" />" + //$NON-NLS-1$
					"   <jrsi:property predicate=\"./@rel\" object=\"./@type\" />" + //$NON-NLS-1$
				"</jrsi:index>" + //$NON-NLS-1$
				"<jrsi:index element=\"/entry/content\" object=\"./@src\" objectType=\"uri\" />" + //$NON-NLS-1$
				"<jrsi:index element=\"/entry/category\">" + //$NON-NLS-1$
					"   <jrsi:property object=\"./@term\"/>" + //$NON-NLS-1$
					"   <jrsi:property object=\"./@categoryScheme\" objectType=\"uri\"/>" + //$NON-NLS-1$
				"</jrsi:index>" + //$NON-NLS-1$
				"</jrsi:indexSpecification>"; //$NON-NLS-1$
		
		Resource xmlResource = ResourceFactory.eINSTANCE.createResource();
		// Setters are applied to the working copy, not the fresh instance, and the cast assumes
		// the copy keeps the concrete type; every item below follows the same pattern.
		xmlResource = (Resource) xmlResource.getWorkingCopy();
		xmlResource.setContextId(IContext.PUBLIC);
		
		IContentService contentService = initializerContext.getContentService();
		
		// The character count is passed as the byte length, which matches the bytes only while
		// this text stays ASCII.
		ByteArrayInputStream stream = new ByteArrayInputStream(atomIndexer.getBytes());
		int length = atomIndexer.length();
		IContent content = contentService.storeContent2("text/xml", "UTF8", stream, length, null); //$NON-NLS-1$ //$NON-NLS-2$
		xmlResource.setContent(content);
		
		xmlResource.setContentType("application/xml"); //$NON-NLS-1$
		// Gives "/jazz/indexing-rules/http___www.w3.org_2005_Atom", because ':' and both '/' runs
		// become underscores while dots are kept.
		xmlResource.setUri(getIndexerXmlUri(SCHEMA_DEFAULT_ATOM));
		
		ContributorHandle adminHandle = RepositoryFactory.eINSTANCE.createContributorHandle();
		adminHandle.setItemId(Contributor.ADMIN_UUID);
		xmlResource.setCreator(adminHandle);
		
		xmlResource.setCreated(new Timestamp(System.currentTimeMillis()));
		
		// The resource is registered as an auditable item before the schema that refers to it
		// through setIndexerXml.
		initializerContext.addNewAuditable(xmlResource, ATOM_XML_SENTINEL);
		
		XMLSchema schema = ResourceFactory.eINSTANCE.createXMLSchema();
		
		schema = (XMLSchema) schema.getWorkingCopy();
		schema.setContextId(IContext.PUBLIC);
		schema.setNamespace(SCHEMA_DEFAULT_ATOM);
		schema.setIndexerXml(xmlResource);
		// For the Atom namespace this stores "http___www.w3.org_2005_Atom".
		schema.setUriFriendlyNamespace(onewayQuoteUrl(SCHEMA_DEFAULT_ATOM));
		
		IndexDescription index = ResourceFactory.eINSTANCE.createIndexDescription();
		index = (IndexDescription) index.getWorkingCopy();
		index.setContextId(IContext.PUBLIC);
		index.setElement("/title"); //$NON-NLS-1$
		index.setSecondaryResource(null);
		// Each description is registered as its own item first and only then added to the schema's
		// list, so the schema holds the registered items.
		initializerContext.addNewSimpleItem(index, ATOM_INDEXER_SENTINEL_1);
		schema.getIndexDescriptions().add(index);
		
		index = ResourceFactory.eINSTANCE.createIndexDescription();
		index = (IndexDescription) index.getWorkingCopy();
		index.setContextId(IContext.PUBLIC);
		index.setElement("/entry/title"); //$NON-NLS-1$
		index.setSecondaryResource(null);
		initializerContext.addNewSimpleItem(index, ATOM_INDEXER_SENTINEL_2);
		schema.getIndexDescriptions().add(index);
		
		index = ResourceFactory.eINSTANCE.createIndexDescription();
		index = (IndexDescription) index.getWorkingCopy();
		index.setContextId(IContext.PUBLIC);
		index.setElement("/entry/subtitle"); //$NON-NLS-1$
		index.setSecondaryResource(null);
		initializerContext.addNewSimpleItem(index, ATOM_INDEXER_SENTINEL_3);
		schema.getIndexDescriptions().add(index);
		
		index = ResourceFactory.eINSTANCE.createIndexDescription();
		index = (IndexDescription) index.getWorkingCopy();
		index.setContextId(IContext.PUBLIC);
		index.setElement("/entry/link"); //$NON-NLS-1$
		// Both /entry/link descriptions share this property group and the ./@rel predicate, so a
		// link's href and type are grouped by the same relation; only the href one is typed as a
		// URI.
		index.setPropertyGroup("/entry/link"); //$NON-NLS-1$
		index.setPredicate("./@rel"); //$NON-NLS-1$
		index.setObject("./@href"); //$NON-NLS-1$
		index.setSecondaryResource(null);
		index.setObjectType(IndexType.URI_LITERAL);
		initializerContext.addNewSimpleItem(index, ATOM_INDEXER_SENTINEL_4);
		schema.getIndexDescriptions().add(index);
		
		index = ResourceFactory.eINSTANCE.createIndexDescription();
		index = (IndexDescription) index.getWorkingCopy();
		index.setContextId(IContext.PUBLIC);
		index.setElement("/entry/link"); //$NON-NLS-1$
		index.setPropertyGroup("/entry/link"); //$NON-NLS-1$
		index.setPredicate("./@rel"); //$NON-NLS-1$
		index.setObject("./@type"); //$NON-NLS-1$
		index.setSecondaryResource(null);
		initializerContext.addNewSimpleItem(index, ATOM_INDEXER_SENTINEL_5);
		schema.getIndexDescriptions().add(index);
		
		index = ResourceFactory.eINSTANCE.createIndexDescription();
		index = (IndexDescription) index.getWorkingCopy();
		index.setContextId(IContext.PUBLIC);
		index.setElement("/entry/content"); //$NON-NLS-1$
		// Content has no property group or predicate: the src attribute alone is indexed as a URI.
		index.setObject("./@src"); //$NON-NLS-1$
		index.setSecondaryResource(null);
		index.setObjectType(IndexType.URI_LITERAL);
		initializerContext.addNewSimpleItem(index, ATOM_INDEXER_SENTINEL_6);
		schema.getIndexDescriptions().add(index);
		
		index = ResourceFactory.eINSTANCE.createIndexDescription();
		index = (IndexDescription) index.getWorkingCopy();
		index.setContextId(IContext.PUBLIC);
		index.setElement("/entry/category"); //$NON-NLS-1$
		// The two category descriptions share a group; the term is left without an object type,
		// while the scheme is typed as a URI.
		index.setPropertyGroup("/entry/category"); //$NON-NLS-1$
		index.setSecondaryResource(null);
		index.setObject("./@term"); //$NON-NLS-1$
		initializerContext.addNewSimpleItem(index, ATOM_INDEXER_SENTINEL_7);
		schema.getIndexDescriptions().add(index);
		
		index = ResourceFactory.eINSTANCE.createIndexDescription();
		index = (IndexDescription) index.getWorkingCopy();
		index.setContextId(IContext.PUBLIC);
		index.setElement("/entry/category"); //$NON-NLS-1$
		index.setPropertyGroup("/entry/category"); //$NON-NLS-1$
		index.setObject("./@categoryScheme"); //$NON-NLS-1$
		index.setSecondaryResource(null);
		index.setObjectType(IndexType.URI_LITERAL);
		initializerContext.addNewSimpleItem(index, ATOM_INDEXER_SENTINEL_8);
		schema.getIndexDescriptions().add(index);
		
		// The schema is registered only after all eight descriptions are in its list.
		initializerContext.addNewSimpleItem(schema, ATOM_INDEXER_SENTINEL);
		
		Indexer indexer = ResourceFactory.eINSTANCE.createIndexer();
		indexer = (Indexer) indexer.getWorkingCopy();
		indexer.setContextId(IContext.PUBLIC);
		indexer.setName(getIndexerName(schema));
		
		initializerContext.addNewSimpleItem(indexer, ATOM_INDEXER_SENTINEL_9);
	}

	/**
	 * Adds a single indexer with no schema or XML resource, named by the JFS properties namespace
	 * URI.
	 */
	private void createPropertiesIndexer(IRepositoryInitializerContext initializerContext)
		throws TeamRepositoryException
	{
		Indexer propertiesIndexer = ResourceFactory.eINSTANCE.createIndexer();
		propertiesIndexer = (Indexer) propertiesIndexer.getWorkingCopy();
		propertiesIndexer.setContextId(IContext.PUBLIC);
		propertiesIndexer.setName(Properties.NAMESPACE_JFS.getUri());
		
		initializerContext.addNewSimpleItem(propertiesIndexer, PROPERTIES_INDEXER_SENTINEL);
	}
	
	/**
	 * Mirrors createAtomIndexer for the redirect namespace, with four descriptions (sentinels 1 to
	 * 4), the schema under REDIRECT_INDEXER_SENTINEL and the indexer under sentinel 5.
	 */
	private void createRedirectIndexer(IRepositoryInitializerContext initializerContext)
		throws TeamRepositoryException
	{
		// The encoding in the XML declaration comes from the shared UTF8 constant rather than a
		// literal.
		String redirectIndexer = new StringBuilder("<?xml version=\"1.0\" encoding=\"") //$NON-NLS-1$
				.append(HttpUtil.CharsetEncoding.UTF8.toString()).append("\"?>") //$NON-NLS-1$
				.append("<jrsi:indexSpecification xmlns:jrsi=\"http://jazz.net/xmlns/indexing/v0.6\" ") //$NON-NLS-1$
				.append("namespace=\"").append(SCHEMA_DEFAULT_JFS_REDIRECT).append("\">") //$NON-NLS-1$ //$NON-NLS-2$
				.append("<jrsi:index element=\"/title\"/>") //$NON-NLS-1$
				.append("<jrsi:index element=\"//type\"/>") //$NON-NLS-1$
				.append("<jrsi:index element=\"//uri\"/>") //$NON-NLS-1$
				.append("<jrsi:index element=\"//operation\" object=\".\" objectType=\"string\"/>") //$NON-NLS-1$
				.append("</jrsi:indexSpecification>"). //$NON-NLS-1$
				toString();
		
		Resource xmlResource = ResourceFactory.eINSTANCE.createResource();
		xmlResource = (Resource) xmlResource.getWorkingCopy();
		xmlResource.setContextId(IContext.PUBLIC);
		
		IContentService contentService = initializerContext.getContentService();
		
		ByteArrayInputStream stream = new ByteArrayInputStream(redirectIndexer.getBytes());
		// As in the Atom case, this relies on the text being ASCII so the character count equals
		// the byte count.
		int length = redirectIndexer.length();
		IContent content = contentService.storeContent2("text/xml", "UTF8", stream, length, null); //$NON-NLS-1$ //$NON-NLS-2$
		xmlResource.setContent(content);
		
		xmlResource.setContentType("application/xml"); //$NON-NLS-1$
		// Gives "/jazz/indexing-rules/http___jazz.net_xmlns_v0.6".
		xmlResource.setUri(getIndexerXmlUri(SCHEMA_DEFAULT_JFS_REDIRECT));
		
		ContributorHandle adminHandle = RepositoryFactory.eINSTANCE.createContributorHandle();
		adminHandle.setItemId(Contributor.ADMIN_UUID);
		xmlResource.setCreator(adminHandle);
		
		xmlResource.setCreated(new Timestamp(System.currentTimeMillis()));
		
		initializerContext.addNewAuditable(xmlResource, REDIRECT_XML_SENTINEL);
		
		XMLSchema schema = ResourceFactory.eINSTANCE.createXMLSchema();
		
		schema = (XMLSchema) schema.getWorkingCopy();
		schema.setContextId(IContext.PUBLIC);
		schema.setNamespace(SCHEMA_DEFAULT_JFS_REDIRECT);
		schema.setIndexerXml(xmlResource);
		schema.setUriFriendlyNamespace(onewayQuoteUrl(SCHEMA_DEFAULT_JFS_REDIRECT));
		
		IndexDescription index = ResourceFactory.eINSTANCE.createIndexDescription();
		index = (IndexDescription) index.getWorkingCopy();
		index.setContextId(IContext.PUBLIC);
		index.setElement("/title"); //$NON-NLS-1$
		index.setSecondaryResource(null);
		initializerContext.addNewSimpleItem(index, REDIRECT_INDEXER_SENTINEL_1);
		schema.getIndexDescriptions().add(index);
		
		index = ResourceFactory.eINSTANCE.createIndexDescription();
		index = (IndexDescription) index.getWorkingCopy();
		index.setContextId(IContext.PUBLIC);
		index.setElement("//type"); //$NON-NLS-1$
		index.setSecondaryResource(null);
		initializerContext.addNewSimpleItem(index, REDIRECT_INDEXER_SENTINEL_2);
		schema.getIndexDescriptions().add(index);
		
		index = ResourceFactory.eINSTANCE.createIndexDescription();
		index = (IndexDescription) index.getWorkingCopy();
		index.setContextId(IContext.PUBLIC);
		index.setElement("//uri"); //$NON-NLS-1$
		index.setSecondaryResource(null);
		initializerContext.addNewSimpleItem(index, REDIRECT_INDEXER_SENTINEL_3);
		schema.getIndexDescriptions().add(index);
		
		index = ResourceFactory.eINSTANCE.createIndexDescription();
		index = (IndexDescription) index.getWorkingCopy();
		index.setContextId(IContext.PUBLIC);
		index.setElement("//operation"); //$NON-NLS-1$
		// "." selects the operation element itself, so its own text is indexed, typed as a plain
		// string.
		index.setObject("."); //$NON-NLS-1$
		index.setSecondaryResource(null);
		index.setObjectType(IndexType.STRING_LITERAL);
		initializerContext.addNewSimpleItem(index, REDIRECT_INDEXER_SENTINEL_4);
		schema.getIndexDescriptions().add(index);
		
		initializerContext.addNewSimpleItem(schema, REDIRECT_INDEXER_SENTINEL);
		
		Indexer indexer = ResourceFactory.eINSTANCE.createIndexer();
		indexer = (Indexer) indexer.getWorkingCopy();
		indexer.setContextId(IContext.PUBLIC);
		indexer.setName(getIndexerName(schema));
		
		initializerContext.addNewSimpleItem(indexer, REDIRECT_INDEXER_SENTINEL_5);
	}

	/**
	 * Registers a bare indexer whose name is exactly the redirect namespace, with no prefix,
	 * schema or XML resource.
	 */
	private void createSystemIndexer(IRepositoryInitializerContext initializerContext)
		throws TeamRepositoryException
	{
		Indexer systemIndexer = ResourceFactory.eINSTANCE.createIndexer();
		systemIndexer = (Indexer) systemIndexer.getWorkingCopy();
		systemIndexer.setContextId(IContext.PUBLIC);
		systemIndexer.setName(SCHEMA_DEFAULT_JFS_REDIRECT);
		
		initializerContext.addNewSimpleItem(systemIndexer, SYSTEM_INDEXER_SENTINEL);
	}
	
	/**
	 * Builds the name from the schema's stored namespace, so it relies on setNamespace having been
	 * called first.
	 */
	private String getIndexerName(IXMLSchema schema) {
		return getIndexerName(schema.getNamespace());
	}
	
	/**
	 * Plain concatenation with no escaping, so any characters in the namespace pass through
	 * unchanged.
	 */
	private String getIndexerName(String namespace) {
		return new StringBuilder("/jazz/indexing-rules/") //$NON-NLS-1$
				.append(namespace)
				.toString();
	}

	/**
	 * Shares its prefix with getIndexerName but flattens the namespace first, so the two results
	 * differ whenever the namespace contains any of the replaced characters.
	 */
	private String getIndexerXmlUri(String schemaNamespace) {
		return new StringBuilder("/jazz/indexing-rules/") //$NON-NLS-1$
				.append(onewayQuoteUrl(schemaNamespace))
				.toString();
	}
	
	/**
	 * Runs the two bare indexers first, then the Atom and redirect rule sets; a
	 * TeamRepositoryException from any step propagates and the later steps do not run.
	 */
	@Override
	public void initializeNewRepository(IRepositoryInitializerContext initializerContext)
		throws TeamRepositoryException 
	{
		createSystemIndexer(initializerContext);
		createPropertiesIndexer(initializerContext);
		
		createAtomIndexer(initializerContext);
		createRedirectIndexer(initializerContext);
	}
	
	private String onewayQuoteUrl(String url) {
		return url.replace(":", "_").replace("/", "_").replace("?", "_").replace("&", "_").replace("=", "_").replace("+", "_").replace("#", "_").replace(" ", "_");
	}
}
