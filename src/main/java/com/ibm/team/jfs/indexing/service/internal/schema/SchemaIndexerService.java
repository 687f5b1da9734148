/*
 * Serves indexing-rule schemas over HTTP under /jazz/indexing-rules/, and lets other server code
 * upload or delete rules tied to a resource URI. A POST or PUT body, or an uploaded stream, is
 * parsed as an XML indexer specification and wrapped in IndexerSpecificationXml. It then becomes
 * an XMLSchema working copy whose index descriptions are rebuilt rule by rule in
 * createIndexDescriptions, the raw document is stored as a linked resource, the schema is saved,
 * and a new schema also gets an Indexer. GET and HEAD render an Atom feed of all schemas, one
 * schema's stored XML, or a progress/ resource, while DELETE removes a schema with its indexer and
 * stored XML, or a progress resource. Schemas are addressed by their uri-friendly namespace from
 * onewayQuoteUrl, and the HTTP write handlers require the JazzAdmins permission.
 */
package com.ibm.team.jfs.indexing.service.internal.schema;

import com.ibm.team.jfs.app.xml.util.XmlDocument;
import com.ibm.team.jfs.indexing.service.ISchemaIndexerService;
import com.ibm.team.jfs.indexing.service.IXMLIndexingSchemaService;
import com.ibm.team.jfs.indexing.service.internal.schema.IndexerSpecificationXml.Index;
import com.ibm.team.jfs.indexing.service.internal.schema.IndexerSpecificationXml.Property;
import com.ibm.team.jfs.indexing.service.internal.schema.IndexerSpecificationXml.SecondaryResource;
import com.ibm.team.jfs.internal.http.ContentTypes;
import com.ibm.team.jfs.internal.http.Formatter;
import com.ibm.team.jfs.internal.http.Http;
import com.ibm.team.jfs.internal.http.Http.Method;
import com.ibm.team.jfs.resource.IResourceHandle;
import com.ibm.team.jfs.resource.IXMLSchema;
import com.ibm.team.jfs.resource.internal.IndexDescription;
import com.ibm.team.jfs.resource.internal.IndexType;
import com.ibm.team.jfs.resource.internal.Indexer;
import com.ibm.team.jfs.resource.internal.Resource;
import com.ibm.team.jfs.resource.internal.ResourceFactory;
import com.ibm.team.jfs.resource.internal.XMLSchema;
import com.ibm.team.jfs.resource.service.internal.util.Atom;
import com.ibm.team.jfs.resource.service.internal.util.HttpResourceUtil;
import com.ibm.team.jfs.resource.service.internal.util.Queries;
import com.ibm.team.jfs.resource.service.internal.util.XmlResourceUtil;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.IInternalContentService;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Has no instance fields; each method looks up the services it needs through getService when it
 * runs.
 */
public class SchemaIndexerService extends TeamRawService implements ISchemaIndexerService
{
    /** Default Atom namespace */
    public final static String SCHEMA_DEFAULT_ATOM = "http://www.w3.org/2005/Atom"; //$NON-NLS-1$

    /** Default JFS redirect namespace */
    public final static String SCHEMA_DEFAULT_JFS_REDIRECT = "http://jazz.net/xmlns/v0.6"; //$NON-NLS-1$

    /**
     * POST and PUT bodies must match this content type, and it is stored on the resource holding a
     * schema's indexer XML, although that resource's content is written as text/xml.
     */
    public final static String CT_SCHEMA_RESOURCE = ContentTypes.CT_APP_XML;
    /**
     * Joins the quoted namespace and the quoted resource URI in uploadIndexingRule; onewayQuoteUrl
     * replaces neither '$' nor '_', so the separator stays intact.
     */
    public  static final String FRIENDLY_SEPARATOR = "_$$$_"; //$NON-NLS-1$
    /**
     * Passed to the schema service both when an indexer is saved and when it is deleted.
     */
    private static final String CONTEXT_ROOT = "/jazz/"; //$NON-NLS-1$

    /**
     * Returns the first schema the service reports for the namespace, or null when it returns null
     * or an empty array; any further matches are ignored.
     */
    private static IXMLSchema getSchemaByNS(IXMLIndexingSchemaService schemaService, String namespace) throws TeamRepositoryException
    {
        IXMLSchema[] schemas = schemaService.getSchemasByNS(namespace);
        return schemas == null || schemas.length == 0 ? null : schemas[0];
    }

    /**
     * The indexer name uses the schema's raw namespace, not its uri-friendly form, so it may
     * contain ':' and '/'.
     */
    public static String getIndexerName(IXMLSchema schema)
    {
        return getIndexerName(schema.getNamespace());
    }

    public static String getIndexerName(String namespace)
    {
        // Example: namespace urn:a gives /jazz/indexing-rules/urn:a, while getIndexerXmlUri uses
        // the same prefix with the quoted form, giving /jazz/indexing-rules/urn_a.
        return "/jazz/indexing-rules/" + namespace;
    }

    /**
     * Turns a namespace or URI into a single path segment by replacing ':', '/', '?', '&', '=',
     * '+', '#' and space with '_'. It cannot be reversed, since urn:a and urn/a both become urn_a,
     * so callers store the original namespace next to the result.
     */
    public static String onewayQuoteUrl(String url)
    {
        return url.replace(":", "_").replace("/", "_").replace("?", "_").replace("&", "_").replace("=", "_").replace("+", "_").replace("#", "_").replace(" ","_");
    }

    /**
     * Adds saved IndexDescription items for one rule to the schema's list. A rule with properties
     * yields one description per property, and all of them share the rule's XPath as their
     * property group; a rule without properties yields one description from its own predicate and
     * object. secondaryResource is null for top-level rules and otherwise holds the enclosing
     * secondary resource's element, which replaces the strict pattern check with a relative-path
     * warning. Of the validation steps, only the pattern check and the predicate/object conflict
     * throw; the others only log warnings.
     */
    private void createIndexDescriptions(Index rule, String secondaryResource, XMLSchema schema, IRepositoryItemService itemService) throws TeamRepositoryException
    {
        // General pre-validation checks:
        if ( secondaryResource == null && !rule.getElement().matches(RE_XPATH_SUBSET) )
        {
            // Reached only for top-level rules whose element fails RE_XPATH_SUBSET, such as a[1]
            // or text(); an empty element also fails, because every path alternative needs at
            // least one name character.
            throw new IllegalArgumentException("element value '" + rule.getElement() + "' not valid.");
        }

        // Relative top-level elements such as ./a pass the pattern and are only warned about, not
        // rejected.
        if ( secondaryResource == null && !rule.getElement().equals("") && !rule.getElement().startsWith("/") )
        {
            getLog().warn("element must specify an absolute XPath expression: " + rule.getElement());
        }

        // Inside a secondary resource the element should start with '.', so /a here only logs a
        // warning; this also runs for the secondary resource rule itself, whose element equals
        // secondaryResource.
        if (secondaryResource != null && !rule.getElement().equals("") && !rule.getElement().startsWith("."))
        {
            getLog().warn("An index rule inside a secondaryResource rule must specify a relative XPath expression for element: " + rule.getElement());
        }

        List<Property> properties = rule.getProperties();

        // Read once and reused as the property group of every description made from this rule's
        // properties.
        String xpathForRule = rule.getXPath();

        if( rule.getProperties().size() != 0 ) {
            // A rule is either a container of properties or a single predicate/object pair; a rule
            // that sets both is rejected before any description is saved.
            if( !rule.getObject().equals("") || !rule.getPredicate().equals("") ) {
                throw new IllegalArgumentException(rule.localName() + " must not specify the predicate or object attributes if it contains other elements.");
            }
            for( Property property : properties ) {
                IndexDescription index = ResourceFactory.eINSTANCE.createIndexDescription();
                // The setters below act on the working copy returned here, not on the newly
                // created item.
                index = (IndexDescription) index.getWorkingCopy();

                // Predicates and objects are read relative to the element, so absolute values only
                // draw a warning and are stored as given.
                if( property.getPredicate() != null && !property.getPredicate().equals("") && !property.getPredicate().startsWith(".") ) {
                    getLog().warn("predicate must specify a relative XPath expression: " + property.getPredicate());
                }

                if( property.getObject() != null && !property.getObject().equals("") && !property.getObject().startsWith(".") ) {
                    getLog().warn("object must specify a relative XPath expression: " + property.getObject());
                }

                // Every description is stored in the public context, as are the schema, resources
                // and indexer created in this class.
                index.setContextId(IContext.PUBLIC);
                index.setElement(rule.getElement());
                index.setPredicate(property.getPredicate());
                index.setObject(property.getObject());
                index.setObjectType(IndexType.get(property.getObjectType()));
                index.setSecondaryResource(secondaryResource);
                // Example: a rule with three properties produces three descriptions with the same
                // element and property group that differ only in predicate, object and object
                // type.
                index.setPropertyGroup(xpathForRule);

                // The schema's list keeps the item returned by saveItem, not the working copy.
                schema.getIndexDescriptions().add(itemService.saveItem(index));
            }
        }
        else {
            // Single-description path: the rule's own predicate and object make up the
            // description, and no property group is set.
            IndexDescription index = ResourceFactory.eINSTANCE.createIndexDescription();

            if( rule.getPredicate() != null && !rule.getPredicate().equals("") && !rule.getPredicate().startsWith(".") ) {
                getLog().warn("predicate must specify a relative XPath expression: " + rule.getPredicate());
            }

            if( rule.getObject() != null && !rule.getObject().equals("") && !rule.getObject().startsWith(".") ) {
                getLog().warn("object must specify a relative XPath expression: " + rule.getObject());
            }

            index = (IndexDescription) index.getWorkingCopy();
            index.setContextId(IContext.PUBLIC);
            index.setElement(rule.getElement());
            index.setPredicate(rule.getPredicate());
            index.setObject(rule.getObject());
            index.setObjectType(IndexType.get(rule.getObjectType()));
            index.setSecondaryResource(secondaryResource);
            // Nothing here removes earlier descriptions; both callers clear the schema's list
            // before looping over the rules.
            schema.getIndexDescriptions().add(itemService.saveItem(index));
        }
    }

    /**
     * Stores the parsed specification document as the schema's indexer XML resource and links it
     * to the schema. An existing linked resource is fetched and only its content is replaced, so
     * its URI and creator stay; otherwise a new resource is created at getIndexerXmlUri. The
     * schema itself is not saved here, so callers run this before saveXMLSchema so that the saved
     * schema carries the link.
     */
    private void createIndexerXmlFor(Document doc, XMLSchema schema)
            throws IOException, TeamRepositoryException
    {
        // The document is serialized as UTF-8 text/xml content before any resource is touched.
        IContent content = XmlResourceUtil.createContentFor(doc, HttpUtil.CharsetEncoding.UTF8.toString(),
                ContentTypes.CT_TEXT_XML, getService(IContentService.class));
        IResourceHandle resourceHandle = schema.getIndexerXml();
        Resource resource = null;
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);
        if (resourceHandle == null)
        {
            resource = ResourceFactory.eINSTANCE.createResource();
            resource = (Resource) resource.getWorkingCopy();
            resource.setContextId(IContext.PUBLIC);
            resource.setContentType(CT_SCHEMA_RESOURCE);
            // The URI comes from the schema's uri-friendly namespace, so the schema fields must be
            // set before this runs, as both callers do.
            resource.setUri(getIndexerXmlUri(schema));
            resource.setCreator(getAuthenticatedContributor());
            resource.setCreated(new Timestamp(System.currentTimeMillis()));
        }
        else
        {
            // Fetched with COMPLETE and copied to a working copy so the new content can replace
            // the old.
            resource = (Resource) itemService.fetchItem(resourceHandle, IRepositoryItemService.COMPLETE);
            resource = (Resource) resource.getWorkingCopy();
        }
        resource.setContent(content);
        resource = getService(IRepositoryItemService.class).saveItem(resource);
        schema.setIndexerXml(resource);
    }

    /**
     * Build a schema from the content/body of the request.
     *
     * Read the entire body of the request and parse it as an indexer specification.
     */
    private XMLSchema createSchema(String uri, HttpServletRequest request, Method method)
            throws TeamRepositoryException, IOException, IllegalArgumentException
    {
        return createSchemaFromXML(uri, request.getInputStream(), method);
    }

    /**
     * Builds and saves a schema from an XML indexer specification, depending on the HTTP method.
     * POST requires that no schema exists for the document's namespace, and creates one plus its
     * Indexer. PUT requires an existing schema whose uri-friendly namespace equals the request
     * path, and rebuilds its descriptions and stored XML in place while keeping its indexer. Any
     * other method returns null after parsing, with nothing saved. Malformed XML and rule
     * conflicts raise IllegalArgumentException, a missing schema on PUT raises
     * FileNotFoundException, and parser setup problems raise TeamRepositoryException.
     */
    private XMLSchema createSchemaFromXML(String uri, InputStream is, Method method) throws TeamRepositoryException, IOException,
            IllegalArgumentException
    {
        Document doc = null;
        try
        {
            DocumentBuilder loader = XmlDocument.createNewBuilder();
            doc = loader.parse(is);
        }
        catch (ParserConfigurationException e)
        {
            getLog().error("Error parsing xml indexing rules.", e);
            throw new TeamRepositoryException(e);
        }
        catch (SAXException e)
        {
            // The SAX detail is dropped, and the handlers turn this into a 400 carrying this
            // message.
            throw new IllegalArgumentException("Must be a well formed XML Indexer specification.");
        }

        IndexerSpecificationXml specWrapper = new IndexerSpecificationXml(doc);

        String schemaNamespace = specWrapper.getNamespace();
        String onlyForType = specWrapper.getOnlyForType();
        // The namespace comes from the document, not from the request path; the path is only
        // compared against it on PUT.
        String uriFriendlyNamespace = onewayQuoteUrl(schemaNamespace);

        XMLSchema schema = null;
        IXMLIndexingSchemaService schemaService = getService(IXMLIndexingSchemaService.class);
        switch (method)  {
            case POST:
                // Example: POSTing a specification for urn:a while a schema for urn:a exists fails
                // here, and perform_POST answers 400.
                schema = (XMLSchema) getSchemaByNS(schemaService, schemaNamespace);
                if (schema != null) {
                    throw new IllegalArgumentException("Schema already exists for " + schemaNamespace);
                }
                schema = ResourceFactory.eINSTANCE.createXMLSchema();
                break;
            case PUT:
                schema = (XMLSchema) getSchemaByNS(schemaService, schemaNamespace);
                if (schema == null) {
                    // FileNotFoundException is an IOException, so perform_PUT catches it ahead of
                    // IOException to answer 404.
                    throw new FileNotFoundException("No schema exists for " + schemaNamespace);
                }
                // Example: a body declaring urn:a is accepted only at path urn_a; sending it to
                // urn_b gives a 400, so a PUT cannot move a schema to another path.
                if (!schema.getUriFriendlyNamespace().equals(uri)) {
                    throw new IllegalArgumentException("Schema namespace " + schema.getNamespace() + " must equal "  + uri);
                }
                break;
            case DELETE:
            case GET:
            case HEAD:
            default:
                // The handlers here pass only POST or PUT; any other method yields null with
                // nothing saved.
                return null;
        }
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);

        // All changes go to a working copy; a new POST schema is copied as well, so both paths
        // save the same way.
        schema = (XMLSchema) schema.getWorkingCopy();
        schema.setContextId(IContext.PUBLIC);
        schema.setNamespace(schemaNamespace);
        schema.setUriFriendlyNamespace(uriFriendlyNamespace);
        schema.setOnlyForType(onlyForType);
        // Drops descriptions from the earlier version so the loop below rebuilds the full set from
        // the document.
        schema.getIndexDescriptions().clear();

        for (Index rule : specWrapper.getRules()) {
            // A secondary resource rule adds descriptions for itself, with its element as the
            // secondary resource, and then for each nested index rule under that same element.
            if (rule instanceof SecondaryResource) {
                SecondaryResource secondaryResource = (SecondaryResource) rule;

                // Because secondaryResource is non-null here, this element skips the
                // RE_XPATH_SUBSET check and is only warned about when it does not start with '.'.
                createIndexDescriptions(secondaryResource, secondaryResource.getElement(), schema, itemService);

                // A rule with nested indexes may not also carry its own predicate or object.
                if (secondaryResource.getIndexes().size() > 0) {
                    // Throw IllegalArgumentException if they're specifying more than just secondaryResource
                    if (!rule.getObject().equals("") || !rule.getPredicate().equals("")) {
                        throw new IllegalArgumentException(rule.localName() + " must not specify the predicate or object attributes if it contains other elements.");
                    }
                }

                for (Index secondaryRule : secondaryResource.getIndexes()) {
                    createIndexDescriptions(secondaryRule, secondaryResource.getElement(), schema, itemService);
                }
            }
            else
            {
                // Top-level rules pass null, which turns on the RE_XPATH_SUBSET check.
                createIndexDescriptions(rule, null, schema, itemService);
            }
        }

        // write out the xml document
        createIndexerXmlFor(doc, schema);

        // save the xml schema
        schema = (XMLSchema) schemaService.saveXMLSchema(schema);

        // build a corresponding indexer and save it
        if (method == Method.POST) {
            // Only creation builds an indexer; a PUT keeps the one saved at creation, whose name
            // depends only on the namespace, which the path check keeps unchanged.
            Indexer indexer = ResourceFactory.eINSTANCE.createIndexer();
            indexer = (Indexer) indexer.getWorkingCopy();
            indexer.setContextId(IContext.PUBLIC);
            indexer.setName(getIndexerName(schema));
            schemaService.saveXmlIndexer(indexer, schema, CONTEXT_ROOT);
        }
        // The saved schema feeds the handlers' Atom entry and Location header.
        return schema;
    }

    /**
     * Removes the schema that uploadIndexingRule registered for a resource URI. The URI is quoted
     * with onewayQuoteUrl and used to find the schema; when none is found, the call does nothing.
     * Otherwise the indexer, the stored indexer XML and then the schema are deleted, in the same
     * order perform_DELETE uses. Repository errors are logged with the URI and rethrown, and no
     * permission is checked here.
     */
    public void deleteIndexingRule(String resourceURI) throws TeamRepositoryException, IOException, IllegalArgumentException {
        try {
            IQueryService queryService = getService(IQueryService.class);
            IRepositoryItemService itemService = getService(IRepositoryItemService.class);

            String resourceFriendyURI = onewayQuoteUrl(resourceURI);
            IXMLSchema schema = Queries.queryForSchemaByIndexingRuleResource(queryService, itemService, resourceFriendyURI);
            if( schema == null ) {
                return;
            }
            IXMLIndexingSchemaService schemaService = getService(IXMLIndexingSchemaService.class);
            schemaService.deleteIndexerFor(schema, CONTEXT_ROOT);

            // delete the uploaded index rule resource
            IResourceHandle indexerXml = schema.getIndexerXml();
            itemService.deleteItem(indexerXml);

            schemaService.deleteXMLSchema(schema);
        }
        catch (TeamRepositoryException e) {
            getLog().error("An error occurred deleting the indexing rule item associated to : " + resourceURI + ", exception:" + e);
            throw e;
        }
    }

    /**
     * Same prefix as getIndexerName but with the quoted namespace, so the stored XML sits at the
     * path that POST returns as Location for the schema.
     */
    private String getIndexerXmlUri(IXMLSchema schema)
    {
        return "/jazz/indexing-rules/" + schema.getUriFriendlyNamespace();
    }

    /**
     * Looks up a resource by its full URI and fetches it completely, or returns null when the
     * query finds no handle. Callers add the /jazz/indexing-rules/ prefix, so progress/x becomes
     * /jazz/indexing-rules/progress/x.
     */
    protected Resource getProgressResource(String uri) throws TeamRepositoryException
    {
        IQueryService queryService = getService(IQueryService.class);
        Log log = getLog();
        IItemHandle handle = Queries.queryForResourceByURI(queryService, log, uri);
        if (handle == null)
        {
            return null;
        }
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);
        return (Resource)itemService.fetchItem(handle, IRepositoryItemService.COMPLETE);
    }

    /**
     * Looks up by the quoted namespace, which is the path segment clients use, not the raw
     * namespace.
     */
    public IXMLSchema getSchema(String uriFriendlyNamespace) throws TeamRepositoryException
    {
        IQueryService queryService = getService(IQueryService.class);
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);
        return Queries.queryForSchemaByNS(queryService, itemService, uriFriendlyNamespace);
    }

    /**
     * Deletes a schema, addressed by its uri-friendly namespace, or a progress/ resource. The
     * checks run in a fixed order before any lookup: conditional headers, the collection path
     * (405, since it allows only GET, HEAD and POST), JazzAdmins permission (403 with extended
     * code 10004), and the read-only Atom namespace (403). A failed lookup answers 500, a missing
     * item 404, a failed delete 500, and a successful delete 200 with no body.
     */
    public void perform_DELETE(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // The second argument is true for DELETE and PUT and false for GET, HEAD and POST.
        Http.ValidationResponse valid = HttpResourceUtil.validateConditionalHeaders(request, true);
        if (!valid.isValid())
        {
            response.sendError(valid.statusCode, valid.message);
            return;
        }
        if ("".equals(uri))
        {
            Method[] supported = new Method[] { Method.GET, Method.HEAD, Method.POST };
            Http.sendMethodNotAllowed(response, supported);
            return;
        }
        if (!permissionGranted())
        {
            response.setHeader("X-Extended-Error-Code", "10004");
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // We have a valid request, we can try deleting the resource
        IItem deleteMe = null;
        // Matches only the exact quoted form of the Atom namespace, http___www.w3.org_2005_Atom.
        if (uri.equals(onewayQuoteUrl(SCHEMA_DEFAULT_ATOM)))
        {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "The namespace specified is read-only.");
            return;
        }

        try
        {
            // Paths under progress/ name plain resources rather than schemas, so they are looked
            // up by full URI instead of by namespace.
            if (uri.startsWith("progress/"))
            {
                deleteMe = getProgressResource("/jazz/indexing-rules/" + uri);
            }
            else
            {
                deleteMe = getSchema(uri);
            }
        }
        catch (TeamRepositoryException e)
        {
            getLog().error("An error occurred retrieving the item: " + uri + ", exception:" + e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        if (deleteMe == null)
        {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
        else
        {
            IRepositoryItemService itemService = getService(IRepositoryItemService.class);
            try {
                // A schema owns an indexer and a stored XML resource, which are removed before the
                // schema itself; a progress resource is a single item.
                if (deleteMe instanceof IXMLSchema) {
                    IXMLIndexingSchemaService schemaService = getService(IXMLIndexingSchemaService.class);
                    IXMLSchema schema = (IXMLSchema)deleteMe;

                    schemaService.deleteIndexerFor(schema, CONTEXT_ROOT);

                    // delete the uploaded index rule resource
                    IResourceHandle indexerXml = schema.getIndexerXml();
                    itemService.deleteItem(indexerXml);

                    schemaService.deleteXMLSchema(schema);
                } else {
                    itemService.deleteItem(deleteMe);
                }

                response.setStatus(HttpServletResponse.SC_OK);
            }
            catch (TeamRepositoryException e)
            {
                getLog().error("An error occurred deleting the item: " + uri + ", exception:" + e);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

    /**
     * Chooses the response from the path: an empty path lists every schema as an Atom feed,
     * progress/ streams a stored resource, and anything else streams one schema's stored indexer
     * XML. When rendering one schema, repository errors answer 500 and I/O errors 400, while
     * renderOneSchema itself answers lookup failures with 404.
     */
    public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        Http.ValidationResponse valid = HttpResourceUtil.validateConditionalHeaders(request, false);
        if (!valid.isValid())
        {
            response.sendError(valid.statusCode, valid.message);
            return;
        }
        if (uri.equals(""))
        {
            renderAllSchemas(request, response, true);
        }
        else if (uri.startsWith("progress/"))
        {
            renderProgressResource(uri, request, response);
        }
        else
        {
            try
            {
                renderOneSchema(uri, request, response, true);
            }
            catch (TeamRepositoryException e)
            {
                getLog().error("An error occurred retrieving the schema: " + uri + "(" + e + ")");
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            catch (IOException e)
            {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            }
        }
    }

    /**
     * Same path handling as perform_GET but without a body, except that progress/ paths answer
     * 501.
     */
    public void perform_HEAD(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        Http.ValidationResponse valid = HttpResourceUtil.validateConditionalHeaders(request, false);
        if (!valid.isValid())
        {
            response.sendError(valid.statusCode, valid.message);
            return;
        }
        if (uri.equals(""))
        {
            renderAllSchemas(request, response, false);
        }
        else if (uri.startsWith("progress/"))
        {
            response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
        }
        else
        {
            try
            {
                renderOneSchema(uri, request, response, false);
            }
            catch (TeamRepositoryException e)
            {
                getLog().error("An error occurred retrieving the schema: " + uri + "(" + e + ")");
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            }
            catch (IOException e)
            {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            }
        }
    }

    /**
     * Creates a schema from the request body, and only the empty collection path accepts POST.
     * After the header, path, permission and content-type checks, the body goes to createSchema
     * with POST. I/O and validation errors answer 400 with the exception text and anything else
     * 500. On success the response is an Atom entry for the new schema, with a Location under its
     * uri-friendly namespace.
     */
    @Override
    public void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        Http.ValidationResponse valid = HttpResourceUtil.validateConditionalHeaders(request, false);
        if (!valid.isValid())
        {
            response.sendError(valid.statusCode, valid.message);
            return;
        }
        if (!"".equals(uri))
        {
            Method[] supported = new Method[] { Method.GET, Method.HEAD, Method.PUT, Method.DELETE };
            Http.sendMethodNotAllowed(response, supported);
            return;
        }
        if (!permissionGranted())
        {
            response.setHeader("X-Extended-Error-Code", "10004");
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        // Unlike the one in PUT, this 400 names the expected content type.
        if (!ContentTypes.isContentTypeMatch(request.getContentType(), CT_SCHEMA_RESOURCE))
        {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid MIME type, expecting " + CT_SCHEMA_RESOURCE);
            return;
        }

        XMLSchema schema = null;
        IContributor author = null;

        try
        {
            schema = createSchema(uri, request, Method.POST);
            author = Atom.getAuthor(schema, getService(IRepositoryItemService.class));
        }
        catch (IOException e)
        {
            getLog().error("An I/O error occured creating the schema: " + uri + "(" + e + ")");
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Server exception: " + e);
            return;
        }
        catch (IllegalArgumentException e)
        {
            // Covers duplicate namespaces, malformed XML and rule conflicts raised while parsing
            // and building.
            getLog().error("A validation error occured creating the schema: " + uri + "(" + e + ")");
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Validation error: " + e);
            return;
        }
        catch (Exception e)
        {
            // Catches everything else, including repository failures, and logs the stack trace
            // before sending the 500.
            getLog().error("Something bad:", e);
            getLog().error("An error occurred creating the schema: " + uri + "(" + e + ")");
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Server exception: " + e);
            return;
        }

        response.setContentType(ContentTypes.CT_APP_ATOM_ENTRY);
        // Location uses the uri-friendly namespace, the segment GET, PUT and DELETE accept, while
        // the entry's own link below uses the raw namespace.
        Http.setLocation(response, "/jazz/indexing-rules/" + schema.getUriFriendlyNamespace());
        Atom.buildEntry(response.getOutputStream(), schema, author, schema.getNamespace(), "/jazz/indexing-rules/" + schema.getNamespace());
        response.setStatus(HttpServletResponse.SC_CREATED);
    }

    /**
     * Replaces the rules of an existing schema with the request body. The collection and progress/
     * paths answer 405 listing their allowed methods; permission, content type and the read-only
     * Atom namespace are checked next. createSchema with PUT rejects a body whose namespace does
     * not belong to the path. A missing schema answers 404, validation and other I/O errors 400,
     * anything else 500, and success an Atom entry with status 200.
     */
    public void perform_PUT(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        Http.ValidationResponse valid = HttpResourceUtil.validateConditionalHeaders(request, true);
        if (!valid.isValid())
        {
            response.sendError(valid.statusCode, valid.message);
            return;
        }
        if ("".equals(uri))
        {
            Method[] supported = new Method[] { Method.GET, Method.HEAD, Method.POST };
            Http.sendMethodNotAllowed(response, supported);
            return;
        }
        if (uri.startsWith("progress/"))
        {
            Method[] supported = new Method[] { Method.GET, Method.HEAD, Method.DELETE };
            Http.sendMethodNotAllowed(response, supported);
            return;
        }
        if (!permissionGranted())
        {
            response.setHeader("X-Extended-Error-Code", "10004");
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        if (!ContentTypes.isContentTypeMatch(request.getContentType(), CT_SCHEMA_RESOURCE))
        {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        if (uri.equals(onewayQuoteUrl(SCHEMA_DEFAULT_ATOM)))
        {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "The namespace specified is read-only.");
            return;
        }

        XMLSchema schema = null;
        IContributor author = null;
        try
        {
            schema = createSchema(uri, request, Method.PUT);
            author = Atom.getAuthor(schema, getService(IRepositoryItemService.class));
        }
        catch (IllegalArgumentException e)
        {
            getLog().error("A validation error occured creating the schema: " + uri + "(" + e + ")");
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Validation error: " + e);
            return;
        }
        catch (FileNotFoundException e)
        {
            // Thrown when the body's namespace has no schema; it is caught before IOException
            // because it is a subclass of it.
            getLog().error("no schema exists for: " + uri + "(" + e + ")");
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        catch (IOException e)
        {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Server exception: " + e);
            return;
        }
        catch (Exception e)
        {
            getLog().error("An error occurred creating the schema: " + uri + "(" + e + ")");
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Server exception: " + e);
            return;
        }

        // Unlike POST, the Location segment goes through Atom.uriSafe and is set directly as a
        // header.
        response.setHeader("Location", "/jazz/indexing-rules/" + Atom.uriSafe(schema.getUriFriendlyNamespace()));
        Atom.buildEntry(response.getOutputStream(), schema, author, schema.getNamespace(), "/jazz/indexing-rules/" + schema.getNamespace());
        response.getOutputStream().flush();
        response.setStatus(HttpServletResponse.SC_OK);
    }

    /**
     * True when the caller holds JazzAdmins; a denied assertion raises PermissionDeniedException,
     * which becomes false.
     */
    private boolean permissionGranted()
    {
        IPermissionService permissionService = getService(IPermissionService.class);
        try
        {
            permissionService.assertPermission("JazzAdmins");
            return true;
        }
        catch (PermissionDeniedException e)
        {
            return false;
        }
    }

    /**
     * Writes an Atom feed of every schema, or only headers when returnBody is false. Schemas are
     * read in pages of 100, and each becomes one entry. The feed is built in memory so that
     * Last-Modified, the newest schema modification time or the current time when there are none,
     * can be set before any body byte is written. For HEAD only the content type and 200 are sent,
     * without Last-Modified, and repository errors answer 500.
     */
    private void renderAllSchemas(HttpServletRequest request, HttpServletResponse response, boolean returnBody) throws IOException
    {
        IQueryService queryService = getService(IQueryService.class);
        IItemQuery getAllSchemasQuery = Queries.getAllSchemasQuery();

        try
        {
            IItemQueryPage page = queryService.queryItems(getAllSchemasQuery, new Object[] {}, 100);
            int resultSize = page.getResultSize();
            // Size of the first page; total grows by this value on every pass, and the loop ends
            // once total reaches resultSize.
            int count = page.getSize();
            int total = 0;

            response.setContentType(ContentTypes.CT_APP_ATOM);
            if (returnBody)
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
                PrintStream printStream = new PrintStream(baos, false, HttpUtil.CharsetEncoding.UTF8.toString());
                Atom.buildFeedHeader(printStream, "JFS Schemas", Formatter.toXmlString(new Date(System.currentTimeMillis())), "/jazz/indexing-rules/");

                Date lastModified = null;
                // Example: resultSize 250 with a first page of 100 reads pages at offsets 0, 100
                // and 200 as total becomes 100, 200 and 300; with resultSize 0 the loop is skipped
                // and the feed is empty.
                while (total < resultSize)
                {
                    List<?> handles = page.getItemHandles();
                    IItem[] schemas = getService(IRepositoryItemService.class).fetchItems(handles.toArray(new IItemHandle[handles.size()]), IRepositoryItemService.COMPLETE);
                    for (int i = 0; i < schemas.length; i++)
                    {
                        IXMLSchema schema = (IXMLSchema)schemas[i];

                        IContributor author = Atom.getAuthor(schema, getService(IRepositoryItemService.class));

                        if (lastModified == null)
                        {
                            lastModified = schema.modified();
                        }
                        else if (lastModified.before(schema.modified()))
                        {
                            lastModified = schema.modified();
                        }

                        String schemaNamespace = schema.getNamespace();
                        String schemaURI = "/jazz/indexing-rules/" + schema.getUriFriendlyNamespace();
                        if (returnBody)
                        {
                            Atom.buildEntry(printStream, schema, author, schemaNamespace, schemaURI);
                        }
                    }
                    total += count;
                    if (total < resultSize)
                    {
                        // The next page starts at the number of results already counted and reuses
                        // the query token.
                        page = (IItemQueryPage) queryService.fetchPage(page.getToken(), total, 100);
                    }
                }
                if (lastModified == null)
                {
                    lastModified = new Date(System.currentTimeMillis());
                }
                Http.setLastModified(response, lastModified);

                if (returnBody)
                {
                    Atom.buildFeedFooter(printStream);
                }

                printStream.flush();
                // Written only now, after every header is set, as one block from the buffer.
                response.getOutputStream().write(baos.toByteArray());
            }
            response.setStatus(HttpServletResponse.SC_OK);
            response.getOutputStream().flush();
        }
        catch (TeamRepositoryException e)
        {
            getLog().error("renderAllSchemas, exception:" + e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Sends one schema's stored indexer XML, or only headers when returnBody is false. A missing
     * schema and a lookup failure both answer 404 here. ETag and Last-Modified come from the
     * schema, and the content type is always text/xml whatever Accept says, because every branch
     * below ends on it. Repository errors from fetching the stored XML reach the caller.
     */
    private void renderOneSchema(String uri, HttpServletRequest request, HttpServletResponse response, boolean returnBody) throws IOException, TeamRepositoryException
    {
        IXMLSchema schema = null;
        try
        {
            schema = getSchema(uri);
            if (schema == null)
            {
                getLog().error("schema is null. uri: " + uri);
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
        }
        catch (TeamRepositoryException e)
        {
            getLog().error("schema caused exception. uri: " + uri + ", exception:" + e);
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        HttpResourceUtil.setETag(response, schema);
        Http.setLastModified(response, schema.modified());

        // does this instance return xml or json?
        String contentType = request.getHeader("Accept");
        if (contentType == null || ContentTypes.CT_ANY_ANY.equals(contentType))
        {
            contentType = ContentTypes.CT_TEXT_XML;
        }
        if (contentType.contains(ContentTypes.CT_TEXT_XML))
        {
            contentType = ContentTypes.CT_TEXT_XML;
        }
        else if (contentType.contains(ContentTypes.CT_TEXT_JSON))
        {
            // the rules are stored as XML only, and writeOutSchema streams them as they are
            contentType = ContentTypes.CT_TEXT_XML;
        }
        else
        {
            contentType = ContentTypes.CT_TEXT_XML;
        }
        response.setContentType(contentType);
        // Status and headers are set before the body is streamed.
        response.setStatus(HttpServletResponse.SC_OK);

        if (returnBody)
        {
            writeOutSchema(contentType, schema, response);
        }
        else
        {
            // Headers only; flushing commits them.
            response.getOutputStream().flush();
        }
    }

    /**
     * Streams a progress resource stored under /jazz/indexing-rules/ with its stored content type,
     * length, character encoding, ETag and Last-Modified. A missing resource answers 404, and any
     * exception, including one while streaming, answers 500.
     */
    protected void renderProgressResource(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        try
        {
            Resource progressResource = getProgressResource("/jazz/indexing-rules/" + uri);
            if (progressResource != null)
            {
                IContent content = progressResource.getContent();
                response.setContentLength((int)content.getRawLength());
                response.setContentType(progressResource.getContentType());
                // An empty stored encoding leaves the response's default encoding in place.
                if (!"".equals(content.getCharacterEncoding()))
                {
                    response.setCharacterEncoding(content.getCharacterEncoding());
                }
                HttpResourceUtil.setETag(response, progressResource);
                Http.setLastModified(response, progressResource.getModified());
                IInternalContentService contentService = getService(IInternalContentService.class);
                contentService.retrieveApplicationManagedContent(content, response.getOutputStream());
                response.setStatus(HttpServletResponse.SC_OK);
            }
            else
            {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        }
        catch (Exception e)
        {
            getLog().error("Schema service ignoring, exception:" + e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Creates or updates the schema for a specification document tied to a resource URI, without
     * an HTTP method to choose between the two. The uri-friendly namespace joins the quoted
     * namespace and the quoted resource URI, so an existing schema for the namespace is accepted
     * only if it was uploaded for the same URI. Descriptions and stored XML are rebuilt as in
     * createSchemaFromXML, and an Indexer is saved only for a new schema. Malformed XML raises
     * IllegalArgumentException and parser setup problems raise TeamRepositoryException.
     */
    public void uploadIndexingRule(String resourceURI, InputStream input) throws TeamRepositoryException, IOException, IllegalArgumentException {
        Document doc = null;
        try
        {
            DocumentBuilder builder = XmlDocument.createNewBuilder();
            doc = builder.parse(input);
        }
        catch (ParserConfigurationException e)
        {
            getLog().error("Error parsing xml indexing rules.", e);
            throw new TeamRepositoryException(e);
        }
        catch (SAXException e)
        {
            throw new IllegalArgumentException("Must be a well formed JFS Indexer specification.");
        }

        IndexerSpecificationXml ruleModel = new IndexerSpecificationXml(doc);

        String schemaNamespace = ruleModel.getNamespace();
        String onlyForType = ruleModel.getOnlyForType();
        // Example: namespace urn:a and resource /r/1 give urn_a_$$$__r_1.
        String uriFriendlyNamespace = onewayQuoteUrl(schemaNamespace) + FRIENDLY_SEPARATOR + onewayQuoteUrl(resourceURI);

        IXMLIndexingSchemaService schemaService = getService(IXMLIndexingSchemaService.class);
        XMLSchema schema = (XMLSchema) getSchemaByNS(schemaService, schemaNamespace);
        boolean createNewSchema = schema == null;
        if (createNewSchema) {
            schema = ResourceFactory.eINSTANCE.createXMLSchema();
        } else {
            // A namespace already uploaded for /r/1 cannot be uploaded again for /r/2, because the
            // stored and the new friendly forms differ.
            if (!schema.getUriFriendlyNamespace().equals(uriFriendlyNamespace)) {
                throw new IllegalArgumentException("Schema namespace " + schema.getUriFriendlyNamespace() + " must equal "  + uriFriendlyNamespace);
            }
        }
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);

        schema = (XMLSchema) schema.getWorkingCopy();
        schema.setContextId(IContext.PUBLIC);
        schema.setNamespace(schemaNamespace);
        schema.setUriFriendlyNamespace(uriFriendlyNamespace);
        schema.setOnlyForType(onlyForType);
        schema.getIndexDescriptions().clear();

        for (Index rule : ruleModel.getRules()) {
            // A secondary resource rule passes its own element, which its nested rules then share;
            // other rules pass null and face the pattern check.
            String secondaryResource = rule instanceof SecondaryResource ? rule.getElement() : null;
            createIndexDescriptions(rule, secondaryResource, schema, itemService);
            if (secondaryResource != null) {
                for (Index secondaryRule : ((SecondaryResource) rule).getIndexes()) {
                    createIndexDescriptions(secondaryRule, secondaryResource, schema, itemService);
                }
            }
        }

        // write out the xml document
        createIndexerXmlFor(doc, schema);

        // save the xml schema
        schema = (XMLSchema) schemaService.saveXMLSchema(schema);

        // build a corresponding indexer and save it
        if (createNewSchema) {
            // Only a new schema gets an indexer; an update keeps the existing one.
            Indexer indexer = ResourceFactory.eINSTANCE.createIndexer();
            indexer = (Indexer) indexer.getWorkingCopy();
            indexer.setContextId(IContext.PUBLIC);
            indexer.setName(getIndexerName(schema));
            schemaService.saveXmlIndexer(indexer, schema, CONTEXT_ROOT);
        }
    }

    /**
     * Streams the stored indexer XML unchanged by fetching the schema's linked resource and
     * copying its content to the response.
     */
    private void writeOutSchema(String outputType, IXMLSchema schema, HttpServletResponse response) throws IOException, TeamRepositoryException
    {
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);
        Resource xmlResource = (Resource)itemService.fetchItem(schema.getIndexerXml(), IRepositoryItemService.COMPLETE);
        IContent content = xmlResource.getContent();
        IInternalContentService contentService = getService(IInternalContentService.class);
        contentService.retrieveApplicationManagedContent(content, response.getOutputStream());
    }

    /** This RE is for one or more "steps" from the xpath-to-index */
    public static final String RE_XPATH_SUBSET;
    /**
     * The first character class allows a letter, a currency symbol, '-' or '_', and the second
     * adds '.'; with the '*' added below, a name is one first-class character followed by any
     * number of second-class characters.
     */
    private static final String RE_STEP = "[\\p{L}\\p{Sc}\\-_][\\p{L}\\p{Sc}\\.\\-_]"; //$NON-NLS-1$
    static
    {

        // Build the regular expression as a combination of patterns
        String stepToken = RE_STEP;
        // Example: id, @id, a.b and x-y each form one name, but .a does not, since '.' cannot
        // start a name.
        String singleNameToken = "@?" + stepToken + "*"; //$NON-NLS-1$ //$NON-NLS-2$
        // Names are joined by single slashes, so a/@b/c matches but a//b does not.
        String moreNamesToken = singleNameToken + "(?:/" + singleNameToken + ")*"; //$NON-NLS-1$ //$NON-NLS-2$

        // For indexing, we don't really care about the operators, so we just match names
        String matchRule = moreNamesToken;
        // We'll allow one item at the start to have a empty/leading token so that /root/@name is valid
        String pathsRegEx = "(?:\\.?//?|/?/?)" + matchRule; //$NON-NLS-1$

        // Handle leading local-name() and start of string on ends
        String localNameToken = "local-name\\(\\)"; //$NON-NLS-1$
        // Used with String.matches, which needs the whole element to match, so an element must be
        // exactly '.', exactly local-name(), or a path. Example: /root/@name matches with the
        // prefix '/', .//item with the prefix './/', and a[1] fails.
        RE_XPATH_SUBSET = "^\\.|" + localNameToken + "|" + pathsRegEx + '$'; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
