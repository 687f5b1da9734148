/*
 * Wraps an index-specification DOM in an XmlDocument whose query context binds the jrsi prefix.
 * Every XPath here relies on that prefix. The inner classes are non-static, so each wrapper runs
 * its child queries through the enclosing doc.
 */
package com.ibm.team.jfs.indexing.service.internal.schema;

import com.ibm.team.jfs.app.xml.util.XmlDocument;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A wrapper with utility methods for the indexer specification XMLs
 */
public class IndexerSpecificationXml
{
	/**
	 * Read-only view over one element; under DOM rules an absent attribute reads as an empty
	 * string, not null.
	 */
	public class Property
	{
		protected Element element;
		
		public Property(Element element)
		{
			this.element = element;
		}
		
		public String getObject()
		{
			return element.getAttribute("object");
		}
		
		public String getObjectType()
		{
			return element.getAttribute("objectType");
		}
		
		public String getPredicate()
		{
			return element.getAttribute("predicate");
		}
		
		/**
		 * DOM returns null here for elements built without namespace support.
		 */
		public String localName()
		{
			return element.getLocalName();
		}
	}

	public class Index extends Property
	{
		public Index(Element element)
		{
			super(element);
		}
		
		public String getElement()
		{
			return element.getAttribute("element");
		}
		
		public List<Property> getProperties()
		{
			// The query is relative to this element and matches only direct jrsi:property
			// children.
			NodeList nodeList = doc.query(element, "./jrsi:property");
			List<Property> result = new ArrayList<Property>(nodeList.getLength());
			for (int ii = 0; ii < nodeList.getLength(); ++ii)
			{
				result.add(new Property((Element)nodeList.item(ii)));
			}
			return result;
		}
		
		/**
		 * Returns the XPath of this element within the document
		 */
		public String getXPath()
		{
			return doc.xpathForNode(element);
		}
	}

	public class SecondaryResource extends Index
	{
		public SecondaryResource(Element element)
		{
			super(element);
		}
		
		public List<Index> getIndexes()
		{
			// Nested index children are wrapped as plain Index, so deeper secondaryResource
			// nesting is not recognised.
			NodeList nodeList = doc.query(element, "./jrsi:index");
			List<Index> result = new ArrayList<Index>(nodeList.getLength());
			for (int ii = 0; ii < nodeList.getLength(); ++ii)
			{
				result.add(new Index((Element)nodeList.item(ii)));
			}
			return result;
		}
	}
	
	protected XmlDocument doc;
	
	public IndexerSpecificationXml(Document doc)
	{
		this.doc = new XmlDocument(doc);
		// The prefix must be bound before any query, since every path in this class uses jrsi.
		XmlDocument.NamespaceMap nsmap = new XmlDocument.NamespaceMap("jrsi", "http://jazz.net/xmlns/indexing/v0.6");
		this.doc.setContext(nsmap);
	}
	
	/**
	 * Returns the first matching node, or null when nothing matches.
	 */
	private Element getElement(String xpath)
	{
		NodeList nodes = doc.query(xpath);
		if (nodes.getLength() > 0)
		{
			return (Element) nodes.item(0);
		}
		return null;
	}
	
	public String getNamespace()
	{
		// The root must be jrsi:indexSpecification; otherwise getElement yields null and this
		// dereference throws NullPointerException.
		Element index = getElement("/jrsi:indexSpecification");
		return index.getAttribute("namespace");
	}
	
	public String getOnlyForType()
	{
		Element index = getElement("/jrsi:indexSpecification");
		return index.getAttribute("onlyForType");
	}
	
	public List<Index> getRules()
	{
		NodeList nodes = doc.query("/jrsi:indexSpecification/jrsi:index" +
				" | /jrsi:indexSpecification/jrsi:secondaryResource");
		List<Index> results = new ArrayList<Index>();
		for (int ii = 0; ii < nodes.getLength(); ++ii)
		{
			Element elem = (Element) nodes.item(ii);
			// The union query matches only these two names, so anything else is a
			// secondaryResource; for example, an index plus a secondaryResource give one Index and
			// one SecondaryResource.
			if (elem.getLocalName().equals("index"))
			{
				results.add(new Index(elem));
			} else
			{
				results.add(new SecondaryResource(elem));
			}
		}
		return results;
	}
}
