/* Stand-in for the JFS framework's XmlDocument (host absent): a DOM document queried by namespace-aware XPath. */
package com.ibm.team.jfs.app.xml.util;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlDocument {
	/** Binds one prefix to one namespace URI. */
	public static class NamespaceMap implements NamespaceContext {
		private final String prefix, uri;

		public NamespaceMap(String prefix, String uri) {
			this.prefix = prefix;
			this.uri = uri;
		}

		public String getNamespaceURI(String p) {
			return prefix.equals(p) ? uri : XMLConstants.NULL_NS_URI;
		}

		public String getPrefix(String u) {
			return uri.equals(u) ? prefix : null;
		}

		public Iterator<String> getPrefixes(String u) {
			return uri.equals(u) ? Collections.singletonList(prefix).iterator() : Collections.<String>emptyList().iterator();
		}
	}

	private final Document document;
	private final XPath xpath = XPathFactory.newInstance().newXPath();

	public static DocumentBuilder createNewBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		DocumentBuilder b = f.newDocumentBuilder();
		b.setEntityResolver(new EmptyEntityResolver());
		return b;
	}

	public XmlDocument(Document document) {
		this.document = document;
	}

	public void setContext(NamespaceMap map) {
		xpath.setNamespaceContext(map);
	}

	public NodeList query(String expression) {
		return query(document, expression);
	}

	public NodeList query(Node context, String expression) {
		try {
			return (NodeList) xpath.evaluate(expression, context, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException(expression, e);
		}
	}

	/** The absolute path of an element: its qualified names with positions among same-named siblings. */
	public String xpathForNode(Node node) {
		StringBuilder path = new StringBuilder();
		for (Node n = node; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
			int pos = 1;
			for (Node s = n.getPreviousSibling(); s != null; s = s.getPreviousSibling())
				if (s.getNodeType() == Node.ELEMENT_NODE && s.getNodeName().equals(n.getNodeName()))
					pos++;
			path.insert(0, "/" + n.getNodeName() + "[" + pos + "]");
		}
		return path.toString();
	}
}
