/* Stand-in for the JFS framework's PooledXmlReader (host absent): a thread-safe pool of SAX readers made by one factory. */
package com.ibm.team.jfs.app.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class PooledXmlReader {
	private final SAXParserFactory factory;
	private final List<XMLReader> pool = new ArrayList<XMLReader>();

	public PooledXmlReader(SAXParserFactory factory) {
		this.factory = factory;
	}

	/** Makes a new reader; subclasses configure it further. */
	protected XMLReader createNewReader() throws SAXException, ParserConfigurationException {
		synchronized (factory) {
			return factory.newSAXParser().getXMLReader();
		}
	}

	/** Borrows a reader: a pooled one, or a new one when the pool is empty. */
	public XMLReader getReader() throws SAXException, ParserConfigurationException {
		synchronized (pool) {
			if (!pool.isEmpty())
				return pool.remove(pool.size() - 1);
		}
		return createNewReader();
	}

	/** Gives a borrowed reader back for reuse. */
	public void returnReader(XMLReader reader) {
		if (reader != null) {
			synchronized (pool) {
				pool.add(reader);
			}
		}
	}
}
