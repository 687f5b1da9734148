/* Stand-in for the JFS framework's XmlPath (host absent): a parsed path of the XPath subset the indexing rules use
 * (steps "name" or "@name", separators "/" and "//", optional leading "." or "./"), with a name to dispatch on. */
package com.ibm.team.jfs.app.xml.xtree;

import java.util.ArrayList;
import java.util.List;

public class XmlPath {
	private final List<XmlPathNode> steps = new ArrayList<XmlPathNode>();
	private String alternateName;

	/** An absolute path (from the document), every step in the given namespace. */
	public XmlPath(String xpath, String namespace) {
		this(null, xpath, namespace);
	}

	/** A path relative to each element matched by {@code base} (XmlForestStack.push anchors it there). */
	public XmlPath(XmlPath base, String xpath, String namespace) {
		String s = xpath.trim();
		if (s.startsWith("."))
			s = s.substring(1);
		boolean descendant = false;
		String[] tokens = s.split("/", -1);
		for (int i = 0; i < tokens.length; i++) {
			String t = tokens[i].trim();
			if (t.length() == 0)
				descendant = i > 0;
			else if (!t.equals(".") && !t.endsWith("()")) {
				steps.add(new XmlPathNode(t, namespace, descendant));
				descendant = false;
			}
		}
	}

	public int size() {
		return steps.size();
	}

	public XmlPathNode get(int i) {
		return steps.get(i);
	}

	/** The name this path is known by; by default the name of its last step. */
	public String getAlternateName() {
		if (alternateName == null && !steps.isEmpty())
			return steps.get(steps.size() - 1).getNodeName();
		return alternateName;
	}

	public void setAlternateName(String alternateName) {
		this.alternateName = alternateName;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		for (XmlPathNode n : steps)
			b.append(n.descendant ? "//" : "/").append(n.getNodeName());
		return b.toString();
	}
}
