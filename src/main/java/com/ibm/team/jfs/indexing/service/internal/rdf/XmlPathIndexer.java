package com.ibm.team.jfs.indexing.service.internal.rdf;

import com.hp.hpl.jena.datatypes.DatatypeFormatException;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.jfs.app.xml.xtree.XmlPath;
import com.ibm.team.jfs.indexing.service.XmlIndexDescription;
import com.ibm.team.jfs.indexing.service.XmlRuleProperty;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.IndexingProblemHandler;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Base-class implementation for XPath-based index rules.
 */
class XmlPathIndexer
{
    protected final static String FRAGMENT="#"; //$NON-NLS-1$

    protected final static String FRAGMENT_QUOTED="%23"; //$NON-NLS-1$

    /**
     * This list is shared and immutable, so callers must not add to it.
     */
    protected final static List<XmlPath> EMPTY_RULES=Collections.emptyList();

    protected final XmlIndexExtractor xmlIndexExtractor;

    protected XmlIndexDescription xmlIndexDescription; 

    protected XmlRuleProperty xmRuleProperty;
    
    protected IResourceIndexer resourceIndexer;

    protected IndexingProblemHandler problemHandler;

    protected XmlPath baseRule;
    protected List<XmlPath> secondaryMatchRules;

    /**
     * Path name of the element or attribute that will provide the predicate value (null if there is none)
     */
    protected String predicatePathName;

    /**
     * Path name of the element or attribute that will provide the object value
     */
    protected String objectPathName;
    
    // current local name & namespace used by subclass overrides of methods
    protected String currentLocalName;
    
    protected String currentNamespace;

    /**
     * True when the base rule addresses an attribute
     */
    protected boolean elementIsAttribute=false;

    /**
     * True when the object is represented by an explicit attribute (as opposed to "local-name")
     */
    protected boolean objectIsAttribute=false;

    /**
     * True when the object explicitly references the local-name
     */
    protected boolean objectIsLocalName=false;

    /**
     * True when the predicate is represented by an explicit attribute (as opposed to "local-name")
     */
    protected boolean predicateIsAttribute=false;

    /**
     * True when the predicate explicitly references the local-name
     */
    protected boolean predicateIsLocalName=false;

    /**
     * Working set of object values discovered by the mapper.
     */
    protected List<String> objects;
    protected List<String> predicates;


    /**
     * Factory method to create the correct type of XML Indexer.
     * @param xmlIndexExtractor
     * @param xmlIndexDescription
     * @param xmRuleProperty
     * @param resourceIndexer
     * @param problemHandler
     * @return
     */
    public static XmlPathIndexer newIndexer(XmlIndexExtractor xmlIndexExtractor, XmlIndexDescription xmlIndexDescription, XmlRuleProperty xmRuleProperty, IResourceIndexer resourceIndexer, IndexingProblemHandler problemHandler)
    {
        // This factory always returns this base class.
        return new XmlPathIndexer(xmlIndexExtractor,xmlIndexDescription,xmRuleProperty,resourceIndexer,problemHandler);
    }

    /**
     * Base-class constructor for standard primary & secondary XPath mappings
     * @param xmlIndexExtractor
     * @param xmlIndexDescription
     * @param xmRuleProperty
     * @param resourceIndexer
     * @param problemHandler
     */
    protected XmlPathIndexer(XmlIndexExtractor xmlIndexExtractor, XmlIndexDescription xmlIndexDescription, XmlRuleProperty xmRuleProperty, IResourceIndexer resourceIndexer, IndexingProblemHandler problemHandler)
    {
        this.xmlIndexExtractor = xmlIndexExtractor;
        this.xmlIndexDescription=xmlIndexDescription;
        this.xmRuleProperty=xmRuleProperty;
        this.resourceIndexer = resourceIndexer;
        this.problemHandler = problemHandler;
        // initialize calls overridable methods, so subclass overrides of createBaseRule and
        // createSecondaryRules run before the subclass constructor body has set its own fields.
        initialize();
    }

    /**
     * Construct a predicate URI from a namespace and a local name.  A '#' separator is
     * inserted unless the namespace already ends with '/' or '#'; any '#' in the name is quoted.
     * @param localName
     * @param uri
     * @return
     */
    protected String getPredicate(String localName, String uri)
    {
        String encodedName=localName.replace(FRAGMENT, FRAGMENT_QUOTED);
        if(!uri.endsWith("/") && !uri.endsWith(FRAGMENT)) //$NON-NLS-1$
        {
            return uri + FRAGMENT + encodedName;
        }
        return uri + encodedName;
    }


    /**
     * Add an object value to the working set of objects.
     * 
     * @param value
     * @param localName
     */
    protected void addObjectValue(String value, String localName)
    {
        objects.add(fixupObjectValue(value,localName));
    }    
    
    /**
     * Add a predicate value to the working set of predicates.
     * 
     * @param value
     * @param localName
     * @param nsURI
     */
    protected void addPredicateValue(String value, String localName, String nsURI)
    {
        predicates.add(fixupPredicateValue(value, localName, nsURI));
    }

    protected void createBaseRule()
    {
        if(!isEmptyOrNull(xmRuleProperty.getAnchor()))
        {
            baseRule=getBaseRule(xmRuleProperty);
            // The rule is treated as addressing an attribute if its string form contains '@'
            // anywhere.
            elementIsAttribute=baseRule.toString().contains("@"); //$NON-NLS-1$
        }
    }
    
    protected XmlPath createSecondaryPath(String pathName)
    {
        // The "*" argument is passed through to XmlPath, and the secondary path is built relative
        // to baseRule.
        XmlPath xmlPath = new XmlPath(baseRule,pathName,"*"); //$NON-NLS-1$
        xmlPath.setAlternateName(generateAlternateName(pathName));
        return xmlPath;
    }

    /**
     * Create secondary rules (if any) for the object and predicate paths.
     * <ol>
     *     <li>Secondary rules are only created when an object or a predicate is specified</li>
     *     <li>A missing object, or the place-holder '.', means the object is the base rule</li>
     *     <li>A missing predicate with an object means no predicate path is used</li>
     *     <li>A missing predicate without an object means the predicate is the base rule</li>
     * </ol>
     */
    protected void createSecondaryRules()
    {

        // secondaryMatchRules stays null when neither an object nor a predicate is given.
        // endElement, matchAttribute and startElement all use that null to mean "base rule only".
        if(!isEmptyOrNull(xmRuleProperty.getObject()) || !isEmptyOrNull(xmRuleProperty.getPredicate()))
        {
            // Capacity 2 holds at most one object path and one predicate path.
            secondaryMatchRules=new ArrayList<XmlPath>(2);
        }
            
        // No object means the object is the base rule in the first section
        if(!isEmptyOrNull(xmRuleProperty.getObject()))
        {
            String object=xmRuleProperty.getObject();
            String pathName = cleanupXPath(object);
            
            if(pathName.equals("."))
            {
                // "." makes the base element itself the object, so no extra rule is added.
                objectPathName = baseRule.getAlternateName();
            }
            else
            {
                XmlPath xmlPath = createSecondaryPath(pathName);
                objectPathName = xmlPath.getAlternateName();
                secondaryMatchRules.add(xmlPath);
            }
            // Attribute detection works on the alternate name, which carries the UUID suffix.
            if(objectPathName.indexOf("@")>=0) //$NON-NLS-1$
            {
                objectIsAttribute = true;
            }
            // The raw property is tested because cleanupXPath has already stripped "/local-name()"
            // from pathName.
            if(object.endsWith("local-name()")) //$NON-NLS-1$
            {
                objectIsLocalName = true;
            } 
        }
        else
        {
            objectPathName = baseRule.getAlternateName();
            if(objectPathName.indexOf("@")>=0) //$NON-NLS-1$
            {
                objectIsAttribute = true;
            }
        }
        
        // A missing predicate means that the predicate is the element (i.e., is the base rule)
        if(!isEmptyOrNull(xmRuleProperty.getPredicate()))
        {
            String predicate=xmRuleProperty.getPredicate();
            String pathName = cleanupXPath(predicate);
            
            if(pathName.equals("."))
            {
                predicatePathName = baseRule.getAlternateName();
            }
            else
            {
                XmlPath xmlPath = createSecondaryPath(pathName);
                predicatePathName = xmlPath.getAlternateName();
                secondaryMatchRules.add(xmlPath);
            }
            if(predicatePathName.indexOf("@")>=0) //$NON-NLS-1$
            {
                predicateIsAttribute = true;
            }
            // The raw property is tested because the suffix is no longer in pathName.
            if(predicate.endsWith("local-name()")) //$NON-NLS-1$
            {
                predicateIsLocalName = true;
            }
        }
        else
        {
            // This checks only for null, so an empty-string object counts as present here,
            // although the test above treated it as missing. In that case predicatePathName stays
            // null.
            if(xmRuleProperty.getObject()!=null)
            {
                // If the object exists, there is no predicate path
                predicatePathName = null;
                predicateIsAttribute = false;
            }
            else
            {
                predicatePathName = baseRule.getAlternateName();
                if(predicatePathName.indexOf("@")>=0) //$NON-NLS-1$
                {
                    predicateIsAttribute = true;
                }
            }
        }
    } 

    /**
     * Strip unnecessary suffixes off the provided xPath string.
     * @param xPath
     * @return
     */
    protected String cleanupXPath(String xPath)
    {
        // Strip extra local-name xpath that isn't supported by the current indexer
        int localNameIndex = xPath.indexOf("/local-name()"); //$NON-NLS-1$
        // The "/local-name()" suffix is checked first and returns at once. So ".//a/local-name()"
        // becomes ".//a" with its leading dot kept, "@id/local-name()" becomes "@id", and a bare
        // "local-name()" becomes ".".
        if(localNameIndex >= 0)
        {
            return xPath.substring(0, localNameIndex);
        }
        if(xPath.equals("local-name()")) //$NON-NLS-1$
        {
            return "."; //$NON-NLS-1$
     
        }
        if(xPath.startsWith(".//")) //$NON-NLS-1$
        {
           // Only the leading '.' is dropped, so ".//item" becomes "//item".
           return xPath.substring(1); 
        }
        return xPath;
    }

    /**
     * Create an instance of the expression class for this rule.
     * 
     * @param xPath
     * @return
     */
    protected XmlPath createXmlPath(String xPath)
    {
        XmlPath xmlPath = new XmlPath(xPath,xmlIndexDescription.getNamespace());
        xmlPath.setAlternateName(generateAlternateName(xPath));
        return xmlPath;
    }

    protected XmlPath createXmlPath(String xPath, String namespace)
    {
        XmlPath xmlPath = new XmlPath(xPath,namespace);
        xmlPath.setAlternateName(generateAlternateName(xPath));
        return xmlPath;
    }

    /**
     * Index an ending tag.
     * 
     * @param xmlPathName
     * @param namespace
     * @param localName
     * @param characters
     */
    public void endElement(String xmlPathName, String namespace, String localName, String characters)
    {
        // isPropertyGroupRule always returns false in this class, so only an override reaches this
        // branch.
        if(isPropertyGroupRule() && xmlPathName.equals(getPropertyGroupPathName()))
        {
            String pathName = getPropertyGroupPathName();
            // Remember that the group might also itself be a predicate or object!  Remember that each value is interpreted in a 
            // different context!
            
            if(pathName.equals(objectPathName) && !objectIsAttribute)
            {
                // object is the leaf element
                addObjectValue(characters,localName);
                addPredicateValue(characters, localName, namespace);
                indexValues(getPredicate(localName,namespace));
            }
            else if(pathName.equals(objectPathName) && !predicateIsAttribute)
            {
                // object is the leaf element
                addObjectValue(characters,localName);
                indexValues(getPredicate(localName,namespace));
            }
            else if(pathName.equals(predicatePathName))
            {
                // predicate is the leaf element
                addPredicateValue(characters, localName, namespace);
                indexValues(getPredicate(localName,namespace));
            }
            else
            {
                // All else must be a standard pattern:  object & optional predicate attributes
                indexValues(getPredicate(localName,namespace));
            } 
        }
        else if(!isPropertyGroupRule() && xmlPathName.equals(baseRule.getAlternateName()))
        {
            // getObject must be non-null, so a rule with only a predicate does not take the
            // element text as its object here.
            if(xmlPathName.equals(objectPathName) && !objectIsAttribute && xmRuleProperty.getObject()!=null)
            {
                // object is the leaf element
                addObjectValue(characters,localName);
            }
            if(xmlPathName.equals(predicatePathName) && !predicateIsAttribute && xmRuleProperty.getPredicate()!=null)
            {
                // predicate is the leaf element
                addPredicateValue(characters, localName, namespace);
            }
            // With no secondary rules the element text is the object. The predicate then comes
            // from the default built from the element's own name.
            if(secondaryMatchRules==null && !elementIsAttribute)
            {
                // A base rule with no object and the element-text represents the object
                addObjectValue(characters,localName);
                indexValues(getPredicate(localName,namespace));
            }
            else if(secondaryMatchRules==null && elementIsAttribute)
            {
                // A base rule with no object and the object is represented by an attribute
                indexValues(getPredicate(localName,namespace));
            }
            else if(secondaryMatchRules!=null && objectPathName==null)
            {
                // No object path: the element text is the object
                addObjectValue(characters,localName);
                indexValues(getPredicate(localName,namespace));
            }
            else if(secondaryMatchRules!=null)
            {
                // A secondary rule combined with the base rule must represent the object and predicate via attributes
                indexValues(getPredicate(localName,namespace));
            }
        } 
        else if(secondaryMatchRules==null || !objectIsAttribute || !predicateIsAttribute)
        {
            if(secondaryMatchRules!=null && !objectIsAttribute && xmlPathName.equals(objectPathName))
            {
                // object is the leaf element
                addObjectValue(characters,localName);
                if(predicatePathName==null)
                {
                    // With no predicate path, the element's own local name becomes the predicate,
                    // and fixupPredicateValue joins it to the namespace.
                    addPredicateValue(localName, localName, namespace); 
                }
            }
            else if(secondaryMatchRules!=null && !predicateIsAttribute && xmlPathName.equals(predicatePathName))
            {
                // predicate is the leaf element
                addPredicateValue(characters, localName, namespace);
            }
            else if(   secondaryMatchRules!=null 
                    )
            {
                // All else must be a standard pattern:  object & optional predicate attributes
                indexValues(getPredicate(localName,namespace));
            }
        }
    }


    protected String fixupObjectValue(String value, String localName)
    {
        String fixupValue = value;
        // With a local-name object the element or attribute name replaces the text value before
        // any URI resolution.
        if(objectIsLocalName)
        {
            fixupValue = localName;
        }
        // Add xml:base URI to relative resource URIs
        if(xmRuleProperty.getObjectType()==XmlRuleProperty.ObjectType.URI)
        {
            try
            {
                URI uri = new URI(fixupValue);
                if(!uri.isAbsolute())
                {
                    String base = xmlIndexExtractor.currentXmlBase();
                    URI baseURI = new URI(base);
                    uri = baseURI.resolve(uri);
                    fixupValue = uri.toString();
                }
                return fixupValue;
            }
            catch (Exception ex)
            {
                // The value is kept unchanged if it cannot be resolved
                return fixupValue;
            }
        }
        return fixupValue;
    }
    
    /**
     * Construct a predicate name for the current tag:
     * <ol>
     * <li>Use the value as is if it is a URL with protocol and host, or a URN</li>
     * <li>Otherwise combine it with the namespace (or the index description's namespace if none was provided)</li>
     * </ol>
     * @param value
     * @param localName
     * @param nsURI
     * @return
     */
    protected String fixupPredicateValue(String value, String localName, String nsURI)
    {
        String localValue = value;
        String namespace = nsURI;
        if(predicateIsLocalName)
        {
            localValue = localName;
        }

        try
        {
            // A value that java.net.URL accepts is used as a complete predicate; a value it
            // rejects falls through to the checks below.
            URL url = new URL(localValue);
            if(url.getProtocol()!=null && url.getHost()!=null)
            {
                return localValue;
            }
        }
        catch (MalformedURLException ex)
        {
            // Not a URL
        }
        // URN values are checked separately because java.net.URL rejects the urn scheme.
        if(localValue.startsWith("urn:")) //$NON-NLS-1$
        {
            return localValue;
        }
        // An absent namespace falls back to the index description's namespace.
        if(namespace==null || namespace.equals(""))  //$NON-NLS-1$
        {
            namespace = xmlIndexDescription.getNamespace();
        }
        return getPredicate(localValue,namespace);
    }

    
    protected String generateAlternateName(String xPath)
    {
        // The rule's UUID suffix keeps paths from different rules distinct even when their XPaths
        // are equal; for example "@id" becomes "@id::" followed by the UUID. Path names compared
        // in endElement and matchAttribute are in this form.
        return xPath + "::" + xmRuleProperty.getUUID().getUuidValue();
    }
    
    protected XmlPath getBaseRule(XmlRuleProperty property)
    {
        return createXmlPath(property.getAnchor());
    }

    protected String getPropertyGroupPathName()
    {
        if(isPropertyGroupRule())
        {
            return baseRule.getAlternateName();
        }
        return null;
    }

    /**
     * Find the base URI to use on all statements generated from this resource
     * 
     * @return string URI
     */
    protected String getSubjectUri()
    {
        // indexValues maps this URI through frontsideResourceURI before using it as the subject.
        return xmlIndexExtractor.resource.getUri();
    }
    
    /**
     * Convenience method
     * 
     * @param predicate
     * @param object
     */
    protected void indexValue(String predicate, String object)  
    {
        indexValues(Collections.singletonList(object),Collections.singletonList(predicate),predicate);
    }

    /**
     * Write a set of object values for the accumulated 
     * predicates into the RDF index.  
     * @param objectsList -- the object-values
     * @param predicatesList -- the predicates
     * @param defaultPredicate -- used when no predicate was collected
     */
    protected void indexValues(List<String> objectsList, List<String> predicatesList, String defaultPredicate)  
    {
        // The list is changed only when it is empty, so the immutable singleton lists passed by
        // indexValue(String, String) are never written to. A rule whose predicate is
        // "./local-name()" also gets the default when nothing was collected.
        if((xmRuleProperty.getPredicate()==null || xmRuleProperty.getPredicate().equals("./local-name()")) && predicatesList.size()==0)
        {
            predicatesList.add(defaultPredicate);
        }
        IndexingContext xmlIndexingContext = getIndexingContext();
        Model model = getIndex();
        Resource subject = model.getResource(xmlIndexingContext.frontsideResourceURI(getSubjectUri()));
        // A null subject is reported, and none of the values are written.
        if (subject == null) 
        {
            problemHandler.handleSyntaxError(resourceIndexer,
                    "A statement has an invalid subject: " //$NON-NLS-1$
                    + xmlIndexingContext.frontsideResourceURI(getSubjectUri()));
        }
        else
        {
            // Objects and predicates pair by index, and when predicates run out the last one
            // repeats. Three objects with two predicates use predicates 0, 1, 1; three objects
            // with one predicate all use predicate 0. Predicates beyond the object count are
            // ignored, and an empty predicate list writes nothing.
            for(int i=0;i<objectsList.size() && predicatesList.size()>0;i++)
            {
                int j = i;
                if(i>=predicatesList.size())
                {
                    j = predicatesList.size()-1;
                }
                String predicate = predicatesList.get(j);

                Property property = model.getProperty(predicate);
                // An invalid predicate is reported and only its paired object is skipped; the loop
                // continues.
                if (property == null) 
                {
                    problemHandler.handleSyntaxError(resourceIndexer,
                        "A statement has an invalid predicate: " //$NON-NLS-1$
                        + predicate);
                }
                else
                {
                    String object = objectsList.get(i);
                    switch(xmRuleProperty.getObjectType())
                    {
                        case BOOLEAN:
                            Literal booleanLiteral;
                            // Only "true" or "false", in any case, are accepted; a value such as
                            // "1" is reported as an error.
                            if (Boolean.FALSE.toString().equalsIgnoreCase(object)) 
                            {
                                booleanLiteral = model.createTypedLiteral(Boolean.FALSE);
                                model.add(subject, property, booleanLiteral);
                            } 
                            else if (Boolean.TRUE.toString().equalsIgnoreCase(object)) 
                            {
                                booleanLiteral = model.createTypedLiteral(Boolean.TRUE);
                                model.add(subject, property, booleanLiteral);
                            } 
                            else 
                            {
                                problemHandler.handleSyntaxError(resourceIndexer,
                                    "A statement has an invalid boolean object: " //$NON-NLS-1$
                                    + object);
                            }
                        break;
                        
                        case DATE:
                            try 
                            {
                                // The parsed XSD time is stored as a java.sql.Date literal.
                                Date d = new Date(DateFormatterUtil.parseTimeXSD(object).getTime());
                                Literal dateLiteral = RDFUtil.createDateLiteral(model, new java.sql.Date(d.getTime()));
                                
                                model.add(subject, property, dateLiteral);
                            } catch (ParseException e) 
                            {
                                problemHandler.handleSyntaxError(resourceIndexer,
                                        "A statement has an invalid date object: " //$NON-NLS-1$
                                        + object);
                            }
                        break;
                            
                        case INT:
                            try 
                            {
                                // Values outside the int range, such as "2147483648", raise
                                // NumberFormatException and are reported.
                                Literal intLiteral = model.createTypedLiteral(Integer.valueOf(object));
                                model.add(subject, property, intLiteral);
                            } catch (NumberFormatException e) 
                            {
                                problemHandler.handleSyntaxError(resourceIndexer,
                                    "A statement has an invalid int object: " //$NON-NLS-1$
                                    + object);
                            }
                        break;
                            
                        case DECIMAL:
                            try 
                            {
                                Literal decimalLiteral = model.createTypedLiteral(object, XSDDatatype.XSDdecimal);
                                model.add(subject, property, decimalLiteral);
                            } catch (DatatypeFormatException e) 
                            {
                                problemHandler.handleSyntaxError(resourceIndexer,
                                    "A statement has an invalid decimal object: " //$NON-NLS-1$
                                    + object);
                            }
                        break;
                        
                        case URI:
                            // Whether a URI is valid is decided by the indexing context, not by
                            // java.net.URI.
                            if(xmlIndexingContext.isValidURI(object))
                            {
                                model.add(subject, property, model.createResource(object));
                            } 
                            else 
                            {
                                problemHandler.handleSyntaxError(resourceIndexer,
                                    "A statement has an invalid URI object: " //$NON-NLS-1$
                                    + object);
                            }                                                        
                        break;
                        
                        case STRING:
                            model.add(subject, property, object);
                        break;

                        // Any other object type writes no statement.
                        default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Write the accumulated object values for the accumulated 
     * predicates into the RDF index.  
     * <br>The object and predicate lists are cleared afterwards.
     * @param defaultPredicate -- used when no predicate was collected
     */
    protected void indexValues(String defaultPredicate)  
    {
        // Objects are cleared only after they are written, but predicates are always cleared.
        // Predicates collected without any object are therefore dropped at each flush.
        if(objects.size()>0)
        {
            indexValues(objects,predicates,defaultPredicate);
            objects.clear();
        }
        predicates.clear();
    }
    

    protected void initialize()
    {
        // This order is required because createSecondaryRules builds its paths under baseRule and
        // reads its alternate name.
        createBaseRule();
        createSecondaryRules(); 
        // The working lists are created after the rules, so overrides called from the
        // rule-building methods cannot use them yet.
        objects=new ArrayList<String>();
        predicates=new ArrayList<String>();
    }

    private boolean isEmptyOrNull(String p) 
    {
        if (p == null)
            return true;
        if (p.equals(""))  //$NON-NLS-1$
            return true;
        return false;
    }


    protected boolean isPropertyGroupRule()
    {
        return false;
    }

    /**
     * Match any pattern that can apply to the attribute alone -- if a match is found, then the attribute will have been indexed and no further processing is required,
     * otherwise the caller should continue by applying the rules returned.
     * 
     * @param pathName
     * @param localName
     * @param qName
     * @param namespace
     * @param characters
     */

    public List<XmlPath> matchAttribute(String pathName, String localName, String qName, String namespace, String characters)
    {
        // An attribute on a base rule without secondary rules uses its name as the predicate and
        // its value as the object. A null return tells the caller the attribute was consumed.
        if(pathName.equals(baseRule.getAlternateName()) && secondaryMatchRules==null)
        {
            // The attribute is on the base rule and no secondary rules exist
            addObjectValue(characters, localName);
            addPredicateValue(localName, localName, namespace);
            return null;
        }
        else
        {
            boolean matched = false;
            if(pathName.equals(objectPathName))
            {
                if(predicatePathName==null)
                {
                    String ns = namespace;
                    if(isEmptyOrNull(ns))
                    {
                        ns = xmlIndexDescription.getNamespace();
                    }
                    addObjectValue(characters,localName);
                    // The attribute name becomes the predicate because no predicate path exists.
                    addPredicateValue(localName, localName, namespace);
                }
                else
                {
                    addObjectValue(characters,localName);
                }
                matched = true;
            }
            if(pathName.equals(predicatePathName))
            {
                addPredicateValue(characters, localName, namespace);
                matched = true;
            }
            if(matched)
            {
                return null;
            }
            // An unmatched attribute returns the secondary rules, which may be null, for the
            // caller to apply.
            return secondaryMatchRules;
        }
    }
    
    /**
     * Record the previous location for use by later calls to match methods
     * @param localName
     * @param namespace
     */
    protected void recordLocation(String localName, String namespace)
    {
        currentLocalName = localName;
        currentNamespace = namespace;
    }
    
    public XmlPath getFirstMatchingRule()
    {
        return baseRule;
    }
    
    protected Model getIndex()
    {
        return xmlIndexExtractor.getIndex();
    }
    
    protected IndexingContext getIndexingContext()
    {
        return xmlIndexExtractor.getIndexingContext();
    }

    /**
     * Return the secondary rules to apply below the element if it matches the base rule.
     * 
     * @param pathName
     * @param localName
     * @param namespace
     * @param attributes
     * @return
     */
    public List<XmlPath> startElement(String pathName, String localName, String namespace, Attributes attributes)
    {
        // Only an element on the base rule records its location and opens the secondary rules.
        // EMPTY_RULES, not null, means there is nothing further to apply.
        if(pathName.equals(baseRule.getAlternateName()))
        {
            recordLocation(localName, namespace);
            if(secondaryMatchRules==null)
            {
                return EMPTY_RULES;
            }
            else
            {
                return secondaryMatchRules;
            }
        }
        return EMPTY_RULES;
    }
}
