package com.ibm.team.jfs.indexing.service.internal.rdf;

import com.ibm.team.jfs.app.xml.xtree.XmlPath;
import com.ibm.team.jfs.resource.IIndexDescription;
import com.ibm.team.jfs.resource.IXMLSchema;

import java.util.Collections;
import java.util.List;

import org.xml.sax.Attributes;

public class SecondaryResourceIndexer extends XmlPathIndexer
{
	protected XmlPath propertyGroupMatchRule;
	protected List<XmlPath> propertyGroupMatchRuleAsList;
	protected String fragmentIdentifier;
	protected boolean isIdentifierAnAttribute;
	protected String idAttributeName;
	
	public SecondaryResourceIndexer(XmlIndexExtractor xmlIndexExtractor,
			IXMLSchema indexSchema, IIndexDescription indexRule)
	{
		super(xmlIndexExtractor, indexSchema, indexRule);
	}
	
	protected void createPropertyGroupMatchRule()
	{
		// Get rule-name from indexElement
		if (isPropertyGroupRule())
		{
			propertyGroupMatchRule = super.createSecondaryPath(indexRule.getElement());
			propertyGroupMatchRuleAsList = Collections.singletonList(propertyGroupMatchRule);
		}
	}
	
	@Override
	protected XmlPath createSecondaryPath(String local)
	{
		if (isPropertyGroupRule())
		{
			// Nest the path below the property group match rule, joined by a "*" element
			XmlPath path = new XmlPath(propertyGroupMatchRule, local, "*");
			path.setAlternateName(generateAlternateName(local));
			return path;
		}
		else
		{
			return super.createSecondaryPath(local);
		}
	}
	
	@Override
	protected XmlPath getBaseRule(IIndexDescription indexRule)
	{
		// The secondary resource element is used as the base element
		String local = indexRule.getSecondaryResource();
		
		int attrItpos = local.indexOf("@");
		if (attrItpos >= 0)
		{
			// Just use the parent
			local = local.substring(0, attrItpos-1);
		}
		
		// The base rule does not include the identifying attribute
		XmlPath path = createXmlPath(local);
		
		return path;
	}
	
	@Override
	protected String getPropertyGroupPathName()
	{
		if (isPropertyGroupRule())
		{
			return propertyGroupMatchRule.getAlternateName();
		}
		return null;
	}
	
	@Override
	protected String getSubjectUri()
	{
		// Append the fragment identifier
		return super.getSubjectUri()+"#"+fragmentIdentifier;
	}
	
	@Override
	protected void initialize()
	{
		createBaseRule();
		createPropertyGroupMatchRule();
		createSecondaryRules();
		
		// Tag the existence of an attribute-based fragment identifier
		int at = indexRule.getSecondaryResource().indexOf("@");
		if (at > 0)
		{
			isIdentifierAnAttribute = true;
			idAttributeName = indexRule.getSecondaryResource().substring(at+1);
		}
	}
	
	@Override
	protected boolean isPropertyGroupRule()
	{
		if (indexRule.getElement() != null && !indexRule.getElement().equals(indexRule.getSecondaryResource()))
		{
			return true;
		}
		return false;
	}
	
	protected void setFragmentIdentifer(Attributes attrs)
	{
		if (isIdentifierAnAttribute)
		{
			String fragmentCandidate = null;
			// Because multiple namespaces may export the same attribute,
			// take the first candidate, and then override it if we
			// find a candidate in the schema's namespace.
			for (int ii = 0; ii < attrs.getLength(); ii++)
			{
				String local = attrs.getLocalName(ii);
				if (local.equals(idAttributeName))
				{
					// The first match is taken; a later match only overrides it
					// when it is in the schema's namespace.
					if (fragmentCandidate == null)
					{
						fragmentCandidate = attrs.getValue(ii);
					}
					else if (attrs.getURI(ii) != null && attrs.getURI(ii).equals(indexSchema.getNamespace()))
					{
						fragmentCandidate = attrs.getValue(ii);
					}
				}
			}
			fragmentIdentifier = fragmentCandidate;
		}
		else
		{
			String xpath = xmlIndexExtractor.xpathToCurrent();
			fragmentIdentifier = xpath;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<XmlPath> startElement(String pathName, String localName,
			String namespaceUri, Attributes attributes)
	{
		List<XmlPath> matchedRules = null;
		if (propertyGroupMatchRule != null)
		{
			// If the current element matches either the property group or base match-rules, then
			// the corresponding rules list should be considered for any of its children.
			if (pathName.equals(propertyGroupMatchRule.getAlternateName()))
			{
				recordLocation(localName, namespaceUri);
				if (secondaryMatchRules == null)
				{
					matchedRules = EMPTY_RULES;
				}
				else
				{
					matchedRules = secondaryMatchRules;
				}
			}
			else if (pathName.equals(baseRule.getAlternateName()))
			{
				recordLocation(localName, namespaceUri);
				setFragmentIdentifer(attributes);
				if (isIdentifierAnAttribute)
				{
					// Only allow property group to match when there is a fragment id to
					// base the resource URI off
					if (fragmentIdentifier != null)
					{
						matchedRules = propertyGroupMatchRuleAsList;
					}
					else
					{
						matchedRules = EMPTY_RULES;
					}
				}
				else
				{
					matchedRules = propertyGroupMatchRuleAsList;
				}
			}
			else
			{
				matchedRules = EMPTY_RULES;
			}
		}
		else
		{
			matchedRules = super.startElement(pathName, localName, namespaceUri, attributes);
			if (pathName.equals(baseRule.getAlternateName()))
			{
				setFragmentIdentifer(attributes);
				if (fragmentIdentifier == null)
				{
					matchedRules = EMPTY_RULES;
				}
			}
		}
		return matchedRules;
	}
}
