/*
 * Collects every subject typed rdf:Property in a Jena model and records its indexer and storage
 * area. initialize finds the subjects and hands each to initializeProperty. That method keeps a
 * subject only when it has exactly one indexer statement, then files it under the namespace part
 * of its URI. namespaces holds each namespace once in first-seen order, and propertiesMap maps it
 * to its properties, so walking getNamespaces and calling getProperties for each reaches every
 * kept entry. isRDFIndexingRuleModel runs the same type query to test whether any such subject
 * exists.
 */
package com.ibm.team.jfs.indexing.service.internal.schema;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.team.jfs.indexing.service.internal.rdf.RDFUtil;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An in-memory representation of an RDF Indexing Rule.  This class reads
 * the RDF properties declared in the model, with their indexer and storage
 * area, and groups them by namespace.
 */
public class RDFIndexingRuleModel {

	/**
	 * One declared predicate, which is the subject resource itself, with its indexer and storage
	 * area; the two strings stay null when absent or not string literals.
	 */
	public class RDFProperty {
		protected Resource predicate;
		protected String indexer;
		protected String storageArea;
		
		public String getIndexer() {
			return indexer;
		}

		public Resource getPredicate() {
			return predicate;
		}

		public String getStorageArea() {
			return storageArea;
		}
		
		/**
		 * Prints the predicate's URI rather than the resource, so a URI U and indexer "i" give
		 * "Property[predicate=U][indexer=i]".
		 */
		public String toString()
		{
			StringBuilder buffer = new StringBuilder(10);
			buffer.append("Property");
			if ( predicate != null ) {
				buffer.append("[predicate=");
				buffer.append(predicate.getURI());
				buffer.append("]");
			}
			if ( indexer != null ) {
				buffer.append("[indexer=");
				buffer.append(indexer);
				buffer.append("]");
			}
			if ( storageArea != null ) {
				buffer.append("[storageArea=");
				buffer.append(storageArea);
				buffer.append("]");
			}
			return buffer.toString();
		}
	}

	// Recognized storage areas.
	public static final String NONE = "none";
	public static final String RDF = "rdf";
	public static final String TEXT = "text";
	public static final String ALL = "all";
	
	/**
	 * Both stay null until the first property is kept, so getNamespaces returns null rather than
	 * an empty list when none is.
	 */
	private List<String> namespaces;
	private Map<String, List<RDFProperty>> propertiesMap;

	public RDFIndexingRuleModel(Model model) {
		initialize(model);
	}

	private void initialize(Model model) {
		// An RDF graph holds each triple once, so each subject is visited once here.
		StmtIterator statements = model.listStatements(null, model.createProperty(JFSConstants.RDF_TYPE), model.createProperty(JFSConstants.RDF_PROPERTY));
		try {
			while (statements.hasNext()) {
				Statement statement = statements.next();
				Resource subject = statement.getSubject();
				initializeProperty(model, subject);
			}
		} finally {
			statements.close();
		}
	}
	
	private void initializeProperty(Model model, Resource indexSubject) {
		RDFProperty property = new RDFProperty();
		property.predicate = indexSubject;
		// The indexer must be unique: no indexer, or two or more, makes the early return below
		// drop the subject entirely, after the finally block closes the iterator.
		StmtIterator statements = model.listStatements(indexSubject, model.createProperty(JFSConstants.JAZZ_INDEXER), (RDFNode)null);
		try {
			if (!statements.hasNext()) {
				return;
			}
			Statement statement = statements.next();
			if (statements.hasNext()) {
				return;
			}
			RDFNode object = statement.getObject();
			// A non-string indexer value still keeps the property, only with a null indexer.
			if (object.isLiteral() ) {
				Literal literal = (Literal) object;
				if (RDFUtil.isStringLiteral(literal)) {
					property.indexer = literal.getString();
				}
			}
		} finally {
			statements.close();
		}
		// Only the first storage-area statement is read and any further ones are ignored; with
		// none, storageArea stays null.
		statements = model.listStatements(indexSubject, model.createProperty(JFSConstants.JAZZ_STORAGE_AREA), (RDFNode)null);
		try {
			if (statements.hasNext()) {
				Statement statement = statements.next();
				RDFNode object = statement.getObject();
				if (object.isLiteral() ) {
					Literal literal = (Literal) object;
					if (RDFUtil.isStringLiteral(literal)) {
						property.storageArea = literal.getString();
					}
				}
			}
		} finally {
			statements.close();
		}
		if (propertiesMap == null) {
			propertiesMap = new HashMap<String, List<RDFProperty>>(3);
			namespaces = new ArrayList<String>(3);
		}
		// Jena splits the URI before its local name, so a predicate ending "#title" is filed under
		// the part up to and including "#".
		String namespace = indexSubject.getNameSpace();
		List<RDFProperty> properties = propertiesMap.get(namespace);
		// A namespace is appended to namespaces only when its list is first created, which keeps
		// that list free of duplicates and in first-seen order.
		if (properties == null) {
			properties = new ArrayList<RDFProperty>(3);
			namespaces.add(namespace);
			propertiesMap.put(namespace, properties);
		}
		properties.add(property);
	}
	
	public List<String> getNamespaces() {
		return namespaces;
	}
	
	/**
	 * A namespace not returned by getNamespaces gives null.
	 */
	public List<RDFProperty> getProperties(String namespace) {
		return propertiesMap.get(namespace);
	}

	/*
	 * Is this indexing rule model an RDF indexing rule, i.e. does it declare any RDF property?
	 */
	public static boolean isRDFIndexingRuleModel(Model model) {
		// True as soon as one subject is typed rdf:Property, even if initializeProperty would
		// later drop it for lacking a single indexer.
		StmtIterator statements = model.listStatements(null, model.createProperty(JFSConstants.RDF_TYPE), model.createProperty(JFSConstants.RDF_PROPERTY));
		try {
			return statements.hasNext();
		} finally {
			statements.close();
		}
	}
	
	/**
	 * Lists each namespace in first-seen order, with its properties indented one level deeper
	 * beneath it; with nothing kept the result is just "RDFIndexingRule".
	 */
	public String toString()
	{
		StringBuilder buffer = new StringBuilder(50);
		buffer.append("RDFIndexingRule");
		if ( propertiesMap != null ) { 
			for ( String namespace : namespaces ) {
				buffer.append("\n  ").append(namespace);
				List<RDFProperty> properties = propertiesMap.get(namespace);
				for ( RDFProperty property : properties ) {
					buffer.append("\n     ").append(property);
				}
			}
		}
		return buffer.toString();
	}
}
