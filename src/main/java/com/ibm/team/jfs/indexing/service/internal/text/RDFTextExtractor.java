/*
 * Turns a set of RDF statements into one full-text "content" field per named resource. analyze
 * makes two passes: the first records which subjects point at each blank node, and the second
 * sends each literal's text to its named subject or, for a blank subject, to every named ancestor
 * reached through those links, with XML literals reduced to their text. addContentToSubject
 * streams each subject's text into its own cached content, and extractFrom then closes those
 * streams and hands readers over them to the field collector. The two maps always gain a key
 * together, so a subject has an output stream exactly when it has cached content.
 */
package com.ibm.team.jfs.indexing.service.internal.text;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.team.jfs.cache.service.CachedContent;
import com.ibm.team.jfs.cache.service.ICachedContentService;
import com.ibm.team.jfs.indexing.service.internal.IndexingProblemHandler;
import com.ibm.team.jfs.indexing.service.internal.rdf.IResourceIndexer;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.document.Field;

public class RDFTextExtractor {
	
	private static final String SPACE = " ";
	
	/**
	 * Cached text per subject URI; extractFrom returns its key set, which is a live view, so a
	 * caller removing a subject from that set removes the entry here too.
	 */
	private Map<String, CachedContent> subjectMap = new HashMap<String, CachedContent>();
	/**
	 * Buffered writer into the matching cached content; it must be closed, which flushes the
	 * buffer, before the content is read back.
	 */
	private Map<String, DataOutputStream> subjectMapStream = new HashMap<String, DataOutputStream>();
	private String encoding = null;
	private IResourceIndexer resourceIndexer;
	private IndexingProblemHandler problemHandler = null;
	private ICachedContentService cachedContentService = null;
	/**
	 * Size passed to createCachedContent for every subject; the indexer passes the raw length of
	 * the whole resource.
	 */
	private long ressize;
	
	
	/**
	 * Extracts for an RDF resource metadata from the properties. This is
	 * not incremental.
	 * 
	 * @param stmtIterator 
	 * @param encoding encoding
	 * @param resourceIndexer resource indexer for error messages
	 * @param problemHandler 
	 * @param fieldCollector 
	 * @return collected subjects
	 * @throws IOException 
	 */
	public static Set<String> extractFrom(StmtIterator stmtIterator, String encoding, IResourceIndexer resourceIndexer, IndexingProblemHandler problemHandler, FieldCollector fieldCollector, ICachedContentService resserv, long ressize) throws IOException {
		boolean success = false;
		RDFTextExtractor textExtractor = new RDFTextExtractor(encoding, resourceIndexer, problemHandler, resserv, ressize);
		try {
			textExtractor.analyze(stmtIterator);
			// Not a copy: the returned set stays backed by subjectMap.
			Set<String> subjects = textExtractor.subjectMap.keySet();
			for (Iterator<String> iterator = subjects.iterator(); iterator.hasNext();) {
				String subject = iterator.next();

				// Closing flushes the BufferedOutputStream, so every byte written for this subject
				// is in the cached content before its input stream is opened.
				textExtractor.subjectMapStream.get(subject).close();				
				InputStream is = textExtractor.subjectMap.get(subject).getInputStream();
				textExtractor.subjectMap.get(subject).expired();
				InputStreamReader isr = new InputStreamReader(is, textExtractor.encoding);
				BufferedReader br = new BufferedReader(isr);
				// A reader-backed Lucene field is tokenized when the document is indexed, so the
				// reader is left open here.
				Field field = new Field("content", br);
				fieldCollector.addField(subject, field);
			}
			
			success = true;
			return subjects;
		} finally {
			// On any failure all output streams are closed and all cached contents expired; close
			// errors are swallowed so one failing stream does not stop the rest of the cleanup.
			if (!success) {
				 Collection<DataOutputStream> outputStreams = textExtractor.subjectMapStream.values();
				 for (DataOutputStream outputStream :  outputStreams) {
					 try {
						 outputStream.close();
					 } catch (IOException ioe) {
					 }
				 }
				 Collection<CachedContent>cachedContents = textExtractor.subjectMap.values();
				 for (CachedContent cachedContent :  cachedContents) {
					 cachedContent.expired();
				 }
			}
		}
	}
	
	/**
	 * @param encoding
	 * @param resourceIndexer 
	 * @param problemHandler 
	 * @param cachedContentService 
	 */
	public RDFTextExtractor(String encoding, IResourceIndexer resourceIndexer, IndexingProblemHandler problemHandler, ICachedContentService cachedContentService, long ressize) {
		// A null encoding falls back to UTF-8, which is also used for the readers in extractFrom.
		this.encoding = encoding == null ? "UTF-8" : encoding; //$NON-NLS-1$
		this.resourceIndexer = resourceIndexer;
		this.problemHandler = problemHandler;
		this.cachedContentService = cachedContentService;
		this.ressize = ressize;
	}
	
	/**
	 * Appends the text plus one space, so "a" then "b" gives "a b ". The cached content and its
	 * stream are created on the first write for a key. An IOException goes to the problem handler
	 * and is not rethrown, so later literals are still processed.
	 */
	private void addContentToSubject(String key, String content) {
		try {
			if (!subjectMap.containsKey(key)) {
				CachedContent cc = cachedContentService.createCachedContent(ressize);
				DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(cc.getOutputStream()));
				subjectMap.put(key, cc);
				subjectMapStream.put(key, dos);
			}
			subjectMapStream.get(key).write(content.getBytes(encoding));
			subjectMapStream.get(key).write(SPACE.getBytes(encoding));
		} catch (IOException e) {
			problemHandler.handleConfigError(resourceIndexer, e);
		}
	}
	
	/**
	 * @param stmtIterator
	 */
	public String analyze(StmtIterator stmtIterator) {
		// The returned URI is the lexically smallest subject that has a literal directly. URIs
		// reached only through blank nodes count just until such a subject appears: for
		// blank-derived "b", then direct "z", then direct "a", the result goes b, z, a.
		String firstSubjectURI = null;
		boolean hasAnonRelatedFirstSubjectURI = false;
		
		List<Statement> statements = stmtIterator.toList();
		
		// Maps each blank object node to the subjects that point at it; only blank objects are
		// recorded, so named objects never act as parents.
		Map<RDFNode, Set<Resource>> parentsMap = new HashMap<RDFNode, Set<Resource>>();
		for (int i = 0, length = statements.size(); i < length; i++) {
			Statement statement = statements.get(i);
			Resource subject = statement.getSubject();
			RDFNode object = statement.getObject();
			
			if (object.isAnon()) {
				Set<Resource> parents = parentsMap.get(object);
				if (parents == null) {
					parents = new HashSet<Resource>();
					parentsMap.put(object, parents);
				}
				parents.add(subject);
			}
		}
		
		for (int i = 0, length = statements.size(); i < length; i++) {
			Statement statement = statements.get(i);
			Resource subject = statement.getSubject();
			RDFNode object = statement.getObject();
			if (object.isLiteral()) {
				// A blank node that no statement points at has an empty parent set, so its literal
				// text is dropped.
				if (subject.isAnon()) {
					
					String lexicalForm = ((Literal) object).getLexicalForm();
					// Returns only named resources, so getURI below is never asked of a blank
					// node.
					Set<Resource> parents  = getParentResources(parentsMap, subject);
					for (Resource parent:parents) {
						String parentURI = parent.getURI();
						if (firstSubjectURI == null) {
							firstSubjectURI = parentURI;
							hasAnonRelatedFirstSubjectURI = true;
						} else if (hasAnonRelatedFirstSubjectURI) {
							if (firstSubjectURI.compareTo(parentURI) > 0) {
								firstSubjectURI = parentURI;
							}
						}
						
						// An XML literal contributes only its text between tags, not its markup.
						if (((Literal) object).isWellFormedXML()) {
							String parsedXml = extractStrings(lexicalForm);
							addContentToSubject(parentURI, parsedXml);
						} else {
							addContentToSubject(parentURI, lexicalForm);
						}
			    	}
				} else {
					String subjectURI = subject.getURI();
					if (firstSubjectURI == null || hasAnonRelatedFirstSubjectURI) {
						firstSubjectURI = subjectURI;
						hasAnonRelatedFirstSubjectURI = false;
					} else if (firstSubjectURI.compareTo(subjectURI) > 0) {
						firstSubjectURI = subjectURI;
					}

					String lexicalForm = ((Literal) object).getLexicalForm();
					if (((Literal) object).isWellFormedXML()) {
						String parsedXml = extractStrings(lexicalForm);
						addContentToSubject(subjectURI, parsedXml);
					} else {
						addContentToSubject(subjectURI, lexicalForm);
					}
				}
			}
		}
		return firstSubjectURI;
	}

	/**
	 * Keeps the text between tags, with newlines, tabs and returns turned into spaces, each piece
	 * trimmed and followed by one space. For "<p>Hi\nthere</p>" the matches give "", "Hi there"
	 * and a final empty match, so the result is " Hi there  ".
	 */
	private String extractStrings(String xmlContent) {
		StringBuilder output = new StringBuilder();
		Pattern textAndTag = Pattern.compile("([^<]*)(<[^>]+>)?");

		Matcher matcher = textAndTag.matcher(xmlContent);
		// The pattern can match an empty string; Matcher.find moves past an empty match, so the
		// loop still ends at the input's end.
		while (matcher.find()) {
			String match = matcher.group(1);
			String textEntry = match.replaceAll("(\n|\t|\r)", " ").trim() + " ";
			output.append(textEntry);
		}
		return output.toString();
	}

	/**
	 * Stores the resolved named ancestors back under the child, so a later lookup of the same
	 * blank node finds only named parents and stops at once.
	 */
	private Set<Resource> getParentResources(Map<RDFNode, Set<Resource>> parentsMap, RDFNode child) {
		Set<Resource> results = getParentResources(parentsMap, child, new HashSet<RDFNode>());
		parentsMap.put(child, results); 
		return results;
	}

	private Set<Resource> getParentResources(Map<RDFNode, Set<Resource>> parentsMap, RDFNode child, Set<RDFNode> visited) {
		// The visited set stops cycles among blank nodes from recursing forever; for _:a ← _:b ←
		// <x>, _:a resolves through _:b to {<x>}.
		visited.add(child);
		Set<Resource> results = new HashSet<Resource>();
		Set<Resource> parents  = parentsMap.get(child);
		if (parents != null) {
			for (Resource parent:parents) {
				if (parent.isAnon()) {
					if (!visited.contains(parent)) {
						results.addAll(getParentResources(parentsMap, parent, visited));
					}
				} else {
					results.add(parent);
				}
			}
		} 
		
		return results;
	}

}
