/*
 * Builds a read-only view of one index specification from a Jena RDF model. The constructor maps
 * the rule URI through the indexing context. It reads the rule only when that subject has exactly
 * one rdf:type of index specification. String literals then fill the namespace, type filter and
 * default fields, and each linked index resource is sent by its single rdf:type to a parser that
 * appends a Property or Text entry. isIndexingRuleModel runs the same type check, so callers can
 * test a model before building one; a model that fails it yields an object whose fields are all
 * null. Every statement iterator is closed in a finally block, also on early return.
 */
package com.ibm.team.jfs.indexing.service.internal.schema;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.rdf.RDFUtil;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * An in-memory representation of an Indexing Rule, read from its RDF
 * description: the namespace, type filter and default attribute, plus
 * the property and text indexes it declares.
 */
public class IndexingRuleModel {

	/**
	 * Holds the string-literal values of one property index; initializeProperty sets the fields
	 * directly, and any value the RDF lacks stays null.
	 */
	public class Property {
		protected String anchor;
		protected String object;
		protected String objectType;
		protected String predicate;
		
		public String getAnchor() {
			return anchor;
		}

		public String getObject() {
			return object;
		}

		public String getObjectType() {
			return objectType;
		}

		public String getPredicate() {
			return predicate;
		}
		
		/**
		 * Appends only the non-null fields, so anchor "a" and predicate "p" give
		 * "Property[anchor=a][predicate=p]", and an entry with nothing set gives just "Property".
		 */
		public String toString()
		{
			StringBuilder buffer = new StringBuilder(10);
			buffer.append("Property");
			if ( anchor != null ) {
				buffer.append("[anchor=");
				buffer.append(anchor);
				buffer.append("]");
			}
			if ( object != null ) {
				buffer.append("[object=");
				buffer.append(object);
				buffer.append("]");
			}
			if ( objectType != null ) {
				buffer.append("[objectType=");
				buffer.append(objectType);
				buffer.append("]");
			}
			if ( predicate != null ) {
				buffer.append("[predicate=");
				buffer.append(predicate);
				buffer.append("]");
			}
			return buffer.toString();
		}
	}

	/**
	 * Holds the string-literal values of one text index, set directly by initializeText; missing
	 * values stay null.
	 */
	public class Text {
		protected String match;
		protected String name;
		protected String weight;

		public String getMatch() {
			return match;
		}

		public String getName() {
			return name;
		}
		
		public String getWeight() {
			return weight;
		}
		
		/**
		 * Same scheme as Property.toString: a match of "m" and nothing else gives "Text[match=m]".
		 */
		public String toString()
		{
			StringBuilder buffer = new StringBuilder(10);
			buffer.append("Text");
			if ( match != null ) {
				buffer.append("[match=");
				buffer.append(match);
				buffer.append("]");
			}
			if ( name != null ) {
				buffer.append("[name=");
				buffer.append(name);
				buffer.append("]");
			}
			if ( weight != null ) {
				buffer.append("[weight=");
				buffer.append(weight);
				buffer.append("]");
			}
			return buffer.toString();
		}
	}

	private String namespace;
	private String onlyForType;
	private String defaultAttribute;
	/**
	 * properties and texts are created on their first entry, so each stays null, not empty, when
	 * the rule declares no index of that kind; the getters hand out these lists themselves.
	 */
	private List<Property> properties;
	private List<Text> texts;

	public IndexingRuleModel(Model model, String ruleResourceURI, IndexingContext context) {
		// The rule is looked up under the context's frontside form of the URI, not the URI as
		// passed in.
		String indexingRuleURI = context.frontsideResourceURI(ruleResourceURI);
		initialize(model, indexingRuleURI);
	}

	/*
	 * Whether the model describes exactly one index specification for the given rule resource.
	 */
	public static boolean isIndexingRuleModel(Model model, String ruleResourceURI, IndexingContext context) {
		// Uses the same URI mapping and exactly-one rdf:type check as initialize, so a true result
		// means the constructor will read the rule's statements.
		String rootSubjectURI = context.frontsideResourceURI(ruleResourceURI);
		Resource rootSubject = model.createResource(rootSubjectURI);
		return RDFUtil.hasOnlyOneMatchingStatement(model, rootSubject, model.createProperty(JFSConstants.RDF_TYPE), model.createResource(JFSConstants.JAZZ_INDEX_SPECIFICATION));
	}

	public String getDefault() {
		return defaultAttribute;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getOnlyForType() {
		return onlyForType;
	}

	public List<Property> getProperties() {
		return properties;
	}

	public List<Text> getTexts() {
		return texts;
	}

	private void initialize(Model model, String indexingRuleURI) {
		Resource rootSubject = model.createResource(indexingRuleURI);		
		// Zero or several index-specification type statements skip the whole body and leave every
		// field null.
		if (RDFUtil.hasOnlyOneMatchingStatement(model, rootSubject, model.createProperty(JFSConstants.RDF_TYPE), model.createResource(JFSConstants.JAZZ_INDEX_SPECIFICATION))) {
			// Lists every statement about the rule; if one of the three literal predicates
			// repeats, the value read last wins, and that order is up to the model's iterator.
			StmtIterator statements = model.listStatements(rootSubject, null, (RDFNode)null);
			try {
				while (statements.hasNext()) {
					Statement statement = statements.next();
					// Predicates are matched by comparing their string form with the constant
					// URIs.
					String predicate = statement.getPredicate().toString();
					RDFNode object = statement.getObject();
					if (JFSConstants.JAZZ_NAMESPACE.equals(predicate)) {
						// A resource value, or a literal that RDFUtil.isStringLiteral rejects, is
						// skipped and leaves the field as it was.
						if (object.isLiteral()) {
							Literal literal = (Literal) object;
							if (RDFUtil.isStringLiteral(literal)) {
								namespace = literal.getString();
							}
						}
					} else if (JFSConstants.JAZZ_ONLY_FOR_TYPE.equals(predicate)) {
						if (object.isLiteral()) {
							Literal literal = (Literal) object;
							if (RDFUtil.isStringLiteral(literal)) {
								onlyForType = literal.getString();
							}
						}
					} else if (JFSConstants.JAZZ_DEFAULT.equals(predicate)) {
						if (object.isLiteral()) {
							Literal literal = (Literal) object;
							if (RDFUtil.isStringLiteral(literal)) {
								defaultAttribute = literal.getString();
							}
						}
					} else if (JFSConstants.JAZZ_INDEX.equals(predicate)) {
						// An index value must be a resource node; a literal there is ignored. Each
						// such resource adds at most one entry.
						if (object.isResource()) {
							initializeIndex(model, (Resource) object);
						}
					}
				}
			} finally {
				statements.close();
			}
		}
	}

	private void initializeIndex(Model model, Resource indexSubject) {
		// Reads the index's rdf:type statements; its kind must be unique, so an index with no type
		// or with two or more returns early without adding anything.
		StmtIterator statements = model.listStatements(indexSubject, model.createProperty(JFSConstants.RDF_TYPE), (RDFNode)null);
		try {
			if (!statements.hasNext()) {
				return;
			}
			Statement statement = statements.next();
			if (statements.hasNext()) {
				return;
			}
			RDFNode indexKind = statement.getObject();
			// A known kind goes to its parser; any other type URI, or a literal type, is ignored.
			if (indexKind.isResource()) {
				String indexKindURI = ((Resource) indexKind).getURI();
				if (JFSConstants.JAZZ_PROPERTY.equals(indexKindURI)) {
					initializeProperty(model, indexSubject);
				}
				else if (JFSConstants.JAZZ_TEXT.equals(indexKindURI)) {
					initializeText(model, indexSubject);
				}
		}
		} finally {
			statements.close();
		}
	}
	
	private void initializeProperty(Model model, Resource propertySubject) {
		// The entry is added even when none of the four predicates is present, leaving all its
		// fields null.
		Property property = new Property();
		StmtIterator statements = model.listStatements(propertySubject, null, (RDFNode)null);
		try {
			while (statements.hasNext()) {
				Statement statement = statements.next();
				String predicate = statement.getPredicate().toString();
				RDFNode object = statement.getObject();
				if (JFSConstants.JAZZ_ANCHOR.equals(predicate)) {
					if (object.isLiteral()) {
						Literal literal = (Literal) object;
						if (RDFUtil.isStringLiteral(literal)) {
							property.anchor = literal.getString();
						}
					}
				} else if (JFSConstants.JAZZ_OBJECT.equals(predicate)) {
					if (object.isLiteral()) {
						Literal literal = (Literal) object;
						if (RDFUtil.isStringLiteral(literal)) {
							property.object = literal.getString();
						}
					}
				} else if (JFSConstants.JAZZ_OBJECT_TYPE.equals(predicate)) {
					if (object.isLiteral()) {
						Literal literal = (Literal) object;
						if (RDFUtil.isStringLiteral(literal)) {
							property.objectType = literal.getString();
						}
					}
				} else if (JFSConstants.JAZZ_PREDICATE.equals(predicate)) {
					if (object.isLiteral()) {
						Literal literal = (Literal) object;
						if (RDFUtil.isStringLiteral(literal)) {
							property.predicate = literal.getString();
						}
					}
				}
			}
			// Created on the first property index with room for three, growing as needed.
			if (properties == null) {
				properties = new ArrayList<Property>(3);
			}
			// Entries follow the order in which initialize meets the rule's index statements.
			properties.add(property);
		} finally {
			statements.close();
		}
	}
	
	
	private void initializeText(Model model, Resource textSubject) {
		// As in initializeProperty, an entry is added even if match, name and weight are all
		// absent.
		Text text = new Text();
		StmtIterator statements = model.listStatements(textSubject, null, (RDFNode)null);
		try {
			while (statements.hasNext()) {
				Statement statement = statements.next();
				String predicate = statement.getPredicate().toString();
				RDFNode object = statement.getObject();
				if (JFSConstants.JAZZ_MATCH.equals(predicate)) {
					if (object.isLiteral()) {
						Literal literal = (Literal) object;
						if (RDFUtil.isStringLiteral(literal)) {
							text.match = literal.getString();
						}
					}
				} else if (JFSConstants.JAZZ_NAME.equals(predicate)) {
					if (object.isLiteral()) {
						Literal literal = (Literal) object;
						if (RDFUtil.isStringLiteral(literal)) {
							text.name = literal.getString();
						}
					}
				} else if (JFSConstants.JAZZ_WEIGHT.equals(predicate)) {
					if (object.isLiteral()) {
						Literal literal = (Literal) object;
						if (RDFUtil.isStringLiteral(literal)) {
							text.weight = literal.getString();
						}
					}
				}
			}
			if (texts == null) {
				texts = new ArrayList<Text>(3);
			}
			texts.add(text);
		} finally {
			statements.close();
		}
	}
	
	/**
	 * Prints the rule fields that are set, then each property and then each text on its own
	 * indented line, e.g. "IndexSpecification[namespace=n]" followed by "\n  Property[anchor=a]".
	 */
	public String toString()
	{
		StringBuilder buffer = new StringBuilder(50);
		buffer.append("IndexSpecification");
		if ( namespace != null ) {
			buffer.append("[namespace=");
			buffer.append(namespace);
			buffer.append("]");
		}
		if ( onlyForType != null ) {
			buffer.append("[onlyForType=");
			buffer.append(onlyForType);
			buffer.append("]");
		}
		if ( defaultAttribute != null ) {
			buffer.append("[default=");
			buffer.append(defaultAttribute);
			buffer.append("]");
		}
		if ( properties != null ) {
			for ( Property property : properties ) { buffer.append("\n  ").append(property); }  
		}
		if ( texts != null ) {
			for ( Text text : texts ) { buffer.append("\n  ").append(text); }  
		}
		return buffer.toString();
	}
}
